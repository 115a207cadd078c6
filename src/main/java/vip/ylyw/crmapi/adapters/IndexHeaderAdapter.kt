/*
 * Supplies the single header row of a vlayout DelegateAdapter page, laid out by a
 * LinearLayoutHelper. The row shows today's date and the Chinese weekday name, a link that opens
 * the schedule calendar in WebActivity, and today's schedule entry. The entry is the title at
 * index currentTodaySchedule in todaySchedules, or a placeholder when there is none. Tapping the
 * entry opens that schedule's detail page by its id. Both schedule fields are set by the caller,
 * and only a rebind shows the new values, while the click handler reads them when the tap happens.
 */
package vip.ylyw.crmapi.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.alibaba.fastjson.JSONArray

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.activities.WebActivity

class IndexHeaderAdapter : DelegateAdapter.Adapter<IndexHeaderAdapter.IndexHeaderViewHolder>() {

    /**
     * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7
     * (Saturday).
     */
    private val weekChinese = arrayOf("日","一","二","三","四","五","六")
    private val dateFormater = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * This index is used for both the shown title and the click target, so the two always match.
     * It must lie within 0 until size whenever the list is non-empty, because getJSONObject is
     * called with it unchecked.
     */
    var currentTodaySchedule = 0                    //当前显示的日程
    var todaySchedules:JSONArray? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IndexHeaderViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.header_index, parent, false)
        return IndexHeaderViewHolder(view)
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return LinearLayoutHelper()
    }

    /**
     * The date and weekday are read at bind time, so they only change when the header is bound
     * again.
     */
    override fun onBindViewHolder(viewHolder: IndexHeaderViewHolder, position: Int) {
        //当前时间
        viewHolder.tvDate?.text = dateFormater.format(Date())
        //当前星期
        val calendar = Calendar.getInstance()
        // For example, Wednesday gives DAY_OF_WEEK 4, which minus 1 is index 3, so "三" is shown.
        viewHolder.tvWeek?.text = "星期" + weekChinese[calendar.get(Calendar.DAY_OF_WEEK)-1]
        //查看日程
        viewHolder.llLookSchedule?.onClick {
            viewHolder.llLookSchedule?.context?.let {
                it.startActivity<WebActivity>(
                        "hide_nav_bar" to true,
                        "url" to "http://crmh5.vendor.example/dist/index.html#/date")
            }
        }
        //当前日程
        viewHolder.llTodaySchedule?.onClick {
            // Reads the list and index when the tap happens. It does nothing for a null or empty
            // list.
            todaySchedules?.let {
                if (!it.isEmpty()){
                    //当前日程详情
                    val scheduleInfo = it.getJSONObject(currentTodaySchedule)
                    // Adds the schedule's "id" to the detail page's query string.
                    viewHolder.llTodaySchedule?.context?.startActivity<WebActivity>(
                            "hide_nav_bar" to true,
                            "url" to "http://crmh5.vendor.example/dist/index.html#/scheduleDetails?id=${scheduleInfo?.getString("id")}")
                }
            }
        }
        //判断日程是否可点
        viewHolder.llTodaySchedule?.isClickable = (todaySchedules?.size?:0) > 0
        //显示日程
        if (todaySchedules?.size?:0 > 0){
            viewHolder.tvToadySchedulerArrow?.visibility = View.VISIBLE
            //取要显示的日程
            val scheduleInfo = todaySchedules?.getJSONObject(currentTodaySchedule)
            viewHolder.tvTodaySchedule?.text = scheduleInfo?.getString("title")
        }else{
            viewHolder.tvToadySchedulerArrow?.visibility = View.GONE
            // Also hides the arrow, so the row does not look tappable.
            viewHolder.tvTodaySchedule?.text = "今日无行程"
        }

    }

    override fun getItemCount(): Int {
        // Always exactly one row, the header itself.
        return 1
    }

    /**
     * Every view is nullable, so a missing id in header_index leaves that part unset rather than
     * failing.
     */
    class IndexHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDate: TextView? = itemView.findViewById(R.id.tvDate)
        val tvWeek: TextView? = itemView.findViewById(R.id.tvWeek)
        val tvTodaySchedule: TextView? = itemView.findViewById(R.id.tvTodaySchedule)                                    //当前日程内容
        val tvToadySchedulerArrow: TextView? = itemView.findViewById(R.id.tvToadySchedulerArrow)           //日程的箭头
        val llTodaySchedule: LinearLayout? = itemView
                .findViewById(R.id.llTodaySchedule)                               //点击日程
        val llLookSchedule: LinearLayout? = itemView
                .findViewById(R.id.llLookSchedule)                                //点击查看日程
    }
}
