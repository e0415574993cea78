/*
 * Click listener that toggles the expandLayoutTrade ExpandableLinearLayout inside the holder's row
 * view, looking the layout up on every click rather than caching it.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import com.selvotec.android.R
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.utils.ExpandableLayout.ExpandableLinearLayout

class ExpandToggleClickListener(private val viewHolder: RecyclerView.ViewHolder):View.OnClickListener {
    override fun onClick(v: View?) {
        viewHolder.itemView.findViewById<ExpandableLinearLayout>(R.id.expandLayoutTrade).toggle()
    }
}
