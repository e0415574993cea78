/*
 * Carries a single message string and nothing else.
 */
package com.selvotec.android.Model

data class InfoResponse(val message : String)
