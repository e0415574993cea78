/*
 * Shows the wallet balance for the chosen currency and, on the first successful balance load,
 * builds a five-page ViewPager of child fragments linked to a tab strip. A shared credit view
 * model's ITDWallet value picks the currency: the top TabLayout writes 0 or 1, and the observer
 * maps it to "ITD" or "USDC", clears forceRefresh and reloads the balance. Callbacks on the child
 * fragments switch pager pages and pass data to the send, receive or transaction page. A
 * CheckBalance EventBus event, received only between onStart and onStop, reloads with forceRefresh
 * set, and that stops the pager from being built from that response.
 */
package com.selvotec.android.Fragment.Wallet

import com.selvotec.android.ViewIds.Id
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.CheckBalanceResponse
import com.selvotec.android.Model.Events
import com.selvotec.android.SelvotecApplication
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.PriceConversion
import com.selvotec.android.utils.formatNumberDefault
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WalletMainFragment : BaseFragment() {
    /**
     * Set to true by a CheckBalance event and back to false by a currency change; while it is
     * true, showBalance does not build the pager even if none exists yet.
     */
    private var forceRefresh: Boolean = false

    private var pagerAdapter: WalletPagerAdapter? = null
    /**
     * The page fragments are created once per fragment instance; after onDestroyView clears
     * pagerAdapter, setupPager adds these same instances to a new adapter.
     */
    private val transactionFragment = WalletTransactionFragment()
    private val sendFragment = WalletSendFragment()
    private val receiveFragment = WalletReceiveFragment()
    private val requestFragment = WalletRequestFragment2()
    private val contactsFragment = ContactListFragment().newInstance(true)
    private lateinit var  selvotecApp: SelvotecApplication
    /**
     * Passed to checkBalance and appended to the blocked-bid text; starts as "ITD" and is
     * reassigned only by the ITDWallet observer.
     */
    var currency = "ITD"
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_wallet_main, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        selvotecApp = requireActivity().application as SelvotecApplication
        // Resets the shared selection to 0 on each view creation, so the observer registered below
        // starts from ITD rather than a value left from an earlier view.
        selvotecApp.getCreditViewModel(requireActivity())?.ITDWallet?.setValue(0);
        // The two currency tabs are added only when the isExchange preference is true; otherwise
        // the strip is hidden, nothing writes 1 to ITDWallet, and currency stays ITD.
        if (AppPreferences.getBooleanWithDefault(
                requireActivity(),
                "isExchange",
                false
            )
        ) {
            requireView().findViewById<TabLayout>(Id.tabLayout).addTab(requireView().findViewById<TabLayout>(Id.tabLayout).newTab().setText("Internet Dollar"));
            requireView().findViewById<TabLayout>(Id.tabLayout).addTab(requireView().findViewById<TabLayout>(Id.tabLayout).newTab().setText("USD Credits"));
            requireView().findViewById<TabLayout>(Id.tabLayout)?.setVisibility(View.VISIBLE);
        } else {
            requireView().findViewById<TabLayout>(Id.tabLayout)?.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            (requireActivity() as BaseActivity).setStatusBarLight(true)

        requireView().findViewById<TabLayout>(Id.tabLayout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            // Position 0 writes 0 and position 1 writes 1 to ITDWallet; the observer below then
            // switches the currency and reloads, while the label is changed here directly.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when (tab?.position) {
                    0 -> {
                        requireView().findViewById<TextView>(Id.lblbalance).text =
                            "Internet Dollar Balance"
                        selvotecApp.getCreditViewModel(
                            requireActivity()
                        )?.ITDWallet?.setValue(0);
                    }
                    1 -> {
                        requireView().findViewById<TextView>(Id.lblbalance).text =
                            "USDC Balance"
                        selvotecApp.getCreditViewModel(
                            requireActivity()
                        )?.ITDWallet?.setValue(1);
                    }
                }
            }
        })


        // Runs with the current currency before the observer's first callback, which calls
        // loadBalance again, so startup can issue two checkBalance requests.
        loadBalance()
        // Page indices follow the order in setupPager: 0 Transaction, 1 Send, 2 Receive, 3
        // Request, 4 Contacts; a chosen request moves to Send and fills it in.
        requestFragment.setOnRequestSelected { request ->
            requireView().findViewById<ViewPager>(Id.simpleViewPager).setCurrentItem(1, true)
            sendFragment.populateFromRequest(request)
        }
        // The contacts page's three callbacks send a handle to Send (page 1), Receive (page 2) or
        // Transaction search (page 0) respectively.
        contactsFragment.searchListener = { handle ->
            requireView().findViewById<ViewPager>(Id.simpleViewPager).setCurrentItem(1, true)
            sendFragment.setRecipientHandle(handle)
        }
        contactsFragment.selectListener = { handle ->
            requireView().findViewById<ViewPager>(Id.simpleViewPager).setCurrentItem(2, true)
            receiveFragment.showRequestDialog(handle)
        }
        contactsFragment.deleteListener = { handle ->
            requireView().findViewById<ViewPager>(Id.simpleViewPager).setCurrentItem(0, true)
            transactionFragment.search(handle)
        }
        requireView().findViewById<FloatingActionButton>(Id.fabAddContact).setOnClickListener {
            BottomNavigationActivity.setPinPromptEnabled(false)
            startActivity(Intent(activity, AddContactActivity::class.java))
        }

        // Any value other than 0, null included, selects USDC. Example: tapping tab 1 writes 1,
        // currency becomes "USDC", forceRefresh becomes false and the balance is fetched for USDC.
        selvotecApp.getCreditViewModel(requireActivity())?.ITDWallet?.observe(viewLifecycleOwner, Observer<Int> {
            if (it != null && it == 0) {
                currency = "ITD"
            } else {
                currency = "USDC"
            }
            prepareReload()
            loadBalance()
        });
    }

    // A currency switch is not a forced refresh, so the pager may still be built on this load.
    private fun prepareReload() {
        forceRefresh = false
    }

    /**
     * The request runs on the io scheduler and showBalance runs on the main thread because of
     * observeOn; the subscription is passed to addDisposable.
     */
    private fun loadBalance() {
        // Request on a background scheduler, deliver the result on the main thread
        val res = ApiUtils.getWalletService().checkBalance(currency)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWithResponse { response -> showBalance(response) }
        addDisposable(res)
    }

    /**
     * Only errCode 200 updates the views; any other code leaves the previous balance text in
     * place.
     */
    private fun showBalance(response: BaseResponse<CheckBalanceResponse>) {
        if (response.errCode == 200) {
            requireView().findViewById<TextView>(Id.txtTotalITDInUSD).setText(
                PriceConversion.convert(
                    requireActivity(),
                    response.data?.totalAvailableBalance.toString()
                )
            )

            requireView().findViewById<TextView>(Id.txtTotalAvailableBalance)
                .setText(formatNumberDefault(response.data?.totalAvailableBalance).toString())
            requireView().findViewById<TextView>(Id.txtBidBlocked).setText(
                "Total Bid Amount Blocked: " + formatNumberDefault(response.data?.blocked_balance) + " " + currency
            )

            // The pager is built only when no adapter exists and no refresh is forced, so later
            // loads only update the text. Example: if a CheckBalance event arrives before the
            // first load returns, the pager stays unbuilt until a currency change clears the flag
            // and reloads.
            if (!forceRefresh && pagerAdapter == null) {
                val pager = requireView().findViewById<ViewPager>(Id.simpleViewPager)
                setupPager(pager)
                // Linked after the adapter is set so the strip builds one tab per page with the
                // titles from getPageTitle; setupTabIcons relies on those tabs existing.
                requireView().findViewById<TabLayout>(Id.simpleTabLayout)
                    .setupWithViewPager(requireView().findViewById<ViewPager>(Id.simpleViewPager))
                setupTabIcons()
            }
        }
    }

    private fun setupTabIcons() {
        // Set the tab icons
        val icons = intArrayOf(
            R.drawable.ic_tab_transaction,
            R.drawable.ic_tab_send,
            R.drawable.ic_tab_receive,
            R.drawable.ic_tab_request,
            R.drawable.ic_tab_contact
        )
        // Icons are indexed by tab position, so the tab count must not exceed the five entries in
        // icons.
        for (i in 0 until requireView().findViewById<TabLayout>(Id.simpleTabLayout).tabCount) {
            requireView().findViewById<TabLayout>(Id.simpleTabLayout)
                .getTabAt(i)!!.setIcon(icons[i])
        }
    }

    private fun setupPager(pager: ViewPager) {
        pagerAdapter = WalletPagerAdapter(childFragmentManager)
        pagerAdapter!!.addFragment(transactionFragment, "Transaction")
        pagerAdapter!!.addFragment(sendFragment, "Send")
        pagerAdapter!!.addFragment(receiveFragment, "Receive")
        pagerAdapter!!.addFragment(requestFragment, "Request")
        pagerAdapter!!.addFragment(contactsFragment, "Contacts")
        pager.adapter = pagerAdapter
        // A limit equal to the page count (5) keeps every page retained instead of recreating the
        // ones out of view.
        pager.offscreenPageLimit = pagerAdapter!!.count

        // Handle FAB
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // The add-contact button is shown only on the Contacts page, index 4, and hidden on
            // every other page.
            override fun onPageSelected(position: Int) {
                if (position == 4) {
                    requireView().findViewById<FloatingActionButton>(Id.fabAddContact).show()
                } else {
                    requireView().findViewById<FloatingActionButton>(Id.fabAddContact).hide()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }


    override fun onStart() {
        super.onStart()
        // Registration lasts from start to stop, so CheckBalance events posted while the fragment
        // is stopped do not reach onCheckBalanceRequest.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCheckBalanceRequest(event: Events.CheckBalance) {
        // Only a true message reloads; forceRefresh then stays true until the next currency change
        // clears it.
        if (event.message) {
            forceRefresh = event.message
            // Force refresh
            loadBalance()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the adapter lets the next view's first successful load build a new pager.
        pagerAdapter = null
    }


    /**
     * Holds pages and titles in two parallel lists kept the same length by addFragment, so a
     * position indexes both; getItem returns the stored instances rather than creating new ones.
     */
    class WalletPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }
}
