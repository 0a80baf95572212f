/*
 * Shows the title of the DashboardItem passed in the fragment's arguments under the key below.
 */
package shared.app.core.features.curriculum.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import shared.app.core.features.dashboard.model.DashboardItem

class GrammarWritingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws when there are no arguments; a missing item only leaves the text
        // empty.
        val item = requireArguments().getParcelable<DashboardItem>("com.brasaren.vpsbg:BUNDLE_ACTIVITY")
        return TextView(inflater.context).apply { text = item?.title }
    }
}
