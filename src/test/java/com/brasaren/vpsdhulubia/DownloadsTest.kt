/*
 * Runs the download services directly through handleWork against a local server that serves a temp
 * folder. It checks the broadcasts they send, the files they write under the app's external media
 * folders and the rows they store. It also checks progress formatting, and that a version 2
 * database file opens through Room at version 4 with its row kept. tearDown closes the server and
 * clears the shared database instance so the next test starts fresh.
 */
package com.brasaren.vpsdhulubia

import android.app.Application
import android.app.job.JobScheduler
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import com.brasaren.vpsdhulubia.ui.downloads.AppDatabase
import com.brasaren.vpsdhulubia.ui.downloads.DecimalFormatProvider
import com.brasaren.vpsdhulubia.ui.downloads.DownloadService
import com.brasaren.vpsdhulubia.ui.downloads.DownloadService.Companion.EXTRA_ACTIVITY
import com.brasaren.vpsdhulubia.ui.downloads.DownloadService.Companion.EXTRA_CONTENT_DETAIL
import com.brasaren.vpsdhulubia.ui.downloads.DownloadService.Companion.EXTRA_CONTENT_ID
import com.brasaren.vpsdhulubia.ui.downloads.DownloadService.Companion.EXTRA_CONTENT_MEDIA
import com.brasaren.vpsdhulubia.ui.downloads.DownloadService.Companion.EXTRA_DOWNLOAD_STATUS
import com.brasaren.vpsdhulubia.ui.downloads.DownloadService.Companion.EXTRA_ERROR_MSG
import com.brasaren.vpsdhulubia.ui.downloads.LiveClassDownloadService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import schoolapi.SchoolApiServer
import shared.app.core.features.curriculum.model.ActivityInfo
import shared.app.core.features.curriculum.model.ActivityInfo.ContentDetail
import shared.app.core.features.curriculum.model.MediaInfo
import shared.app.core.features.downloads.DownloadProgress
import util.android.ktx.context.ext.downloadsDb
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The test server serves this folder under files/, so media urls point into it.
     */
    private val files = Files.createTempDirectory("media").toFile()
    private val server = SchoolApiServer(filesDir = files)
    /**
     * Writes 5000 known bytes as lesson.mp4, so a downloaded copy can be compared byte for byte.
     */
    private val payload = ByteArray(5000) { it.toByte() }.also { File(files, "lesson.mp4").writeBytes(it) }
    private val activity = ActivityInfo("Reading", "A1")
    private val content = ContentDetail("content-1", "Lesson one")

    @After
    fun tearDown() {
        server.close()
        AppDatabase.clearInstance()
    }

    /**
     * Builds the work intent the service reads; with a null media the extra is left out, which is
     * the generic-error case.
     */
    private fun download(media: MediaInfo?): List<Intent> {
        val work = Intent().putExtra(EXTRA_CONTENT_DETAIL, content).putExtra(EXTRA_ACTIVITY, activity)
        if (media != null) work.putExtra(EXTRA_CONTENT_MEDIA, media)
        return handleWork(DownloadService::class.java, work)
    }

    /**
     * The default url points at the served lesson.mp4, and this helper always passes mp4 as the
     * extension that ends the saved file's name.
     */
    private fun media(type: String, fileName: String, url: String = server.baseUrl + "files/lesson.mp4") =
        MediaInfo("media-1", "Lesson", type, fileName, "mp4", url)

    /**
     * getExternalFilesDir returns null when external storage is unavailable, hence the !!.
     */
    private fun dir(type: String) = app.getExternalFilesDir(type)!!

    private fun rows() = onWorker { app.downloadsDb().downloadDao().getAll() }

    @Test
    fun downloadSavesFileAndRowAndBroadcastsCompletion() {
        // enqueue schedules a job, checked here by its id and service class; handleWork below runs
        // the work itself.
        DownloadService.enqueue(app, activity, content, media("video", "lesson"))
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(DownloadService.NOTIFICATION_ID)
        assertEquals(DownloadService::class.java.name, job.service.className)

        val broadcasts = download(media("video", "lesson"))
        // Expects one PREPARING and then one COMPLETED broadcast, with the completion naming the
        // content.
        assertEquals(listOf(DownloadService.STATUS_PREPARING, DownloadService.STATUS_COMPLETED),
            broadcasts.map { it.getIntExtra(EXTRA_DOWNLOAD_STATUS, 0) })
        assertEquals("content-1", broadcasts.last().getStringExtra(EXTRA_CONTENT_ID))
        // A video is saved in the Movies folder, named fileName plus the mp4 extension.
        val saved = File(dir(Environment.DIRECTORY_MOVIES), "lesson.mp4")
        assertArrayEquals(payload, saved.readBytes())

        // The pdf type is expected in the Documents folder, still named with the media's
        // extension.
        download(media("application/pdf", "notes"))
        val pdf = File(dir(Environment.DIRECTORY_DOCUMENTS), "notes.mp4")
        assertArrayEquals(payload, pdf.readBytes())
        // The two files keep separate rows because their local paths, the key, differ; the row
        // takes the names from the activity and the content.
        val row = rows().single { it.localPath == saved.absolutePath }
        assertEquals(listOf("media-1", "Reading", "A1", "content-1", "Lesson one", "video"),
            listOf(row.mediaId, row.activityName, row.level, row.contentId, row.contentTitle, row.mediaType))
        assertEquals(2, rows().size)
    }

    @Test
    fun failedDownloadsBroadcastTheirError() {
        // Binding port 0 picks a free port, and closing it at once leaves a port that refuses
        // connections.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The last broadcast of each case must be an error carrying its message. The cases are: no
        // media, a refused connection, a 404, and a file name that climbs out of its folder.
        val cases = mapOf(
            null to "Unable to download content. Please try again later.",
            media("video", "lesson", "http://127.0.0.1:$closedPort/lesson.mp4") to app.getString(R.string.msg_no_internet),
            media("video", "lesson", server.baseUrl + "files/missing.mp4") to "Content file not found",
            media("video", "../escape") to "Error while downloading file."
        )
        for ((media, message) in cases) {
            val error = download(media).last()
            assertEquals(DownloadService.STATUS_ERROR, error.getIntExtra(EXTRA_DOWNLOAD_STATUS, 0))
            assertEquals(message, error.getStringExtra(EXTRA_ERROR_MSG))
        }
        // The climbing name must not have written escape.mp4 next to the Movies folder.
        assertFalse(File(dir(Environment.DIRECTORY_MOVIES).parentFile, "escape.mp4").exists())
        // None of the failures leaves a row.
        assertEquals(0, rows().size)
    }

    @Test
    fun progressIsShownInTheUnitOfTheTotal() {
        // The total reaches 1 MB but not 1 GB, so both sizes are divided by 1048576.
        val progress = DownloadProgress().apply { totalBytes = 10L shl 20; downloadedBytes = 3L shl 19 }
        val formatter = DecimalFormatProvider()
        assertEquals("1.5/10 MB", "${progress.formatDownloaded(formatter)}/${progress.formatTotal(formatter)} ${progress.unitLabel()}")
    }

    /**
     * Live-class work carries the url under EXTRA_ACTIVITY, the id under EXTRA_CONTENT_ID and an
     * empty media list.
     */
    private fun liveClass(url: String): List<Intent> {
        LiveClassDownloadService.enqueueDownload(app, url, "live-7", arrayListOf())
        val work = Intent().putExtra(EXTRA_ACTIVITY, url).putExtra(EXTRA_CONTENT_ID, "live-7")
            .putParcelableArrayListExtra(EXTRA_CONTENT_MEDIA, arrayListOf())
        return handleWork(LiveClassDownloadService::class.java, work)
    }

    @Test
    fun liveClassDownloadSavesFileNamedByTime() {
        val done = liveClass(server.baseUrl + "files/lesson.mp4").last()
        assertEquals(DownloadService.STATUS_COMPLETED, done.getIntExtra(EXTRA_DOWNLOAD_STATUS, 0))
        assertEquals("live-7", done.getStringExtra(EXTRA_CONTENT_ID))
        val row = rows().single()
        assertEquals(listOf("live-7", "Live Class Content"), listOf(row.contentId, row.contentTitle))
        val saved = File(row.localPath)
        assertEquals(dir(Environment.DIRECTORY_MOVIES), saved.parentFile)
        // The saved name is made of digits only, with no extension.
        assertTrue(saved.name.all { it.isDigit() })
        assertArrayEquals(payload, saved.readBytes())
    }

    @Test
    fun liveClassNotFoundLeavesNoFile() {
        val error = liveClass(server.baseUrl + "files/missing.mp4").last()
        assertEquals("Content file not found", error.getStringExtra(EXTRA_ERROR_MSG))
        // A 404 must leave the Movies folder empty, with no partial file.
        assertEquals(0, dir(Environment.DIRECTORY_MOVIES).list()!!.size)
    }

    @Test
    fun version2DatabaseOpensAtVersion4WithItsRows() {
        // This is the file name the test expects AppDatabase to open.
        val file = app.getDatabasePath("download_media_database")
        file.parentFile!!.mkdirs()
        // Builds the version 2 table by hand, without the activity_name and level columns.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE download_content_table (media_id TEXT NOT NULL, content_id TEXT NOT NULL, " +
                "media_name TEXT NOT NULL, content_title TEXT NOT NULL, image_path TEXT NOT NULL, " +
                "local_path TEXT NOT NULL, media_type TEXT NOT NULL, timestamp TEXT NOT NULL, PRIMARY KEY(local_path))")
            db.execSQL("INSERT INTO download_content_table VALUES ('m', 'c', 'n', 'Old', '', '/old.mp4', 'video', '1')")
            db.version = 2
        }
        // Reading rows opens the file through Room, which must bring it from version 2 to 4; the
        // added columns come back null.
        val row = rows().single()
        assertEquals("/old.mp4" to "Old", row.localPath to row.contentTitle)
        assertNull(row.activityName)
        assertNull(row.level)
        // Reads the version Room left in the file after opening it.
        assertEquals(4, onWorker { app.downloadsDb().openHelper.readableDatabase.version })
    }
}
