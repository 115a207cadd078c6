/*
 * Shows a modal message dialog with a title, a message and accept and cancel buttons. Each text
 * property writes its new value into the matching view when assigned, and the show listener copies
 * all four values again when the dialog appears. Clicks go to the optional listener. Cancel always
 * dismisses the dialog, while accept dismisses it only when acceptDismiss is true.
 */
package vip.ylyw.crmapi.views.dialog

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import kotlin.properties.Delegates
import org.jetbrains.anko.sdk27.coroutines.onClick
import vip.ylyw.crmapi.R

class MessageDialog(context: Context) : Dialog(context, R.style.AppDialog) {

    var onMessageListener: OnMessageListener? = null
    var dialogTitle: String by Delegates.observable("") { _, _, _ ->
        findViewById<TextView>(R.id.tvDialogTitle)?.text = dialogTitle
    }
    var dialogMessage: String by Delegates.observable("") { _, _, _ ->
        findViewById<TextView>(R.id.tvMessage)?.text = dialogMessage
    }
    var acceptText: String by Delegates.observable("确定") { _, _, _ ->
        findViewById<TextView>(R.id.tvAccept)?.text = acceptText
    }
    var cancelText: String by Delegates.observable("取消") { _, _, _ ->
        findViewById<TextView>(R.id.tvCancel)?.text = cancelText
    }
    /**
     * When false, tapping accept leaves the dialog open, so the listener has to dismiss it itself.
     */
    var acceptDismiss = true

    init {
        setContentView(R.layout.dialog_message)
        setCanceledOnTouchOutside(true)
        setOnShowListener {
            findViewById<TextView>(R.id.tvDialogTitle)?.text = dialogTitle
            findViewById<TextView>(R.id.tvMessage)?.text = dialogMessage
            findViewById<TextView>(R.id.tvAccept)?.text = acceptText
            findViewById<TextView>(R.id.tvCancel)?.text = cancelText
        }
        findViewById<TextView>(R.id.tvAccept).onClick {
            onMessageListener?.onAccept()
            if (acceptDismiss) {
                dismiss()
            }
        }
        findViewById<TextView>(R.id.tvCancel).onClick {
            onMessageListener?.onCancel()
            dismiss()
        }
    }

    companion object {
        interface OnMessageListener {
            fun onAccept()
            fun onCancel()
        }
    }
}
