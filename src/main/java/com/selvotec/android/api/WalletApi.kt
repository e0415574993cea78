/*
 * Declares the Retrofit endpoints for the wallet: contacts, balances, transfers and their
 * confirmation, payment requests, transaction history and TPIN verification. Request data reaches
 * the server in three ways: form fields, typed request objects, or raw Gson JsonObject bodies
 * whose keys the caller assembles. Paged lists take an offset in the path. As in the other
 * service, every call is a cold Observable of Response, so HTTP failures surface as status codes
 * to inspect and not as stream errors.
 */
package com.selvotec.android.api

import com.google.gson.JsonObject
import com.selvotec.android.Model.CheckBalanceResponse
import com.selvotec.android.Model.Contact
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.PPTransferHistoryModel
import com.selvotec.android.Model.SendITDResponse
import com.selvotec.android.Model.WalletAddressModel
import com.selvotec.android.Model.WalletDetailsResponse
import com.selvotec.android.Model.WalletRequest
import com.selvotec.android.Model.WalletSummaryResponse
import com.selvotec.android.Model.WalletTransactionAuthModel
import com.selvotec.android.Model.WalletTransactionRequest
import com.selvotec.android.Model.api_requests.ContactDTO

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface WalletApi {

    @FormUrlEncoded
    @POST("v1/wallet/editcontact")
    fun editContact(
            @Field("id") id: String,
            @Field("note") note: String
    ): Observable<Response<InfoResponse>>

    @GET("v1/wallet/get_walletaddress")
    fun getWalletAddress(): Observable<Response<WalletAddressModel>>

    @GET("v1/wallet/get_activity_credits")
    fun getActivityCredits(): Observable<Response<WalletSummaryResponse>>

    /**
     * The currency code is a single path segment, so each currency needs its own call.
     */
    @GET("v1/wallet/checkbalance/{currency_code}")
    fun checkBalance(
            @Path("currency_code") currencyCode: String
    ): Observable<Response<CheckBalanceResponse>>

    /**
     * A JsonObject body is not checked at compile time, so the caller must build exactly the keys
     * the endpoint expects.
     */
    @POST("v1/wallet/senditd")
    fun sendItd(
            @Body sendItdRequest: JsonObject
    ): Observable<Response<SendITDResponse>>

    /**
     * A list read done as a POST, so that its filters travel in the JSON body.
     */
    @POST("v1/wallet/requestlist")
    fun getRequestList(@Body jsonObject: JsonObject): Observable<Response<List<WalletRequest>>>

    @POST("v1/wallet/deletecontact")
    fun deleteContact(@Body contact: JsonObject): Observable<Response<InfoResponse>>

    /**
     * Both paging and search ride in the path; the search text is percent-encoded into one
     * segment.
     */
    @GET("v1/wallet/getcontactlist/{offset}/{search}")
    fun getContactList(
            @Path("offset") offset: Int,
            @Path("search") search: String
    ): Observable<Response<List<Contact>>>

    /**
     * Lives under v1/tpin, not v1/wallet, though it shares this service.
     */
    @POST("v1/tpin/verify_tpin")
    fun verifyTpin(
            @Body payload: JsonObject
    ): Observable<Response<InfoResponse>>

    /**
     * The names are crossed: `type` fills {transactionID} and `currency` fills {type}.
     */
    @GET("v1/wallet/gettxndetails/{transactionID}/{type}")
    fun getTransactionDetails(
            @Path("transactionID") type: String,
            @Path("type") currency: String
    ): Observable<Response<WalletTransactionAuthModel.Transaction>>

    @POST("v1/wallet/transactionslist")
    fun getTransactionsList(
            @Body request: WalletTransactionRequest
    ): Observable<Response<WalletTransactionAuthModel>>

    /**
     * Shares both the body and the response type with sendItd.
     */
    @POST("v1/wallet/senditd_confirm")
    fun sendItdConfirm(
            @Body sendItdRequest: JsonObject
    ): Observable<Response<SendITDResponse>>


    @POST("v1/wallet/requestitd")
    fun requestItd(
            @Body requestItdRequest: JsonObject
    ): Observable<Response<InfoResponse>>

    /**
     * Uses the same untyped body style as requestItd, for acting on an existing request.
     */
    @POST("v1/wallet/action_requestitd")
    fun actionRequestItd(
            @Body actionRequestItdRequest: JsonObject
    ): Observable<Response<InfoResponse>>



    /**
     * One of the few wallet calls with a typed body; ContactDTO defines the JSON fields.
     */
    @POST("v1/wallet/addcontact")
    fun addContact(
            @Body addContactRequest: ContactDTO
    ): Observable<Response<InfoResponse>>

    @GET("v1/wallet/get_contact_details/{type}/{query}")
    fun getContactDetails(
            @Path("type") type: String,
            @Path("query") query: String
    ): Observable<Response<WalletDetailsResponse>>

    /**
     * The currency is fixed as USDC in the path; only the offset varies.
     */
    @GET("v1/wallet/history/USDC/{offset}")
    fun getUsdcHistory(
            @Path("offset") offset: Int
    ): Observable<Response<List<PPTransferHistoryModel>>>

}
