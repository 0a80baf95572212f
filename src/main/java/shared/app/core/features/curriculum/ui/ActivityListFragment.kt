/*
 * Loads every download row on a plain thread, then, from the ListView's message queue, sets the
 * adapter and the click listener together. Because of this, a tapped position always indexes the
 * same list the adapter shows. A tap rebuilds the row as ActivityInfo and ContentDetail and passes
 * them to the host.
 */
package shared.app.core.features.curriculum.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import shared.app.core.features.curriculum.model.ActivityInfo
import shared.app.core.features.curriculum.model.ActivityInfo.ContentDetail
import util.android.ktx.context.ext.downloadsDb
import kotlin.concurrent.thread

/**
 * Lists the downloaded contents. Choosing one hands it to the host activity's Listener.
 */
class ActivityListFragment : Fragment() {

    interface Listener {
        fun openMediaActivity(activity: ActivityInfo, content: ContentDetail)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        // Both the worker and the adapter use the application context, not the activity.
        val context = inflater.context.applicationContext

        // Room refuses the main thread: the rows are read on a worker and shown back on the view's.
        thread {
            val rows = context.downloadsDb().downloadDao().getAll()
            list.post {
                list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1,
                    rows.map { "${it.activityName.orEmpty()}: ${it.contentTitle}" })
                list.setOnItemClickListener { _, _, position, _ ->
                    val row = rows[position]
                    (activity as? Listener)?.openMediaActivity(
                        ActivityInfo(row.activityName.orEmpty(), row.level),
                        ContentDetail(row.contentId, row.contentTitle)
                    )
                }
            }
        }
        return list
    }
}
