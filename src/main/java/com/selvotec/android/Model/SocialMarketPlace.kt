/*
 * Holds one titled row with a sort key and up to four optional numbers.
 */
package com.selvotec.android.Model

/**
 * Every parameter has a default, which gives the no-argument constructor the parcel reader calls.
 */
data class SocialMarketPlace(val sort: Int = 0,
                             val title: String? = null,
                             val value1: Double? = null,
                             val value2: Double? = null,
                             val value3: Double? = null,
                             val value4: Double? = null)
