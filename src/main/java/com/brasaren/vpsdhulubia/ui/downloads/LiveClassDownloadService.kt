/*
 * Downloads a single live-class video in the background and records it locally. enqueueDownload
 * packs the URL, content id and media list into an intent; onHandleWork reads them, posts the
 * notification and fetches the body through DownloadApi. downloadBody then streams that body into
 * a time-named file under the app's movies directory, calling updateProgress about once a second.
 * On success saveRecord inserts a DownloadContentEntity and notifyComplete replaces the ongoing
 * notification; any failure goes through reportError. The fields videoUrl, contentId and
 * mNotificationBuilder are set by onHandleWork and read by the later helpers, so those helpers
 * only work after it has run.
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
import com.brasaren.vpsdhulubia.ui.downloads.DownloadService.Companion.NOTIFICATION_ID
import com.brasaren.vpsdhulubia.ui.downloads.DownloadService.Companion.STATUS_COMPLETED
import com.brasaren.vpsdhulubia.ui.downloads.DownloadService.Companion.STATUS_ERROR
import com.brasaren.vpsdhulubia.ui.downloads.DownloadService.Companion.STATUS_PREPARING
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
import okhttp3.ResponseBody
import retrofit2.Retrofit

/**
 * Downloads one live-class video per job, keeping notification NOTIFICATION_ID up to date and
 * broadcasting STATUS_PREPARING (running), STATUS_COMPLETED or STATUS_ERROR to the UI.
 */
class LiveClassDownloadService : JobIntentService() {
    /**
     * DecimalFormatProvider is itself a () -> DecimalFormat, so it serves directly as the lazy
     * initializer. The formatter is built once per service instance, on the first progress update,
     * and shows at most two decimals, e.g. 1.23456 as 1.23.
     */
    private val mFormatter by lazy(DecimalFormatProvider)
    var videos = mutableListOf<String>()
    /**
     * Per-job state: onHandleWork overwrites videoUrl and contentId at the start of each job.
     * saveRecord, notifyComplete and updateProgress read contentId from here rather than taking it
     * as a parameter.
     */
    var videoUrl = ""
    var contentId = ""
    private val broadcastManager: LocalBroadcastManager by lazy { LocalBroadcastManager.getInstance(this) }
    /**
     * Assigned in onHandleWork before any download starts. updateProgress and notifyComplete
     * change this same builder, so later notifications keep its icon, title and channel.
     */
    lateinit var mNotificationBuilder: NotificationCompat.Builder


    /**
     * Removes the shared notification when the app's task is swiped away.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        rawNotificationManager().cancel(NOTIFICATION_ID)
    }

    /**
     * Runs on the JobIntentService worker thread, one job at a time, which is why the network call
     * and the file copy below can block. A null URL only broadcasts an error; an empty URL returns
     * with no notification and no broadcast.
     */
    override fun onHandleWork(data: Intent) {
        // The video URL arrives under the EXTRA_ACTIVITY key.
        videoUrl = data.getStringExtra("com.brasaren.vpsbg:EXTRA_ACTIVITY")

        val media = data.getParcelableArrayListExtra<DownloadContentEntity>("com.brasaren.vpsbg:EXTRA_CONTENT_MEDIA")
        contentId = data.getStringExtra("com.brasaren.vpsbg:EXTRA_CONTENT_ID")

        if (videoUrl != null) {
            if (videoUrl.isNotEmpty()) {
                Timber.d("Preparing to download content: Live Class Content")
                Timber.d("Video url: $videoUrl")


                // From API 26 a notification needs an existing channel, so the channel is
                // registered before the builder below uses the same id.
                if (Build.VERSION.SDK_INT >= 26) {
                    val id = "channed:downloader"
                    val name = "Elsa Downloader"
                    val description = "Manages notification from downloader"
                    val importance = NotificationManager.IMPORTANCE_LOW
                    val channel = NotificationChannel(id, name, importance)
                    channel.description = description
                    rawNotificationManager().createNotificationChannel(channel)
                }

                // Below API 21 the app name is used as the title instead of the literal text.
                val title = if (Build.VERSION.SDK_INT >= 21) {
                    "Download"
                } else {
                    rawString(R.string.app_name)
                }

                // Ongoing and not auto-cancel, so the user cannot dismiss it mid-download.
                // setOnlyAlertOnce keeps the repeated progress notify calls from alerting again.
                mNotificationBuilder = NotificationCompat.Builder(this, "channed:downloader")
                    .setSmallIcon(R.drawable.ic_cloud_download_white_24dp)
                    .setContentTitle(title)
                    .setContentText("Connecting to server...")
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)

                // NOTIFICATION_ID is shared by every notify and cancel call in this class.
                rawNotificationManager().notify(NOTIFICATION_ID, mNotificationBuilder.build())

                // tells to UI broadcast is started
                broadcastManager.sendBroadcast(Intent("com.brasaren.vpsbg:BROADCAST_ACTION_DOWNLOAD").apply {
                    putExtra("com.brasaren.vpsbg:EXTRA_DOWNLOAD_STATUS", STATUS_PREPARING)
                    putExtra("com.brasaren.vpsbg:EXTRA_DOWNLOAD_PROGRESS", 0)
                })

                // A new Retrofit client is built for each job; execute() below blocks until the
                // response arrives.
                val builder = Retrofit.Builder()
                builder.baseUrl("http://downloads.example:8080/")

                val api =
                    builder.build().create(DownloadApi::class.java)

                // Exceptions from the request, or from downloadBody before its copy loop, land in
                // this catch. Failures during the copy are reported inside downloadBody itself.
                try {
                    val response = api.get(videoUrl).execute()
                    downloadBody(response.body())

                } catch (ex: Exception) {
                    Timber.e(ex)
                    // The message defaults to err_empty_data and is narrowed by exception type.
                    // ConnectException, SocketTimeoutException and TimeoutException map to
                    // msg_no_internet; UnknownHostException maps to err_server_host. No path is
                    // passed because no data has been written yet.
                    var error: Int = com.brasaren.myelsalib.R.string.err_empty_data
                    when (ex) {
                        is ConnectException -> {
                            error = com.brasaren.myelsalib.R.string.msg_no_internet
                        }
                        is SocketTimeoutException -> {
                            error = com.brasaren.myelsalib.R.string.msg_no_internet
                        }
                        is TimeoutException -> {
                            error = com.brasaren.myelsalib.R.string.msg_no_internet
                        }
                        is UnknownHostException -> {
                            error = com.brasaren.myelsalib.R.string.err_server_host
                        }
                    }
                    reportError(null, rawString(error))
                }
            }
        } else {
            broadcastManager.sendBroadcast(Intent("com.brasaren.vpsbg:BROADCAST_ACTION_DOWNLOAD").apply {
                putExtra("com.brasaren.vpsbg:EXTRA_DOWNLOAD_STATUS", STATUS_ERROR)
                putExtra("com.brasaren.vpsbg:EXTRA_ERROR_MSG", "Unable to download content. Please try again later.")
            })
        }
    }

    /**
     * Shared failure path: cancels the notification, broadcasts STATUS_ERROR with the message and,
     * for a non-empty path, deletes that file. An exception while deleting is only logged, so the
     * error report still completes.
     */
    private fun reportError(filePath: String?, message: String) {
        rawNotificationManager().cancel(NOTIFICATION_ID)

        // tells the UI the download failed
        broadcastManager.sendBroadcast(Intent("com.brasaren.vpsbg:BROADCAST_ACTION_DOWNLOAD").apply {
            putExtra("com.brasaren.vpsbg:EXTRA_DOWNLOAD_STATUS", STATUS_ERROR)
            putExtra("com.brasaren.vpsbg:EXTRA_ERROR_MSG", message)
        })

        // clean up any file if any
        if (!filePath.isNullOrEmpty()) {
            try {
                val file = File(filePath)
                if (file.exists())
                    file.delete()

            } catch (ex: Exception) {
                Timber.w(ex)
            }
        }


    }


    /**
     * Streams the response body to disk in 4096-byte chunks, then saves the record and announces
     * completion. A null body is reported as an error before any file is created.
     */
    private fun downloadBody(body: ResponseBody?) {

        if (body == null) {
            reportError(null, "Content file not found")
            return
        }


        // The app-specific movies directory can be null when external storage is unavailable;
        // creating the directory is then skipped.
        val outputDirectory = getExternalFilesDir(Environment.DIRECTORY_MOVIES)

        if (outputDirectory != null && !outputDirectory.exists()) {
            outputDirectory.mkdirs()
        }

        val inputStream = BufferedInputStream(body.byteStream(), 8192)
        // The file is named after the current time in milliseconds, with no extension.
        val videoFile = File(outputDirectory, System.currentTimeMillis().toString())
        // If opening the file fails, the body is closed and the exception reaches the catch in
        // onHandleWork and is reported there.
        val outputStream = try {
            FileOutputStream(videoFile)
        } catch (ex: Exception) {
            inputStream.close()
            throw ex
        }

        try {
            var total: Long = 0
            // contentLength() is -1 when the server sends no length; the percent then stays 0.
            val fileSize = body.contentLength()
            val data = ByteArray(4096)
            val downloadStartTime = System.currentTimeMillis()
            // timeCount is the next whole-second mark at which a progress update is due.
            var timeCount = 1

            while (true) {
                val count = inputStream.read(data)
                if (count == -1) {
                    break
                }

                total += count.toLong()
                // The percent is computed in Long before the cast, so total * 100 cannot overflow
                // Int. For example, 500000 of 2000000 bytes gives 25.
                val progress = if (fileSize < 0) 0 else (total * 100 / fileSize).toInt()

                val currentTime = System.currentTimeMillis() - downloadStartTime


                // A fresh DownloadProgress is built for every chunk, but only the throttled branch
                // fills in the downloaded bytes and percent.
                val info = DownloadProgress().apply {
                    totalBytes = fileSize
                }

                // Throttles updates to about one per second. With timeCount 1, the first update
                // fires on the first read after 1000 ms; timeCount then becomes 2, and the next
                // update needs more than 2000 ms. A read stalled past several marks gives one
                // update, and the following reads catch up one mark each.
                if (currentTime > 1000 * timeCount) {
                    info.downloadedBytes = total
                    info.percent = progress
                    updateProgress(info)
                    timeCount++
                }
                Timber.v("Downloading progress: $progress")
                outputStream.write(data, 0, count)
            }

            // Reached only after read returned -1. The record is saved first, then the completion
            // notification and broadcast are sent.
            val savedPath = videoFile.absolutePath

            // saves the downloaded record into db
            saveRecord(savedPath)

            notifyComplete()
            outputStream.flush()
        } catch (ex: Exception) {
            // A failure during the copy or the save deletes the partial file through reportError.
            // The finally block still closes both streams after the return.
            Timber.e(ex)
            reportError(videoFile.absolutePath, "Error while downloading file.")
            return
        } finally {
            inputStream.close()
            outputStream.close()
        }
    }

    /**
     * Inserts the finished download into the downloads database. It runs on the worker thread, so
     * the blocking insert stays off the main thread.
     */
    private fun saveRecord(videoPath: String) {
        Timber.d("Content video saved: $videoPath")

        val entity = DownloadContentEntity().apply {
            localPath = videoPath
            // The label is needed because inside apply the entity's own contentId would otherwise
            // shadow the service field.
            contentId = this@LiveClassDownloadService.contentId
            contentTitle = "Live Class Content"
            mediaType = "Video"
            timestamp = System.currentTimeMillis().toString()
        }

        val db = downloadsDb()
        db.downloadDao().insert(entity)

        Timber.d("Content detail saved in database.")
    }

    /**
     * Cancelling and then posting again with the same ID replaces the ongoing notification.
     * setProgress(0, 0, false) removes the bar, and the result can be dismissed and clears on tap.
     */
    private fun notifyComplete() {
        rawNotificationManager().cancel(NOTIFICATION_ID)
        mNotificationBuilder.setProgress(0, 0, false)

        mNotificationBuilder.setContentText("File download complete")
        mNotificationBuilder.setAutoCancel(true)
        mNotificationBuilder.setOngoing(false)

        rawNotificationManager().notify(NOTIFICATION_ID, mNotificationBuilder.build())

        broadcastManager.sendBroadcast(Intent("com.brasaren.vpsbg:BROADCAST_ACTION_DOWNLOAD").apply {
            putExtra("com.brasaren.vpsbg:EXTRA_DOWNLOAD_STATUS", STATUS_COMPLETED)
            putExtra("com.brasaren.vpsbg:EXTRA_CONTENT_ID", contentId)
        })
    }

    /**
     * Called only from the throttled branch of downloadBody. The broadcast keeps STATUS_PREPARING
     * and adds the percent and the content id.
     */
    private fun updateProgress(info: DownloadProgress) {
        mNotificationBuilder.setProgress(100, info.percent, false)
        mNotificationBuilder.setContentText("Downloading file ${info.formatDownloaded(mFormatter)}/${info.formatTotal(mFormatter)} ${info.unitLabel()}")
        rawNotificationManager().notify(NOTIFICATION_ID, mNotificationBuilder.build())

        broadcastManager.sendBroadcast(Intent("com.brasaren.vpsbg:BROADCAST_ACTION_DOWNLOAD").apply {
            putExtra("com.brasaren.vpsbg:EXTRA_DOWNLOAD_PROGRESS", info.percent)
            putExtra("com.brasaren.vpsbg:EXTRA_CONTENT_ID", contentId)
            putExtra("com.brasaren.vpsbg:EXTRA_DOWNLOAD_STATUS", STATUS_PREPARING)
        })
    }

    companion object {
        /**
         * The extras use the same keys that onHandleWork reads. NOTIFICATION_ID doubles as the job
         * ID, and JobIntentService expects one job ID per service class.
         */
        fun enqueueDownload(
            context: Context,
            videoPath: String,
            contentId: String,
            media: ArrayList<DownloadContentEntity>
        ) {
            val intent = Intent().apply {
                putExtra("com.brasaren.vpsbg:EXTRA_ACTIVITY", videoPath)
                putExtra("com.brasaren.vpsbg:EXTRA_CONTENT_ID", contentId)
                putParcelableArrayListExtra("com.brasaren.vpsbg:EXTRA_CONTENT_MEDIA", media)
            }

            enqueueWork(context, LiveClassDownloadService::class.java, NOTIFICATION_ID, intent)
        }
    }
}
