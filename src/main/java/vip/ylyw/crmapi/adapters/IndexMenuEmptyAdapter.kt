/*
 * Provides a one-row placeholder section that shows the static item_index_menu_empty layout in a
 * linear vlayout section. It reports a fixed count and binds no data, so the row looks the same
 * wherever the section is placed.
 */
package vip.ylyw.crmapi.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import vip.ylyw.crmapi.R

open class IndexMenuEmptyAdapter : DelegateAdapter.Adapter<IndexMenuEmptyAdapter.IndexMenuEmptyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IndexMenuEmptyViewHolder {
        return IndexMenuEmptyViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_index_menu_empty, parent, false)
        )
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return LinearLayoutHelper()
    }

    override fun getItemCount(): Int {
        // Fixed at one, so the placeholder row appears whenever this section is added to a
        // DelegateAdapter.
        return 1
    }

    override fun onBindViewHolder(holder: IndexMenuEmptyViewHolder, position: Int) {

    }

    class IndexMenuEmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
