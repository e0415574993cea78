/*
 * Keeps trade-screen state in LiveData: the selected tab and a balance flag. Fee requests go to
 * the repository.
 */
package com.selvotec.android.Model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.selvotec.android.repository.TradeRepository

class TradesViewModel: ViewModel() {

    /**
     * Each call creates a new TradeRepository. The ViewModel keeps no repository between calls.
     */
    fun callTradeFeeAPI(): MutableLiveData<TradeFeeModel> {
        return TradeRepository().fetchTradeFee()
    }

    var TradeTabLiveData = MutableLiveData<TradeTabSwitch>()

    enum class TradeTabSwitch {
        Post,
        Hashtag
    }

    var checkBalanceViewmodel = MutableLiveData<Boolean>()

}
