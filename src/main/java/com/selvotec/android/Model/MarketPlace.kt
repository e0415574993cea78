/*
 * Wraps the list of SocialMarketPlace entries kept under market_place.
 */
package com.selvotec.android.Model

data class MarketPlace(val market_place:List<SocialMarketPlace>)
