/*
 * Holds a premium flag and a token count; the flag is read only through isPremium.
 */
package mirilor.com.grubl.live.wallpapers3d.data

/** What the user can get now: everything when premium, else as many paid items as tokens. */
class ShopingAbility(private val premium: Boolean, val tokens: Int) {
    fun isPremium(): Boolean = premium
}
