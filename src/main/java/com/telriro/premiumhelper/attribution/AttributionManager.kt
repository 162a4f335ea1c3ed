/*
 * Runs a one-time campaign attribution lookup against the Google Ads attribution service and
 * reports the outcome as analytics events. Construction builds a Retrofit client. If the
 * attribution config flag is on, it then launches an IO coroutine that gets a consent result from
 * ConsentManager and passes it to makeAttributionRequest. That method gathers the advertising ID,
 * configured link ID, user agent, an IP address, app version and a timestamp, sends them, and
 * sorts the reply into events. A Preferences flag shared by wasAttributionSent and
 * markAttributionSent stops any further request after a successful reply.
 */
package com.telriro.premiumhelper.attribution

import android.annotation.SuppressLint
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.PhConfigKeys
import com.telriro.premiumhelper.Preferences
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.consent.ConsentManager
import com.telriro.premiumhelper.consent.ConsentResult
import java.net.NetworkInterface
import java.net.URL
import java.time.Instant
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

@SuppressLint("CheckResult", "HardwareIds")
class AttributionManager(
    private val scope: CoroutineScope,
    private val application: Application,
    private val configuration: Configuration,
    private val preferences: Preferences,
    private val analytics: Analytics,
    private val consentManager: ConsentManager,
) {
    /**
     * Assigned once in init; every attribution request goes through this proxy.
     */
    private val attributionApi: AttributionApi

    init {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY
        // All three timeouts are 30 seconds, so a stalled connection ends in the catch block of
        // makeAttributionRequest instead of holding the IO coroutine indefinitely.
        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // Retrofit needs the base URL to end with a slash; the paths declared in AttributionApi
        // resolve against it.
        val retrofit = Retrofit.Builder().baseUrl("https://www.googleadservices.com/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
        attributionApi = retrofit.create(AttributionApi::class.java)

        Timber.d("[AttributionManager] init")
        // With the flag off no coroutine is launched, so this instance never sends a request or
        // logs any campaign event.
        if (!configuration.get(PhConfigKeys.PH_CAMPAIGN_ATTRIBUTION_ENABLED)) {
            Timber.d("[AttributionManager] Campaign attributions disabled in config. Return.")
        } else {
            // Implementation of attribution for Google Ads

            scope.launch(Dispatchers.IO) {
                // The consent result is read before the request because it decides the
                // restricted-data-processing value sent with it.
                val consentResult = consentManager.observeConsent()
                makeAttributionRequest(consentResult)
            }
        }
    }

    /**
     * Defaults to false when the key was never written, so a fresh install goes on to send.
     */
    private fun wasAttributionSent(): Boolean {
        return preferences.getBoolean(Preferences.PH_ATTR_SENT, false)
    }

    /**
     * Builds seconds since the epoch plus three millisecond digits, e.g. epochSecond 12 with nano
     * 7,500,000 gives "12.007".
     */
    private fun currentTimestamp(): String {
        val now = Instant.now()
        val secondsString: String = now.epochSecond.toString()
        // Integer division turns nanoseconds into 0 to 999 ms; %03d with Locale.ROOT pads to three
        // ASCII digits, so 7 becomes "007".
        val milliseconds: String = "%03d".format(Locale.ROOT, now.nano / 1_000_000)

        return "$secondsString.$milliseconds"
    }

    /**
     * For package "a.b", release "14", locale en_US, model "X" and build ID "Y" this yields
     * "a.b/Android 14 (Android 14; en_US; X; Build/Y)".
     */
    private fun buildUserAgent(): String {
        val packageName = application.packageName
        val version = "Android ${Build.VERSION.RELEASE}"
        val locale = Locale.getDefault().toString()
        val model = Build.MODEL
        val build = "Build/${Build.ID}"

        // The version text appears twice, once after the package name and once inside the
        // parentheses.
        return "$packageName/$version ($version; $locale; $model; $build)"
    }

    /**
     * The advertising ID lookup blocks, so it has to run off the main thread, as it does here
     * under Dispatchers.IO; any exception is logged and gives null.
     */
    private fun getAdvertisingId(): String? {
        try {
            val adInfo: AdvertisingIdClient.Info =
                AdvertisingIdClient.getAdvertisingIdInfo(application)
            Timber.d("[AttributionManager] getAdvertisingId. Result = ${adInfo.id}")
            return adInfo.id
        } catch (e: Exception) {
            Timber.e(e, "[AttributionManager] Failed to getAdvertisingId")
        }
        return null
    }

    /**
     * Returns the first non-loopback address in the order the platform lists interfaces and
     * addresses, IPv4 or IPv6 alike; returns null if none exists or enumeration throws.
     */
    private fun getLocalIpAddress(): String? {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            for (networkInterface in interfaces) {
                val addresses = networkInterface.inetAddresses

                for (address in addresses) {
                    if (!address.isLoopbackAddress) {
                        Timber.d("[AttributionManager] getLocalIpAddress. Result = ${address.hostAddress}")
                        return address.hostAddress
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            Timber.e(e, "[AttributionManager] Failed to getLocalIpAddress")
        }

        Timber.d("[AttributionManager] getLocalIpAddress. Result = null")
        return null
    }

    /**
     * Reads the whole response of the lookup service as text in the default charset and trims it;
     * any failure gives null, so the caller falls back to the local address.
     */
    private fun getPublicIpAddress(): String? {
        return try {
            val publicIp = URL("https://api.ipify.org")
            val ip = String(publicIp.readBytes()).trim()
            Timber.d("[AttributionManager] getPublicIPAddress. Result = $ip")
            ip
        } catch (e: Exception) {
            Timber.e(e, "[AttributionManager] Failed to getPublicIPAddress")
            null
        }
    }

    /**
     * Called only for HTTP-successful replies; a null body logs the string form of the request,
     * not a reply body.
     */
    private fun reportAttributionResult(
        response: AttributionResponse?,
        rawResponse: Response
    ) {
        if (response == null) {
            analytics.logEvent("campaign_bad_response", Bundle().apply {
                putString("response", rawResponse.request.toString())
            })
            return
        }

        analytics.logEvent("campaign_valid_response", Bundle().apply {
            putString("response", response.toString())
        })
        // Unattributed replies stop here, so they log both the valid-response and not-attributed
        // events.
        if (!response.attributed) {
            analytics.logEvent("campaign_not_attributed")
            return
        }

        // Only the first ad event is reported; an empty list logs nothing beyond the
        // valid-response event.
        response.adEvents.firstOrNull()?.let {
            analytics.logEvent("campaign_attributed", Bundle().apply {
                putString("ad_event_id", it.adEventId)
                putString("conversion_metric", it.conversionMetric)
                putString("campaign_type", it.campaignType)
                putString("campaign_id", it.campaignId)
                putString("campaign_name", it.campaignName)
                putString("ad_type", it.adType)
                putString("external_customer_id", it.externalCustomerId)
                putString("location", it.location)
                putString("network_type", it.networkType)
                putString("network_subtype", it.networkSubtype)
                putString("ad_group_id", it.adGroupId)
            })
        }
    }

    companion object


    /**
     * Order matters: the sent check comes first, then ph_open is logged, so ph_open is also logged
     * on runs that stop for missing parameters.
     */
    private suspend fun makeAttributionRequest(consentResult: ConsentResult) {
        Timber.d("[AttributionManager] makeAttributionRequest")
        if (wasAttributionSent()) {
            Timber.d("[AttributionManager] attributes were sent before. Return")
            return
        }

        analytics.logEvent("ph_open")

        // An empty configured link ID becomes null, so the check below treats empty and missing
        // alike.
        val linkId =
            configuration.get(PhConfigKeys.PH_CAMPAIGN_ATTRIBUTION_LINK).takeIf { it.isNotEmpty() }
        val rdid = getAdvertisingId()

        // Both values are required; when either is missing the method returns without marking
        // sent, so a later instance tries again.
        if (rdid.isNullOrEmpty() || linkId.isNullOrEmpty()) {
            Timber.w("[AttributionManager] Insufficient params:linkId=$linkId,rdid=$rdid")
            analytics.logEvent("campaign_insufficient_params", Bundle().apply {
                putString("rdid", rdid)
                putString("linkId", linkId)
            })
            return
        }

        // Build User Agent
        val userAgent = buildUserAgent()

        // build IP address
        val ipAddress = getPublicIpAddress() ?: getLocalIpAddress()

        val packageManager: PackageManager = application.packageManager
        val appInfo = packageManager.getPackageInfo(
            application.packageName,
            PackageManager.GET_META_DATA
        )
        // versionName can be null; it is then sent as an empty string.
        val appVersion: String? = appInfo.versionName

        // True for every consent result except Unknown, sent as 1; Unknown sends 0.
        val isRestrictedDataProcessing =
            consentResult !is ConsentResult.Unknown

        val timestamp: String = currentTimestamp()

        // Any exception from the call, such as a timeout or a conversion error, is logged as
        // campaign_attribution_crash and leaves the sent flag unset.
        try {
            Timber.d("[AttributionManager] Sending request")
            val response = attributionApi.getAttribution(
                userAgent = userAgent,
                ipAddress = ipAddress ?: "",
                linkId = linkId,
                rdid = rdid,
                isRestrictedDataProcessing = if (isRestrictedDataProcessing) 1 else 0,
                apphudAppName = packageManager.getApplicationLabel(application.applicationInfo).toString(),
                appVersion = appVersion ?: "",
                osVersion = Build.VERSION.RELEASE,
                timestamp = timestamp
            )

            // Only a 2xx reply marks the attribution sent, and it does so before the body is
            // examined, so even a null body counts as sent.
            if (response.isSuccessful) {
                markAttributionSent()
                reportAttributionResult(response.body(), response.raw())
            } else {
                // string() consumes the error body; a missing error body puts null into the
                // bundle.
                val rawResponse = response.errorBody()?.string()
                Timber.w("[AttributionManager] Not a success response:$rawResponse")
                analytics.logEvent("campaign_network_error", Bundle().apply {
                    putString("response", rawResponse)
                })
            }
        } catch (crash: Exception) {
            Timber.e(crash, "[AttributionManager] Failed to send request.")
            analytics.logEvent("campaign_attribution_crash", Bundle().apply {
                putString("msg", crash.message)
            })
        }
    }

    /**
     * Once this flag is set, every later call to makeAttributionRequest returns at its first
     * check.
     */
    private fun markAttributionSent() {
        preferences.putBoolean(Preferences.PH_ATTR_SENT, true)
    }
}
