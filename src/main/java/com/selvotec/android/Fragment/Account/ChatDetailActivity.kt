/*
 * Runs the conversation screen with one other user, configured by the extras createIntent puts in.
 * onCreate fills the header from them, then either asks the server for a chat id for that user or
 * takes the one passed in; onChatReady stores the id under the "chat_id" preference and loads the
 * first page. Pull-down asks for further pages using loadedCount as the offset, sending adds the
 * message locally once the server accepts it, and the menu clears, blocks or emails the chat. The
 * companion's chatCallback is one slot shared by every instance.
 */
package com.selvotec.android.Fragment.Account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonObject
import com.selvotec.android.Adapter.ChatAdapter
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Fragment.Feed.Refreshable
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.ChatMessage
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.subscribeWithResponse
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * One-to-one chat with another user: older messages load on pull-down, new ones are sent from the
 * input row. While the screen is open its chat id is stored under "chat_id" so pushes for this
 * chat are not shown as notifications.
 */
class ChatDetailActivity : BaseActivity() {

    companion object {
        private const val EXTRA_USER_ID = "target_user_id"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_HANDLE = "handle"
        private const val EXTRA_IMAGE = "image"
        private const val EXTRA_IS_VERIFIED = "is_verify"
        private const val EXTRA_CHAT_ID = "chat_id"
        /**
         * Page size: with loadedCount as the offset, the second pull after 20 messages asks for
         * offset 20, limit 20.
         */
        private const val PAGE_LIMIT = 20

        /**
         * Told to refresh when the chat closes, so the chat list shows the latest message.
         */
        private var chatCallback: Refreshable? = null

        /**
         * One static slot, so a later call replaces the earlier listener, and the slot is emptied
         * when any instance is destroyed.
         */
        fun setChatCallback(callback: Refreshable?) {
            chatCallback = callback
        }

        /**
         * Leaving chatId as the empty default makes onCreate ask the server for the chat id before
         * loading anything.
         */
        fun createIntent(
            context: Context,
            userId: String,
            name: String,
            handle: String,
            image: String,
            isVerified: Int,
            chatId: String = ""
        ): Intent = Intent(context, ChatDetailActivity::class.java)
            .putExtra(EXTRA_USER_ID, userId)
            .putExtra(EXTRA_NAME, name)
            .putExtra(EXTRA_HANDLE, handle)
            .putExtra(EXTRA_IMAGE, image)
            .putExtra(EXTRA_IS_VERIFIED, isVerified)
            .putExtra(EXTRA_CHAT_ID, chatId)

        /**
         * This and newIntent both build the intent without a chat id, so the id is fetched on
         * open.
         */
        fun getIntent(context: Context, userId: String, name: String, handle: String, image: String, isVerified: Int): Intent =
            createIntent(context, userId, name, handle, image, isVerified)

        fun newIntent(context: Context, userId: String, name: String, handle: String, image: String, isVerified: Int): Intent =
            createIntent(context, userId, name, handle, image, isVerified)
    }

    private lateinit var chatAdapter: ChatAdapter
    private var userId = ""
    private var chatId = ""
    /**
     * Holds the number of messages shown so far, which is also the offset of the next page. Sends
     * add to it too, so after 20 loaded and one sent, the next pull asks from offset 21.
     */
    private var loadedCount = 0
    /**
     * Set once a load returns no messages or a code other than 200, and never reset; after that,
     * pull-down only stops the spinner.
     */
    private var reachedEnd = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_detail)
        setupToolbar()
        configureActionBar()

        userId = intent.getStringExtra(EXTRA_USER_ID) ?: ""
        chatId = intent.getStringExtra(EXTRA_CHAT_ID) ?: ""
        bindHeader()

        chatAdapter = ChatAdapter(this)
        findViewById<RecyclerView>(R.id.rvChat).apply {
            // stackFromEnd keeps a short conversation against the bottom, next to the input row.
            layoutManager = LinearLayoutManager(this@ChatDetailActivity).apply { stackFromEnd = true }
            adapter = chatAdapter
        }
        findViewById<SwipeRefreshLayout>(R.id.swpChat).setOnRefreshListener {
            if (reachedEnd) findViewById<SwipeRefreshLayout>(R.id.swpChat).isRefreshing = false
            else loadMessages()
        }
        findViewById<ImageView>(R.id.btnSendChat).setOnClickListener { sendMessage() }

        // Loading needs the chat id, so it waits for fetchChatId when none was passed.
        if (chatId.isEmpty()) fetchChatId() else onChatReady()
    }

    private fun bindHeader() {
        findViewById<TextView>(R.id.txtChatUserName).text = intent.getStringExtra(EXTRA_NAME)
        findViewById<TextView>(R.id.txtChatUserHandle).text = "@${intent.getStringExtra(EXTRA_HANDLE)}"
        // Only the value 1 counts as verified; a missing extra reads as 0.
        findViewById<ImageView>(R.id.ivChatUserVerified).visibility =
            if (intent.getIntExtra(EXTRA_IS_VERIFIED, 0) == 1) View.VISIBLE else View.GONE
        Glide.with(this)
            .load(intent.getStringExtra(EXTRA_IMAGE))
            .apply(RequestOptions().placeholder(R.drawable.default_profile_image).error(R.drawable.default_profile_image))
            .into(findViewById<CircleImageView>(R.id.imgChatUser))
    }

    private fun fetchChatId() {
        addDisposable(
            ApiUtils.getChatService().getChatId(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnSuccess { hideProgress2() }
                .doOnError { hideProgress2() }
                .subscribeWithResponse {
                    // Anything other than 200 with data leaves chatId empty. sendMessage and the
                    // menu actions both check for it, so they then do nothing.
                    if (it.errCode == 200 && it.data != null) {
                        chatId = it.data!!.chat_id
                        onChatReady()
                    } else {
                        showSnackbar(it.errMsg, 3000)
                    }
                }
        )
    }

    private fun onChatReady() {
        // Written before the first load; onResume writes it again and onPause clears it.
        AppPreferences.setEncryptedString(this, "chat_id", chatId)
        loadMessages()
    }

    /**
     * Loads the page before the messages already shown and puts it on top of them.
     */
    private fun loadMessages() {
        addDisposable(
            ApiUtils.getChatService().getMessages(chatId, loadedCount, PAGE_LIMIT)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { findViewById<SwipeRefreshLayout>(R.id.swpChat).isRefreshing = true }
                .doOnSuccess { findViewById<SwipeRefreshLayout>(R.id.swpChat).isRefreshing = false }
                .doOnError { findViewById<SwipeRefreshLayout>(R.id.swpChat).isRefreshing = false }
                .subscribeWithResponse { handleMessages(it) }
        )
    }

    private fun handleMessages(response: BaseResponse<ChatMessage>) {
        val messages = response.data?.messages.orEmpty()
        if (response.errCode == 200 && messages.isNotEmpty()) {
            // Read before loadedCount grows, since afterwards it could no longer tell the first
            // page apart.
            val firstPage = loadedCount == 0
            chatAdapter.prependMessages(messages)
            loadedCount += messages.size
            // Only the first page jumps to the last item, putting the latest messages in view;
            // later pages are added without that jump.
            if (firstPage) findViewById<RecyclerView>(R.id.rvChat).scrollToPosition(chatAdapter.itemCount - 1)
        } else {
            // An empty page and a failed call both end paging.
            reachedEnd = true
        }
        // The block state is applied whenever data came back, even with an empty page.
        response.data?.let { setBlocked(it.is_blocked == 1, it.message) }
    }

    private fun setBlocked(blocked: Boolean, message: String?) {
        findViewById<View>(R.id.llChatInput).visibility = if (blocked) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.txtChatBlocked).apply {
            visibility = if (blocked) View.VISIBLE else View.GONE
            // A null or blank server message falls back to the string resource.
            text = if (message.isNullOrBlank()) getString(R.string.f2_chat_blocked) else message
        }
    }

    private fun sendMessage() {
        val input = findViewById<EditText>(R.id.edtChatMessage)
        val text = input.text.toString().trim()
        // Whitespace-only input trims to empty and sends nothing, as does a chat whose id is still
        // unknown.
        if (text.isEmpty() || chatId.isEmpty()) return
        // The same object is sent and later added to the list, so the list shows what was sent
        // rather than a copy from the server.
        val message = ChatMessage.Message(
            user_id = AppPreferences.getEncryptedString(this, "user_id"),
            chat_id = chatId,
            message = text
        )
        addDisposable(
            ApiUtils.getChatService().sendMessage(message)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { findViewById<View>(R.id.btnSendChat).isEnabled = false }
                .doOnSuccess { findViewById<View>(R.id.btnSendChat).isEnabled = true }
                .doOnError { findViewById<View>(R.id.btnSendChat).isEnabled = true }
                .subscribeWithResponse {
                    // 201 is accepted as well as 200. The input is cleared only on those codes, so
                    // text that failed to send stays for another try.
                    if (it.errCode == 200 || it.errCode == 201) {
                        input.setText("")
                        chatAdapter.addMessage(message)
                        // Counted so the next page's offset skips the message just added.
                        loadedCount += 1
                        findViewById<RecyclerView>(R.id.rvChat).scrollToPosition(chatAdapter.itemCount - 1)
                    } else {
                        showSnackbar(it.errMsg, 3000)
                    }
                }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_chat_detail, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu action needs a chat id; without one, the item falls through to the default
        // handling.
        if (chatId.isNotEmpty()) {
            when (item.itemId) {
                R.id.menu_chat_clear -> {
                    chatAction(ApiUtils.getChatService().clearChat(chatBody())) {
                        chatAdapter.clearMessages()
                        // Back to offset 0, so the next pull starts from the beginning again.
                        loadedCount = 0
                    }
                    return true
                }
                R.id.menu_chat_block -> {
                    chatAction(ApiUtils.getChatService().blockChatUser(chatBody().apply {
                        addProperty("target_user_id", userId)
                    })) { setBlocked(true, it) }
                    return true
                }
                R.id.menu_chat_email -> {
                    chatAction(ApiUtils.getChatService().emailChat(chatBody())) {}
                    return true
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun chatBody(): JsonObject = JsonObject().apply { addProperty("chat_id", chatId) }

    /**
     * Runs one of the menu calls; the server's message is shown either way and onOk runs on 200.
     */
    private fun chatAction(call: io.reactivex.Single<retrofit2.Response<InfoResponse>>, onOk: (String?) -> Unit) {
        addDisposable(
            call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnSuccess { hideProgress2() }
                .doOnError { hideProgress2() }
                .subscribeWithResponse {
                    // The snackbar shows either way, preferring the data message over errMsg. onOk
                    // gets that same message, which the block action passes to setBlocked as its
                    // text.
                    if (it.errCode == 200) onOk(it.data?.message)
                    showSnackbar(it.data?.message ?: it.errMsg, 3000)
                }
        )
    }

    override fun onResume() {
        super.onResume()
        // Restores the id cleared by onPause. While the id is still unknown nothing is written
        // here, and onChatReady writes it once fetched.
        if (chatId.isNotEmpty()) AppPreferences.setEncryptedString(this, "chat_id", chatId)
    }

    override fun onPause() {
        super.onPause()
        // Cleared on every pause, so pushes for this chat notify again while the screen is not in
        // front.
        AppPreferences.setEncryptedString(this, "chat_id", "")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Refreshes the chat list and then drops the listener; since the slot is shared, a second
        // open chat loses it too.
        chatCallback?.refresh()
        chatCallback = null
    }
}
