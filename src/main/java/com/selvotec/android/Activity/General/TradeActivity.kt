/*
 * Trade screen that sets its layout, toolbar and action bar in that order, then shows
 * TradeTabsFragment.
 */
package com.selvotec.android.Activity.General

import android.os.Bundle
import com.selvotec.android.Fragment.Trade.TradeTabsFragment
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity

class TradeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trade)
        setupToolbar()
        configureActionBar()
        // replace runs on every onCreate, including recreation, so any restored fragment is
        // swapped for a new one.
        supportFragmentManager.beginTransaction()
                .replace(R.id.trade_frame_layout, TradeTabsFragment())
                .commit()
    }
}
