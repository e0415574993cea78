/*
 * Holds one page of keyword entries with the total page count, owned count, lifetime earning and
 * last payout.
 */
package com.selvotec.android.Model

data class keywordAccountModel (
    val list:List<keywordAccountList>,
    val total_pages:Int,
    val owned:Int,
    val lifetime_earning:Double,
    val last_payout:Double
    ){
    /**
     * Each entry pairs a keyword and post id with an interaction count.
     */
    data class keywordAccountList(
        val interaction:Int,
        val keyword:String,
        val post_id:String
    )
}
