// Stand-in for Anko's intentFor and startActivity (Anko is not served): only the extra values
// that this app passes, Parcelable or null.
package org.jetbrains.anko

import android.content.Context
import android.content.Intent
import android.os.Parcelable

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
    Intent(this, T::class.java).apply {
        params.forEach { (key, value) -> putExtra(key, value as Parcelable?) }
    }

inline fun <reified T : Any> Context.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(intentFor<T>(*params))
