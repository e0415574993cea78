/*
 * Drives a screen that moves ITD or USDC between two wallets. It loads both balances and the
 * transfer history from the exchange service, shows them in two labelled balance rows and a
 * RecyclerView, and posts a transfer once a PIN dialog succeeds. Three flags hold the state every
 * handler reads: decorRoot selects ITD (true) or USDC (false), and overlayNow or wallet2Selvotec,
 * for the active currency, says whether walletName1 is in the first row. The radio buttons,
 * spinner and switch icon only rewrite labels and flags. loadExchangeBalances and submitTransfer
 * read the same flags to decide which balance goes in which row and whether a transfer is a
 * deposit or a withdraw.
 */
package com.selvotec.android.Activity

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.selvotec.android.Adapter.ExchangeHistoryAdapter
import com.selvotec.android.Fragment.Wallet.WalletMainFragment
import com.selvotec.android.Fragment.changepin.MpinFragment
import com.selvotec.android.R
import com.selvotec.android.ViewIds.Id
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TradeITDActivity : BaseActivity() {

    /**
     * True while ITD is the active currency. showItdMode sets it and showUsdcMode clears it, and
     * every handler branches on it before looking at a direction flag.
     */
    var decorRoot=true
    /**
     * ITD direction. When true, walletName1 is in the first row, spinner index is 0 and
     * submitTransfer sends deposit. When false, the rows are swapped, the index is 1 and withdraw
     * is sent. It is only read while decorRoot is true.
     */
    var overlayNow=true
    /**
     * USDC counterpart of overlayNow, with the same true/false meaning. It is only read while
     * decorRoot is false.
     */
    var wallet2Selvotec=true
    /**
     * Formatted balance strings for the two wallets in each currency, filled by
     * loadExchangeBalances and submitTransfer. Until the first successful load they are null, and
     * setText then shows an empty label.
     */
    var selvotecItdBalance:String? = null
    var exchangeItdBalance:String? = null
    var selvotecUsdcBalance:String? = null
    var exchangeUsdcBalance:String? = null
    /**
     * Sizes of the ITD and USDC history lists from the last successful load. The start value 0
     * counts as no history, so the mode methods show the no-data label until a load reports
     * entries.
     */
    var mITDCountHis = 0
    var mUSDCCountHis = 0
    /**
     * One history adapter per currency. Both receive the same history object, and only the boolean
     * given at construction differs between them.
     */
    lateinit var transferITDAdapter: ExchangeHistoryAdapter
    lateinit var transferUSDCAdapter: ExchangeHistoryAdapter
    /**
     * Fixed texts: the wallet names and currency labels fill the two balance rows, deposit and
     * withdraw are the direction sent to transferWallet, and the symbols are sent as the currency
     * and as the list screen's currency_code.
     */
    private val walletName1 = "Lumora Wallet"
    private val walletName2 = "Exchange Wallet"
    private val currencyNameITD = "ITD Balance"
    private val currencyNameUSCD = "USD Balance"
    private val deposit = "deposit"
    private val withdraw = "withdraw"
    private val symbolITD = "ITD"
    private val symbolUSDC = "USDC"
    /**
     * Spinner entries. Index 0 means walletName1 first and index 1 the reverse, matching the true
     * and false values of overlayNow and wallet2Selvotec.
     */
    private val walletList=arrayOf("Lumora wallet to exchange wallet","Exchange wallet to Lumora wallet")


    /**
     * Taken from the launching Intent's flag extra and used only in onCreate to pick the opening
     * mode.
     */
    private var startsInItdMode = true


    /**
     * Builds the two adapters first because showItdMode and showUsdcMode use them. It then picks
     * the opening mode, starts the first balance load and wires every listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_itd_trade)
        setupToolbar()
        title="Transfer Internet Dollar"

        transferITDAdapter = ExchangeHistoryAdapter(this,true)
        transferUSDCAdapter= ExchangeHistoryAdapter(this,false)
        try
        {
            val i=intent
            // With no extras at all, the !! throws and the empty catch absorbs it, so neither mode
            // method runs here. With extras but no flag key, getBoolean yields false and the
            // screen opens in USDC mode.
            startsInItdMode = i.getExtras()!!.getBoolean("flag")

            if(startsInItdMode)
            {
                (getCachedView(Id.rb_itd) as RadioButton).isChecked=true
                (getCachedView(Id.rb_usdc) as RadioButton).isChecked=false
                showItdMode()
            }
            else
            {
                (getCachedView(Id.rb_itd) as RadioButton).isChecked=false
                (getCachedView(Id.rb_usdc) as RadioButton).isChecked=true
                showUsdcMode()
            }



        } catch (e: Exception)
        {

        }





        // The request completes asynchronously, after the listeners below are set. Its result
        // fills whichever mode is active at that moment.
        loadExchangeBalances() // load balances and fill adapters
        // The entry order must stay in step with walletList and with the position checks in
        // onItemSelected.
        var adapterwallet = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, walletList)
        (getCachedView(Id.spn_type) as Spinner).adapter=adapterwallet
        (getCachedView(Id.rv_exchange) as RecyclerView?)?.layoutManager = LinearLayoutManager(this)
        (getCachedView(Id.rv_exchange) as RecyclerView).setHasFixedSize(true)
        (getCachedView(Id.rv_exchange) as RecyclerView).isNestedScrollingEnabled=false
        (getCachedView(Id.rb_itd) as RadioButton).setOnClickListener {
            showItdMode()
        }
        (getCachedView(Id.rb_usdc) as RadioButton).setOnClickListener {
            showUsdcMode()
        }
        (getCachedView(Id.btn_transfer) as Button).setOnClickListener {
            // Only emptiness is checked. The raw text is passed unchanged to transferWallet after
            // the PIN is confirmed.
            val quantity=(getCachedView(Id.txt_quantity) as EditText).text
            if(quantity.isNotEmpty())
            {
                hideSoftInput()
                showTransferDialog()

            }
            else{
                showIndefiniteSnackbar("Please enter quantity")
            }

        }
        (getCachedView(Id.txt_see_all) as TextView).setOnClickListener {
            // The history screen receives ITD or USDC as currency_code, according to decorRoot at
            // the time of the tap.
            val aCode: String
            if(decorRoot){
                aCode=symbolITD
            }
            else{
                aCode=symbolUSDC
            }
            val intent = Intent(this, TradeITDListActivity::class.java).putExtra("currency_code",aCode)
            startActivity(intent)
        }

        (getCachedView(Id.spn_type) as Spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(arg0: AdapterView<*>) {

            }

            // Rewrites both rows for the active currency. Position 0 puts walletName1 and its
            // balance first, and any other position puts walletName2 first. It then stores the
            // matching direction flag, sets the spinner to the position just received and rotates
            // the switch icon.
            override fun onItemSelected(arg0: AdapterView<*>, arg1: View?, position: Int, id: Long) {
                if(decorRoot){
                    if (position == 0) {


                        (getCachedView(Id.lbl_first_wallet) as TextView).setText(walletName1)
                        (getCachedView(Id.lbl_first_currency) as TextView).setText(currencyNameITD)
                        (getCachedView(Id.lbl_second_wallet) as TextView).setText(walletName2)
                        (getCachedView(Id.lbl_second_currency) as TextView).setText(currencyNameITD)
                        (getCachedView(Id.lbl_first_bal) as TextView).setText(selvotecItdBalance)
                        (getCachedView(Id.lbl_second_bal) as TextView).setText(exchangeItdBalance)
                        // Marks walletName1 as first, so the next ITD transfer is sent as deposit.
                        overlayNow = true
                        (getCachedView(Id.spn_type) as Spinner).setSelection(0)
                        animateImage()
                    }
                    else {
                        (getCachedView(Id.lbl_first_wallet) as TextView).setText(walletName2)
                        (getCachedView(Id.lbl_first_currency) as TextView).setText(currencyNameITD)
                        (getCachedView(Id.lbl_second_wallet) as TextView).setText(walletName1)
                        (getCachedView(Id.lbl_second_currency) as TextView).setText(currencyNameITD)
                        (getCachedView(Id.lbl_first_bal) as TextView).setText(exchangeItdBalance)
                        (getCachedView(Id.lbl_second_bal) as TextView).setText(selvotecItdBalance)
                        // Marks walletName2 as first, so the next ITD transfer is sent as
                        // withdraw.
                        overlayNow = false
                        (getCachedView(Id.spn_type) as Spinner).setSelection(1)
                        animateImage()
                    }
                }else{
                    if (position == 0) {


                        (getCachedView(Id.lbl_first_wallet) as TextView).setText(walletName1)
                        (getCachedView(Id.lbl_first_currency) as TextView).setText(currencyNameUSCD)
                        (getCachedView(Id.lbl_second_wallet) as TextView).setText(walletName2)
                        (getCachedView(Id.lbl_second_currency) as TextView).setText(currencyNameUSCD)
                        (getCachedView(Id.lbl_first_bal) as TextView).setText(selvotecUsdcBalance)
                        (getCachedView(Id.lbl_second_bal) as TextView).setText(exchangeUsdcBalance)
                        // Same as the ITD case: the next USDC transfer is a deposit.
                        wallet2Selvotec = true
                        (getCachedView(Id.spn_type) as Spinner).setSelection(0)
                        animateImage()
                    }
                    else {
                        (getCachedView(Id.lbl_first_wallet) as TextView).setText(walletName2)
                        (getCachedView(Id.lbl_first_currency) as TextView).setText(currencyNameUSCD)
                        (getCachedView(Id.lbl_second_wallet) as TextView).setText(walletName1)
                        (getCachedView(Id.lbl_second_currency) as TextView).setText(currencyNameUSCD)
                        (getCachedView(Id.lbl_first_bal) as TextView).setText(exchangeUsdcBalance)
                        (getCachedView(Id.lbl_second_bal) as TextView).setText(selvotecUsdcBalance)
                        // The next USDC transfer is a withdraw.
                        wallet2Selvotec = false
                        (getCachedView(Id.spn_type) as Spinner).setSelection(1)
                        animateImage()
                    }
                }
            }


        }

        (getCachedView(Id.img_switch) as ImageView).setOnClickListener {
            // Flips the direction of the active currency only; the other currency's flag is
            // untouched.
            switchWallets()


        }

        (getCachedView(Id.swp_trade_itd) as SwipeRefreshLayout).setOnRefreshListener {
            // Pull-to-refresh repeats the full load. The refresh spinner is cleared as soon as the
            // request is subscribed.
            loadExchangeBalances()
        }
    }


    /**
     * Fetches both currencies' balances and histories in one request, running it on the io
     * scheduler and handling the result on the main thread. On errCode 200 it stores formatted
     * strings for all four balances, gives the history to both adapters and records the two list
     * sizes. It then redraws only the active currency; the other currency's values wait in the
     * fields until its mode method shows them. On 400 it shows errMsg, and other codes leave the
     * screen unchanged.
     */
    fun loadExchangeBalances()
    {

        ApiUtils.getExchangeService()
                .getBalance()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // The swipe indicator is stopped at subscribe time, so during the request the
                    // progress view is the only busy sign.
                    showProgress()
                (getCachedView(Id.swp_trade_itd) as SwipeRefreshLayout).isRefreshing = false
                }
                .doOnSuccess {
                    hideProgress()
                }
                .doOnError {
                    hideProgress()
                }
                .doOnSuccess {
                    hideProgress()
                }
                .subscribeWithResponse({

                    if(it.errCode==200){
                        val aBalITD = it.data?.selvotec_balance?.ITD
                        selvotecItdBalance= formatNumberTwoToFourDecimals(aBalITD)
                        val aBalExITD = it.data?.balance?.ITD?.balance?.toDouble()
                        exchangeItdBalance= formatNumberTwoToFourDecimals(aBalExITD)

                        val aBalUSDC = it.data?.selvotec_balance?.USDC
                        // The USDC balance is formatted only when it is present, so
                        // selvotecUsdcBalance stays null otherwise.
                        selvotecUsdcBalance= aBalUSDC?.let { balance -> formatNumberTwoToFourDecimals(balance) }
                        // Same shape as the ITD exchange balance, read from the USDC entry.
                        val aBalExUsdc = it.data?.balance?.USDC?.balance?.toDouble()
                        exchangeUsdcBalance= formatNumberTwoToFourDecimals(aBalExUsdc)

                        //fill adapters
                        transferITDAdapter.history = it.data!!.history
                        transferUSDCAdapter.history = it.data!!.history
                        mITDCountHis=it.data!!.history.ITD.size
                        mUSDCCountHis=it.data!!.history.USDC.size

                        // Row order follows the direction flag of the active currency. For
                        // example, in ITD mode with overlayNow false, the exchange balance goes
                        // into the first row.
                        if(decorRoot)
                        {
                            if(overlayNow)
                            {
                                (getCachedView(Id.lbl_first_bal) as TextView).setText(selvotecItdBalance)
                                (getCachedView(Id.lbl_second_bal) as TextView).setText(exchangeItdBalance)
                            }
                            else{
                                (getCachedView(Id.lbl_first_bal) as TextView).setText(exchangeItdBalance)
                                (getCachedView(Id.lbl_second_bal) as TextView).setText(selvotecItdBalance)
                            }

                            // With no ITD history, only the list and the no-data label are
                            // toggled, and the see-all link keeps whatever visibility it already
                            // had.
                            if(mITDCountHis>0)
                            {
                                (getCachedView(Id.txt_see_all) as TextView).setVisibility(View.VISIBLE)
                                (getCachedView(Id.rv_exchange) as RecyclerView?)!!.setAdapter(transferITDAdapter)
                                (getCachedView(Id.rv_exchange) as RecyclerView).setVisibility(View.VISIBLE)
                                (getCachedView(Id.txt_no_data) as TextView).setVisibility(View.GONE)
                            }
                            else
                            {
                                (getCachedView(Id.rv_exchange) as RecyclerView).setVisibility(View.GONE)
                                (getCachedView(Id.txt_no_data) as TextView).setVisibility(View.VISIBLE)
                            }
                        }else{

                            if(wallet2Selvotec)
                            {
                                (getCachedView(Id.lbl_first_bal) as TextView).setText(selvotecUsdcBalance)
                                (getCachedView(Id.lbl_second_bal) as TextView).setText(exchangeUsdcBalance)
                            }
                            else{
                                (getCachedView(Id.lbl_first_bal) as TextView).setText(exchangeUsdcBalance)
                                (getCachedView(Id.lbl_second_bal) as TextView).setText(selvotecUsdcBalance)
                            }

                            // Same rule as for ITD, using the USDC count and adapter.
                            if(mUSDCCountHis>0)
                            {
                                (getCachedView(Id.txt_see_all) as TextView).setVisibility(View.VISIBLE)
                                (getCachedView(Id.rv_exchange) as RecyclerView?)!!.setAdapter(transferUSDCAdapter)
                                (getCachedView(Id.rv_exchange) as RecyclerView).setVisibility(View.VISIBLE)
                                (getCachedView(Id.txt_no_data) as TextView).setVisibility(View.GONE)
                            }
                            else
                            {
                                (getCachedView(Id.rv_exchange) as RecyclerView).setVisibility(View.GONE)
                                (getCachedView(Id.txt_no_data) as TextView).setVisibility(View.VISIBLE)
                            }

                        }
                    }
                    else if(it.errCode==400)
                    {
                        hideProgress()
                        // A 400 reply shows the server's errMsg; no field or label changes.
                        showIndefiniteSnackbar(it.errMsg)
                    }
                })


}
    /**
     * Sends the quantity text, a direction and a currency symbol to transferWallet. The direction
     * starts as withdraw and the currency as ITD. For example, USDC mode with wallet2Selvotec true
     * sends (text, deposit, USDC), and ITD mode with overlayNow false sends (text, withdraw, ITD).
     * On 200 it shows the two returned balances, clears the quantity and reloads everything so the
     * history catches up. On 400 and 429 it shows errMsg, and the 429 message gets an OK action
     * whose handler is empty.
     */
    private fun submitTransfer(data: Editable)
    {
        var walletTap=withdraw
        var curType=symbolITD

        if(decorRoot){
            if(overlayNow)
            walletTap=deposit
        }
        else{
            curType=symbolUSDC
            if(wallet2Selvotec)
            walletTap=deposit
        }

        // data.toString() reads the Editable's text at this point, when the request is built.
        ApiUtils.getExchangeService()
                .transferWallet(data.toString(),walletTap,curType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showProgress()
                }
                .doOnError {
                    hideProgress()
                }
                .doOnSuccess {
                    hideProgress()
                }
                .subscribeWithResponse({

                    if(it.errCode==200)
                    {

                        if(decorRoot){

                            // The reply holds one pair of balances for the currency just sent.
                            // decorRoot, read when the reply arrives, decides whether they go into
                            // the ITD fields or the USDC fields.
                            selvotecItdBalance =  formatNumberTwoToFourDecimals(it.data!!.selvotec_balance)
                            exchangeItdBalance =  formatNumberTwoToFourDecimals(it.data!!.exchange_balance)
                            if(overlayNow)
                            {
                                (getCachedView(Id.lbl_first_bal) as TextView).setText(selvotecItdBalance)
                                (getCachedView(Id.lbl_second_bal) as TextView).setText(exchangeItdBalance)
                            }
                            else
                            {
                                (getCachedView(Id.lbl_first_bal) as TextView).setText(exchangeItdBalance)
                                (getCachedView(Id.lbl_second_bal) as TextView).setText(selvotecItdBalance)
                            }
                        }else{

                            selvotecUsdcBalance =  formatNumberTwoToFourDecimals(it.data!!.selvotec_balance)
                            exchangeUsdcBalance =  formatNumberTwoToFourDecimals(it.data!!.exchange_balance)
                            if(wallet2Selvotec)
                            {
                                (getCachedView(Id.lbl_first_bal) as TextView).setText(selvotecUsdcBalance)
                                (getCachedView(Id.lbl_second_bal) as TextView).setText(exchangeUsdcBalance)
                            }
                            else{
                                (getCachedView(Id.lbl_first_bal) as TextView).setText(exchangeUsdcBalance)
                                (getCachedView(Id.lbl_second_bal) as TextView).setText(selvotecUsdcBalance)
                            }
                        }

                        (getCachedView(Id.txt_quantity) as EditText).setText("")
                        // The follow-up load refreshes the history list and rewrites all four
                        // balances from the server, replacing the values just shown.
                        loadExchangeBalances()
                    }
                    else if(it.errCode==400)
                    {
                        showIndefiniteSnackbar(it.errMsg)
                    }
                    else if(it.errCode==429)
                    {

                        // A 429 reply gets a snackbar with an OK action. The listener does
                        // nothing, so tapping it has no further effect in this class.
                        showSnackbarWithActionDuration(it.errMsg,"OK",Snackbar.LENGTH_INDEFINITE,View.OnClickListener {

                        })
                    }
                })

    }

    /**
     * Opens the PIN dialog with argument 0 and an empty tag. The transfer is sent only from the
     * navigation callback, so closing the dialog any other way sends nothing.
     */
    private fun showTransferDialog() {
        val fragment = MpinFragment.newInstance(0)
        fragment.show(supportFragmentManager, "")
        // The dialog also calls back with the forgot-PIN screen; only a verified PIN (the wallet
        // screen) sends the transfer.
        fragment.setNavigationCallback {
            if (it is WalletMainFragment) {
                // The quantity is read when the callback fires, not when the Transfer button was
                // tapped.
                val data = (getCachedView(Id.txt_quantity) as EditText).text
                submitTransfer(data)
            }
        }
    }




    /**
     * Rotates the switch icon from 0 to 180 degrees over 100 ms. The start value is always 0, so
     * each call replays the same half turn rather than adding to the previous one.
     */
    private fun animateImage()
    {
        val holder = ObjectAnimator.ofFloat(getCachedView(Id.img_switch) as ImageView, "rotation", 0f, 180f).setDuration(100)
        holder.start()
    }

    /**
     * Toggles the direction flag of the active currency, rewrites both rows to match and moves the
     * spinner to the same index: 0 when walletName1 is first, 1 otherwise. For example, in ITD
     * mode with overlayNow true, walletName2 and the exchange balance move to the first row and
     * overlayNow becomes false, so the next transfer is a withdraw.
     */
    private fun switchWallets()
    {
        if(decorRoot){
            if(!overlayNow)
            {

                (getCachedView(Id.lbl_first_wallet) as TextView).setText(walletName1)
                (getCachedView(Id.lbl_first_currency) as TextView).setText(currencyNameITD)
                (getCachedView(Id.lbl_second_wallet) as TextView).setText(walletName2)
                (getCachedView(Id.lbl_second_currency) as TextView).setText(currencyNameITD)
                (getCachedView(Id.lbl_first_bal) as TextView).setText(selvotecItdBalance)
                (getCachedView(Id.lbl_second_bal) as TextView).setText(exchangeItdBalance)
                overlayNow=true
                (getCachedView(Id.spn_type) as Spinner).setSelection(0)
                animateImage()

            }
            else
            {

                (getCachedView(Id.lbl_first_wallet) as TextView).setText(walletName2)
                (getCachedView(Id.lbl_first_currency) as TextView).setText(currencyNameITD)
                (getCachedView(Id.lbl_second_wallet) as TextView).setText(walletName1)
                (getCachedView(Id.lbl_second_currency) as TextView).setText(currencyNameITD)
                (getCachedView(Id.lbl_first_bal) as TextView).setText(exchangeItdBalance)
                (getCachedView(Id.lbl_second_bal) as TextView).setText(selvotecItdBalance)
                overlayNow=false
                (getCachedView(Id.spn_type) as Spinner).setSelection(1)
                animateImage()
            }

        }else
        {
            // USDC branch. It has the same structure as the ITD branch but uses wallet2Selvotec
            // and the USDC strings.
            if(!wallet2Selvotec)
            {

                (getCachedView(Id.lbl_first_wallet) as TextView).setText(walletName1)
                (getCachedView(Id.lbl_first_currency) as TextView).setText(currencyNameUSCD)
                (getCachedView(Id.lbl_second_wallet) as TextView).setText(walletName2)
                (getCachedView(Id.lbl_second_currency) as TextView).setText(currencyNameUSCD)
                (getCachedView(Id.lbl_first_bal) as TextView).setText(selvotecUsdcBalance)
                (getCachedView(Id.lbl_second_bal) as TextView).setText(exchangeUsdcBalance)
                wallet2Selvotec=true
                (getCachedView(Id.spn_type) as Spinner).setSelection(0)
                animateImage()

            }
            else
            {

                (getCachedView(Id.lbl_first_wallet) as TextView).setText(walletName2)
                (getCachedView(Id.lbl_first_currency) as TextView).setText(currencyNameUSCD)
                (getCachedView(Id.lbl_second_wallet) as TextView).setText(walletName1)
                (getCachedView(Id.lbl_second_currency) as TextView).setText(currencyNameUSCD)
                (getCachedView(Id.lbl_first_bal) as TextView).setText(exchangeUsdcBalance)
                (getCachedView(Id.lbl_second_bal) as TextView).setText(selvotecUsdcBalance)
                wallet2Selvotec=false
                (getCachedView(Id.spn_type) as Spinner).setSelection(1)
                animateImage()
            }
        }
    }

    /**
     * Enters ITD mode and always resets the direction so that walletName1 is first with spinner
     * index 0, whatever was chosen before. It then shows the ITD list or the no-data label
     * according to mITDCountHis from the last load, and rewrites the button, the amount label and
     * both rows from the stored ITD strings.
     */
    private fun showItdMode()
    {
        decorRoot=true
        overlayNow=true
        (getCachedView(Id.spn_type) as Spinner).setSelection(0)
        (getCachedView(Id.lblAmount) as TextView).setText("ITD Amount")

        if(transferITDAdapter!= null)
        {
            if(mITDCountHis>0)
            {
                (getCachedView(Id.rv_exchange) as RecyclerView?)!!.setAdapter(null)
                (getCachedView(Id.rv_exchange) as RecyclerView?)!!.setAdapter(transferITDAdapter)
                (getCachedView(Id.rv_exchange) as RecyclerView).setVisibility(View.VISIBLE)
                (getCachedView(Id.txt_no_data) as TextView).setVisibility(View.GONE)
            }
            else
            {
                (getCachedView(Id.rv_exchange) as RecyclerView).setVisibility(View.GONE)
                (getCachedView(Id.txt_no_data) as TextView).setVisibility(View.VISIBLE)
            }
        }
        else
        {
            (getCachedView(Id.rv_exchange) as RecyclerView).setVisibility(View.GONE)
            (getCachedView(Id.txt_no_data) as TextView).setVisibility(View.VISIBLE)
        }

        (getCachedView(Id.btn_transfer) as Button).setText("Transfer ITD")
        (getCachedView(Id.txt_curr_post) as TextView).setText(symbolITD)

        (getCachedView(Id.lbl_first_wallet) as TextView).setText(walletName1)
        (getCachedView(Id.lbl_first_currency) as TextView).setText(currencyNameITD)
        (getCachedView(Id.lbl_first_bal) as TextView).setText(selvotecItdBalance)

        (getCachedView(Id.lbl_second_wallet) as TextView).setText(walletName2)
        (getCachedView(Id.lbl_second_currency) as TextView).setText(currencyNameITD)
        (getCachedView(Id.lbl_second_bal) as TextView).setText(exchangeItdBalance)
    }

    /**
     * USDC twin of showItdMode. It resets wallet2Selvotec to true and the spinner to 0, shows the
     * USDC list or the no-data label according to mUSDCCountHis, and fills both rows from the USDC
     * strings.
     */
    private fun showUsdcMode()
    {
        decorRoot=false
        wallet2Selvotec=true
        (getCachedView(Id.spn_type) as Spinner).setSelection(0)
        (getCachedView(Id.lblAmount) as TextView).setText("USDC Amount")
        (getCachedView(Id.txt_curr_post) as TextView).setText(symbolUSDC)
        if(transferUSDCAdapter!= null)
        {
            if(mUSDCCountHis>0)
            {
                (getCachedView(Id.rv_exchange) as RecyclerView?)!!.setAdapter(null)
                (getCachedView(Id.rv_exchange) as RecyclerView?)!!.setAdapter(transferUSDCAdapter)
                (getCachedView(Id.rv_exchange) as RecyclerView).setVisibility(View.VISIBLE)
                (getCachedView(Id.txt_no_data) as TextView).setVisibility(View.GONE)
            }
            else
            {
                (getCachedView(Id.rv_exchange) as RecyclerView).setVisibility(View.GONE)
                (getCachedView(Id.txt_no_data) as TextView).setVisibility(View.VISIBLE)
            }
        }
        else
        {
            (getCachedView(Id.rv_exchange) as RecyclerView).setVisibility(View.GONE)
            (getCachedView(Id.txt_no_data) as TextView).setVisibility(View.VISIBLE)
        }

        (getCachedView(Id.btn_transfer) as Button).setText("Transfer USDC")
        (getCachedView(Id.lbl_first_wallet) as TextView).setText(walletName1)
        (getCachedView(Id.lbl_first_currency) as TextView).setText(currencyNameUSCD)
        (getCachedView(Id.lbl_first_bal) as TextView).setText(selvotecUsdcBalance)

        (getCachedView(Id.lbl_second_wallet) as TextView).setText(walletName2)
        (getCachedView(Id.lbl_second_currency) as TextView).setText(currencyNameUSCD)
        (getCachedView(Id.lbl_second_bal) as TextView).setText(exchangeUsdcBalance)
    }


    /**
     * Created on the first lookup. It maps view ids to the View found, and that View may be null.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Returns the view for an id and searches the layout only on a cache miss. A stored null still
     * counts as a miss, so an id that is absent from the layout is searched again on every call.
     * Callers cast the result to a concrete type without checking, so an id missing from
     * activity_itd_trade fails at the cast.
     */
    fun getCachedView(@IdRes id: Int): View? {

        if (viewCache == null) {
            viewCache = HashMap()
        }

        var v: View? = viewCache!![id]
        if (v == null) {
            v = findViewById(id)
            viewCache!![id] = v
        }

        return v
    }


}
