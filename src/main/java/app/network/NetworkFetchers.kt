/*
 * Builds a Coil network fetcher factory backed by a Ktor HttpClient, adapted into Coil's
 * NetworkClient.
 */
package app.network

import coil3.network.NetworkClient
import coil3.network.NetworkFetcher
import coil3.network.ktor3.asNetworkClient

import io.ktor.client.HttpClient

object NetworkFetchers {
    /**
     * Each call creates a new HttpClient with default settings.
     */
    private fun defaultClient(): NetworkClient = HttpClient().toNetworkClient()

    fun HttpClient.toNetworkClient(): NetworkClient = asNetworkClient()

    fun fetcherFactory(): NetworkFetcher.Factory =
        NetworkFetcher.Factory(
            { defaultClient() },
        )
}
