/*
 * newInstance stores the user id in the fragment's arguments, and the view shows it from there.
 */
package shared.app.core.features.progress

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/** Shows whose progress it is; no progress source exists yet. */
class ProgressFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { text = requireArguments().getString(ARG_USER_ID) }

    companion object {
        const val ARG_USER_ID = "userId"

        /**
         * The fragment manager keeps arguments when it recreates a fragment, which a constructor
         * parameter would not survive.
         */
        fun newInstance(userId: String) = ProgressFragment().apply { arguments = bundleOf(ARG_USER_ID to userId) }
    }
}
