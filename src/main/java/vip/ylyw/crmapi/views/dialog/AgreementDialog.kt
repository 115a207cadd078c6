/*
 * Shows the consent dialog for the service agreement and privacy policy. Accepting stores "1"
 * under the agreementResult cache key, notifies the listener and closes; cancelling only notifies
 * and closes. The message is a SpannableString in which each bracketed title gets a click span,
 * which opens WebActivity with a title and page address, plus a colour span. It is shown in
 * tvMessage with LinkMovementMethod so the spans receive taps. Tapping outside closes the dialog
 * without any listener call.
 */
package vip.ylyw.crmapi.views.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import kotlinx.android.synthetic.main.dialog_agreement.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.activities.WebActivity
import vip.ylyw.crmapi.extensions.putCache

/**
 * Des:  服务协议与隐私政策的确认对话框
 */
class AgreementDialog(context: Context) : Dialog(context, R.style.AppDialog) {

    /**
     * Set by the caller before the buttons are tapped; when null, the buttons still save the
     * result and dismiss.
     */
    var onMessageListener: OnMessageListener? = null

    companion object {
        interface OnMessageListener {
            fun onAccept()
            fun onCancel()
        }
    }

    init {
        setContentView(R.layout.dialog_agreement)
        setCanceledOnTouchOutside(true)
        tvAccept.onClick {
            // Written before the listener runs, so the cached consent already exists when onAccept
            // is called.
            context.putCache("agreementResult", "1")
            onMessageListener?.onAccept()
            dismiss()
        }
        tvCancel.onClick {
            onMessageListener?.onCancel()
            dismiss()
        }
        // 处理服务协议和隐私政策点击
        val string = SpannableString("欢迎使用园管家APP。我们非常重视您的个人信息和隐私保护，在您使用“园管家”服务之前，请您务必审慎阅读：《服务协议》和《隐私政策》，并充分理解协议条款内容。我们将严格按照您同意的各项条款使用您的个人信息，以便为您提供更好的服务。如您同意，请点击“同意并继续”开始接受我们的服务。")
            .also {
                // Each span starts at the title's index and covers 6 characters, the title plus
                // both book-title brackets, e.g. from i to i + 6.
                it.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        widget.context?.startActivity<WebActivity>(
                            "nav_bar_title" to "服务协议",
                            "url" to "http://app.example/Api/AppSupport/appServiceAgreement"
                        )
                    }

                    // Removing the underline leaves the colour span as the link's only visual
                    // mark.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }

                }, it.indexOf("《服务协议》"), it.indexOf("《服务协议》") + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                it.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        widget.context?.startActivity<WebActivity>("nav_bar_title" to "隐私政策",
                            "url" to "http://app.example/Api/AppSupport/appPrivacyAgreement"
                        )
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }

                }, it.indexOf("《隐私政策》"), it.indexOf("《隐私政策》") + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                it.setSpan(
                    ForegroundColorSpan(Color.parseColor("#ff8f1e")),
                    it.indexOf("《服务协议》"),
                    it.indexOf("《服务协议》") + 6,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                it.setSpan(
                    ForegroundColorSpan(Color.parseColor("#ff8f1e")),
                    it.indexOf("《隐私政策》"),
                    it.indexOf("《隐私政策》") + 6,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        findViewById<TextView>(R.id.tvMessage)?.also {
            it.isClickable = true
            it.movementMethod = LinkMovementMethod.getInstance()
            it.text = string
            // A transparent highlight hides the selection colour that LinkMovementMethod would
            // otherwise draw on a tapped span.
            it.highlightColor = Color.TRANSPARENT
        }
    }

}
