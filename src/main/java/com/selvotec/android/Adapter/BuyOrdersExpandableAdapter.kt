/*
 * Binds grouped buy orders to an ExpandableListView. Each group row shows a summed quantity, a
 * price and a total, and each child row shows one order. Group rows expand or collapse the list
 * themselves when tapped. Only groups with an order_count above one show the count and the toggle
 * icon and are clickable. Taps on a group's or a child's sell text are passed to the supplied
 * callback as SellOrderData, with -1 as the child position for a group.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds.Id
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.selvotec.android.Model.BuyOrdersParentList
import com.selvotec.android.R
import com.selvotec.android.utils.formatCompactCount
import com.selvotec.android.utils.formatNumberFourDecimals

class BuyOrdersExpandableAdapter(
        private val context: Context,
        private val expandableListView: ExpandableListView,
        private val SellClickListener: (ExchangeBuyerAdapter.SellOrderData) -> Unit
) : BaseExpandableListAdapter() {


    /**
     * Every count and item lookup reads this list directly, so the positions the list view passes
     * in index whatever list is assigned at that moment.
     */
    var groups: List<BuyOrdersParentList> = arrayListOf()

    override fun getGroup(groupPosition: Int) = getGroupItem(groupPosition)
    override fun getChild(groupPosition: Int, childPosition: Int) =
            getChildItem(groupPosition, childPosition)

    override fun hasStableIds(): Boolean = false

    fun getGroupItem(groupPosition: Int) = groups[groupPosition]

    /**
     * Throws if childOrderList is null. getChildrenCount reports 0 for a null list, so the list
     * view does not ask for children of such a group.
     */
    fun getChildItem(groupPosition: Int, childPosition: Int) =
            groups[groupPosition].childOrderList!![childPosition]


    override fun getGroupCount() = groups.orEmpty().size
    override fun getChildrenCount(groupPosition: Int) =
            groups[groupPosition].childOrderList.orEmpty().size


    /**
     * Ids are plain positions, which matches hasStableIds returning false.
     */
    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()
    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = false


    override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup?,
    ): View {

        // A recycled row is reused as is. A new one is inflated against the parent but not
        // attached, since the list view attaches it.
        val view = convertView ?: (context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater).inflate(R.layout.template_seller_exchange_parent, parent, false)


        val properties = getGroupItem(groupPosition)



        // Backgrounds alternate by position: groups 0, 2, 4 get sellerGroupView and 1, 3, 5 get
        // the light variant.
        if (groupPosition % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.sellerGroupView))
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.sellerGroupViewLight))
        }

        expandableListView.dividerHeight = 0

        // Both branches set the icon, because a recycled view may still show the state of another
        // group.
        if (expandableListView.isGroupExpanded(groupPosition)) {
            view.findViewById<ImageView>(Id.imgParentOrder)?.setImageResource(R.drawable.ic_minus_square_solid)
        } else {
            view.findViewById<ImageView>(Id.imgParentOrder)?.setImageResource(R.drawable.ic_plus_square_solid)
        }
        // The listener is replaced on every bind, so it always toggles the group this view
        // currently shows.
        view.setOnClickListener {
            if (expandableListView.isGroupExpanded(groupPosition)) {
                expandableListView.collapseGroup(groupPosition)
            } else {
                expandableListView.expandGroup(groupPosition)
            }
        }
        view.findViewById<TextView>(Id.txtOrderBuy)?.setOnClickListener {
            SellClickListener(ExchangeBuyerAdapter.SellOrderData(groupPosition, -1))
        }


        // order_count must be non-null. For example, a count of 1 hides the count and icon and
        // makes the row unclickable, so it cannot expand, while a count of 3 shows both.
        if (properties.order_count!! > 1) {
            view.findViewById<TextView>(Id.txtOrderCount)?.visibility = View.VISIBLE
            view.findViewById<ImageView>(Id.imgParentOrder)?.visibility = View.VISIBLE
            view.isClickable = true
        } else {
            view.findViewById<TextView>(Id.txtOrderCount)?.visibility = View.GONE
            view.findViewById<ImageView>(Id.imgParentOrder)?.visibility = View.GONE
            view.isClickable = false
        }

        view.findViewById<TextView>(Id.txtOrderCount)?.text = properties.order_count!!.formatCompactCount()

        // The total is total_quantity × price, for example 2.5 × 4 = 10.0. Both must be non-null
        // here, although the price text alone accepts a null price.
        view.findViewById<TextView>(Id.txtOrderQty)?.text = formatNumberFourDecimals(properties.total_quantity!!.toDouble())
        view.findViewById<TextView>(Id.txtOrderPrice)?.text = formatNumberFourDecimals(properties.price?.toDouble())
        view.findViewById<TextView>(Id.txtOrderTotal)?.text = formatNumberFourDecimals(properties.total_quantity!!.toDouble() * properties.price!!.toDouble())

        return view
    }


    override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup?,
    ): View {
        val view = convertView ?: (context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater).inflate(R.layout.template_seller_exchange_child, parent, false)

        expandableListView.dividerHeight = 0


        val group1 = getChildItem(groupPosition, childPosition)

        view.findViewById<TextView>(Id.txtOrderSellChild)?.setOnClickListener {
            SellClickListener(ExchangeBuyerAdapter.SellOrderData(groupPosition, childPosition))
        }


        // With a null quantity, the text is set to null, which a TextView shows as empty.
        view.findViewById<TextView>(Id.txtOrderQtyChild)?.text = group1.quantity?.let { formatNumberFourDecimals(it.toDouble()) }
        view.findViewById<TextView>(Id.txtOrderPriceChild)?.text = formatNumberFourDecimals(group1.price?.toDouble())

        // The total is null when quantity is null. When quantity is present, price must be
        // non-null or the !! throws.
        view.findViewById<TextView>(Id.txtOrderTotalChild)?.text = formatNumberFourDecimals(group1.quantity?.let { it.toDouble() * group1.price?.toDouble()!! })
        return view
    }
}
