/*
 * Hosts five bottom tabs (feed, marketplace, post, wallet PIN screen, account) on one
 * FragNavController, which keeps a separate fragment stack per tab in frame_layout. Selecting a
 * bottom item runs onNavigationItemSelected, which switches the navigator's tab. In the other
 * direction, the tab history strategy sets the selected item when going back changes tabs, so the
 * bar and the navigator stay in step. The wallet tab's root is the PIN fragment: selecting or
 * reselecting that tab leads back to it, and so does stopping the activity while a
 * WalletMainFragment is current, but only if the shared pinPromptEnabled flag is set. Static
 * references in the companion let other screens switch tabs.
 */
package com.selvotec.android.Activity

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavSwitchController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import com.ncapdevi.fragnav.tabhistory.UniqueTabHistoryStrategy
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Fragment.Account.AccountFragment
import com.selvotec.android.Fragment.Feed.FragmentFeed
import com.selvotec.android.Fragment.Trade.MarketPlaceFragment
import com.selvotec.android.Fragment.Trade.TradeTabsFragment
import com.selvotec.android.Fragment.Wallet.WalletMainFragment
import com.selvotec.android.Fragment.changepin.MpinFragment
import com.selvotec.android.FragmentPost
import com.selvotec.android.Model.Events
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.fragment.FragmentNavigator
import kotlinx.android.synthetic.main.activity_bottom_navigation.*
import org.greenrobot.eventbus.EventBus

class BottomNavigationActivity : BaseActivity(),
        FragNavController.RootFragmentListener,
        FragNavController.TransactionListener,
        BottomNavigationView.OnNavigationItemSelectedListener, FragmentNavigator {

    /**
     * Must equal the number of branches in getRootFragment (indices 0 to 4), since the navigator
     * asks for that many roots.
     */
    private val tabCount = 5
    /**
     * Built at construction time with supportFragmentManager; it is configured and initialized
     * only in setupNavigator.
     */
    private val navigator = FragNavController(supportFragmentManager, R.id.frame_layout)

    private lateinit var fragmentFeed: FragmentFeed
    private lateinit var tradeFragment: TradeTabsFragment
    private lateinit var fragmentSocialTrade: MarketPlaceFragment
    private lateinit var fragmentPost: FragmentPost
    lateinit var fragmentProfile: AccountFragment
    lateinit var fragmentEnterPin: MpinFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bottom_navigation)

        fragmentFeed = FragmentFeed()
        tradeFragment = TradeTabsFragment()
        fragmentSocialTrade = MarketPlaceFragment()
        fragmentPost = FragmentPost()
        // The PIN screen is the wallet tab's root; whatever fragment its callback hands back is
        // pushed onto the current tab's stack.
        fragmentEnterPin = MpinFragment.newInstance(1)
        fragmentEnterPin.setNavigationCallback { showOverlayNow().pushFragment(it) }

        // The stored user id is read from encrypted preferences and passed to the account tab root
        // along with mode 0.
        val s = AppPreferences.getEncryptedString(this, "user_id")
        fragmentProfile = AccountFragment.newInstance(0, s)

        //forcefully reduce the size of post item
        val bottomNavigationMenuView = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView
        // Child 2 of the menu view is the third item, the same position as the post tab (index 2);
        // its icon is set to a _36sdp square.
        val v = bottomNavigationMenuView.getChildAt(2)
        val itemView = v.findViewById<View>(R.id.icon)

        val lp = itemView.layoutParams

        lp.height = resources.getDimension(R.dimen._36sdp).toInt()
        lp.width = resources.getDimension(R.dimen._36sdp).toInt()
        itemView.layoutParams = lp
        bottomNavigationView.setOnNavigationItemSelectedListener(this)

        // Published in the companion so static helpers such as openWalletTab can select items;
        // instance is used by onPreconditionRequired and navigateToHome.
        Companion.bottomNavigationView = bottomNavigationView

        instance = this

        // Must come after the fragments above exist, because initialization and the item selection
        // inside setupNavigator ask getRootFragment for them.
        setupNavigator(savedInstanceState)
        hideNavOnKeyboard()
    }


    private fun hideNavOnKeyboard() {

        val activityRootView: View = window.decorView.findViewById(android.R.id.content)

        // Runs on every draw pass of the content view, so the bar's visibility follows the
        // keyboard as it opens and closes.
        activityRootView.viewTreeObserver.addOnDrawListener(object : ViewTreeObserver.OnDrawListener {
            override fun onDraw() {
                val r = Rect()

                activityRootView.getWindowVisibleDisplayFrame(r)

                // For example, a 2000 px root with a 1100 px visible frame gives 900 px; at
                // density 3, 200 dp is 600 px, so the bar is hidden.
                val heightDiff: Int = activityRootView.rootView.height - (r.bottom - r.top)
                if (heightDiff > dpToPx(this@BottomNavigationActivity, 200f)) {  // a large height difference means the soft keyboard is open
                    bottomNavigationView.visibility = View.GONE
                } else
                    bottomNavigationView.visibility = View.VISIBLE

            }
        })
    }


    /**
     * Scales dp by the current display density, e.g. 200 dp at density 2 gives 400.0 px.
     */
    fun dpToPx(context: Context, dp: Float): Float {
        val r = context.resources
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.displayMetrics)
    }

    override fun onResume() {
        super.onResume()

        // Re-points the static reference at this activity's bar on every resume, so companion
        // helpers act on the visible instance.
        Companion.bottomNavigationView = bottomNavigationView
    }

    override fun onStop() {
        super.onStop()

        // Resets the wallet tab so the PIN is asked again on return; allowStateLoss is used
        // because state can already be saved when onStop runs.
        if (navigator.currentFrag is WalletMainFragment
                && Companion.pinPromptEnabled) {
            navigator.switchTab(3, FragNavTransactionOptions.newBuilder().allowStateLoss(true).build())

            val fragment = navigator.currentFrag
            // If the PIN screen is already on top, only the keyboard is shown; otherwise one
            // fragment is popped from the wallet stack.
            if (fragment == fragmentEnterPin) {
                showSoftInput()
            } else
                navigator.popFragment()

        }
    }

    override fun showFragment(fragment: Fragment) {
        navigator.pushFragment(fragment)
    }

    override val numberOfRootFragments: Int
        get() = tabCount

    /**
     * The index order matches onNavigationItemSelected and the switch controller below; any index
     * outside 0..4 throws.
     */
    override fun getRootFragment(index: Int): Fragment {

        return when (index) {
            0 -> fragmentFeed
            1 -> fragmentSocialTrade
            2 -> fragmentPost
            3 -> fragmentEnterPin
            4 -> fragmentProfile
            else -> throw IllegalStateException("Need to send an index that we know")
        }
    }

    /**
     * The up arrow is shown only when the current tab has something above its root; the same check
     * runs after fragment pushes and pops.
     */
    override fun onTabTransaction(fragment: Fragment?, index: Int) {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(!navigator.isRootFragment)
    }

    override fun onFragmentTransaction(fragment: Fragment?, transactionType: FragNavController.TransactionType) {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(!navigator.isRootFragment)
    }

    /**
     * Exposes the navigator to the PIN callback and to other screens; navController returns the
     * same object.
     */
    fun showOverlayNow(): FragNavController {
        return navigator
    }

    val navController: FragNavController
        get() = navigator

    fun setupNavigator(savedInstanceState: Bundle?) {
        // Listeners are attached before initialize so that the first tab's creation already
        // reports back here.
        navigator.transactionListener = this
        navigator.rootFragmentListener = this
        navigator.createEager = false
        val css = FragNavTransactionOptions.newBuilder().allowStateLoss(true).build()
        navigator.defaultTransactionOptions = css

        navigator.fragmentHideStrategy = 2

        // keeps the selected bottom tab in sync when the tab history switches tabs
        navigator.navigationStrategy = UniqueTabHistoryStrategy(object : FragNavSwitchController {

            override fun switchTab(index: Int, transactionOptions: FragNavTransactionOptions?) {
                // Unknown indices map to 0, which matches no menu item.
                val menuItem = when (index) {
                    0 -> R.id.action_item_feed
                    1 -> R.id.action_item_trade
                    2 -> R.id.action_item_post
                    3 -> R.id.action_item_wallet
                    4 -> R.id.action_item_account
                    else -> 0
                }
                // Setting selectedItemId fires onNavigationItemSelected, which switches the
                // navigator to the same index.
                bottomNavigationView.selectedItemId = menuItem
            }
        })
        // Starts on tab 0, or restores the saved stacks when savedInstanceState is present.
        navigator.initialize(0, savedInstanceState)

        if (intent.hasExtra("Wallet")) {

            openWalletTab()
        } else {
                // On a fresh start (no saved state) the feed item is selected, which runs the
                // selection listener; after a restore the bar's own selection is left as it is.
                val overlaySelection = if (savedInstanceState != null) 0 else 1
                if (overlaySelection != 0)
                    bottomNavigationView.selectedItemId = R.id.action_item_feed
        }

        // An AccountTab extra selects the account tab and passes its int value (0 if missing) to
        // AccountFragment as a pending mode.
        if (intent.hasExtra("AccountTab")) {
            openAccountTab(intent.getIntExtra("AccountTab", 0))
        }

        // When the already selected item is tapped again, feed gets its back handling or an image
        // refresh and wallet heads back toward the PIN screen. After that, any reselect clears the
        // current tab's stack to its root.
        bottomNavigationView.setOnNavigationItemReselectedListener { item ->
            if (item.itemId == R.id.action_item_feed) {

                    if (!fragmentFeed.handleBackPress()) {
                        fragmentFeed.refreshImages()
                    }


            } else if (item.itemId == R.id.action_item_wallet) {
                if (showOverlayNow().currentFrag == fragmentEnterPin)
                    showSoftInput()
                else
                    showOverlayNow().popFragment()

            }
            showOverlayNow().clearStack(FragNavTransactionOptions.newBuilder().allowStateLoss(true).build())
        }
    }

    private fun openAccountTab(mode: Int) {
        bottomNavigationView.selectedItemId = R.id.action_item_account
        AccountFragment.setPendingMode(mode)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_item_account -> navigator.switchTab(4)
            R.id.action_item_feed -> navigator.switchTab(0)
            R.id.action_item_post -> {
                navigator.switchTab(2)
            }
            R.id.action_item_trade -> navigator.switchTab(1)
            R.id.action_item_wallet -> {
                // Selecting the wallet lands on the pin fragment; if it is not on top, the tab's
                // stack is cleared back to its root so the pin screen shows again.
                navigator.switchTab(3, FragNavTransactionOptions.newBuilder().allowStateLoss(true).build())
                val fragment = navigator.currentFrag
                if (fragment == fragmentEnterPin) {
                    showSoftInput()
                } else {
                    navigator.clearStack(FragNavTransactionOptions.newBuilder().allowStateLoss(true).build())
                }
            }
        }
        // Returning true shows the tapped item as selected.
        return true
    }

    override fun onBackPressed() {
        val fragment = navigator.currentFrag
        // On the feed, the feed decides first: if handleBackPress returns true, the activity
        // handles back as usual; otherwise the feed only refreshes its images.
        if (fragment == fragmentFeed) {

                if (fragmentFeed.handleBackPress()) {
                    super.onBackPressed()
                } else {
                    fragmentFeed.refreshImages()
                }


        } else {
            // Other screens pop their tab stack, and back reaches the activity only when nothing
            // could be popped.
            if (!navigator.popFragment())
                super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the per-tab stacks so that setupNavigator can restore them through initialize.
        navigator.onSaveInstanceState(outState)
    }

    /**
     * Detaches the selection listener and disables each item, so taps switch no tabs until
     * enableMenuItems reattaches this activity.
     */
    fun disableMenuItems() {
        bottomNavigationView?.setOnNavigationItemSelectedListener(null)
        for (i in 0 until bottomNavigationView.menu.size()) {
            (bottomNavigationView?.menu?.getItem(i))?.isEnabled = false
        }
    }

    fun enableMenuItems() {
        bottomNavigationView?.setOnNavigationItemSelectedListener(this)
        for (i in 0 until bottomNavigationView.menu.size()) {
            (bottomNavigationView?.menu?.getItem(i))?.isEnabled = true
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume keys are consumed and announced as Events.VolumeClick only while the post tab
        // root is current; elsewhere they keep their normal effect.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (navigator.currentFrag == fragmentPost) {
                //notify any subscribers that the volume button has been clicked.
                EventBus.getDefault().post(Events.VolumeClick(true))
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {

        lateinit var bottomNavigationView: BottomNavigationView
        lateinit var instance: BottomNavigationActivity
        /**
         * One flag sits behind setPinPromptEnabled, isPinPromptEnabled and isFromPin; when it is
         * false, onStop leaves the wallet content in place.
         */
        private var pinPromptEnabled = true

        fun setPinPromptEnabled(enabled: Boolean) {
            pinPromptEnabled = enabled
        }

        var isPinPromptEnabled: Boolean
            get() = pinPromptEnabled
            /**
             * The JvmName keeps this setter from clashing on the JVM with the explicit
             * setPinPromptEnabled function.
             */
            @JvmName("updatePinPromptEnabled") set(enabled) {
                pinPromptEnabled = enabled
            }

        /**
         * Cleared before leaving the wallet for a credit screen, so stopping on the way does not
         * lock the wallet; the same flag as isPinPromptEnabled.
         */
        var isFromPin: Boolean
            get() = pinPromptEnabled
            set(enabled) {
                pinPromptEnabled = enabled
            }

        /**
         * The wallet PIN session has ended (HTTP 428): the wallet tab goes back to its PIN screen.
         * May be called from a network thread, so the tab switch runs on the UI thread.
         */
        fun onPreconditionRequired() {
            // Does nothing until an activity has been created. Otherwise it selects the wallet
            // item, and if that item was already selected the reselect handler runs instead.
            if (this::instance.isInitialized) {
                instance.runOnUiThread { openWalletTab() }
            }
        }

        fun clearSession() {
            onPreconditionRequired()
        }

        fun startCreatePost() {
            openPostTab()
        }

        fun openHomeTab() {
            bottomNavigationView.selectedItemId = R.id.action_item_feed
        }

        /**
         * After a PIN reset: the wallet stack (password, OTP, new PIN) is cleared and the feed
         * tab is shown.
         */
        fun navigateToHome() {
            // Clears the current tab's stack using the navigator's default options (state loss
            // allowed), then selects the feed.
            instance.navigator.clearStack()
            openHomeTab()
        }

        fun openPostTab() {
            bottomNavigationView.selectedItemId = R.id.action_item_post
        }

        fun openWalletTab() {
            bottomNavigationView.selectedItemId = R.id.action_item_wallet
        }

        fun openAccountTab(mode: Int) {
            bottomNavigationView.selectedItemId = R.id.action_item_account
            AccountFragment.setPendingMode(mode)
        }

        /**
         * The Wallet extra makes setupNavigator open the wallet tab instead of selecting the feed.
         */
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, BottomNavigationActivity::class.java)
            intent.putExtra("Wallet", "Wallet")
            return intent
        }
    }


}
