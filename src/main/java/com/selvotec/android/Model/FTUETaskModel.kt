/*
 * Pairs a string-valued available and claimed balance with a list of banners, each carrying a done
 * flag.
 */
package com.selvotec.android.Model

data class FTUETaskModel(
    val balance: Balance,
    val banners: List<Banner>
) {
    data class Balance(
        val available: String,
        val claimed: String
    )

    data class Banner(
        val amount: Int,
        val done: Boolean,
        val header_text: String,
        val verb: String
    )
}
