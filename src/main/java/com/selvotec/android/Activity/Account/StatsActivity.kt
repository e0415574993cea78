package com.selvotec.android.Activity.Account

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Fragment.Trade.TopTradeFragment
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity

class StatsActivity : BaseActivity(),View.OnClickListener {

    /**
     * Both fragments are taken from the fragment manager when restored, else created, with 0 for
     * posts and 1 for hashtags.
     */
    private val postFragment by lazy {
        supportFragmentManager.findFragmentByTag("Post") as? TopTradeFragment ?: TopTradeFragment(0) }
    private val hashtagFragment by lazy {
        supportFragmentManager.findFragmentByTag("Hashtag") as? TopTradeFragment ?: TopTradeFragment(1) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_stats)
        setupToolbar()
        configureActionBar()
        title = "Brightfeed Stats"


        // The post fragment is always added. The hashtag fragment is added hidden to the same
        // container only when the "isHashTag" preference is set, and then the tab header is shown.
        if (!postFragment.isAdded) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_fragment, postFragment, "Post").commit()
        }
        if (AppPreferences.getBoolean2(this, "isHashTag")) {
            findViewById<RadioGroup>(R.id.rg_header).visibility = View.VISIBLE

            if (!hashtagFragment.isAdded) {
                supportFragmentManager.beginTransaction()
                    .add(R.id.fl_fragment, hashtagFragment, "Hashtag").hide(hashtagFragment).commit()
            }
        }

        findViewById<RadioButton>(R.id.rb_post).setOnClickListener(this)
        findViewById<RadioButton>(R.id.rb_hashtag).setOnClickListener(this)


    }

    /**
     * The tabs switch by hiding one fragment and showing the other, so each keeps its state. If
     * the hashtag fragment was never added, hiding it does nothing useful.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rb_post -> {
                supportFragmentManager?.beginTransaction()?.hide(hashtagFragment)
                    ?.show(postFragment)?.commit()
            }
            R.id.rb_hashtag -> {

                supportFragmentManager?.beginTransaction()?.hide(postFragment)
                    ?.show(hashtagFragment)?.commit()
            }
        }
    }
}
