package shared.app.core.features.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads what the sign-in part of the app writes. Before sign-in both values are 0.
 */
object UserPreferences {
    const val PREFS_NAME = "user_preferences"
    const val KEY_USER_ROLE = "user_role"
    const val KEY_USER_ID = "user_id"

    fun getUserRole(context: Context): Int = prefs(context).getInt(KEY_USER_ROLE, 0)

    fun getUserId(context: Context): Long = prefs(context).getLong(KEY_USER_ID, 0)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
