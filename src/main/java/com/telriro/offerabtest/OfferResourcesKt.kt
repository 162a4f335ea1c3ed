package com.telriro.offerabtest

import android.content.Context
import com.telriro.premiumhelper.R

/**
 * Maps variant ids from remote config to premium layout ids.
 */
private var variantIdMap = hashMapOf(
    1 to R.layout.premium_offer_variant_1,
    2 to R.layout.premium_offer_variant_2,
    3 to R.layout.premium_offer_variant_3,
    4 to R.layout.premium_offer_variant_4,
    5 to R.layout.premium_offer_variant_5,
    6 to R.layout.premium_offer_variant_6
)


/**
 * @return Id of the drawable "growth_ps_test_background_<variant>", or null if there is none.
 */
fun lookupBackgroundImageId(context: Context, backgroundVariant: Int?): Int? {
    if (backgroundVariant == null) return null
    val identifier = context.resources.getIdentifier(
        "growth_ps_test_background_$backgroundVariant",
        "drawable",
        context.packageName
    )
    // getIdentifier returns 0 when no such drawable exists.
    return if (identifier != 0) identifier else null
}

/**
 * @return Background variant part of the drawable's resource name, or "(N/A)" if unavailable.
 */
fun getBackgroundImageName(context: Context, backgroundImageId: Int?): String {
    backgroundImageId?.let {
        val resourceName = context.resources.getResourceName(it)
        if (resourceName.isNotBlank()) {
            // For example, "app:drawable/growth_ps_test_background_2" gives "2". A name without
            // the prefix is returned whole.
            return resourceName.substringAfter("growth_ps_test_background_")
        }
    }
    return "(N/A)"
}

/**
 * @return Button type matching both the text and the animation variant, or null if none does.
 */
fun findCtaButtonType(textVariant: Int?, animationVariant: Int?): CtaButtonType? =
    CtaButtonType.entries.find { it.textVariant == textVariant && it.animationVariant == animationVariant }

/**
 * @return Layout id for the variant id, or null if id is unknown.
 */
fun lookupPremiumLayout(variantId: Int?): Int? = variantId?.let { variantIdMap[variantId] }

/**
 * Returns the variant id mapped to this layout id, or an empty string if there is none.
 */
fun Int.findVariantKey() = variantIdMap.entries.find { it.value == this }?.key?.toString() ?: ""

/**
 * Builds a regex matching the text after [key] up to the end or the next "_#".
 */
fun buildLookaheadPattern(key: String) = "(?<=${key})(.*?)(?=$|_#)"


/**
 * Ids 1 and 2 have layouts but are not allowed, so only non-null 3 to 6 pass.
 */
fun Int?.isKnownId(): Boolean {
    return this != null && allowedIds.contains(this)
}

/**
 * Allowed Variant IDs in AB-tests
 */
private val allowedIds = listOf(3, 4, 5, 6)
