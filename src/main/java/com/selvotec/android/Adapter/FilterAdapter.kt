/*
 * Shows a list of filter thumbnails, each with its preview image and name, and reports taps to the
 * caller. A tap passes that item's Filter to the listener, then records the tapped position in
 * selectedIndex. It then rebinds every row, so only the row at that position paints its label in
 * the selected colour. Before any tap, position 0 shows as selected.
 */
package com.selvotec.android.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.selvotec.android.R
import com.selvotec.android.utils.ImageProcesing.ThumbnailItem
import com.zomato.photofilters.imageprocessors.Filter

import kotlinx.android.synthetic.main.thumbnail_list_item.view.*

class FilterAdapter(
    private val mContext: Context,
    private val thumbnailItemList: List<ThumbnailItem>,
    private val listener: (filter: Filter) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Position of the highlighted row. It starts at 0, so the first thumbnail is highlighted
    // before the user taps anything.
    private var selectedIndex: Int = 0


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        createHolder(parent, viewType)

    // The cast holds because createHolder is the only place holders are made here, and it always
    // returns a ThumbnailHolder.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        bindThumbnail(
            holder as ThumbnailHolder,
            position
        )

    override fun getItemCount(): Int = thumbnailItemList.size
    fun createHolder(parent: ViewGroup, viewType: Int): ThumbnailHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.thumbnail_list_item, parent, false)
        return ThumbnailHolder(v)
    }

    // Both branches set the label colour explicitly because holders are recycled. For example, a
    // holder that last showed selected row 3 and is rebound to row 7 would otherwise keep the
    // selected colour.
    fun bindThumbnail(holder: ThumbnailHolder, position: Int) {
        val item = thumbnailItemList[position]
        holder.itemView.thumbnail.setImageBitmap(item.image)
        holder.itemView.filter_name.text = item.name
        if (selectedIndex == position) {
            holder.itemView.filter_name.setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.filter_label_selected
                )
            )
        } else {
            holder.itemView.filter_name.setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.filter_label_normal
                )
            )
        }

    }

    inner class ThumbnailHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // Attached once per holder. It reads adapterPosition at click time, so it acts on
            // whichever row the holder currently shows.
            view.thumbnail.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val filter = thumbnailItemList[adapterPosition].filter
                    listener.invoke(filter)
                    // The listener runs before the selection moves. notifyDataSetChanged then
                    // rebinds all rows, repainting both the previously highlighted label and the
                    // new one.
                    selectedIndex = adapterPosition
                    notifyDataSetChanged()
                }
            })
        }
    }


}
