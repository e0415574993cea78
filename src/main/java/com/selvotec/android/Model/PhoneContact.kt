/*
 * Holds one contact's details as an entry in PhoneContactModel.contacts.
 */
package com.selvotec.android.Model

/**
 * Only email, name and phone_number may be null or left out; all other fields are required.
 */
data class PhoneContact(var birthday: String, var email: String?=null, var gender: String, var group_membership: String, var hobby: String, var initials: String, var location: String, var name: String?=null, var nickname: String, var occupation: String, var phone_number:String?=null, var photo:String, var postal_address: String, var relations: String, var websites: String)
