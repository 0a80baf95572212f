/*
 * Gives subclasses a fixed start-up order: the layout becomes the content view first, then
 * setupScreen runs. An options menu is inflated only when a menu resource is given.
 */
package shared.app.core.common.ui

import android.os.Bundle
import android.view.Menu
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    abstract val layout: Int

    /** 0 means the screen has no options menu. */
    abstract val menuResId: Int

    abstract fun setupScreen(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setupScreen, so setupScreen can already look up the layout's views.
        setContentView(layout)
        setupScreen(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (menuResId != 0) {
            menuInflater.inflate(menuResId, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }
}
