/*
 * A floating, draggable debug panel that lists entries from the debug repository in three sections
 * (analytics, network, ads), filtered by the text typed into a filter field. Buttons switch the
 * section, refresh data, open settings or collapse the panel. Collapsing hides the content and
 * shrinks the panel to wrap its buttons; expanding restores the size last passed to setSize and
 * reloads the list. While attached to a window, the panel registers as a data listener and runs a
 * coroutine that reloads once filter typing settles; both are torn down on detach.
 */
package com.telriro.premiumhelper.ui.settings.secret.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.telriro.premiumhelper.PremiumHelper
import databinding.DebugModeBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@SuppressLint("ClickableViewAccessibility")
class DebugModeDialog constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), DebugDataListener {

    /**
     * Inflated with attachToRoot true, so the layout's views become direct children of this frame.
     */
    private val binding= DebugModeBinding.inflate(
        LayoutInflater.from(context), this, true
    )
    /**
     * Drag handling only reacts while this is true; show sets it and hide clears it.
     */
    private var dragEnabled = false
    /**
     * Gap between the view's position and the finger's raw screen point at ACTION_DOWN, so the
     * view doesn't jump under the finger. For example, view x 100 and touch rawX 130 give -30;
     * when the finger reaches 200, the view moves to 170.
     */
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f

    private var minimized = false
    /**
     * Set by setSize and restored whenever the panel expands; if setSize was never called, both
     * stay 0.
     */
    private var savedWidth = 0
    private var savedHeight = 0

    private val adapter = DebugItemAdapter()
    private var section = DebugSection.ANALYTICS
    /**
     * Created in onAttachedToWindow, then cancelled and cleared in onDetachedFromWindow.
     */
    private var coroutineScope: CoroutineScope? = null

    private val filterFlow = MutableStateFlow("")

        init {
            // Semi-transparent black (alpha 200 of 255) marks the expanded state; setMinimized
            // swaps it for a blue tint when collapsed.
            setBackgroundColor(Color.argb(200, 0, 0, 0))
            isClickable = true
            isFocusable = true

            binding.rvItems.layoutManager = LinearLayoutManager(context)
            binding.rvItems.adapter = adapter

        binding.btnMinimize.setOnClickListener { onMinimizeClick() }
        binding.btnRefresh.setOnClickListener { onRefreshClick() }
        binding.btnSettings.setOnClickListener { onSettingsClick(context) }
        binding.btnAnalytics.setOnClickListener { onAnalyticsClick() }
        binding.btnNetwork.setOnClickListener { onNetworkClick() }
        binding.btnAds.setOnClickListener { onAdsClick() }

        addFilterWatcher()

        setOnTouchListener { v, e -> onDragTouch(v, e) }
    }

    /**
     * Register, unregister, refresh and openSettings go through this nullable field, while
     * updateList asks PremiumHelper for the repository directly.
     */
    internal var debugDataManager: DebugDataManager? = PremiumHelper.getInstance().getDebugRepository()

    // UI actions
    private fun onMinimizeClick() {
        setMinimized(!minimized)
    }

    private fun onRefreshClick() {
        debugDataManager?.refresh()
    }

    private fun onSettingsClick(context: Context) {
        debugDataManager?.openSettings(context)
    }

    private fun onAnalyticsClick() {
        // The list reloads only when the section actually changes, so repeated taps on the active
        // tab do nothing.
        if (section != DebugSection.ANALYTICS) {
            section = DebugSection.ANALYTICS
            updateList()
        }
    }

    private fun onNetworkClick() {
        if (section != DebugSection.NETWORK) {
            section = DebugSection.NETWORK
            updateList()
        }
    }

    private fun onAdsClick() {
        if (section != DebugSection.ADS) {
            section = DebugSection.ADS
            updateList()
        }
    }

    private fun onDragTouch(v: View, e: MotionEvent): Boolean {
        // Returning false leaves the touch to the view's normal handling.
        if (!dragEnabled) return false

        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                dragOffsetX = v.x - e.rawX
                dragOffsetY = v.y - e.rawY
            }

            MotionEvent.ACTION_MOVE -> {
                // A zero-duration animation moves the view at once to the finger position plus the
                // stored offset.
                v.animate()
                    .x(e.rawX + dragOffsetX)
                    .y(e.rawY + dragOffsetY)
                    .setDuration(0)
                    .start()
            }

            else -> return false
        }
        // Consuming ACTION_DOWN is what keeps the following ACTION_MOVE events coming to this
        // listener.
        return true
    }

    // Visibility
    fun show() {
        visibility = VISIBLE
        dragEnabled = true

        // Showing always reopens the panel in its expanded state.
        setMinimized(false)
        updateIfExpanded()
    }

    fun hide() {
        visibility = GONE
        dragEnabled = false
    }

    val isDragEnabled: Boolean
        get() = dragEnabled

    fun setSize(width: Int, height: Int, marginLeft: Int, marginTop: Int) {
        savedWidth = width
        savedHeight = height

        val params = LayoutParams(width, height)
        params.leftMargin = marginLeft
        params.topMargin = marginTop

        layoutParams = params
    }

    /**
     * Fractions are truncated: 16 dp at density 2.75 gives 44 px.
     */
    fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    // Minimized mode
    private fun setMinimized(value: Boolean) {
        minimized = value

        // Without layout params, only the flag changes; content visibility, button text and colour
        // stay as they were.
        val params = layoutParams ?: return

        if (minimized) {
            binding.contentLayout.visibility = GONE
            binding.btnMinimize.text = "Expand"

            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            setBackgroundColor(Color.argb(200, 63, 81, 181)) // #3F51B5
        } else {
            binding.contentLayout.visibility = VISIBLE
            binding.btnMinimize.text = "Collapse"

            params.width = savedWidth
            params.height = savedHeight
            setBackgroundColor(Color.argb(200, 0, 0, 0))

            // Reloads here because updates arriving while minimized were skipped.
            updateList()
        }

        // Reassigning the params makes the new size take effect.
        layoutParams = params
    }

    private fun addFilterWatcher() {
        binding.edtFilter.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke pushes the text; the debounce in onAttachedToWindow decides when
                // the list actually reloads.
                filterFlow.value = s.toString()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    private fun updateIfExpanded() {
        if (minimized) return
        updateList()
    }

    // Data
    private fun updateList() {
        val debugRepository = PremiumHelper.getInstance().getDebugRepository()
        val items = when (section) {
            DebugSection.ANALYTICS -> debugRepository.analyticsList()
            DebugSection.NETWORK -> debugRepository.networkList()
            DebugSection.ADS -> debugRepository.adsList()
        }

        // Reads the field's current text rather than the flow value.
        val filter = binding.edtFilter.text.toString().trim()

        // The match is a case-sensitive substring test; an empty filter keeps every item.
        val filtered = items.filter { it.title.contains(filter) }

        adapter.submitList(filtered)

        // Posting defers the scroll until after the newly submitted list is handled.
        binding.rvItems.post {
            scrollToBottom()
        }
    }

    private fun scrollToBottom() {
        binding.rvItems.scrollToPosition(adapter.itemCount - 1)
    }

    @OptIn(FlowPreview::class)
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // SupervisorJob keeps one failed child from cancelling the scope, and the Main dispatcher
        // lets updateList touch views.
        coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        coroutineScope?.launch {
            // For example, typing "net" quickly triggers one reload 500 ms after the last key; a
            // text equal to the previous one is dropped.
            filterFlow
                .debounce(500)
                .distinctUntilChanged()
                .map { it.trim() }
                .collectLatest {
                    updateList()
                }
        }
        debugDataManager?.register(this)
        updateIfExpanded()
    }

    override fun onDataChanged() {
        // post queues the reload on this view's UI thread, whichever thread calls onDataChanged.
        post {
            updateIfExpanded()
        }
    }

    override fun onDetachedFromWindow() {
        // Stopping the filter collector and unregistering means no reload reaches a detached view.
        coroutineScope?.cancel()
        coroutineScope = null
        debugDataManager?.unregister(this)
        super.onDetachedFromWindow()
    }
}
