/*
 * Bundles a list of contacts with a sync_date that may be null or left out.
 */
package com.selvotec.android.Model

data class PhoneContactModel( var sync_date:String?=null, var contacts:List<PhoneContact>)
