/*
 * Declares the Retrofit endpoints for trading: bids received, sent and in history, ask-price and
 * bid editing, placing bids, buying, accepting, trade counts and settings, ranked trade lists and
 * keyword statistics. Each method builds its URL by putting its arguments into the path
 * placeholders by name, not by the order of the parameters. Each method returns a cold Observable
 * that makes the request only when subscribed. Wrapping the body in Response means a non-2xx
 * status arrives as a Response value, not as an Rx error, so callers must check the status
 * themselves.
 */
package com.selvotec.android.api

import com.selvotec.android.Fragment.Trade.Fragment_BidSent
import com.selvotec.android.Model.BidEditAskRequest
import com.selvotec.android.Model.BidHistoryModel
import com.selvotec.android.Model.BidReceivedModel
import com.selvotec.android.Model.BidSendModel
import com.selvotec.android.Model.EditAskModel
import com.selvotec.android.Model.HashTagAnalysisModel
import com.selvotec.android.Model.HashtagFilterModel
import com.selvotec.android.Model.PlaceBidModel
import com.selvotec.android.Model.PlaceBidRequest
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.Model.Trade.TopTradeChilds
import com.selvotec.android.Model.Trade.TradeSummaryModel
import com.selvotec.android.Model.TradeFeeModel
import com.selvotec.android.Model.TradeSearchHastag

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface TradeApi {

    /**
     * The Kotlin names do not match the segments: `type` fills {filterby} and `searchquery` fills
     * the last {type}, so getBidReceived(1, 20, "abc") requests v1.1/trade/bidreceived/1/20/abc.
     * Retrofit throws when a path value is null, so both Ints must be non-null at call time.
     */
    @GET("v1.1/trade/bidreceived/{filterby}/{offset}/{type}")
    fun getBidReceived(
            @Path("filterby") type: Int?,
            @Path("offset") offset: Int?,
            @Path("type") searchquery: String
    ): Observable<Response<BidReceivedModel>>

    /**
     * Uses the same mapping as getBidReceived: `type` goes into {filterby} and `searchquery` into
     * {type}, and neither Int may be null when the call is built.
     */
    @GET("v1.1/trade/bidsent/{filterby}/{offset}/{type}")
    fun getBidSent(
            @Path("filterby") type: Int?,
            @Path("offset") offset: Int?,
            @Path("type") searchquery: String
    ): Observable<Response<BidSendModel>>

    /**
     * Segments come in the order filterType, filterSort, offset, search text; `TypeSort` fills
     * {filterSort} and `searchquery` fills the final {type}.
     */
    @GET("v1.1/trade/history/{filterType}/{filterSort}/{offset}/{type}")
    fun getBidHistory(
            @Path("filterType") type: Int?,
            @Path("filterSort") TypeSort: Int?,
            @Path("offset") offset: Int?,
            @Path("type") searchquery: String
    ): Observable<Response<BidHistoryModel>>


    /**
     * Answers with the nested BidReceivedModel.Post type, not the whole received-bids model.
     */
    @GET("v1.1/trade/editaskprice/{post_id}")
    fun getEditAskPrice(
            @Path("post_id") postId: String
    ): Observable<Response<BidReceivedModel.Post>>

    /**
     * The request object is sent as the body, so its fields, not the path, carry the post and the
     * new price.
     */
    @POST("v1.1/trade/updateaskprice")
    fun updateAskPrice(
            @Body priceUpdateRequest: BidEditAskRequest
    ): Observable<Response<EditAskModel>>


    @GET("v1.1/trade/summary")
    fun getTradeSummary(): Observable<Response<List<TradeSummaryModel>>>


    /**
     * Returns every bid on one post as a list of the HighestBid type, not only the highest one.
     */
    @GET("v1.1/trade/bidreceivedonpost/{post_id}")
    fun getBidReceivedOnPost(
            @Path("post_id") postId: String
    ): Observable<Response<List<BidReceivedModel.Post.HighestBid>>>

    /**
     * Answers with the nested BidSendModel.Post type, not the whole sent-bids model.
     */
    @GET("v1.1/trade/editbid/{post_id}")
    fun getEditBid(
            @Path("post_id") postId: String
    ): Observable<Response<BidSendModel.Post>>




    /**
     * The body type is declared inside Fragment_BidSent; both buyNow and acceptBid answer with a
     * PostDetailsModel.
     */
    @POST("v1.1/trade/buynow")
    fun buyNow(
            @Body buyNow: Fragment_BidSent.buyNowRequest
    ): Observable<Response<PostDetailsModel>>


    @POST("v1.1/trade/acceptbid")
    fun acceptBid(
            @Body requestAcceptBid: BidReceivedModel.BidAcceptRequest
    ): Observable<Response<PostDetailsModel>>

    @POST("v1.1/trade/placebid")
    fun placeBid(
            @Body placeBidRequest: PlaceBidRequest
    ): Observable<Response<PlaceBidModel>>

    /**
     * The count category is a free string placed directly in the path.
     */
    @GET("v1.1/trade/trade_count/{type}")
    fun getTradeCount(
            @Path("type") type: String
    ): Observable<Response<BidReceivedModel.Summary>>


    @GET("v1.1/trade/getsetting")
    fun getTradeSettings(): Observable<Response<TradeFeeModel>>

    /* Trade List APIs*/
    @GET("v1.1/trade/keywordlist/{type}/{filterby}/{offset}/{search}")
    fun getKeywordList(
            @Path("type") tradeType: String,
            @Path("filterby") filterBy: String,
            @Path("offset") offset: Int,
            @Path("search") search: String
    ): Observable<Response<HashtagFilterModel>>

    /**
     * The caller's two strings sit directly after trade/ and so select the route;
     * getTradeListRanked extends the same path with limit, offset and rank.
     */
    @GET("v1.1/trade/{type}/{sort}")
    fun getTradeList(
            @Path("type") tradeType: String,
            @Path("sort") sortBy: String
    ): Observable<Response<List<TopTradeChilds>>>

    /**
     * For example ("a", "b", 10, 20, 3) requests v1.1/trade/a/b/10/20/3, which is page data
     * starting at offset 20 with 10 items.
     */
    @GET("v1.1/trade/{type}/{sort}/{limit}/{offset}/{rank}")
    fun getTradeListRanked(
            @Path("type") tradeType: String,
            @Path("sort") sortBy: String,
            @Path("limit") limit: Int,
            @Path("offset") offset: Int,
            @Path("rank") rank: Int
    ): Observable<Response<List<TopTradeChilds>>>

    /* Keyword APIs */
    @GET("v1/keyword/stats/{type}")
    fun getKeywordStats(
            @Path("type") sortBy: String
    ): Observable<Response<List<TopTradeChilds>>>

    /**
     * Paged form of getKeywordStats under the v1 prefix rather than v1.1; `sortBy` fills {type}.
     */
    @GET("v1/keyword/stats/{type}/{limit}/{offset}/{rank}")
    fun getKeywordStatsRanked(
            @Path("type") sortBy: String,
            @Path("limit") limit: Int,
            @Path("offset") offset: Int,
            @Path("rank") rank: Int
    ): Observable<Response<List<TopTradeChilds>>>

    /**
     * Retrofit percent-encodes the path value, so a search term with spaces or '#' stays within
     * this one segment.
     */
    @GET("v1/keyword/buyhashtag/{search}")
    fun getBuyHashtag(
            @Path("search") search: String
    ): Observable<Response<TradeSearchHastag>>

    /**
     * Returns the same TradeSearchHastag type as getBuyHashtag, keyed by a single keyword segment.
     */
    @GET("v1/keyword/getKeyworddetails/{keyword}")
    fun getKeywordDetails(
            @Path("keyword") keyword: String
    ): Observable<Response<TradeSearchHastag>>


    /* APIs for Keyword */
    @GET("v1/keyword/summary")
    fun getKeywordSummary(): Observable<Response<List<TradeSummaryModel>>>

    /**
     * Takes no arguments, so the server picks the scope of the analytics.
     */
    @GET("v1/keyword/viewanalytics")
    fun getKeywordAnalytics(): Observable<Response<HashTagAnalysisModel>>
}
