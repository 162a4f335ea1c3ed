package com.valtator.render

import com.valtator.util.Macro
import kotlinx.coroutines.n0_2
import nl.adaptivity.xmlutil.ExperimentalXmlUtilApi
import nl.adaptivity.xmlutil.serialization.XML
import kotlin.math.abs

/**
 * Returns null only when the root has no tracking events; otherwise trackEvent receives the
 * matching URLs, which may be an empty list.
 */
fun VastDocument.Root.createVerificationNotExecutedTracking(
    macros: Map<Macro, String>
): n0_2? = trackingEvents?.trackings
    ?.filter { it.event == VastDocument.TrackingEvent.verificationNotExecuted }
    ?.map(VastDocument.Tracking::url)
    ?.let { urls -> trackEvent(urls, "verificationNotExecuted", macros) }

@OptIn(ExperimentalXmlUtilApi::class)
fun parseVast(vast: String): VastDocument {
    // Unknown elements in the VAST document are skipped instead of failing the parse
    val format = XML {
        recommended_0_90_2 {
            ignoreUnknownChildren()
        }
    }
    // Malformed XML still fails with an exception; only unknown children are tolerated.
    return format.decodeFromString(VastDocument.serializer(), vast)
}

/**
 * Sorts [VastDocument.MediaFile]s from most optimal to least optimal
 * First sorted by delivery, we prefer streaming MediaFiles over progressive
 * Second sorted by closest matching bitrate
 */
fun List<VastDocument.MediaFile>.sortMediaFiles(bitrate: Int) = sortedWith(
    compareByDescending<VastDocument.MediaFile> { it.delivery == "streaming" }
        .thenBy { abs((it.bitrate ?: Int.MAX_VALUE) - bitrate) }
)

/**
 * Retrieves all [VastDocument.TrackingEvent] URLs that match the provided [event] id.
 * Linear events are collected from the inline creatives that have media files and
 * creativeView events from the non-linear creatives of this document.
 */
fun VastDocument.getTrackingUrls(
    event: VastDocument.TrackingEvent
) = when (event) {
    // Linear events are read only from creatives with at least one media file, so a creative with
    // a null or empty media list adds no URLs.
    VastDocument.TrackingEvent.loaded,
    VastDocument.TrackingEvent.start,
    VastDocument.TrackingEvent.firstQuartile,
    VastDocument.TrackingEvent.midpoint,
    VastDocument.TrackingEvent.thirdQuartile,
    VastDocument.TrackingEvent.complete,
    VastDocument.TrackingEvent.progress,
    VastDocument.TrackingEvent.close,
    VastDocument.TrackingEvent.closeLinear,
    VastDocument.TrackingEvent.mute,
    VastDocument.TrackingEvent.unmute,
    VastDocument.TrackingEvent.pause,
    VastDocument.TrackingEvent.resume -> ad?.inLine?.creativeList?.creatives
        .orEmpty()
        .filterNot { it.mediaFiles.isNullOrEmpty() }
        .flatMap { creative ->
            creative.linear?.trackingEvents?.trackings
                .orEmpty()
                .filter { it.event == event }
                .map(VastDocument.Tracking::url)
        }

    // Unlike linear events, creativeView does not require media files; every non-linear entry of
    // every inline creative is searched.
    VastDocument.TrackingEvent.creativeView -> ad?.inLine?.creativeList?.creatives
        .orEmpty()
        .flatMap { it.nonLinear }
        .flatMap { nonlinear ->
            nonlinear.trackingEvents.trackings
                .filter { it.event == event }
                .map(VastDocument.Tracking::url)
        }

    // verificationNotExecuted URLs are not collected here; they come from the root tracking events
    // through createVerificationNotExecutedTracking.
    VastDocument.TrackingEvent.verificationNotExecuted -> emptyList()
}
