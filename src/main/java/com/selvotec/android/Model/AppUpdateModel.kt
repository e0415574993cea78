/*
 * Carries app-wide settings: version info, CDN image and video paths, and feature flags.
 */
package com.selvotec.android.Model

/**
 * sync_date is typed Any, so readers must check its runtime type; is_socket is an Int, unlike the
 * Boolean flags.
 */
data class AppUpdateModel(
    val contact_sync: Int,
    val sync_date: Any,
    val version_flag: String,
    val is_hashtag: Boolean,
    val is_exchange: Boolean,
    val is_socket: Int,
    val version_message: String,
    val cdn_image_path: String,
    val cdn_video_path: String,
    val is_withdraw: Boolean,
    val is_deposit: Boolean
)
