/*
 * Hosts a GrammarWritingFragment, handing it the DashboardItem received in the launching intent.
 */
package com.brasaren.vpsdhulubia.ui.curriculum.ui

import android.os.Bundle
import androidx.core.os.bundleOf
import com.brasaren.vpsdhulubia.R
import shared.app.core.common.ui.BaseActivity
import shared.app.core.features.curriculum.ui.GrammarWritingFragment
import shared.app.core.features.dashboard.model.DashboardItem

class GrammarWritingActivity :
    BaseActivity() {


    override val layout: Int get() = R.layout.common_container_with_app_bar

    override val menuResId: Int get() = 0

    override fun setupScreen(savedInstanceState: Bundle?) {

        // Runs only on first creation; after recreation the fragment manager restores the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {

            // Declaring the type non-null makes a missing extra throw here.
            val activity: DashboardItem = intent.getParcelableExtra("dashboardActivity")

            val fragment = GrammarWritingFragment().apply {
                arguments = bundleOf("com.brasaren.vpsbg:BUNDLE_ACTIVITY" to activity)
            }
            supportFragmentManager
                .beginTransaction()
                .add(R.id.common_container, fragment)
                .commit()
        }
    }
}
