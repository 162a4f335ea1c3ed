/*
 * Syncs wallpaper items (CategoryItem) and purchases (MyPurchase) with a server, keyed by the
 * Google account's id token. restore downloads the account's records and merges them into the "My
 * Wallpapers" and "purchases" preferences. uploadItem posts one item; if the server's answer has a
 * blank _id, or the request throws, it writes the item to a file under filesDir/backup instead.
 * uploadAllFromLocalBackup later sends those files in one request and deletes each file the server
 * confirms. The public methods do their work on the IO dispatcher and report through
 * BooleanCallback on the main thread, and all three network paths use the same type codes: 0 for
 * an item, 1 for a purchase.
 */
package mirilor.com.grubl.live.wallpapers3d.data

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no instance state; all behaviour sits in the companion object, so callers use
 * CloudBackup.restore and the other methods without an instance.
 */
abstract class CloudBackup {

    /** Told whether a restore or an upload succeeded. */
    interface BooleanCallback {
        /**
         * The empty default body lets a caller pass an object that overrides nothing and so
         * ignores the result.
         */
        fun onResult(success: Boolean) {}
    }

    companion object {
        // Identifier used as the local backup file name and as the cloud identifier of an item
        private fun itemKey(mItem: Any?): String? {
            // Example: a purchase with sku "x" and orderId "y" gives "purchase_x_y".
            // uploadAllFromLocalBackup reads these prefixes back from the file names to choose the
            // type.
            return if (mItem is MyPurchase) {
                mItem.toString()
                "purchase_" + mItem.sku + "_" + mItem.orderId
            } else if (mItem is CategoryItem) {
                "item_" + mItem.theme_name
            } else {
                // Any other type yields null, and both callers check for null before saving a
                // local backup.
                null
            }
        }

        /**
         * Merges every record the server holds for the id token into the two local prefs. The
         * callback gets true only when the server list was non-empty and both prefs were written.
         */
        fun restore(ctx: Context, mGoogleSignInAccount: GoogleSignInAccount?, res: BooleanCallback) {
            // The coroutine starts on Main so the callback at the end runs on the main thread,
            // while withContext moves the network and preference work to IO.
            GlobalScope.launch(Dispatchers.Main) {
                // Stays false if anything inside throws, including a failed connection or a body
                // that does not parse.
                var isRes = false
                withContext(Dispatchers.IO) {
                    try {
                        // The string from Servers.getRestoreUserUrl() gets "token=" and the
                        // encoded idToken appended, with no separator added here.
                        val url =
                            Servers.getRestoreUserUrl() + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(
                                mGoogleSignInAccount?.idToken,
                                "UTF-8"
                            )
                        val obj = URL(url)
                        val con = obj.openConnection() as HttpsURLConnection
                        con.sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
                        con.requestMethod = "GET"
                        // use closes the reader even when parsing below throws.
                        BufferedReader(InputStreamReader(con.inputStream)).use { `in` ->
                            var inputLine: String?
                            val response = StringBuffer()
                            // Lines are joined without their line breaks, which leaves the JSON
                            // meaning unchanged because line breaks are only whitespace there.
                            inputLine = `in`.readLine()
                            while (inputLine != null) {
                                response.append(inputLine)
                                inputLine = `in`.readLine()
                            }
                            `in`.close()
                            // Each CloudRestore carries a type that picks the target list and a
                            // data element holding that record's own JSON.
                            val mList: List<CloudRestore> = Gson().fromJson(
                                response.toString(),
                                object : TypeToken<List<CloudRestore>>() {}.type
                            )
                            // An empty list leaves both prefs untouched and reports false.
                            if (mList.isNotEmpty()) {
                                val myWWStr =
                                    PreferenceManager.getDefaultSharedPreferences(ctx).getString("My Wallpapers", "")
                                // Entries are pairs of account id and item. Restored entries are
                                // tagged with the signed-in id, or an empty string when the
                                // account or its id is null.
                                val myWW: MutableList<Pair<String, CategoryItem>> =
                                    if (myWWStr.isNullOrBlank())
                                        mutableListOf()
                                    else
                                        Gson().fromJson(
                                            myWWStr,
                                            object : TypeToken<MutableList<Pair<String, CategoryItem>>>() {}.type
                                        )
                                val purStr =
                                    PreferenceManager.getDefaultSharedPreferences(ctx).getString("purchases", "")
                                // A missing or blank pref starts an empty list. Otherwise the
                                // stored text goes through decode here, and the write below goes
                                // through encode, so both directions use the same pairing.
                                val purchaseList: MutableList<Pair<String, MyPurchase>> =
                                    if (purStr.isNullOrBlank())
                                        mutableListOf()
                                    else
                                        Gson().fromJson(
                                            CloudBackup.decode(purStr),
                                            object : TypeToken<MutableList<Pair<String, MyPurchase>>>() {}.type
                                        )
                                mList.forEach {
                                    // These codes match the ones uploadItem sends. Any other code
                                    // is ignored.
                                    when (it.type) {
                                        0 -> {
                                            val item = Gson().fromJson<CategoryItem>(
                                                it.data.toString(),
                                                CategoryItem::class.java
                                            )
                                            // Deduplicates by theme_name, so repeated restores add
                                            // no copies. When a local entry already exists, it is
                                            // kept and the server copy is dropped.
                                            val find = myWW.find {
                                                it.second.theme_name == item.theme_name
                                            }
                                            if (find == null) {
                                                myWW.add(Pair(mGoogleSignInAccount?.id ?: "", item))
                                            }
                                        }
                                        1 -> {
                                            // The server's purchase JSON goes through the same key
                                            // renaming and backslash stripping as the stored prefs
                                            // before it is mapped to MyPurchase.
                                            val item = Gson().fromJson<MyPurchase>(
                                                CloudBackup.fixDeserializedJson(it.data.toString()),
                                                MyPurchase::class.java
                                            )
                                            // Deduplicates by orderId, with the same rule: the
                                            // local entry wins.
                                            val find = purchaseList.find {
                                                it.second.orderId == item.orderId
                                            }
                                            if (find == null) {
                                                purchaseList.add(Pair(mGoogleSignInAccount?.id ?: "", item))
                                            }
                                        }
                                    }
                                }
                                var json1: String
                                json1 = Gson().toJson(purchaseList, object : TypeToken<List<Pair<String,MyPurchase>>>() {}.type)
                                // Purchases are written before wallpapers. commit blocks until
                                // each write finishes, which runs here on the IO thread.
                                PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("purchases", CloudBackup.encode(json1)).commit()
                                json1 = Gson().toJson(myWW, object : TypeToken<List<Pair<String,CategoryItem>>>() {}.type)
                                PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("My Wallpapers", json1).commit()
                                // Set after both writes run. It does not reflect the boolean that
                                // commit returns.
                                isRes = true
                            }
                        }
                    } catch (e: Exception) {
                        e.toString()
                    }
                }
                try {
                    // Exceptions thrown by the callback are caught so they cannot escape the
                    // main-thread coroutine.
                    res.onResult(isRes)
                } catch (e: Exception) {
                }
            }

        }

        /** The purchases pref holds plain JSON; reading it also takes lists saved with the older field names. */
        fun decode(json: String): String = fixDeserializedJson(json)

        /**
         * Writes JSON unchanged, so stored purchases stay plain JSON and only reading needs
         * conversion.
         */
        fun encode(json: String): String = json

        // Restores the original purchase field names in stored JSON and strips escaped backslashes
        fun fixDeserializedJson(arrayS: String): String {
            // Blank input is returned as is. Otherwise the three key renames run in order, then
            // every pair of backslash characters is removed. Example: {"a":1} becomes
            // {"mOriginalJson":1}. Only an exact quoted key followed by a colon matches, so "ab":
            // is left alone.
            return if (arrayS.isBlank()) {
                arrayS
            } else {
                arrayS.replace("\"a\":", "\"mOriginalJson\":")
                    .replace("\"b\":", "\"mSignature\":")
                    .replace("\"c\":", "\"mParsedJson\":")
                    .replace("\\\\", "")
            }
        }

        /**
         * Local backups are read from filesDir/backup; the callback receives true when the upload
         * worked or there was nothing to send.
         */
        fun uploadAllFromLocalBackup(ctx: Context, mGoogleSignInAccount: GoogleSignInAccount?, res: BooleanCallback) {
            GlobalScope.launch(Dispatchers.Main) {
                var isRes = false
                withContext(Dispatchers.IO) {
                    try {
                        val dir = File(ctx.filesDir, "backup")
                        val listFiles = dir.listFiles()
                        // A missing or empty directory returns early without opening any
                        // connection.
                        if (listFiles.isNullOrEmpty()) {
                            isRes = true
                            return@withContext
                        }
                        val jsonArr = JsonArray()
                        // Each file becomes one object: identifier is the file name, type comes
                        // from its prefix, and data is the file's parsed JSON.
                        listFiles.forEach {
                            val text = it.readText()
                            val type: Int
                            val key: String = it.name
                            // The prefixes are the ones itemKey gives: "item_" maps to 0,
                            // "purchase_" to 1, and any other name to -1.
                            type = when {
                                it.name.startsWith("item_") -> 0
                                it.name.startsWith("purchase_") -> 1
                                else -> -1
                            }
                            // If one file holds text that is not valid JSON, parsing throws here.
                            // That aborts the whole upload, reports false and deletes no file.
                            val jsonE: JsonElement = JsonParser().parse(text)
                            val jsonO = JsonObject()
                            jsonO.addProperty("identifier", key)
                            jsonO.addProperty("type", type)
                            jsonO.add("data", jsonE)
                            jsonArr.add(jsonO)
                        }
                        val url = Servers.getAddUserItemsBulkUrl()
                        // The whole array goes as one form field named mList next to the token,
                        // both URL-encoded for the form body.
                        val data = ("token=" + URLEncoder.encode(mGoogleSignInAccount?.idToken, "UTF-8")
                                + "&" + "mList" + "=" + URLEncoder.encode(jsonArr.toString(), "UTF-8"))
                        val obj = URL(url)
                        val con = obj.openConnection() as HttpsURLConnection
                        con.sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
                        con.requestMethod = "POST"
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        // Android's connection sends a POST body without it; the JVM's (under tests) needs it.
                        con.doOutput = true
                        val wr = OutputStreamWriter(con.outputStream)

                        wr.write(data)
                        wr.flush()
                        // Closing the writer finishes the request body before the response is
                        // read.
                        wr.close()
                        try { BufferedReader(InputStreamReader(con.inputStream)).use { `in` ->
                            var inputLine: String?
                            val response = StringBuffer()
                            inputLine = `in`.readLine()
                            while (inputLine != null) {
                                response.append(inputLine)
                                inputLine = `in`.readLine()
                            }
                            `in`.close()
                            // The server answers with one CloudBackupRes per record. A file is
                            // deleted only when its name equals a returned identifier that has a
                            // non-blank _id, so unconfirmed files stay for the next call.
                            val mRes = Gson().fromJson<List<CloudBackupRes>>(response.toString(), object : TypeToken<List<CloudBackupRes>>() {}.type)
                            mRes.forEach {
                                val file: File? = listFiles.find { file -> file.name == it.identifier && !it._id.isNullOrBlank() }
                                if (file != null) {
                                    file.delete()
                                }
                            }
                            // Becomes true once the response parses, even when no file was
                            // deleted.
                            isRes = true
                        } } finally { con.disconnect() }
                    } catch (e: Exception) {
                    }
                }
                try {
                    res.onResult(isRes)
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Starts its own coroutine and returns at once, so the caller does not wait for the write.
         * If a file with this identifier already exists, it is kept, so the first saved copy wins.
         */
        private fun saveToLocalBackup(context: Context, account: GoogleSignInAccount?, identifier: String, mItem: Any?) {
            GlobalScope.launch(Dispatchers.Main) {
                withContext(Dispatchers.IO) {
                    try {
                        val dir = File(context.filesDir, "backup")
                        dir.mkdirs()
                        val json1: String = when {
                            mItem is CategoryItem -> Gson().toJson(mItem, object : TypeToken<CategoryItem>() {}.type)
                            mItem is MyPurchase -> Gson().toJson(mItem, object : TypeToken<MyPurchase>() {}.type)
                            else -> {
                                // Any other type writes nothing.
                                return@withContext
                            }
                        }
                        // The itemKey identifier is used as the file name, which is how the bulk
                        // upload later recovers the type and the cloud identifier.
                        val file = File(dir, identifier)
                        if (!file.exists()) {
                            file.writeText(json1)
                        }

                    } catch (e: Exception) {
                    }
                }
            }
        }

        /**
         * Posts one item with its type and itemKey identifier. A response without an _id, or any
         * exception, queues the item in the local backup and reports false.
         */
        fun uploadItem(ctx: Context, account: GoogleSignInAccount?, mItem: Any, res: BooleanCallback) {
            GlobalScope.launch(Dispatchers.Main) {
                var isRes = false
                // Computed before switching threads. It is null for types other than CategoryItem
                // and MyPurchase.
                val identifier: String? = itemKey(mItem)
                withContext(Dispatchers.IO) {
                    try {
                        var json1: String? = null
                        val type: Int
                        if (mItem is CategoryItem) {
                            json1 = Gson().toJson(mItem, object : TypeToken<CategoryItem>() {}.type)
                            type = 0
                        } else if (mItem is MyPurchase) {
                            json1 = Gson().toJson(mItem, object : TypeToken<MyPurchase>() {}.type)
                            type = 1
                        } else {
                            type = 0
                        }

                        // The form body carries token, type, identifier and data. The type is a
                        // plain number, so it needs no encoding.
                        val data = (URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(account?.idToken, "UTF-8")
                                + "&" + URLEncoder.encode("type", "UTF-8") + "=" + type
                                + "&" + URLEncoder.encode("identifier", "UTF-8") + "=" + URLEncoder.encode(identifier, "UTF-8")
                                + "&" + URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(json1, "UTF-8"))
                        val url = Servers.getAddUserItemUrl()
                        val obj = URL(url)
                        val con = obj.openConnection() as HttpsURLConnection
                        con.sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
                        con.requestMethod = "POST"
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        // Android's connection sends a POST body without it; the JVM's (under tests) needs it.
                        con.doOutput = true
                        val wr = OutputStreamWriter(con.outputStream)

                        wr.write(data)
                        wr.flush()
                        BufferedReader(InputStreamReader(con.inputStream)).use { `in` ->
                            var inputLine: String?
                            val response = StringBuffer()
                            inputLine = `in`.readLine()
                            while (inputLine != null) {
                                response.append(inputLine)
                                inputLine = `in`.readLine()
                            }
                            `in`.close()
                            // A body that does not parse as CloudBackupRes leaves mRes null, and
                            // that case still counts as success.
                            var mRes : CloudBackupRes? = null
                            try {
                                mRes =Gson().fromJson<CloudBackupRes>(
                                    response.toString(),
                                    object : TypeToken<CloudBackupRes>() {}.type
                                )
                            }catch (e: Exception){}

                            // Success is assumed first and withdrawn only when the answer has a
                            // blank _id. That case also saves the item for a later bulk upload.
                            isRes = true
                            mRes?.let {
                                if(it._id.isNullOrBlank()){
                                    isRes = false
                                    if (identifier != null) {
                                        saveToLocalBackup(ctx, account, identifier, mItem)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Network and I/O failures take the same fallback, keyed by the same
                        // identifier, so uploadAllFromLocalBackup can retry the item.
                        isRes = false
                        if (identifier != null) {
                            saveToLocalBackup(ctx, account, identifier, mItem)
                        }
                    }
                }
                try {
                    // Delivered on the main thread after the IO block ends; exceptions from the
                    // callback are caught here too.
                    res.onResult(isRes)
                } catch (e: Exception) {
                }
            }

        }

    }
}
