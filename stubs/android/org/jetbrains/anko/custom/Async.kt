// Stand-in for Anko's org.jetbrains.anko.custom.async, which no registry serves: only the member this app calls.
package org.jetbrains.anko.custom

import org.jetbrains.anko.doAsync

/** Runs [task] on a background thread, as doAsync does. */
fun <T> T.async(task: () -> Unit) = doAsync(task)
