/*
 * Shows account deactivation reasons as radio buttons where only one can be chosen; the choice is
 * tracked by reason id, not by position. Checking a reason records its id and whether it needs
 * extra text. It also points reasonEditText and explainError at that row's views, then rebinds
 * every row so all other buttons show unchecked. The extra-text box is visible only in the
 * selected row, and only when that reason's isExtraReasonRequired equals 1. The hosting screen
 * reads selectedReasonId, extraReasonRequired and the two view references.
 */
package com.selvotec.android.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.selvotec.android.Model.GetAccountDeactivation
import com.selvotec.android.R

import kotlinx.android.synthetic.main.item_deactivate_account_reason.view.*

class ReasonAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var deactivationReasons: MutableList<GetAccountDeactivation> = mutableListOf()
    // Starts at 0, so no row is checked until a tap unless some reason has id 0.
    var selectedReasonId: Int = 0
    // These point at the views of the row bound as the selected one, so the text read is the one typed.
    var reasonEditText: EditText? = null
    var explainError: TextView? = null
    // Set only when a row is checked, from that reason's isExtraReasonRequired == 1.
    var extraReasonRequired: Boolean = false
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.item_deactivate_account_reason,
            parent,
            false
        )
        return DeactivateReasonHolder(v)
    }

    override fun getItemCount(): Int = deactivationReasons.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val deactivationReason = deactivationReasons[position]
        holder.itemView.rbDeactivateReason.text = deactivationReason.reason
        // For example, if selectedReasonId is 5 and reason 5 has isExtraReasonRequired 1, its box
        // shows. Every other row, and reason 5 when its flag is 0, hides the box.
        holder.itemView.etReason.isVisible =
            deactivationReason.id == selectedReasonId && deactivationReason.isExtraReasonRequired == 1
        // Detach the listener so that setting the checked state below does not trigger it
        holder.itemView.rbDeactivateReason.setOnCheckedChangeListener(null)
        holder.itemView.rbDeactivateReason.isChecked =
            deactivationReason.id == selectedReasonId
        if (deactivationReason.id == selectedReasonId) {
            reasonEditText = holder.itemView.etReason
            explainError = holder.itemView.tvExplainError
        }
        // The listener is re-attached only after isChecked is set, so binding never counts as a
        // user selection. The holder itself is the listener.
        holder.itemView.rbDeactivateReason.setOnCheckedChangeListener(holder as DeactivateReasonHolder)
    }


    inner class DeactivateReasonHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), CompoundButton.OnCheckedChangeListener {
        init {
            // The listener is also attached here, and onBindViewHolder removes it and adds it back
            // around each bind.
            itemView.rbDeactivateReason.setOnCheckedChangeListener(this)
        }

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // Only a newly checked button acts here. Other rows are cleared by the rebind that
            // follows, which runs while their listeners are detached.
            if (isChecked) {
                // Clears any error shown earlier as soon as the user picks a reason.
                explainError?.visibility = View.GONE
                extraReasonRequired =
                    deactivationReasons[adapterPosition].isExtraReasonRequired == 1
                selectedReasonId = deactivationReasons[adapterPosition].id
                // The references are updated now, so they are valid before the rebind. The rebind
                // reassigns the same views when it binds this selected row.
                reasonEditText = itemView.etReason
                explainError = itemView.tvExplainError
                notifyDataSetChanged()
            }
        }
    }

}
