/*
 * Lets tests run Room and service work as the app needs. onWorker runs a block on a fresh
 * one-thread executor and waits up to 30 seconds for it; handleWork runs a JobIntentService's work
 * synchronously and collects the local broadcasts it sends.
 */
package com.brasaren.vpsdhulubia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brasaren.vpsdhulubia.ui.downloads.DownloadService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Room refuses the main thread, which is Robolectric's test thread. */
fun <T> onWorker(block: () -> T): T = Executors.newSingleThreadExecutor().let { executor ->
    try { executor.submit(block).get(30, TimeUnit.SECONDS) } finally { executor.shutdown() }
}

/** As the host does: creates the service, hands it the work on a worker thread, returns the broadcasts. */
fun handleWork(serviceClass: Class<out JobIntentService>, work: Intent): List<Intent> {
    val service = Robolectric.buildService(serviceClass).create().get()
    val received = mutableListOf<Intent>()
    // The receiver is registered before the work runs so no broadcast is missed, and it catches
    // only the download action.
    LocalBroadcastManager.getInstance(service).registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { received += intent }
    }, IntentFilter(DownloadService.BROADCAST_ACTION_DOWNLOAD))
    // onHandleWork is protected, so it is reached through reflection.
    val onHandleWork = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        .apply { isAccessible = true }
    onWorker { onHandleWork.invoke(service, work) }
    // LocalBroadcastManager delivers broadcasts through the main looper, so the looper is idled
    // before the list is returned.
    shadowOf(Looper.getMainLooper()).idle()
    return received
}
