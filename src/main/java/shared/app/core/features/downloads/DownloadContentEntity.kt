package shared.app.core.features.downloads

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * One downloaded file. The local path is the key, so every file keeps its own row, and a file
 * downloaded again replaces its old row.
 */
@Parcelize
@Entity(tableName = "download_content_table")
data class DownloadContentEntity(
    @ColumnInfo(name = "media_id") var mediaId: String = "",
    @ColumnInfo(name = "activity_name") var activityName: String? = null,
    @ColumnInfo(name = "level") var level: String? = null,
    @ColumnInfo(name = "content_id") var contentId: String = "",
    @ColumnInfo(name = "media_name") var mediaName: String = "",
    @ColumnInfo(name = "content_title") var contentTitle: String = "",
    @ColumnInfo(name = "image_path") var imagePath: String = "",
    @PrimaryKey @ColumnInfo(name = "local_path") var localPath: String = "",
    @ColumnInfo(name = "media_type") var mediaType: String = "",
    @ColumnInfo(name = "timestamp") var timestamp: String = ""
) : Parcelable
