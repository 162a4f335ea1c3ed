/*
 * Text view that collects the UI state of its hosting PremiumActivity and shows the "try for"
 * string with a zero price in the offer's currency. Collection starts on attach, is cancelled on
 * detach and runs only while the activity is STARTED.
 */
package com.telriro.offerabtest

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.telriro.premium.base.LoadState
import com.telriro.premium.base.PremiumActivity
import com.telriro.premium.base.PremiumUiState
import com.telriro.premiumhelper.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Currency

class TryForZeroTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    /** The collector started at attach, cancelled at detach so a detached view is no longer updated. */
    private var collectJob: Job? = null

    /**
     * Shows a zero price formatted in the currency of the loaded offer, or "0.00" if it is unknown.
     */
    private fun applyResult(
        result: LoadState<*>
    ) {
        // Other load states are ignored, so the text keeps its previous value.
        if (result is LoadState.Success) {
            val priceString = try {
                (result.data as? PremiumUiState)?.let {
                    // Without a currency code the let yields null and the "0.00" fallback is used.
                    val curCode = it.currencyCode ?: return@let null
                    // Uses the first configured locale, or the default locale if the list is
                    // empty.
                    val numberFormat =
                        ConfigurationCompat.getLocales(context.resources.configuration).get(0)?.let { locale ->
                            NumberFormat.getCurrencyInstance(locale)
                        } ?: NumberFormat.getCurrencyInstance()
                    // Currency.getInstance throws for an unknown code; the catch turns that into
                    // "0.00".
                    numberFormat.currency = Currency.getInstance(curCode)
                    numberFormat.format(0.00)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } ?: "0.00"
            // post sets the text on the view's UI thread.
            post {
                text = String.format(
                    context.getString(R.string.try_for_price),
                    priceString
                )
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Outside a PremiumActivity nothing is collected and the existing text stays.
        val activity = context as? PremiumActivity ?: return
        collectJob = activity.lifecycleScope.launch {
            // Below STARTED the block is cancelled; it is relaunched when STARTED is reached
            // again.
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    activity.viewModel.uiState.collect {
                        applyResult(it)
                    }
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling before super stops updates; a later attach starts a new job.
        collectJob?.cancel()
        super.onDetachedFromWindow()
    }
}
