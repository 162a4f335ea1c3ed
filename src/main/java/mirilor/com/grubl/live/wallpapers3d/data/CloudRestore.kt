package mirilor.com.grubl.live.wallpapers3d.data

import com.google.gson.JsonElement

/** One backed-up entry as the user-data server returns it: type 0 a wallpaper, 1 a purchase. */
data class CloudRestore(val identifier: String? = null, val type: Int = -1, val data: JsonElement? = null)

/** The server's answer to an upload: the entry's identifier and the id it stored it under. */
data class CloudBackupRes(val identifier: String? = null, val _id: String? = null)
