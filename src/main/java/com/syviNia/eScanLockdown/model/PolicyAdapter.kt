/*
 * Shows each configured app as a row with its name, package name and an icon marking whether it is
 * installed. Rows are built from listview_kioskapp and filled straight from dataModel, with no
 * click handling.
 */
package com.syviNia.eScanLockdown.model

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syviNia.eScanLockdown.R

class PolicyAdapter(var mContext: Context, var dataModel: List<AppDataModel>) :
    RecyclerView.Adapter<PolicyAdapter.MyViewHolder>() {

    /**
     * Caches the icon and the two text views of one row.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(
        view
    ) {
        var imageView: ImageView = view.findViewById(R.id.imageview_policy)
        var text_appName: TextView = view.findViewById(R.id.tv_app_name)
        var text_packageName: TextView = view.findViewById(R.id.tv_pkg_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_kioskapp, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Each bind reads the entry afresh, so a recycled row reflects the item at its new
        // position.
        val pkg = dataModel[position].packageName
        val appName = dataModel[position].name
        val installed = dataModel[position].isInstalled
        holder.text_appName.text = appName
        holder.text_packageName.text = pkg
        // isInstalled may be null; like false, it shows the error icon.
        if (java.lang.Boolean.TRUE == installed) {
            holder.imageView.setImageResource(R.drawable.ic_check_primary24dp)
        } else {
            holder.imageView.setImageResource(R.drawable.ic_error_outline_24dp)
        }
    }

    override fun getItemCount(): Int {
        return dataModel.size
    }
}
