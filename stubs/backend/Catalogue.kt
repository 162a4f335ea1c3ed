// Part of the stand-in for the app's backend (stubs/backend/Backend.kt): its own small catalogue of
// wallpapers, ringtones and AI images, what users add to their lists and request, and the users'
// backups, all kept in memory for as long as the server runs.
package backend

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.Locale
import javax.imageio.ImageIO

/** A wallpaper as the app reads it (data/CategoryItem's JSON names); transient fields stay here. */
class Wallpaper(
    val id: Int, val theme_name: String, val pack: String, val keywords: String, val l1: Int, val l2: Int,
    val l3: Int, val tokens: Int, val tstamp: Long,
    @Transient val colour: Int, @Transient val released: Boolean, @Transient var likes: Int,
) {
    /** Its files are named <stem>_big.webp, <stem>_back.webp ... */
    val stem get() = theme_name.lowercase(Locale.ROOT).replace(" ", "_")
}

/** A ringtone as the ringtone list reads it (data.RingToneListItem); duration in seconds. */
class Ringtone(
    val id: Int, val fileName: String, val rName: String, val keywords: String, val duration: Int, val watchAd: Boolean,
    @Transient val hz: Double, @Transient var downloads: Int,
)

/** An AI image as the AI gallery reads it (data.AiWallpaperItem); its colour stays here. */
class AiItem(val id: Long, val description: String, val filename: String, val extra: String, @Transient val colour: Int, val seed: String = "")

/** One backed-up entry: a wallpaper (type 0) or a purchase (type 1), by the app's identifier. */
class Backup(val identifier: String, val type: Int, val data: JsonElement, val _id: String)

class Refused(val code: Int, message: String) : Exception(message)

class Catalogue {
    private val day = 86_400_000L
    private val start = 1_751_328_000_000L // 2025-07-01

    private fun wallpaper(id: Int, name: String, category: String, colourName: String, colour: Int, pixel4d: Boolean,
                          tokens: Int, likes: Int, released: Boolean = true) =
        Wallpaper(id, name, category, "${category.lowercase(Locale.ROOT)},${colourName.lowercase(Locale.ROOT)}",
            if (pixel4d) 2 else 1, 1, 1, tokens, start + id * day, colour, released, likes)

    private val wallpapers = listOf(
        wallpaper(1, "Blue Nebula", "Space", "Blue", 0x1E4FD8, false, 0, 12),
        wallpaper(2, "Red Planet", "Space", "Red", 0xC62828, true, 1, 9),
        wallpaper(3, "Green Valley", "Nature", "Green", 0x2E7D32, false, 0, 7),
        wallpaper(4, "Golden Forest", "Nature", "Gold", 0xC9A227, true, 2, 15),
        wallpaper(5, "Purple Waves", "Abstract", "Purple", 0x6A1B9A, false, 0, 4),
        wallpaper(6, "Dark Tower", "Dark", "Black", 0x212121, true, 1, 6),
        wallpaper(7, "Pink Bloom", "Minimal", "Pink", 0xE91E63, false, 0, 3),
        wallpaper(8, "Orange Dunes", "Nature", "Orange", 0xEF6C00, false, 0, 20, released = false),
    )

    private val ringtones = listOf(
        Ringtone(1, "morning_bell.wav", "Morning Bell", "music,classic,bell,calm", 3, false, 880.0, 5),
        Ringtone(2, "deep_space.wav", "Deep Space", "effects,electronic,space", 4, true, 220.0, 9),
        Ringtone(3, "rain_drops.wav", "Rain Drops", "effects,nature,calm", 3, false, 660.0, 3),
        Ringtone(4, "retro_beep.wav", "Retro Beep", "funny,electronic,retro,games", 2, false, 1320.0, 7),
        Ringtone(5, "ocean_waves.wav", "Ocean Waves", "music,nature,sea", 5, true, 330.0, 1),
    )

    private val aiItems = mutableListOf(
        AiItem(1, "castle in the clouds 3D", "ai_1.webp", "Fantasy", 0x3949AB),
        AiItem(2, "neon city at night 3D", "ai_2.webp", "Cyberpunk", 0xD81B60),
        AiItem(3, "mountain lake at dawn 3D", "ai_3.webp", "", 0x00897B),
    )

    /** The zones where AI Dreams is offered, in the form Servers.isZoneAllowed reads. */
    val aiAllow = listOf("incl/Europe", "incl/America", "excl/Asia")

    private val backups = HashMap<String, LinkedHashMap<String, Backup>>()
    private var lastBackupId = 0

    private fun String.has(word: String?) = word.isNullOrBlank() || split(',').contains(word.lowercase(Locale.ROOT))
    private fun String.mentions(text: String?) = text.isNullOrBlank() || lowercase(Locale.ROOT).contains(text.lowercase(Locale.ROOT))

    /** Best of the week: the wallpapers most added to My Wallpapers, unreleased ones only when asked. */
    @Synchronized fun featured(unreleased: Boolean) =
        wallpapers.filter { it.released || unreleased }.sortedByDescending { it.likes }.take(5)

    /** The released wallpapers, newest first. */
    @Synchronized fun newest() = wallpapers.filter { it.released }.sortedByDescending { it.id }

    /** The ids newer than [latest], newest first, as the app's LastID reads them. */
    @Synchronized fun newerIds(latest: Long) = newest().filter { it.id > latest }.map { mapOf("ID" to it.id) }

    /** The released wallpapers of a category and a colour (both keywords) whose name or keywords mention [search]. */
    @Synchronized fun wallpapers(category: String?, colour: String?, search: String?) = wallpapers.filter {
        it.released && it.keywords.has(category) && it.keywords.has(colour) &&
            (it.theme_name.mentions(search) || it.keywords.mentions(search))
    }

    @Synchronized fun addedToMyList(id: Int): String {
        val wallpaper = wallpapers.find { it.id == id } ?: throw Refused(404, "no wallpaper $id")
        wallpaper.likes++
        return "ok"
    }

    /** The search: the released wallpapers whose name or keywords mention [search]; none for a blank one. */
    @Synchronized fun suggest(search: String): List<Wallpaper> =
        if (search.isBlank()) emptyList() else wallpapers(null, null, search)

    /** A category's or a search's ringtones: those whose name or keywords mention [searchField]. */
    @Synchronized fun ringtones(searchField: String?) =
        ringtones.filter { it.rName.mentions(searchField) || it.keywords.mentions(searchField) }

    /** The ringtones most downloaded first. */
    @Synchronized fun popularRingtones() = ringtones.sortedByDescending { it.downloads }

    /** A ringtone's sound; each fetch counts as a download. */
    @Synchronized fun ringtoneSound(fileName: String): ByteArray? {
        val ringtone = ringtones.find { it.fileName == fileName } ?: return null
        ringtone.downloads++
        return Placeholders.toneWav(ringtone.hz, ringtone.duration)
    }

    /** The image of the wallpaper whose files start with the name: one solid colour in its colour. */
    @Synchronized fun wallpaperImage(fileName: String): ByteArray? {
        val wallpaper = wallpapers.find { fileName.startsWith(it.stem + "_") } ?: return null
        return Placeholders.solidWebp(540, 960, wallpaper.colour)
    }

    /** The AI gallery, newest first, filtered by its description. */
    @Synchronized fun aiItems(search: String) = aiItems.filter { it.description.mentions(search) }.sortedByDescending { it.id }

    /**
     * A request for an AI image of [description] in [style], from a reference [photo] or none. It is
     * made on the spot: one solid colour, the photo's (at its centre) or one picked by the description.
     */
    @Synchronized fun requestAi(description: String?, style: String?, photo: ByteArray?): AiItem {
        if (description.isNullOrBlank()) throw Refused(400, "error : no description")
        val palette = intArrayOf(0x00897B, 0x5E35B1, 0xD81B60, 0x3949AB, 0xF4511E, 0x7CB342)
        val colour = if (photo == null) palette[Math.floorMod(description.hashCode(), palette.size)]
            else ImageIO.read(ByteArrayInputStream(photo))?.run { getRGB(width / 2, height / 2) and 0xFFFFFF } ?: throw Refused(400, "error : no image")
        val id = aiItems.maxOf { it.id } + 1
        return AiItem(id, description, "ai_$id.webp", style.orEmpty(), colour).also { aiItems.add(it) }
    }

    /** An AI image (or its thumbnail), in its colour. */
    @Synchronized fun aiImage(fileName: String, thumbnail: Boolean): ByteArray? {
        val item = aiItems.find { it.filename == fileName } ?: return null
        return if (thumbnail) Placeholders.solidWebp(180, 360, item.colour) else Placeholders.solidWebp(540, 1080, item.colour)
    }

    /**
     * The user a sign-in token stands for: the subject of a Google ID token (a JWT), or the token
     * itself when it is no JWT.
     */
    fun userOf(token: String?): String {
        if (token.isNullOrBlank()) throw Refused(401, "no token")
        val parts = token.split('.')
        if (parts.size != 3) return token
        return try {
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject["sub"].asString
        } catch (e: Exception) {
            token
        }
    }

    /** Keeps (or replaces) one entry of the user's backup; answers its identifier and its _id. */
    @Synchronized fun backup(user: String, identifier: String, type: Int, data: JsonElement): Map<String, String> {
        val entry = Backup(identifier, type, data, "b${++lastBackupId}")
        backups.getOrPut(user) { LinkedHashMap() }[identifier] = entry
        return mapOf("identifier" to identifier, "_id" to entry._id)
    }

    @Synchronized fun restore(user: String): List<Backup> = backups[user]?.values?.toList().orEmpty()
}
