package com.telriro.offerabtest

/**
 * Data model combining all variant results and providing ids
 * of resources to be displayed on the premium screen.
 *
 * @param premiumLayoutId Id of the premium screen layout.
 * @param backgroundImageId Id of the drawable shown in the background of the premium screen, or null for no picture.
 * @param ctaButtonType Type of the call-to-action button shown for the variant.
 * @param displayedVariant Name of the displayed variant.
 * @param designVariant Number of the design variant.
 */
class OfferVariant(
    val displayedVariant: String,
    val designVariant: Int,
    val premiumLayoutId: Int,
    val ctaButtonType: CtaButtonType,
    val backgroundImageId: Int?
)
