/*
 * Models a VAST ad document as a tree of nested data classes, from the version and ad down to
 * media files, companions, verifications and tracking URLs. Most nodes are immutable and get their
 * equality from their constructor values. Creative adds getters that flatten nullable nesting, and
 * Tracking turns its raw event string into a TrackingEvent constant when it is built.
 */
package com.valtator.render

/**
 * Both properties are var, so the version and the ad can be swapped after construction. A null ad
 * means the document holds no ad.
 */
data class VastDocument(
    var version: String,
    var ad: Ad?
) {
    data class Ad(
        val inlineAd: InlineAd
    )

    data class InlineAd(
        val adSystem: String,
        val adTitle: AdTitle,
        val impressions: List<Impression>,
        val creatives: Creatives,
        val adVerifications: AdVerifications?,
        val errorHandlers: List<String>,
        val extensions: Extensions?
    )

    data class AdTitle(val value: String)

    data class Impression(
        val value: String,
        val id: String?
    )

    data class Creatives(val creatives: List<Creative>)

    data class Creative(
        val linear: Linear?,
        val companionAd: CompanionAds?
    ) {
        /**
         * Gives an empty list when either the CompanionAds wrapper or its inner list is null, so
         * callers can iterate without null checks.
         */
        val companionAds: List<CompanionAd> get() = companionAd?.companion ?: emptyList()

        /**
         * Unlike companionAds, this gives null rather than an empty list when there is no Linear.
         */
        val mediaFiles get() = linear?.mediaFiles?.mediaFiles
    }

    data class Linear(
        val duration: Duration?,
        val trackingEvents: TrackingEvents,
        val tracker: VideoClicks?,
        val mediaFiles: MediaFiles
    )

    data class Duration(val value: String)

    data class MediaFiles(val mediaFiles: List<MediaFile>)

    data class MediaFile(
        val value: String,
        val bitrate: Int?,
        val height: Int,
        val width: Int,
        val delivery: String,
        val maintainAspectRatio: Boolean?,
        val scalable: Boolean?,
        val type: String
    )

    data class CompanionAds(
        val companion: List<CompanionAd>?
    )

    data class CompanionAd(
        val id: String?,
        val trackingEvents: TrackingEvents,
        val clickThrough: String?,
        val clickTracking: List<String>?,
        val staticResource: StaticResource?,
        val iframeResource: String?,
        val htmlResource: String?,
        val width: Int,
        val height: Int
    )

    data class StaticResource(
        val value: String,
        val creativeType: String?
    )

    data class AdVerifications(
        val adVerification: List<AdVerification>
    )

    data class AdVerification(
        val javascriptResource: List<JavascriptResource>?,
        val trackingEvents: TrackingEvents?,
        val vendor: String?,
        val verificationParameters: String?
    )

    data class JavascriptResource(
        val apiFramework: String?,
        val browserOptional: Boolean,
        val value: String?
    )

    data class TrackingEvents(
        val trackingEvent: List<Tracking>
    )

    data class Tracking(
        val url: String,
        val eventString: String?
    ) {
        // Computed once at construction by matching eventString against enum names, ignoring case.
        // "FirstQuartile" and "firstquartile" both give firstQuartile, while a null or unknown
        // string gives null. It is declared in the body, so it is left out of equals and hashCode.
        val event = TrackingEvent.values().firstOrNull {
            it.name.lowercase() == eventString?.lowercase()
        }
    }

    /**
     * Tracking uses the constant names as match keys, so renaming one changes which event strings
     * are recognised.
     */
    enum class TrackingEvent {
        loaded, start, firstQuartile, midpoint, thirdQuartile, complete, progress,
        close, closeLinear, mute, unmute, pause, resume, creativeView, verificationNotExecuted
    }

    data class VideoClicks(
        val clickThrough: String,
        val clickTracking: String
    )

    data class Extensions(
        val extension: List<Extension>?
    )

    /**
     * An extension can carry its own AdVerifications, apart from InlineAd.adVerifications.
     */
    data class Extension(
        val type: String?,
        val adVerifications: AdVerifications?
    )
}
