/*
 * Shows the welcome screen's title and start button, and reports the start press to a Listener
 * together with the firstStart flag the fragment was built with.
 */
package mirilor.com.grubl.live.wallpapers3d

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment

/** The welcome screen of a first start (or, with firstStart false, the welcome back screen). */
class WelcomeFragment : Fragment() {

    interface Listener {
        fun onWelcomeClosed(firstStart: Boolean)
    }

    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener handed to newInstance does not survive the system recreating the fragment.
        // In that case the host activity is used if it implements Listener; if neither is there,
        // the start button does nothing.
        if (listener == null) listener = context as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws when the fragment was made without newInstance, because the arguments bundle
        // would then be missing.
        val firstStart = requireArguments().getBoolean(ARG_FIRST_START)
        val view = inflater.inflate(R.layout.fragment_welcome, container, false)
        view.findViewById<TextView>(R.id.welcome_title).setText(if (firstStart) R.string.welcome_title else R.string.welcome_back_title)
        view.findViewById<Button>(R.id.welcome_start).setOnClickListener { listener?.onWelcomeClosed(firstStart) }
        return view
    }

    companion object {
        private const val ARG_FIRST_START = "first_start"

        fun newInstance(firstStart: Boolean, listener: Listener) = WelcomeFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_FIRST_START, firstStart) }
            this.listener = listener
        }
    }
}
