package com.telriro.offerabtest

import android.app.Application
import androidx.core.os.bundleOf
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.PremiumLayoutIds
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.util.getVersionCode

/**
 * Manages A/B testing variants for premium offers.
 *
 * This manager handles fetching, parsing, and applying A/B test variants from configuration. It
 * supports four variant dimensions:
 * - Layout variant - Controls premium screen layout style
 * - CTA text variant - Controls call-to-action button text
 * - CTA animation variant - Controls call-to-action animation style
 * - Background variant - Controls background image style
 *
 * Variant format: "_#LY1_#CT2_#CA3_#BI4" where:
 * - _#LY1, _#LY2, etc. = Layout variant
 * - _#CT1, _#CT2, etc. = CTA text variant
 * - _#CA1, _#CA2, etc. = CTA animation variant
 * - _#BI1, _#BI2, etc. = Background variant
 *
 * Variants can be overridden manually via [overrideVariant].
 *
 * @param application Application instance for resource resolution
 * @param configuration Configuration for fetching remote settings
 */
internal class OfferVariantManager(
    private val application: Application,
    private val configuration: Configuration,
) {
    companion object {
        fun isTestMode(): Boolean {
            // Test mode is on when the local testing preference is set or the remote variant is
            // non-blank after trimming.
            return PremiumHelper.getInstance().preferences.getBoolean("growth_premium_testing", false) ||
                PremiumHelper.getInstance().configuration.getString("growth_ps_variant", "").trim().isNotBlank()
        }
    }

    /**
     * Current full variant code from configuration.
     *
     * Format: "_#LY1_#CT2_#CA3_#BI4"
     *
     * Default: "_#LY1_#CT1_#CA1_#BI1"
     */
    private var variantCode: String = "_#LY1_#CT1_#CA1_#BI1"

    /** Default variant used as fallback when parsing fails. */
    private val defaultVariant =
        OfferVariant(
            displayedVariant = buildVariantCode("1", "1", "1", "(N/A)"),
            designVariant = 1,
            premiumLayoutId = PremiumLayoutIds.DEFAULT_LAYOUT,
            ctaButtonType = CtaButtonType.START_FREE_TRIAL,
            backgroundImageId = null,
        )

    /** Cached resolved variant, or the default one. */
    private var currentVariant: OfferVariant? = null

    /** Map of variant IDs for each dimension. */
    private val variantValues = HashMap<String, Int>()

    /**
     * Parses a variant indicator from the variant code.
     *
     * @param pattern The pattern matching the value of one variant indicator
     * @param code The full variant code to parse
     * @return [DimensionResult] indicating the parse result
     */
    private fun parseVariant(
        pattern: String,
        code: String,
    ): DimensionResult {
        return try {
            // The match ignores case, so lowercase markers in the code also match.
            val regex = pattern.toRegex(RegexOption.IGNORE_CASE)
            // Only the first match in the code is used for each dimension.
            val match = regex.find(code)

            when {
                match == null -> DimensionResult.NoDimension
                // A blank match counts as invalid, not as a missing dimension.
                match.value.isBlank() -> DimensionResult.InvalidValue("")
                else -> {
                    // Text that is not an integer becomes InvalidValue, which later sends the
                    // whole code to the default variant.
                    val value = match.value.toIntOrNull()
                    if (value == null) {
                        DimensionResult.InvalidValue(match.value)
                    } else {
                        DimensionResult.HasValue(value)
                    }
                }
            }
        } catch (e: Exception) {
            // Parse exceptions are returned as Error, not thrown, so variantToId can report
            // them and map them to null.
            e.printStackTrace()
            DimensionResult.Error(e)
        }
    }

    /**
     * Converts a dimension result to a variant ID.
     *
     * @param result The dimension result to convert
     * @return Variant ID, default to 1 if no dimension, null for error cases
     */
    private fun variantToId(result: DimensionResult): Int? {
        // No match means variant 1, so a code that omits a dimension still resolves. Only invalid
        // or failing parses return null.
        return when (result) {
            is DimensionResult.NoDimension -> 1
            is DimensionResult.HasValue -> result.value
            is DimensionResult.InvalidValue -> {
                logEvent("ERROR_PARSING_VARIANT")
                null
            }
            is DimensionResult.Error -> {
                // Exceptions also go to Crashlytics, while invalid text is only logged as an
                // analytics event.
                FirebaseCrashlytics.getInstance().recordException(result.exception)
                logEvent("EXCEPTION_PARSING_VARIANT")
                null
            }
        }
    }

    /** Resolves all variant values from the current [variantCode]. */
    private fun resolveVariantValues() {
        // Cleared first, so a failed parse leaves the map empty rather than holding values from an
        // earlier code. The variant getter treats an empty map as a reason to call refresh().
        variantValues.clear()

        val layoutVariant = variantToId(parseVariant(buildLookaheadPattern("_#LY"), variantCode))
        val ctaTextVariant = variantToId(parseVariant(buildLookaheadPattern("_#CT"), variantCode))
        val ctaAnimationVariant = variantToId(parseVariant(buildLookaheadPattern("_#CA"), variantCode))
        val backgroundImage = variantToId(parseVariant(buildLookaheadPattern("_#BI"), variantCode))

        // One bad dimension discards all four and applies the default variant.
        if (layoutVariant == null ||
            ctaTextVariant == null ||
            ctaAnimationVariant == null ||
            backgroundImage == null) {
            applyVariant(defaultVariant)
        } else {
            variantValues["_#LY"] = layoutVariant
            variantValues["_#CT"] = ctaTextVariant
            variantValues["_#CA"] = ctaAnimationVariant
            variantValues["_#BI"] = backgroundImage
        }
    }

    /** The current variant ID for the layout dimension. */
    val layoutVariant: String
        get() = variantValues["_#LY"].toString()

    /** The current variant ID for the CTA text dimension. */
    val ctaTextVariant: String
        get() = variantValues["_#CT"].toString()

    /** The current variant ID for the CTA animation dimension. */
    val ctaAnimationVariant: String
        get() = variantValues["_#CA"].toString()

    /** The current variant ID for the background dimension. */
    val backgroundImageVariant: String
        get() = variantValues["_#BI"].toString()

    /**
     * Builds a full variant code from component IDs.
     *
     * @param layoutId Layout variant ID
     * @param ctaTextId CTA text variant ID
     * @param ctaAnimationId CTA animation variant ID
     * @param backgroundId Background variant name
     * @return Formatted variant code
     */
    private fun buildVariantCode(
        layoutId: String?,
        ctaTextId: String?,
        ctaAnimationId: String?,
        backgroundId: String?,
    ): String {
        // A null id is written as the text "null". For example, buildVariantCode("2", null, "1",
        // "3") gives "_#LY2_#CTnull_#CA1_#BI3".
        return "_#LY${layoutId}_#CT${ctaTextId}_#CA${ctaAnimationId}_#BI${backgroundId}"
    }

    /** Applies the given variant and update user properties. */
    private fun applyVariant(newVariant: OfferVariant) {
        currentVariant = newVariant
        setUserProperty("growth_ps_variant_displayed", newVariant.displayedVariant)
    }

    /**
     * Resolves the offer variant from the current variant values.
     *
     * @return The resolved [OfferVariant], or the default variant if any part fails to resolve.
     */
    val variant: OfferVariant
        get() {
            // short-circuit if valid
            currentVariant?.let {
                // The cached value is returned until overrideVariant clears it. A successful
                // refresh() does not clear it.
                return it
            }
            // Values are loaded lazily on first access. A code that failed to parse also leaves
            // the map empty, so it is re-read from config here.
            if (variantValues.isEmpty()) {
                refresh()
            }
            val layoutVariantId: Int? = variantValues["_#LY"]
            val ctaTextVariantId: Int? = variantValues["_#CT"]
            val ctaAnimVariantId: Int? = variantValues["_#CA"]
            val bgImageVariantId: Int? = variantValues["_#BI"]

            val premiumVariantLayout: Int? = lookupPremiumLayout(layoutVariantId)
            val ctaType: CtaButtonType? = findCtaButtonType(ctaTextVariantId, ctaAnimVariantId)
            val backgroundImageId: Int? = lookupBackgroundImageId(application, bgImageVariantId)

            // A missing background is only an error when needsBackgroundImage requires one for
            // that layout.
            if (premiumVariantLayout == null || ctaType == null || isUnresolved(layoutVariantId, backgroundImageId)) {
                // The event carries the mapped values, and logEvent adds the current variant code.
                logEvent("ERROR_MAPPING_VARIANT", "layoutId=$premiumVariantLayout, ctaType=$ctaType, backgroundImageId=$backgroundImageId")
                applyVariant(defaultVariant)
                return defaultVariant
            }

            // Build variant code for display
            val displayedVariant = buildVariantCode(
                    premiumVariantLayout.findVariantKey(),
                    ctaType.textVariant.toString(),
                    ctaType.animationVariant.toString(),
                    getBackgroundImageName(application, backgroundImageId)
            )

            val newVariant = OfferVariant(
                    displayedVariant = displayedVariant,
                    designVariant = layoutVariantId ?: 1,
                    premiumLayoutId = premiumVariantLayout,
                    ctaButtonType = ctaType,
                    backgroundImageId = backgroundImageId,
            )
            applyVariant(newVariant)
            // This is non-null because applyVariant just assigned it.
            return currentVariant!!
        }

    /** A missing layout variant, or a missing background for a layout that needs one, is unresolved. */
    private fun isUnresolved(
        layoutVariantId: Int?,
        backgroundImageId: Int?,
    ): Boolean {
        if (layoutVariantId == null) {
            return true
        }
        if (backgroundImageId == null) {
            return needsBackgroundImage(layoutVariantId)
        }
        return false
    }

    /** Refreshes variant configuration from config and applies the resolved variant. */
    fun refresh() {
        // Check if current version is in test versions list.
        val version = getVersionCode(application, application.packageName).toString()

        // A blank list lets every version take part in the test.
        val variantTestingVersions = configuration.getString("growth_ps_test_version_codes", "")
        if (variantTestingVersions.isNotBlank() && !variantTestingVersions.contains(version)) {
            // Resetting the code keeps later event logs from reporting a code this version does
            // not use.
            variantCode = "_#LY1_#CT1_#CA1_#BI1"
            // The configured-code property is cleared, while applyVariant still records the
            // default as the displayed variant.
            setUserProperty("growth_ps_variant", "")
            applyVariant(defaultVariant)
            return
        }

        // Update variant code from config
        variantCode =
            PremiumHelper.getInstance().configuration
                .getString("growth_ps_variant", "_#LY1_#CT1_#CA1_#BI1")
                .trim()
        // This records the raw configured code before parsing. The displayed variant is recorded
        // separately by applyVariant.
        setUserProperty("growth_ps_variant", variantCode)
        resolveVariantValues()
    }

    /**
     * Overrides the variant code for testing purposes which is processed later in [variant].
     *
     * @param newLayoutVariantValue New layout variant ID
     * @param newCtaTextVariantValue New CTA text variant ID
     * @param newCtaAnimationVariantValue New CTA animation variant ID
     * @param newBackgroundImageVariantValue New background image variant ID
     */
    fun overrideVariant(
        newLayoutVariantValue: String?,
        newCtaTextVariantValue: String?,
        newCtaAnimationVariantValue: String?,
        newBackgroundImageVariantValue: String?,
    ) {
        val newVariantCode =
            buildVariantCode(
                newLayoutVariantValue,
                newCtaTextVariantValue,
                newCtaAnimationVariantValue,
                newBackgroundImageVariantValue,
            )

        // Only refresh() updates the growth_ps_variant property, so an override leaves it
        // unchanged.
        variantCode = newVariantCode
        // The cache is cleared after resolving, so a default applied during a failed parse is not
        // kept. The next read of variant recomputes it.
        resolveVariantValues()

        // Clear cache to force re-computation with new values
        currentVariant = null
    }

    /**
     * Sets a user property.
     *
     * @param name Property name
     * @param value Property value
     */
    private fun setUserProperty(
        name: String,
        value: String,
    ) {
        PremiumHelper.getInstance().preferences.setUserProperty(name, value)
    }

    /**
     * Logs an event with the current variant code.
     *
     * @param event The event to log
     * @param additionalInfo Additional info to log
     */
    private fun logEvent(
        event: String,
        additionalInfo: String? = null,
    ) {
        PremiumHelper.getInstance().analytics.let {
            it.logEvent(
                event,
                bundleOf("growth_ps_variant" to variantCode)
                    .apply {
                        // The extra info key is only added when info is given.
                        if (additionalInfo != null) {
                            putString("growth_additional_info", additionalInfo)
                        }
                    },
            )
        }
    }
}
