/*
 * Shows the comments of one news-feed post in an expandable list, with the post itself as a header
 * row, and lets the user add, reply to, edit and delete comments. Top-level comments are fetched
 * page by page into the adapter's group list, and replies for a group are fetched when the
 * adapter's view-more callback fires. One compose box serves every action: handleEdit, handleReply
 * and handleDelete set pendingAction, parentCommentId and editingCommentId, and the send button
 * then routes to postComment or sendAction. Their response handlers update the adapter, emit a
 * socket event and reset the state, and the latest comment count goes back to the caller as a
 * result on back press.
 */
package com.selvotec.android.Activity.NewsFeed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.view.View
import android.widget.AbsListView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Adapter.CommentsExpandableAdapter
import com.selvotec.android.Adapter.CommentsExpandableAdapter.CommentActionCallback
import com.selvotec.android.Adapter.CommentsExpandableAdapter.ViewmoreCallBack
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.CheckBalanceResponse
import com.selvotec.android.Model.NewsFeedComments
import com.selvotec.android.SelvotecApplication
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.linkifyMentions
import com.selvotec.android.utils.subscribeWithResponse
import com.selvotec.android.utils.toRelativeTime

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.socket.client.Socket

import kotlinx.android.synthetic.main.activity_comment.*

import org.json.JSONArray
import org.json.JSONObject

class Activity_Comment : BaseActivity() {
    /**
     * Passed as the offset argument of loadComments to tell a reply fetch (0) from a top-level
     * fetch (1); only compared by equality.
     */
    private var childLoadType = 0
    private var parentLoadType = 1
    /**
     * Stops the scroll listener from starting another top-level load; set when a scroll load
     * starts or a 404 arrives, cleared on each successful load.
     */
    private var endOfList: Boolean = false
    private var socket: Socket? = null
    private var postId: String = ""
    var commentText: String = ""
    /**
     * Id of the comment targeted by update or delete; "0" while replying.
     */
    private var editingCommentId: String = "0"
    /**
     * Parent id sent with add and action requests; "0" means a top-level comment.
     */
    private var parentCommentId: String = "0"
    /**
     * Group index of the row last acted on or expanded; appendComments hands it to addSubcomments
     * when replies arrive.
     */
    private var parentGroupPosition: Int = 0
    private var childPosition: Int? = 0
    /**
     * Next top-level page to request; starts at 1 and advances in appendComments after each
     * successful top-level load.
     */
    private var page = 1
    private var childPage = 1
    /**
     * Decides what the send button does: add goes to postComment, any other value goes to
     * sendAction with that value.
     */
    private var pendingAction = CommentAction.add
    /**
     * Set after any successful add or action; onBackPressed returns commentCount only when this is
     * true.
     */
    private var commentCountChanged = false
    private var commentCount: Int = 0
    private val postIdKey = "post_id"
    private val commentEventKey = "comment"
    private val deleteEventKey = "delete"
    lateinit var commentsExpandableAdapter: CommentsExpandableAdapter

    /**
     * Constant names are sent to the server through toString() in sendAction, so renaming one
     * changes the request.
     */
    enum class CommentAction {
        reply,
        update,
        add,
        delete
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        setupAdapter()
        setupViews()
        // First load asks for top-level page 1; the parent id argument is ignored for top-level
        // loads.
        loadComments(page, childPage, "0", parentLoadType)
        swpCommentList.setOnRefreshListener {
            // Refresh drops every group and restarts paging at 1, so the list is rebuilt from the
            // first page.
            page = 1
            childPage = 1
            commentsExpandableAdapter.newsFeedComments.clear()
            loadComments(page, childPage, "0", parentLoadType)
        }
        connectSocket()
    }

    private fun setupAdapter() {
        // Owner id falls back to an empty string when the extra is absent; the two lambdas route
        // row actions and view-more taps back into this activity.
        commentsExpandableAdapter = CommentsExpandableAdapter(this, expand_comments, intent?.getStringExtra("ownerId") ?: "",
                { handleCommentAction(it) },
                { handleViewMore(it) })
        expand_comments.setAdapter(commentsExpandableAdapter)
    }

    private fun setupViews() {
        setupToolbar()
        title = "Comments"
        toolbar.setNavigationOnClickListener { onBackPressed() }
        Glide.with(this).load(AppPreferences.getEncryptedString(this, "profile_image")).apply(RequestOptions().placeholder(R.drawable.default_profile_image)
        ).thumbnail(1f).into(img_user_image)
        edt_comment.hint = resources.getString(R.string.hint_write_a_comment)
        img_post_comment.setOnClickListener {
            AppUtils.hideKeyboard(this)
            // The trimmed text is kept in commentText for the request; blank input does nothing,
            // leaving the pending action and banner unchanged.
            commentText = edt_comment.text.toString().trim()
            if (commentText.isNotEmpty()) {
                txt_reply_edit_info.visibility = View.GONE
                edt_comment.setText("")
                edt_comment.hint = resources.getString(R.string.hint_write_a_comment)
                when (pendingAction) {
                    CommentAction.add -> postComment()
                    else -> sendAction(pendingAction)
                }
            }

        }
        // A touch release counts as a cancel when its x is at least the width of the right-hand
        // compound drawable; cancelling returns to a plain top-level add. Returning true consumes
        // every touch on the banner.
        txt_reply_edit_info.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && event.x >= txt_reply_edit_info.compoundDrawables[2].bounds.width()) {
                txt_reply_edit_info.visibility = View.GONE
                pendingAction = CommentAction.add
                parentCommentId = "0"
                edt_comment.setText("")
                edt_comment.hint = resources.getString(R.string.hint_write_a_comment)
            }
            true
        }
        expand_comments.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Loads the next top-level page when the list has items, no load is blocked, and
                // the last visible position is within 5 of the total; e.g. 20 items with position
                // 15 visible gives 20 <= 20 and triggers a load. endOfList is set at once so later
                // scroll callbacks do not repeat the request before the response.
                if (commentsExpandableAdapter.newsFeedComments.size > 0 && !endOfList && totalItemCount <= expand_comments.lastVisiblePosition + 5) {
                    loadComments(page, 0, "0", parentLoadType)
                    endOfList = true
                }
            }
        })

        // Header data comes from extras; any of them may be missing, in which case the related
        // view gets null text.
        val imgUrl = intent.getStringExtra("profile_image")
        val description = intent.getStringExtra("description")
        val keyword = intent.getStringExtra("posthashtag")
        val name = intent.getStringExtra("name")
        val userHandle = intent.getStringExtra("Handle")
        val createdAt = intent.getLongExtra("createdAt", 0)

        // Added a header on List
        val headerView: View = this.layoutInflater.inflate(R.layout.comments_header_row, null)
        val txtUserNameHeader = headerView.findViewById(R.id.txtUserNameHeader) as TextView
        txtUserNameHeader.text = name
        val txtUserHandleHeader = headerView.findViewById(R.id.txtUserHandleHeader) as TextView
        txtUserHandleHeader.movementMethod = LinkMovementMethod.getInstance()
        txtUserHandleHeader.text = "@${linkifyMentions(userHandle, this)}"
        val txtComments = headerView.findViewById(R.id.txtComments) as TextView
        txtComments.text = description
        val txtTime = headerView.findViewById(R.id.txtTime) as TextView
        txtTime.text = createdAt.toRelativeTime()
        Glide.with(this).load(imgUrl)
                .into(headerView.findViewById(R.id.imgUserHeader) as CircleImageView)
        //keywords
        if (keyword != null) {
            // Splits the comma-separated hashtags and drops trailing empty entries; only the first
            // three fill the three keyword views, so "tech,art,music,food" shows #tech, #art and
            // #music and ignores food.
            val list = keyword.trim().split(Regex(",")).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (loop in list.indices) {
                if (loop == 0) {
                    val txtKeyword = headerView.findViewById(R.id.txtKeyword) as TextView
                    txtKeyword.text = String.format("#%s", list[loop].trim(*charArrayOf()))
                }
                if (loop == 1) {
                    val txtKeyword = headerView.findViewById(R.id.txtKeyword1) as TextView
                    txtKeyword.text = String.format("#%s", list[loop].trim(*charArrayOf()))
                }
                if (loop == 2) {
                    val txtKeyword = headerView.findViewById(R.id.txtKeyword2) as TextView
                    txtKeyword.text = String.format("#%s", list[loop].trim(*charArrayOf()))
                }
            }
        }

        // Avatar, name and handle all open the same public profile.
        headerView.findViewById<CircleImageView>(R.id.imgUserHeader).setOnClickListener {
            openProfile(userHandle)
        }
        headerView.findViewById<TextView>(R.id.txtUserNameHeader).setOnClickListener {
            openProfile(userHandle)
        }
        headerView.findViewById<TextView>(R.id.txtUserHandleHeader).setOnClickListener {
            openProfile(userHandle)
        }
        // Added as a list header, so it counts toward totalItemCount in the scroll listener.
        expand_comments.addHeaderView(headerView)
    }

    private fun openProfile(handle: String?) {
        // A null handle opens the profile for the bare "@".
        startActivity(PublicProfileActivity.newIntent(this, "@${handle ?: ""}"))
    }

    /**
     * Runs after every action response, whatever its code, so the next send is a plain top-level
     * add; editingCommentId is left as it was.
     */
    private fun resetPendingAction() {
        pendingAction = CommentAction.add
        parentCommentId = "0"
        expand_comments.invalidate()
    }

    /**
     * Sends the text with the current parentCommentId; the send button is swapped for a progress
     * indicator and the editor disabled until success or error. commentText is cleared right after
     * subscribing, not after the response.
     */
    private fun postComment() {
        addDisposable(ApiUtils.getAPIService(this).addComment(postId, commentText, parentCommentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { showSendButtonState() }
                .doOnSubscribe { showSendingButtonState() }
                .doOnSuccess { showSendButtonState() }
                .subscribeWithResponse { handleCommentPosted(it) })
        commentText = ""
    }

    private fun showSendButtonState() {
        img_post_comment.visibility = View.VISIBLE
        pbSendButton.visibility = View.INVISIBLE
        edt_comment.isEnabled = true
    }

    private fun showSendingButtonState() {
        img_post_comment.visibility = View.INVISIBLE
        pbSendButton.visibility = View.VISIBLE
        edt_comment.isEnabled = false
    }

    private fun hideRefreshIndicator() {
        swpCommentList.isRefreshing = false
    }

    private fun showRefreshIndicator() {
        swpCommentList.isRefreshing = true
    }

    private fun handleCommentPosted(response: BaseResponse<NewsFeedComments>) {
        // 406 opens the profile for the handle in the response, 200 notifies through the socket
        // and updates the list, any other code shows errMsg in an indefinite snackbar.
        if (response.errCode == 406) {
            val handle = response.data?.accountHandle
            startActivity(PublicProfileActivity.newIntent(this, "@${handle ?: ""}"))
        } else if (response.errCode == 200) {
            // Emits a comment event whose payload is {"post_id": [postId]}.
            socket?.emit(commentEventKey, JSONObject().put(postIdKey, JSONArray().put(postId)))
            // page stays 1 until a top-level page loads successfully (for example when the post
            // had no comments and the server answered 404); then the activity restarts with the
            // same intent to show the new comment, otherwise the comment is added to the adapter.
            if (page == 1) {
                finish()
                startActivity(intent)
            } else {
                commentsExpandableAdapter.addComment(response.data!!)
            }
            commentCountChanged = true
            commentCount = response.data?.comment_count!!
            // Only when credits earned, available activity and consumed activity are all positive
            // are the consumed and total activity counts pushed to the shared credit view model;
            // the other CheckBalanceResponse fields are zero or empty placeholders.
            if (response.data?.todays_credits_earned!! > 0) {
                if (response.data?.total_available_activity!! > 0) {
                    if (response.data?.consumed_activity!! > 0) {
                        val consumedActivity: Long = response.data!!.consumed_activity
                        val totalAvailableActivity: Long = response.data!!.total_available_activity
                        val placeHolder: Double = 0.0
                        (application as SelvotecApplication).getCreditViewModel(this)?.pendingInteractionData?.setValue(CheckBalanceResponse("",
                                placeHolder, placeHolder, placeHolder, placeHolder, 0, placeHolder, "", "", 0, consumedActivity, totalAvailableActivity, placeHolder, 0))
                    }
                }

            }
        } else {
            showIndefiniteSnackbar(response.errMsg)
        }
    }

    private fun loadComments(page: Int, childPage: Int, parentCommentId: String, offset: Int) {
        // Reply loads (offset 0) request the child page under the given parent; top-level loads
        // request page with parent "0". Example: loadComments(3, 2, "57", 0) asks for parent 57
        // page 2, while loadComments(3, 0, "57", 1) asks for parent "0" page 3.
        val requestPage = if (offset == childLoadType) childPage else page
        val reqParentCommentId = if (offset == childLoadType) parentCommentId else "0"
        // Throws if the post_id extra is missing; postComment and sendAction read postId set here,
        // so a load must have started before any send.
        postId = intent.getStringExtra("post_id")!!
        addDisposable(ApiUtils.getAPIService(this).getComments(postId, reqParentCommentId, requestPage).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showRefreshIndicator() }
                .doOnSuccess { hideRefreshIndicator() }
                .doOnError { hideRefreshIndicator() }
                .subscribeWithResponse { handleCommentsLoaded(it, parentCommentId, offset) })
    }

    private fun handleCommentsLoaded(response: BaseResponse<List<NewsFeedComments>>, parentCommentId: String, offset: Int) {
        // Success clears endOfList so scrolling may fetch the next page.
        if (response.errCode == 200) {
            endOfList = false
            txt_no_records.visibility = View.GONE
            expand_comments.visibility = View.VISIBLE
            response.data?.let { appendComments(it, parentCommentId, offset) }
        } else if (response.errCode == 404) {
            endOfList = true
            if (commentsExpandableAdapter.newsFeedComments.isEmpty()) {
            }
            if (offset == childLoadType) {
                commentsExpandableAdapter.hideViewMore(parentCommentId)
            }

        }
    }

    private fun appendComments(list: List<NewsFeedComments>,
                               parentCommentId: String, offset: Int) {
        if (offset == childLoadType) {
            commentsExpandableAdapter.addSubcomments(list, parentCommentId, parentGroupPosition, offset)
        } else {
            // Top-level pages advance page, append, then keep only the first item per id, so
            // comments repeated across pages appear once.
            page++
            commentsExpandableAdapter.newsFeedComments.addAll(list)
            commentsExpandableAdapter.newsFeedComments = commentsExpandableAdapter.newsFeedComments.distinctBy { it.id }.toMutableList()
        }
        commentsExpandableAdapter.notifyDataSetChanged()
    }

    private fun handleViewMore(viewmoreCallBack: ViewmoreCallBack) {
        parentGroupPosition = viewmoreCallBack.groupPosition
        // The group's subCommentOffset serves as the reply page, and parentGroupPosition is
        // remembered so appendComments can place the replies.
        loadComments(page, commentsExpandableAdapter.newsFeedComments[viewmoreCallBack.groupPosition].subCommentOffset, viewmoreCallBack.parentId, childLoadType)
    }

    private fun handleCommentAction(callback: CommentActionCallback) {
        parentGroupPosition = callback.parentPosition
        childPosition = callback.childPosition
        AppUtils.hideKeyboard(this)
        // Parent and child variants of each button share one handler; other view ids do nothing.
        when (callback.viewId) {
            R.id.txtEdit, R.id.txtChildEdit -> handleEdit(callback)
            R.id.txtReply, R.id.txtChildReply -> handleReply(callback)
            R.id.txtDelete, R.id.txtChildDelete -> handleDelete(callback)
        }
    }

    /**
     * Delete is sent at once, without using the compose box; ids come from the child row when one
     * was tapped, otherwise from the group comment.
     */
    private fun handleDelete(callback: CommentActionCallback) {
        pendingAction = CommentAction.delete
        if (callback.isChild) {
            editingCommentId = callback.child?.id.toString()
            parentCommentId = callback.child?.parentId.toString()
        } else {
            parentCommentId = callback.parent.parentId.toString()
            editingCommentId = callback.parent.id.toString()
        }
        sendAction(CommentAction.delete)
    }

    private fun handleEdit(callback: CommentActionCallback) {
        pendingAction = CommentAction.update
        edt_comment.hint = "Edit Comment"
        txt_reply_edit_info.visibility = View.VISIBLE
        txt_reply_edit_info.text = "Editing..."
        if (callback.isChild) {
            editingCommentId = callback.child?.id.toString()
            parentCommentId = callback.child?.parentId.toString()
            // The trailing space puts the cursor after the existing text once focusCommentEditor
            // moves it to the end.
            edt_comment.setText("${callback.child?.comment} ")
        } else {
            parentCommentId = callback.parent.parentId.toString()
            editingCommentId = callback.parent.id.toString()
            edt_comment.setText("${callback.parent.comment} ")
        }
        focusCommentEditor()
    }

    private fun focusCommentEditor() {
        edt_comment.requestFocus()
        edt_comment.setSelection(edt_comment.text.length)
    }
    private fun handleReply(callback: CommentActionCallback) {
        pendingAction = CommentAction.reply
        txt_reply_edit_info.visibility = View.VISIBLE
        val accountHandle = AppPreferences.getEncryptedString(this, "handle")
        // The mention is left out when replying to one's own comment; replying to bob gives
        // "Replying @bob" and prefills "@bob ".
        val replyTo = if (callback.isChild)
            when (callback.child?.accountHandle == accountHandle) {
                true -> ""
                false -> "@${callback.child?.accountHandle ?: ""}"
            }
        else
            when (callback.parent.accountHandle == accountHandle) {
                true -> ""
                false -> "@${callback.parent.accountHandle ?: ""}"
            }
        txt_reply_edit_info.text = "Replying $replyTo"
        edt_comment.hint = "Add a Reply"
        edt_comment.setText("$replyTo ")
        focusCommentEditor()
        // Replies always take the group comment's id as parent, even when a child row was tapped.
        parentCommentId = callback.parent.id.toString()
        editingCommentId = "0"
    }

    private fun sendAction(action: CommentAction) {
        // Sends the action name, parent id and target id with the text; progress shows on the
        // refresh spinner, not the send button.
        addDisposable(ApiUtils.getAPIService(this).addCommentDetailed(postId, commentText, parentCommentId, action.toString(), editingCommentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { hideRefreshIndicator() }
                .doOnSubscribe { showRefreshIndicator() }
                .doOnSuccess { hideRefreshIndicator() }
                .subscribeWithResponse { handleActionResponse(it) })
        commentText = ""
    }

    private fun handleActionResponse(response: BaseResponse<NewsFeedComments>) {
        if (response.errCode == 406) {
            val handle = response.data?.accountHandle
            startActivity(PublicProfileActivity.newIntent(this, "@${handle ?: ""}"))
        } else if (response.errCode == 200) {
            commentCountChanged = true
            commentCount = response.data?.comment_count!!
            // Reply emits a comment event and appends the reply, update replaces the edited
            // comment, delete emits a delete event and removes it from the adapter.
            when (pendingAction) {
                CommentAction.reply -> {
                    socket?.emit(commentEventKey, JSONObject().put(postIdKey, JSONArray().put(postId)))
                    commentsExpandableAdapter.addSubcomment(response.data!!)
                }
                CommentAction.update -> commentsExpandableAdapter.updateComment(response.data!!, editingCommentId, parentCommentId)
                CommentAction.delete -> {
                    socket?.emit(deleteEventKey, JSONObject().put(postIdKey, JSONArray().put(postId)))
                    commentsExpandableAdapter.removeComment(editingCommentId, parentCommentId)
                }
                else -> {

                }
            }
        } else {
            showIndefiniteSnackbar(response.errMsg)
        }
        resetPendingAction()
    }

    override fun onBackPressed() {
        // The caller receives the updated count under "commentCount" only if some add or action
        // succeeded.
        if (commentCountChanged)
            setResult(Activity.RESULT_OK, Intent().putExtra("commentCount", commentCount))
        super.onBackPressed()
        finish()
    }

    private fun connectSocket() {
        // The socket comes from the application and is connected each time the activity is
        // created.
        socket = (application as SelvotecApplication).getSocket()
        socket?.connect()
    }

    companion object {
        /**
         * Only post_id is set, so the header and owner-id extras read in setupViews are absent for
         * intents built here.
         */
        fun createIntent(context: Context, postId: String): Intent {
            return Intent(context, Activity_Comment::class.java).putExtra("post_id", postId)
        }
    }
}
