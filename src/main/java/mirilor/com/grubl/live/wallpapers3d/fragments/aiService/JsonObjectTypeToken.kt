/*
 * Gives Gson the JsonObject type so a string parses into a JSON tree.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

class JsonObjectTypeToken : TypeToken<JsonObject>()
