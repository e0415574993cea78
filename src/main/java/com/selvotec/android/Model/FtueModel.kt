/*
 * Plain data holders with no behaviour: an outer record pairs three lists of banner entries with a
 * two-string balance, and each entry holds header, body and footer-button texts with per-platform
 * link strings.
 */
package com.selvotec.android.Model

data class FtueModel(
    val banners: Banners,
    val balance: Balance
) {
    /**
     * All three lists share the Banner1 entry type and are non-null, so a missing group must be an
     * empty list.
     */
    data class Banners(
        val banner_1: List<Banner1>,
        val banner_2: List<Banner1>,
        val banner_3: List<Banner1>
    ) {
        /**
         * Every field is nullable; footer_btn_1_text alone is var, so changing it in place alters
         * equals and hashCode.
         */
        data class Banner1(
            val id: Int?,
            val background: String?,
            val banner: Int?,
            val body_1_content: String?,
            val body_1_link_android: String?,
            val body_1_link_apple: String?,
            val body_1_link_web: String?,
            val body_1_type: String?,
            val body_2_content: String?,
            val body_2_link_android: String?,
            val body_2_link_apple: String?,
            val body_2_link_web: String?,
            val body_2_type: String?,
            val footer_btn_1_link_android: String?,
            val footer_btn_1_link_apple: String?,
            val footer_btn_1_link_web: String?,
            var footer_btn_1_text: String?,
            val footer_btn_2_link_android: String?,
            val footer_btn_2_link_apple: String?,
            val footer_btn_2_link_web: String?,
            val footer_btn_2_text: String?,
            val header_link_android: String?,
            val header_link_apple: String?,
            val header_link_web: String?,
            val header_text: String?,
            val order: String?,
            val verb: VerbEnum?,
            val done: Boolean?,
            val created_at: String?,
            val updated_at: String?
        )
    }

    /**
     * Both amounts are nullable strings, so arithmetic must parse them first.
     */
    data class Balance(
        val possible_claim: String?,
        val claimed: String?
    )
}
