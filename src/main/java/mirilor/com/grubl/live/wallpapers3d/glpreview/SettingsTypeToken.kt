/*
 * Gives Gson the ItemSettings type so loadItemSettings can parse stored JSON.
 */
package mirilor.com.grubl.live.wallpapers3d.glpreview

import mirilor.com.grubl.live.wallpapers3d.data.ItemSettings

import com.google.gson.reflect.TypeToken

class SettingsTypeToken : TypeToken<ItemSettings>()
