/*
 * Builds the dashboard and other screens under Robolectric. It checks which bottom tabs each role
 * sees, which fragment each tab shows, how choosing a download opens MediaActivity, and that
 * GrammarWritingActivity keeps a single fragment across recreation. The role and id are written to
 * the preferences UserPreferences reads before the activity is built, and tearDown clears the
 * shared database instance.
 */
package com.brasaren.vpsdhulubia

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.brasaren.vpsdhulubia.ui.curriculum.ui.CurriculumDashboardActivity
import com.brasaren.vpsdhulubia.ui.curriculum.ui.GrammarWritingActivity
import com.brasaren.vpsdhulubia.ui.downloads.AppDatabase
import com.brasaren.vpsdhulubia.ui.viewer.MediaActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shared.app.core.features.account.UserRoles.Role
import shared.app.core.features.curriculum.ui.ActivityListFragment
import shared.app.core.features.curriculum.ui.GrammarWritingFragment
import shared.app.core.features.dashboard.model.DashboardItem
import shared.app.core.features.downloads.DownloadContentEntity
import shared.app.core.features.prefs.UserPreferences
import shared.app.core.features.progress.ProgressFragment
import shared.app.core.features.timeline.TimelineFragment
import util.android.ktx.context.ext.downloadsDb

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = AppDatabase.clearInstance()

    /**
     * commit writes synchronously, so the role and the user id 42 are stored before the dashboard
     * is created.
     */
    private fun signIn(role: Role) = app.getSharedPreferences(UserPreferences.PREFS_NAME, Context.MODE_PRIVATE).edit()
        .putInt(UserPreferences.KEY_USER_ROLE, role.id).putLong(UserPreferences.KEY_USER_ID, 42).commit()

    /**
     * setup drives the activity through create, start and resume.
     */
    private fun dashboard(intent: Intent? = null) =
        Robolectric.buildActivity(CurriculumDashboardActivity::class.java, intent).setup().get()

    /**
     * Applies queued fragment transactions first, so a fragment that was just committed can be
     * found.
     */
    private fun FragmentActivity.fragmentIn(id: Int): Fragment? =
        supportFragmentManager.apply { executePendingTransactions() }.findFragmentById(id)

    /**
     * Setting selectedItemId acts like a tap, so the navigation listener swaps the fragment.
     */
    private fun CurriculumDashboardActivity.select(tab: Int): Fragment? {
        findViewById<BottomNavigationView>(R.id.categoryBottomNav).selectedItemId = tab
        return fragmentIn(R.id.category_container)
    }

    @Test
    fun studentSwitchesBetweenThreeTabs() {
        signIn(Role.STUDENT)
        val activity = dashboard()
        assertEquals(3, activity.findViewById<BottomNavigationView>(R.id.categoryBottomNav).menu.size())
        assertTrue(activity.fragmentIn(R.id.category_container) is ActivityListFragment)
        val timeline = activity.select(R.id.category_bottom_nav_timeline) as TimelineFragment
        // The stored Long id 42 reaches the fragment as the string "42".
        assertEquals("42", timeline.requireArguments().getString(TimelineFragment.ARG_USER_ID))
        val progress = activity.select(R.id.category_bottom_nav_progress) as ProgressFragment
        assertEquals("42", (progress.requireView() as TextView).text)
        // Choosing the tab already shown keeps the same fragment instance.
        assertTrue(activity.select(R.id.category_bottom_nav_progress) === progress)
        assertTrue(activity.select(R.id.category_bottom_nav_activities) is ActivityListFragment)
    }

    @Test
    fun teacherHasNoProgressTab() {
        signIn(Role.TEACHER)
        val menu = dashboard().findViewById<BottomNavigationView>(R.id.categoryBottomNav).menu
        assertEquals(2, menu.size())
        assertNull(menu.findItem(R.id.category_bottom_nav_progress))
    }

    @Test
    fun choosingADownloadedContentOpensIt() {
        onWorker {
            val dao = app.downloadsDb().downloadDao()
            // The arguments are media id, activity name, level, content id, media name, content
            // title, image path, local path and media type; different local paths keep both rows.
            dao.insert(DownloadContentEntity("m1", "Reading", "A1", "c1", "One", "Poem", "", "/a.mp4", "video"))
            dao.insert(DownloadContentEntity("m2", "Writing", "A2", "c2", "Two", "Essay", "", "/b.mp4", "video"))
        }
        val activity = dashboard()
        val list = activity.fragmentIn(R.id.category_container)!!.requireView() as ListView
        // The fragment fills the list from a worker thread that posts back, so the main looper is
        // idled until the adapter appears.
        while (list.adapter == null) shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Reading: Poem", "Writing: Essay"), (0 until list.count).map { list.getItemAtPosition(it) })

        // Clicks the second row, "Writing: Essay".
        list.performItemClick(null, 1, 1)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(MediaActivity::class.java.name, opened.component!!.className)
        // Builds MediaActivity from the exact intent the dashboard started, so it gets the extras
        // that were sent.
        val media = Robolectric.buildActivity(MediaActivity::class.java, opened).setup().get()
        assertEquals("Writing\nEssay", (media.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
    }

    @Test
    fun dashboardItemStartsWithoutTheList() {
        // An intent carrying a DashboardItem leaves the container without the list fragment.
        val activity = dashboard(CurriculumDashboardActivity.createIntent(app, DashboardItem("d1", "Grammar")))
        assertNull(activity.fragmentIn(R.id.category_container))
    }

    @Test
    fun grammarWritingShowsItsItemOnce() {
        // Passes the item under the extra key dashboardActivity; the fragment must show its title.
        val intent = Intent(app, GrammarWritingActivity::class.java).putExtra("dashboardActivity", DashboardItem("d1", "Verbs"))
        val controller = Robolectric.buildActivity(GrammarWritingActivity::class.java, intent).setup()
        val fragment = controller.get().fragmentIn(R.id.common_container) as GrammarWritingFragment
        assertEquals("Verbs", (fragment.requireView() as TextView).text)
        // recreate rebuilds the activity from saved state, where the fragment manager restores the
        // old fragment; the count then checks that no second one was added.
        controller.recreate()
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it is GrammarWritingFragment })
    }
}
