/*
 * A card widget that shows one action for a target user (follow, unfollow, requested or unblock)
 * and sends the matching network call when that action is tapped. Callers set the target and the
 * starting state through setFollowState or the individual setters before any tap. While a call
 * runs, the actions are hidden and the progress bar is shown. The response then updates
 * followStatus or blocked, and updateButtons turns that state back into at most one visible
 * action. The actionType styled attribute decides whether follow and unfollow taps go to the user
 * endpoint or the keyword endpoint.
 */
package com.selvotec.android.commons.widgets

import com.selvotec.android.ViewIds
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.Keep
import androidx.cardview.widget.CardView
import com.selvotec.android.Activity.NewsFeed.UserListActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.R
import com.selvotec.android.Model.FollowStatus
import com.selvotec.android.Model.FollowStatusResponse
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.subscribeWithResponse
import com.selvotec.android.utils.toFollowStatusValue
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import java.util.HashMap

class FollowUnFollowView(context: Context, attr: AttributeSet?) : CardView(context, attr) {

    /**
     * Called after every follow or keyword response, whether it succeeded or failed, and after a
     * successful unblock. It receives the blocked flag, an id from the response and the resulting
     * status.
     */
    var onStatusChangeListener: ((FollowUnFollowData) -> Unit)? = null
    /**
     * Stays empty until setTargetUserId or setFollowState is called, and every request sends it
     * unchanged.
     */
    private var targetUserId: String = ""
    private var followStatus: FollowStatus = FollowStatus.UN_FOLLOW
    private var blocked = false
    /**
     * Only a placeholder: init replaces it with the actionType attribute, and the click handlers
     * compare it with R.string.typeFollow at tap time.
     */
    private var actionText = "follow"
    lateinit var txtFollow: TextView
    lateinit var txtUnFollow: TextView
    lateinit var txtUnBlock: TextView
    lateinit var txtRequested: TextView
    lateinit var pbInProgress: ProgressBar
    lateinit var disposable: Disposable

    init {
        val view = View.inflate(context, R.layout.widget_follow_unfollow, this)
        txtFollow = view.findViewById(R.id.txtFollow)
        txtUnFollow = view.findViewById(R.id.txtUnFollow)
        txtUnBlock = view.findViewById(R.id.txtUnblock)
        txtRequested = view.findViewById(R.id.txtRequested)
        pbInProgress = view.findViewById(R.id.pbInProgress)

        // Follow and unfollow taps are routed the same way, and the request carries the current
        // followStatus rather than a target state.
        txtFollow.setOnClickListener {
            if (actionText == context.getString(R.string.typeFollow)) {
                updateFollowStatus()
            } else {
                requestFollowStatus()
            }
        }

        // A tap on a pending request always goes to the user endpoint, whatever actionText holds.
        txtRequested.setOnClickListener {
            updateFollowStatus()
        }
        txtUnFollow.setOnClickListener {
            if (actionText == context.getString(R.string.typeFollow)) {
                updateFollowStatus()
            } else {
                requestFollowStatus()
            }
        }

        txtUnBlock.setOnClickListener { unblockUser() }

        // The listeners above read actionText only when tapped, so reading the attribute after
        // they are set still takes effect. recycle returns the TypedArray to the pool.
        val array = context.obtainStyledAttributes(attr, R.styleable.FollowUnFollowView)
        actionText = array.getString(R.styleable.FollowUnFollowView_actionType)!!
        array.recycle()

    }

    private fun requestFollowStatus() {
        // The keyword request takes the signed-in user id from encrypted preferences and sends the
        // status as the integer form of toFollowStatusValue.
        var keywordId: String? = AppPreferences.getEncryptedString(context, "user_id")
        val followStatusCode = followStatus.toFollowStatusValue().toInt()
        val obGetAdminStatus = ApiUtils.getApiService(context).followKeyword(
                FollowStatusResponse.FollowRequest(keywordId!!, targetUserId, followStatusCode)
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnError { hideProgressBar() }
                .doOnSuccess { hideProgressBar() }

        obGetAdminStatus.subscribeWithResponse { keywordStatus ->
            // Without a status in the response the current one is kept
            val status = keywordStatus.data?.followStatus ?: followStatus
            // The id passed to the listener is the response's keyword_id, which is null when the
            // response carries no data.
            keywordId = keywordStatus.data?.keyword_id
            when (keywordStatus.errCode) {
                200 -> setIsFollowed(status)
                else -> {
                    // On a non-200 code, the buttons are redrawn from the unchanged state, which
                    // replaces the progress bar that hid them.
                    updateButtons()
                    showToast(keywordStatus.errMsg!!)
                }
            }
            onStatusChangeListener?.invoke(FollowUnFollowData(blocked, keywordId, status))

        }
    }

    private fun unblockUser() {
        val obGetAdminStatus = ApiUtils.getAccountService().blockUser(targetUserId, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnError { hideProgressBar() }
                .doOnSuccess { hideProgressBar() }

        obGetAdminStatus.subscribeWithResponse { response ->
            val status = response.data?.targetUserId

            when (response.errCode) {
                200 -> {
                    // The listener runs before setBlocked, so it receives isBlocked false while
                    // the field still holds true.
                    onStatusChangeListener?.invoke(FollowUnFollowData(false, status, followStatus))
                    setBlocked(false)
                }
                else -> {
                    // Writes back the same flag only so the buttons are redrawn after the progress
                    // state.
                    setBlocked(blocked)
                    showToast(response.errMsg!!)
                }
            }
        }
    }

    private fun showToast(message: String) {
        // When the context is not a BaseActivity, the message is dropped.
        if (context is BaseActivity) {
            (context as BaseActivity).showIndefiniteSnackbar(message)
        }
    }

    fun setTargetUserId(targetUserId: String) {
        this.targetUserId = targetUserId
    }

    fun setFollowState(blocked: Boolean, status: FollowStatus?, targetUserId: String) {
        setTargetUserId(targetUserId)
        // A null status falls back to UN_FOLLOW. Both setters redraw the buttons, and the second
        // call leaves the final combined state on screen.
        setIsFollowed(status ?: FollowStatus.UN_FOLLOW)
        setBlocked(blocked)
    }

    private fun updateFollowStatus() {
        var keywordId: String? = null
        val map = HashMap<String, String>()
        map["ouser_id"] = targetUserId
        // The user endpoint gets a string map: the target id under ouser_id and the current status
        // value under follow_status.
        map["follow_status"] = followStatus.toFollowStatusValue()
        val obGetAdminStatus = ApiUtils.getApiService(context).followUser(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnError { hideProgressBar() }
                .doOnSuccess { hideProgressBar() }

        disposable = obGetAdminStatus.subscribeWithResponse { keywordStatus ->
            // Without a status in the response the current one is kept
            val status = keywordStatus.data?.followStatus ?: followStatus
            keywordId = keywordStatus.data?.targetUserId
            when (keywordStatus.errCode) {
                200 -> {
                    setIsFollowed(status)
                    // Only a successful user follow is posted on the default EventBus; keyword
                    // changes are not posted.
                    EventBus.getDefault().post(UserListActivity.FollowUnFollowEvent(status))
                }
                else -> {
                    updateButtons()
                    showToast(keywordStatus.errMsg!!)
                }
            }
            onStatusChangeListener?.invoke(FollowUnFollowData(blocked, keywordId, status))

        }
    }

    /**
     * Only the bar is hidden here; the actions come back through setIsFollowed or updateButtons in
     * the subscriber.
     */
    private fun hideProgressBar() {
        pbInProgress.visibility = View.GONE
    }

    private fun showProgress() {
        txtUnBlock.visibility = View.INVISIBLE
        txtFollow.visibility = View.INVISIBLE
        txtUnFollow.visibility = View.INVISIBLE
        txtRequested.visibility = View.INVISIBLE
        pbInProgress.visibility = View.VISIBLE
    }

    fun setIsFollowed(isFollowed: FollowStatus) {
        this.followStatus = isFollowed
        updateButtons()
    }

    fun setBlocked(blocked: Boolean) {
        this.blocked = blocked
        updateButtons()
    }

    /**
     * Hides all four actions, then shows one. Blocked wins over any status, so blocked with FOLLOW
     * shows only Unblock. A status outside the three listed shows nothing.
     */
    private fun updateButtons() {
        txtUnFollow.visibility = View.INVISIBLE
        txtFollow.visibility = View.INVISIBLE
        txtRequested.visibility = View.INVISIBLE
        txtUnBlock.visibility = View.INVISIBLE
        if (blocked) {
            txtUnBlock.visibility = View.VISIBLE
        } else when (followStatus) {
            FollowStatus.UN_FOLLOW -> txtFollow.visibility = View.VISIBLE
            FollowStatus.FOLLOW -> txtUnFollow.visibility = View.VISIBLE
            FollowStatus.REQUESTED -> txtRequested.visibility = View.VISIBLE
            else -> {
            }
        }
    }

    /**
     * The androidx Keep annotation stops code shrinking from renaming or removing this class.
     */
    @Keep
    data class FollowUnFollowData(var isBlocked: Boolean, val userId: String?, var followStatus: FollowStatus)
}
