/*
 * Renders message JSON objects into item_message rows through BaseQuickAdapter, filling in the
 * title, remark, reminder time and image URI. The numeric repair_type selects a status label and
 * its color from two arrays indexed the same way. The unread marker is visible only when is_read
 * equals "1".
 */
package vip.ylyw.crmapi.adapters

import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import org.jetbrains.anko.textColorResource
import vip.ylyw.crmapi.R

class MessageAdapter : BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.item_message) {
    /**
     * This array is indexed by repair_type in step with statusText. Both arrays need the same
     * length, because the bounds check below uses only this one.
     */
    private val statusColors = arrayOf(
            R.color.message_status_0,
            R.color.message_status_1,
            R.color.message_status_2,
            R.color.message_status_3,
            R.color.message_status_4,
            R.color.message_status_5,
            R.color.message_status_6,
            R.color.message_status_7
    )
    private val statusText = arrayOf(
            "未知", "（待分配）", "（待接单）", "（待验收）", "（退回）", "（处理中）", "（已处理）", "（作废）"
    )

    override fun convert(helper: BaseViewHolder, item: JSONObject?) {
        helper.setText(R.id.tvMessageType, item?.getString("title"))
        helper.setText(R.id.tvContent, item?.getString("remark"))
        helper.setText(R.id.tvTime, item?.getString("remind_time"))
        helper.getView<SimpleDraweeView>(R.id.ivMessageType)?.setImageURI(item?.getString("img"))

        // A missing, empty or non-numeric repair_type gives 0.
        var i = item?.getString("repair_type")?.toIntOrNull() ?: 0

        // Visibility is decided before clamping. For example, "3" shows "（待验收）", while "0" or
        // "abc" hides the label.
        helper.setVisible(R.id.tvMessageStatus, i != 0)

        // Unknown status values fall back to the first entry
        if (i < 0 || i >= statusColors.size) i = 0

        // An out-of-range value such as 9 stays visible but shows index 0's text and color.
        helper.setText(R.id.tvMessageStatus, statusText[i])
        helper.itemView.findViewById<TextView>(R.id.tvMessageStatus).textColorResource = statusColors[i]
        helper.setVisible(R.id.unread, "1" == item?.getString("is_read"))
    }
}
