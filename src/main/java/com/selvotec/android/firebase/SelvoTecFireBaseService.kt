/*
 * Receives Firebase Cloud Messaging data messages and turns each one either into local updates or
 * into a system notification. Silent messages change saved preferences or user data and post
 * EventBus events to open screens. Other messages get a notification whose tap target, a back
 * stack of activities, depends on the "type" field. Follow requests also get Accept and Decline
 * buttons that broadcast to FireBaseActionReceiver. Chat messages set lastChatId, which the same
 * call then reads to skip the notification for a chat that is already open. Profile and post
 * images are fetched synchronously with Glide before the notification is posted.
 */
package com.selvotec.android.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.selvotec.android.Activity.Account.PostDetailActivity
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.NewsFeed.Activity_Comment
import com.selvotec.android.Activity.NewsFeed.ChatListActivity
import com.selvotec.android.Activity.NewsFeed.UserListActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Fragment.Account.ChatDetailActivity
import com.selvotec.android.Fragment.Feed.FragmentFeed
import com.selvotec.android.Model.GetUserDetailsModel
import com.selvotec.android.Model.PreferenceSettingModel
import com.selvotec.android.R
import com.selvotec.android.utils.saveUserDetails
import com.selvotec.android.utils.savePreferenceSettings
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class SelvoTecFireBaseService : FirebaseMessagingService() {

    companion object {
    }

    /**
     * Set by buildChatIntent from the incoming chat_id, and compared against the saved open chat
     * id in the same showNotification call.
     */
    private var lastChatId = ""
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        AppPreferences.setEncryptedString(this, "firebase_token", token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val type: String = remoteMessage.data?.get("type") ?: ""

        // The silent flag wins over type: a silent message never shows a notification, and a
        // non-silent message with an empty type is dropped.
        if (remoteMessage.data?.get("is_silent") == "1") {
            handleSilentMessage(type, remoteMessage.data)
        } else if (type.isNotEmpty()) {
            showNotification(type
                    , remoteMessage.data?.get("message_title") ?: ""
                    , remoteMessage.data?.get("message_body") ?: ""
                    , remoteMessage.data)
        }
    }

    /**
     * Applies a silent message by its type, and unknown types are ignored. Each branch reads its
     * own key from data; for example, "chat_count" reads the count string stored under that same
     * key.
     */
    private fun handleSilentMessage(type: String, data: MutableMap<String, String>) {
        when (type) {
            "chat_count" -> {
                val chatCount = data["chat_count"] ?: ""
                // The count arrives as text, so "3" is stored as 3. The ChatCount event is posted
                // only after the new value is saved.
                AppPreferences.setInt(this, "chat_count", chatCount.toInt())

                EventBus.getDefault().post(FragmentFeed.ChatCount(true))
            }
            "user_preference_update" -> {
                // When the "preferences" JSON parses to null, nothing is saved or posted.
                val preferenceSettingModel = Gson().fromJson<PreferenceSettingModel>(data["preferences"], PreferenceSettingModel::class.java)
                if (preferenceSettingModel != null)
                    savePreferenceSettings(preferenceSettingModel, this)
                // Screens showing these settings, and the feed's notification badge, reload them.
                if (preferenceSettingModel != null) EventBus.getDefault().post(preferenceSettingModel)
            }
            "user_profile_update" -> {
                val profileModel = Gson().fromJson<GetUserDetailsModel.DataBean>(data["profile"], GetUserDetailsModel.DataBean::class.java)
                saveUserDetails(profileModel, this)
            }
            "post_create_followers_silent" -> {
                // Tells the feed that a followed user posted; a missing post_type becomes an empty
                // string.
                EventBus.getDefault().post(FragmentFeed.PostUpdated(true, data["post_type"] ?: ""))
            }
        }
    }

    /**
     * A process-wide counter whose first value is 2, since incrementAndGet adds before returning.
     * It supplies both notification ids and the request codes of content intents, so each read of
     * next uses up a number. For example, the first notification gets id 2 and its content intent
     * gets code 3.
     */
    object NotificationIdGenerator {
        private val counter = AtomicInteger(1)

        val next: Int
            get() = counter.incrementAndGet()
    }

    /**
     * A separate counter for the Accept and Decline broadcasts. Distinct codes keep follow-request
     * notifications for different senders on separate PendingIntents, instead of
     * FLAG_UPDATE_CURRENT rewriting the extras of one shared intent.
     */
    object RequestCodeGenerator {
        private val counter = AtomicInteger(1)

        val next: Int
            get() = counter.incrementAndGet()
    }

    /**
     * Builds and posts a notification on the channel named "Selvotec": the tap target is chosen by
     * type, follow requests get buttons, and optional images replace the icon and style. The id is
     * drawn first so the chat intent and the action buttons can carry it.
     */
    private fun showNotification(type: String, title: String, body: String, data: MutableMap<String, String>?) {
        val name = "Selvotec"
        val prefixedType = "com.selvotec.android.$type"

        val notificationId = NotificationIdGenerator.next

        val context = this@SelvoTecFireBaseService
        val builder = NotificationCompat.Builder(context, name)
                .setSmallIcon(R.drawable.ic_notification_small_svg)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(body))
                .setAutoCancel(true)
                .setChannelId(name)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.color = ContextCompat.getColor(context, R.color.notificationColor)
        }

        // Calling toString on a missing key gives the text "null", so these ids are never null.
        val postID = data?.get("post_id").toString()
        val senderId = data?.get("sender_id").toString()

        // Any type not listed, including an unknown one, opens the home screen.
        val intent = when (type) {
            "like" -> buildPostIntent(postID)
            "comment" -> buildCommentIntent(postID)
            "post_create_followers" -> buildPostIntent(postID)
            "share" -> buildPostIntent(postID)
            "unfollow_user" -> buildProfileIntent(senderId)
            "user_follows" -> buildProfileIntent(senderId)
            "user_follow_request" -> buildFollowRequestIntent()
            "user_follow_request_accepted" -> buildProfileIntent(senderId)
            "wallet_credit" -> buildWalletIntent()
            "wallet_debit" -> buildWalletIntent()
            "wallet_request" -> buildWalletIntent()
            "chat_sent" -> buildChatIntent(data, notificationId)
            else -> buildHomeIntent()
        }
        builder.setContentIntent(intent)

        // Only follow requests get Accept and Decline buttons, which carry this notification's id
        // so the receiver can dismiss it.
        when (type) {
            "user_follow_request" -> addActionButtons(senderId, builder, notificationId)
            else -> {
            }
        }

        // A profile image becomes the large icon; when loading fails, the loader falls back to the
        // default avatar.
        if (data != null) {
            val profileImageUrl = data["profile_image"]
            if (profileImageUrl != null && profileImageUrl.isNotEmpty()) {
                val profileBitmap = loadProfileBitmap(profileImageUrl)
                if (profileBitmap != null) {
                    builder.setLargeIcon(profileBitmap)
                }
            }
        }

        if (data != null) {
            val postImageUrl = data["post_image"]
            if (postImageUrl != null && postImageUrl.isNotEmpty()) {
                val postImageBitmap = loadPostBitmap(postImageUrl)
                if (postImageBitmap != null) {
                    // Replaces the BigTextStyle set above, so the expanded view shows the picture
                    // with the body as its summary text.
                    builder.setStyle(NotificationCompat
                            .BigPictureStyle()
                            .bigPicture(postImageBitmap)
                            .setBigContentTitle(title)
                            .setSummaryText(body))
                }
            }
        }

        // From Android O (API 26) a notification needs its channel. Creating an existing channel
        // again does not duplicate it, so this runs for every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(NotificationChannel(name, name, NotificationManager.IMPORTANCE_HIGH))
        }


        val notificationManager = NotificationManagerCompat.from(context)
        when(type){
            "chat_sent" -> {
                // Skip the notification while the same chat is open
                val chatId=AppPreferences.getEncryptedStringWithDefault(context,"chat_id","")
                // lastChatId was set by buildChatIntent while the intent was chosen above, so this
                // compares the incoming chat with the saved "chat_id".
                if(lastChatId!=chatId)
                    notificationManager.notify(notificationId, builder.build())
            }
            else -> notificationManager.notify(notificationId, builder.build())
        }
    }

    /**
     * Both intents target FireBaseActionReceiver with the same extras and differ only in action,
     * which the receiver uses to choose accept or decline.
     */
    private fun addActionButtons(senderId: String, builder: NotificationCompat.Builder, notificationId: Int) {
        var intent = Intent(this, FireBaseActionReceiver::class.java)
        intent.action = "com.selvotec.android.accept"
        intent.putExtra("ouser_id", senderId)
        intent.putExtra("push_notification_id", notificationId)
        val acceptFollowPI = PendingIntent.getBroadcast(this, RequestCodeGenerator.next, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.addAction(0, "Accept", acceptFollowPI)

        intent = Intent(this, FireBaseActionReceiver::class.java)
        intent.action = "com.selvotec.android.decline"
        intent.putExtra("ouser_id", senderId)
        intent.putExtra("push_notification_id", notificationId)
        val declineFollowPI = PendingIntent.getBroadcast(this, RequestCodeGenerator.next, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.addAction(0, "Decline", declineFollowPI)
    }

    /**
     * Each builder here returns a PendingIntent over a synthetic back stack, so pressing Back from
     * the target goes to the earlier entries rather than leaving the app.
     */
    private fun buildFollowRequestIntent(): PendingIntent? {
        val context = this@SelvoTecFireBaseService

        return TaskStackBuilder.create(context)
                .addNextIntent(Intent(context, BottomNavigationActivity::class.java))
                .addNextIntent(UserListActivity.createIntent(context, UserListActivity.UserListMode.MODE_REQUESTED_LIST))
                .getPendingIntent(NotificationIdGenerator.next, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Opens the chat three levels deep: home, then the chat list, then the conversation. It also
     * records the incoming chat_id in lastChatId, which showNotification reads afterwards. The
     * message's sender_id is passed on as the receiver of the reply.
     */
    private fun buildChatIntent(data: MutableMap<String, String>?, notificationId: Int): PendingIntent? {
        val receiverId = data?.get("sender_id").toString()
        lastChatId=data?.get("chat_id").toString()
        val senderProfileImage = data?.get("profile_image").toString()
        val senderHandle = data?.get("sender_handle").toString()
        val senderName = data?.get("sender_name").toString()
        val isVerify = data?.get("is_verify")!!.toInt()


        val context = this@SelvoTecFireBaseService
        val chatDetailIntent=ChatDetailActivity.createIntent(context,receiverId,senderName,senderHandle,senderProfileImage,isVerify,lastChatId)
        return TaskStackBuilder.create(context)
                .addNextIntent(Intent(context, BottomNavigationActivity::class.java))
                .addNextIntent(Intent(context,ChatListActivity::class.java))
                .addNextIntent(chatDetailIntent)
                .getPendingIntent(NotificationIdGenerator.next, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Wallet notifications land on BottomNavigationActivity.createIntent rather than the plain
     * class intent used by buildHomeIntent.
     */
    private fun buildWalletIntent(): PendingIntent? {
        val context = this@SelvoTecFireBaseService

        return TaskStackBuilder.create(context)
                .addNextIntent(BottomNavigationActivity.createIntent(context))
                .getPendingIntent(NotificationIdGenerator.next, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun buildHomeIntent(): PendingIntent? {
        val context = this@SelvoTecFireBaseService
        return TaskStackBuilder.create(context)
                .addNextIntent(Intent(context, BottomNavigationActivity::class.java))
                .getPendingIntent(NotificationIdGenerator.next, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun buildProfileIntent(senderId: String): PendingIntent? {
        val context = this@SelvoTecFireBaseService
        return TaskStackBuilder.create(context)
                .addNextIntent(Intent(context, BottomNavigationActivity::class.java))
                .addNextIntent(PublicProfileActivity.newIntent(context, senderId))
                .getPendingIntent(NotificationIdGenerator.next, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun buildPostIntent(postID: String): PendingIntent? {
        val context = this@SelvoTecFireBaseService

        return TaskStackBuilder.create(context)
                .addNextIntent(Intent(context, BottomNavigationActivity::class.java))
                .addNextIntent(PostDetailActivity.newIntentWithPostId(context, postID))
                .getPendingIntent(NotificationIdGenerator.next, PendingIntent.FLAG_UPDATE_CURRENT)

    }

    /**
     * Unlike the other stacks, this one has no home entry: Back from the comments goes to the post
     * detail for the same post id.
     */
    private fun buildCommentIntent(postID: String): PendingIntent? {
        val context = this@SelvoTecFireBaseService

        return TaskStackBuilder.create(context)
                .addNextIntent(PostDetailActivity.newIntentWithPostId(context, postID))
                .addNextIntent(Activity_Comment.createIntent(context, postID))
                .getPendingIntent(NotificationIdGenerator.next, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Blocks until Glide delivers a circle-cropped bitmap or five minutes pass; onMessageReceived
     * runs off the main thread, so waiting here does not stall the UI. Any failure, including the
     * timeout, yields the bundled default profile image.
     */
    private fun loadProfileBitmap(url: String?): Bitmap? {
        var bitmap: Bitmap?
        try {
            bitmap = Glide.with(this)
                    .asBitmap()
                    .thumbnail(0.5f)
                    .load(url)
                    .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.default_profile_image))
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get(5, TimeUnit.MINUTES)
        } catch (e: Exception) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.default_profile_image)
        }

        return bitmap
    }

    /**
     * The same blocking load as loadProfileBitmap, but without cropping, and with the default post
     * image as the fallback.
     */
    private fun loadPostBitmap(url: String?): Bitmap? {
        var bitmap: Bitmap?
        try {
            bitmap = Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .thumbnail(0.7f)
                    .apply(RequestOptions().placeholder(R.drawable.default_img))
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get(5, TimeUnit.MINUTES)
        } catch (e: Exception) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.default_img)
        }

        return bitmap
    }
}
