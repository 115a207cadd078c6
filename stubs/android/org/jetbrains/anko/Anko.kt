// Stand-in for Anko (org.jetbrains.anko), which no registry serves: only the members this app calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.widget.TextView
import android.widget.Toast
import org.jetbrains.anko.internals.AnkoInternals
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Background pool shared by doAsync and custom.async. */
internal val ankoExecutor: ExecutorService = Executors.newCachedThreadPool()

private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

/** Runs [task] on a background thread; an exception it throws stays in the discarded Future. */
fun <T> T.doAsync(task: () -> Unit) {
    // The task gets no AnkoAsyncContext receiver here, unlike Anko's doAsync.
    ankoExecutor.submit(Runnable { task() })
}

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post { f() }
}

fun Context.toast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/** Write-only: sets the text colour from a colour resource id. */
var TextView.textColorResource: Int
    get() = throw UnsupportedOperationException("textColorResource is write-only")
    set(value) = setTextColor(ContextCompat.getColor(context, value))
