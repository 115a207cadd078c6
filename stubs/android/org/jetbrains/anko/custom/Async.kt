// Stand-in for Anko's org.jetbrains.anko.custom.async, which no registry serves: only the member this app calls.
package org.jetbrains.anko.custom

import org.jetbrains.anko.ankoExecutor

/** Runs [task] on a background thread; an exception it throws stays in the discarded Future. */
fun <T> T.async(task: () -> Unit) {
    ankoExecutor.submit(Runnable { task() })
}
