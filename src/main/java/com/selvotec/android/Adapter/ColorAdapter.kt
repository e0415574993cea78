/*
 * Shows a row of colour swatches, each a circle image tinted with one colour int, and reports the
 * tapped colour through onColorselection. Counting, binding and clicks all read alMyColor, which
 * setColors replaces before redrawing every row.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds.Id
import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.R
import de.hdodenhof.circleimageview.CircleImageView

class ColorAdapter(
    private val context: Context, alColor: ArrayList<Int>,
    val onColorselection: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var colors = ArrayList<Int>()
    /**
     * The list starts as the constructor list and item count reads from it; setColors replaces it.
     */
    var alMyColor = ArrayList<Int>()
        private set

    init {
        colors = alColor
        alMyColor = alColor
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        inflateHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        bindColor(holder as ColorViewHolder, position)

    override fun getItemCount(): Int = alMyColor.size

    fun inflateHolder(viewgroup: ViewGroup, i: Int): ColorViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.template_colors, viewgroup, false)
        return ColorViewHolder(view)
    }

    fun bindColor(holder: ColorViewHolder, i: Int) {
        val action = holder.itemView.findViewById(Id.img_itemcolor) as CircleImageView
        // PorterDuff SRC replaces the image's pixels with the flat colour, so the swatch shows
        // that colour alone.
        action.setColorFilter(alMyColor[i], PorterDuff.Mode.SRC)
    }

    fun setColors(colorList: ArrayList<Int>) {
        // The new list is kept by reference, not copied, and with no diff computed every row is
        // rebound.
        alMyColor = colorList
        notifyDataSetChanged()
    }

    inner class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            (itemView.findViewById(Id.img_itemcolor) as CircleImageView).setOnClickListener {
                // The colour is read at tap time from the current list, so after setColors a tap
                // at position 2 reports the new list's third colour.
                onColorselection.invoke(alMyColor[adapterPosition])
            }
        }
    }

}
