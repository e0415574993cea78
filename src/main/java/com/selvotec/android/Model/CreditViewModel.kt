/*
 * Exposes MutableLiveData holders for earned credit, pending interaction data, available balance
 * and ITDWallet, for observers to watch.
 */
package com.selvotec.android.Model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class CreditViewModel : ViewModel() {
    var CreditEarn = MutableLiveData<Long>()
    val pendingInteractionData = MutableLiveData<CheckBalanceResponse>()
    val AvailableBalance = MutableLiveData<PlaceBidModel.original.BidPlaced>()
    val ITDWallet = MutableLiveData<Int>()
}
