/*
 * Declares the exchange endpoints: balances, placing and cancelling orders, order lists and order
 * books, deposits and withdrawals with token resend and verification, wallet transfers and payment
 * settings. Calls with structured data send Gson-serialized models or a JsonObject, while simple
 * actions post form fields. Each method returns a Single of the raw Response, and the request is
 * made only on subscription, so a caller must check the status before using the body.
 */
package com.selvotec.android.api

import com.google.gson.JsonObject
import com.selvotec.android.Model.BalanceTransferModel
import com.selvotec.android.Model.BuyOrdersParentList
import com.selvotec.android.Model.EmailRespModel
import com.selvotec.android.Model.Exchange.Orders
import com.selvotec.android.Model.ExchangeBalanceModel
import com.selvotec.android.Model.ExchangeFeeModel
import com.selvotec.android.Model.ExchangeLandingModel
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.MyPPModel
import com.selvotec.android.Model.MyPPSellModel
import com.selvotec.android.Model.PPServerResModel
import com.selvotec.android.Model.PaypalConfigModel
import com.selvotec.android.Model.SellUSDCreditModel
import com.selvotec.android.Model.TransactionModel
import com.selvotec.android.Model.TransferHistoryModel

import io.reactivex.Single

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ExchangeService {


    @GET("v1/exchange/balance")
    fun getBalance(): Single<Response<ExchangeBalanceModel>>

    /**
     * The order is a free-form JsonObject, so its field names are set by the caller and not
     * checked by this interface.
     */
    @POST("v1/exchange/placeorder")
    fun placeOrder(@Body body: JsonObject): Single<Response<InfoResponse>>


    @POST("v1/exchange/deposits")
    fun submitDeposit(@Body body: MyPPModel): Single<Response<PPServerResModel>>

    @POST("v1/exchange/withdraw")
    fun submitWithdraw(@Body body: MyPPSellModel): Single<Response<SellUSDCreditModel>>

    /**
     * Both resendToken and verifyToken take trxn_id to name the transaction whose token is resent
     * or checked.
     */
    @FormUrlEncoded
    @POST("v1/exchange/resend-token")
    fun resendToken(@Field("trxn_id") trxn_id: String): Single<Response<EmailRespModel>>

    /**
     * The currency code fills a path segment, so it is URL-encoded, and offset pages through the
     * history.
     */
    @GET("v1/exchange/transferhistory/{currency_code}/{offset}")
    fun getTransferHistory(@Path("currency_code") currency_code: String,
                           @Path("offset") offset: Int): Single<Response<List<TransferHistoryModel>>>

    /**
     * Both symbol and order_id are required; the Kotlin parameter named order is sent as order_id.
     */
    @FormUrlEncoded
    @POST("v1/exchange/cancelorder")
    fun cancelOrder(@Field("symbol") symbol: String,
                    @Field("order_id") order: String): Single<Response<InfoResponse>>


    /**
     * The list_type value picks the endpoint itself, because it is the first segment after
     * v1/exchange; for example, list_type X, type Y and offset 0 give v1/exchange/X/Y/0.
     */
    @GET("v1/exchange/{list_type}/{type}/{offset}")
    fun getOrders(@Path("list_type") listType: String,
                  @Path("type") type: String,
                  @Path("offset") offset: Int): Single<Response<List<Orders>>>


    /**
     * The price is passed as a string, so its formatting, such as the number of decimals, reaches
     * the server exactly as the caller wrote it.
     */
    @GET("v1/exchange/getorderbyprice/{exchangePair}/{price}/{type}")
    fun getOrdersByPrice(@Path("exchangePair") exchangePair: String,
                         @Path("price") price: String,
                         @Path("type") type: String): Single<Response<List<BuyOrdersParentList>>>


    @GET("v1/exchange/depositmethods")
    fun getDepositMethods(): Single<Response<TransactionModel>>


    @GET("v1/exchange/settings/{exchangePair}")
    fun getExchangeSettings(@Path("exchangePair") exchangePair: String): Single<Response<ExchangeFeeModel>>

    @FormUrlEncoded
    @POST("v1/exchange/verify-token")
    fun verifyToken(@Field("token") token: String, @Field("trxn_id") trxnId: String): Single<Response<EmailRespModel>>


    /**
     * As in getOrders, the first segment comes from ordrType, so this one method reaches different
     * order-book endpoints.
     */
    @GET("v1/exchange/{ORDERS}/{exchangePair}/{offset}")
    fun getOrderBook(@Path("ORDERS") ordrType: String,
                     @Path("exchangePair") exchangePair: String,
                     @Path("offset") offset: Int): Single<Response<List<BuyOrdersParentList>>>


    /**
     * The amount is a string, so the caller decides its decimal format before it is posted.
     */
    @FormUrlEncoded
    @POST("v1/exchange/transferwallet")
    fun transferWallet(@Field("amount") amount: String,
                       @Field("type") type: String,
                       @Field("currency_code") currencyCode : String): Single<Response<BalanceTransferModel>>


    @GET("v1/exchange/paypal-config")
    fun getPaypalConfig(): Single<Response<PaypalConfigModel>>


    /**
     * All three values are sent as strings in one form, and the result reuses the e-mail response
     * model.
     */
    @FormUrlEncoded
    @POST("v1/exchange/paymentvalidate")
    fun validatePayment(@Field("payable_amount") payable_amount: String,
                        @Field("quantity") quantity: String,
                        @Field("payable_method") payable_method: String): Single<Response<EmailRespModel>>

    /**
     * The pair is fixed in the path here, unlike getExchangeSettings and getOrdersByPrice, which
     * take it as an argument.
     */
    @GET("v1/exchange/ratedetailswithbalance/ITD_USDC")
    fun getExchangeLanding(): Single<Response<ExchangeLandingModel>>

}
