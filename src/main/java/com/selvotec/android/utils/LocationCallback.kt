package com.selvotec.android.utils

/**
 * Receives the outcome of a location request: whether location permission was granted, and the
 * latitude and longitude as text (empty when no fix could be had).
 */
interface LocationCallback {
    fun onLocationReceived(granted: Boolean, lat: String, lon: String)
}
