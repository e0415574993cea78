package com.selvotec.android.Model

data class ExchangeLandingModel(
    val balance: Balance,
    val buy_price: Double,
    val high: Double,
    val low: Double,
    val rate: Double,
    val sell_price: Double,
    val volume: Double
) {
    /**
     * One entry per currency, each split into an exchange amount and a selvotec amount, so a full
     * total needs both fields.
     */
    data class Balance(
        val ITD: strITD,
        val TUSD: strTUSD,
        val USDC: strUSDC,
        val USDT: strUSDT
    ) {
        data class strITD(
            val exchange: Double,
            val selvotec: Double
        )

        data class strTUSD(
            val exchange: Double,
            val selvotec: Double
        )

        data class strUSDC(
            val exchange: Double,
            val selvotec: Double
        )

        data class strUSDT(
            val exchange: Double,
            val selvotec: Double
        )
    }
}
