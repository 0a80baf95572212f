/*
 * Parcelable pair of an activity and one of its contents, so both can travel together as Intent
 * extras; level may be null.
 */
package shared.app.core.features.curriculum.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ActivityInfo(val name: String, val level: String?) : Parcelable {

    @Parcelize
    data class ContentDetail(val contentId: String, val title: String) : Parcelable
}
