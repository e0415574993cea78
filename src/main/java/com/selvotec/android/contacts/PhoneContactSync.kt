package com.selvotec.android.contacts

import android.content.Context
import android.provider.ContactsContract
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.PhoneContact
import com.selvotec.android.Model.PhoneContactModel
import com.selvotec.android.api.ApiUtils
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Sends the phone's contacts (name, number, e-mail) to the server, which finds the people among
 * them who use the app. Started by the splash screen when the server asks for a sync and the
 * contacts permission is granted; runs in the background and outlives the screen.
 */
object PhoneContactSync {

    fun start(context: Context) {
        val appContext = context.applicationContext
        val syncDate = AppPreferences.getEncryptedString(appContext, "lastTimestamp")
        Single.fromCallable { readContacts(appContext) }
            .flatMap { ApiUtils.getApiService().sendPhoneContacts(PhoneContactModel(syncDate, it)) }
            .subscribeOn(Schedulers.io())
            .subscribe({}, {})
    }

    private fun readContacts(context: Context): List<PhoneContact> {
        val emails = HashMap<Long, String>()
        context.contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS), null, null, null)?.use {
            while (it.moveToNext()) emails[it.getLong(0)] = it.getString(1)
        }
        val contacts = ArrayList<PhoneContact>()
        context.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)?.use {
            while (it.moveToNext()) {
                contacts.add(PhoneContact(birthday = "", email = emails[it.getLong(0)], gender = "", group_membership = "", hobby = "",
                    initials = "", location = "", name = it.getString(1), nickname = "", occupation = "", phone_number = it.getString(2),
                    photo = "", postal_address = "", relations = "", websites = ""))
            }
        }
        return contacts
    }
}
