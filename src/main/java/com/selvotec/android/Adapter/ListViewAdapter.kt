/*
 * Backs a ListView of IDNameResponse names with a case-insensitive substring filter. originalItems
 * keeps the list passed in at construction and is never reassigned. items is what getCount,
 * getItem and getView read. CountryFilter always searches originalItems and then replaces items,
 * so a query can both narrow and widen the results. getItemId returns the position, so an id
 * refers to a different entry after filtering.
 */
package com.selvotec.android.Adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.selvotec.android.Model.IDNameResponse
import com.selvotec.android.R

class ListViewAdapter(private var mContext: Activity, worldpopulationlist: List<IDNameResponse>) : BaseAdapter(), Filterable {
    private var items: List<IDNameResponse>
    private val countryFilter = CountryFilter()
    private val originalItems: List<IDNameResponse>
    private var inflater: LayoutInflater = LayoutInflater.from(mContext)
    override fun getFilter(): Filter {
        return countryFilter
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A recycled convertView reuses the ViewHolder stored in its tag, which skips another
     * findViewById for the name TextView.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            holder = ViewHolder()
            // Inflates with a null parent, so the view is not attached when it is created.
            convertView = inflater.inflate(R.layout.listview_main, null)
            holder.textView = convertView!!.findViewById<View>(R.id.country) as TextView
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        holder.textView!!.text = items[position].name
        return convertView
    }

    inner class ViewHolder {
        var textView: TextView? = null
    }

    private inner class CountryFilter : Filter() {
        /**
         * Both sides are lowercased, so "AN" matches "Japan" and "canada". An empty constraint is
         * contained in every name, which brings back the full list.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterString = constraint.toString().toLowerCase()
            val results = FilterResults()
            val list = originalItems
            val count = list.size
            val nlist = ArrayList<IDNameResponse>(count)
            var filterableString: IDNameResponse
            for (i in 0 until count) {
                filterableString = list[i]
                if (filterableString.name.toLowerCase().contains(filterString)) nlist.add(filterableString)
            }
            results.values = nlist
            results.count = nlist.size
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Replaces the shown list with the filtered one, and notifyDataSetChanged makes the
            // ListView call getView again.
            items = results.values as ArrayList<IDNameResponse>
            notifyDataSetChanged()
        }
    }

    /**
     * Both properties point at the same list object passed in. Filtering never changes that list;
     * it only reassigns items.
     */
    init {
        this.items = worldpopulationlist
        originalItems = worldpopulationlist
    }
}
