/*
 * Binds a JSON array of menu entries into a four-column grid section of a vlayout DelegateAdapter.
 * Each cell shows the entry's "image" URI and "name" text. Tapping a cell opens WebActivity at the
 * entry's "link". A null array gives zero items, so no cells are created.
 */
package vip.ylyw.crmapi.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.GridLayoutHelper
import com.alibaba.fastjson.JSONArray
import com.facebook.drawee.view.SimpleDraweeView
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity
import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.activities.WebActivity

open class IndexMenuAdapter(private var menuArray: JSONArray?) : DelegateAdapter.Adapter<IndexMenuAdapter.IndexMenuViewHolder>() {
    override fun onCreateLayoutHelper(): LayoutHelper {
        return GridLayoutHelper(4).apply {
            // Keeps each cell one column wide, so a last row with fewer than four entries is not
            // stretched across the grid.
            setAutoExpand(false)
        }
    }

    override fun onBindViewHolder(holder: IndexMenuViewHolder, position: Int) {
        // The position is always below getItemCount, so the array is non-null whenever this runs.
        val jsonObject = menuArray?.getJSONObject(position)

        holder.sdvMenuIcon?.also {
            it.setImageURI(jsonObject?.getString("image"))
        }

        holder.tvMenuText?.also {
            it.text = jsonObject?.getString("name")
        }

        // Only the exact string "1" passes the name as the title bar text. A missing or different
        // isShow value hides the nav bar instead.
        if ("1" == jsonObject?.getString("isShow")) {
            // Binding sets a fresh listener each time, replacing the one a recycled holder kept
            // from its previous entry.
            holder.itemView.onClick {
                holder.itemView.context.startActivity<WebActivity>(
                    "nav_bar_title" to jsonObject?.get("name"),
                    "url" to jsonObject?.get("link")
                )
            }
        } else {
            holder.itemView.onClick {
                holder.itemView.context.startActivity<WebActivity>(
                    "url" to jsonObject?.get("link"),
                    "hide_nav_bar" to true
                )
            }
        }
    }

    class IndexMenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var sdvMenuIcon: SimpleDraweeView? = itemView.findViewById(R.id.sdvMenuIcon)
        var tvMenuText: TextView? = itemView.findViewById(R.id.tvMenuText)

    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): IndexMenuViewHolder {
        return IndexMenuViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_index_menu, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return menuArray?.size ?: 0
    }


}
