/*
 * Opens when content is chosen on the dashboard. It shows the activity name and the content title,
 * read from the two Parcelable extras, in a single plain TextView.
 */
package com.brasaren.vpsdhulubia.ui.viewer

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brasaren.vpsdhulubia.ui.curriculum.ui.CurriculumDashboardActivity
import shared.app.core.features.curriculum.model.ActivityInfo
import shared.app.core.features.curriculum.model.ActivityInfo.ContentDetail

/** Shows the chosen activity's name and the content's title. */
class MediaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keys are the dashboard's constants, so the sender and this screen must use the same
        // ones; a missing extra reads as null.
        val activity = intent.getParcelableExtra<ActivityInfo>(CurriculumDashboardActivity.EXTRA_ACTIVITY)
        val content = intent.getParcelableExtra<ContentDetail>(CurriculumDashboardActivity.EXTRA_ACTIVITY_CONTENT)
        // The string template writes a null value as the text null instead of failing.
        setContentView(TextView(this).apply { text = "${activity?.name}\n${content?.title}" })
    }
}
