/*
 * Groups fee, ip, mode and device as four non-null strings.
 */
package com.selvotec.android.Model

data class MetaDetails(val fee:String,val ip:String,val mode:String,val device:String)
