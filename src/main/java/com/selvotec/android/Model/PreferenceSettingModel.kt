/*
 * Holds preference settings as Int, Double and String values, all read-only except is_verify.
 */
package com.selvotec.android.Model

/**
 * Only is_verify has a default value, 0, so callers may omit it.
 */
data class PreferenceSettingModel(
    val activity_privacy_setting: Int,
    val auto_askprice: Double,
    val commenting_setting: Int,
    val currency_preference: String,
    val email_notification: Int,
    val post_privacy_setting: Int,
    val private_account: Int,
    val push_notification: Int,
    val user_active: Int,
    val notification_count: Int,
    var is_verify:Int=0,
    val currency_rate: String,
)
