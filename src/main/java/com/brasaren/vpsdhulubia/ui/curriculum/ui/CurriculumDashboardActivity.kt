/*
 * Hosts a bottom-navigation screen that swaps an activity list, a timeline or a progress view into
 * one container. It opens a media viewer when the list reports a chosen item. setupScreen wires
 * the navigation listener, drops the progress tab for teachers and places the list on first
 * creation. onNavigationItemSelected replaces the container's fragment on each tab change. The
 * list fragment calls back into openMediaActivity through its Listener interface.
 */
package com.brasaren.vpsdhulubia.ui.curriculum.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.brasaren.vpsdhulubia.R
import com.brasaren.vpsdhulubia.ui.viewer.MediaActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.android.synthetic.main.activity_category_dashboard.*
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import shared.app.core.common.ui.BaseActivity
import shared.app.core.features.account.UserRoles.Role
import shared.app.core.features.curriculum.model.ActivityInfo
import shared.app.core.features.curriculum.model.ActivityInfo.ContentDetail
import shared.app.core.features.curriculum.ui.ActivityListFragment
import shared.app.core.features.dashboard.model.DashboardItem
import shared.app.core.features.prefs.UserPreferences
import shared.app.core.features.progress.ProgressFragment
import shared.app.core.features.timeline.TimelineFragment

class CurriculumDashboardActivity : BaseActivity(),
    ActivityListFragment.Listener,
    BottomNavigationView.OnNavigationItemSelectedListener {

    override val layout: Int get() = R.layout.activity_category_dashboard
    override val menuResId: Int get() = 0

    override fun setupScreen(savedInstanceState: Bundle?) {
        // A single-space title leaves the action bar visually blank.
        supportActionBar?.title = " "

        categoryBottomNav.setOnNavigationItemSelectedListener(this)

        // Teachers lose the progress tab, so only other roles can reach the progress branch in
        // onNavigationItemSelected.
        if (UserPreferences.getUserRole(this) == Role.TEACHER.id) {
            categoryBottomNav.menu.removeItem(R.id.category_bottom_nav_progress)
        }

        val activity = intent.getParcelableExtra<DashboardItem>(
            EXTRA_ACTIVITY
        )

        // The list is placed only on first creation with no DashboardItem extra. After recreation
        // the fragment manager restores the previous fragment, and when an extra is passed nothing
        // is placed here.
        if (savedInstanceState == null && activity == null) {

            val fragment = ActivityListFragment()
            val fm = supportFragmentManager
            fm.beginTransaction().replace(R.id.category_container, fragment).commit()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        val menuItem = item.itemId

        // During this callback selectedItemId still holds the old tab, so reselecting the current
        // tab does nothing instead of rebuilding its fragment.
        if (menuItem != categoryBottomNav.selectedItemId) {

            when (menuItem) {

                R.id.category_bottom_nav_activities -> {
                    val fragment = ActivityListFragment()
                    val fm = supportFragmentManager
                    fm.beginTransaction().replace(R.id.category_container, fragment).commit()
                }


                R.id.category_bottom_nav_timeline -> {
                    // Timeline and progress both receive the stored user id as a string.
                    val fragment = TimelineFragment.newInstance(
                        UserPreferences.getUserId(this).toString()
                    )
                    val fm = supportFragmentManager
                    fm.beginTransaction().replace(R.id.category_container, fragment).commit()
                }

                R.id.category_bottom_nav_progress -> {
                    val fragment = ProgressFragment.newInstance(
                        UserPreferences.getUserId(this).toString()
                    )
                    val fm = supportFragmentManager
                    fm.beginTransaction().replace(R.id.category_container, fragment).commit()
                }
            }
        }
        // Returning true for every item lets the view mark the tapped item selected, including a
        // reselected one skipped above.
        return true
    }

    /**
     * ActivityListFragment calls this through its Listener. The same EXTRA_ACTIVITY key that
     * carries a DashboardItem into this screen carries an ActivityInfo into MediaActivity.
     */
    override fun openMediaActivity(activity: ActivityInfo, content: ContentDetail) {

        startActivity<MediaActivity>(EXTRA_ACTIVITY to activity, EXTRA_ACTIVITY_CONTENT to content)
    }

    companion object {
        const val EXTRA_ACTIVITY = "com.brasaren.vpsbg:EXTRA_ACTIVITY"
        const val EXTRA_ACTIVITY_CONTENT = "com.brasaren.vpsbg:EXTRA_ACTIVITY_CONTENT"

        /**
         * With the default null item, setupScreen finds no extra and shows the activity list.
         */
        fun createIntent(
            context: Context,
            activity: DashboardItem? = null
        ): Intent {
            return context.intentFor<CurriculumDashboardActivity>(EXTRA_ACTIVITY to activity)
        }
    }
}
