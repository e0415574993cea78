/*
 * Keeps chat messages in an in-memory list and shows each one as a bubble aligned by sender, with
 * its time. A date header appears where the formatted day differs from the previous message.
 * getItemViewType returns 1 when a message's user_id equals the stored user id and 0 otherwise.
 * onCreateViewHolder then sets alignment, layout direction and bubble background for that type.
 * Callers append new messages with addMessage, insert older ones at the front with prependMessages
 * and empty the list with clearMessages, and each of these notifies RecyclerView.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.IdResources.ViewIds
import android.content.Context
import android.os.Build
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Constants.DimensionUtils
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.ChatMessage
import com.selvotec.android.R
import com.selvotec.android.utils.formatTimestamp
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

class ChatAdapter(private val context: Context) : RecyclerView.Adapter<ChatAdapter.ChatViewHolder>() {

    companion object

    private val chatList = ArrayList<ChatMessage.Message>()
    /**
     * Read once when the adapter is built; every message's user_id is compared with this value to
     * pick its side.
     */
    private val userId: String = AppPreferences.getEncryptedString(context, "user_id")
    private val sidePadding = DimensionUtils.dimenResToPixels(R.dimen._12sdp, context).toInt()

    inner class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvStickyTimeContainer: ViewGroup = itemView.findViewById(R.id.tvChatTimer)
        val tvStickyTime: TextView = tvStickyTimeContainer.findViewById(R.id.tvChatTimeSticker)
    }

    override fun onBindViewHolder(chatHolder: ChatViewHolder, position: Int) {
        chatList[position].also {
            // Both branches parse the message as HTML: HtmlCompat from Android N on, the older
            // Html.fromHtml below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                chatHolder.itemView.findViewById<TextView>(ViewIds.tvChatMessage).text =
                    HtmlCompat.fromHtml("" + it.message, HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                chatHolder.itemView.findViewById<TextView>(ViewIds.tvChatMessage).text =
                    Html.fromHtml("" + it.message)
            }

            chatHolder.itemView.findViewById<TextView>(ViewIds.tvChatMessageTime).text =
                formatTimestamp(
                    it.created_at,
                    "hh:mm a"
                )

            // The header container is hidden when getStickyTimeText returns null, because a
            // recycled holder may still show a header from an earlier row.
            getStickyTimeText(position)?.also { time ->
                chatHolder.tvStickyTimeContainer.visibility = View.VISIBLE
                chatHolder.tvStickyTime.text = time
            } ?: run { chatHolder.tvStickyTimeContainer.visibility = View.GONE }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.lay_chat_conversation_self, parent, false)

        // Both types inflate the same layout and differ only in gravity, direction and background.
        // Since the type is fixed per holder, a holder styled for one sender is only bound to
        // messages of that same type.
        when (viewType) {
            0 -> {
                view.findViewById<LinearLayout>(ViewIds.chatBox).gravity = Gravity.START
                view.findViewById<ConstraintLayout>(ViewIds.constChat).layoutDirection = View.LAYOUT_DIRECTION_LTR
                view.findViewById<TextView>(ViewIds.tvChatMessage).setBackgroundResource(R.drawable.bg_chat_other)
            }

            1 -> {
                view.findViewById<LinearLayout>(ViewIds.chatBox).gravity = Gravity.END
                view.findViewById<TextView>(ViewIds.tvChatMessage).setBackgroundResource(R.drawable.bg_chat_self)
                view.findViewById<ConstraintLayout>(ViewIds.constChat).layoutDirection = View.LAYOUT_DIRECTION_RTL

            }
        }

        return ChatViewHolder(view)
    }

    /**
     * Position 0 always gets a header. Any later position gets one only if its "dd MMM yyyy"
     * string differs from the previous message's. Two messages on the same day give null for the
     * second; a message on the next day returns that new day's string.
     */
    private fun getStickyTimeText(position: Int): String? {
        if (position == 0) {
            return formatTimestamp(chatList[position].created_at, "dd MMM yyyy")
        } else {
            val currentSource = formatTimestamp(chatList[position].created_at, "dd MMM yyyy")
            val previousSource = formatTimestamp(chatList[position - 1].created_at, "dd MMM yyyy")

            if (previousSource != currentSource) {
                return currentSource
            }
        }

        return null
    }

    override fun getItemCount(): Int {
        return chatList.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (chatList[position].user_id == userId) {
            1
        } else {
            0
        }
    }

    fun addMessage(chatMessage: ChatMessage.Message) {
        // created_at is overwritten with the current time in seconds since the epoch. timeInMillis
        // does not depend on the calendar's time zone, so setting UTC leaves this value unchanged.
        val currentTime = Calendar.getInstance()
        currentTime.timeZone = TimeZone.getTimeZone("UTC")
        chatMessage.created_at = currentTime.timeInMillis / 1000
        chatList.add(chatMessage)
        // Rebinds every row, not only the appended one.
        notifyDataSetChanged()
    }

    fun prependMessages(chatMessages: List<ChatMessage.Message>) {
        chatList.addAll(0, chatMessages)
        // Positions of all existing rows shift by the number of inserted messages.
        notifyItemRangeInserted(0, chatMessages.size)
    }

    fun clearMessages() {
        // The size is taken before clearing because itemCount reads chatList.size, which is zero
        // afterwards.
        val size = itemCount
        chatList.clear()
        notifyItemRangeRemoved(0, size)
    }
}
