/*
 * Shows a user profile, either the signed-in user's own profile or, in mode 1, another user's
 * profile identified by the target_user_id argument. setupViews starts loadAccountDetails. Its 200
 * result goes through applyAccountDetails, which fills the header and then calls
 * updateProfileLayout, and every result triggers loadFollowCounts for the counters. The posts tab
 * and the portfolio tab are child fragments switched by two radio buttons. The options menu drives
 * the follow, mute and block requests, whose handlers change the shared accountDetails in place
 * and then redraw the menu items or the layout. Menu updates are null-safe on optionsMenu, so they
 * do nothing until onCreateOptionsMenu has stored the menu.
 */
package com.selvotec.android.Fragment.Account

import com.selvotec.android.ViewIds
import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.google.android.material.snackbar.Snackbar
import com.selvotec.android.Activity.Account.AccountPostListActivity
import com.selvotec.android.Activity.Account.Activity_EditProfile
import com.selvotec.android.Activity.Account.FollowedKeyWordsActivity
import com.selvotec.android.Activity.Account.PostListActivity
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.Account.ReferralActivity
import com.selvotec.android.Activity.Account.SettingsActivity
import com.selvotec.android.Activity.NewsFeed.SearchPeopleActivity
import com.selvotec.android.Activity.NewsFeed.UserListActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.EventBusHolder
import com.selvotec.android.Fragment.Feed.UserListFragment
import com.selvotec.android.Model.AccountDetails
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.Events
import com.selvotec.android.Model.FollowStatus
import com.selvotec.android.Model.FollowStatusResponse
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.commons.widgets.FollowUnFollowView
import com.selvotec.android.commons.widgets.ImageViewerDialog
import com.selvotec.android.utils.PostType
import com.selvotec.android.utils.ReadMoreTextView
import com.selvotec.android.utils.formatCompactCount
import com.selvotec.android.utils.loadProfileImage
import com.selvotec.android.utils.subscribeWithResponse
import com.selvotec.android.utils.toFollowStatusValue

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

/**
 * A fragment that reads its mode and target id from arguments, so it should be created through
 * newInstance.
 */
class AccountFragment : BaseFragment() {
    /**
     * The last details from a 200 response; null until then. The follow, mute and block handlers
     * change it in place rather than reloading it.
     */
    private var accountDetails: AccountDetails? = null
    /**
     * Starts as the argument value and is replaced by details.user_id after each successful load.
     * Every API call and child list after that uses the resolved id.
     */
    private var targetUserId: String = ""
    /**
     * Kept so the image viewer opens the same URL the header loaded.
     */
    private var profileImageUrl: String? = null
    /**
     * Stays null until onCreateOptionsMenu runs, so menu updates made before then have no effect.
     */
    private var optionsMenu: Menu? = null
    /**
     * Matched in onActivityResult to reload the profile after editing.
     */
    private val editProfileRequestCode = 121
    /**
     * Value 1 selects the public-profile menu, hides the edit button and lets a private profile be
     * shown as protected. Any other value behaves as the user's own profile.
     */
    private var profileMode = 0
    /**
     * Placeholder instance, replaced in onActivityCreated by one built with the target id.
     */
    private var postsFragment = AccountPostsFragment()
    private var hashtagFragment = AccountPortfolioFragment()

    companion object AccountFragmentFactory {
        private var pendingMode: Int? = null

        fun setPendingMode(mode: Int) {
            pendingMode = mode
        }

        // Both values are read back in onActivityCreated, which throws if the target id is absent.
        fun newInstance(
            mode: Int,
            targetUserId: String
        ): AccountFragment {
            val fragment = AccountFragment()
            val args = Bundle()
            args.putInt("argument_mode", mode)
            args.putString("target_user_id", targetUserId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Refreshes the details each time the fragment is shown again after being hidden. The refresh
     * is skipped below API 21.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            baseActivity().updateStatusBarColor(false)
            loadAccountDetails()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call, onCreateOptionsMenu is never invoked and optionsMenu stays null.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_account_new, container, false)
    }

    /**
     * Arguments must be read before setupViews, because setupViews reads profileMode and starts a
     * load with targetUserId. The load runs on the io scheduler and is observed on the main
     * thread, so its result arrives after the tab fragments are rebuilt below.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        baseActivity().setSupportActionBar(requireView().findViewById(ViewIds.Id.toolbar))
        val args = arguments
        // Bundle.getInt returns 0 for a missing key, so this throw only fires when there are no
        // arguments at all. An absent mode becomes 0, which is the own-profile mode.
        profileMode = args?.getInt("argument_mode")
            ?: throw IllegalArgumentException("Argument profileMode is missing.")
        // getString returns null for a missing key, so an absent id throws here.
        targetUserId = arguments?.getString("target_user_id")
            ?: throw IllegalArgumentException("Value for key {target_user_id} is missing.")
        requireView().findViewById<Toolbar>(ViewIds.Id.toolbar).title = ""
        baseActivity().supportActionBar?.title = ""
        setupViews()
        postsFragment = AccountPostsFragment.newInstance(targetUserId)
        hashtagFragment = AccountPortfolioFragment.newInstance(targetUserId)

        // Selecting the posts tab whitens its label and count, greys the portfolio ones, and shows
        // the posts fragment over the portfolio fragment.
        requireView().findViewById<RadioButton>(ViewIds.Id.rb_post).setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                requireView().findViewById<TextView>(ViewIds.Id.lblPost)
                    .setTextColor(ContextCompat.getColor(baseActivity(), R.color.white))
                requireView().findViewById<TextView>(ViewIds.Id.txtPostsValue)
                    .setTextColor(ContextCompat.getColor(baseActivity(), R.color.white))
                requireView().findViewById<TextView>(ViewIds.Id.lblHashtag)
                    .setTextColor(ContextCompat.getColor(baseActivity(), R.color.colorLightGrayText))
                requireView().findViewById<TextView>(ViewIds.Id.txtHashtagValue)
                    .setTextColor(ContextCompat.getColor(baseActivity(), R.color.colorLightGrayText))

                childFragmentManager.beginTransaction().hide(hashtagFragment).show(postsFragment)
                    .commit()

            }
        }
        // The portfolio fragment is added lazily, with tag "Hashtag", on its first selection.
        // Later selections only swap visibility with the posts fragment.
        requireView().findViewById<RadioButton>(ViewIds.Id.rb_hashtag).setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {

                requireView().findViewById<TextView>(ViewIds.Id.lblPost)
                    .setTextColor(ContextCompat.getColor(baseActivity(), R.color.colorLightGrayText))
                requireView().findViewById<TextView>(ViewIds.Id.txtPostsValue)
                    .setTextColor(ContextCompat.getColor(baseActivity(), R.color.colorLightGrayText))
                requireView().findViewById<TextView>(ViewIds.Id.lblHashtag)
                    .setTextColor(ContextCompat.getColor(baseActivity(), R.color.white))
                requireView().findViewById<TextView>(ViewIds.Id.txtHashtagValue)
                    .setTextColor(ContextCompat.getColor(baseActivity(), R.color.white))
                if (!hashtagFragment.isAdded) {
                    childFragmentManager.beginTransaction()
                        .add(R.id.FrameAccountList, hashtagFragment, "Hashtag")
                        .hide(postsFragment).commit()
                } else {
                    childFragmentManager.beginTransaction().hide(postsFragment).show(hashtagFragment)
                        .commit()
                }
            }
        }
    }

    /**
     * In mode 1 the list belongs to the viewed user. Otherwise it belongs to the signed-in user
     * whose id is stored in preferences under "user_id".
     */
    private fun openPostList(type: PostType) {
        val postListIntent = Intent(activity, PostListActivity::class.java)
        postListIntent.putExtra("type", type)
        postListIntent.putExtra(
            "target_user_id",
            if (profileMode == 1) targetUserId else AppPreferences.getEncryptedString(
                activity,
                "user_id"
            )
        )
        startActivity(postListIntent)
    }

    /**
     * Chooses the user id by the same rule as openPostList.
     */
    private fun openUserList(type: UserListActivity.UserListMode) {
        val listIntent = Intent(activity, UserListActivity::class.java)
        listIntent.putExtra("extra_mode", type)
        listIntent.putExtra(
            "target_user_id",
            if (profileMode == 1) targetUserId else AppPreferences.getEncryptedString(
                activity,
                "user_id"
            )
        )
        startActivity(listIntent)
    }

    /**
     * The progress bar is shown on subscribe and hidden on either success or error. The response
     * handling happens in applyAccountDetails, which subscribeWithResponse calls with the wrapped
     * response.
     */
    private fun loadAccountDetails() {
        val accountApi = ApiUtils.getAccountService()
        val getAccountDetails = accountApi.getAccountDetails(targetUserId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                requireView().findViewById<ProgressBar>(ViewIds.Id.pbAccountDetails).visibility =
                    View.VISIBLE
            }
            .doOnError {
                requireView().findViewById<ProgressBar>(ViewIds.Id.pbAccountDetails).visibility =
                    View.INVISIBLE
            }
            .doOnSuccess {
                requireView().findViewById<ProgressBar>(ViewIds.Id.pbAccountDetails).visibility =
                    View.INVISIBLE
            }
        addDisposable(subscribeWithResponse(getAccountDetails, this::applyAccountDetails))
    }

    /**
     * errCode -1 is ignored, 200 applies the data, and 404 shows the message and closes a
     * PublicProfileActivity host. Other codes change nothing. loadFollowCounts runs after every
     * outcome, using whatever targetUserId holds by then.
     */
    private fun applyAccountDetails(response: BaseResponse<AccountDetails>) {
        when (response.errCode) {
            -1 -> {}
            200 -> {
                response.data?.let { details ->
                    accountDetails = details
                    // For example, an argument that is a handle is replaced by the numeric user_id
                    // here, and the counts request below then uses that id.
                    targetUserId = details.user_id
                    // The tab lists are built with this id too, since the argument may be an
                    // @handle that the list endpoints do not take.
                    if (!postsFragment.isAdded) {
                        // Rebuilt only while the posts fragment is not yet attached. Once it is
                        // attached, the existing tab fragments keep the id they were created with.
                        postsFragment = AccountPostsFragment.newInstance(targetUserId)
                        hashtagFragment = AccountPortfolioFragment.newInstance(targetUserId)
                    }
                    view?.findViewById<TextView>(ViewIds.Id.txtUserName)
                        ?.let { it.text = "${details.first_name} ${details.last_name}" }
                    view?.findViewById<TextView>(ViewIds.Id.txtUserHandle)?.let {
                        it.text = "@${details.account_handle}"
                    }
                    view?.findViewById<ImageView>(ViewIds.Id.ivIsUserVerified)?.let {
                        // Only is_verify == 1 shows the badge. Any other value hides it.
                        it.visibility = if (details.is_verify == 1) View.VISIBLE else View.GONE
                    }
                    view?.findViewById<ReadMoreTextView>(ViewIds.Id.txtProfileDescription)?.let {
                        it.text = details.description
                    }
                    view?.findViewById<ReadMoreTextView>(ViewIds.Id.txtProfileDescription)?.let {
                        // A null or empty description hides the whole text view.
                        it.visibility = if (details.description.isNullOrEmpty()) View.GONE else View.VISIBLE
                    }
                    profileImageUrl = details.image
                    view?.findViewById<CircleImageView>(ViewIds.Id.imgUser)?.let {
                        loadProfileImage(it, Uri.parse(profileImageUrl))
                    }
                    // Reassigned on each successful load, replacing the previous listener. It
                    // copies the button's blocked state into accountDetails and redraws the block
                    // menu items.
                    requireView().findViewById<FollowUnFollowView>(ViewIds.Id.btnFollowUnFollow)
                        .onStatusChangeListener = { data: FollowUnFollowView.FollowUnFollowData ->
                            if (accountDetails != null) {
                                accountDetails!!.is_blocked = if (data.isBlocked) 1 else 0
                            }
                            updateBlockMenu()
                        }
                    // Runs only when data is present, so the layout reflects the fresh details.
                    updateProfileLayout()
                }
            }
            404 -> {
                // The same 404 handling appears in updateFollowCounts, so a missing user can
                // produce two toasts.
                baseActivity().showToastOnUiThread(response.errMsg, Toast.LENGTH_LONG)

                if (baseActivity() is PublicProfileActivity) {
                    baseActivity().finish()
                }
            }

        }
        loadFollowCounts()
    }

    /**
     * Has no progress indicator. The counts appear only when updateFollowCounts receives a 200
     * response.
     */
    private fun loadFollowCounts() {
        val accountApi = ApiUtils.getAccountService()
        val detailsSingle = accountApi.getAccountCount(targetUserId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        addDisposable(subscribeWithResponse(detailsSingle, this::updateFollowCounts))
    }

    /**
     * Handles errCode -1, 200 and 404 the same way as applyAccountDetails. The txtNoOfPosts view
     * shows followed_hashtags, which matches the llPosts row opening FollowedKeyWordsActivity.
     */
    private fun updateFollowCounts(loggedInUserDetailsResponse: BaseResponse<AccountDetails>) {
        when (loggedInUserDetailsResponse.errCode) {
            -1 -> {}
            200 -> {
                loggedInUserDetailsResponse.data?.let { details ->
                    view?.findViewById<TextView>(ViewIds.Id.txtNoOfFollowers)
                        ?.let { it.text = formatCompactCount(details.followers) }
                    view?.findViewById<TextView>(ViewIds.Id.txtNoOfFollowings)
                        ?.let { it.text = formatCompactCount(details.followings) }
                    view?.findViewById<TextView>(ViewIds.Id.txtNoOfPosts)
                        ?.let { it.text = formatCompactCount(details.followed_hashtags) }
                    view?.findViewById<TextView>(ViewIds.Id.txtNoOfTraded)
                        ?.let { it.text = formatCompactCount(details.traded_post_count) }
                    view?.findViewById<TextView>(ViewIds.Id.txtHashtagValue)
                        ?.let { it.text = formatCompactCount(details.hashtag_count) }
                    view?.findViewById<TextView>(ViewIds.Id.txtPostsValue)
                        ?.let { it.text = formatCompactCount(details.post_count) }
                }
            }
            404 -> {

                baseActivity().showToastOnUiThread(
                    loggedInUserDetailsResponse.errMsg,
                    Toast.LENGTH_LONG
                )

                if (baseActivity() is PublicProfileActivity) {
                    baseActivity().finish()
                }
            }

        }
    }

    /**
     * A profile is protected only when details are loaded, the account is private, the viewer does
     * not follow it, and the mode is 1. For example, is_private 1 with is_follow not FOLLOW in
     * mode 1 is protected. The same account in mode 0, or with null details, is not protected.
     */
    private fun updateProfileLayout() {
        val isProtectedProfile = accountDetails != null
                && accountDetails!!.is_private == 1
                && accountDetails!!.is_follow != FollowStatus.FOLLOW
                && profileMode == 1

        // Protected profiles disable the four counter rows, so their click listeners cannot open
        // lists.
        requireView().findViewById<LinearLayout>(ViewIds.Id.llPosts).isEnabled =
            !isProtectedProfile
        requireView().findViewById<LinearLayout>(ViewIds.Id.llTraded).isEnabled =
            !isProtectedProfile
        requireView().findViewById<LinearLayout>(ViewIds.Id.llFollowers).isEnabled =
            !isProtectedProfile
        requireView().findViewById<LinearLayout>(ViewIds.Id.llFollowings).isEnabled =
            !isProtectedProfile
        // The follow button is shown only in the protected layout. Otherwise following goes
        // through the menu items.
        requireView().findViewById<FollowUnFollowView>(ViewIds.Id.btnFollowUnFollow).visibility =
            if (isProtectedProfile) View.VISIBLE else View.GONE
        updateBlockMenu()
        updateMuteMenu()

        requireView().findViewById<FrameLayout>(ViewIds.Id.FrameAccountList).visibility =
            if (isProtectedProfile) View.GONE else View.VISIBLE

        // The tab bar needs both a non-protected profile and the "isHashTag" preference set to
        // true.
        requireView().findViewById<ConstraintLayout>(ViewIds.Id.constraintRadioGroup).visibility =
            if (isProtectedProfile) View.GONE else if (AppPreferences.getBoolean(
                    baseActivity(),
                    "isHashTag"
                )
            ) View.VISIBLE else View.GONE
        requireView().findViewById<CardView>(ViewIds.Id.cardPrivateIndication).visibility =
            if (isProtectedProfile) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(ViewIds.Id.rlHeader).visibility =
            if (isProtectedProfile) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.Id.tvTopSuggested).visibility =
            if (isProtectedProfile) View.VISIBLE else View.GONE
        optionsMenu?.findItem(R.id.menu_account_chat)?.isVisible = !isProtectedProfile
        // For a protected profile, the follow button is seeded with the blocked state, the follow
        // status and the user id. With null details it receives false, null and an empty id.
        if (isProtectedProfile) {
            requireView().findViewById<FollowUnFollowView>(ViewIds.Id.btnFollowUnFollow)
                .setFollowState(
                    accountDetails != null && accountDetails!!.is_blocked == 1,
                    if (accountDetails != null) accountDetails!!.is_follow else null,
                    if (accountDetails != null) accountDetails!!.user_id else ""
                )

            // Suggested users are placed through this profile's childFragmentManager, so they go
            // with it. Replacing keeps at most one suggestion list in the container across
            // repeated refreshes.
            childFragmentManager.beginTransaction().replace(
                R.id.frameLayoutSuggestedContainer, UserListFragment.newInstance(
                    UserListActivity.UserListMode.MODE_SUGGESTED,
                    targetUserId = targetUserId
                ),
                UserListFragment::class.java.simpleName
            ).commit()
        } else {
            // Shows unfollow when already following and follow otherwise, including when details
            // are null. This line does not hide the other item.
            optionsMenu?.findItem(if (accountDetails?.is_follow == FollowStatus.FOLLOW) R.id.menu_account_un_follow else R.id.menu_account_follow)?.isVisible =
                true
            showPostsFragment()
        }
    }

    /**
     * Adds the posts fragment once, with tag "Post". Later calls do nothing because isAdded is
     * already true.
     */
    private fun showPostsFragment() {

        if (!postsFragment.isAdded) {
            childFragmentManager.beginTransaction()
                .add(R.id.FrameAccountList, postsFragment, "Post").commit()
        }
    }

    /**
     * With null details, both block and unblock stay hidden. The loading item is always cleared
     * here, and the follow button's blocked flag is kept in step with is_blocked.
     */
    private fun updateBlockMenu() {
        optionsMenu?.findItem(R.id.menu_account_block)?.isVisible =
            accountDetails != null && accountDetails!!.is_blocked == 0
        optionsMenu?.findItem(R.id.menu_account_unblock)?.isVisible =
            accountDetails != null && accountDetails!!.is_blocked == 1
        optionsMenu?.findItem(R.id.menu_account_block_unblock_loading)?.isVisible = false
        requireView().findViewById<FollowUnFollowView>(ViewIds.Id.btnFollowUnFollow)
            .setBlocked(accountDetails != null && accountDetails!!.is_blocked == 1)
    }

    /**
     * Mute and unmute are offered only to a followed account. Both stay hidden when details are
     * null or the account is not followed.
     */
    private fun updateMuteMenu() {
        optionsMenu?.findItem(R.id.menu_account_mute)?.isVisible =
            accountDetails != null && accountDetails!!.is_mute == 0 && accountDetails!!.is_follow === FollowStatus.FOLLOW
        optionsMenu?.findItem(R.id.menu_account_un_mute)?.isVisible =
            accountDetails != null && accountDetails!!.is_mute == 1 && accountDetails!!.is_follow === FollowStatus.FOLLOW
        optionsMenu?.findItem(R.id.menu_account_loading_mute_un_mute)?.isVisible = false
    }

    /**
     * The result comes back through onActivityResult using editProfileRequestCode.
     */
    private fun openEditProfileScreen() {
        val intent = Intent(activity, Activity_EditProfile::class.java)


        startActivityForResult(intent, editProfileRequestCode)
    }

    /**
     * Only an OK result from the edit screen triggers a reload. A cancelled edit leaves the shown
     * details as they are.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == editProfileRequestCode && resultCode == Activity.RESULT_OK) {
            loadAccountDetails()
        }
    }

    /**
     * Publishes a GRID event on the event bus, wires the header click targets, and hides the edit
     * button in mode 1. It then starts the first details load.
     */
    private fun setupViews() {

        publishGridType(Events.AccountGridListSwitcher.Type.GRID)
        // Opens the followed-keywords screen with targetUserId, unlike the traded and follow rows,
        // which switch ids by mode.
        requireView().findViewById<LinearLayout>(ViewIds.Id.llPosts).setOnClickListener {
            startActivity(
                Intent(baseActivity(), FollowedKeyWordsActivity::class.java).putExtra(
                    "target_user_id",
                    targetUserId
                )
            )
        }
        requireView().findViewById<LinearLayout>(ViewIds.Id.llTraded).setOnClickListener {
            openPostList(PostType.traded)
        }
        requireView().findViewById<LinearLayout>(ViewIds.Id.llFollowers).setOnClickListener {
            openUserList(UserListActivity.UserListMode.MODE_FOLLOWERS)
        }
        requireView().findViewById<LinearLayout>(ViewIds.Id.llFollowings).setOnClickListener {
            openUserList(UserListActivity.UserListMode.MODE_FOLLOWING)
        }
        requireView().findViewById<ImageView>(ViewIds.Id.ivEditProfile).setOnClickListener(View.OnClickListener { openEditProfileScreen() })
        requireView().findViewById<CircleImageView>(ViewIds.Id.imgUser)
            .setOnClickListener { openProfileImageViewer() }
        // The back arrow is set only when hosted by PublicProfileActivity.
        if (activity is PublicProfileActivity) {
            requireView().findViewById<Toolbar>(ViewIds.Id.toolbar)
                .setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        }
        val btnEditProfile = requireView().findViewById<ImageView>(ViewIds.Id.ivEditProfile)
        btnEditProfile.visibility =
            if (profileMode == 1) {
                View.GONE
            } else {
                View.VISIBLE
            }

        // Triggered to fetch the details.
        loadAccountDetails()

    }

    /**
     * On API 21 and later the viewer opens with a shared-element transition from imgUser, keyed by
     * that view's transition name. Older versions start it plainly.
     */
    private fun openProfileImageViewer() {
        val intent = Intent(baseActivity(), ImageViewerDialog::class.java).apply {
            putExtra("profile_image", profileImageUrl)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val imageView = requireView().findViewById<CircleImageView>(ViewIds.Id.imgUser)
            startActivity(
                intent, ActivityOptions.makeSceneTransitionAnimation(
                    baseActivity(),
                    imageView,
                    ViewCompat.getTransitionName(imageView)
                ).toBundle()
            )
        } else {
            startActivity(intent)
        }
    }

    /**
     * The menu is cleared before inflating so that re-creation does not duplicate items. The
     * resource is chosen by profileMode, and the menu is stored for the later visibility updates.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        inflater.inflate(
            if (profileMode == 1) R.menu.menu_account_public_profile else R.menu.menu_account_user_profile,
            menu
        )
        optionsMenu = menu
    }

    /**
     * Always returns the superclass result, including for the items handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_bookmarks -> {
                startActivity(Intent(baseActivity(), AccountPostListActivity::class.java))
            }
            R.id.menu_account_referral -> {
                startActivity(Intent(activity, ReferralActivity::class.java))
            }
            R.id.menu_account_person_add -> {
                startActivity(Intent(activity, SearchPeopleActivity::class.java))
            }
            // The argument is inverted: the block item passes false, which makes toggleBlock send
            // 1. The unblock item passes true, which sends 0.
            R.id.menu_account_block -> {
                toggleBlock(false)
            }
            R.id.menu_account_unblock -> {
                toggleBlock(true)
            }
            R.id.menu_account_setting -> {
                val settingsIntent = Intent(activity, SettingsActivity::class.java)
                // Passes 0 when details have not loaded yet.
                settingsIntent.putExtra("is_verify", accountDetails?.is_verify ?: 0)
                startActivity(settingsIntent)
            }
            R.id.menu_account_un_follow, R.id.menu_account_follow -> {
                toggleFollow()
            }
            R.id.menu_account_mute, R.id.menu_account_un_mute -> {
                toggleMute()
            }

            R.id.menu_account_chat -> {
                // With no loaded details, only a snackbar is shown.
                accountDetails?.let { accountDetails ->
                    startActivity(
                        ChatDetailActivity.newIntent(
                            baseActivity(),
                            accountDetails.user_id,
                            accountDetails.first_name + " " + accountDetails.last_name,
                            accountDetails.account_handle,
                            accountDetails.image, accountDetails.is_verify
                        )
                    )
                } ?: baseActivity().showIndefiniteSnackbar("User details not found")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends the opposite of the current mute state. For example, is_mute 1 sends 0, while is_mute
     * 0 or null details sends 1. is_mute is updated only on errCode 200, and the mute items are
     * redrawn after every response.
     */
    private fun toggleMute() {
        val mute =
            !(accountDetails != null && accountDetails!!.is_mute == 1) // Toggle mute value.
        val muteObservable = ApiUtils.getAPIService().muteUnMuteUser(
            targetUserId,
            if (!mute) 0 else 1
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showMuteProgress() }
            .doOnError { hideMuteProgress() }
            .doOnSuccess {
                hideMuteProgress()
            }
        addDisposable(subscribeWithResponse(
            muteObservable
        ) { infoResponseBaseResponse: BaseResponse<InfoResponse> ->
            if (infoResponseBaseResponse.errCode == 200) {
                showSnackbar(
                    infoResponseBaseResponse.data?.message, Snackbar.LENGTH_SHORT
                )
                if (accountDetails != null) {
                    accountDetails!!.is_mute = if (!mute) 0 else 1
                }
            } else {
                showSnackbar(
                    infoResponseBaseResponse.errMsg, Snackbar.LENGTH_SHORT
                )
            }
            updateMuteMenu()
        })
    }

    /**
     * Requires accountDetails with a non-null is_follow, because the !! throws before any request
     * when either is null. The value sent is toFollowStatusValue of the current status.
     */
    private fun toggleFollow() {
        val params = HashMap<String, String>()
        params["ouser_id"] = targetUserId
        params["follow_status"] = accountDetails?.is_follow?.let { toFollowStatusValue(it) }!!
        val followUnFollowApi = ApiUtils.getAPIService().followUser(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showFollowProgress() }
            .doOnError { hideFollowProgress() }
            .doOnSuccess {
                hideFollowProgress()
            }
        // The snackbar shows data?.message whatever errCode is returned. is_follow takes the
        // returned followStatus, or keeps its old value when that is absent. The full layout is
        // then redrawn, which can switch between the protected and normal views.
        addDisposable(subscribeWithResponse(followUnFollowApi) { followStatusResponseBaseResponse: BaseResponse<FollowStatusResponse> ->
            showSnackbar(
                followStatusResponseBaseResponse.data?.message, Snackbar.LENGTH_SHORT
            )
            if (accountDetails != null) {
                accountDetails!!.is_follow = followStatusResponseBaseResponse.data?.followStatus
                    ?: accountDetails?.is_follow!!
            }
            updateProfileLayout()
        })
    }

    /**
     * Only hides the spinner. The follow or unfollow item comes back through updateProfileLayout
     * in the response handler.
     */
    private fun hideFollowProgress() {
        optionsMenu?.findItem(R.id.menu_account_loading_follow_un_follow)?.isVisible = false
    }

    private fun hideMuteProgress() {
        optionsMenu?.findItem(R.id.menu_account_loading_mute_un_mute)?.isVisible = false
    }

    /**
     * Hides both follow items while a request runs, so a second tap cannot start another request.
     */
    private fun showFollowProgress() {
        optionsMenu?.findItem(R.id.menu_account_follow)?.isVisible = false
        optionsMenu?.findItem(R.id.menu_account_un_follow)?.isVisible = false
        optionsMenu?.findItem(R.id.menu_account_loading_follow_un_follow)?.isVisible = true
        optionsMenu?.findItem(R.id.menu_account_loading_follow_un_follow)?.setActionView(
            R.layout.action_bar_indeterminate_progress
        )
    }

    /**
     * Hides both mute items while a request runs, in the same way as showFollowProgress.
     */
    private fun showMuteProgress() {
        optionsMenu?.findItem(R.id.menu_account_mute)?.isVisible = false
        optionsMenu?.findItem(R.id.menu_account_un_mute)?.isVisible = false
        optionsMenu?.findItem(R.id.menu_account_loading_mute_un_mute)?.isVisible = true
        optionsMenu?.findItem(R.id.menu_account_loading_mute_un_mute)?.setActionView(
            R.layout.action_bar_indeterminate_progress
        )
    }

    /**
     * blockNow false sends 1 and blockNow true sends 0. The spinner is hidden on success or error,
     * and the response goes to applyBlockResult.
     */
    private fun toggleBlock(blockNow: Boolean) {
        val blockUnblockObservable = ApiUtils.getAccountService().blockUser(
            targetUserId,
            if (!blockNow) 1 else 0
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showBlockProgress() }
            .doOnError {
                optionsMenu?.findItem(R.id.menu_account_block_unblock_loading)
                    ?.isVisible = false
            }
            .doOnSuccess {
                optionsMenu?.findItem(R.id.menu_account_block_unblock_loading)
                    ?.isVisible = false
            }
        addDisposable(subscribeWithResponse(blockUnblockObservable) { response: BaseResponse<FollowStatusResponse> -> applyBlockResult(response, blockNow) })
    }

    /**
     * Hides both block items and shows the spinner until the request ends.
     */
    private fun showBlockProgress() {
        optionsMenu?.findItem(R.id.menu_account_block)?.isVisible = false
        optionsMenu?.findItem(R.id.menu_account_unblock)?.isVisible = false
        optionsMenu?.findItem(R.id.menu_account_block_unblock_loading)?.apply {
            setActionView(R.layout.action_bar_indeterminate_progress)
            isVisible = true
        }
    }

    /**
     * Here errCode -1 counts as success, just like 200. On success, is_blocked is set to the
     * inverse of blockNow, so blocking stores 1. The menu and the follow button are then redrawn
     * from that value.
     */
    private fun applyBlockResult(
        response: BaseResponse<FollowStatusResponse>,
        blockNow: Boolean,
    ) {
        if (response.errCode == -1 || response.errCode == 200) {
            if (accountDetails != null) {
                accountDetails!!.is_blocked = if (!blockNow) 1 else 0
            }
            showSnackbar(response.data?.message, Snackbar.LENGTH_SHORT)
        } else {
            showSnackbar(response.errMsg, Snackbar.LENGTH_SHORT)
        }
        updateBlockMenu()
    }

    /**
     * Posts an AccountGridListSwitcher event carrying the given type, so receivers of that event
     * on the shared bus can react.
     */
    private fun publishGridType(type: Events.AccountGridListSwitcher.Type) {
        EventBusHolder.getEventBus().post(Events.AccountGridListSwitcher(type))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
