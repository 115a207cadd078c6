// Stand-in for Anko's org.jetbrains.anko.sdk27.coroutines listeners, which no registry serves: only the member this app calls.
package org.jetbrains.anko.sdk27.coroutines

import android.view.View

fun View.onClick(handler: (v: View?) -> Unit) {
    // Runs handler at once, not as a coroutine as Anko does.
    setOnClickListener { v -> handler(v) }
}
