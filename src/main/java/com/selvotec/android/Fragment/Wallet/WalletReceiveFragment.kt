/*
 * Shows the user's receive details by fetching the wallet address from the wallet service, then
 * filling the address text, its copy and share buttons, and a QR code built from a JSON of name,
 * address and handle read from AppPreferences. The handle row is filled from preferences right
 * away and does not wait for the network call. A CreditViewModel LiveData picks the currency,
 * which labels the request button and is handed to RequestPaymentFragment when that dialog opens.
 */
package com.selvotec.android.Fragment.Wallet

import com.selvotec.android.ViewIds.Id
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.selvotec.android.Constants.QrCodeGenerator
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.CreditViewModel
import com.selvotec.android.SelvotecApplication
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class WalletReceiveFragment : BaseFragment() {

    /**
     * Wallet Screen
     * **/

    lateinit var requestDialog: RequestPaymentFragment
    /**
     * Stays empty until a successful address response arrives; the share and copy handlers read it
     * when tapped.
     */
    var walletAddress: String = ""
        private set
    /**
     * Holds this default until the ITDWallet LiveData first emits; the observer updates it and
     * openRequestDialog reads it.
     */
    var currency = "ITD"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wallet_receive, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Starts the request early; showWalletAddress fills the address views later on the main
        // thread.
        loadWalletAddress()

        view?.findViewById<TextView>(Id.btndashrequest_requestidt)?.setOnClickListener {
            openRequestDialog("")
        }
        // The handle is shown with a leading @, but copy and share below use it without one.
        val txtViewHandle: TextView = requireView().findViewById(Id.txtHandle)
        txtViewHandle.text =
            "@" + AppPreferences.getEncryptedString(activity, "handle")

        val imgCopy: ImageView = requireView().findViewById(Id.imgHandleCopy)
        imgCopy.setOnClickListener {
            val handle =
                AppPreferences.getEncryptedString(activity, "handle")
            copyToClipboard(handle, "Handle copied.")
        }

        val imgShare: ImageView = requireView().findViewById(Id.imgHandleShare)
        imgShare.setOnClickListener {
            val handle =
                AppPreferences.getEncryptedString(activity, "handle")
            shareText(handle)
        }

        val model: CreditViewModel? =
            (baseActivity.application as SelvotecApplication).getCreditViewModel(baseActivity)
        // Only a value of 0 selects the itd string; any other value, such as 1, selects usdc, and
        // the button text becomes REQUEST followed by that string.
        model?.ITDWallet?.observe(viewLifecycleOwner, Observer<Int> {
            it.let {
                if (it == (0))
                {
                    currency = resources.getString(R.string.itd)
                    view?.findViewById<TextView>(Id.btndashrequest_requestidt)?.text="REQUEST ${activity?.resources?.getString(R.string.itd)}"
                }else{
                    currency = resources.getString(R.string.usdc)
                    view?.findViewById<TextView>(Id.btndashrequest_requestidt)?.text="REQUEST ${activity?.resources?.getString(R.string.usdc)}"
                }
            }
        })
    }

    private fun loadWalletAddress() {
        addDisposable(ApiUtils.getWalletService()
            .getWalletAddress()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribeWithResponse {
                // Any other errCode leaves the address views and walletAddress unchanged.
                if (it.errCode == 200) {
                    showWalletAddress(it.data?.wallet_address)
                }
            })
    }

    private fun copyToClipboard(item: String, msg: String) {
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", item)
        clipboard.setPrimaryClip(clip)
        showToast(msg, Toast.LENGTH_LONG)
    }

    private fun shareText(item: String) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, item)
        startActivity(shareIntent)
    }

    private fun openRequestDialog(address: String) {
        // The currency at tap time is passed, so a tap before the LiveData emits requests ITD.
        requestDialog = RequestPaymentFragment().newInstance(address, currency, baseActivity)
        requestDialog?.show(
            baseActivity.supportFragmentManager,
            RequestPaymentFragment::class.java.simpleName
        )
    }

    /**
     * Lets other code open the dialog with an address filled in; the request button itself passes
     * an empty string.
     */
    fun showRequestDialog(address: String) {
        openRequestDialog(address)
    }

    @SuppressLint("SetTextI18n")
    private fun showWalletAddress(address: String?) {
        // A null address is shown and shared as empty text.
        walletAddress = address ?: ""


        val txtWalletAddress: TextView = requireView().findViewById(Id.txtWalletAddress)
        txtWalletAddress.text = walletAddress
        val imgShare: ImageView = requireView().findViewById(Id.imgWalletAddressShare)
        imgShare.setOnClickListener {
            shareText(walletAddress)
        }
        val imgCopy: ImageView = requireView().findViewById(Id.imgWalletAddressCopy)
        imgCopy.setOnClickListener {
            copyToClipboard(walletAddress, "Wallet address copied.")
        }

        // The QR payload is this JSON text, so a scanner reads the name, wallet_address and handle
        // keys.
        val obj = JsonObject()
        obj.addProperty(
            "name",
            AppPreferences.getEncryptedString(
                activity,
                "first_name"
            ) + " " + AppPreferences.getEncryptedString(
                activity,
                "last_name"
            )
        )
        // Gets the address as received, not the empty-string fallback stored above.
        obj.addProperty("wallet_address", address)
        obj.addProperty(
            "handle",
            AppPreferences.getEncryptedString(activity, "handle")
        )

        val qrCodeGenerator = QrCodeGenerator(
            obj.toString(), null,
            "TEXT_TYPE", BarcodeFormat.QR_CODE.toString()
        )

        // If encoding fails, the exception is only printed and the QR image keeps whatever it
        // held.
        try {
            val bitmap = qrCodeGenerator.generate()
            requireView().findViewById<ImageView>(Id.imgdashrecei_qrcode).setImageBitmap(bitmap)
        } catch (e: WriterException) {
            e.printStackTrace()
        }
    }

    override fun onResume()
    {
        super.onResume()
        // Hides the soft keyboard each time the screen comes back.
        this@WalletReceiveFragment?.activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }
}
