/*
 * Binds a list of buy orders to an ExpandableListView: each entry in orderList is a group row, and
 * its childOrderList, when present, supplies the rows under it. Group rows show order count,
 * quantity, price and quantity times price, and toggle expansion on tap only when they stand for
 * more than one order. Sell buttons on both row kinds report the tapped position through
 * sellClickListener as a SellOrderData, and the caller can look the order up with getParentOrder
 * or getChildOrder.
 */
package com.selvotec.android.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import com.selvotec.android.Model.BuyOrdersParentList
import com.selvotec.android.R
import com.selvotec.android.utils.formatCompactCount
import com.selvotec.android.utils.formatNumberDefault

class ExchangeBuyerAdapter(
    private val context: Context,
    private val expandableListView: ExpandableListView,
    private val sellClickListener: (SellOrderData) -> Unit
) : BaseExpandableListAdapter() {

    /**
     * The caller fills this list; its indexes are the group positions used by every getter here
     * and by SellOrderData.
     */
    val orderList: MutableList<BuyOrdersParentList> = mutableListOf()

    /**
     * Position of a tapped sell button; childPosition is -1 when the button on the group row
     * itself was tapped.
     */
    @Keep
    data class SellOrderData(
        val groupPosition: Int,
        val childPosition: Int
    )

    override fun getChild(groupPosition: Int, childPosition: Int): Any =
        getChildOrder(groupPosition, childPosition)

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()
    override fun getGroup(groupPosition: Int): Any = getParentOrder(groupPosition)
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()
    fun getParentOrder(position: Int): BuyOrdersParentList = orderList[position]

    /**
     * A null childOrderList counts as zero children, so such a group expands to nothing.
     */
    override fun getChildrenCount(groupPosition: Int): Int =
        orderList[groupPosition].childOrderList?.size ?: 0

    /**
     * Unlike getChildrenCount, this does not guard against a null childOrderList: the !! throws
     * for such a group.
     */
    fun getChildOrder(groupPosition: Int, childPosition: Int): BuyOrdersParentList =
        orderList[groupPosition].childOrderList!![childPosition]

    override fun getGroupCount(): Int = orderList.size
    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = false

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View? {
        var convertView: View? = convertView
        if (convertView == null) {
            val infalInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = infalInflater.inflate(R.layout.template_buyer_exchange_parent, parent, false)
        }

        val ordersParentList: BuyOrdersParentList? = getParentOrder(groupPosition)

        // Apply alternating background color
        convertView?.setBackgroundColor(
            ContextCompat.getColor(
                context,
                if (groupPosition % 2 == 0) R.color.buyerGroupview else R.color.buyerGroupviewLight
            )
        )

        expandableListView.setDividerHeight(0)
        // Icon state is read from the list view at bind time: a minus icon when the group is open,
        // a plus icon when it is closed.
        if (expandableListView.isGroupExpanded(groupPosition)) {
            convertView?.findViewById<ImageView?>(R.id.imgParentOrder)?.setImageResource(R.drawable.ic_minus_square_solid)
        } else {
            convertView?.findViewById<ImageView?>(R.id.imgParentOrder)?.setImageResource(R.drawable.ic_plus_square_solid)
        }

        // Make the entire group row clickable for expansion/collapse
        convertView?.setOnClickListener(label@{
            // The listener captures groupPosition, so it is set again on every bind, because a
            // recycled row may now show a different group.
            if (expandableListView.isGroupExpanded(groupPosition)) {
                expandableListView.collapseGroup(groupPosition)
                return@label
            }
            expandableListView.expandGroup(groupPosition)
        })

        convertView?.findViewById<TextView?>(R.id.txtOrderSell)?.setOnClickListener {
            sellClickListener(SellOrderData(groupPosition, -1))
        }

        // A null order_count throws here through !!. Only counts above one show the count label
        // and expand icon and make the row clickable; for example, 3 shows both, while 1 hides
        // them.
        val orderCount: Int = ordersParentList?.order_count!!
        if (orderCount > 1) {
            convertView?.findViewById<TextView?>(R.id.txtOrderCount)?.setVisibility(View.VISIBLE)
            convertView?.findViewById<ImageView?>(R.id.imgParentOrder)?.setVisibility(View.VISIBLE)
            convertView?.setClickable(true)
        } else {
            convertView?.findViewById<TextView?>(R.id.txtOrderCount)?.setVisibility(View.GONE)
            convertView?.findViewById<ImageView?>(R.id.imgParentOrder)?.setVisibility(View.GONE)
            // setClickable runs after setOnClickListener above, because setting a listener marks
            // the view clickable; placed before it, this false would be undone.
            convertView?.setClickable(false)
        }

        convertView?.findViewById<TextView?>(R.id.txtOrderCount)?.setText(orderCount.formatCompactCount())

        convertView?.findViewById<TextView?>(R.id.txtOrderQty)?.setText(
            ordersParentList?.total_quantity?.toDouble()!!.formatNumberDefault()
        )

        convertView?.findViewById<TextView?>(R.id.txtOrderPrice)?.setText(
            ordersParentList?.price?.toDouble().formatNumberDefault()
        )

        // The row total is quantity times price before formatting, for example 150 × 2.5 = 375.0;
        // a null quantity or price throws through !!.
        convertView?.findViewById<TextView?>(R.id.txtOrderTotal)?.setText(
            (ordersParentList?.total_quantity?.toDouble()!! * ordersParentList?.price?.toDouble()!!)
                .formatNumberDefault()
        )

        return convertView
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View? {
        var convertView: View? = convertView
        if (convertView == null) {
            val infalInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = infalInflater.inflate(R.layout.template_buyer_exchange_child, parent, false)
        }
        expandableListView.setDividerHeight(0)
        val ordersParentList: BuyOrdersParentList? = getChildOrder(groupPosition, childPosition)
        // Unlike the group row's button, this one reports the real child index together with its
        // group.
        convertView?.findViewById<TextView?>(R.id.txtOrderSellChild)?.setOnClickListener {
            sellClickListener(SellOrderData(groupPosition, childPosition))
        }

        // A null quantity skips formatting and passes null to setText, which leaves the cell
        // blank.
        convertView?.findViewById<TextView?>(R.id.txtOrderQtyChild)?.setText(ordersParentList?.quantity?.toDouble()?.formatNumberDefault())

        convertView?.findViewById<TextView?>(R.id.txtOrderPriceChild)?.setText(
            ordersParentList?.price?.toDouble().formatNumberDefault()
        )

        // The product is formed only when quantity is present, so a missing quantity hands null to
        // formatNumberDefault. A missing price with a present quantity throws through !!.
        convertView?.findViewById<TextView?>(R.id.txtOrderTotalChild)?.setText(
            (ordersParentList?.quantity?.toDouble()
                ?.times(ordersParentList.price?.toDouble()!!))
                .formatNumberDefault()
        )

        return convertView
    }
}
