/*
 * Parcelable id and title of a dashboard entry, passed between screens in Intents and Bundles.
 */
package shared.app.core.features.dashboard.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class DashboardItem(val id: String, val title: String) : Parcelable
