/*
 * Shows the first-time user screen: it fetches banner data from the API and fills a welcome card,
 * a carousel of pending tasks and a horizontal list of how-to-use videos. onActivityCreated builds
 * the video list before starting the request, so its adapter exists when the response arrives. The
 * fragment owns the item lists, and its inner adapters use and change them directly. Tapping a
 * task banner loads a matching fragment into the tasks container. Confirming the skip dialog calls
 * the API and hides the task views.
 */
package com.selvotec.android.Adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubeThumbnailLoader
import com.google.android.youtube.player.YouTubeThumbnailView
import com.google.gson.Gson
import com.selvotec.android.Activity.BonusTaskActivity
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.NewsFeed.SearchPeopleActivity
import com.selvotec.android.Activity.NewsFeed.UserListActivity
import com.selvotec.android.Activity.NewsFeed.VideoPreviewActivity
import com.selvotec.android.Banner.BannerLayout
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Fragment.Feed.UserListFragment
import com.selvotec.android.Fragment.Feed.VideoPlayerFragment
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.FtueModel
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.VerbEnum
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.fragment2.PostDetailsFragment
import com.selvotec.android.utils.PostType
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The inner adapters use requireView() and childFragmentManager, so they only work while this
 * fragment's view exists.
 */
class FtueFragment : BaseFragment() {
    /**
     * Handed to FirstTimeAdapter at construction, but updateItems clears it and then points the
     * adapter at a new filtered list.
     */
    private val firstTimeItems: ArrayList<FtueModel.Banners.Banner1> = ArrayList()
    /**
     * The same list instance backs HowToUseAdapter: showBanners refills it and the skip button
     * removes entries from it.
     */
    private val howToUseItems: ArrayList<FtueModel.Banners.Banner1> = ArrayList()
    /**
     * Assigned only in setupBannerLayout, which runs when banner_2 has entries, and updateItems is
     * called right after that.
     */
    private lateinit var firstTimeAdapter: FtueFragment.FirstTimeAdapter
    private lateinit var howToUseAdapter: FtueFragment.HowToUseAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ftue, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must come before loadBanners, because showBanners writes to howToUseAdapter.
        setupHowToUse()
        loadBanners()
        requireView().findViewById<TextView>(R.id.tvTasksSeeAll).setOnClickListener {
            startActivity(Intent(activity, SearchPeopleActivity::class.java))
        }
        requireView().findViewById<View>(R.id.incCompleteTask).setOnClickListener {
            startActivity(Intent(activity, BonusTaskActivity::class.java))
        }
    }

    /**
     * The observer gets onChanged from the notifyDataSetChanged in showBanners and
     * onItemRangeRemoved from the skip button's removal, and passes both on to onAdapterChanged.
     */
    private fun setupHowToUse() {
        howToUseAdapter =
            HowToUseAdapter(baseActivity, howToUseItems) { openVideoPreview(it) }
        val howToUseLayoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvHowToUse).apply {
            layoutManager = howToUseLayoutManager
            adapter = howToUseAdapter
        }
        howToUseAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                onAdapterChanged()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                onAdapterChanged()
            }
        })
    }

    /**
     * The whole banner is serialized with Gson and passed as the "extra_item" string extra, so the
     * receiving activity has to deserialize the same model type.
     */
    private fun openVideoPreview(item: FtueModel.Banners.Banner1) {
        startActivity(
            Intent(activity, VideoPreviewActivity::class.java)
                .putExtra("extra_item", Gson().toJson(item))
        )
    }

    /**
     * The request runs on the IO scheduler and its result is delivered on the main thread, because
     * showBanners changes views. The subscription is registered through addDisposable.
     */
    private fun loadBanners() {
        val request =
            ApiUtils.getApiService(activity).getFtueShowcards().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        addDisposable(
            request.subscribeWithResponse {
                showBanners(it)
            })
    }

    /**
     * Nothing happens unless errCode is 200 and data is not null. Each of the three banner groups
     * is handled on its own, so an empty group hides or clears only its own views.
     */
    private fun showBanners(response: BaseResponse<FtueModel>) {
        if (response.errCode == 200) {
            response.data?.let {
                // Only the first entry of banner_1 is shown, and an empty or null list hides the
                // welcome card.
                if (it.banners.banner_1 != null && it.banners.banner_1.isNotEmpty()) {
                    (requireView().findViewById<CardView>(R.id.tempWelcome)).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.b1Header).text =
                        it.banners.banner_1[0].header_text
                    requireView().findViewById<TextView>(R.id.b1Descr).text =
                        it.banners.banner_1[0].body_1_content
                    requireView().findViewById<TextView>(R.id.b1Footer).text =
                        it.banners.banner_1[0].footer_btn_1_text
                    // The footer button always opens the terms screen, whatever the server sent
                    it.banners.banner_1[0].footer_btn_1_text =
                        "com.selvotec.android.Fragment.General.TermsAndConditions"
                    // The target class is looked up by name from the footer text just overwritten
                    // above, so that string has to stay a fully qualified class name. The click
                    // starts it as an activity with a "webUrl" extra.
                    val termsAndConditions: Class<*> =
                        Class.forName(it.banners.banner_1[0].footer_btn_1_text ?: "")
                    requireView().findViewById<TextView>(R.id.b1Footer)
                        .setOnClickListener { v: View? ->
                            startActivity(
                                Intent(
                                    baseActivity,
                                    termsAndConditions
                                ).putExtra(
                                    "webUrl",
                                    "https://www.app.example/feedback/mobile"
                                )
                            )
                        }

                } else requireView().findViewById<CardView>(R.id.tempWelcome).visibility =
                    View.GONE

                // When banner_2 is null or empty, the carousel is left alone and only the
                // complete-task view is hidden.
                if (it.banners.banner_2 != null && it.banners.banner_2.isNotEmpty()) {
                    // The banner count here is the unfiltered size. updateItems sets the adapter
                    // again with the count of pending items.
                    setupBannerLayout(it.banners.banner_2.size)
                    requireView().findViewById<TextView>(R.id.possibleItd).text =
                        it.balance.possible_claim
                    requireView().findViewById<TextView>(R.id.claimedItd).text =
                        it.balance.claimed
                    requireView().findViewById<View>(R.id.incCompleteTask).visibility =
                        View.VISIBLE
                    // Pass a copy so the response's list is not changed by the adapter.
                    firstTimeAdapter.updateItems(it.banners.banner_2.toMutableList())
                } else {
                    requireView().findViewById<View>(R.id.incCompleteTask).visibility =
                        View.GONE
                }
                // banner_3 holds the how-to-use videos.
                howToUseItems.clear()
                // A null banner_3 still clears the list, so old videos do not stay on screen.
                howToUseItems.addAll(it.banners.banner_3.orEmpty())
                howToUseAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Creates firstTimeAdapter over firstTimeItems and attaches the skip-link handler. This is the
     * only place that assigns firstTimeAdapter.
     */
    private fun setupBannerLayout(size: Int) {
        firstTimeAdapter = FirstTimeAdapter(baseActivity, firstTimeItems)
        requireView().findViewById<BannerLayout>(R.id.bannerLayout).setBannerAdapter(firstTimeAdapter, size)
        requireView().findViewById<TextView>(R.id.tvTasksSkip).setOnClickListener {
            showSkipDialog()
        }
    }

    /**
     * The dialog is shown under the tag "SkipDialog". Only the positive button sends the skip
     * request, and both buttons dismiss the dialog.
     */
    private fun showSkipDialog() {

        val dialog: CommonDialogFragment =
            CommonDialogFragment.newInstance(getString(R.string.confirm), getString(R.string.label_cancel), description = getString(R.string.skipwarning))
        dialog.setPositiveCallback {
            fetchInfo()
            dialog.dismiss()
        }

        dialog.setNegativeCallback {
            dialog.dismiss()
        }
        dialog.show(baseActivity.supportFragmentManager, "SkipDialog")
    }

    /**
     * Same threading as loadBanners: the request runs on IO and showTasksInfo runs on the main
     * thread.
     */
    private fun fetchInfo() {
        val request =
            ApiUtils.getApiService(activity).skipFtue().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        addDisposable(
            request.subscribeWithResponse {
                showTasksInfo(it)
            })
    }

    /**
     * Uses view?. calls, so a response that comes after the view is destroyed changes nothing.
     * When errCode is not 200, the server's message is shown in an indefinite snackbar instead.
     */
    private fun showTasksInfo(response: BaseResponse<InfoResponse>) {
        if (response.errCode == 200) {
            (view?.findViewById<CardView>(R.id.cardTasks))?.visibility = View.GONE
            view?.findViewById<View>(R.id.incCompleteTask)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.tvtasksTitle)?.visibility = View.GONE
        } else {
            baseActivity.showIndefiniteSnackbar(response.errMsg)
        }
    }

    private fun onAdapterChanged() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Feeds the banner carousel with pending tasks. Its view holders also control the tasks card
     * and the fragment shown under it.
     */
    inner class FirstTimeAdapter(
        private val context: Context,
        firstTimeActivityItems: MutableList<FtueModel.Banners.Banner1>
    ) :
        RecyclerView.Adapter<FtueFragment.FirstTimeAdapter.FirstTimeViewHolder>() {
        /**
         * Replaced by updateItems, so the holders and getItemCount always read the current list
         * through this property.
         */
        var items: MutableList<FtueModel.Banners.Banner1> =
            firstTimeActivityItems

        /**
         * Images are loaded with the disk cache turned off, so each bind fetches the background
         * again.
         */
        override fun onBindViewHolder(holder: FirstTimeViewHolder, position: Int) {
            if (items.isEmpty()) {
                return
            }
            Glide.with(context).load(items[position].background).apply(
                RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
            ).into(holder.itemView.findViewById<ImageView>(R.id.myBannerImage))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FirstTimeViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_banner, parent, false)
            return FirstTimeViewHolder(v)
        }

        /**
         * Clearing this.items first empties the list it currently points to, which at first is the
         * fragment's firstTimeItems. After that the property points to a fresh list.
         */
        fun updateItems(firstTimeActivityItems: List<FtueModel.Banners.Banner1>) {
            this.items.clear()
            // Only tasks that are not done yet are shown
            val items: MutableList<FtueModel.Banners.Banner1> =
                ArrayList<FtueModel.Banners.Banner1>()
            for (item in firstTimeActivityItems) {
                // A done value of null is left out as well. For example, done values false, true
                // and null leave one item.
                if (item.done == false) {
                    items.add(item)
                }
            }
            this.items = items.toMutableList()
            // The carousel is set again with the filtered count, replacing the size that
            // setupBannerLayout passed.
            requireView().findViewById<BannerLayout>(R.id.bannerLayout)
                .setBannerAdapter(
                    firstTimeAdapter,
                    items.size
                )

        }


        override fun getItemCount(): Int {
            return items.size
        }

        inner class FirstTimeViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            /**
             * The listener is attached once per holder, and each click reads the item at its
             * current adapterPosition.
             */
            init {
                itemView.findViewById<ImageView>(R.id.myBannerImage).setOnClickListener {
                    requireView().findViewById<CardView>(R.id.cardTasks).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.incCompleteTask).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvtasksTitle).visibility =
                        View.VISIBLE
                    // Hidden for every task. Only the follow case shows it again in performTask.
                    requireView().findViewById<TextView>(R.id.tvTasksSeeAll).visibility =
                        View.GONE
                    // Create tasks keep the current title text, because they switch tabs instead
                    // of opening a fragment.
                    if (items[adapterPosition].verb != VerbEnum.create) {
                        requireView().findViewById<TextView>(R.id.tvtasksTitle).text =
                            "\t\t" + items[adapterPosition].body_2_content
                    }
                    performTask()
                }
            }

            /**
             * Chooses what to show from the item's verb, and a null verb does nothing. Like, share
             * and place_bid open post details with the ftue type, and set_ask uses ftuemypost.
             */
            private fun performTask() {

                items[adapterPosition].verb?.let {
                    when (it) {
                        VerbEnum.like -> {
                            showFragment(
                                PostDetailsFragment.newInstance(
                                    items[adapterPosition].body_1_link_android,
                                    type = PostType.ftue
                                )
                            )
                        }
                        // The follow task lists five suggested users and brings back the see-all
                        // link, which opens SearchPeopleActivity.
                        VerbEnum.follow -> {
                            requireView().findViewById<TextView>(R.id.tvTasksSeeAll).visibility =
                                View.VISIBLE
                            showFragment(
                                UserListFragment.newInstance(
                                    UserListActivity.UserListMode.MODE_SUGGESTED,
                                    limit = 5
                                )
                            )
                        }
                        VerbEnum.share -> {
                            showFragment(
                                PostDetailsFragment.newInstance(
                                    items[adapterPosition].body_1_link_android,
                                    type = PostType.ftue
                                )
                            )
                        }

                        // Switches to the post tab of the bottom navigation instead of loading a
                        // fragment here.
                        VerbEnum.create -> {
                            BottomNavigationActivity.openPostTab()
                        }

                        VerbEnum.watch -> {
                            showFragment(
                                VideoPlayerFragment.newInstance(
                                    items[adapterPosition].body_1_content
                                )
                            )
                        }
                        VerbEnum.set_ask -> {
                            showFragment(
                                PostDetailsFragment.newInstance(
                                    items[adapterPosition].body_1_link_android,
                                    type = PostType.ftuemypost
                                )
                            )
                        }
                        VerbEnum.place_bid -> {
                            showFragment(
                                PostDetailsFragment.newInstance(
                                    items[adapterPosition].body_1_link_android,
                                    type = PostType.ftue
                                )
                            )
                        }

                    }
                }

            }

            /**
             * Returns early if the fragment is already added. Otherwise it uses replace, so the
             * container only ever holds one task fragment, tagged with its class's simple name.
             */
            private fun showFragment(fragment: Fragment) {
                if (fragment.isAdded) {
                    return
                }
                // The child manager of the outer fragment, since the inner holder reaches
                // FtueFragment's members.
                val fm = childFragmentManager
                fm.beginTransaction()
                    .replace(
                        R.id.container_tasks,
                        fragment,
                        fragment.javaClass.simpleName
                    )
                    .commit()
            }
        }
    }

    /**
     * Feeds the horizontal video list. The play button calls clickListener with the tapped item,
     * and the skip link removes the item from the shared list.
     */
    inner class HowToUseAdapter(
        private val context: Context,
        howToUseItems: MutableList<FtueModel.Banners.Banner1>,
        val clickListener: (FtueModel.Banners.Banner1) -> Unit
    ) :
        RecyclerView.Adapter<FtueFragment.HowToUseAdapter.HowToUseViewHolder>() {
        var items: MutableList<FtueModel.Banners.Banner1> = howToUseItems

        /**
         * A missing header shows as an empty string.
         */
        override fun onBindViewHolder(holder: HowToUseViewHolder, position: Int) {
            val item = items[position]
            holder.itemView.findViewById<TextView>(R.id.tempHowToUse).text = item.header_text ?: ""
            // For example, a link whose path ends in /abc123 gives the video id abc123. A missing
            // link parses to an empty URI, so no id is passed on.
            val linkUrl: Uri = Uri.parse(item.body_1_content.orEmpty())
            // The last path segment of the link is the video id
            val urlData = linkUrl.lastPathSegment
            // The safe call skips thumbnail setup when the row layout has no thumbnail view. The
            // thumbnail view is set up again on every bind.
            holder.itemView.findViewById<YouTubeThumbnailView>(R.id.ivVideoThumb)?.apply {
                this.initialize(getString(R.string.youtube_api_key),
                    object : YouTubeThumbnailView.OnInitializedListener {
                        override fun onInitializationFailure(
                            thumbnailView: YouTubeThumbnailView?,
                            youTubeInitializationResult: YouTubeInitializationResult?
                        ) {
                        }

                        override fun onInitializationSuccess(
                            thumbnailView: YouTubeThumbnailView?,
                            youTubeThumbnailLoader: YouTubeThumbnailLoader?
                        ) {
                            // Loads the thumbnail only after setup succeeds. On failure the view
                            // is left as it is.
                            youTubeThumbnailLoader?.setVideo(urlData)
                        }

                    })
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HowToUseViewHolder {
            val v =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_how_to_use, parent, false)
            return HowToUseViewHolder(v)
        }


        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Both click handlers read adapterPosition when clicked, so a row that is being removed is
         * ignored.
         */
        inner class HowToUseViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            init {
                itemView.findViewById<FloatingActionButton>(R.id.ivPlayVideo)
                    .setOnClickListener {
                        val position = adapterPosition
                        if (position != RecyclerView.NO_POSITION) {
                            clickListener(items[position])
                        }
                    }
                itemView.findViewById<TextView>(R.id.tvHowToUseSkip)
                    .setOnClickListener {
                        removeItem()
                    }
            }

            private fun removeItem() {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    // Removes the item from the fragment's howToUseItems itself. notifyItemRemoved
                    // then runs the observer set up in setupHowToUse.
                    items.removeAt(position)
                    notifyItemRemoved(position)
                }
            }

        }
    }
}
