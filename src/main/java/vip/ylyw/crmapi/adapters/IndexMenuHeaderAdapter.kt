/*
 * Provides an optional one-row header section showing a text title in a linear vlayout section.
 * The title is set once, at construction. When it is null, the section reports no items, so no row
 * is created and binding never runs.
 */
package vip.ylyw.crmapi.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import vip.ylyw.crmapi.R

open class IndexMenuHeaderAdapter(private var header: String?) : DelegateAdapter.Adapter<IndexMenuHeaderAdapter.IndexMenuHeaderViewHolder>() {
    override fun onCreateLayoutHelper(): LayoutHelper {
        return LinearLayoutHelper()
    }

    override fun onBindViewHolder(holder: IndexMenuHeaderViewHolder, position: Int) {
        holder.tvMenuHeader?.also {
            it.text = header
        }
    }

    class IndexMenuHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This is null if the inflated layout lacks tvMenuHeader, and binding then skips setting
         * the text.
         */
        var tvMenuHeader: TextView? = itemView.findViewById(R.id.tvMenuHeader)
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): IndexMenuHeaderViewHolder {
        return IndexMenuHeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_index_menu_header, parent, false))
    }

    override fun getItemCount(): Int {
        // An empty but non-null string still yields one row, showing a blank title.
        return if (header != null) 1 else 0
    }


}
