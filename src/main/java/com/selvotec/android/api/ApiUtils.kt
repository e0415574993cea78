package com.selvotec.android.api

import android.content.Context

/**
 * Each call creates a new service proxy over the one shared Retrofit instance. All services
 * therefore use the same client, interceptors and base URL.
 */
object ApiUtils {

    fun getApiService(context: Context? = null): APIService = RetrofitClient.getClient().create(APIService::class.java)

    fun getWalletService(): WalletService = RetrofitClient.getClient().create(WalletService::class.java)

    fun getTradeService(): TradeService = RetrofitClient.getClient().create(TradeService::class.java)

    fun getTpinService(): TPINService = RetrofitClient.getClient().create(TPINService::class.java)

    fun getAccountService(): AccountServices = RetrofitClient.getClient().create(AccountServices::class.java)
    fun getChatService(): ChatServices = RetrofitClient.getClient().create(ChatServices::class.java)

    fun getExchangeService(): ExchangeService = RetrofitClient.getClient().create(ExchangeService::class.java)

}
