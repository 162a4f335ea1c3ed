/*
 * Binds each control to a key in the default SharedPreferences. The stored value is read when the
 * view is built, and each change is written back at once with apply. The sign-in row and the
 * push-topic switch also call the host through SettingsListener, and leaving the screen reports a
 * dismissal. The listener comes from newInstance, or else from the context the fragment attaches
 * to.
 */
package mirilor.com.grubl.live.wallpapers3d.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.ViewIds

/** What the settings screen asks of its host (Main). */
interface SettingsListener {
    /** The sign-in row was tapped: sign in, or out when signed in. */
    fun onSignInClicked()

    /** The testers' push topic was switched on or off. */
    fun onTopicChanged(topic: String, subscribed: Boolean)

    /** The settings screen was left. */
    fun onDismissRequested()
}

/**
 * The settings screen. The sign-in row shows the account that Main stored (user_account); Main
 * updates it by ViewIds.signInButton and ViewIds.signInText as the sign-in changes. The options
 * are the preferences that the preview and the wallpaper read: texture quality, energy saving, the
 * default parallax effect and animation with their strengths (a wallpaper's own settings override
 * these), double mode, and the testers' push topic.
 */
class SettingsFragment : Fragment() {

    /**
     * After the system recreates the fragment, only the onAttach path can set this.
     */
    private var listener: SettingsListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A listener given to newInstance takes precedence over the host; a host that is not a
        // SettingsListener leaves it null, and then the callbacks are skipped.
        if (listener == null) listener = context as? SettingsListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())

        // An empty string means signed out; it picks the sign-in icon and the disconnected label.
        val account = prefs.getString("user_account", "") ?: ""
        view.findViewById<ImageButton>(ViewIds.signInButton).apply {
            setImageResource(if (account.isEmpty()) R.mipmap.g_sign_in else R.mipmap.g_sign_out)
            setOnClickListener { listener?.onSignInClicked() }
        }
        view.findViewById<TextView>(ViewIds.signInText).text = account.ifEmpty { getString(R.string.disconnected) }

        // Quality is stored as 0, 1 or 2; the effect and the animation as the chosen button's id.
        val quality = view.findViewById<RadioGroup>(R.id.quality_group)
        // A stored value outside 0..2 falls back to high. Example: a stored 1 checks
        // quality_medium, and a stored 5 checks quality_high.
        quality.check(QUALITY.getOrElse(prefs.getInt("quality", 2)) { QUALITY[2] })
        // indexOf turns the checked button's id back into 0, 1 or 2.
        quality.setOnCheckedChangeListener { _, id -> prefs.edit().putInt("quality", QUALITY.indexOf(id)).apply() }
        // The defaults are the rotate effect and the floating animation.
        bindChoice(view.findViewById(R.id.effect_group), prefs, "parallax_effect", R.id.fx_rotate)
        bindChoice(view.findViewById(R.id.animation_group), prefs, "anim_type", R.id.fx_floating)
        // The defaults are an effect strength of 100 and an animation strength of 50.
        bindStrength(view.findViewById(R.id.effect_strength), prefs, "parallax_strength", 100)
        bindStrength(view.findViewById(R.id.animation_strength), prefs, "anim_strength", 50)

        view.findViewById<CompoundButton>(R.id.energy_switch).apply {
            isChecked = prefs.getBoolean("energy", false)
            setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean("energy", on).apply() }
        }
        view.findViewById<CompoundButton>(R.id.double_mode_switch).apply {
            // Double mode is stored as an int, 1 for on and 0 for off, not as a boolean.
            isChecked = prefs.getInt("pref_mode", 0) == 1
            setOnCheckedChangeListener { _, on -> prefs.edit().putInt("pref_mode", if (on) 1 else 0).apply() }
        }
        view.findViewById<CompoundButton>(R.id.devs_switch).apply {
            isChecked = prefs.getBoolean("devs_topic", false)
            setOnCheckedChangeListener { _, on ->
                prefs.edit().putBoolean("devs_topic", on).apply()
                // The preference is written before the host is told, so the switch's state is kept
                // even when there is no listener.
                listener?.onTopicChanged("devs", on)
            }
        }
        return view
    }

    private fun bindChoice(group: RadioGroup, prefs: SharedPreferences, key: String, default: Int) {
        // The stored value is the button's id itself, read back as it is.
        group.check(prefs.getInt(key, default))
        group.setOnCheckedChangeListener { _, id -> prefs.edit().putInt(key, id).apply() }
    }

    private fun bindStrength(bar: SeekBar, prefs: SharedPreferences, key: String, default: Int) {
        bar.progress = prefs.getInt(key, default)
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags are saved; setting progress from code above does not write back.
                if (fromUser) prefs.edit().putInt(key, progress).apply()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /** Leaving the screen (another one replaces it) tells the host; closing the app or turning the screen does not. */
    override fun onDestroyView() {
        super.onDestroyView()
        // Once detached, the fragment has no activity, and nothing is reported.
        val activity = activity ?: return
        if (!activity.isFinishing && !activity.isChangingConfigurations) listener?.onDismissRequested()
    }

    companion object {
        /**
         * Positions 0, 1 and 2 are the stored quality values for low, medium and high.
         */
        private val QUALITY = listOf(R.id.quality_low, R.id.quality_medium, R.id.quality_high)

        /**
         * The listener is kept on the instance, not in the arguments.
         */
        fun newInstance(listener: SettingsListener) = SettingsFragment().apply {
            this.listener = listener
        }
    }
}
