/*
 * Declares the account, profile, post-list and user-list endpoints as a Retrofit interface.
 * ApiUtils builds its implementation on the single Retrofit instance that RetrofitClient keeps, so
 * every call carries the headers AuthInterceptor adds and has its body parsed by Gson. Each method
 * returns a Single that makes the request only when it is subscribed. Because the payload is
 * wrapped in Response, the Single emits for any HTTP status, so callers must check isSuccessful,
 * and only failures such as network or parsing errors reach onError. Path parameters are matched
 * by name, not by their position in the argument list.
 */
package com.selvotec.android.api

import com.google.gson.JsonObject
import com.selvotec.android.Activity.Account.CurrencyPreferenceActivity
import com.selvotec.android.Activity.NewsFeed.NotificationPreferenceActivity
import com.selvotec.android.Model.AccountDetails
import com.selvotec.android.Model.ActivityLogResponse
import com.selvotec.android.Model.ChangePasswordModel
import com.selvotec.android.Model.EmailRespModel
import com.selvotec.android.Model.FollowStatusResponse
import com.selvotec.android.Model.GetAccountDeactivation
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.Model.PostListResponse
import com.selvotec.android.Model.PostTradesModel
import com.selvotec.android.Model.UserListResponse
import com.selvotec.android.Model.keywordAccountModel
import com.selvotec.android.utils.PostType

import io.reactivex.Single

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface AccountServices {


    /**
     * The list items are parsed into a type nested in the currency preference screen, so moving or
     * renaming that class changes what this call deserializes into.
     */
    @GET("v1/account/currencylist")
    fun getCurrencyList(): Single<Response<List<CurrencyPreferenceActivity.CurrencyResponse>>>


    /**
     * The logout body is a free-form JsonObject, so its keys are chosen by the caller and not
     * checked by this interface.
     */
    @POST("v1/user/logout")
    fun logout(@Body body: JsonObject): Single<Response<InfoResponse>>

    @POST("v1/account/changepassword")
    fun changePassword(@Body body: ChangePasswordModel.ChangePasswordRequest): Single<Response<ChangePasswordModel>>


    @FormUrlEncoded
    @POST("v1/account/askpricesetting")
    fun setAskPriceSetting(@Field("amount") amount: Double?): Single<Response<InfoResponse>>


    @FormUrlEncoded
    @POST("v1/account/commentsetting")
    fun setCommentSetting(@Field("flag") flag: Int?): Single<Response<InfoResponse>>

    /**
     * The segment takes either a handle or a user id, and Retrofit URL-encodes it, so a value
     * containing a slash still stays one segment.
     */
    @GET("v1.1/account/accountdetails/{handleOrUserId}")
    fun getAccountDetails(@Path("handleOrUserId") handleOrUserId: String): Single<Response<AccountDetails>>

    @FormUrlEncoded
    @POST("v1/account/activateaccount")
    fun activateAccount(@Field("email") email: String,
                        @Field("flag") flag: Int): Single<Response<InfoResponse>>

    /**
     * A null reason_id is left out of the form, while other is always sent, even when it is empty.
     */
    @FormUrlEncoded
    @POST("v1/account/deactivateaccount")
    fun deactivateAccount(@Field("email") email: String,
                          @Field("flag") flag: Int,
                          @Field("reason_id") reason_id: Int?,
                          @Field("other") other: String): Single<Response<InfoResponse>>

    /**
     * The enum type is written into the form through its toString, because Gson's converter
     * factory supplies no string converter, so renaming its constants changes the value the server
     * receives.
     */
    @FormUrlEncoded
    @POST("v1/account/notificationsetting")
    fun setNotificationSetting(@Field("flag") flag: String, @Field("type") type: NotificationPreferenceActivity.PreferenceType): Single<Response<InfoResponse>>


    /**
     * For example, user 42 with offset 20 gives v1/account/postlist/42/{type}/20, where the type
     * segment is the PostType's toString; this form takes no sort and needs a non-null offset.
     */
    @GET("v1/account/postlist/{target_user_id}/{type}/{offset}")
    fun getPostList(@Path("target_user_id") userId: String,
                    @Path("type") type: PostType,
                    @Path("offset") offset: Int): Single<Response<keywordAccountModel>>


    /**
     * The arguments are declared as sort then offset, while the template has offset before sort;
     * Retrofit substitutes by name, so the URL follows the template order. Retrofit rejects a null
     * path value, so offset must be set when this is called.
     */
    @GET("v1.1/account/accountpostlist/{target_user_id}/{type}/{subType}/{offset}/{sort}")
    fun getAccountPostList(@Path("target_user_id") userId: String,
                           @Path("type") type: PostType,
                           @Path("subType") subType: PostType,
                           @Path("sort") sort: String,
                           @Path("offset") offset: Int?): Single<Response<PostListResponse>>

    /**
     * This is the same URL as the sort-only getPostList overload below; as with
     * getAccountPostList, the argument order does not matter because sort and offset are placed by
     * name.
     */
    @GET("v1/account/postlist/{target_user_id}/{type}/{offset}/{sort}")
    fun getSortedPostList(@Path("target_user_id") userId: String,
                          @Path("type") type: PostType,
                          @Path("sort") sort: String,
                          @Path("offset") offset: Int?): Single<Response<PostListResponse>>

    /**
     * Blocking a user returns the follow-status model, and a null flag leaves the flag field out
     * of the form.
     */
    @FormUrlEncoded
    @POST("v1/account/blockuser")
    fun blockUser(@Field("target_user_id") userId: String, @Field("flag") flag: Int?): Single<Response<FollowStatusResponse>>


    /**
     * The form field named to carries the address passed as mail_id.
     */
    @FormUrlEncoded
    @POST("v1/account/referral/email")
    fun sendReferralEmail(@Field("to") mail_id: String, @Field("link") link: String): Single<Response<EmailRespModel>>

    /**
     * Here type is a plain string rather than a PostType, so whatever string the caller passes
     * becomes the path segment unchanged apart from URL encoding.
     */
    @GET("v1.1/account/accounttrade/{target_user_id}/{type}/{offset}")
    fun getAccountTrades(@Path("target_user_id") userId: String, @Path("type") type: String, @Path("offset") offset: Int?): Single<Response<List<PostTradesModel>>>


    /**
     * Unlike the Int offsets of the post lists, offset is a string here. The search text fills a
     * whole path segment, so it is URL-encoded there rather than sent as a query parameter.
     */
    @GET("v1/user/followers/{target_user_id}/{offset}/{search}")
    fun getFollowers(@Path("target_user_id") userId: String,
                     @Path("offset") offset: String,
                     @Path("search") search: String): Single<Response<UserListResponse>>


    @Multipart
    @POST("v1/account/requestverification")
    fun requestVerification(@Part("hash_tags") jsonBody: RequestBody,
                            @Part camera: MultipartBody.Part,
                            @Part passport: MultipartBody.Part,
                            @Part selfie: MultipartBody.Part,
    ): Single<Response<InfoResponse>>


    @GET("v1/account/deactivationreasons")
    fun getDeactivationReasons(): Single<Response<List<GetAccountDeactivation>>>

    @FormUrlEncoded
    @POST("v1/account/privateaccount")
    fun setPrivateAccount(@Field("flag") flag: Int?): Single<Response<InfoResponse>>


    /**
     * This uses the same AccountDetails model as getAccountDetails, but calls the count endpoint,
     * and its path value is likewise either a handle or a user id.
     */
    @GET("v1.1/account/accountcount/{handleOrUserId}")
    fun getAccountCount(@Path("handleOrUserId") userHandle: String): Single<Response<AccountDetails>>


    @GET("v1/account/activitylogs/{type}/{offset}")
    fun getActivityLogs(@Path("type") type: String, @Path("offset") offset: Int?): Single<Response<ActivityLogResponse>>


    @GET("v1/user/following/{target_user_id}/{offset}/{search}")
    fun getFollowing(@Path("target_user_id") userId: String, @Path("offset") offset: String, @Path("search") search: String): Single<Response<UserListResponse>>

    /**
     * The DELETE request has no body; the user whose image is deleted is not named in the URL.
     */
    @DELETE("v1/profile/deleteimage")
    fun deleteProfileImage(): Single<Response<InfoResponse>>


    @GET("v1/account/bookmarkpostlist/{offset}")
    fun getBookmarkPosts(@Path("offset") offset: Int?): Single<Response<PostListResponse>>


    /**
     * Like the other user lists, this is paged by a string offset, but it takes no target user or
     * search segment.
     */
    @GET("v1/user/requestedlist/{offset}")
    fun getRequestedList(
        @Path("offset") offset: String): Single<Response<UserListResponse>>


    @GET("v1/user/searchsuggestedpeoples/{target_user_id}/{offset}/{search}")
    fun getSuggestedPeople(@Path("target_user_id") userId: String, @Path("offset") offset: String, @Path("search") search: String): Single<Response<UserListResponse>>


    @GET("v1/account/mutelist/{offset}")
    fun getMuteList(@Path("offset") offset: String): Single<Response<UserListResponse>>

    @GET("v1/account/blockuserlist/{offset}")
    fun getBlockedUsers(@Path("offset") offset: String): Single<Response<UserListResponse>>

    @FormUrlEncoded
    @POST("v1/account/updatecurrencytype")
    fun updateCurrencyType(@Field("currency_type") currency_type: String): Single<Response<InfoResponse>>

    /**
     * The post id fills the last path segment and is URL-encoded like the other path values.
     */
    @GET("v1/account/postdetails/{post_id}")
    fun getPostDetails(@Path("post_id") postId: String): Single<Response<PostDetailsModel>>

    // getPostList in the forms ProfilePostFragment calls: it takes the subType form only when its
    // subType is set.

    @GET("v1.1/account/accountpostlist/{target_user_id}/{type}/{subType}/{offset}/{sort}")
    fun getPostList(@Path("target_user_id") userId: String,
                    @Path("type") type: PostType,
                    @Path("subType") subType: PostType?,
                    @Path("sort") sort: String,
                    @Path("offset") offset: Int?): Single<Response<PostListResponse>>

    /**
     * This is the sort-only form of getPostList, which hits the same URL as getSortedPostList and
     * is used when no subType is set.
     */
    @GET("v1/account/postlist/{target_user_id}/{type}/{offset}/{sort}")
    fun getPostList(@Path("target_user_id") userId: String,
                    @Path("type") type: PostType,
                    @Path("sort") sort: String,
                    @Path("offset") offset: Int?): Single<Response<PostListResponse>>

    /**
     * This is the same endpoint as getAccountTrades, but type may be null here. Retrofit rejects a
     * null path value when the request is built, which reaches the Single as an error.
     */
    @GET("v1.1/account/accounttrade/{target_user_id}/{type}/{offset}")
    fun getUserPosts(@Path("target_user_id") userId: String, @Path("type") type: String?, @Path("offset") offset: Int?): Single<Response<List<PostTradesModel>>>
}
