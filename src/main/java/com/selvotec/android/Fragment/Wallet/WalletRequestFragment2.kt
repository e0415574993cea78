/*
 * Hosts two WalletRequestFragment lists, sent and received, in one container and switches between
 * them with two radio buttons by hiding one child and showing the other. Both children are added
 * once under tags, so after a recreate the restored ones are reused. The callback from
 * setOnRequestSelected is copied into both children in onActivityCreated, so it has to be set
 * before then. Received is the selected tab on start.
 */
package com.selvotec.android.Fragment.Wallet

import com.selvotec.android.ViewIds.Id
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.selvotec.android.Model.RequestType
import com.selvotec.android.Model.WalletRequest
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment

class WalletRequestFragment2 : BaseFragment() {

    private var sentFragment = WalletRequestFragment.newInstance(RequestType.sent)
    private var receivedFragment = WalletRequestFragment.newInstance(RequestType.received)
    /**
     * Held here and passed to the children; null leaves them with no callback.
     */
    private var onRequestSelected: ((WalletRequest) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_fragment__wallet_request, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setupRadioButtons()
        // Posted to a later main-thread pass; checking the button fires the listener from
        // setupRadioButtons, which tints the buttons and shows the received list.
        view?.post {
            view?.findViewById<RadioButton>(Id.btnrequestreceived)?.apply { isChecked = true }
        }

        // After a recreate the children restored under their tags are the ones shown, so they
        // replace the new instances made as fields.
        (childFragmentManager.findFragmentByTag("sent") as WalletRequestFragment?)?.let { sentFragment = it }
        (childFragmentManager.findFragmentByTag("received") as WalletRequestFragment?)?.let { receivedFragment = it }

        sentFragment.actionCallback = onRequestSelected
        receivedFragment.actionCallback = onRequestSelected

        // Restored children are already added, so they are not added a second time.
        if (!receivedFragment.isAdded && !sentFragment.isAdded) {
            // Received is added visible and sent hidden, matching the received button checked
            // above.
            childFragmentManager
                .beginTransaction()
                .add(R.id.walletRequestFragmentContainer, receivedFragment, "received")
                .add(R.id.walletRequestFragmentContainer, sentFragment, "sent")
                .hide(sentFragment)
                .commit()
        }
    }

    /**
     * Each listener acts only when its button becomes checked, so the unchecking of the other
     * button does nothing; the checked button's icons turn white and the other's turn magenta.
     */
    private fun setupRadioButtons() {
        view?.findViewById<RadioButton>(Id.btnrequestreceived)
            ?.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {

                    requireView().findViewById<RadioButton>(Id.btnrequestsent).apply {
                        tintButtonDrawables(this, R.color.colorMagentaText)
                    }
                    requireView().findViewById<RadioButton>(Id.btnrequestreceived).apply {
                        tintButtonDrawables(this, R.color.white)
                    }

                    childFragmentManager
                        .beginTransaction()
                        .hide(sentFragment)
                        .show(receivedFragment)
                        .commit()
                }
            }

        view?.findViewById<RadioButton>(Id.btnrequestsent)
            ?.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {

                    requireView().findViewById<RadioButton>(Id.btnrequestsent).apply {
                        tintButtonDrawables(this, R.color.white)
                    }
                    requireView().findViewById<RadioButton>(Id.btnrequestreceived).apply {
                        tintButtonDrawables(this, R.color.colorMagentaText)
                    }

                    childFragmentManager
                        .beginTransaction()
                        .hide(receivedFragment)
                        .show(sentFragment)
                        .commit()
                }
            }
    }

    /**
     * Every non-null compound drawable of the button gets the color with SRC_IN, which keeps the
     * icon shape and replaces its color; empty drawable slots are skipped.
     */
    private fun tintButtonDrawables(button: Button, @ColorRes id: Int) {
        button.compoundDrawables.forEach {
            it?.apply {
                @ColorInt val color = ContextCompat.getColor(baseActivity, id)
                colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    /**
     * A callback set after onActivityCreated is stored but does not reach the children already set
     * up.
     */
    fun setOnRequestSelected(callback: ((WalletRequest) -> Unit)?) {
        onRequestSelected = callback
    }
}
