/*
 * Hands out Retrofit implementations of each API interface, all created from the one Retrofit
 * instance that RetrofitClient keeps, so they share its OkHttp client, interceptors, timeouts and
 * base URL. Every call to create returns a new proxy, so callers may either cache the result or
 * ask again each time. The second group of functions are aliases that delegate to the primary
 * getters.
 */
package com.selvotec.android.api

import android.content.Context

object ApiUtils {

    fun getApiService(context: Context? = null): ApiService = RetrofitClient.getClient().create(ApiService::class.java)

    fun getWalletService(): WalletApi = RetrofitClient.getClient().create(WalletApi::class.java)

    fun getTradeService(): TradeApi = RetrofitClient.getClient().create(TradeApi::class.java)

    fun getTpinService(): TpinApi = RetrofitClient.getClient().create(TpinApi::class.java)

    fun getAccountService(): AccountServices = RetrofitClient.getClient().create(AccountServices::class.java)
    fun getChatService(): ChatServices = RetrofitClient.getClient().create(ChatServices::class.java)

    fun getExchangeService(): ExchangeService = RetrofitClient.getClient().create(ExchangeService::class.java)

    // The same services under the names some callers use.
    fun getAPIService(context: Context? = null): ApiService = getApiService(context)
    fun getApiClient(): ApiService = getApiService()
    fun accountApi(): AccountServices = getAccountService()
    fun getAccountApi(): AccountServices = getAccountService()
    fun chatApi(): ChatServices = getChatService()
    /**
     * The JvmName stops this getter from compiling to getTradeService(), which would clash on the
     * JVM with the function of that name.
     */
    val tradeService: TradeApi
        @JvmName("tradeServiceProperty") get() = getTradeService()

}
