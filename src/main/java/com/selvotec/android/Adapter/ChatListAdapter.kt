/*
 * Shows a paged list of chat conversations, one row per UserDataModel, with the partner's name,
 * last message, the relative time of that message and the profile image. Pages are compared
 * through DIFF_CALLBACK, so only rows that changed are rebound. Tapping a row builds a
 * ChatDetailActivity intent from that row's data, registers callBackFromChat with
 * ChatDetailActivity and only then starts the activity.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds.Id
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Fragment.Account.ChatDetailActivity
import com.selvotec.android.Fragment.Feed.Refreshable
import com.selvotec.android.Model.UserDataModel
import com.selvotec.android.R
import com.selvotec.android.utils.loadProfileImage
import com.selvotec.android.utils.toRelativeTime
import de.hdodenhof.circleimageview.CircleImageView

class ChatListAdapter(
    val ctx: Context,
    val callBackFromChat: Refreshable
) : PagedListAdapter<UserDataModel, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        inflateHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getItem can return null for a position whose page is not loaded yet, so every field read
        // below goes through a safe call.
        val query = getItem(position)

        val chat1 = holder.itemView.findViewById(Id.txtSearchUserName) as TextView
        chat1.text = "${query?.firstName} ${query?.lastName}"

        val chat2 = holder.itemView.findViewById(Id.txtLastMessage) as TextView
        chat2.text = query?.message

        val chat3 = holder.itemView.findViewById(Id.txtlastTime) as TextView
        chat3.text = query?.last_message_time?.toRelativeTime()


        // A missing image loads null, which cancels the previous row's load and shows the default.
        (holder.itemView.findViewById(Id.imgSearchUser) as CircleImageView)
            .loadProfileImage(query?.image?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) })

    }

    /**
     * The row is inflated without attaching it to parent because RecyclerView attaches it itself;
     * viewType is ignored since there is only one row layout.
     */
    fun inflateHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.chatslayout, parent,
            false
        )
        return ChatViewHolder(view)
    }

    inner class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener {
                // The item is looked up by adapterPosition when the tap happens, not when the row
                // was bound, so the tap opens whatever the row shows now; a null item does
                // nothing.
                val query = getItem(adapterPosition) ?: return@setOnClickListener
                val intent = ChatDetailActivity.createIntent(
                    ctx,
                    query?.userId ?: "",
                    "${query?.firstName} ${query?.lastName}",
                    query?.accountHandle ?: "",
                    query?.image ?: "",
                    query!!.isVerified,
                    query.chat_id
                )
                // The callback is handed to ChatDetailActivity before startActivity, so it is
                // registered before the chat screen starts.
                ChatDetailActivity.setChatCallback(callBackFromChat)
                ctx.startActivity(intent)
            }
        }
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<UserDataModel>() {
            // Rows are matched by id; a row with the same id whose equals check fails is rebound
            // in place rather than removed and inserted.
            override fun areItemsTheSame(oldItem: UserDataModel, newItem: UserDataModel): Boolean =
                oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: UserDataModel, newItem: UserDataModel): Boolean =
                oldItem == newItem
        }
    }

}
