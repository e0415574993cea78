/*
 * Shows a horizontal strip of filter previews for the image Uri passed in through newInstance and
 * reports a tapped filter to filterListener. onViewCreated builds the list and FilterAdapter, then
 * calls loadThumbnails, which decodes the image and fills the shared FilterManager on a background
 * thread before swapping the results into the adapter's list on the UI thread.
 */
package com.selvotec.android.Fragment.editor

import com.selvotec.android.ViewIds.Id
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Adapter.FilterAdapter
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.BitmapUtils
import com.selvotec.android.utils.ImageProcesing.FilterManager
import com.selvotec.android.utils.ImageProcesing.ThumbnailItem
import com.zomato.photofilters.FilterPack
import com.zomato.photofilters.imageprocessors.Filter

class FilterListFragment : BaseFragment() {
    /**
     * The same list instance the adapter holds; it is cleared and refilled in place so the adapter
     * sees new items after notifyDataSetChanged.
     */
    lateinit var thumbnailItems: MutableList<ThumbnailItem>
    var adapter: FilterAdapter? = null
        private set
    /**
     * Read by the adapter callback at tap time, so it can be set after creation; while null the
     * selection is dropped.
     */
    var filterListener: FilterListener? = null
    private var viewCache: HashMap<Int, View?>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_filters_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        thumbnailItems = mutableListOf<ThumbnailItem>()
        adapter =
            FilterAdapter(baseActivity, thumbnailItems) { filter ->
                if (filterListener != null) {
                    filterListener?.onFilterSelected(filter)
                }
            }
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        (findCachedViewById(Id.recycler_view) as RecyclerView).setLayoutManager(
            layoutManager
        )
        (findCachedViewById(Id.recycler_view) as RecyclerView).setItemAnimator(
            DefaultItemAnimator()
        )
        (findCachedViewById(Id.recycler_view) as RecyclerView).adapter = adapter
        // Uses the Uri stored under file by newInstance; a fragment created without arguments
        // keeps an empty list.
        if (arguments != null) {
            loadThumbnails(arguments?.getParcelable("file"))
        }
    }

    fun loadThumbnails(uri: Uri?) {
        // The label and activity are resolved on the calling thread so the worker uses only
        // captured values.
        val normalName = getString(R.string.filter_normal)
        val activity = baseActivity
        val invokeRunnable = InvokeRunnable {
            val pixels = BitmapUtils.getBitmapFromUri(uri, 100, 100)
            // FilterManager is emptied first so repeated loads do not stack items; the first item
            // has no filter and stands for the plain image, and every FilterPack filter then
            // shares the same decoded bitmap.
            FilterManager.clear()
            var item = ThumbnailItem()
            item.image = pixels
            item.name = normalName
            FilterManager.add(item)
            val filters = FilterPack.getFilterPack(activity)
            for (filter in filters) {
                item = ThumbnailItem()
                item.image = pixels
                item.filter = filter
                item.name = filter.name
                FilterManager.add(item)
            }
            val all = FilterManager.getAll(activity)
            // The list and adapter are changed only on the UI thread, as RecyclerView requires.
            activity.runOnUiThread(Runnable {
                thumbnailItems.clear()
                thumbnailItems.addAll(all)
                if (adapter != null) {
                    adapter?.notifyDataSetChanged()
                }
            })
        }
        Thread(invokeRunnable).start()
    }

    // Looks up views by id once and keeps them until the view is destroyed
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cachedView = viewCache!![id]
        if (cachedView == null) {
            // Without a root view null is returned and nothing is cached; a null entry is searched
            // again on the next call.
            val root = view ?: return null
            cachedView = root.findViewById(id)
            viewCache!![id] = cachedView
        }
        return cachedView
    }

    fun clearFindViewByIdCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptied so a recreated view is not served views of the old layout.
        clearFindViewByIdCache()
    }

    interface FilterListener {
        fun onFilterSelected(filter: Filter?)
    }

    companion object {
        /**
         * Stores the Uri as a parcelable under file, the key onViewCreated reads back.
         */
        fun newInstance(uri: Uri?): FilterListFragment {
            val fragment: FilterListFragment = FilterListFragment()
            val args = Bundle()
            args.putParcelable("file", uri)
            fragment.setArguments(args)
            return fragment
        }
    }
}
