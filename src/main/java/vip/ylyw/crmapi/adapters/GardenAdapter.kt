/*
 * Shows a list of gardens held in a fastjson array as RecyclerView rows. Each row shows the
 * garden's image and name, and shows a marker when its garden_id equals currentGardenId. Tapping a
 * row opens GardenDetailActivity and passes that row's object, serialized to a JSON string under
 * the "garden" extra. Callers assign gardens and currentGardenId directly. These are plain
 * properties that send no change notification.
 */
package vip.ylyw.crmapi.adapters

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.facebook.drawee.view.SimpleDraweeView

import org.jetbrains.anko.sdk27.coroutines.onClick

import vip.ylyw.crmapi.R
import vip.ylyw.crmapi.activities.GardenDetailActivity

class GardenAdapter:RecyclerView.Adapter<GardenAdapter.GardenViewHolder>() {

    /**
     * A null array is treated as an empty list, so getItemCount returns 0.
     */
    var gardens: JSONArray? = null
    var currentGardenId:String? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): GardenViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_garden, viewGroup,false)
        return GardenViewHolder(view)
    }
    override fun getItemCount(): Int {
        return gardens?.size?:0
    }
    override fun onBindViewHolder(viewHolder: GardenViewHolder, position: Int) {
        val garden: JSONObject? = gardens?.getJSONObject(position)
        viewHolder.sdvGardenPic?.setImageURI(garden?.getString("image"))
        // Falls back to the "name" key when "garden_name" is missing or null.
        viewHolder.tvGardenName?.text = garden?.getString("garden_name") ?: garden?.getString("name")
        //判断是否当前选中花卉园
        viewHolder.ivCurrent?.run {
            // Uses plain string equality, so a row with no garden_id also shows the marker while
            // currentGardenId is null.
            visibility = if (garden?.getString("garden_id")==currentGardenId)
                View.VISIBLE else View.GONE
        }
        //点击进详情页面
        viewHolder.itemView.onClick {
            val intent = Intent(viewHolder.itemView.context,
                GardenDetailActivity::class.java)
            intent.putExtra("garden", JSON.toJSONString(garden))
            viewHolder.itemView.context.startActivity(intent)
        }

    }

    class GardenViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        var sdvGardenPic = itemView.findViewById<SimpleDraweeView>(R.id.sdvGardenPic)
        var tvGardenName:TextView? = itemView.findViewById(R.id.tvGardenName)
        var ivCurrent = itemView.findViewById<ImageView>(R.id.ivCurrent)
    }

}
