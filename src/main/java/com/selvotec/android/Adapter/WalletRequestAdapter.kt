/*
 * Shows a paged list of wallet requests, either sent or received, with a null entry in requests
 * acting as a loading footer row. A scroll listener calls onLoadMoreListener(page) once the last
 * item is visible, unless loading or the end has been reached. The caller appends results to
 * requests, advances page, toggles the footer and sets isEndReached. Action buttons pass the
 * tapped request and action to onActionListener. The caller can then mark the request in progress
 * and call updateRequest so the row rebinds with a spinner.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.AppResources.ViewIds
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Model.RequestITDAction
import com.selvotec.android.Model.RequestStatus
import com.selvotec.android.Model.RequestType
import com.selvotec.android.Model.WalletRequest
import com.selvotec.android.R
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.formatTimestamp

/**
 * The scroll listener is attached during construction. So recyclerView must already have a
 * LinearLayoutManager; otherwise no load-more calls are ever made.
 */
class WalletRequestAdapter(
    private val requestType: RequestType,
    private val onActionListener: (WalletRequest, RequestITDAction) -> Unit,
    private val recyclerView: RecyclerView,
    private val onLoadMoreListener: (page: Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * The item type is used for real requests, and the loading type for null entries.
         */
        private const val VIEW_TYPE_ITEM = 1
        private const val VIEW_TYPE_LOADING = 0
    }

    /**
     * This class only reads page, passing it to onLoadMoreListener. The caller must increment it
     * after each loaded page.
     */
    var page = 1
    /**
     * isLoading is set only by addLoadingFooter and cleared by removeLoadingFooter. While true,
     * scrolling triggers no further loads.
     */
    var isLoading: Boolean = false
        private set
    /**
     * isEndReached is set by the caller to stop all further load-more calls.
     */
    var isEndReached: Boolean = false
    /**
     * requests is exposed as mutable so the caller can append pages. The caller must notify the
     * adapter itself after changing it directly.
     */
    val requests = mutableListOf<WalletRequest?>()
    /**
     * currencyCode is written into the tempITD label of every bound row.
     */
    private var currencyCode = "ITD"
    /**
     * Click listeners are attached once per holder. They look up the request by adapterPosition at
     * tap time, so a recycled holder acts on whichever row it currently shows.
     */
    inner class RequestViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.findViewById<TextView>(ViewIds.txtRequestDelete).setOnClickListener {
                performAction(RequestITDAction.cancel)
            }
            view.findViewById<TextView>(ViewIds.txtRequestAccept).setOnClickListener {
                performAction(RequestITDAction.approve)
            }
            view.findViewById<TextView>(ViewIds.txtRequestReject).setOnClickListener {
                performAction(RequestITDAction.reject)
            }
        }

        private fun performAction(action: RequestITDAction) {
            // adapterPosition can be NO_POSITION (-1) during a layout change, so the tap is
            // ignored then. The !! relies on the footer holder never being a
            // RequestViewHolder.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            val request = requests[adapterPosition]!!
            onActionListener(request, action)
        }

        /**
         * showProgress replaces the status label and all action buttons with the progress bar.
         */
        fun showProgress() {
            itemView.findViewById<ProgressBar>(ViewIds.pbRequestITDAction).visibility = View.VISIBLE
            itemView.findViewById<TextView>(ViewIds.txtRequestPending).visibility = View.GONE
            itemView.findViewById<TextView>(ViewIds.txtRequestAccept).visibility = View.GONE
            itemView.findViewById<TextView>(ViewIds.txtRequestReject).visibility = View.GONE
            itemView.findViewById<TextView>(ViewIds.txtRequestDelete).visibility = View.GONE
        }
    }


    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    // A null entry stands for the loading footer.
    override fun getItemViewType(position: Int): Int {
        return if (requests[position] == null) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
    }

    /**
     * The initial button visibility set here depends on requestType. onBindViewHolder resets it
     * per request anyway.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            VIEW_TYPE_LOADING -> {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.item_loading, viewGroup, false)
                return LoadingViewHolder(view)
            }
            VIEW_TYPE_ITEM -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(
                    R.layout.template_requestsent, viewGroup, false
                )
                when (requestType) {
                    RequestType.received -> {
                        view.findViewById<TextView>(ViewIds.txtRequestReject).visibility = View.VISIBLE
                        view.findViewById<TextView>(ViewIds.txtRequestAccept).visibility = View.VISIBLE
                    }
                    RequestType.sent -> {
                        view.findViewById<TextView>(ViewIds.txtRequestDelete).visibility = View.VISIBLE
                        view.findViewById<TextView>(ViewIds.txtRequestPending).visibility = View.VISIBLE
                    }
                    else -> { }
                }
                return RequestViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unknown Type")
        }
    }

    override fun getItemCount() = requests.size

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is RequestViewHolder) {
            val view = viewHolder
            // Only non-null entries get a RequestViewHolder, so the !! holds for this branch.
            val request = requests[position]!!
            val rhView = viewHolder.itemView
            val isPending = request.Name == RequestStatus.Pending

            val isRejected = request.Name == RequestStatus.Rejected
            // The reason line shows only for rejected requests with a non-empty reason. A rejected
            // request with a null or empty reason still hides it.
            rhView.findViewById<TextView>(ViewIds.txtRequestReason).visibility = if (isRejected) View.VISIBLE else View.GONE
            if (isRejected) {
                val reason = request.reason
                rhView.findViewById<TextView>(ViewIds.txtRequestReason).text = "Reason: $reason"
                rhView.findViewById<TextView>(ViewIds.txtRequestReason).visibility = if (reason.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            // A comment equal to "NA" hides the note line.
            rhView.findViewById<TextView>(ViewIds.txtRequestNote).visibility = if (request.comment == "NA") View.GONE else View.VISIBLE
            rhView.findViewById<TextView>(ViewIds.txtRequestNote).text = "Note: ${request.comment}"
            // The status text is hidden for pending requests. Those show the pending label or the
            // action buttons instead.
            rhView.findViewById<TextView>(ViewIds.txtTransactionStatus).visibility = if (isPending) View.GONE else View.VISIBLE
            rhView.findViewById<TextView>(R.id.txtTransactionStatus).text = request.Name.toString()
            rhView.findViewById<TextView>(ViewIds.tempITD).text = currencyCode
            // Completed shows green, and Rejected or Cancelled shows red. Any other non-pending
            // status gets a transparent colour, so its text is present but invisible.
            val color = when (request.Name) {
                RequestStatus.Completed -> R.color.colorGreen
                RequestStatus.Rejected, RequestStatus.Cancelled -> R.color.colorRed
                else -> R.color.transparent
            }
            rhView.findViewById<TextView>(ViewIds.txtTransactionStatus).setTextColor(ContextCompat.getColor(rhView.context, color))

            // The visibility is set on every bind, because holders are recycled. A row that
            // stopped being in progress would otherwise keep its spinner.
            rhView.findViewById<ProgressBar>(ViewIds.pbRequestITDAction).visibility =
                if (request.isRequestActionInProgress) View.VISIBLE else View.GONE

            // showProgress hides all action buttons. It runs after the requestType block below,
            // which sets them from isPending, so a row in progress shows only the spinner.
            when (requestType) {
                RequestType.sent -> {
                    rhView.findViewById<TextView>(ViewIds.txtRequestPending).visibility = if (isPending) View.VISIBLE else View.GONE
                    rhView.findViewById<TextView>(ViewIds.txtRequestDelete).visibility = if (isPending) View.VISIBLE else View.GONE
                    rhView.findViewById<TextView>(ViewIds.txtRequestUserName).text =
                        request.ReceiverFirstName + " " + request.ReceiverLastName
                    rhView.findViewById<TextView>(ViewIds.txtRequestHandle).text =
                        "@" + request.ReceiverUsername

                    rhView.findViewById<TextView>(ViewIds.txtRequestBalance).text = request.amount.formatNumberTwoToFourDecimals()
                }
                RequestType.received -> {
                    rhView.findViewById<TextView>(ViewIds.txtRequestAccept).visibility = if (isPending) View.VISIBLE else View.GONE
                    rhView.findViewById<TextView>(ViewIds.txtRequestReject).visibility = if (isPending) View.VISIBLE else View.GONE
                    rhView.findViewById<TextView>(ViewIds.txtRequestUserName).text =
                        request.SenderFirstName + " " + request.SenderLastName
                    rhView.findViewById<TextView>(ViewIds.txtRequestHandle).text =
                        "@" + request.SenderUsername

                    rhView.findViewById<TextView>(ViewIds.txtRequestBalance).text = request.amount.formatNumberTwoToFourDecimals()
                }
                else -> {

                }
            }
            if (request.isRequestActionInProgress) {
                view.showProgress()
            }
            // A null time sets null text, which clears any timestamp left from a recycled row.
            rhView.findViewById<TextView>(ViewIds.txtRequestTime).text = request.time?.let { formatTimestamp(it) }
        }
    }

    /**
     * The footer is appended at the end and isLoading becomes true, which blocks the scroll
     * trigger. It should be added once per load, since removeLoadingFooter removes a single entry.
     */
    fun addLoadingFooter() {
        isLoading = true
        requests.add(null)
        notifyItemInserted(requests.size - 1)
    }

    /**
     * This assumes the footer is still the last entry, so new items must be appended only after
     * calling this. For example, with 10 requests plus the footer (size 11), index 10 is removed.
     * The size becomes 10, which is then the removed position passed to notifyItemRemoved.
     */
    fun removeLoadingFooter() {
        if (isLoading) {
            requests.removeAt(requests.size - 1)
            notifyItemRemoved(requests.size)
        }
        isLoading = false
    }

    /**
     * onScrolled fires repeatedly. Without the isLoading guard, one scroll to the bottom could
     * request the same page several times.
     */
    init {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager)
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val totalItemCount = layoutManager.itemCount
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                    // The trigger fires when the last visible position is the final item. For
                    // example, itemCount 20 and last visible 19 gives 20 <= 20, which triggers. An
                    // empty list never triggers.
                    if (!isEndReached && totalItemCount > 0 && !isLoading &&
                        totalItemCount <= (lastVisibleItemPosition + 1)
                    ) {
                        onLoadMoreListener(page)
                    }
                }
            })
    }

    /**
     * Only the id of the argument is used. The row rebinds from the entry already stored in
     * requests, so that entry must be the one that was updated.
     */
    fun updateRequest(walletRequest: WalletRequest) {
        val idx = requests.indexOfFirst { it?.id == walletRequest.id }
        notifyItemChanged(idx)
    }

    /**
     * This does not notify the adapter. Rows already on screen keep the old code until they are
     * rebound.
     */
    fun updateCurrencyCode(currencyCode: String) {
        this.currencyCode = currencyCode
    }
}
