/*
 * Shows blacklist keywords in a RecyclerView and passes delete taps to the caller through
 * onItemDeleteListener. It keeps the caller's own mutable list, allItems, which it edits in place,
 * plus visibleItems, the non-hidden subset that positions and counts come from. addItem,
 * removeItem and updateItems change both lists and then notify the view, so edits should go
 * through them to keep the lists in step.
 */
package com.mivonix.sanciguo.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mivonix.sanciguo.R
import com.mivonix.sanciguo.model.BlacklistItem

class BlacklistAdapter(
    private val allItems: MutableList<BlacklistItem>,
    private val onItemDeleteListener: (BlacklistItem) -> Unit
) : RecyclerView.Adapter<BlacklistAdapter.ViewHolder>() {

    /**
     * Filtered once at construction, so a later change to an item's hidden flag shows up only
     * after updateItems rebuilds this list.
     */
    private val visibleItems = allItems.filter { !it.isHidden }.toMutableList()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvKeyword: TextView = itemView.findViewById(R.id.tv_keyword)
        val btnDelete: ImageButton = itemView.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_blacklist, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = visibleItems[position]

        // 设置关键词文本
        holder.tvKeyword.text = item.keyword

        // 根据激活状态设置样式
        if (item.isActive) {
            // Views are recycled, so this branch must reset the colour, typeface and alpha that an
            // inactive item bound earlier may have left.
            holder.tvKeyword.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_primary))
            holder.tvKeyword.setTypeface(null, Typeface.NORMAL)
            holder.itemView.alpha = 1.0f
        } else {
            // 非激活黑名单使用灰色显示
            holder.tvKeyword.setTextColor(Color.GRAY)
            holder.tvKeyword.setTypeface(null, Typeface.ITALIC)
            holder.itemView.alpha = 0.7f

            // 添加一个标识
            holder.tvKeyword.text = "${item.keyword} (未激活)"
        }

        holder.btnDelete.setOnClickListener {
            onItemDeleteListener(item)
        }
    }

    override fun getItemCount(): Int = visibleItems.size

    fun addItem(item: BlacklistItem) {
        // New items go to the top of both lists; a hidden item is stored in allItems only, so no
        // row is inserted.
        allItems.add(0, item)
        if (!item.isHidden) {
            visibleItems.add(0, item)
            notifyItemInserted(0)
        }
    }

    fun removeItem(item: BlacklistItem) {
        // 从所有项目中删除
        val indexInAll = allItems.indexOfFirst { it.id == item.id }
        // Items are matched by id rather than identity, and only the first match in each list is
        // removed; an unknown id changes nothing.
        if (indexInAll != -1) {
            allItems.removeAt(indexInAll)
        }

        // 从可见项目中删除
        val indexInVisible = visibleItems.indexOfFirst { it.id == item.id }
        if (indexInVisible != -1) {
            visibleItems.removeAt(indexInVisible)
            notifyItemRemoved(indexInVisible)
        }
    }

    fun getItems(): List<BlacklistItem> = visibleItems.toList()

    // 更新列表项的激活状态
    fun updateItemsStatus() {
        // Rebinds every row, so items whose isActive changed get their new styling even though the
        // set of items is unchanged.
        notifyDataSetChanged() // 通知整个数据集发生变化
    }

    // 更新所有项目
    fun updateItems(newItems: List<BlacklistItem>) {
        allItems.clear()
        allItems.addAll(newItems)

        visibleItems.clear()
        visibleItems.addAll(newItems.filter { !it.isHidden })

        notifyDataSetChanged()
    }
}
