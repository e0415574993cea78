/*
 * Backs an ExpandableListView of comments, where each top-level comment in newsFeedComments is a
 * group and its subcomments list supplies the children. Mutators edit that shared list in place,
 * finding comments by id, and then notify the list so it rebinds its rows. getGroupView and
 * getChildView bind a recycled or inflated row, show edit only to the comment's author and delete
 * to the author or the post owner, and send reply, edit and delete taps to groupClickListener.
 * Reply paging leaves through viewMoreListerner and returns through addSubcomments, which counts
 * loaded pages and drops repeated ids.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds.Id
import android.content.Context
import android.content.Intent
import android.database.DataSetObserver
import android.os.Build
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView

import androidx.annotation.Keep

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.dimenResToPixels
import com.selvotec.android.Model.NewsFeedComments
import com.selvotec.android.R
import com.selvotec.android.utils.linkifyMentions
import com.selvotec.android.utils.toRelativeTime

import de.hdodenhof.circleimageview.CircleImageView

/**
 * ownerId is the post owner's user id, which grants delete on every comment; the two callbacks
 * receive taps instead of the adapter handling them itself.
 */
class CommentsExpandableAdapter(
    private val context: Context,
    private val expandableListView: ExpandableListView,
    private val ownerId : String,
    private val groupClickListener: (action: CommentActionCallback) -> Unit,
    private val viewMoreListerner: (viewMoreData: ViewmoreCallBack) -> Unit
) : BaseExpandableListAdapter() {

    /**
     * Top-level comments in display order, where the index is the group position; it is public and
     * mutable, so callers may assign or edit it, and every lookup below reads it live by index.
     */
    var newsFeedComments: MutableList<NewsFeedComments> = mutableListOf()

    override fun getGroup(groupPosition: Int): Any {
        return getGroupComment(groupPosition)
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return getChildComment(groupPosition, childPosition)
    }

    /**
     * New comments go to index 0, so they appear first and every existing group position shifts up
     * by one.
     */
    fun addComment(newComment : NewsFeedComments){
        newsFeedComments.add(0,newComment)
        notifyDataSetChanged()
    }

    /**
     * Appends the reply to the top-level comment whose id equals data.parentId and bumps its
     * subcommentcount; if that parent is not loaded, the reply is dropped and no notification is
     * sent.
     */
    fun addSubcomment(data: NewsFeedComments){
        val comments = newsFeedComments.firstOrNull{
            it.id == data.parentId
        }
        comments?.let {
            it.subcomments.add(data)
            it.subcommentcount += 1
            this.notifyDataSetInvalidated()
            this.notifyDataSetChanged() // Data set changed
        }
    }

    /**
     * Copies only data.comment onto commentID wherever it occurs, as a top-level comment and as a
     * reply under parentID. Other fields of data are ignored, a failed lookup is skipped, and both
     * notifications go out even if nothing matched.
     */
    fun updateComment(data : NewsFeedComments,commentID : String,parentID : String){
        val comments = newsFeedComments.firstOrNull {
            it.id == commentID
        }
        comments?.let {
            it.comment = data.comment
        }
        val comments1 = newsFeedComments.firstOrNull {
            it.id == parentID
        }
        comments1?.let {
            val comments2 = it.subcomments?.firstOrNull {
                it.id == commentID
            }
            comments2?.let {
                it.comment = data.comment
            }
        }
        this.notifyDataSetInvalidated()
        this.notifyDataSetChanged() // Data set changed
    }

    /**
     * Removes commentID both as a top-level comment and from the replies of parentID; either
     * lookup may find nothing, and the list is notified regardless.
     */
    fun removeComment(commentID: String, parentID: String) {
        val comments = newsFeedComments.firstOrNull {it.id == commentID}
        comments?.let {
            newsFeedComments.remove(it)
        }
        // Collection.removeIf needs API 24 (N); older devices find the reply first and remove that
        // object instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val comments1 = newsFeedComments.firstOrNull { it.id == parentID }
            comments1?.let {
                // Removes every reply carrying that id, not just the first one.
                it.subcomments?.removeIf(CommentIdPredicate(commentID))
            }

        } else {
            val comments1 = newsFeedComments.firstOrNull{it.id == parentID}
            // If the parent or the reply is missing, comments2 is null and the remove below is
            // skipped or finds nothing.
            val comments2 = comments1?.subcomments?.firstOrNull {
                it.id == commentID
            }
            val comments3 = newsFeedComments.firstOrNull{it.id == parentID}
            comments3?.let {
                it.subcomments?.remove(comments2)
            }
        }
        this.notifyDataSetInvalidated()
        this.notifyDataSetChanged() // Data set changed
    }

    /**
     * Merges one page of replies for parentId into that comment's subcomments and deduplicates
     * them by id. groupPosition must point at the same comment as parentId, since the offset and
     * flag are read there while replies are merged by id. No notification is sent here, so the
     * rows refresh only when the list is notified elsewhere.
     */
    fun addSubcomments(
        responseObject: List<NewsFeedComments>,
        parentId: String,
        groupPosition: Int,
        offset: Int
    ) {
        newsFeedComments[groupPosition].let {
            // Turns the view-more link back on, undoing hideViewMore.
            it.showViewMore = true
            // subCommentOffset counts loaded pages. Example: at 1, the current replies, such as
            // ones added locally, are cleared, this page is added and the offset becomes 2; a
            // later call at 2 appends instead.
            if (it.subCommentOffset == 1) {
                val comments = newsFeedComments.firstOrNull {
                    it.id == parentId
                }
                comments?.let {comment ->
                    comment.subcomments?.clear()
                }
            }
            it.subCommentOffset += 1
        }
        val comments = newsFeedComments.firstOrNull {
            it.id == parentId
        }
        comments?.let { comment ->
            comment.subcomments?.addAll(responseObject)
        }
        val comments1 = newsFeedComments.firstOrNull {
            it.id == parentId
        }
        comments1?.let { comment ->
            comment.subcomments?.let {
                // Keep only the first subcomment for each id
                val set = HashSet<String>()
                val uniqueComments = ArrayList<NewsFeedComments>()
                // Example: current replies [a, b] plus page [b, c] become [a, b, c], keeping the
                // earlier b; set.add returns false for ids already seen.
                for (childComment in it) {
                    if (set.add(childComment.id)) {
                        uniqueComments.add(childComment)
                    }
                }
                it.clear()
                it.addAll(uniqueComments)
            }
        }
    }



    override fun getGroupCount(): Int {
        return newsFeedComments.size
    }

    /**
     * Counts the loaded replies, not subcommentcount, so a comment whose replies were never
     * fetched reports 0 children.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return newsFeedComments[groupPosition].subcomments.size
    }

    /**
     * Ids are plain positions; with hasStableIds false, the list does not rely on them surviving
     * data changes.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    fun getGroupComment(groupPosition: Int): NewsFeedComments {
        return newsFeedComments[groupPosition]
    }

    fun getChildComment(groupPosition: Int, childPosition: Int): NewsFeedComments {
        return newsFeedComments[groupPosition].subcomments[childPosition]
    }

    /**
     * Reply rows are not selectable; their taps are handled by listeners set on individual views
     * in getChildView.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return false
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // Each group is expanded whenever its row is bound, so replies show without the user
        // expanding it.
        expandableListView.expandGroup(groupPosition)

        var view = convertView
        // A recycled row still holds another comment's data, so each text, image and visibility
        // below is reassigned on every bind.
        if (view == null) {
            val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.news_feed_comments_row, parent, false)
        }
        val comments = getGroupComment(groupPosition)
        view?.findViewById<TextView>(Id.txtUserName)?.let {
            it.text = "${comments.firstName} ${comments.lastName}"
        }
        view?.findViewById<TextView>(Id.txtUserHandle)?.let {
            it.text = "@${comments.accountHandle}"
        }

        view?.findViewById<TextView>(Id.txtComments)?.let {
           it.movementMethod = LinkMovementMethod.getInstance()
        }

        // Tappable spans in this text respond to taps only because of the LinkMovementMethod set
        // just above.
        view?.findViewById<TextView>(Id.txtComments)?.let {
            it.text = linkifyMentions(comments.comment, context)
        }

        view?.findViewById<TextView>(Id.txtTime)?.let {
            it.text = comments.createdAt.toLong().toRelativeTime()
        }

        // The avatar falls back to the default profile image while loading and on error; the !!
        // requires imgUserComment to exist in the row layout.
        Glide.with(context)
            .load(comments.image)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.default_profile_image)
                    .error(R.drawable.default_profile_image)
            ).thumbnail(0.5f)
            .into(view?.findViewById<CircleImageView>(Id.imgUserComment)!!)

        // Edit and its two separator dots show only to the comment's author; the user id
        // comparison ignores case.
        if (getGroupComment(groupPosition).userId
                .equals(AppPreferences.getEncryptedString(context, "user_id"), true)
        ) {
            view.findViewById<TextView>(Id.txtEdit).visibility = View.VISIBLE
            view.findViewById<TextView>(Id.txtDotparent).visibility = View.VISIBLE
            view.findViewById<TextView>(Id.txtDotparent2).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(Id.txtEdit).visibility = View.GONE
            view.findViewById<TextView>(Id.txtDotparent).visibility = View.GONE
            view.findViewById<TextView>(Id.txtDotparent2).visibility = View.GONE
        }
        // Delete is shown to the comment's author and to the post's owner
        view.findViewById<TextView>(Id.txtDelete)?.let { deleteBtn ->
            val currentUserId = AppPreferences.getEncryptedString(context, "user_id")
            val isCommentOwner = currentUserId == getGroupComment(groupPosition).userId
            val isPostOwner = currentUserId == ownerId
            deleteBtn.visibility = if (isCommentOwner || isPostOwner) View.VISIBLE else View.GONE
        }

        view.findViewById<CircleImageView>(Id.imgUserComment).setOnClickListener {openProfile(groupPosition)}
        view.findViewById<TextView>(Id.txtUserName).setOnClickListener {openProfile(groupPosition)}
        view.findViewById<TextView>(Id.txtUserHandle).setOnClickListener {openProfile(groupPosition)}

        // Shows the view-more link when replies are loaded or the server count is positive, and
        // showViewMore is set. Example: subcommentcount 3, none loaded, showViewMore true gives
        // VISIBLE; after hideViewMore it is GONE.
        view.findViewById<TextView>(Id.txt_subcomment_count).visibility =
            if ((getChildrenCount(groupPosition) > 0 || comments.subcommentcount > 0) && comments.showViewMore)
                View.VISIBLE else View.GONE

        view.findViewById<TextView>(Id.txt_subcomment_count).setOnClickListener {
            // Sends the comment id with its position, matching the parentId and groupPosition
            // parameters of addSubcomments.
            viewMoreListerner.invoke(ViewmoreCallBack(getGroupComment(groupPosition).id, groupPosition))
        }

        // Reply, delete and edit send identical callbacks; the listener tells them apart by
        // viewId, the id of the tapped view.
        view.findViewById<TextView>(Id.txtReply)?.let {
            it.setOnClickListener {
                groupClickListener.invoke(
                    CommentActionCallback(
                        isChild = false,
                        viewId = it.id,
                        parent = getGroupComment(groupPosition),
                        parentPosition = groupPosition
                    )
                )
            }
        }

        view.findViewById<TextView>(Id.txtDelete)?.let {
            it.setOnClickListener {
                groupClickListener.invoke(
                    CommentActionCallback(
                        isChild = false,
                        viewId = it.id,
                        parent = getGroupComment(groupPosition),
                        parentPosition = groupPosition
                    )
                )
            }
        }

        view.findViewById<TextView>(Id.txtEdit)?.let {
            it.setOnClickListener {
                groupClickListener.invoke(
                    CommentActionCallback(
                        isChild = false,
                        viewId = it.id,
                        parent = getGroupComment(groupPosition),
                        parentPosition = groupPosition
                    )
                )
            }
        }
        expandableListView.dividerHeight = 1
        return view
    }

    /**
     * Binds a reply row like getGroupView but without expanding anything, and indents it with
     * padding.
     */
    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {

        var view = convertView
        if (view == null) {
            val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.news_feed_reply, parent, false)
        }
        val comments = getChildComment(groupPosition, childPosition)
        view?.findViewById<TextView>(Id.txtChildUserName)?.let {
            it.text = "${comments.firstName} ${comments.lastName}"
        }
        view?.findViewById<TextView>(Id.txtChildUserHandle)?.let {
            it.text = "@${comments.accountHandle}"
        }

        view?.findViewById<TextView>(Id.txtChildComments)?.let {
            it.movementMethod = LinkMovementMethod.getInstance()
        }

        view?.findViewById<TextView>(Id.txtChildComments)?.let {
            it.text = linkifyMentions(comments.comment, context)
        }

        view?.findViewById<TextView>(Id.txtChildTime)?.let {
            it.text = comments.createdAt.toLong().toRelativeTime()
        }

        Glide.with(context)
            .load(comments.image)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.default_profile_image)
            ).thumbnail(0.5f)
            .into(view?.findViewById<CircleImageView>(Id.imgChildUserComment)!!)

        // Same author-only rule as for groups: the case-insensitive user id match shows edit and
        // its dots.
        if (comments.userId
                .equals(AppPreferences.getEncryptedString(context, "user_id"), true)
        ) {
            view.findViewById<TextView>(Id.txtChildEdit).visibility = View.VISIBLE
            view.findViewById<TextView>(Id.txtDot).visibility = View.VISIBLE
            view.findViewById<TextView>(Id.txtDott).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(Id.txtChildEdit).visibility = View.GONE
            view.findViewById<TextView>(Id.txtDot).visibility = View.GONE
            view.findViewById<TextView>(Id.txtDott).visibility = View.GONE
        }
        // Delete shows to the reply's author or the post owner, the same rule as for top-level
        // comments.
        val currentUserId = AppPreferences.getEncryptedString(context, "user_id")
        view.findViewById<TextView>(Id.txtChildDelete).visibility = if (
            (currentUserId == comments.userId)
            ||
            (currentUserId == ownerId)
        ) View.VISIBLE else View.GONE

        // Tapping a reply's avatar or name opens that reply author's profile.
        view.findViewById<CircleImageView>(R.id.imgChildUserComment).setOnClickListener {openChildProfile(groupPosition, childPosition)}
        view.findViewById<TextView>(R.id.txtChildUserName).setOnClickListener {openChildProfile(groupPosition, childPosition)}
        view.findViewById<TextView>(R.id.txtChildUserHandle).setOnClickListener {openChildProfile(groupPosition, childPosition)}

        // Reply actions carry isChild true plus both the parent and the reply with their
        // positions, so the listener can act on either.
        view.findViewById<TextView>(Id.txtChildReply)?.let {
            it.setOnClickListener {
                groupClickListener.invoke(
                    CommentActionCallback(
                        isChild = true,
                        viewId = it.id,
                        parent = getGroupComment(groupPosition),
                        parentPosition = groupPosition,
                        child = getChildComment(groupPosition, childPosition),
                        childPosition = childPosition
                    )
                )
            }
        }

        view.findViewById<TextView>(Id.txtChildDelete)?.let {
            it.setOnClickListener {
                groupClickListener.invoke(
                    CommentActionCallback(
                        isChild = true,
                        viewId = it.id,
                        parent = getGroupComment(groupPosition),
                        parentPosition = groupPosition,
                        child = getChildComment(groupPosition, childPosition),
                        childPosition = childPosition
                    )
                )
            }
        }

        view.findViewById<TextView>(Id.txtChildEdit)?.let {
            it.setOnClickListener {
                groupClickListener.invoke(
                    CommentActionCallback(
                        isChild = true,
                        viewId = it.id,
                        parent = getGroupComment(groupPosition),
                        parentPosition = groupPosition,
                        child = getChildComment(groupPosition, childPosition),
                        childPosition = childPosition
                    )
                )
            }
        }

        // Left padding of _16sdp and right padding of _4sdp indent replies under their parent; it
        // is reapplied on every bind.
        view.setPadding(
            R.dimen._16sdp.dimenResToPixels(context).toInt(),
            0,
            R.dimen._4sdp.dimenResToPixels(context).toInt(),
            0
        )
        return view
    }

    /**
     * Opens PublicProfileActivity for the group comment's author, passing its userId as the
     * target_user_id extra and starting it from the adapter's context.
     */
    private fun openProfile(groupPosition: Int) {
        val intent = Intent(context,PublicProfileActivity::class.java)
        intent.putExtra("target_user_id",getGroupComment(groupPosition).userId)
        context.startActivity(intent)
    }

    /**
     * Same as openProfile but for the reply at childPosition under groupPosition.
     */
    private fun openChildProfile(groupPosition: Int, childPosition: Int) {
        val intent = Intent(context,PublicProfileActivity::class.java)
        intent.putExtra("target_user_id",getChildComment(groupPosition, childPosition).userId)
        context.startActivity(intent)
    }

    override fun registerDataSetObserver(observer: DataSetObserver?) {
        super.registerDataSetObserver(observer)
    }

    /**
     * Turns off the view-more link for parentId until addSubcomments sets showViewMore again; an
     * unknown id changes nothing but still notifies.
     */
    fun hideViewMore(parentId: String) {
        val comments = newsFeedComments.firstOrNull { it.id == parentId}
        comments?.showViewMore = false
        notifyDataSetChanged()
    }

    @Keep
    data class ViewmoreCallBack(val parentId: String,val groupPosition: Int)

    /**
     * For top-level actions child and childPosition stay null and isChild is false; reply actions
     * set all fields.
     */
    @Keep
    data class CommentActionCallback(
        val isChild: Boolean,
        val viewId: Int,
        val parent: NewsFeedComments,
        val parentPosition: Int,
        val child: NewsFeedComments? = null,
        val childPosition: Int? = null
    )
}
