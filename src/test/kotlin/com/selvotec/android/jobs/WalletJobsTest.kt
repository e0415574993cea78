/*
 * Robolectric tests for the wallet's user journeys: unlocking with a PIN, balances and pages,
 * sending, requesting, contacts, transaction history, and buying or redeeming USD credits through
 * the PayPal SDK. Each test signs a seeded user in through TestApp, drives real views by clicks
 * and typed text, and then checks either what the screen shows or the records held in
 * StubServer.store. The store is shared, so tests that change a user's PIN, name or balance either
 * set it back afterwards or only add records of their own. The private helpers at the bottom turn
 * common steps into single calls: opening the wallet, typing into digit boxes, finding a dialog by
 * its text, reading list rows and forcing a layout.
 */
package com.selvotec.android.jobs

import android.app.Dialog
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.CheckBox
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PaymentActivity
import com.paypal.android.sdk.payments.PaymentConfirmation
import com.paypal.android.sdk.payments.ProofOfPayment
import com.selvotec.android.Adapter.WalletTransactionAdapter
import com.selvotec.android.Fragment.Wallet.ContactListActivity
import com.selvotec.android.Fragment.Wallet.ContactListFragment
import com.selvotec.android.Fragment.Wallet.RequestPaymentFragment
import com.selvotec.android.Fragment.Wallet.SimpleScannerActivity
import com.selvotec.android.Fragment.Wallet.WalletReceiveFragment
import com.selvotec.android.Fragment.Wallet.WalletRequestFragment
import com.selvotec.android.Fragment.Wallet.WalletRequestFragment2
import com.selvotec.android.Fragment.Wallet.WalletTransactionFragment
import com.selvotec.android.Model.RequestType
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import stubserver.PayRequest
import stubserver.Transfer
import stubserver.WalletContact
import stubserver.pay
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Fragment.Wallet.WalletMainFragment
import com.selvotec.android.Fragment.Wallet.WalletSendFragment
import com.selvotec.android.Fragment.changepin.MpinFragment
import com.selvotec.android.R
import com.selvotec.android.TestApp
import com.selvotec.android.TestApp.clickText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {

    /**
     * Runs after every test so that work left over from one test does not leak into the next.
     */
    @After
    fun settle() = TestApp.settle()

    @Test
    fun e1_unlockWalletWithPinAndRelockOnLeaving() {
        val main = TestApp.signIn("ann@example.com")
        main.findViewById<View>(R.id.action_item_wallet).performClick()
        val pin = main.navController.currentFrag as MpinFragment
        // Six zeros fill boxes edtMpin1 to edtMpin6 and are expected to be rejected. 123456 is the
        // PIN that openWallet and the PIN-changing tests treat as every user's PIN.
        typeDigits(pin.requireView(), "edtMpin", "000000")
        val error = pin.requireView().findViewById<TextView>(R.id.txt_tpin_error)
        // The error only appears once the PIN check has answered, so the test polls for it instead
        // of reading the view at once.
        assertTrue(TestApp.idleUntil { error.visibility == View.VISIBLE })
        assertEquals("Incorrect PIN", error.text.toString())
        typeDigits(pin.requireView(), "edtMpin", "123456")
        assertTrue(TestApp.idleUntil { main.navController.currentFrag is WalletMainFragment })
        // Switching to the feed tab and back is what should lock the wallet again.
        main.findViewById<View>(R.id.action_item_feed).performClick()
        main.findViewById<View>(R.id.action_item_wallet).performClick()
        assertTrue(main.navController.currentFrag is MpinFragment)
    }

    @Test
    fun e6_walletHomeBalanceAndPages() {
        val (_, wallet) = openWallet("ben@example.com")
        val ben = user("ben@example.com")
        val v = wallet.requireView()
        assertEquals("%.2f".format(ben.available("ITD")), "%.2f".format(v.findViewById<TextView>(R.id.txtTotalAvailableBalance).text.toString().replace(",", "").toDouble()))
        assertTrue(v.findViewById<TextView>(R.id.txtBidBlocked).text.endsWith(" ITD"))
        val pager = v.findViewById<ViewPager>(R.id.simpleViewPager)
        // The pager's titles must come in exactly this order. Other tests rely on the order only
        // through page<T>(), which finds pages by type.
        assertEquals(listOf("Transaction", "Send", "Receive", "Request", "Contacts"), (0 until 5).map { pager.adapter!!.getPageTitle(it).toString() })
    }

    @Test
    fun e7_switchWalletCurrencyToUsdc() {
        val (_, wallet) = openWallet("cara@example.com")
        val v = wallet.requireView()
        val tabs = v.findViewById<TabLayout>(R.id.tabLayout)
        ((tabs.getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        assertTrue(TestApp.idleUntil { v.findViewById<TextView>(R.id.txtBidBlocked).text.endsWith(" USDC") })
        assertEquals("USDC Balance", v.findViewById<TextView>(R.id.lblbalance).text.toString())
        // The Send page must pick up the new currency too, not just the header.
        assertEquals("USDC", page<WalletSendFragment>(wallet).currencyCode)
    }

    @Test
    fun e11_sendItdToAHandle() {
        val (main, wallet) = openWallet("dev@example.com")
        val dev = user("dev@example.com"); val eli = user("eli@example.com")
        val before = dev.available("ITD") to eli.available("ITD")
        val send = page<WalletSendFragment>(wallet).requireView()
        send.findViewById<EditText>(R.id.etRequestITDHandleOrWallet).setText("eli")
        // The handle is filled but the amount is empty, so only the mandatory-field error on the
        // amount is expected.
        send.findViewById<View>(R.id.btnRequestITD).performClick()
        assertEquals(main.getString(R.string.error_field_mandatory), send.findViewById<TextInputLayout>(R.id.tilRequestITDAmount).error.toString())
        send.findViewById<EditText>(R.id.etRequestITDAmount).setText("10")
        send.findViewById<EditText>(R.id.etRequestITDAddNotes).setText("lunch")
        send.findViewById<View>(R.id.btnRequestITD).performClick()
        val confirm = dialogWith("CONFIRM")
        // The dialog's texts are passed as the assertion message, so a failure shows what the
        // confirm dialog actually said.
        assertTrue(TestApp.texts(confirm.window!!.decorView).toString(), TestApp.texts(confirm.window!!.decorView).any { it.contains("Fees: 0.10 ITD") })
        confirm.findViewById<View>(R.id.txtPositive).performClick()
        // The recipient gains exactly the amount sent, 10, within a floating tolerance. The fee is
        // not passed on to the recipient.
        assertTrue(TestApp.idleUntil { Math.abs(eli.available("ITD") - before.second - 10) < 1e-6 })
        // The sender pays the amount plus the fee shown in the dialog: 10 + 0.10 = 10.1 leaves the
        // sender's balance.
        assertEquals(before.first - 10.1, dev.available("ITD"), 1e-6)
        // A cleared amount field is the sign that the send finished and the form was reset.
        assertTrue(TestApp.idleUntil { send.findViewById<EditText>(R.id.etRequestITDAmount).text.isEmpty() })
    }

    @Test
    fun e3_e4_forgotPinPasswordOtpAndNewPin() {
        val main = TestApp.signIn("fay@example.com")
        main.findViewById<View>(R.id.action_item_wallet).performClick()
        (main.navController.currentFrag as MpinFragment).requireView().findViewById<View>(R.id.forgot_mpin).performClick()
        val password = main.navController.currentFrag!!.requireView()
        password.findViewById<EditText>(R.id.edt_account_password).setText("wrongpass1")
        password.findViewById<View>(R.id.txt_next).performClick()
        // The wrong password must only show the toast. The next line checks that the screen stays
        // on the password step.
        assertTrue(TestApp.idleUntil { ShadowToast.getTextOfLatestToast() == "Invalid email or password" })
        assertTrue(main.navController.currentFrag is com.selvotec.android.Fragment.changepin.AccountPasswordFragment)
        password.findViewById<EditText>(R.id.edt_account_password).setText("password1")
        password.findViewById<View>(R.id.txt_next).performClick()
        assertTrue(TestApp.idleUntil { main.navController.currentFrag is com.selvotec.android.Fragment.changepin.OtpVerificationFragment })
        val otp = main.navController.currentFrag!!.requireView()
        // The OTP mail is sent when the OTP screen opens. Counting the mails afterwards lets the
        // resend be checked by the count growing.
        check(TestApp.idleUntil { StubServer.store.mails.lastOrNull()?.subject == "Your tpin code" })
        val mails = StubServer.store.mails.size
        otp.findViewById<View>(R.id.txt_resend_otp).performClick()
        assertTrue(TestApp.idleUntil { StubServer.store.mails.size > mails })
        // The code typed is the one StubServer last issued for this address, so after the resend
        // it is the newer code.
        typeDigits(otp, "edtOtp", StubServer.lastOtp("fay@example.com")!!)
        otp.findViewById<View>(R.id.next_btn_id).performClick()
        assertTrue(TestApp.idleUntil { main.navController.currentFrag is com.selvotec.android.Fragment.changepin.SetNewPinFragment })
        val newPin = main.navController.currentFrag!!.requireView()
        // The same six digits go into two rows of boxes. The second row's ids carry the suffix
        // "1", so its first box is edtOtp11 and its last is edtOtp61.
        typeDigits(newPin, "edtOtp", "135790")
        typeDigits(newPin, "edtOtp", "135790", "1")
        newPin.findViewById<View>(R.id.save_btn_id).performClick()
        val fay = user("fay@example.com")
        // Success is judged by the stored PIN, not by the screen. After saving, the app must
        // return to the PIN prompt.
        assertTrue(TestApp.idleUntil { fay.tpin == "135790" })
        assertTrue(TestApp.idleUntil { main.navController.currentFrag is MpinFragment })
        // Restores the shared store's PIN. It is not in a finally block, so a failed assertion
        // above leaves the PIN changed for later tests.
        fay.tpin = "123456"
    }

    @Test
    fun e5_changePinFromSettings() {
        val settings = TestApp.openSettings(TestApp.signIn("cara@example.com"))
        settings.findViewById<View>(R.id.txt_tpin).performClick()
        // Clicking the PIN entry starts a new activity. TestApp.follow is used to get hold of that
        // started activity, whose first fragment holds the form.
        val host = TestApp.follow(settings)
        val form = (host as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments.first().requireView()
        // Boxes with the "_old" suffix take the current PIN. Unsuffixed boxes take the new PIN,
        // and boxes with suffix "1" take its confirmation.
        typeDigits(form, "edtOtp", "999999", "_old")
        typeDigits(form, "edtOtp", "654321")
        typeDigits(form, "edtOtp", "654321", "1")
        form.findViewById<View>(R.id.save_continue_id).performClick()
        assertTrue(TestApp.idleUntil { ShadowToast.getTextOfLatestToast() == "The old PIN is wrong" })
        val cara = user("cara@example.com")
        // All three rows are retyped, since the form is reused after the failed attempt.
        typeDigits(form, "edtOtp", "123456", "_old")
        typeDigits(form, "edtOtp", "654321")
        typeDigits(form, "edtOtp", "654321", "1")
        form.findViewById<View>(R.id.save_continue_id).performClick()
        assertTrue(TestApp.idleUntil { cara.tpin == "654321" })
        dialogWith("Continue").findViewById<View>(R.id.txtPositive).performClick()
        assertTrue(host.isFinishing)
        // Puts the shared PIN back so that openWallet keeps working for this user in later tests.
        cara.tpin = "123456"
    }

    @Test
    fun e8_transactionHistoryPages() {
        val s = StubServer.store
        val (ben, cara) = user("ben@example.com") to user("cara@example.com")
        repeat(11) { s.pay(cara, ben, 1.0, 0.0, 0.0, "ITD", "send", "gift $it") }
        val (_, wallet) = openWallet("ben@example.com")
        // The expected count covers ITD entries where the user is either sender or receiver, since
        // both sides appear in the history.
        val total = s.walletTxs.count { (it.senderId == ben.id || it.receiverId == ben.id) && it.currency == "ITD" }
        val rv = page<WalletTransactionFragment>(wallet).requireView().findViewById<RecyclerView>(R.id.rvWalletTransaction)
        assertTrue(TestApp.idleUntil { rv.adapter!!.itemCount == 10 })
        layout(rv)
        assertTrue(rowTexts(rv).contains("Received (Off Chain)"))
        // Scrolling to the tenth row and then a little further is what asks the list for its next
        // page.
        rv.scrollToPosition(9); layout(rv); rv.scrollBy(0, 50)
        assertTrue(TestApp.idleUntil { rv.adapter!!.itemCount == minOf(total, 20) })
    }

    @Test
    fun e9_filterTransactionsAndOneContactsTransactions() {
        val s = StubServer.store
        val (dev, eli, ann) = Triple(user("dev@example.com"), user("eli@example.com"), user("ann@example.com"))
        s.pay(eli, dev, 2.0, 0.0, 0.0, "ITD", "send", "from eli")
        s.pay(dev, eli, 1.0, 0.0, 0.0, "ITD", "send", "to eli")
        s.pay(dev, ann, 3.0, 0.0, 0.0, "ITD", "send", "to ann")
        // This user's contacts are replaced by a single contact, so that contact is sure to sit at
        // position 0 of the contacts list.
        s.contacts.removeIf { it.ownerId == dev.id }
        s.contacts += WalletContact(s.nextId(), dev.id, ann.id, "", "Ann Lee")
        val (_, wallet) = openWallet("dev@example.com")
        val txPage = page<WalletTransactionFragment>(wallet).requireView()
        val rv = txPage.findViewById<RecyclerView>(R.id.rvWalletTransaction)
        check(TestApp.idleUntil { rv.adapter!!.itemCount > 0 })
        txPage.findViewById<View>(R.id.ivTransactionFilter).performClick()
        val filter = ShadowDialog.getLatestDialog()
        // Any filter the dialog starts with is cleared first, so only the "sent off chain" box is
        // left checked.
        filter.findViewById<CheckBox>(R.id.checkbox_allTransaction).apply { if (isChecked) performClick() }
        filter.findViewById<CheckBox>(R.id.checkbox_allTransactionSendOffChine).performClick()
        filter.findViewById<View>(R.id.btn_apply).performClick()
        val sends = s.walletTxs.filter { it.senderId == dev.id && it.type == "send" && it.currency == "ITD" }
        // At most 10 rows can load on the first page, hence the minOf. Every row shown must be
        // labelled as an off-chain send.
        assertTrue(TestApp.idleUntil { rowTexts(rv).size == minOf(sends.size, 10) && rowTexts(rv).all { it == "Sent (Off Chain)" } })
        val contacts = page<ContactListFragment>(wallet).requireView().findViewById<RecyclerView>(R.id.rvContactList)
        check(TestApp.idleUntil { contacts.adapter!!.itemCount > 0 }); layout(contacts)
        // The transact option on the only contact narrows the transaction list to sends to that
        // contact, here the one 3 ITD payment plus any earlier ones.
        contacts.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.transactOption).performClick()
        assertTrue(TestApp.idleUntil { rowTexts(rv).size == minOf(sends.count { it.receiverId == ann.id }, 10) })
    }

    @Test
    fun e10_transactionDetailAndCounterpartyProfile() {
        val s = StubServer.store
        val (eli, ann) = user("eli@example.com") to user("ann@example.com")
        val tx = s.pay(ann, eli, 4.0, 0.04, 0.0, "ITD", "send", "books")
        val (main, wallet) = openWallet("eli@example.com")
        val rv = page<WalletTransactionFragment>(wallet).requireView().findViewById<RecyclerView>(R.id.rvWalletTransaction)
        check(TestApp.idleUntil { rv.adapter!!.itemCount > 0 }); layout(rv)
        // The row is found by transaction id in the adapter's data, since other seeded entries may
        // come before it in the list.
        val at = (rv.adapter as WalletTransactionAdapter).transactions.indexOfFirst { it?.transaction_id == tx.id }
        rv.findViewHolderForAdapterPosition(at)!!.itemView.findViewById<View>(R.id.cardTransaction).performClick()
        val detail = TestApp.follow(main)
        assertTrue(TestApp.idleUntil { detail.findViewById<TextView>(R.id.txtTransacId).text.toString() == tx.id })
        assertEquals("@ann", detail.findViewById<TextView>(R.id.txtBuyerHandle).text.toString())
        detail.findViewById<View>(R.id.txtBuyerHandle).performClick()
        // Only the class name after the last dot is compared, so the check does not depend on the
        // package the profile activity lives in.
        assertEquals("PublicProfileActivity", shadowOf(detail).nextStartedActivity.component!!.shortClassName.substringAfterLast('.'))
    }

    @Test
    fun e12_e13_pickRecipientFromContactsAndScanQr() {
        val s = StubServer.store
        val (cara, dev) = user("cara@example.com") to user("dev@example.com")
        s.contacts += WalletContact(s.nextId(), cara.id, dev.id, "", "Dev Patel")
        val (main, wallet) = openWallet("cara@example.com")
        val send = page<WalletSendFragment>(wallet).requireView()
        send.findViewById<View>(R.id.imgContactList).performClick()
        // Robolectric does not start the picker by itself. The test builds it from the recorded
        // intent and later hands its result back to the main activity.
        val req = shadowOf(main).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ContactListActivity::class.java, req.intent).setup().get()
        // Setting the calling activity lets the picker set a result as it would when started for
        // one.
        shadowOf(picker).setCallingActivity(main.componentName)
        val rv = picker.findViewById<RecyclerView>(R.id.rvContactList)
        check(TestApp.idleUntil { rv.adapter!!.itemCount > 0 }); layout(rv)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Forwarding the picker's result code and data is what makes the Send page fill in the
        // handle.
        shadowOf(main).receiveResult(req.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("dev", send.findViewById<EditText>(R.id.etRequestITDHandleOrWallet).text.toString())
        send.findViewById<View>(R.id.imgScanWalletAddress).performClick()
        // The scanned JSON carries a name, an address and a handle. The field is expected to take
        // the handle, "eli", not the address.
        scan(main, "{\"name\":\"Eli Novak\",\"wallet_address\":\"0xabc\",\"handle\":\"eli\"}")
        assertEquals("eli", send.findViewById<EditText>(R.id.etRequestITDHandleOrWallet).text.toString())
        send.findViewById<View>(R.id.imgScanWalletAddress).performClick()
        scan(main, "not a wallet code")
        assertEquals("eli", send.findViewById<EditText>(R.id.etRequestITDHandleOrWallet).text.toString())
    }

    @Test
    fun e14_receiveAddressHandleQrCopyShare() {
        val (main, wallet) = openWallet("ann@example.com")
        val ann = user("ann@example.com")
        val v = page<WalletReceiveFragment>(wallet).requireView()
        assertTrue(TestApp.idleUntil { v.findViewById<TextView>(R.id.txtWalletAddress).text.toString() == ann.walletAddress })
        assertEquals("@ann", v.findViewById<TextView>(R.id.txtHandle).text.toString())
        val qr = (v.findViewById<ImageView>(R.id.imgdashrecei_qrcode).drawable as BitmapDrawable).bitmap
        // getPixels fills one int per pixel, row by row, which is the layout RGBLuminanceSource
        // expects for decoding with ZXing.
        val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px)))).text
        // The decoded text is the assertion message, so a failure shows what the QR really held.
        assertTrue(text, text.contains("\"handle\":\"ann\"") && text.contains(ann.walletAddress))
        v.findViewById<View>(R.id.imgWalletAddressCopy).performClick()
        val clip = main.getSystemService(android.content.ClipboardManager::class.java).primaryClip!!
        assertEquals(ann.walletAddress, clip.getItemAt(0).text.toString())
        v.findViewById<View>(R.id.imgHandleShare).performClick()
        val share = shadowOf(main).nextStartedActivity
        // Action and text are compared as one pair, so a mismatch in either shows up in a single
        // failure.
        assertEquals(Intent.ACTION_SEND to "ann", share.action to share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun e14b_receiveQrKeepsANameBeyondLatin1() {
        TestApp.baseUrl // the stub server, seeded
        val eli = user("eli@example.com")
        val name = eli.firstName
        // The shared user's first name is changed for this test only. The finally block restores
        // it even if an assertion fails.
        eli.firstName = "Łucja 李"
        try {
            val (_, wallet) = openWallet("eli@example.com")
            val v = page<WalletReceiveFragment>(wallet).requireView()
            assertTrue(TestApp.idleUntil { v.findViewById<TextView>(R.id.txtWalletAddress).text.toString() == eli.walletAddress })
            val qr = (v.findViewById<ImageView>(R.id.imgdashrecei_qrcode).drawable as BitmapDrawable).bitmap
            val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
            val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px)))).text
            assertTrue(text, text.contains("\"name\":\"Łucja 李 ${eli.lastName}\""))
        } finally {
            eli.firstName = name
        }
    }

    @Test
    fun e15_requestItdFromSomeone() {
        val (main, wallet) = openWallet("dev@example.com")
        page<WalletReceiveFragment>(wallet).requireView().findViewById<View>(R.id.btndashrequest_requestidt).performClick()
        lateinit var dialog: View
        // The dialog fragment's view may not exist right away, so the test polls the fragment
        // manager and keeps the view once it appears.
        check(TestApp.idleUntil { main.supportFragmentManager.fragments.filterIsInstance<RequestPaymentFragment>().firstOrNull()?.view?.also { dialog = it } != null })
        dialog.findViewById<EditText>(R.id.etRequestITDAmount).setText("7")
        dialog.findViewById<View>(R.id.btnRequestITD).performClick()
        assertEquals(main.getString(R.string.error_field_mandatory), dialog.findViewById<TextInputLayout>(R.id.tilRequestITDWalletOrHandle).error.toString())
        dialog.findViewById<EditText>(R.id.etRequestITDHandleOrWallet).setText("ann")
        dialog.findViewById<EditText>(R.id.etRequestITDAddNotes).setText("tickets")
        dialog.findViewById<View>(R.id.btnRequestITD).performClick()
        val (dev, ann) = user("dev@example.com") to user("ann@example.com")
        // The stored request must match requester, payer, amount and note. Amount 7.0 compares
        // exactly because "7" parses to a double with no rounding.
        assertTrue(TestApp.idleUntil { StubServer.store.payRequests.any { it.requesterId == dev.id && it.payerId == ann.id && it.amount == 7.0 && it.comment == "tickets" } })
        // Waits for the OK dialog to show that the request was confirmed.
        dialogWith("OK")
    }

    /** E16b: after the main shell is recreated while the wallet stays open behind Add contact, the Request page shows
     *  one list at a time. */
    @Test
    fun e16b_requestPageAfterTheShellIsRecreated() {
        val (main, wallet) = openWallet("fay@example.com")
        wallet.requireView().findViewById<View>(R.id.fabAddContact).performClick() // the wallet stays unlocked behind it
        try {
            main.recreate()
            // The condition is always false and the result is ignored, so this call only gives the
            // recreated activity time to settle.
            TestApp.idleUntil(1000) { false }
            // After recreate the old activity reference is stale. The wallet is reached again
            // through the static instance.
            val again = BottomNavigationActivity.instance.navController.currentFrag as WalletMainFragment
            val host = page<WalletRequestFragment2>(again)
            host.requireView().findViewById<View>(R.id.btnrequestsent).performClick()
            TestApp.idleUntil(1000) { false }
            // Only one of the Request page's child lists may be visible after the toggle, and it
            // must be the sent list.
            assertEquals(listOf(RequestType.sent), host.childFragmentManager.fragments.filter { it.isVisible }.map { it.arguments!!.getSerializable("type") })
        } finally {
            // Turns the PIN prompt on again so later tests still meet the PIN screen when opening
            // the wallet.
            BottomNavigationActivity.setPinPromptEnabled(true)
        }
    }

    @Test
    fun e16_e17_requestsListAndPayOne() {
        val s = StubServer.store
        val (ann, ben) = user("ann@example.com") to user("ben@example.com")
        val req = PayRequest(s.nextId(), ben.id, ann.id, 6.0, "ITD", "dinner").also { s.payRequests += it }
        val mine = PayRequest(s.nextId(), ann.id, ben.id, 2.0, "ITD", "taxi").also { s.payRequests += it }
        // One unit over the available balance makes sure the payment cannot go through whatever
        // fee is added.
        val big = PayRequest(s.nextId(), ben.id, ann.id, ann.available("ITD") + 1, "ITD", "car").also { s.payRequests += it }
        val (_, wallet) = openWallet("ann@example.com")
        val received = requestList(wallet, RequestType.received)
        // Received requests offer Accept. Sent requests, checked next, offer Delete.
        assertEquals(View.VISIBLE, row(received, req.id).findViewById<View>(R.id.txtRequestAccept).visibility)
        val sent = requestList(wallet, RequestType.sent)
        assertTrue(row(sent, mine.id).findViewById<View>(R.id.txtRequestDelete).visibility == View.VISIBLE)
        val before = ben.available("ITD") to ann.available("ITD")
        row(received, req.id).findViewById<View>(R.id.txtRequestAccept).performClick()
        dialogWith("Are you sure you want to Accept this Request?").findViewById<View>(R.id.txtPositive).performClick()
        val total = dialogWith("CONFIRM")
        // The confirm dialog states the total the payer will be charged. That figure is kept for
        // comparison after paying.
        val shown = TestApp.texts(total.window!!.decorView).first { it.startsWith("Total Payable amount: ") }
        total.findViewById<View>(R.id.txtPositive).performClick()
        assertTrue(TestApp.idleUntil { req.status == "Completed" })
        // For a line "Total Payable amount: X ITD", X is the text between ": " and the next space.
        // It must equal exactly what left the payer's balance.
        assertEquals(shown.substringAfter(": ").substringBefore(" ").toDouble(), before.second - ann.available("ITD"), 1e-9)
        assertEquals(before.first + 6.0 - 0.06, ben.available("ITD"), 1e-9)   // the list's receiver_fees, 1 %
        dialogWith("OK")
        // The second accept goes through the same two dialogs but must end in the
        // insufficient-balance toast.
        row(received, big.id).findViewById<View>(R.id.txtRequestAccept).performClick()
        dialogWith("Are you sure you want to Accept this Request?").findViewById<View>(R.id.txtPositive).performClick()
        dialogWith("CONFIRM").findViewById<View>(R.id.txtPositive).performClick()
        assertTrue(TestApp.idleUntil { ShadowToast.getTextOfLatestToast() == "Insufficient ITD balance" })
        assertEquals("Pending", big.status)
    }

    @Test
    fun e18_e19_rejectWithReasonAndCancelMine() {
        val s = StubServer.store
        val (cara, eli) = user("cara@example.com") to user("eli@example.com")
        val incoming = PayRequest(s.nextId(), eli.id, cara.id, 9.0, "ITD", "rent").also { s.payRequests += it }
        val mine = PayRequest(s.nextId(), cara.id, eli.id, 1.0, "ITD", "coffee").also { s.payRequests += it }
        val (_, wallet) = openWallet("cara@example.com")
        val received = requestList(wallet, RequestType.received)
        row(received, incoming.id).findViewById<View>(R.id.txtRequestReject).performClick()
        val reject = dialogWith("Are you sure you want to Reject this Request?")
        reject.findViewById<EditText>(R.id.etAddReason).setText("not mine")
        reject.findViewById<View>(R.id.txtPositive).performClick()
        // The store's request objects are read directly, so the status changes as soon as the
        // server handles the call.
        assertTrue(TestApp.idleUntil { incoming.status == "Rejected" })
        assertEquals("not mine", incoming.reason)
        val sent = requestList(wallet, RequestType.sent)
        row(sent, mine.id).findViewById<View>(R.id.txtRequestDelete).performClick()
        dialogWith("Are you sure you want to Delete this Request?").findViewById<View>(R.id.txtPositive).performClick()
        assertTrue(TestApp.idleUntil { mine.status == "Cancelled" })
    }

    @Test
    fun e20_e23_contactsListSearchAndDelete() {
        val s = StubServer.store
        val (fay, ben, cara) = Triple(user("fay@example.com"), user("ben@example.com"), user("cara@example.com"))
        s.contacts.removeIf { it.ownerId == fay.id }
        s.contacts += WalletContact(s.nextId(), fay.id, ben.id, "", "Ben Okafor")
        s.contacts += WalletContact(s.nextId(), fay.id, cara.id, "", "Cara Diaz")
        val (main, wallet) = openWallet("fay@example.com")
        val v = page<ContactListFragment>(wallet).requireView()
        val rv = v.findViewById<RecyclerView>(R.id.rvContactList)
        // Handles are compared as a set because the order of the two rows is not fixed.
        assertTrue(TestApp.idleUntil { rowTexts(rv, R.id.txtUserHandle).toSet() == setOf("@ben", "@cara") })
        v.findViewById<androidx.appcompat.widget.SearchView>(R.id.searchView).setQuery("car", true)
        assertTrue(TestApp.idleUntil { rowTexts(rv, R.id.txtUserHandle) == listOf("@cara") })
        v.findViewById<androidx.appcompat.widget.SearchView>(R.id.searchView).setQuery("zz", true)
        assertTrue(TestApp.idleUntil { v.findViewById<TextView>(R.id.tvEmptyView).text.toString() == "No records found for zz." })
        v.findViewById<androidx.appcompat.widget.SearchView>(R.id.searchView).setQuery("", true)
        // Clearing the query must bring both contacts back before the delete is tried.
        assertTrue(TestApp.idleUntil { rv.adapter!!.itemCount == 2 }); layout(rv)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tvContactDelete).performClick()
        dialogWith("Are you sure you want to Delete this contact?").findViewById<View>(R.id.txtPositive).performClick()
        // Both the store and the adapter must drop to one contact, so the list has to refresh
        // after the delete.
        assertTrue(TestApp.idleUntil { s.contacts.count { it.ownerId == fay.id } == 1 && rv.adapter!!.itemCount == 1 })
    }

    @Test
    fun e21_e22_addContactThenEditItsNote() {
        val s = StubServer.store
        val (ben, eli) = user("ben@example.com") to user("eli@example.com")
        s.contacts.removeIf { it.ownerId == ben.id && it.contactUserId == eli.id }
        val (main, wallet) = openWallet("ben@example.com")
        wallet.requireView().findViewById<View>(R.id.fabAddContact).performClick()
        val add = TestApp.follow(main)
        add.findViewById<View>(R.id.tvWalletContactSave).performClick()
        // Saving an empty form must fail on the name field first.
        assertEquals("Name cannot be empty.", add.findViewById<TextInputLayout>(R.id.tilWalletContactName).error.toString())
        add.findViewById<EditText>(R.id.etWalletContactHandle).setText("eli")
        // Typing a handle makes the screen look the user up and fill in the address and name by
        // itself.
        assertTrue(TestApp.idleUntil { add.findViewById<EditText>(R.id.etWalletContactAddress).text.toString() == eli.walletAddress })
        assertEquals("Eli Novak", add.findViewById<EditText>(R.id.etWalletContactName).text.toString())
        add.findViewById<EditText>(R.id.etWalletContactAddNote).setText("climbing")
        add.findViewById<View>(R.id.tvWalletContactSave).performClick()
        assertTrue(TestApp.idleUntil { add.isFinishing })
        // single() also checks that the save made exactly one contact for this pair.
        assertEquals("climbing", s.contacts.single { it.ownerId == ben.id && it.contactUserId == eli.id }.note)
        val rv = page<ContactListFragment>(wallet).requireView().findViewById<RecyclerView>(R.id.rvContactList)
        assertTrue(TestApp.idleUntil { rowTexts(rv, R.id.txtUserHandle).contains("@eli") })
        (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.txtUserHandle).text.toString() == "@eli" }.performLongClick()
        val edit = TestApp.follow(main)
        edit.findViewById<EditText>(R.id.etWalletContactAddNote).setText("bouldering")
        edit.findViewById<View>(R.id.tvWalletContactUpdate).performClick()
        assertTrue(TestApp.idleUntil { edit.isFinishing })
        assertEquals("bouldering", s.contacts.single { it.ownerId == ben.id && it.contactUserId == eli.id }.note)
    }

    @Test
    fun e24_creditSummaryFromFeedBanner() {
        val main = TestApp.signIn("dev@example.com")
        lateinit var banner: View
        check(TestApp.idleUntil { main.findViewById<View>(R.id.balanceBanner)?.also { banner = it } != null })
        banner.performClick()
        val summary = TestApp.follow(main)
        // The registered-user count is taken from the store at the time of the check, so it
        // follows whatever earlier tests added.
        val registered = StubServer.store.users.values.count { it.emailVerified }
        assertTrue(TestApp.idleUntil { summary.findViewById<TextView>(R.id.txt_reg_users).text.toString() == "$registered.00" })
        val dev = user("dev@example.com")
        // toLong drops the fraction, so a balance of 123.78 is expected to show as "123.00 ITD".
        assertEquals("%.2f ITD".format(dev.available("ITD").toLong().toDouble()), summary.findViewById<TextView>(R.id.txt_avl_itd).text.toString())
        assertEquals(3, summary.findViewById<RecyclerView>(R.id.rv_slabs).adapter!!.itemCount)
    }

    @Test
    fun e25_buyUsdCreditsWithPaypal() {
        val (main, wallet) = openWallet("eli@example.com")
        val txPage = usdcTransactionPage(wallet)
        txPage.findViewById<View>(R.id.btnBuyUSDC).performClick()
        val buy = TestApp.follow(main)
        check(TestApp.idleUntil { buy.findViewById<TextView>(R.id.txt_transaction_percent).text.toString() == "2.0" })
        buy.findViewById<View>(R.id.btn_pay_now).performClick()
        assertTrue(TestApp.idleUntil { TestApp.texts(buy.window.decorView).contains("Please enter Quantity") })
        buy.findViewById<EditText>(R.id.et_quantity).setText("10")
        // 10 + 10 × 2.0 / 100 = 10.2. Only the start of the text is checked, so trailing digits or
        // a unit do not matter.
        assertTrue(buy.findViewById<TextView>(R.id.txt_transaction_payable_amt).text.startsWith("10.2"))
        buy.findViewById<View>(R.id.btn_pay_now).performClick()
        lateinit var pay: ShadowActivity.IntentForResult
        // Started-for-result intents are drained one by one, and nextStartedActivityForResult
        // gives null when the queue is empty, which ends the sequence. The first one aimed at
        // PaymentActivity is kept.
        check(TestApp.idleUntil { generateSequence { shadowOf(buy).nextStartedActivityForResult }.firstOrNull { it.intent.component?.className == PaymentActivity::class.java.name }?.also { pay = it } != null })
        assertEquals(PaymentActivity::class.java.name, pay.intent.component!!.className)
        val eli = user("eli@example.com")
        val before = eli.available("USDC")
        // A cancelled result with no data must leave the balance as it was, checked after a fixed
        // wait.
        shadowOf(buy).receiveResult(pay.intent, Activity.RESULT_CANCELED, null)
        TestApp.idleUntil(2000) { false }
        assertEquals(before, eli.available("USDC"), 1e-9)
        // PayPal's own screen answers nothing here: the test hands back the confirmation it would give.
        val payment = pay.intent.getParcelableExtra<PayPalPayment>("com.paypal.android.sdk.payment")!!
        assertEquals("USD", payment.toJSONObject().getString("currency_code")) // USD credits are paid in USD
        // ProofOfPayment and PaymentConfirmation have no public constructors that fit here, so
        // they are built by reflection from the constructors with 5 and 3 parameters.
        val proof = ProofOfPayment::class.java.declaredConstructors.first { it.parameterTypes.size == 5 }.apply { isAccessible = true }
            .newInstance("approved", "PAY-TEST-1", "2026-12-14T10:00:00Z", "sale", "TX-1")
        val confirmation = PaymentConfirmation::class.java.declaredConstructors.first { it.parameterTypes.size == 3 }.apply { isAccessible = true }
            .newInstance("sandbox", payment, proof) as PaymentConfirmation
        // The confirmation goes back under the extra key the SDK uses, together with the original
        // payment, so the screen can report it to the server.
        shadowOf(buy).receiveResult(pay.intent, Activity.RESULT_OK, Intent().putExtra("com.paypal.android.sdk.paymentConfirmation", confirmation))
        assertTrue(TestApp.idleUntil { buy.isFinishing })
        // Exactly the quantity, 10, is credited. The 2 percent fee is not taken from the USDC
        // balance.
        assertEquals(before + 10, eli.available("USDC"), 1e-9)
    }

    @Test
    fun e26_redeemUsdCreditsToPaypalWithOtp() {
        val fay = user("fay@example.com")
        // 20 extra USDC make sure the user can redeem 5 whatever balance the seed gave.
        fay.wallet["USDC"] = fay.wallet["USDC"]!! + 20
        val (main, wallet) = openWallet("fay@example.com")
        usdcTransactionPage(wallet).findViewById<View>(R.id.btnSellUSDC).performClick()
        val sell = TestApp.follow(main)
        check(TestApp.idleUntil { sell.findViewById<TextView>(R.id.txt_transaction_percent).text.toString() == "2.0" })
        sell.findViewById<EditText>(R.id.et_quantity).setText(".") // a lone point is no quantity: the screen says so
        sell.findViewById<EditText>(R.id.et_paypal_id).setText("fay@paypal.example")
        sell.findViewById<View>(R.id.btn_pay_now).performClick()
        assertTrue(TestApp.idleUntil { TestApp.texts(sell.window.decorView).contains("Please enter Quantity") })
        // The bad quantity must neither close the screen nor move on to the OTP step.
        assertTrue(!sell.isFinishing && sell.findViewById<View>(R.id.cv_otp).visibility != View.VISIBLE)
        sell.findViewById<EditText>(R.id.et_quantity).setText("5")
        sell.findViewById<View>(R.id.btn_pay_now).performClick()
        assertTrue(TestApp.idleUntil { sell.findViewById<View>(R.id.cv_otp).visibility == View.VISIBLE })
        // The +5 here and the −5 in the final check cancel out, so the assertion requires the
        // balance after completion to equal the balance read while the OTP card was showing.
        val before = fay.available("USDC") + 5
        sell.findViewById<EditText>(R.id.et_token).setText("0000")
        sell.findViewById<View>(R.id.btn_submit).performClick()
        assertTrue(TestApp.idleUntil { TestApp.texts(sell.window.decorView).contains("The code is not valid") })
        val first = StubServer.lastOtp("fay@example.com")
        sell.findViewById<View>(R.id.txt_resend_token).performClick()
        // The resend must report success before the new code is read from StubServer.
        assertTrue(TestApp.idleUntil { ShadowToast.getTextOfLatestToast() == "Token Sent" })
        sell.findViewById<EditText>(R.id.et_token).setText(StubServer.lastOtp("fay@example.com"))
        sell.findViewById<View>(R.id.btn_submit).performClick()
        assertTrue(TestApp.idleUntil { sell.isFinishing })
        assertEquals(before - 5, fay.available("USDC"), 1e-9)
        assertTrue(first != StubServer.lastOtp("fay@example.com"))
    }

    @Test
    fun e27_creditHistoryAndOneEntry() {
        val s = StubServer.store
        val ann = user("ann@example.com")
        // The transfer is added before the wallet opens, so the history loads it on its first
        // fetch.
        s.transfers += Transfer(s.nextInt(), ann.id, 12.0, "USDC", "deposit", "paypal", 0.24, "PayPal deposit")
        val (main, wallet) = openWallet("ann@example.com")
        usdcTransactionPage(wallet).findViewById<View>(R.id.btnHisUSDC).performClick()
        val history = TestApp.follow(main)
        val rv = history.findViewById<RecyclerView>(R.id.rv_pp_transaction_history)
        check(TestApp.idleUntil { rv.adapter!!.itemCount > 0 }); layout(rv)
        val first = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("USDC Bought", first.findViewById<TextView>(R.id.txt_curr).text.toString())
        first.findViewById<View>(R.id.con_ppd_history).performClick()
        val detail = TestApp.follow(history)
        assertEquals("USD Bought", detail.findViewById<TextView>(R.id.txt_transaction_type).text.toString())
        // The quantity shows as "12", with no decimal part, even though it is stored as 12.0.
        assertEquals("12", detail.findViewById<TextView>(R.id.txt_quantity).text.toString())
    }

    // ---------- helpers (this group only) ----------

    private fun user(email: String) = StubServer.store.users.values.first { it.email == email }

    /** Signs in, opens the wallet tab and unlocks it with the PIN: the wallet home with its pages built. */
    private fun openWallet(email: String): Pair<BottomNavigationActivity, WalletMainFragment> {
        // Signs in, opens the wallet tab and unlocks it with PIN 123456, then waits until the
        // wallet fragment's view pager has an adapter. That is the point where its child pages
        // exist and page<T>() can find them.
        val main = TestApp.signIn(email)
        main.findViewById<View>(R.id.action_item_wallet).performClick()
        typeDigits((main.navController.currentFrag as MpinFragment).requireView(), "edtMpin", "123456")
        lateinit var wallet: WalletMainFragment
        check(TestApp.idleUntil {
            (main.navController.currentFrag as? WalletMainFragment)?.also { wallet = it }?.view?.findViewById<ViewPager>(R.id.simpleViewPager)?.adapter != null
        }) { "wallet did not open" }
        // A forced layout followed by a fixed wait gives the pages' first loads time to run before
        // the test reads them.
        layout(main.window.decorView)
        TestApp.idleUntil(2000) { false }
        return main to wallet
    }

    private inline fun <reified T : Fragment> page(wallet: WalletMainFragment): T =
        wallet.childFragmentManager.fragments.filterIsInstance<T>().first()

    /** Types [digits] into the boxes [prefix]1..n of a PIN/OTP screen, one digit each. */
    private fun typeDigits(root: View, prefix: String, digits: String, suffix: String = "") {
        // Box ids are built as prefix + 1-based position + suffix. For example, prefix "edtOtp"
        // with suffix "_old" gives edtOtp1_old up to edtOtp6_old.
        digits.forEachIndexed { i, c ->
            val id = root.resources.getIdentifier("$prefix${i + 1}$suffix", "id", root.context.packageName)
            root.findViewById<EditText>(id).setText(c.toString())
        }
    }

    /** The latest shown dialog that holds [text] (the dialogs are CommonDialogFragments). */
    private fun dialogWith(text: String): Dialog {
        // Polls the shown dialogs and keeps the newest one still showing whose texts include the
        // given text. It throws with the text in the message if none appears in time.
        var d: Dialog? = null
        check(TestApp.idleUntil {
            d = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && TestApp.texts(it.window!!.decorView).contains(text) }
            d != null
        }) { "no dialog with \"$text\"" }
        return d!!
    }

    /** The texts of a list's rows (the [id] view of each row), after a layout pass. */
    private fun rowTexts(rv: RecyclerView, id: Int = R.id.tvTransaction): List<String> {
        // Only rows that have a bound view holder after the layout are read. mapNotNull skips the
        // others, so the result can be shorter than the adapter's count.
        layout(rv)
        return (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(id)?.text?.toString() }
    }

    /** The Transaction page switched to USD credits through the currency tab. */
    private fun usdcTransactionPage(wallet: WalletMainFragment): View {
        // Clicks the USDC tab the same way as the currency test does, then waits until the
        // Transaction page shows its USDC section.
        val tabs = wallet.requireView().findViewById<TabLayout>(R.id.tabLayout)
        ((tabs.getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        val v = page<WalletTransactionFragment>(wallet).requireView()
        check(TestApp.idleUntil { v.findViewById<View>(R.id.rlUSDC).visibility == View.VISIBLE })
        return v
    }

    /** The received or sent list of the Request page, shown through its toggle and loaded. */
    private fun requestList(wallet: WalletMainFragment, type: RequestType): RecyclerView {
        // Clicks the sent or received toggle, waits, and picks the child list whose "type"
        // argument matches. Then it waits until that list has at least one row.
        val host = page<WalletRequestFragment2>(wallet)
        host.requireView().findViewById<View>(if (type == RequestType.sent) R.id.btnrequestsent else R.id.btnrequestreceived).performClick()
        TestApp.idleUntil(1000) { false }
        val list = host.childFragmentManager.fragments.filterIsInstance<WalletRequestFragment>().first { it.arguments!!.getSerializable("type") == type }
        val rv = list.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        check(TestApp.idleUntil { rv.adapter!!.itemCount > 0 })
        return rv
    }

    /**
     * Finds the row for a request id through the adapter's data. If the id is missing,
     * indexOfFirst gives -1, no view holder matches, and !! throws.
     */
    private fun row(rv: RecyclerView, requestId: String): View {
        layout(rv)
        val adapter = rv.adapter as com.selvotec.android.Adapter.WalletRequestAdapter
        return rv.findViewHolderForAdapterPosition(adapter.requests.indexOfFirst { it?.id == requestId })!!.itemView
    }

    /** The scanner started for a result reads [text] as a camera would, and its answer goes back to [host]. */
    private fun scan(host: Activity, text: String) {
        // Takes the scanner intent that the last click started, and creates the scanner only up to
        // onCreate. The scan result is then fed in directly in place of a camera frame.
        val req = shadowOf(host).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(SimpleScannerActivity::class.java, req.intent).create().get()
        scanner.handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))
        // The scanner's result code and data are passed back to the host as if the scanner had
        // finished on its own.
        shadowOf(host).receiveResult(req.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        TestApp.idleUntil(500) { false }
    }

    private fun layout(v: View) {
        // Measures and lays out at a fixed 1080 by 1920 size with no real window, so RecyclerViews
        // bind view holders that findViewHolderForAdapterPosition can return.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 1920)
    }
}
