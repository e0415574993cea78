/*
 * A full-screen dialog that lets the user pick a date range and a set of transaction categories,
 * then hands the result to a callback. Nine checkboxes form a tree: one box for everything, two
 * group boxes, and three sub-boxes under each group. As boxes change, onCheckedChanged keeps
 * parents and children in step. The apply button turns the checked boxes and the two date fields
 * into the shared filterData object, sets a short summary label, passes that object to
 * filterListener and dismisses. Wiring happens in setupViews, which runs from onActivityCreated
 * once the view and dialog exist.
 */
package com.selvotec.android.Fragment.Wallet

import com.selvotec.android.ViewIds
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment

import com.selvotec.android.Constants.DimensionUtils
import com.selvotec.android.Model.TransactionFilterType
import com.selvotec.android.R
import com.selvotec.android.utils.getCurrentDate
import com.selvotec.android.utils.getDateTenYearsAgo
import com.selvotec.android.utils.showDatePicker

/**
 * Registered as the change listener of all nine checkboxes. Every toggle goes through
 * onCheckedChanged, including toggles this class makes itself while a box's listener is attached.
 */
class WalletTransactionFilterDialog : DialogFragment(),
    CompoundButton.OnCheckedChangeListener {
    /**
     * A single instance that applyFilters and resetFilters mutate and that is handed to the
     * listener as is, so the caller gets this same object on every apply. It starts with a range
     * from ten years ago to today and the all type.
     */
    private val filterData =
        WalletTransactionFragment.FilterData(
            getDateTenYearsAgo(),
            getCurrentDate(),
            listOf(TransactionFilterType.all)
        )

    /**
     * Only inflates the layout; views are looked up later through requireView() once this view is
     * set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_exchange_transaction_filter, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so requireView() and dialog are both usable inside setupViews.
        setupViews()
    }

    private fun setupViews() {
        // Cancelling this way closes the dialog without calling applyFilters, so filterListener is
        // not invoked and filterData keeps its previous values.
        isCancelable = true

        // A transparent window background and a match-parent window size let the inflated layout,
        // not the dialog frame, decide what is visible.
        if (dialog != null && dialog!!.window != null)
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if(dialog != null && dialog!!.window != null)
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Elevation is set in code from a dimension resource converted to pixels for the current
        // activity.
        ViewCompat.setElevation(requireView().findViewById<CardView>(ViewIds.Id.card_transaction),
            DimensionUtils.dimenResToPixels(R.dimen._2sdp,activity))

        (dialog!!.findViewById<View>(R.id.appbar_filter) as Toolbar).title = "Transaction Filter"
        (dialog!!.findViewById<View>(R.id.appbar_filter) as Toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            // The toolbar's navigation icon closes the dialog without applying anything.
            override fun onClick(view: View) {
                dismiss()
            }
        })

        // Fields are prefilled from filterData's dates, which on first show span ten years ago to
        // today.
        requireView().findViewById<EditText>(ViewIds.Id.etTransactionFilterFromDate).setText(filterData.fromDate)
        requireView().findViewById<EditText>(ViewIds.Id.etTransactionFilterToDate).setText(filterData.toDate)

        // Each date field opens a picker when tapped; applyFilters later reads the dates only from
        // the fields' text.
        requireView().findViewById<EditText>(ViewIds.Id.etTransactionFilterFromDate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val editText = requireView().findViewById<EditText>(ViewIds.Id.etTransactionFilterFromDate) as EditText
                showDatePicker(editText, childFragmentManager)
            }
        })
        requireView().findViewById<EditText>(ViewIds.Id.etTransactionFilterToDate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val editText = requireView().findViewById<EditText>(ViewIds.Id.etTransactionFilterToDate) as EditText
                showDatePicker(editText, childFragmentManager)
            }
        })

        // Every box shares this instance as listener, and the hierarchy among them lives entirely
        // in onCheckedChanged.
        requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransaction).setOnCheckedChangeListener(this)
        requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSend).setOnCheckedChangeListener(this)
        requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSendOnChine).setOnCheckedChangeListener(this)
        requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSendOffChine).setOnCheckedChangeListener(this)
        requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionReciv).setOnCheckedChangeListener(this)
        requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionRecivOffChin).setOnCheckedChangeListener(this)
        requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionRecivOnChin).setOnCheckedChangeListener(this)
        requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionBought).setOnCheckedChangeListener(this)
        requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSold).setOnCheckedChangeListener(this)

        // This button resets the selection and dates but leaves the dialog open.
        requireView().findViewById<Button>(ViewIds.Id.btn_diadash_transcancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                resetFilters()
            }
        })

        requireView().findViewById<Button>(ViewIds.Id.btn_apply).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                applyFilters()
            }
        })

    }

    /**
     * Keeps the tree consistent: a parent box pushes its state down to its children, and a child
     * sets its parent to the AND of its siblings. Setting isChecked on a box whose listener is
     * attached re-enters this method. That is how the all box's cascade passes through each group
     * box to its sub-boxes.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

        // For any box other than all, the all box's listener is detached. Forcing all off below
        // then does not cascade and uncheck every other selection.
        if(buttonView == null || buttonView.id != R.id.checkbox_allTransaction){
            requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransaction).setOnCheckedChangeListener(null)
        }


        // Any uncheck means not everything is selected, so all goes off. Example: with everything
        // checked, unchecking Sold clears all silently and turns Reciv off, while the other six
        // boxes stay checked.
        if(!isChecked){
            requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransaction).isChecked = isChecked
        }

        // Reattached here, so the final recomputation of all below runs with its listener live.
        // When that flips all to true, the method re-enters with the all id and sets the other
        // eight true, which they already are.
        requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransaction).setOnCheckedChangeListener(this)

        // Group boxes are recomputed with their listener detached so the update does not cascade back to their children.
        when (buttonView?.id) {
            // Sets the eight other boxes to match. Each one whose state actually changes re-enters
            // this method, so the group branches then push the same state to their sub-boxes
            // again.
            R.id.checkbox_allTransaction -> {
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSend).isChecked = isChecked
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSendOnChine).isChecked = isChecked
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSendOffChine).isChecked = isChecked
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionReciv).isChecked = isChecked
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionRecivOnChin).isChecked = isChecked
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionRecivOffChin).isChecked = isChecked
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionBought).isChecked = isChecked
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSold).isChecked = isChecked
            }
            // The Send group box drives its three sub-boxes, and Bought is counted in this group.
            R.id.checkbox_allTransactionSend -> {
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSendOnChine).isChecked = isChecked
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSendOffChine).isChecked = isChecked
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionBought).isChecked = isChecked
            }
            // Example: checking Bought while both Send sub-boxes are already checked makes the AND
            // true, so Send turns on without re-running its own branch.
            R.id.checkbox_allTransactionSendOnChine, R.id.checkbox_allTransactionSendOffChine, R.id.checkbox_allTransactionBought -> {
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSend).setOnCheckedChangeListener(null)
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSend).isChecked = requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSendOnChine).isChecked && requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSendOffChine).isChecked && requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionBought).isChecked
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSend).setOnCheckedChangeListener(this)
            }
            // The Receive group box drives its three sub-boxes, with Sold counted in this group.
            R.id.checkbox_allTransactionReciv -> {
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionRecivOffChin).isChecked = isChecked
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionRecivOnChin).isChecked = isChecked
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSold).isChecked = isChecked
            }
            R.id.checkbox_allTransactionRecivOffChin, R.id.checkbox_allTransactionRecivOnChin, R.id.checkbox_allTransactionSold -> {
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionReciv).setOnCheckedChangeListener(null)
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionReciv).isChecked = requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionRecivOnChin).isChecked && requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionRecivOffChin).isChecked && requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSold).isChecked
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionReciv).setOnCheckedChangeListener(this)
            }
        }
        // all is on only when all eight other boxes are on. A null buttonView matches no branch
        // but still reaches this recomputation.
        requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransaction).isChecked = requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSend).isChecked && requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSendOnChine).isChecked && requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSendOffChine).isChecked && requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionReciv).isChecked && requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionRecivOnChin).isChecked && requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionRecivOffChin).isChecked && requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionBought).isChecked && requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSold).isChecked
    }

    /**
     * Method to reset the filter to its initial state.
     */
    fun resetFilters() {
        // Only the label and types are cleared here; fromDate and toDate in filterData keep their
        // last applied values until the next apply.
        filterData.filterText = ""
        filterData.transactionFilterTypes = listOf(TransactionFilterType.all)
        // Views are touched only while the dialog is showing; otherwise only filterData changes.
        // Each uncheck fires onCheckedChanged, which leaves every box off. A later apply with
        // nothing checked then falls back to the all type.
        when(dialog?.isShowing){
            true -> {
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransaction).isChecked = false
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSend).isChecked = false
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSendOnChine).isChecked = false
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSendOffChine).isChecked = false
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionReciv).isChecked = false
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionRecivOnChin).isChecked = false
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionRecivOffChin).isChecked = false
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionBought).isChecked = false
                requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSold).isChecked = false
                requireView().findViewById<EditText>(ViewIds.Id.etTransactionFilterFromDate).setText(getDateTenYearsAgo())
                requireView().findViewById<EditText>(ViewIds.Id.etTransactionFilterToDate).setText(getCurrentDate())
            }
            else -> {}
        }
    }

    /**
     * Builds the type list from the most general checked box downward. all wins outright;
     * otherwise a checked group box adds its three types, and only an unchecked group looks at its
     * own sub-boxes.
     */
    private fun applyFilters(){
        // Dates are passed on as the fields' raw text, without parsing.
        val fromDate = (requireView().findViewById<EditText>(ViewIds.Id.etTransactionFilterFromDate) as EditText).text.toString()
        val toDate = (requireView().findViewById<EditText>(ViewIds.Id.etTransactionFilterToDate) as EditText).text.toString()
        val transactionFilterTypes = mutableListOf<TransactionFilterType>()
        if(requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransaction).isChecked){
            transactionFilterTypes.add(TransactionFilterType.all)
        } else {
            // The group box alone decides these three types, whatever its sub-boxes show.
            if(requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSend).isChecked){
                transactionFilterTypes.add(TransactionFilterType.exchange_sent)
                transactionFilterTypes.add(TransactionFilterType.off_chain_sent)
                transactionFilterTypes.add(TransactionFilterType.deposit)
            } else {
                if(requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSendOnChine).isChecked){
                    transactionFilterTypes.add(TransactionFilterType.exchange_sent)
                }
                if(requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSendOffChine).isChecked){
                    transactionFilterTypes.add(TransactionFilterType.off_chain_sent)
                }
                if(requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionBought).isChecked){
                    transactionFilterTypes.add(TransactionFilterType.deposit)
                }
            }
            if(requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionReciv).isChecked){
                transactionFilterTypes.add(TransactionFilterType.exchange_receive)
                transactionFilterTypes.add(TransactionFilterType.off_chain_receive)
                transactionFilterTypes.add(TransactionFilterType.withdraw)
            } else {
                // Off-chain is added before exchange here. That order decides the summary label
                // when the list starts with these receive types.
                if(requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionRecivOffChin).isChecked){
                    transactionFilterTypes.add(TransactionFilterType.off_chain_receive)
                }
                if(requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionRecivOnChin).isChecked){
                    transactionFilterTypes.add(TransactionFilterType.exchange_receive)
                }
                if(requireView().findViewById<CheckBox>(ViewIds.Id.checkbox_allTransactionSold).isChecked){
                    transactionFilterTypes.add(TransactionFilterType.withdraw)
                }
            }
        }
        filterData.fromDate = fromDate
        filterData.toDate = toDate
        // Each type can be added at most once by the branches above, and toSet keeps insertion
        // order, so the first element still matches the label.
        if(transactionFilterTypes.size > 0){
            filterData.transactionFilterTypes = transactionFilterTypes.toSet().toMutableList()
            // The label is the first type's text plus a count of the rest. Example: with
            // SendOnChine and Sold checked, the list is [exchange_sent, withdraw] and the label is
            // "Sent to Exchange +1". A checked Send group alone gives three types and "Sent to
            // Exchange +2".
            filterData.filterText = filterLabels[transactionFilterTypes[0]] ?: ""
            if(transactionFilterTypes.size >= 2){
                filterData.filterText += " +${transactionFilterTypes.size - 1}"
            }
        } else {
            // Nothing checked is treated the same as all, with an empty label.
            filterData.filterText = ""
            filterData.transactionFilterTypes = listOf(TransactionFilterType.all)
        }
        // The listener receives the shared filterData object. If no listener is set, the dialog
        // still closes and the result is dropped.
        filterListener?.invoke(filterData)
        dismiss()
    }

    /**
     * Set by the caller; it is invoked once on each apply and never on cancel or dismiss.
     */
    var filterListener: ((filterData: WalletTransactionFragment.FilterData) -> Unit)? = null


    companion object {
        /**
         * Display text for the summary label. A type missing from this map produces an empty
         * label.
         */
        private val filterLabels: HashMap<TransactionFilterType, String> = hashMapOf(
            Pair(TransactionFilterType.all, "All Transaction"),
            Pair(TransactionFilterType.exchange_sent, "Sent to Exchange"),
            Pair(TransactionFilterType.off_chain_sent, "Sent (Off-Chain)"),
            Pair(TransactionFilterType.deposit, "USDC Bought"),
            Pair(TransactionFilterType.exchange_receive, "Received From Exchange"),
            Pair(TransactionFilterType.off_chain_receive, "Received (Off chain)"),
            Pair(TransactionFilterType.withdraw, "USDC Sold")
        )
    }

    /**
     * Supplies the style used for this dialog's window.
     */
    override fun getTheme(): Int {
        return R.style.Theme_AppCompat_Light_Dialog_Alert

    }
    /**
     * Adds nothing beyond the base class behaviour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
