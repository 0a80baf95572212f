/*
 * Describes one media file to download; it is Parcelable so it can travel as an Intent extra, and
 * videoUrl returns url unchanged.
 */
package shared.app.core.features.curriculum.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MediaInfo(
    val mediaId: String,
    val mediaName: String,
    val type: String,
    val fileName: String,
    val extension: String,
    val url: String
) : Parcelable {

    fun videoUrl(): String = url
}
