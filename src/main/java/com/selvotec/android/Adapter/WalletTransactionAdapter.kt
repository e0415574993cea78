/*
 * Shows a wallet's transactions in a RecyclerView, with a loading row at the end and a request for
 * more rows once the user scrolls to the bottom. The shared transactions list holds nullable
 * entries, where a null entry is the loading footer and every other entry is bound as a
 * transaction card. The scroll listener added in init calls listener.onDone when the last row is
 * visible, and neither loading nor a footer is active. showFooter, appendTransactions and
 * hideFooter then change the same list in place, each with a matching notify call. Card, post link
 * and username clicks open other activities.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds.Id
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Activity.Account.PostDetailActivity
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.Wallet.TransactionDetailsActivity
import com.selvotec.android.Constants.Callback
import com.selvotec.android.Model.TransactionSubType
import com.selvotec.android.Model.TransactionType
import com.selvotec.android.Model.WalletTransactionAuthModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.formatTimestamp
import com.selvotec.android.utils.parseHtml

/**
 * recyclerView is only used in init to attach the scroll listener, and when listener is null
 * scrolling to the end requests nothing.
 */
class WalletTransactionAdapter(
    private val recyclerView: RecyclerView,
    private val activity: BaseActivity,
    var listener: Callback?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Written into each bound row and passed to the details screen as "currency_code"; assigning
     * it does not notify, so rows already on screen keep the old code until they are bound again.
     */
    var currencyCode: String = "ITD"

    ////////////// LOADING SETTINGS
    private var footerShown = false
    /**
     * Only read by the scroll listener and never set in this class, so the owner must set it while
     * a load runs to stop repeated onDone calls.
     */
    var isLoading = false
    var transactions = mutableListOf<WalletTransactionAuthModel.Transaction?>()
        set(value) {
            // Replacing the list refreshes every row but leaves footerShown as it was; mutating
            // the returned list directly needs its own notify calls.
            field = value
            notifyDataSetChanged()
        }

    /**
     * A null entry is the loading footer and gets type 0; every real transaction gets type 1.
     */
    override fun getItemViewType(position: Int): Int = if (transactions[position] == null) 0 else 1

    /**
     * getItemViewType only produces 0 or 1, so the else branch is unreachable as long as that
     * mapping stays.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        0 -> LoadingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false))
        1 -> TransactionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_wallet_transaction, parent, false))
        else -> throw IllegalArgumentException("Unknown Type")
    }

    /**
     * The flag is set even when a null is already present, and at most one null is added, always
     * at the end: with 20 rows the null lands at index 20 and notifyItemInserted(20) is sent.
     */
    fun showFooter() {
        footerShown = true

        if (!transactions.contains(null)) {
            transactions.add(null)
            notifyItemInserted(transactions.size - 1)
        }
    }

    /**
     * Removes every null, then reports the removal at the new size, which is the footer's old
     * index only when the footer was the last row. With 21 entries and the footer at 20, size
     * becomes 20 and position 20 is removed. This means hideFooter should run before new rows are
     * appended.
     */
    fun hideFooter() {
        if (footerShown) {
            transactions.removeAll { item -> item == null }
            notifyItemRemoved(transactions.size)
        }

        footerShown = false
    }

    /**
     * Holders are recycled, so every visibility and text set below must be set on each bind, or a
     * row keeps values from a previous transaction; loading holders need no binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val transaction = transactions[position]

        when (holder) {
            is TransactionViewHolder -> if (transaction != null) {

                // These when expressions cover every constant of both enums, so a new
                // TransactionType or TransactionSubType fails to compile here until it gets a
                // label. Only onChain equal to "0" gives the Off Chain text; any other value, null
                // included, reads On Chain.
                val name = when (transaction.type) {
                    TransactionType.send -> when (transaction.transaction_type) {
                        TransactionSubType.D -> if (transaction.onChain == "0") "Sent (Off Chain)" else "Sent (On Chain)"
                        TransactionSubType.C -> if (transaction.onChain == "0") "Received (Off Chain)" else "Received (On Chain)"
                    }
                    TransactionType.bid -> when (transaction.transaction_type) {
                        // Any referenceType other than "post", null included, is labelled as a
                        // hashtag.
                        TransactionSubType.D -> when (transaction.referenceType) {
                            "post" -> "Post Purchased"
                            else -> "Hashtag Purchased"
                        }
                        TransactionSubType.C -> when (transaction.referenceType) {
                            "post" -> "Post Sold"
                            else -> "Hashtag Sold"
                        }
                    }
                    TransactionType.referral -> "Invitation Bonus"
                    TransactionType.earnings -> "ITD Earnings"
                    TransactionType.ftueEarnings -> "Task Bonus"
                    TransactionType.postCharge -> "Additional Post Charges"
                    TransactionType.transfer -> when (transaction.transaction_type) {
                        TransactionSubType.D -> "Sent to Exchange"
                        TransactionSubType.C -> "Received from Exchange"
                    }
                    TransactionType.deposit -> "USDC Purchased"
                    TransactionType.withdraw -> "USDC Redeemed"
                }

                // Only send, bid, transfer, earnings, deposit and withdraw get a detail line;
                // referral, ftueEarnings and postCharge show an empty string.
                val detail = when (transaction.type) {
                    TransactionType.send, TransactionType.bid, TransactionType.transfer -> "@" + transaction.receiverUsername
                    TransactionType.earnings -> "1 Credit = ${formatNumberTwoToFourDecimals(transaction.credit.toDouble())} ${activity.getString(R.string.itd)}"
                    TransactionType.deposit, TransactionType.withdraw -> "Payment Method: ${transaction.paymentMethod}"
                    else -> ""
                }

                holder.itemView.apply {
                    findViewById<TextView>(Id.tvTransactionDate).text = formatTimestamp(transaction.time)
                    findViewById<TextView>(Id.tvTransaction).text = name

                    findViewById<TextView>(Id.tvTransactionMetaDetail).apply {
                        text = detail
                        // Set again on each bind, replacing the previous listener, so the click
                        // uses this bind's transaction. Only send and bid with a referenceType
                        // other than "hashtag" open a profile, with the username prefixed by "@"
                        // as the user id.
                        setOnClickListener {
                            when (transaction.type) {
                                TransactionType.send, TransactionType.bid -> {
                                    if (transaction.referenceType != "hashtag") {
                                        BottomNavigationActivity.isPinPromptEnabled = true
                                        val intent = Intent(activity, PublicProfileActivity::class.java)
                                        intent.putExtra("target_user_id", "@${transaction.receiverUsername}")
                                        activity.startActivity(intent)
                                    }
                                }
                                else -> {}
                            }
                        }
                    }

                    // Each type group hides the price, fees and net labels; they differ only in
                    // whether the post link row is shown.
                    when (transaction.type) {
                        TransactionType.send, TransactionType.ftueEarnings, TransactionType.earnings,
                        TransactionType.withdraw, TransactionType.deposit, TransactionType.referral -> {
                            findViewById<TextView>(Id.tvTransactionPriceLabel).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionNetAmountLabel).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionFeesLabel).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionFees).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionPrice).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionPostID).visibility = GONE
                        }
                        TransactionType.bid, TransactionType.transfer -> {
                            findViewById<TextView>(Id.tvTransactionAmount).visibility = VISIBLE
                            findViewById<TextView>(Id.tvTransactionNetAmountLabel).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionFeesLabel).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionPriceLabel).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionFees).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionPrice).visibility = GONE
                            // The View Post link appears for bid and transfer only when the
                            // reference is a post, but always for postCharge below.
                            findViewById<TextView>(Id.tvTransactionPostID).visibility = if (transaction.referenceType == "post") VISIBLE else GONE
                            findViewById<TextView>(Id.tvTransactionPostID).text = parseHtml("<u>View Post</u>")
                        }
                        TransactionType.postCharge -> {
                            findViewById<TextView>(Id.tvTransactionPriceLabel).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionNetAmountLabel).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionFeesLabel).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionFees).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionPrice).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionPostID).visibility = VISIBLE
                            findViewById<TextView>(Id.tvTransactionPostID).text = parseHtml("<u>View Post</u>")
                        }
                    }

                    findViewById<TextView>(Id.tempITD).text = currencyCode

                    // bid, transfer, withdraw and deposit show the bare amount with no sign. Other
                    // types add a sign and fold in fees: with amount 10 and receiverFees 0.5 a C
                    // row shows "+" with 9.5, and with senderFees 0.5 a D row shows "-" with 10.5.
                    when (transaction.type) {
                        TransactionType.bid, TransactionType.transfer, TransactionType.withdraw, TransactionType.deposit -> when (transaction.transaction_type) {
                            TransactionSubType.C, TransactionSubType.D -> findViewById<TextView>(Id.tvTransactionAmount).text =
                                formatNumberTwoToFourDecimals(transaction.amount).toString()
                        }
                        else -> findViewById<TextView>(Id.tvTransactionAmount).text = when (transaction.transaction_type) {
                            TransactionSubType.C -> "+" + formatNumberTwoToFourDecimals(transaction.amount - transaction.receiverFees.toDouble())
                            TransactionSubType.D -> "-" + formatNumberTwoToFourDecimals(transaction.amount + transaction.senderFees.toDouble())
                        }
                    }

                    // Transaction Confirmation

                    val seekBar = findViewById<SeekBar>(Id.seekBarTransactionStatus)
                    // The bar only displays the status, so touches are swallowed
                    seekBar.setOnTouchListener { _, _ -> true }

                    // INVISIBLE rather than GONE keeps the bar's space in the layout, so rows of
                    // every type keep the same shape.
                    seekBar.visibility = when (transaction.type) {
                        TransactionType.send, TransactionType.withdraw, TransactionType.deposit -> VISIBLE
                        TransactionType.bid, TransactionType.transfer, TransactionType.ftueEarnings,
                        TransactionType.earnings, TransactionType.referral, TransactionType.postCharge -> View.INVISIBLE
                    }

                    // Colour comes from the status text in name. Pending states are yellow; final
                    // states, "Rejected" included, are green for C and red for D; any other
                    // status, null included, is red.
                    findViewById<CardView>(Id.cardTransaction).setCardBackgroundColor(ContextCompat.getColor(context, when (transaction.name) {
                        "Un-Confirmed", "Paypal Pending", "Pending" -> R.color.colorYellow
                        "Confirmed", "Completed", "Approved", "Rejected" -> when (transaction.transaction_type) {
                            TransactionSubType.C -> R.color.colorGreen
                            TransactionSubType.D -> R.color.colorRed
                        }
                        else -> R.color.colorRed
                    }))

                    // Confirmation widgets and seekbar progress are set only for send, withdraw
                    // and deposit. Any other status string for those types hides the status labels
                    // and resets the progress.
                    when (transaction.type) {
                        // Confirmed or completed fills the bar to 100; pending empties it and
                        // shows the confirmation and pending labels.
                        TransactionType.send, TransactionType.withdraw, TransactionType.deposit -> when (transaction.name) {
                            "Confirmed", "Completed" -> {
                                findViewById<TextView>(Id.tvTransactionConfirmed).visibility = VISIBLE
                                findViewById<TextView>(Id.tvTransactionConfirmation).visibility = GONE
                                findViewById<TextView>(Id.tvTransactionPending).visibility = GONE
                                seekBar.progress = 100
                            }
                            "Un-Confirmed", "Paypal Pending", "Pending" -> {
                                findViewById<TextView>(Id.tvTransactionConfirmed).visibility = GONE
                                findViewById<TextView>(Id.tvTransactionConfirmation).visibility = VISIBLE
                                findViewById<TextView>(Id.tvTransactionPending).visibility = VISIBLE
                                seekBar.progress = 0
                            }
                            else -> {
                                findViewById<TextView>(Id.tvTransactionConfirmed).visibility = GONE
                                findViewById<TextView>(Id.tvTransactionConfirmation).visibility = GONE
                                findViewById<TextView>(Id.tvTransactionPending).visibility = GONE
                                seekBar.progress = 0
                            }
                        }
                        // These types have an invisible bar, so its progress is left untouched and
                        // only the three status labels are hidden.
                        TransactionType.bid, TransactionType.transfer, TransactionType.ftueEarnings,
                        TransactionType.earnings, TransactionType.referral, TransactionType.postCharge -> {
                            findViewById<TextView>(Id.tvTransactionConfirmation).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionConfirmed).visibility = GONE
                            findViewById<TextView>(Id.tvTransactionPending).visibility = GONE
                        }
                    }
                }
            }
        }
    }

    /**
     * Includes the footer entry while it is shown.
     */
    override fun getItemCount(): Int = transactions.size

    inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Click listeners are attached once per holder, so they read the row through adapterPosition
     * at click time rather than keeping a transaction from a bind.
     */
    inner class TransactionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.findViewById<TextView>(Id.tvTransactionPostID).setOnClickListener {
                // NO_POSITION means the row is being removed or rebound, so the click is dropped
                // rather than indexing the list with -1.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener

                // A null reference is passed as an empty post id.
                BottomNavigationActivity.isPinPromptEnabled = true
                activity.startActivity(PostDetailActivity.newIntentWithPostId(activity, transactions[adapterPosition]?.reference
                    ?: ""))
            }

            // The card click sets isPinPromptEnabled to false, while the profile and post links
            // set it to true.
            view.findViewById<CardView>(Id.cardTransaction).setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                BottomNavigationActivity.isPinPromptEnabled = false
                activity.startActivity(Intent(activity, TransactionDetailsActivity::class.java)
                    .putExtra("transactionID", transactions[adapterPosition]?.transaction_id)
                    .putExtra("currency_code", currencyCode))
            }
        }
    }

    /**
     * The parameter shadows the property, hence this.transactions. Appending 10 rows to 20
     * notifies the range starting at 20 with count 10; an empty list notifies a zero-length range.
     */
    fun appendTransactions(transactions: List<WalletTransactionAuthModel.Transaction>) {
        val lastPosition = this.transactions.size
        this.transactions.addAll(transactions)
        notifyItemRangeInserted(lastPosition, transactions.size)
    }

    /**
     * The listener is only added if the RecyclerView already has a LinearLayoutManager when the
     * adapter is built; set afterwards, no more rows are ever requested.
     */
    init {

        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {

            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // itemCount counts the footer entry too, since it is taken from the layout
                    // manager.
                    val total = layoutManager.itemCount
                    val last = layoutManager.findLastVisibleItemPosition()

                    Log.d("Data", "last: $last and total: $total and dx: $dx and dy: $dy")

                    // Runs on every scroll callback, including those that follow layout changes
                    // with dx and dy of 0. With total 21 and last visible 20, 20 + 1 >= 21 fires
                    // onDone, and it fires again on each event until isLoading or the footer is
                    // set.
                    if (!isLoading && total > 0 && last + 1 >= total && !footerShown) listener?.onDone()
                }
            })
        }
    }

    companion object
}
