/*
 * A plain holder for one AI wallpaper entry. Its string fields start empty, so keys missing from
 * the JSON read back as empty strings rather than null.
 */
package mirilor.com.grubl.live.wallpapers3d.data;

import androidx.annotation.Keep;

/** An AI wallpaper of the gallery, as the server lists it (Gson fills the fields). */
@Keep
public class AiWallpaperItem {
    private long id;
    private String description = "";
    private String filename = "";
    private String extra = "";
    private String seed = "";

    public String getDescription() { return description; }
    public String getFilename() { return filename; }
    public String getExtra() { return extra; }
}
