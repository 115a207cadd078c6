/*
 * Error dialog with a single dismiss button; outside taps do not close it.
 */
package vip.ylyw.crmapi.views.dialog

import android.app.Dialog
import android.content.Context
import kotlin.properties.Delegates
import kotlinx.android.synthetic.main.dialog_error.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import vip.ylyw.crmapi.R

/**
 * Des: 展示错误信息的对话框
 *
 */
class ErrorDialog(context: Context) : Dialog(context, R.style.AppDialog) {

    /**
     * Each assignment copies the new text into tvError; the initial empty value never reaches the
     * view.
     */
    var errorText: String by Delegates.observable("") { _, _, _ ->
        tvError.text = errorText
    }

    init {
        setContentView(R.layout.dialog_error)
        setCanceledOnTouchOutside(false)
        tvAccept.onClick {
            dismiss()
        }
    }

}
