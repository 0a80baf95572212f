/*
 * Context shortcuts for the downloads database, the notification manager and a string resource.
 */
package util.android.ktx.context.ext

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.annotation.StringRes
import com.brasaren.vpsdhulubia.ui.downloads.AppDatabase

/**
 * Any context is reduced to its application context, so activities, services and fragments all
 * reach the same AppDatabase.getInstance call.
 */
fun Context.downloadsDb(): AppDatabase = AppDatabase.getInstance(applicationContext as Application)

fun Context.rawNotificationManager(): NotificationManager =
    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun Context.rawString(@StringRes resId: Int): String = getString(resId)
