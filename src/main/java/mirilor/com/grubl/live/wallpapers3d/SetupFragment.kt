/*
 * Shows the setup instructions and reports a tap on the done button to a SetupListener, with no ad
 * and with loadNext taken from the firstStart argument. The listener comes from newInstance, or
 * from the host context when a recreated fragment has lost that field.
 */
package mirilor.com.grubl.live.wallpapers3d

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.interstitial.InterstitialAd

/** Told when setup ends: whether to show the main screen, an ad to keep, whether to load the next. */
interface SetupListener {
    fun onAdShowRequested(show: Boolean, adInstance: InterstitialAd?, loadNext: Boolean)
}

/** The setup screen that follows the first welcome: how a live wallpaper is set. */
class SetupFragment : Fragment() {

    private var listener: SetupListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A listener set by newInstance is kept; a host that is not a SetupListener leaves it
        // null, and the tap then does nothing.
        if (listener == null) listener = context as? SetupListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws if the fragment was not made through newInstance.
        val firstStart = requireArguments().getBoolean(ARG_FIRST_START)
        val view = inflater.inflate(R.layout.fragment_setup, container, false)
        // Leaving setup shows the main screen and starts loading ads.
        view.findViewById<Button>(R.id.setup_done).setOnClickListener { listener?.onAdShowRequested(true, null, firstStart) }
        return view
    }

    companion object {
        private const val ARG_FIRST_START = "first_start"

        fun newInstance(listener: SetupListener, firstStart: Boolean) = SetupFragment().apply {
            // The flag goes in the arguments, which survive recreation, unlike the listener field.
            arguments = Bundle().apply { putBoolean(ARG_FIRST_START, firstStart) }
            this.listener = listener
        }
    }
}
