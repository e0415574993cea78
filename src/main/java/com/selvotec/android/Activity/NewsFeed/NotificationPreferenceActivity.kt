/*
 * Lets the user turn email, push and four push categories on or off, keeping each choice as 1 or 0
 * in AppPreferences and sending it to the account service. getDecorRoot detaches the
 * checked-change listeners, lets showOverlayNow set every control from stored values, then
 * reattaches listeners that call savePreference. It runs in onCreate, after any failed save, and
 * on each PreferenceSettingModel event received while the screen is started. onSaveResponse stores
 * a value only on success, so a failed save's refresh puts the control back to its last saved
 * state.
 */
package com.selvotec.android.Activity.NewsFeed

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.Switch
import androidx.constraintlayout.widget.ConstraintLayout
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.PreferenceSettingModel
import com.selvotec.android.R
import com.selvotec.android.ViewIds
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NotificationPreferenceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)
        setupToolbar()
        title = "Notification Preference"
        getDecorRoot()
        // This click listener only shows or hides clayoutPushNotification to match the switch. The
        // separate checked-change listener from getDecorRoot does the saving.
        findViewById<Switch>(ViewIds.Id.cbPushNotificationPreference).setOnClickListener {
            if (findViewById<Switch>(ViewIds.Id.cbPushNotificationPreference).isChecked)
                findViewById<ConstraintLayout>(ViewIds.Id.clayoutPushNotification).visibility =
                    View.VISIBLE
            else {
                findViewById<ConstraintLayout>(ViewIds.Id.clayoutPushNotification).visibility =
                    View.GONE
            }
        }
    }


    /**
     * Any posted PreferenceSettingModel triggers a full refresh from stored values; the model's
     * contents are not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPreferenceChanged(model: PreferenceSettingModel) {
        getDecorRoot()
    }

    /**
     * Registered only between onStart and onStop, so events posted while stopped are missed. The
     * refresh in onCreate covers the first display.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Listeners must be removed before showOverlayNow sets isChecked. Otherwise each programmatic
     * change would fire savePreference and resend stored values. Example: a failed save of cbTrade
     * to 0 leaves 1 stored, so the refresh silently re-checks cbTrade before its listener is
     * reattached.
     */
    private fun getDecorRoot() {
        findViewById<Switch>(ViewIds.Id.cbEmailNotificationPreference).setOnCheckedChangeListener(null)
        findViewById<Switch>(ViewIds.Id.cbPushNotificationPreference).setOnCheckedChangeListener(null)
        findViewById<CheckBox>(ViewIds.Id.cbTimeLinePreference).setOnCheckedChangeListener(null)
        findViewById<CheckBox>(ViewIds.Id.cbTrade).setOnCheckedChangeListener(null)
        findViewById<CheckBox>(ViewIds.Id.cbAccount).setOnCheckedChangeListener(null)
        findViewById<CheckBox>(ViewIds.Id.cbPost).setOnCheckedChangeListener(null)

        showOverlayNow()

        // Every listener maps checked to 1 and unchecked to 0, and tags the request with its
        // control's PreferenceType.
        findViewById<Switch>(ViewIds.Id.cbEmailNotificationPreference).setOnCheckedChangeListener { _, isChecked ->
            val value = if (isChecked) 1 else 0
            savePreference(value,PreferenceType.email)
        }

        findViewById<Switch>(ViewIds.Id.cbPushNotificationPreference).setOnCheckedChangeListener { _, isChecked ->
            val value = if (isChecked) 1 else 0
            savePreference(value,PreferenceType.push)
        }

        findViewById<CheckBox>(ViewIds.Id.cbTimeLinePreference).setOnCheckedChangeListener { _, isChecked ->
            val value = if (isChecked) 1 else 0
            savePreference(value,PreferenceType.push_notification_timeline)
        }

        findViewById<CheckBox>(ViewIds.Id.cbTrade).setOnCheckedChangeListener { _, isChecked ->
            val value = if (isChecked) 1 else 0
            savePreference(value,PreferenceType.push_notification_trade)
        }

        findViewById<CheckBox>(ViewIds.Id.cbAccount).setOnCheckedChangeListener { _, isChecked ->
            val value = if (isChecked) 1 else 0
            savePreference(value,PreferenceType.push_notification_account)
        }

        findViewById<CheckBox>(ViewIds.Id.cbPost).setOnCheckedChangeListener { _, isChecked ->
            val value = if (isChecked) 1 else 0
            savePreference(value,PreferenceType.push_notification_post)
        }
    }

    /**
     * doOnSubscribe shows the control's progress indicator and doOnSuccess or doOnError hides it
     * again. The subscription is handed to addDisposable.
     */
    private fun savePreference(value: Int, type: PreferenceType) {
        val subscribeSaveResponse = ApiUtils.getAccountService()
            .setNotificationSetting(value.toString(), type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress(type) }
            .doOnError { hideProgress(type) }
            .doOnSuccess { hideProgress(type) }

        addDisposable(subscribeWithResponse(subscribeSaveResponse) {
            onSaveResponse(it, value, type)
        })
    }

    /**
     * errCode 200 or -1 counts as success: the message is shown when data is present, and the
     * value is stored under the type's key for the next refresh. Any other code leaves the stored
     * value unchanged and refreshes, so the control reverts, then shows errMsg.
     */
    private fun onSaveResponse(it: BaseResponse<InfoResponse>, value: Int, type: PreferenceType) {
        if (it.errCode == 200 || it.errCode == -1) {
            it.data?.let {
                showIndefiniteSnackbar(it.message)
            }
            when (type) {
                PreferenceType.email -> AppPreferences.setInt(this, "preference_email_notification", value)
                PreferenceType.push -> AppPreferences.setInt(this, "preference_push_notification", value)
                PreferenceType.push_notification_timeline -> AppPreferences.setInt(this, "preference_push_notification_timeline", value)
                PreferenceType.push_notification_trade -> AppPreferences.setInt(this, "preference_push_notification_trade", value)
                PreferenceType.push_notification_account -> AppPreferences.setInt(this, "preference_push_notification_account", value)
                PreferenceType.push_notification_post -> AppPreferences.setInt(this, "preference_push_notification_post", value)
            }
        } else {
            getDecorRoot()
            showIndefiniteSnackbar(it.errMsg)
        }
    }

    /**
     * A control is checked only when its stored value equals 1; any other value shows it
     * unchecked. The category block then follows the push switch, as the click handler in onCreate
     * does.
     */
    private fun showOverlayNow() {
        findViewById<Switch>(ViewIds.Id.cbEmailNotificationPreference).isChecked = AppPreferences.getInt(this, "preference_email_notification") == 1
        findViewById<Switch>(ViewIds.Id.cbPushNotificationPreference).isChecked = AppPreferences.getInt(this, "preference_push_notification") == 1
        findViewById<CheckBox>(ViewIds.Id.cbTimeLinePreference).isChecked = AppPreferences.getInt(this, "preference_push_notification_timeline") == 1
        findViewById<CheckBox>(ViewIds.Id.cbTrade).isChecked = AppPreferences.getInt(this, "preference_push_notification_trade") == 1
        findViewById<CheckBox>(ViewIds.Id.cbAccount).isChecked = AppPreferences.getInt(this, "preference_push_notification_account") == 1
        findViewById<CheckBox>(ViewIds.Id.cbPost).isChecked = AppPreferences.getInt(this, "preference_push_notification_post") == 1

        if (findViewById<Switch>(ViewIds.Id.cbPushNotificationPreference).isChecked)
            findViewById<ConstraintLayout>(ViewIds.Id.clayoutPushNotification).visibility =
                View.VISIBLE
        else {
            findViewById<ConstraintLayout>(ViewIds.Id.clayoutPushNotification).visibility =
                View.GONE
        }
    }

    /**
     * Each constant pairs one control with one progress indicator in showProgress and hideProgress
     * and with one preference key in onSaveResponse. A new constant needs a matching branch in
     * each of those three when blocks.
     */
    enum class PreferenceType {
        email, push, push_notification_timeline, push_notification_trade, push_notification_account, push_notification_post
    }

    /**
     * The two switches only show their progress bar. The four checkboxes are also made INVISIBLE,
     * which keeps their layout space and stops taps until the request ends.
     */
    private fun showProgress(type: PreferenceType) {
        when (type) {
            PreferenceType.email -> findViewById<ProgressBar>(ViewIds.Id.pbLoadingEmailNotification).visibility = View.VISIBLE
            PreferenceType.push -> findViewById<ProgressBar>(ViewIds.Id.pbLoadingPushNotification).visibility = View.VISIBLE
            PreferenceType.push_notification_timeline -> {
                findViewById<ProgressBar>(ViewIds.Id.pbLoadingTimeLine).visibility = View.VISIBLE
                findViewById<CheckBox>(ViewIds.Id.cbTimeLinePreference).visibility = View.INVISIBLE
            }
            PreferenceType.push_notification_trade -> {
                findViewById<ProgressBar>(ViewIds.Id.pbLoadingTrade).visibility = View.VISIBLE
                findViewById<CheckBox>(ViewIds.Id.cbTrade).visibility = View.INVISIBLE
            }
            PreferenceType.push_notification_account -> {
                findViewById<ProgressBar>(ViewIds.Id.pbLoadingAccount).visibility = View.VISIBLE
                findViewById<CheckBox>(ViewIds.Id.cbAccount).visibility = View.INVISIBLE
            }
            PreferenceType.push_notification_post -> {
                findViewById<ProgressBar>(ViewIds.Id.pbLoadingPost).visibility = View.VISIBLE
                findViewById<CheckBox>(ViewIds.Id.cbPost).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Reverses showProgress for the same type, whether the request succeeded or failed: bars
     * become INVISIBLE and checkboxes visible again.
     */
    private fun hideProgress(type: PreferenceType) {
        when (type) {
            PreferenceType.email -> findViewById<ProgressBar>(ViewIds.Id.pbLoadingEmailNotification).visibility = View.INVISIBLE
            PreferenceType.push -> findViewById<ProgressBar>(ViewIds.Id.pbLoadingPushNotification).visibility = View.INVISIBLE
            PreferenceType.push_notification_timeline -> {
                findViewById<ProgressBar>(ViewIds.Id.pbLoadingTimeLine).visibility = View.INVISIBLE
                findViewById<CheckBox>(ViewIds.Id.cbTimeLinePreference).visibility = View.VISIBLE
            }
            PreferenceType.push_notification_trade -> {
                findViewById<ProgressBar>(ViewIds.Id.pbLoadingTrade).visibility = View.INVISIBLE
                findViewById<CheckBox>(ViewIds.Id.cbTrade).visibility = View.VISIBLE
            }
            PreferenceType.push_notification_account -> {
                findViewById<ProgressBar>(ViewIds.Id.pbLoadingAccount).visibility = View.INVISIBLE
                findViewById<CheckBox>(ViewIds.Id.cbAccount).visibility = View.VISIBLE
            }
            PreferenceType.push_notification_post -> {
                findViewById<ProgressBar>(ViewIds.Id.pbLoadingPost).visibility = View.INVISIBLE
                findViewById<CheckBox>(ViewIds.Id.cbPost).visibility = View.VISIBLE
            }
        }
    }
}
