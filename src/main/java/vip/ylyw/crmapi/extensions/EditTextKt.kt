/*
 * EditText helpers: reading text without nulls and registering an after-change listener through a
 * lambda.
 */
package vip.ylyw.crmapi.extensions

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

fun EditText.inputText(): String = text?.toString() ?: ""

/**
 * Each call adds another watcher and none is removed, so calling it twice runs both lambdas.
 */
inline fun EditText.afterTextChanged(crossinline afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // A null editable becomes the string "null", not an empty string.
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    })
}
