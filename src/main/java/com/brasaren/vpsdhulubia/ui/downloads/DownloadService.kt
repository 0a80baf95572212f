/*
 * Downloads one media file per queued job, writes it under the app's external files directory,
 * records it in the downloads database and reports status through a notification and local
 * broadcasts. enqueue packs the activity, content and media parcelables. onHandleWork unpacks
 * them, sets contentId, mActivity and mNotificationBuilder, broadcasts a preparing status and
 * fetches the body synchronously. downloadFile streams the body to disk, calling updateProgress as
 * time passes, then saveContentToDatabase and showDownloadComplete. Failures after setup end in
 * failDownload, which clears the notification, broadcasts an error and removes a partly written
 * file; every broadcast carries contentId so receivers can match it to an item.
 */
package com.brasaren.vpsdhulubia.ui.downloads

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brasaren.vpsdhulubia.R
import com.brasaren.myelsalib.R as LibR
import okhttp3.ResponseBody
import retrofit2.Retrofit
import shared.app.core.features.curriculum.model.ActivityInfo
import shared.app.core.features.curriculum.model.ActivityInfo.ContentDetail
import shared.app.core.features.curriculum.model.MediaInfo
import shared.app.core.features.downloads.DownloadApi
import shared.app.core.features.downloads.DownloadContentEntity
import shared.app.core.features.downloads.DownloadProgress
import timber.log.Timber
import util.android.ktx.context.ext.downloadsDb
import util.android.ktx.context.ext.rawNotificationManager
import util.android.ktx.context.ext.rawString
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

class DownloadService : JobIntentService() {

    /**
     * Broadcasts sent through this manager stay inside the app process.
     */
    private val localBroadcastManager: LocalBroadcastManager by lazy { LocalBroadcastManager.getInstance(this) }

    /**
     * Assigned in onHandleWork before any download starts. updateProgress and showDownloadComplete
     * reuse it, so each update edits the same notification.
     */
    private lateinit var mNotificationBuilder: NotificationCompat.Builder

    /**
     * Supplies the activity name and level stored with each download row.
     */
    private lateinit var mActivity: ActivityInfo

    private val mFormatter by lazy(DecimalFormatProvider)

    /**
     * Tags every status broadcast; it stays empty until onHandleWork reads the content detail, and
     * the next job overwrites it.
     */
    private var contentId: String = ""

    override fun onHandleWork(data: Intent) {

        val contentDetail = data.getParcelableExtra<ContentDetail>(EXTRA_CONTENT_DETAIL)
        val mediaInfo = data.getParcelableExtra<MediaInfo>(EXTRA_CONTENT_MEDIA)
        mActivity = data.getParcelableExtra(EXTRA_ACTIVITY)
        contentId = contentDetail.contentId

        // A missing media parcel is reported as an error tagged with the contentId already set
        // above.
        if (mediaInfo == null) {
            localBroadcastManager.sendBroadcast(
                createErrorIntent(
                    "Unable to download content. Please try again later."
                )
            )
            return
        }
        // An empty URL ends the job with no notification and no broadcast.
        if (mediaInfo.videoUrl().isEmpty()) {
            return
        }

        Timber.d("Preparing to download content: ${contentDetail.title}")
        Timber.d("Video url: ${mediaInfo.videoUrl()}")

        // Notification channels exist from API 26. The builder below must use this same channel id
        // for its notification to appear on that channel.
        if (Build.VERSION.SDK_INT >= 26) {
            val name = "Elsa Downloader"
            val id = "channed:downloader"
            val description = "Manages notification from downloader"
            val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW)

            channel.description = description
            rawNotificationManager().createNotificationChannel(channel)
        }

        // Ongoing and not auto-cancelled so it stays up during the download; alert-once keeps the
        // repeated notify calls in updateProgress silent.
        mNotificationBuilder = NotificationCompat.Builder(this, "channed:downloader")
            .setSmallIcon(R.drawable.ic_cloud_download_white_24dp)
            .setContentTitle(if (Build.VERSION.SDK_INT >= 21) "Download" else rawString(R.string.app_name))
            .setContentText("Connecting to server...")
            .setAutoCancel(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)

        rawNotificationManager().notify(NOTIFICATION_ID, mNotificationBuilder.build())

        // STATUS_PREPARING with 0 percent tells receivers the job has started.
        val intent = Intent(BROADCAST_ACTION_DOWNLOAD)
        intent.putExtra(EXTRA_DOWNLOAD_STATUS, STATUS_PREPARING)
        intent.putExtra(EXTRA_DOWNLOAD_PROGRESS, 0)
        intent.putExtra(EXTRA_CONTENT_ID, contentId)

        localBroadcastManager.sendBroadcast(intent)

        val videoPath = mediaInfo.videoUrl()
        val retrofit = Retrofit.Builder()
            .baseUrl("http://media-service.example:8080/")
            .build().create(DownloadApi::class.java)

        try {
            // execute() blocks on this worker thread. Retrofit returns a null body for a non-2xx
            // response, and downloadFile reports that as a missing file.
            val body = retrofit.get(videoPath).execute().body()
            downloadFile(body, contentDetail, mediaInfo, "")
        } catch (e: Exception) {
            Timber.e(e)

            // Exceptions rethrown from downloadFile also land here, such as a file that cannot be
            // opened. Connection and timeout failures map to the no-internet message, an
            // unresolved host to the server-host message, and anything else to the empty-data
            // message.
            val msgResId = when (e) {
                is ConnectException,
                is SocketTimeoutException,
                is TimeoutException -> LibR.string.msg_no_internet
                is UnknownHostException -> LibR.string.err_server_host
                else -> LibR.string.err_empty_data
            }
            failDownload(null, rawString(msgResId))
        }
    }

    /**
     * Clears the ongoing notification when the app's task is removed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        rawNotificationManager().cancel(NOTIFICATION_ID)
    }

    /**
     * Cancels the notification before broadcasting the error. A non-empty path is deleted if the
     * file exists, and a failed delete is only logged.
     */
    fun failDownload(path: String?, message: String) {
        rawNotificationManager().cancel(NOTIFICATION_ID)
        localBroadcastManager.sendBroadcast(createErrorIntent(message))
        if (!path.isNullOrEmpty())
            try {
                val file = File(path)
                if (file.exists()) {
                    file.delete()
                }
            } catch (e: Exception) {
                Timber.w(e)
            }
    }

    /**
     * Called from onHandleWork after the notification builder and mActivity are set. A null body
     * fails without touching disk.
     */
    fun downloadFile(body: ResponseBody?, contentDetail: ContentDetail, mediaInfo: MediaInfo, imagePath: String) {

        if (body == null) {
            failDownload(null, "Content file not found")
            return
        }

        // Types ending in pdf, in any case, go to Documents on API levels above KitKat and to
        // Downloads otherwise; all other types go to Movies. getExternalFilesDir returns null when
        // storage is unavailable, hence the check below.
        val targetDir = if (mediaInfo.type.endsWith("pdf", true)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            }else{
                getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            }
        } else {
            getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        }

        if (targetDir != null) {
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }
        }

        // Example: fileName lesson1 and extension mp4 give lesson1.mp4 inside the target
        // directory.
        val videoFile = File(targetDir, "${mediaInfo.fileName}.${mediaInfo.extension}")
        // Rejects a name whose canonical path leaves the target directory, such as one containing
        // ../. The unread body is closed because nothing else will consume it.
        if (!isWithinDir(targetDir, videoFile)) {
            body.close()
            failDownload(null, "Error while downloading file.")
            return
        }

        // The 8 KB buffered stream is drained in 4 KB chunks.
        val inStream = BufferedInputStream(body.byteStream(), 1024 * 8)
        // The try/finally below has not started yet, so if the file cannot be opened the input is
        // closed here. The exception then goes up to onHandleWork.
        val outStream = try {
            FileOutputStream(videoFile)
        } catch (e: Exception) {
            inStream.close()
            throw e
        }

        try {
            var total: Long = 0
            val fileSize = body.contentLength()
            var count: Int
            val data = ByteArray(1024 * 4)
            // Elapsed-second threshold for the next progress update. Example: at 1200 ms threshold
            // 1 is passed and becomes 2. After a stall to 4500 ms with threshold 2, the next three
            // reads fire updates for 2, 3 and 4 in turn.
            var nextUpdateSecond = 1
            val startTime = System.currentTimeMillis()

            while (true) {
                count = inStream.read(data)
                if (count == -1) break

                total += count
                // Example: 512000 of 1024000 bytes gives 50. If contentLength is 0 the division
                // throws and the catch reports failure. If it is -1 (unknown length), the percent
                // stays 0.
                val progress = if (fileSize < 0) 0 else (total * 100 / fileSize).toInt()
                val timeCount = System.currentTimeMillis() - startTime

                // totalBytes is set on every chunk, but downloadedBytes and percent are set only
                // when an update is sent.
                val progressUpdate = DownloadProgress()
                progressUpdate.totalBytes = fileSize

                // Notify at most about once per elapsed second
                if (timeCount > 1000 * nextUpdateSecond){
                    progressUpdate.downloadedBytes = total
                    progressUpdate.percent = progress
                    updateProgress(progressUpdate)
                    nextUpdateSecond++
                }

                Timber.v("Downloading progress: $progress")
                outStream.write(data, 0, count)
            }
            // The row is saved and completion announced only after the loop reaches end of stream.
            val savedPath = videoFile.absolutePath

            saveContentToDatabase(contentDetail, mediaInfo, savedPath, imagePath)
            showDownloadComplete()
            outStream.flush()
        } catch (e: Exception) {
            Timber.e(e)
            failDownload(videoFile.absolutePath, "Error while downloading file.")
        } finally {
            inStream.close()
            outStream.close()
        }
    }

    /**
     * Canonical paths resolve .. segments and symlinks before comparing. The base is trimmed of a
     * trailing separator and then gets one appended, so /a/b accepts /a/b/x.mp4 but not /a/bc.mp4.
     * A null dir is compared as File(""), and any exception counts as outside.
     */
    private fun isWithinDir(dir: File?, file: File): Boolean {
        return try {
            val basePath = (dir ?: File("")).canonicalFile.path
            val targetPath = file.canonicalFile.path
            targetPath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
        } catch (e: Exception) {
            Timber.w(e)
            false
        }
    }

    /**
     * Builds the entity from the media, mActivity and content fields and inserts it synchronously
     * on this worker thread. mActivity must already be set by onHandleWork.
     */
    fun saveContentToDatabase(contentDetail: ContentDetail, mediaInfo: MediaInfo,
                              videoPath: String, imagePath: String) {

        Timber.d("Content video saved: $videoPath")
        Timber.d("Content image saved: $imagePath")

        val media = DownloadContentEntity(
            mediaInfo.mediaId, mActivity.name, mActivity.level , contentDetail.contentId,
            mediaInfo.mediaName, contentDetail.title, imagePath,
            videoPath, mediaInfo.type)

        val db = downloadsDb()
        db.downloadDao().insert(media)
        Timber.d("Content detail saved in database.")
    }

    /**
     * Cancels, then reposts the same id as a dismissible, auto-cancelling notification with the
     * progress bar removed. The completion broadcast carries no progress extra.
     */
    fun showDownloadComplete() {
        rawNotificationManager().cancel(NOTIFICATION_ID)
        mNotificationBuilder.setProgress(0, 0, false) // Remove progress indicator
        mNotificationBuilder.setContentText("File download complete")
        mNotificationBuilder.setAutoCancel(true)
        mNotificationBuilder.setOngoing(false)
        rawNotificationManager().notify(NOTIFICATION_ID, mNotificationBuilder.build())

        val intent = Intent(BROADCAST_ACTION_DOWNLOAD)
        intent.putExtra(EXTRA_DOWNLOAD_STATUS, STATUS_COMPLETED)
        intent.putExtra(EXTRA_CONTENT_ID, contentId)

        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Shows a determinate bar out of 100 and the downloaded and total sizes from DownloadProgress.
     * The broadcast keeps STATUS_PREPARING, and only the percent extra changes between updates.
     */
    fun updateProgress(progress: DownloadProgress) {
        mNotificationBuilder.setProgress(100, progress.percent, false)
        mNotificationBuilder.setContentText("Downloading file " +
                "${progress.formatDownloaded(mFormatter)}/" +
                "${progress.formatTotal(mFormatter)} ${progress.unitLabel()}")
        rawNotificationManager().notify(NOTIFICATION_ID, mNotificationBuilder.build())

        val intent = Intent(BROADCAST_ACTION_DOWNLOAD)
        intent.putExtra(EXTRA_DOWNLOAD_PROGRESS, progress.percent)
        intent.putExtra(EXTRA_CONTENT_ID, contentId)
        intent.putExtra(EXTRA_DOWNLOAD_STATUS, STATUS_PREPARING)

        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Tags the error with the current contentId and carries the message under EXTRA_ERROR_MSG.
     */
    fun createErrorIntent(error: String): Intent {
        val intent = Intent(BROADCAST_ACTION_DOWNLOAD)
        intent.putExtra(EXTRA_CONTENT_ID, contentId)
        intent.putExtra(EXTRA_DOWNLOAD_STATUS, STATUS_ERROR)
        intent.putExtra(EXTRA_ERROR_MSG, error)

        return intent
    }

    companion object {
        /**
         * Doubles as the JobIntentService job id in enqueue, and every job posts to this one
         * notification id.
         */
        const val NOTIFICATION_ID = 2002

        const val BROADCAST_ACTION_DOWNLOAD = "com.brasaren.vpsbg:BROADCAST_ACTION_DOWNLOAD"
        const val EXTRA_CONTENT_ID = "com.brasaren.vpsbg:EXTRA_CONTENT_ID"
        const val EXTRA_DOWNLOAD_STATUS = "com.brasaren.vpsbg:EXTRA_DOWNLOAD_STATUS"
        const val EXTRA_DOWNLOAD_PROGRESS = "com.brasaren.vpsbg:EXTRA_DOWNLOAD_PROGRESS"
        const val EXTRA_ERROR_MSG = "com.brasaren.vpsbg:EXTRA_ERROR_MSG"
        const val EXTRA_CONTENT_DETAIL = "com.brasaren.vpsbg:EXTRA_CONTENT_DETAIL"
        const val EXTRA_CONTENT_MEDIA = "com.brasaren.vpsbg:EXTRA_CONTENT_MEDIA"
        const val EXTRA_ACTIVITY = "com.brasaren.vpsbg:EXTRA_ACTIVITY"

        /**
         * Values carried under EXTRA_DOWNLOAD_STATUS.
         */
        const val STATUS_PREPARING = 1
        const val STATUS_COMPLETED = 2
        const val STATUS_ERROR = 4

        /**
         * JobIntentService runs queued jobs for this service one after another on a background
         * thread, so one job's shared fields are not overwritten mid-download.
         */
        fun enqueue(context: Context, activity: ActivityInfo,
                    content: ContentDetail, media: MediaInfo) {
            val intent = Intent()
            intent.putExtra(EXTRA_CONTENT_DETAIL, content)
            intent.putExtra(EXTRA_CONTENT_MEDIA, media)
            intent.putExtra(EXTRA_ACTIVITY, activity)

            JobIntentService.enqueueWork(context, DownloadService::class.java, NOTIFICATION_ID, intent)
        }
    }
}
