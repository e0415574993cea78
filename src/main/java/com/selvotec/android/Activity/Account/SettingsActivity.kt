/*
 * Runs the account settings screen, which has collapsible sections, two switches saved on the
 * server, rows that open other screens, and logout. When the user flips a switch, onCheckedChanged
 * calls sendSwitchUpdate, which calls the account service off the main thread. It hands the
 * response to applyToggleResult, which either stores the value in AppPreferences or reverts the
 * switch. Stored values are loaded into the switches by showOverlayNow with their listeners
 * detached, and a PreferenceSettingModel event, received only between onStart and onStop, repeats
 * that load. Logout asks for confirmation in a CommonDialogFragment before sending its request.
 */
package com.selvotec.android.Activity.Account

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.gson.JsonObject
import com.selvotec.android.Activity.Mpin.MpinActivity
import com.selvotec.android.Activity.NewsFeed.NotificationPreferenceActivity
import com.selvotec.android.Activity.NewsFeed.UserListActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Constants.SessionManager
import com.selvotec.android.Fragment.General.TermsAndConditions
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.PreferenceSettingModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.subscribeWithResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Response

class SettingsActivity : BaseActivity(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_action)

        // Only an is_verify extra of exactly 1 hides the request-verification row and its icon; a
        // missing extra reads as 0, so the row shows.
        var isverify = intent.getIntExtra(
            "is_verify", 0
        )
        if (isverify == 1) {
            findViewById<TextView>(R.id.txt_request_verification).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_icon_verification).visibility = View.GONE

        } else {
            findViewById<TextView>(R.id.txt_request_verification).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_icon_verification).visibility = View.VISIBLE
        }
        bindClickListeners()
        getDecorRoot()

    }

    /**
     * Setting isChecked fires a switch's OnCheckedChangeListener when the state changes, so the
     * listeners are removed before loading stored values and reattached after; otherwise each load
     * would be taken as a user flip and sent to the server.
     */
    private fun getDecorRoot() {
        findViewById<SwitchCompat>(R.id.switchPrivateAccount).setOnCheckedChangeListener(null)
        findViewById<SwitchCompat>(R.id.switchEnableCommenting).setOnCheckedChangeListener(null)

        showOverlayNow()

        findViewById<SwitchCompat>(R.id.switchPrivateAccount).setOnCheckedChangeListener(this)
        findViewById<SwitchCompat>(R.id.switchEnableCommenting).setOnCheckedChangeListener(this)

    }

    /**
     * Sends each user flip to sendSwitchUpdate together with the progress bar that belongs to that
     * switch.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, checked: Boolean) {
        when (buttonView.id) {
            R.id.switchEnableCommenting -> sendSwitchUpdate(
                buttonView,
                findViewById(R.id.pbEnableCommenting),
                checked
            )
            R.id.switchPrivateAccount -> {

                // The private switch label changes at once, before the server replies;
                // applyToggleResult sets it back if the request is refused.
                findViewById<SwitchCompat>(R.id.switchPrivateAccount).text =
                    if (checked) "Private" else "Public"

                sendSwitchUpdate(
                    buttonView,
                    findViewById(R.id.pbEnablePrivateAccount),
                    checked
                )
            }

        }
    }

    /**
     * Events are received only while the screen is started, so a preference change posted while it
     * is stopped does not reload the switches.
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
     * Any PreferenceSettingModel posted reloads both switches on the main thread; the model's
     * contents are not read.
     */
    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPreferenceChanged(model: PreferenceSettingModel) {
        getDecorRoot()
    }

    /**
     * Commenting counts as enabled only when its stored int is exactly 1, with 0 as the default;
     * the caller must have the switch listeners detached.
     */
    private fun showOverlayNow() {
        val isPrivateAccount = AppPreferences.isPrivateAccount(this)
        findViewById<SwitchCompat>(R.id.switchEnableCommenting).isChecked =
            AppPreferences.getIntWithDefault(this, "preference_enable_commenting", 0) == 1
        findViewById<SwitchCompat>(R.id.switchPrivateAccount).isChecked = isPrivateAccount
        findViewById<SwitchCompat>(R.id.switchPrivateAccount).text =
            if (isPrivateAccount) "Private" else "Public"
    }


    /**
     * Sends the new state as 1 for on and 0 for off. The switch is disabled and its progress bar
     * shown at subscription, then restored on error or success, so the user cannot flip it again
     * while a request is pending.
     */
    private fun sendSwitchUpdate(
        compoundButton: CompoundButton,
        progressBar: ProgressBar,
        checked: Boolean
    ) {
        // Any button other than the two switches yields null, so no request is made and the let
        // block is skipped.
        val observable: Single<Response<InfoResponse>>? = when (compoundButton.id) {
            R.id.switchEnableCommenting ->
                ApiUtils.getAccountService().setCommentSetting(if (checked) 1 else 0)
            R.id.switchPrivateAccount ->
                ApiUtils.getAccountService().setPrivateAccount(if (checked) 1 else 0)
            else -> null
        }

        val disposable = observable?.let {
            it.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { setSwitchBusy(compoundButton, progressBar) }
                .doOnError { setSwitchIdle(compoundButton, progressBar) }
                .doOnSuccess { setSwitchIdle(compoundButton, progressBar) }
                .subscribeWithResponse {
                    // Passes the requested state, not the switch's current one, so the outcome is
                    // judged against what the user asked for.
                    applyToggleResult(
                        response = it,
                        compoundButton = compoundButton,
                        desiredCheckedState = checked
                    )
                }
        }

        addDisposable(disposable)
    }

    /**
     * Any errCode other than 200 and -1 counts as refused. For example, errCode 400 after turning
     * private on shows errMsg, unchecks the switch and labels it Public, while errCode 200 or -1
     * shows the server message and stores 1 under preference_private_account.
     */
    private fun applyToggleResult(
        response: BaseResponse<InfoResponse>,
        compoundButton: CompoundButton,
        desiredCheckedState: Boolean
    ) {
        if (response.errCode != 200 && response.errCode != -1) {
            showIndefiniteSnackbar(response.errMsg)
            // revert the switch without triggering the listener again
            compoundButton.setOnCheckedChangeListener(null)
            compoundButton.isChecked = !desiredCheckedState
            if (compoundButton.id == R.id.switchPrivateAccount) {
                // The label is the opposite of the request: a refused turn-on reads Public again,
                // and a refused turn-off reads Private.
                compoundButton.text = if (desiredCheckedState) "Public" else "Private"
            }
            compoundButton.setOnCheckedChangeListener(this)
        } else {
            showIndefiniteSnackbar(response.data?.message)
            if (compoundButton.id == R.id.switchPrivateAccount) {
                AppPreferences.setInt(
                    this, "preference_private_account", if (desiredCheckedState) 1 else 0
                )
            } else if (compoundButton.id == R.id.switchEnableCommenting) {
                // This is the same key showOverlayNow reads, so a later reload keeps the accepted
                // commenting state.
                AppPreferences.setInt(
                    this, "preference_enable_commenting", if (desiredCheckedState) 1 else 0
                )
            }
        }

    }

    /**
     * INVISIBLE rather than GONE keeps the progress bar's space, so the row does not shift when it
     * hides.
     */
    private fun setSwitchIdle(compoundButton: CompoundButton, progressBar: ProgressBar) {
        compoundButton.isEnabled = true
        progressBar.visibility = View.INVISIBLE
    }

    private fun setSwitchBusy(compoundButton: CompoundButton, progressBar: ProgressBar) {
        compoundButton.isEnabled = false
        progressBar.visibility = View.VISIBLE

    }

    /**
     * The toolbar arrow acts like Back, and the three header texts expand or collapse their
     * sections. Every id in the list is sent to onClick, so each one must resolve to a view in
     * activity_action.
     */
    private fun bindClickListeners() {

        findViewById<Toolbar>(R.id.toolbatSetting).setNavigationOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.textsecuritysettings).setOnClickListener {
            toggleSection(it as TextView, findViewById(R.id.securitysettings))
        }
        findViewById<TextView>(R.id.textexpandable).setOnClickListener {
            toggleSection(it as TextView, findViewById(R.id.r1posts))
        }
        findViewById<TextView>(R.id.textpreference).setOnClickListener {
            toggleSection(it as TextView, findViewById(R.id.preference))
        }
        listOf(

            R.id.txt_edit_profile,
            R.id.rlMutedUsers,
            R.id.txtFolloweKey,

            R.id.txt_bookmark,
            R.id.txt_activity_log,
            R.id.txt_currencypreference,
            R.id.txt_notificationpreference,
            R.id.txt_changepassword,
            R.id.txt_Refferal,
            R.id.txt_selvotec_stats,

            R.id.txt_BlockedUser,
            R.id.txt_request_verification,
            R.id.txt_AutoaAsk,
            R.id.txt_tpin,

            R.id.txt_SupportCenter,
            R.id.txt_Feedback,
            R.id.txt_Deactivateaccount,
            R.id.txt_Logout
        ).asSequence()
            .forEach { findViewById<TextView>(it).setOnClickListener(this) }

    }

    /**
     * Expands at once, or collapses after a 200 ms fade. setCompoundDrawables draws with the
     * drawable's own bounds, so setBounds is needed; without it the arrow would have zero size.
     */
    private fun toggleSection(textView: TextView, viewGroup: ViewGroup) {
        if (viewGroup.visibility == View.GONE) {
            viewGroup.visibility = View.VISIBLE
            val upArrow =
                ContextCompat.getDrawable(this@SettingsActivity, R.drawable.ic_setting_dropdown_up)
            upArrow?.setBounds(0, 0, upArrow.intrinsicWidth, upArrow.intrinsicHeight);
            textView.setCompoundDrawables(null, null, upArrow, null)
            viewGroup.isEnabled = true

        } else {
            // The section stays VISIBLE during the fade; only onAnimationEnd sets it GONE, swaps
            // in the down arrow and disables it.
            val fadeOut = AlphaAnimation(1.0F, 0.0F)
            fadeOut.duration = 200
            fadeOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    viewGroup.visibility = View.GONE
                    val downArrow =
                        ContextCompat.getDrawable(this@SettingsActivity, R.drawable.ic_setting_dropdown)
                    downArrow?.setBounds(0, 0, downArrow.intrinsicWidth, downArrow.intrinsicHeight);
                    textView.setCompoundDrawables(null, null, downArrow, null)
                    viewGroup.isEnabled = false
                }
            })
            viewGroup.startAnimation(fadeOut)
        }
    }


    /**
     * Ids not matched by the outer when go to the nested one; an id matched by neither does
     * nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            // Feedback and support both open TermsAndConditions, which gets the page to load in
            // the webUrl extra.
            R.id.txt_Feedback -> startActivity(
                Intent(
                    this,
                    TermsAndConditions::class.java
                ).putExtra("webUrl", "https://www.social-app.example/feedback/mobile")
            )
            R.id.txt_SupportCenter -> startActivity(
                Intent(
                    this,
                    TermsAndConditions::class.java
                ).putExtra("webUrl", "https://www.social-app.example/support/FAQ/mobile")
            )
            R.id.txt_AutoaAsk -> startActivity(Intent(this, AskPriceActivity::class.java))
            R.id.txt_Deactivateaccount -> startActivity(
                Intent(
                    this@SettingsActivity,
                    DeActiveActivity::class.java
                )
            )
            R.id.txt_Refferal -> startActivity(Intent(this, ReferralActivity::class.java))
            // Blocked users are chosen through the extra_mode extra, while muted users below go
            // through UserListActivity.createIntent.
            R.id.txt_BlockedUser -> {
                val startIntent = Intent(this, UserListActivity::class.java)
                startIntent.putExtra("extra_mode", UserListActivity.UserListMode.MODE_BLOCCKED)
                startActivity(startIntent)
            }
            R.id.txt_Logout -> confirmLogout()
            else -> when (view.id) {
                R.id.txt_notificationpreference ->
                    startActivity(
                        Intent(
                            this@SettingsActivity,
                            NotificationPreferenceActivity::class.java
                        )
                    )
                R.id.txt_selvotec_stats ->
                    startActivity(
                        Intent(
                            this,
                            StatsActivity::class.java
                        )
                    )
                R.id.rlMutedUsers -> startActivity(
                    UserListActivity.createIntent(
                        this,
                        UserListActivity.UserListMode.MODE_MUTED_USERS
                    )
                )
                R.id.txt_currencypreference -> startActivity(
                    Intent(
                        this,
                        CurrencyPreferenceActivity::class.java
                    )
                )
                R.id.txt_activity_log -> startActivity(Intent(this, LogActivity::class.java))
                R.id.txtFolloweKey -> startActivity(
                    Intent(
                        this,
                        FollowedKeyWordsActivity::class.java
                    )
                )
                R.id.txt_bookmark -> startActivity(Intent(this, AccountPostListActivity::class.java))

                R.id.txt_tpin -> startActivity(Intent(this, MpinActivity::class.java))


                R.id.txt_request_verification -> startActivity(
                    Intent(
                        this,
                        RequestVerificationActivity::class.java
                    )
                )
                R.id.txt_changepassword -> startActivity(
                    Intent(
                        this,
                        Activity_changepass::class.java
                    )
                )
                R.id.txt_edit_profile -> startActivity(
                    Intent(
                        this,
                        Activity_EditProfile::class.java
                    )
                )
            }
        }
    }


    /**
     * The positive button closes the dialog before sending the logout request; the negative button
     * only dismisses it through DismissDialogAction.
     */
    private fun confirmLogout() {
        val dialog = CommonDialogFragment.newInstance("LOGOUT", "CANCEL", description = "Are you"
                + " sure you want to Logout?")
        dialog.setPositiveCallback {
            dialog.dismiss()
            sendLogoutRequest()
        }
        dialog.setNegativeCallback(DismissDialogAction(dialog))
        dialog.show(supportFragmentManager, "Logout")
    }


    /**
     * Sends this device's id as device_id in a JSON body; progress shows at subscription and hides
     * on error or success.
     */
    private fun sendLogoutRequest() {
        val uniqueId = AppUtils.getAndroidId(this)
            ApiUtils.getAccountService().logout(JsonObject().apply {
            this.addProperty("device_id", uniqueId)
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress() }
            .doOnError { hideProgress2() }
            .doOnSuccess { hideProgress2() }
            .subscribeWithResponse {
                handleLogoutResponse(it)
            }.also(::addDisposable)
    }

    /**
     * Only errCode 200 ends the session through SessionManager; errMsg is shown in every case.
     */
    private fun handleLogoutResponse(response: BaseResponse<InfoResponse>) {
        if (response.errCode == 200) {
            SessionManager.getOrCreateInstance(this).logout()
        }
        showIndefiniteSnackbar(response.errMsg)
    }
}
