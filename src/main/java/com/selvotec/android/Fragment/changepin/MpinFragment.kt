/*
 * Shows a six-field PIN entry dialog, checks the PIN with the wallet service and, on success,
 * passes a wallet screen to a navigation callback. The launch argument chooses the layout and
 * later decides whether the dialog closes. Text watchers chain the fields so focus moves forward
 * on each digit, and a filled last field triggers submitPin, which joins the fields into pin for
 * verifyTpin to post while a progress bar and error label are toggled. All navigation goes through
 * the callback set by setNavigationCallback, so it must be set before the user can finish entry or
 * tap the forgot link.
 */
package com.selvotec.android.Fragment.changepin

import com.selvotec.android.ViewIds
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Fragment.Wallet.WalletMainFragment
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.R
import com.selvotec.android.fragment.FragmentNavigator
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.clearOnFocus
import com.selvotec.android.utils.setBackspaceNavigation
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class MpinFragment : DialogFragment(), View.OnClickListener, FragmentNavigator {

    /**
     * The joined PIN, written by submitPin just before verifyTpin reads it for the request body;
     * digits 4,8,1,5,0,9 give "481509".
     */
    private var pin: String? = null
    private var spare1 = ""
    private var spare2 = ""
    private var spare3 = ""
    private var spare4 = ""
    /**
     * Launch mode read from the arguments in onCreateView, and -1 until then. 0 selects
     * activity__mpin, while 1 and 2 select the wallet layout. Modes 0 and 2 dismiss the dialog
     * after a successful check and mode 1 leaves it open. Only mode 0 dismisses before the
     * forgot-PIN screen.
     */
    private var fromHome = -1
    /**
     * While this is null, showFragment does nothing, so neither a successful check nor the forgot
     * link navigates anywhere.
     */
    private var navigationCallback: ((Fragment) -> Unit)? = null

    companion object Factory {
        /**
         * The mode is stored under the same key that onCreateView reads, so it travels in the
         * arguments bundle and survives fragment re-creation.
         */
        fun newInstance(isFromHome: Int): MpinFragment {
            return MpinFragment().apply {
                arguments = Bundle().apply {
                    putInt("ARG_IS_FROM_HOME", isFromHome)
                }
            }
        }
    }

    /**
     * Navigation is handed entirely to the host's callback rather than done here.
     */
    override fun showFragment(fragment: Fragment) {
        navigationCallback?.invoke(fragment)
    }

    /**
     * Each time the fragment becomes visible again, the keyboard reopens and the status bar gets
     * the dark-icon style. The guard here is API 21, but applyStatusBarStyle itself only acts from
     * API 23.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                showKeyboard()
                applyStatusBarStyle(false)
            }
        }
    }

    // Opens the soft keyboard for the first PIN field
    private fun showKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view?.findViewById<EditText>(ViewIds.Id.edtMpin1), InputMethodManager.SHOW_FORCED)
    }

    /**
     * Below API 23 this does nothing, which matches the API level that
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR requires.
     */
    fun applyStatusBarStyle(makeLight: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = dialog?.window
            val decorView = window?.decorView

            // When true, the bar uses the primary colour and clears all UI flags. When false, it
            // uses the light colorPrimaryDark with dark status icons.
            if (makeLight) {
                window?.statusBarColor = ContextCompat.getColor(dialog!!.context, R.color.colorPrimary)
                decorView?.systemUiVisibility = 0
            } else {
                window?.statusBarColor = ContextCompat.getColor(dialog!!.context, R.color.colorPrimaryDark)
                decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    fun setNavigationCallback(callback: ((Fragment) -> Unit)?) {
        this.navigationCallback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This stays null when there are no arguments or the mode is not 0, 1 or 2.
        var view: View? = null

        arguments?.also {
            fromHome = it.getInt("ARG_IS_FROM_HOME")
            view = when (fromHome) {
                1, 2 -> inflater.inflate(R.layout.wallet_login_pin, container, false)
                0 -> inflater.inflate(R.layout.activity__mpin, container, false)
                else -> null
            }
        }
        return view
    }

    /**
     * The fields are wired here, once the view exists, because initViews reads every widget
     * through requireView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
    }

    private fun initViews() {
        // Get references to all EditText fields from the view
        val edtMpin1 = requireView().findViewById<EditText>(ViewIds.Id.edtMpin1)
        val edtMpin2 = requireView().findViewById<EditText>(ViewIds.Id.edtMpin2)
        val edtMpin3 = requireView().findViewById<EditText>(ViewIds.Id.edtMpin3)
        val edtMpin4 = requireView().findViewById<EditText>(ViewIds.Id.edtMpin4)
        val edtMpin5 = requireView().findViewById<EditText>(ViewIds.Id.edtMpin5)
        val edtMpin6 = requireView().findViewById<EditText>(ViewIds.Id.edtMpin6)

        // Open the keyboard as soon as the PIN dialog appears
        edtMpin1.requestFocus()
        showKeyboard()

        // Each field moves focus to the next one once a digit is entered
        linkPinFields(edtMpin1, edtMpin2)
        linkPinFields(edtMpin2, edtMpin3)
        linkPinFields(edtMpin3, edtMpin4)
        linkPinFields(edtMpin4, edtMpin5)
        linkPinFields(edtMpin5, edtMpin6)
        linkPinFields(edtMpin6, null) // Last field doesn't need to go anywhere

        // Apply backspace navigation to the previous field
        setBackspaceNavigation(edtMpin2, edtMpin1)
        setBackspaceNavigation(edtMpin3, edtMpin2)
        setBackspaceNavigation(edtMpin4, edtMpin3)
        setBackspaceNavigation(edtMpin5, edtMpin4)
        setBackspaceNavigation(edtMpin6, edtMpin5)

        clearOnFocus(edtMpin1)
        clearOnFocus(edtMpin2)
        clearOnFocus(edtMpin3)
        clearOnFocus(edtMpin4)
        clearOnFocus(edtMpin5)
        clearOnFocus(edtMpin6)

        // Only the forgot link goes through onClick. The PIN fields submit through their text
        // watchers instead.
        requireView().findViewById<TextView>(ViewIds.Id.forgot_mpin).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.forgot_mpin -> {
                onForgotMpin()
            }
        }
    }

    private fun onForgotMpin() {
        // In mode 0 the dialog closes before the password screen is shown. In modes 1 and 2 it
        // remains open.
        if (fromHome == 0) dismiss()
        showFragment(AccountPasswordFragment())
    }

    // Moves focus forward after each digit and submits once the last field holds a digit
    private fun linkPinFields(currentField: EditText, nextField: EditText?) {
        currentField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This checks field six, not the field that changed, so an edit in any field can
                // submit while field six is filled. For example, retyping field two after all six
                // are filled sends the request again.
                if (requireView().findViewById<EditText>(ViewIds.Id.edtMpin6).length() > 0) {
                    submitPin()
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // Only a single character moves focus on. The next field is cleared on arrival so
                // its old digit is replaced, and that clear also fires the next field's own
                // watcher.
                if (s.toString().length == 1) {
                    nextField?.let {
                        it.requestFocus()
                        it.text?.clear()
                    }
                }
            }
        })
    }

    // Submits the PIN once all six fields are filled
    private fun submitPin() {
        val edtMpin1 = requireView().findViewById<EditText>(ViewIds.Id.edtMpin1).text.toString()
        val edtMpin2 = requireView().findViewById<EditText>(ViewIds.Id.edtMpin2).text.toString()
        val edtMpin3 = requireView().findViewById<EditText>(ViewIds.Id.edtMpin3).text.toString()
        val edtMpin4 = requireView().findViewById<EditText>(ViewIds.Id.edtMpin4).text.toString()
        val edtMpin5 = requireView().findViewById<EditText>(ViewIds.Id.edtMpin5).text.toString()
        val edtMpin6 = requireView().findViewById<EditText>(ViewIds.Id.edtMpin6).text.toString()

        // The watchers call this whenever field six is non-empty, so this check makes the request
        // go out only when all six fields hold text.
        if (edtMpin1.isNotEmpty() && edtMpin2.isNotEmpty() && edtMpin3.isNotEmpty() && edtMpin4.isNotEmpty() && edtMpin5.isNotEmpty() && edtMpin6.isNotEmpty()) {
            pin = edtMpin1 + edtMpin2 + edtMpin3 + edtMpin4 + edtMpin5 + edtMpin6
            // The trim drops every character up to and including a space, so six whitespace
            // entries trim to nothing and show the toast instead of sending a request.
            if (!pin!!.trim { it <= ' ' }.equals("", ignoreCase = true)) {
                verifyTpin()
            } else {
                AppUtils.showToast(activity, resources.getString(R.string.please_enter_Mpin))
            }
        }
    }

    private fun verifyTpin() {
        // The body has the form {"tpin":"481509"}.
        val requestBody = JsonObject().apply {
            addProperty("tpin", pin)
        }

        // The network call runs on the io scheduler, and every callback below runs on the main
        // thread because each one touches views.
        val verifyObservable = ApiUtils.getWalletService().verifyTpin(requestBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Before each attempt, any earlier error message is hidden and the spinner is
                // shown.
                val errorTpin = requireView().findViewById<TextView>(ViewIds.Id.txt_tpin_error)
                errorTpin.visibility = View.GONE
                val progress_tpin = requireView().findViewById<ProgressBar>(ViewIds.Id.progress_tpin)
                progress_tpin.visibility = View.VISIBLE
            }
            // Hides the progress bar once the response arrives
            .doOnNext(Consumer<Response<InfoResponse>> {
                val progress_tpin = requireView().findViewById<ProgressBar>(ViewIds.Id.progress_tpin)
                progress_tpin.visibility = View.GONE
            })
            .doOnError {
                val progress_tpin = requireView().findViewById<ProgressBar>(ViewIds.Id.progress_tpin)
                progress_tpin.visibility = View.GONE
            }

        subscribeWithResponse(verifyObservable) { resp ->
            // Runs first, on both success and error, while this fragment still has its view (the
            // wallet pushed below takes it off), so the fields are always emptied after a reply.
            clearPinFields()
            // errCode 200 is the only value treated as success. Any other code shows the reply's
            // errMsg in the error label.
            if (resp.errCode == 200) {
                AppUtils.hideKeyboard(activity)
                showFragment(WalletMainFragment())
                if (fromHome == 0 || fromHome == 2) {
                    dismiss()
                }
            } else {
                // These lookups go through view? rather than requireView, so a reply that arrives
                // after the view is destroyed changes nothing.
                val errorTpin = view?.findViewById<TextView>(ViewIds.Id.txt_tpin_error)
                errorTpin?.visibility = View.VISIBLE
                val txtTpinError = view?.findViewById<TextView>(ViewIds.Id.txt_tpin_error)
                txtTpinError?.text = resp.errMsg
            }
        }
    }

    /**
     * Every step is null-safe, so calling this after the view is gone does nothing. Clearing fires
     * the watchers, but each one sees either an earlier field already empty or field six empty, so
     * none of them resubmits.
     */
    private fun clearPinFields() {
        view?.findViewById<EditText>(ViewIds.Id.edtMpin1)?.text?.clear()
        view?.findViewById<EditText>(ViewIds.Id.edtMpin2)?.text?.clear()
        view?.findViewById<EditText>(ViewIds.Id.edtMpin3)?.text?.clear()
        view?.findViewById<EditText>(ViewIds.Id.edtMpin4)?.text?.clear()
        view?.findViewById<EditText>(ViewIds.Id.edtMpin5)?.text?.clear()
        view?.findViewById<EditText>(ViewIds.Id.edtMpin6)?.text?.clear()
        view?.findViewById<EditText>(ViewIds.Id.edtMpin1)?.requestFocus() // Set focus back to the first field
    }

    /**
     * DialogFragment applies this theme to the dialog it creates for this fragment.
     */
    override fun getTheme(): Int {
        return R.style.Theme_AppCompat_Light_Dialog_Alert
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
