/*
 * Holds an email address, url and link, and implements java.io.Serializable.
 */
package com.selvotec.android.Model

import java.io.Serializable

data class EmailModel(var email: String, var url: String, var link: String) : Serializable
