/*
 * Runs a paywall screen on the view system. onCreate sets the layout its view model picks, wires
 * the close button, the purchase button and the countdown, and hands the renderer to
 * PremiumUiDelegate. The renderer updates the views for the loading, loaded and failed states.
 * Each state first goes through show(), so it starts with the error hidden and the call-to-action
 * disabled.
 */
package com.telriro.premium.base

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.telriro.premium.delegate.PremiumUiDelegate
import com.telriro.premiumhelper.PhConfigKeys
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.util.WindowUtils
import kotlinx.coroutines.launch

/**
 * A paywall screen: the layout its view model picks, the offer's price and call to action, the
 * one-time offer's old price and countdown where the layout has them, and the purchase.
 */
abstract class PremiumActivity<VM : PremiumViewModel<S>, S> : AppCompatActivity() {
    abstract val viewModel: VM

    /**
     * Only render enables the call-to-action again, so it can be pressed only while loaded offers
     * are shown.
     */
    private val renderer = object : PremiumUiDelegate.StateRenderer<PremiumUiState> {
        override fun showLoading() {
            show(loading = true)
        }

        override fun render(state: PremiumUiState) {
            show(loading = false)
            findViewById<TextView>(R.id.ph_price).text = state.priceText
            findViewById<Button>(R.id.ph_cta).apply { setText(state.ctaButtonText); isEnabled = true }
            // Nullable lookups: layouts without an old-price or timer view skip those steps.
            findViewById<TextView?>(R.id.ph_old_price)?.apply {
                text = state.oldPriceText
                // Or-ed into the existing flags, so the strike-through is added to the text's
                // paint settings instead of replacing them.
                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                visibility = if (state.oldPriceText == null) View.GONE else View.VISIBLE
            }
            findViewById<View?>(R.id.ph_timer)?.visibility = if (state.isOneTimeOfferAvailable) View.VISIBLE else View.GONE
            // The listeners are set again on each render, so they open the latest state's
            // addresses.
            findViewById<View>(R.id.ph_terms).setOnClickListener { open(state.termsUrl) }
            findViewById<View>(R.id.ph_privacy).setOnClickListener { open(state.privacyUrl) }
            viewModel.checkContrast(this@PremiumActivity)
        }

        override fun showError(error: Exception) {
            show(loading = false)
            findViewById<View>(R.id.ph_error).visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before any findViewById, which finds nothing until the layout is set.
        setContentView(viewModel.layoutId())
        findViewById<View>(R.id.ph_close).setOnClickListener { finish() }
        findViewById<View>(R.id.ph_cta).setOnClickListener { viewModel.showPremiumOffer(this) }
        findViewById<TextView?>(R.id.ph_timer)?.let { timer ->
            lifecycleScope.launch {
                // Collects only while the screen is at least started; it stops on stop and starts
                // again on the next start.
                repeatOnLifecycle(Lifecycle.State.STARTED) { viewModel.timerText.collect { timer.text = it } }
            }
        }
        PremiumUiDelegate(this, viewModel, renderer)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val fullscreen = PremiumHelper.getInstance().configuration[PhConfigKeys.PH_IS_PAYWALL_FULLSCREEN]
        // Fullscreen only while the window has focus and the configuration asks for it; losing
        // focus passes false.
        WindowUtils.setFullscreen(this, hasFocus && fullscreen)
    }

    private fun show(loading: Boolean) {
        findViewById<View>(R.id.ph_progress).visibility = if (loading) View.VISIBLE else View.GONE
        findViewById<View>(R.id.ph_error).visibility = View.GONE
        findViewById<View>(R.id.ph_cta).isEnabled = false
    }

    private fun open(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
