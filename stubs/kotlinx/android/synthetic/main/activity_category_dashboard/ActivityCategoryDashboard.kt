// Stand-in for the accessor that Kotlin Android Extensions would generate for
// layout activity_category_dashboard (the plugin has no Maven build).
package kotlinx.android.synthetic.main.activity_category_dashboard

import android.app.Activity
import com.brasaren.vpsdhulubia.R
import com.google.android.material.bottomnavigation.BottomNavigationView

val Activity.categoryBottomNav: BottomNavigationView
    get() = findViewById(R.id.categoryBottomNav)
