/*
 * Declares the app's HTTP calls as a Retrofit interface, whose implementation Retrofit builds at
 * runtime. Each method pairs a relative path, resolved against the client's base URL, with how its
 * arguments are sent: as path segments, form fields, multipart parts or a serialized body. A
 * request goes out only when the returned Single is subscribed to. The generic body type decides
 * what the converter parses the reply into. Most routes sit under v1; a few use v1.1 or v1.2.
 */
package com.selvotec.android.api;

import com.selvotec.android.Model.AppUpdateModel;
import com.selvotec.android.Model.BaseResponse;
import com.selvotec.android.Model.DeviceRegistrationResponse;
import com.selvotec.android.Model.FTUETaskModel;
import com.selvotec.android.Model.FollowStatusResponse;
import com.selvotec.android.Model.ForgorPasswordModel;
import com.selvotec.android.Model.FtueModel;
import com.selvotec.android.Model.GetUserDetailsModel;
import com.selvotec.android.Model.HashtagAnalytic;
import com.selvotec.android.Model.IDNameResponse;
import com.selvotec.android.Model.InAppNotificationModel;
import com.selvotec.android.Model.InfoResponse;
import com.selvotec.android.Model.InviteAndEarnModel;
import com.selvotec.android.Model.KeywordDetailsModel;
import com.selvotec.android.Model.LoginResponse;
import com.selvotec.android.Model.MarketPlace;
import com.selvotec.android.Model.NewsFeedComments;
import com.selvotec.android.Model.NewsFeedLikeModel;
import com.selvotec.android.Model.PhoneContactModel;
import com.selvotec.android.Model.PinPostRequest;
import com.selvotec.android.Model.PostDetailsModel;
import com.selvotec.android.Model.PostListResponse;
import com.selvotec.android.Model.PostOwner;
import com.selvotec.android.Model.PostTradesModel;
import com.selvotec.android.Model.ReportPostReasons;
import com.selvotec.android.Model.TPINModel;
import com.selvotec.android.Model.TrendingPostResponse;
import com.selvotec.android.Model.UserDataModel;
import com.selvotec.android.Model.UserListResponse;
import com.selvotec.android.Model.ValidatePostModel;
import com.selvotec.android.Model.VerifyOTP;
import com.selvotec.android.Model.api_requests.LoginRQ;
import com.selvotec.android.Model.api_requests.ResetPasswordDTO;
import com.selvotec.android.Model.keywordListModel;
import com.selvotec.android.Model.keywordPinModel;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * Retrofit endpoint definitions; each call returns a Single wrapping the raw Response, so
 * callers read HTTP status and body themselves.
 */
public interface ApiService {


    /**
     * Takes no arguments; the reply body is parsed straight into the nested DataBean type rather
     * than into GetUserDetailsModel itself.
     */
    @GET("v1/profile/get-user-detail")
    Single<Response<GetUserDetailsModel.DataBean>> getUserDetails();

    /**
     * Sends a Google People API ListConnectionsResponse as the request body; a null argument makes
     * Retrofit throw IllegalArgumentException before any request is made.
     */
    @POST("v1/contacts/send")
    Single<Response<InfoResponse>> sendContacts(@Body com.google.api.services.people.v1.model.ListConnectionsResponse languageTranslateRQ);

    /**
     * The nested FollowRequest is serialized as the body, and the reply is parsed into the outer
     * FollowStatusResponse type.
     */
    @POST("v1/keyword/follow")
    Single<Response<FollowStatusResponse>> followKeyword(@Body FollowStatusResponse.FollowRequest rQ);

    @POST("v1/contacts/send_phone_contacts")
    Single<Response<InfoResponse>> sendPhoneContacts(@Body PhoneContactModel contactRQ);

    /**
     * The body type is PinPostRequest even though the route pins a keyword; the reply parses into
     * keywordPinModel.
     */
    @POST("v1/keyword/pin")
    Single<Response<keywordPinModel>> pinKeyword(@Body PinPostRequest rQ);

    /**
     * A rejected login still arrives as a value with an error status, not as a Single error,
     * because the type wraps the whole Response; only network failures error the Single.
     */
    @POST("v1/user/login")
    Single<Response<LoginResponse>> login(@Body LoginRQ rQ);

    @POST("v1/user/forgot-password/reset")
    Single<Response<InfoResponse>> resetPassword(@Body ResetPasswordDTO rQ);

    /**
     * countryId fills the {country_id} segment, so getStates(5) requests v1/user/get/states/5; a
     * null Integer makes Retrofit throw IllegalArgumentException.
     */
    @GET("v1/user/get/states/{country_id}")
    Single<Response<List<IDNameResponse>>> getStates(@Path("country_id") Integer countryId);

    /**
     * Both values become segments in order, so level 2 and offset 0 request
     * v1/account/referral/userlist/2/0; neither may be null.
     */
    @GET("v1/account/referral/userlist/{level}/{offset}")
    Single<Response<List<UserDataModel>>> getReferralUsers(@Path("level") Integer level, @Path("offset") Integer offset);

    /**
     * The search text is a URL-encoded path segment, not a query parameter, so it cannot be null.
     */
    @GET("v1/user/follow-list/{offset}/{query}")
    Single<Response<List<UserDataModel>>> getFollowList(@Path("offset") Integer offset, @Path("query") String query);

    @POST("v1/user/forgot-password")
    @FormUrlEncoded
    Single<Response<ForgorPasswordModel>> forgotPassword(@Field("email") String rQ);

    /**
     * offset is a primitive int here, so unlike the Integer path values it can never be null.
     */
    @GET("v1/post/ownerslist/{post_id}/{offset}")
    Single<Response<List<PostOwner>>> getPostOwners(@Path("post_id") String postId, @Path("offset") int offSet);

    /**
     * option is sent as its decimal text, and a null otherReports is dropped from the form.
     */
    @POST("v1/post/postreport")
    @FormUrlEncoded
    Single<Response<InfoResponse>> reportPost(@Field("post_id") String postId,
                                  @Field("option") int option,
                                  @Field("other_report") String otherReports);

    /**
     * flag is sent as decimal text, so 1 becomes flag=1 in the form body.
     */
    @POST("v1/account/mute")
    @FormUrlEncoded
    Single<Response<InfoResponse>> muteUnMuteUser(@Field("target_user_id") String targetUserId,
                                      @Field("flag") int flag);

    /**
     * followStatus is boxed; if it is null, the follow_status field is omitted rather than sent
     * empty.
     */
    @POST("v1/user/request")
    @FormUrlEncoded
    Single<Response<InfoResponse>> requestFollow(@Field("ouser_id") String ouserId,
                                     @Field("follow_status") Integer followStatus);

    /**
     * Uses the v1.1 route; limit 10 and offset 20 put .../10/20/... between type and search.
     */
    @GET("v1.1/search/posts/{type}/{limit}/{offset}/{search}")
    Single<Response<TrendingPostResponse>> searchPosts(@Path("type") String type,
                                           @Path("limit") Integer limit,
                                           @Path("offset") Integer offset,
                                           @Path("search") String searchText);

    @POST("v1/user/verify-account")
    @FormUrlEncoded
    Single<Response<VerifyOTP>> verifyAccount(@Field("otp") String otp,
                                  @Field("email") String email);

    /**
     * parentCommentId is a path segment too, so it must be non-null like the others, or Retrofit
     * rejects the call.
     */
    @GET("v1/post/getcomments/{post_id}/{parent_comment_id}/{offset}")
    Single<Response<List<NewsFeedComments>>> getComments(@Path("post_id") String postId, @Path("parent_comment_id") String parentCommentId, @Path("offset") Integer offset);

    /**
     * isShare is typed as a String, so the caller picks the exact text sent.
     */
    @POST("v1/post/like")
    @FormUrlEncoded
    Single<Response<NewsFeedLikeModel>> likePost(@Field("post_id") String postId,
                                     @Field("is_share") String isShare,
                                     @Field("other_user_id") String otherUserId);

    /**
     * Any null argument among the five is left out of the form; commentId, for example, is then
     * simply absent.
     */
    @POST("v1/post/comments")
    @FormUrlEncoded
    Single<Response<NewsFeedComments>> addCommentDetailed(@Field("post_id") String postId, @Field("comments") String comments, @Field("parent_comment_id") String parentCommentId, @Field("type") String type, @Field("comment_id") String commentId);

    @POST("v1/post/share")
    @FormUrlEncoded
    Single<Response<NewsFeedLikeModel>> sharePost(@FieldMap HashMap<String, String> map);

    /**
     * Declared with Map rather than HashMap, so any map implementation works; the null rules match
     * sharePost.
     */
    @POST("v1/user/device-register")
    @FormUrlEncoded
    Single<Response<DeviceRegistrationResponse>> registerDevice(@FieldMap Map<String, String> map);

    /**
     * Each RequestBody becomes a part named by its annotation, sent in parameter order. The
     * unnamed last argument must be a MultipartBody.Part carrying its own name and file, and null
     * parts are skipped.
     */
    @POST("v1/profile/update-user-detail")
    @Multipart
    Single<Response<GetUserDetailsModel.DataBean>> updateUserDetails(
            @Part("user_id") RequestBody userId,
            @Part("email") RequestBody email,
            @Part("first_name") RequestBody firstName,
            @Part("last_name") RequestBody lastName,
            @Part("description") RequestBody description,
            @Part("hobbies") RequestBody hobbies,
            @Part("gender") RequestBody gender,
            @Part("handle") RequestBody handle,
            @Part("mobile_number") RequestBody mobileNumber,
            @Part("dob") RequestBody dob,
            @Part("country") RequestBody country,
            @Part("state") RequestBody state,
            @Part("city") RequestBody city,
            @Part("pincode") RequestBody pincode,
            @Part MultipartBody.Part part);

    /**
     * Returns the same IDNameResponse list type as getStates and getCities.
     */
    @GET("v1/user/get/countries")
    Single<Response<List<IDNameResponse>>> getCountries();

    @GET("v1/user/get/cities/{state_id}")
    Single<Response<List<IDNameResponse>>> getCities(@Path("state_id") Integer stateId);

    /**
     * Takes the same offset and query segments as getFollowList, but the reply is one
     * keywordListModel object rather than a list.
     */
    @GET("v1/keyword/getkeyword/{offset}/{query}")
    Single<Response<keywordListModel>> getKeywords(@Path("offset") Integer offset, @Path("query") String query);

    @GET("v1/keyword/getKeyworddetails/{hastagName}")
    Single<Response<KeywordDetailsModel>> getKeywordDetails(@Path("hastagName") String hasTagName);

    /**
     * Same arguments and reply type as getPostOwners, but on the keyword route.
     */
    @GET("v1/keyword/ownerslist/{post_id}/{offset}")
    Single<Response<List<PostOwner>>> getKeywordOwners(@Path("post_id") String postId, @Path("offset") int offset);

    /**
     * postType and offset are both path segments; the reply is a list of PostDetailsModel.
     */
    @GET("v1/post/home-timeline/{postType}/{offset}")
    Single<Response<List<PostDetailsModel>>> getHomeTimeline(@Path("postType") String postType, @Path("offset") Integer offset);

    @POST("v1/user/forgot-password/verify")
    @FormUrlEncoded
    Single<Response<InfoResponse>> verifyForgotPassword(@Field("otp") String otp, @Field("email") String email);

    @POST("v1/tpin/reset_tpin")
    @FormUrlEncoded
    Single<Response<InfoResponse>> resetTpin(@Field("token") String token, @Field("new_tpin") String newTpin, @Field("confirm_tpin") String confirmTpin);


    /**
     * The field names sent come entirely from the caller's map keys.
     */
    @POST("v1/user/register")
    @FormUrlEncoded
    Single<Response<InfoResponse>> registerUser(@FieldMap Map<String, String> options);

    /**
     * Multipart like updateUserDetails; the order of the annotations has no effect. A null file
     * part means no file part is sent.
     */
    @Multipart
    @POST("v1/post/create")
    Single<Response<InfoResponse>> createPost(@Part("user_id") RequestBody userId,
                                  @Part("email") RequestBody email,
                                  @Part("post_id") RequestBody post_id,
                                  @Part("gender") RequestBody gender,
                                  @Part("handle") RequestBody handler,
                                  @Part("type") RequestBody type,
                                  @Part("keyword") RequestBody keyword,
                                  @Part("caption") RequestBody caption,
                                  @Part("ask_price") RequestBody askPrice,
                                  @Part("comment_status") RequestBody commentStatus,
                                  @Part("latitude") RequestBody latitude,
                                  @Part("longitude") RequestBody longitude,
                                  @Part("limit_exhausted_chrgs") RequestBody exhaustedCharges,
                                  @Part("is_tradable") RequestBody tradable,
                                  @Part MultipartBody.Part part);

    /**
     * This is not a retrofit2 Response, so a non-2xx reply reaches the subscriber as an
     * HttpException error instead of as a value.
     */
    @GET("v1/tpin/forgot_tpin")
    Single<BaseResponse<InfoResponse>> getForgotTpin();


    /**
     * Pages by offset, but the reply is a single InAppNotificationModel object.
     */
    @GET("v1/notification/list/{offset}")
    Single<Response<InAppNotificationModel>> getNotifications(@Path("offset") Integer offset);

    /**
     * Search on the v1 route; the query segment must be non-null.
     */
    @GET("v1/search/peoples/{offset}/{query}")
    Single<Response<UserListResponse>> searchPeople(@Path("offset") Integer offset,
                                        @Path("query") String query);

    /**
     * The parameter is named tpin, but it is sent in the form under the name token.
     */
    @POST("v1/tpin/verify_forgot_tpin")
    @FormUrlEncoded
    Single<Response<TPINModel>> verifyForgotTpin(@Field("token") String tpin);

    /**
     * bookmark_status is an int, so it is sent as decimal text.
     */
    @POST("v1/post/bookmark")
    @FormUrlEncoded
    Single<Response<InfoResponse>> bookmarkPost(@Field("post_id") String post_id,
                                    @Field("bookmark_status") int bookmark_status);

    /**
     * Takes the same postType and offset segments as getHomeTimeline, but the items are parsed
     * into PostTradesModel.
     */
    @GET("v1/post/timelinetrade/{postType}/{offset}")
    Single<Response<List<PostTradesModel>>> getTimelineTrades(@Path("postType") String postType, @Path("offset") Integer offset);

    @POST("v1/user/resend-code")
    @FormUrlEncoded
    Single<Response<InfoResponse>> resendCode(
            @Field("email") String email,
            @Field("type") String type);

    /**
     * Posts three fields to a different route than addCommentDetailed but returns the same
     * NewsFeedComments type.
     */
    @POST("v1/post/addcomment")
    @FormUrlEncoded
    Single<Response<NewsFeedComments>> addComment(@Field("post_id") String postId, @Field("comments") String comments, @Field("parent_comment_id") String parentCommentId);

    @POST("v1/user/follow")
    @FormUrlEncoded
    Single<Response<FollowStatusResponse>> followUser(@FieldMap Map<String, String> map);

    /**
     * A GET on the same path that reportPost POSTs to; it fetches ReportPostReasons.
     */
    @GET("v1/post/postreport")
    Single<Response<ReportPostReasons>> getReportReasons();

    /**
     * Deletion is a GET with the id in the path, so no body is sent.
     */
    @GET("v1/post/deletepost/{post_id}")
    Single<Response<InfoResponse>> deletePost(@Path("post_id") String postId);

    /**
     * hide_status is an int and is sent as decimal text.
     */
    @POST("v1/post/hide")
    @FormUrlEncoded
    Single<Response<InfoResponse>> hidePost(@Field("target_user_id") String targetUserId, @Field("hide_status") int hide_status);


    @GET("v1/keyword/getkeywordpost/{hastagName}/{offset}")
    Single<Response<PostListResponse>> getKeywordPosts(@Path("hastagName") String hastagName, @Path("offset") Integer offset);

    @POST("v1/tpin/set_tpin_new")
    @FormUrlEncoded
    Single<Response<InfoResponse>> setTpin(@Field("tpin") String tpin, @Field("confirm_tpin") String confirmTpin);

    /**
     * A POST with no parameters, so Retrofit sends an empty request body.
     */
    @POST("v1/notification/markallread")
    Single<Response<InfoResponse>> markAllNotificationsRead();

    /**
     * The search term is the only path value and must be non-null.
     */
    @GET("v1/post/mentionlist/{search}")
    Single<Response<List<UserDataModel>>> getMentionList(@Path("search") String search);

    @GET("v1/keyword/getfollowinghashtag/{user_id}/{offset}")
    Single<Response<keywordListModel>> getFollowingHashtags(@Path("user_id") String userId, @Path("offset") Integer offset);

    /**
     * Another parameterless POST, sent with an empty body.
     */
    @POST("v1/chat/readchat")
    Single<Response<InfoResponse>> markChatRead();

    @GET("v1/post/getvalidate/{postType}")
    Single<Response<ValidatePostModel>> getPostValidation(@Path("postType") String postType);

    @GET("v1/post/like-list/{post_id}/{offset}")
    Single<Response<List<UserDataModel>>> getPostLikes(@Path("post_id") String postId, @Path("offset") Integer offset);

    /**
     * The v1.1 and v1.2 showcards routes share a path but parse into different models: FtueModel
     * here, FTUETaskModel in getFtueShowcardsV2.
     */
    @GET("v1.1/ftue/showcards")
    Single<Response<FtueModel>> getFtueShowcards();

    @GET("v1/keyword/analytics/{keyword}")
    Single<Response<HashtagAnalytic>> getHashtagAnalytics(@Path("keyword") String keyword);

    @GET("v1/post/sharepostuserlist/{post_id}/{offset}")
    Single<Response<List<UserDataModel>>> getShareUsers(@Path("post_id") String post_id, @Path("offset") Integer offset);

    @GET("v1.2/ftue/showcards")
    Single<Response<FTUETaskModel>> getFtueShowcardsV2();

    @GET("v1.1/ftue/skipftue")
    Single<Response<InfoResponse>> skipFtue();

    @GET("v1.1/ftue/videoaction")
    Single<Response<InfoResponse>> videoAction();

    /**
     * The number in the path is fixed in the annotation and is not supplied by the caller.
     */
    @GET("v1/forceupdate/25")
    Single<Response<AppUpdateModel>> getAppUpdate();

    @GET("v1/account/referral/earning")
    Single<Response<InviteAndEarnModel>> getReferralEarning();

    /**
     * A parameterless POST whose empty-body reply is parsed into MarketPlace.
     */
    @POST("v1.1/trade/marketplace")
    Single<Response<MarketPlace>> getMarketplace();

}
