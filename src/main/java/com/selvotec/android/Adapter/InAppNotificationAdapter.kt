/*
 * Shows a paged list of in-app notifications in a RecyclerView and sends each tap to the screen
 * the notification refers to. The paging library supplies items, compared through diffCallback, to
 * onCreateViewHolder, which hands off to createHolder. It also supplies them to onBindViewHolder,
 * which fills in the title, time and image, while mode decides which of the two image views is
 * visible. Each NotificationViewHolder reads its current item when tapped and, through the
 * activity passed in, opens a post or a profile screen or switches to the home tab.
 */
package com.selvotec.android.Adapter

import android.net.Uri
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Activity.Account.PostDetailActivity
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Model.InAppNotificationModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.formatTimestamp
import com.selvotec.android.utils.loadProfileImage
import kotlinx.android.synthetic.main.news_feed_notification_row.view.*

class InAppNotificationAdapter(
        private var activity: BaseActivity,
        private val mode: Int
):
    PagedListAdapter<InAppNotificationModel.NotificationList, RecyclerView.ViewHolder>(diffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val bindPosition = getItem(position)!!

        // The title is HTML: API 24 and above need the overload that takes a flag, and older
        // releases only offer the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            holder.itemView.txtNotificationHeading.text =
                    Html.fromHtml(bindPosition.title, Html.FROM_HTML_MODE_LEGACY)

        } else {

            holder.itemView.txtNotificationHeading.text = Html.fromHtml(bindPosition.title)
        }

        holder.itemView.txtNotificationtTime.text = bindPosition.created_at.formatTimestamp()

        // The image is always loaded into the circular view, even when mode hides that view and
        // shows imgNotification instead.
        loadProfileImage(holder.itemView.imgCircleNotification,
                Uri.parse(bindPosition.image))

        // A mode of 1 shows the circular image, and any other value shows the plain one.
        if (mode == 1) {

            holder.itemView.imgCircleNotification.visibility = View.VISIBLE
            holder.itemView.imgNotification.visibility = View.GONE
        } else {
            holder.itemView.imgCircleNotification.visibility = View.GONE
            holder.itemView.imgNotification.visibility = View.VISIBLE
        }

    }


    fun getActivity(): BaseActivity {
        return activity
    }

    fun createHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {

        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.news_feed_notification_row, parent, false)
        return NotificationViewHolder(view)
    }

    inner class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {


        init {
            view.setOnClickListener {

                // getItem returns null for a placeholder row that has not loaded yet, so taps on
                // such a row are ignored.
                val bindPosition = getItem(adapterPosition)
                if (bindPosition != null) {

                    // Types other than the three listed match no branch, and the tap does nothing.
                    when(bindPosition.objectType) {

                        InAppNotificationModel.NotificationTypes.post -> {
                            activity.startActivity(PostDetailActivity.newIntentWithPostId(activity, bindPosition.object_id))
                        }
                        InAppNotificationModel.NotificationTypes.user -> {
                            activity.startActivity(PublicProfileActivity.newIntent(activity,
                                    bindPosition.object_id))
                        }
                        InAppNotificationModel.NotificationTypes.ITD -> {

                            // For ITD notifications the home tab is selected and the current
                            // activity is closed, so the user lands on that tab.
                            BottomNavigationActivity.openHomeTab()
                            activity.finish()
                        }

                    }
                }
            }
        }
    }


    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<InAppNotificationModel.NotificationList>() {
            // Rows are matched by id, so a changed notification with the same id is rebound in
            // place, while its contents are compared through the model's equals.
            override fun areItemsTheSame(
                    oldItem: InAppNotificationModel.NotificationList,
                    newItem: InAppNotificationModel.NotificationList
            ) = oldItem.id == newItem.id

            override fun areContentsTheSame(
                    oldItem: InAppNotificationModel.NotificationList,
                    newItem: InAppNotificationModel.NotificationList
            ) = oldItem == newItem
        }
    }
}
