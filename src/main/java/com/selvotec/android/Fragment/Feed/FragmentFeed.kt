/*
 * Hosts three timelines (images, status and trades) in a ViewPager inside a pull-to-refresh
 * layout, under a header that shows the user's profile, wallet balance, activity counts, chat and
 * notification badges and a countdown to the next burn. A pull-to-refresh or a tap on the new-post
 * button calls setLoadingState(true), which shows the shimmer, hides the feed, removes the
 * first-time fragment and reloads the balance. Each child timeline reports back through its
 * loadListener, and setLoadingState(false) shows the feed again. Every balance response stores
 * nextBurnTime and restarts a CountDownTimer, and when that timer finishes it loads the balance
 * again. EventBus events arrive only between onResume and onPause and update the new-post button
 * and the badges. Views are looked up by id on each use, so most steps need the fragment's view to
 * exist.
 */
package com.selvotec.android.Fragment.Feed

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.NewsFeed.Activity_Notification
import com.selvotec.android.Activity.NewsFeed.ChatListActivity
import com.selvotec.android.Activity.NewsFeed.SearchPeopleActivity
import com.selvotec.android.Activity.NewsFeed.TrendingActivity
import com.selvotec.android.Adapter.FtueFragment
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Fragment.Wallet.CreditSummeryFragment
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.CheckBalanceResponse
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.PreferenceSettingModel
import com.selvotec.android.SelvotecApplication
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.commons.adapters.FragmentTabAdapter
import com.selvotec.android.utils.SearchScope
import com.selvotec.android.utils.createTabSelectedListener
import com.selvotec.android.utils.formatNumberTwoDecimals
import com.selvotec.android.utils.subscribeWithResponse
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Also serves as the app bar offset listener so that pull-to-refresh works only while the app bar
 * is fully expanded.
 */
class FragmentFeed : BaseFragment(), AppBarLayout.OnOffsetChangedListener {

    // Fragments
    private lateinit var timelineImageFragment: FeedTimelineFragment
    /**
     * Set in setupTabs from onViewCreated; the refresh and new-post handlers use these fields, so
     * they must not run before the view is created.
     */
    private lateinit var timelineStatusFragment: FeedTimelineFragment
    private lateinit var timelineTradesFragment: TradeTimelineFragment

    // Timers
    private var countDownTimer: CountDownTimer? = null
    /**
     * Next burn moment in epoch seconds, taken from the balance response and kept so onResume can
     * restart the countdown with the right remaining time.
     */
    private var nextBurnTime: Long = 0

    // Adapter / Scroll
    private var pagerAdapter: FragmentTabAdapter? = null
    /**
     * Turns pull-to-refresh on only while the pager's own vertical scroll is exactly 0.
     */
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
        view?.findViewById<SwipeRefreshLayout>(R.id.swpNewsFeed)?.let {
            val pager = view?.findViewById<ViewPager>(R.id.viewpagerTimeline)
            it.isEnabled = pager?.scrollY == 0
        }
    }

    // EventBus state
    private var postType = ""

    /**
     * Single instance, added to the activity's fragment manager in onCreateView and removed when
     * loading first starts.
     */
    private val firstTimeFragment = FtueFragment()

    /**
     * EventBus payload; only its arrival matters, since the handler reads the count from
     * preferences.
     */
    @Keep
    data class ChatCount(val chat_count_received:Boolean)
    /**
     * EventBus payload; postType selects which tab the new-post button opens ("image" or "text").
     */
    @Keep
    data class PostUpdated(val isUpdated: Boolean, val postType:String)

    /**
     * Shows the new-post button only when isUpdated is true; a later event overwrites postType, so
     * the button follows the most recent post type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewPost(postUpdated: PostUpdated) {
        if (postUpdated.isUpdated) {
            // New content available
            if (view?.findViewById<CardView>(R.id.btnNewPost)?.visibility == View.GONE)
                view?.findViewById<CardView>(R.id.btnNewPost)?.visibility = View.VISIBLE
            postType = postUpdated.postType

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatCount(chatCount: ChatCount){
        updateChatBadge()
    }

    /**
     * Reads the stored chat count: 0 hides the badge, and any other value is shown in full, with
     * no "5+" cap unlike the notification badge.
     */
    private fun updateChatBadge(){
        val count = AppPreferences.getIntWithDefault(activity,"chat_count",0)
        view?.findViewById<TextView>(R.id.txtChatCount)?.visibility = if (count == 0) View.GONE else View.VISIBLE
        view?.findViewById<TextView>(R.id.txtChatCount)?.text = "$count"
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPreferenceChanged(model: PreferenceSettingModel) {
        updateNotificationBadge()
    }

    /**
     * When the fragment is shown again, setStatusBarLight(false) is applied again on API 21 and
     * above.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(!hidden){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                getBaseActivity().setStatusBarLight(false)
            }
        }
    }

    /**
     * An offset of 0 means the app bar is fully expanded; any collapse turns refresh off so the
     * gesture scrolls the app bar instead.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        view!!.findViewById<SwipeRefreshLayout>(R.id.swpNewsFeed).isEnabled = (verticalOffset == 0)
    }

    override fun onResume() {
        super.onResume()
        view!!.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).startShimmer()
        // Paired with unregister in onPause; EventBus throws if the same subscriber is registered
        // twice, so the two calls must stay balanced.
        EventBus.getDefault().register(this)

        // Restarts only if a timer was created earlier, meaning at least one balance response
        // arrived; the remaining time is recomputed from nextBurnTime, so time spent stopped is
        // not lost.
        countDownTimer?.let{
            startBurnCountdown(nextBurnTime)
        }
        view!!.findViewById<AppBarLayout>(R.id.appbar_feed).addOnOffsetChangedListener(this)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onPause() {
        super.onPause()
        view!!.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmer()
        EventBus.getDefault().unregister(this)
        view!!.findViewById<AppBarLayout>(R.id.appbar_feed).removeOnOffsetChangedListener(this)
    }

    override fun onStop() {
        super.onStop()
        // Cancelling here stops ticks while the fragment is not visible; onResume starts a fresh
        // timer.
        countDownTimer?.cancel()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        // Runs before the layout is inflated; it adds to the activity's fragment manager, not to
        // this fragment's view.
        showFirstTimeFragment()
        return inflater.inflate(R.layout.fragment_feed, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTabs()


        // Returning true tells SwipeRefreshLayout that the child can still scroll up, which blocks
        // a refresh; the threshold is 10 pixels of the pager's scrollY, and the !! throws if the
        // pager is missing.
        view.findViewById<SwipeRefreshLayout>(R.id.swpNewsFeed).setOnChildScrollUpCallback { _, _ ->
            val isScrollingY = view?.findViewById<ViewPager>(R.id.viewpagerTimeline)?.scrollY!! > 10
            isScrollingY
        }

        view.findViewById<SwipeRefreshLayout>(R.id.swpNewsFeed).setOnRefreshListener {
            setLoadingState(true)

            // Page indices follow the order in setupViewPager: 0 is images, 1 is status, 2 is
            // trades.
            when (view?.findViewById<ViewPager>(R.id.viewpagerTimeline)?.currentItem) {
                0 -> {
                    timelineImageFragment.invalidateData()
                }
                1 -> {
                    timelineStatusFragment.invalidateData()
                }
                2 -> {
                    timelineTradesFragment.invalidateData()
                }
            }

        }
    }

    /**
     * Needs the view (it uses view!!), so it runs from onViewCreated, and it creates new child
     * fragment instances each time it runs.
     */
    private fun setupTabs() {
        // Setup timeline fragments
        timelineImageFragment = FeedTimelineFragment.FACTORY.create(FeedType.image)
        timelineStatusFragment = FeedTimelineFragment.FACTORY.create(FeedType.text)
        timelineTradesFragment =
            TradeTimelineFragment.FACTORY.newInstance(FeedType.trade, SearchScope.all)

        // Bind tabs and viewpager
        view?.findViewById<TabLayout>(R.id.tabsTimeline)!!.setupWithViewPager(view?.findViewById(R.id.viewpagerTimeline))

        // Add tab selection listener
        view?.findViewById<TabLayout>(R.id.tabsTimeline)!!.addOnTabSelectedListener(
            createTabSelectedListener(view!!.findViewById(R.id.viewpagerTimeline))
        )

        // Setup view pager
        setupViewPager()

        // Set loading listeners
        timelineImageFragment.loadListener = { setLoadingState(it) }
        // Every child routes its loading changes into setLoadingState, so loading in any tab
        // toggles the shared shimmer and feed visibility.
        timelineStatusFragment.loadListener = { setLoadingState(it) }
        timelineTradesFragment.loadListener = { setLoadingState(it) }

    }

    /**
     * True hides the new-post button, shows the shimmer, hides the feed, drops the first-time
     * fragment and reloads the balance, so each refresh also refreshes the header. False restores
     * the feed and ends the refresh spinner.
     */
    private fun setLoadingState(isLoading: Boolean) {
        if (isLoading) {
            if (view?.findViewById<CardView>(R.id.btnNewPost)?.visibility == View.VISIBLE)
                view?.findViewById<CardView>(R.id.btnNewPost)?.visibility = View.GONE
            view?.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)?.startShimmer()
            view?.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)?.visibility = View.VISIBLE
            view?.findViewById<CoordinatorLayout>(R.id.coor_feed)?.visibility = View.GONE
            hideFirstTimeFragment()
            loadBalance()
        } else {
            // The false branch posts to the UI thread so that a child may report completion from
            // any thread.
            getBaseActivity().runOnUiThread {
                view?.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)?.stopShimmer()
                view?.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)?.visibility = View.GONE
                view?.findViewById<CoordinatorLayout>(R.id.coor_feed)?.visibility = View.VISIBLE

                // The !! throws if the view is gone when this posted block runs.
                if (view?.findViewById<SwipeRefreshLayout>(R.id.swpNewsFeed)?.isRefreshing!!) {
                    view?.findViewById<SwipeRefreshLayout>(R.id.swpNewsFeed)?.setRefreshing(false)
                }
            }
        }
    }

    /**
     * Setup the view pager
     */
    private fun setupViewPager() {
        // Insertion order fixes the page indices that the refresh listener, the new-post handler
        // and handleBackPress rely on.
        pagerAdapter = FragmentTabAdapter(childFragmentManager).apply {
            addFragment(timelineImageFragment, "Images")
            addFragment(timelineStatusFragment, "Status")
            addFragment(timelineTradesFragment, "Trades")
        }

        view?.findViewById<ViewPager>(R.id.viewpagerTimeline)?.adapter = pagerAdapter
        // Setting the limit to the page count (3) keeps every timeline's fragment alive while the
        // user swipes, so invalidateData can reach any tab.
        view?.findViewById<ViewPager>(R.id.viewpagerTimeline)?.offscreenPageLimit = pagerAdapter?.count!!
        view?.findViewById<ViewPager>(R.id.viewpagerTimeline)?.addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(
                view?.findViewById(
                    R.id.tabsTimeline
                )
            )
        )
    }

    /**
     * Wires listeners, loads balance and profile, and observes the credit view model against
     * viewLifecycleOwner, so the observers stop when the view is destroyed.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getBaseActivity().setStatusBarLight(false)
        }

        setupClickListeners()

        loadBalance()
        // Hides the button, starts loading, then after 500 ms switches to the tab for postType and
        // invalidates it; "image" goes to tab 0, "text" to tab 1, and any other value switches and
        // invalidates nothing.
        view!!.findViewById<CardView>(R.id.btnNewPost).setOnClickListener {
            view?.findViewById<CardView>(R.id.btnNewPost)?.visibility = View.GONE
            setLoadingState(true)

            view?.postDelayed({
                when (postType) {
                    "image" -> {
                        if(view?.findViewById<ViewPager>(R.id.viewpagerTimeline)?.currentItem != 0)
                        view?.findViewById<ViewPager>(R.id.viewpagerTimeline)?.currentItem = 0

                        timelineImageFragment.invalidateData()
                    }
                    "text" -> {
                        if(view?.findViewById<ViewPager>(R.id.viewpagerTimeline)?.currentItem != 1)
                        view?.findViewById<ViewPager>(R.id.viewpagerTimeline)?.currentItem = 1

                        timelineStatusFragment.invalidateData()

                    }
                }
            }, 500)
        }
        loadProfile()


        (getBaseActivity().application as SelvotecApplication).getCreditViewModel(getBaseActivity())
            ?.pendingInteractionData?.observe(viewLifecycleOwner, Observer { t ->
                view?.findViewById<TextView>(R.id.txt_tl_sent)?.text = "${t?.consumed_activity}/${t?.total_available_activity}"
            })
        (getBaseActivity().application as SelvotecApplication).getCreditViewModel(getBaseActivity())
            ?.AvailableBalance?.observe(viewLifecycleOwner, Observer { bidPlaced ->
                view?.findViewById<TextView>(R.id.txt_itd_bal)?.text = "${formatNumberTwoDecimals(bidPlaced?.total_available_balance).trim().replace(regex = "(\\.\\d*$)".toRegex(),"")}"
                // The regex strips the last dot and the digits after it, so if
                // formatNumberTwoDecimals gives "12.50" the label reads "(Approx: 12 $)".
                view?.findViewById<TextView>(R.id.txt_approx)?.text = "(Approx: ${formatNumberTwoDecimals(bidPlaced?.approximate_balance).trim().replace(regex = "(\\.\\d*$)".toRegex(),"")} $)"
            })
    }

    /**
     * Reads the name, handle and image URL from encrypted preferences and shows the placeholder
     * while the image loads; it runs again after each successful balance response.
     */
    private fun loadProfile(){
        view?.findViewById<TextView>(R.id.txtName)?.text = "${AppPreferences.getEncryptedString(getBaseActivity(),"first_name")} ${AppPreferences.getEncryptedString(getBaseActivity(),"last_name")}"
        view?.findViewById<TextView>(R.id.txtNTag)?.text = "@${AppPreferences.getEncryptedString(getBaseActivity(),"handle")}"
        Glide.with(getBaseActivity()).load(AppPreferences.getEncryptedString(getBaseActivity(),"profile_image"))
            .apply(RequestOptions().placeholder(R.drawable.default_profile_image)).into(view!!.findViewById<CircleImageView>(R.id.imgC))
    }

    private fun setupClickListeners() {

        // The approximate balance is shown only when the stored isExchange flag is true; the flag
        // is read once here.
        view!!.findViewById<TextView>(R.id.txt_approx).visibility = if (AppPreferences.getBooleanWithDefault(getBaseActivity(),"isExchange",false)) View.VISIBLE else View.GONE

        this.updateNotificationBadge()
        this.updateChatBadge()
        view!!.findViewById<ImageView>(R.id.ivSelvotecIcon).setOnClickListener {
            refreshImages()
        }
        view!!.findViewById<ImageView>(R.id.ivSearch).setOnClickListener {
            startActivity(Intent(getBaseActivity(), TrendingActivity::class.java))
        }
        view!!.findViewById<ImageView>(R.id.ivAddPeople).setOnClickListener {
            startActivity(Intent(getBaseActivity(), SearchPeopleActivity::class.java))
        }
        view!!.findViewById<ImageView>(R.id.ivFeedChat).setOnClickListener {
            // The local chat count is zeroed at once, before the server call in clearChatCount
            // answers.
            AppPreferences.setInt(context,"chat_count",0)
            clearChatCount()
            startActivity(Intent(getBaseActivity(), ChatListActivity::class.java))
        }
        view!!.findViewById<ImageView>(R.id.ivNotification).setOnClickListener {
            clearNotificationCount()
            startActivity(Intent(getBaseActivity(), Activity_Notification::class.java))
        }
        view!!.findViewById<CardView>(R.id.balanceBanner).setOnClickListener {
            startActivity(Intent(getBaseActivity(), CreditSummeryFragment::class.java))
        }

        view!!.findViewById<CircleImageView>(R.id.imgC).setOnClickListener {
            openProfile()
        }
        view!!.findViewById<TextView>(R.id.txtName).setOnClickListener {
            openProfile()
        }
        view!!.findViewById<TextView>(R.id.txtNTag).setOnClickListener {
            openProfile()
        }

    }

    /**
     * Public entry point; tapping the app icon scrolls only the image timeline to its top.
     */
    fun refreshImages() {
        timelineImageFragment.scrollToTop()
    }

    /**
     * Opens the public profile screen with the current user's own stored user_id as the target.
     */
    private fun openProfile(){
        val intent = Intent(getBaseActivity(),PublicProfileActivity::class.java)
        intent.putExtra("target_user_id",AppPreferences.getEncryptedString(getBaseActivity(),"user_id"))
        startActivity(intent)
    }

    /**
     * Sets the notification badge count
     */
    private fun updateNotificationBadge() {
        // A count of 0 hides the badge, and counts above 5 show as "5+"; for example 7 shows "5+"
        // and 3 shows "3".
        val count = AppPreferences.getIntWithDefault(activity,"notification_count",0)
        view?.findViewById<TextView>(R.id.txtNotificationCount)?.visibility =
            if (count == 0) View.GONE else View.VISIBLE
        view?.findViewById<TextView>(R.id.txtNotificationCount)?.text =
            if (count > 5) "5+" else "$count"
    }


    private fun loadBalance(){
        // A failed balance request is retried up to 5 times. It runs on a background scheduler
        // and delivers on the main thread. The subscription is tracked with addDisposable.
        val disposable = ApiUtils.getWalletService().checkBalance("ITD").retry(5L).subscribeOn(
            Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWithResponse { handleBalanceResponse(it) }
        addDisposable(disposable)
    }

    /**
     * Acts only when errCode is 200 and data is present; any other response leaves the header
     * unchanged.
     */
    private fun handleBalanceResponse(it:BaseResponse<CheckBalanceResponse>){
        if (it.errCode == 200){
            it.data?.let { data ->
                view?.findViewById<TextView>(R.id.txt_approx)?.text ="(Approx: ${formatNumberTwoDecimals(data.approximate_balance).trim().replace(regex = "(\\.\\d*$)".toRegex(),"")} $)"
                view?.findViewById<TextView>(R.id.txt_itd_bal)?.text = "${formatNumberTwoDecimals(data.totalAvailableBalance).trim().replace(regex = "(\\.\\d*$)".toRegex(),"")}"
                view!!.findViewById<TextView>(R.id.txt_tl_sent).text = "${data.consumed_activity}/${data.total_available_activity}"
                view!!.findViewById<TextView>(R.id.txt_tl_received).text = "${data.received_activity}"

                // nextBurnIn is read as epoch seconds by startBurnCountdown, and the !! throws if
                // the server omits it.
                nextBurnTime = it.data?.nextBurnIn!!
                startBurnCountdown(it.data?.nextBurnIn!!)

                loadProfile()
            }
        }
    }

    /**
     * time is in epoch seconds and the current time in epoch milliseconds, because timeInMillis
     * does not depend on the calendar's zone. For example, 1,700,000,100 s minus 1,700,000,000,000
     * ms gives a 100,000 ms countdown that ticks every second. A past time gives a value of 0 or
     * less, and CountDownTimer then calls onFinish at once.
     */
    private fun startBurnCountdown(time:Long){
        // Only one countdown may run at a time
        countDownTimer?.cancel()
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val currentTimeInMillis = calendar.timeInMillis
        val burnTimeInMillis =   time * 1000 - currentTimeInMillis
        countDownTimer =  object : CountDownTimer(burnTimeInMillis, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // The UTC zone makes the remaining milliseconds print as a duration; for example
                // 3,723,000 ms shows "01:03:43". Durations of 24 hours or more wrap, because only
                // hours, minutes and seconds are printed.
                val dateFormat = SimpleDateFormat("HH:mm:ss")
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                val formattedDate = dateFormat.format(millisUntilFinished)
                view?.findViewById<TextView>(R.id.txt_nextburnValue)?.text = formattedDate
            }

            // Reloading the balance brings a new nextBurnIn, which starts the next countdown.
            override fun onFinish() {
                loadBalance()
            }
        }.start()
    }


    /**
     * The badge is hidden and the stored count zeroed only in the callback passed to
     * subscribeWithResponse, while the notification screen opens right away.
     */
    private fun clearNotificationCount(){
        val disposable = ApiUtils.getAPIService().markAllNotificationsRead().subscribeOn(
            Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWithResponse {
                view?.findViewById<TextView>(R.id.txtNotificationCount)?.visibility = View.GONE
                AppPreferences.setInt(context,"notification_count",0)
            }
        addDisposable(disposable)
    }

    /**
     * Same pattern as clearNotificationCount, applied to the chat badge and the chat_count
     * preference.
     */
    private fun clearChatCount(){
        val disposable = ApiUtils.getAPIService().markChatRead().subscribeOn(
            Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWithResponse {
                view?.findViewById<TextView>(R.id.txtChatCount)?.visibility = View.GONE
                AppPreferences.setInt(context,"chat_count",0)
            }
        addDisposable(disposable)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 222 with RESULT_OK is handled, and it only prints the returned
        // commentCount.
        when(requestCode){
            222 ->{
                if (resultCode == Activity.RESULT_OK){
                    println("------ ${data?.getStringExtra("commentCount")}")
                }

            }
        }
    }

    /**
     * Serializable, so a value can be put into a Bundle or Intent extra; the tab factories above
     * take image, text and trade.
     */
    enum class FeedType : Serializable {
        image,
        text,
        trade,
        video
    }

    /**
     * The commit is asynchronous, so the fragment is attached after this call returns.
     */
    private fun showFirstTimeFragment(){
        activity?.supportFragmentManager?.let {
            it.beginTransaction().apply {
                add(R.id.firstTimeFragment,firstTimeFragment)
                commit()
            }
        }
    }

    /**
     * Runs on every loading start, so the first-time fragment disappears as soon as the first feed
     * load begins.
     */
    private fun hideFirstTimeFragment(){
        activity?.supportFragmentManager?.let {
            it.beginTransaction().apply {
                hide(firstTimeFragment)
                remove(firstTimeFragment)
                commit()
            }
        }
    }

    /**
     * Returns true only on tab 0 when the image timeline reports isAtTop; on any other tab it
     * jumps to tab 0 and returns false.
     */
    fun handleBackPress(): Boolean {
        return if (view?.findViewById<ViewPager>(R.id.viewpagerTimeline)?.currentItem == 0) {
            timelineImageFragment.isAtTop()
        } else {
            view?.findViewById<ViewPager>(R.id.viewpagerTimeline)?.currentItem = 0
            false
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()

    }

}
