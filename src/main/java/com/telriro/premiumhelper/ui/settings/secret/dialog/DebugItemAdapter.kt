/*
 * Shows DebugItems as plain TextViews built in code, and ListAdapter diffs each submitted list.
 */
package com.telriro.premiumhelper.ui.settings.secret.dialog

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/** The debug panel's list: one line of text for each recorded event. */
class DebugItemAdapter : ListAdapter<DebugItem, DebugItemAdapter.Holder>(SAME_ITEM) {
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * There is no layout file: each row is a bare TextView with white text.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(TextView(parent.context).apply { setTextColor(Color.WHITE) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = getItem(position).title
    }

    private companion object {
        val SAME_ITEM = object : DiffUtil.ItemCallback<DebugItem>() {
            // Items with equal titles count as the same, so two events with one title are a single
            // item to the diff.
            override fun areItemsTheSame(oldItem: DebugItem, newItem: DebugItem) = oldItem == newItem
            override fun areContentsTheSame(oldItem: DebugItem, newItem: DebugItem) = oldItem == newItem
        }
    }
}
