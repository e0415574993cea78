/*
 * Declares the chat endpoints as a Retrofit interface: listing chats with a search, resolving a
 * chat id for a user, paging messages, sending a message, and emailing, blocking or clearing a
 * chat. As with the other services, each call returns a Single of the raw Response, so HTTP errors
 * arrive as unsuccessful responses rather than as Rx errors.
 */
package com.selvotec.android.api

import com.google.gson.JsonObject
import com.selvotec.android.Model.ChatMessage
import com.selvotec.android.Model.GetChatID
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.UserDataModel

import io.reactivex.Single

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ChatServices {

    /**
     * The search text fills a whole path segment, so it is URL-encoded into the path rather than
     * sent as a query parameter.
     */
    @GET("v1/chat/getchats/{offset}/{search}")
    fun getChats(@Path("offset") offset: Int,
                 @Path("search") search: String): Single<Response<List<UserDataModel>>>

    @POST("v1/chat/emailchat")
    fun emailChat(@Body body: JsonObject): Single<Response<InfoResponse>>

    @POST("v1/chat/message")
    fun sendMessage(@Body body: ChatMessage.Message): Single<Response<InfoResponse>>


    @GET("v1/chat/getchatid/{target_user_id}")
    fun getChatId(@Path("target_user_id") userId: String): Single<Response<GetChatID>>

    /**
     * Messages are paged by both an offset and an explicit limit, unlike the chat list, which
     * takes only an offset.
     */
    @GET("v1/chat/getmessages/{chat_id}/{offset}/{limit}")
    fun getMessages(@Path("chat_id") chatId: String,
                    @Path("offset") offset: Int,
                    @Path("limit") limit: Int): Single<Response<ChatMessage>>

    /**
     * Blocking, clearing and emailing a chat all take a free-form JsonObject, so the caller builds
     * the keys each one needs.
     */
    @POST("v1/chat/blockuser")
    fun blockChatUser(@Body body: JsonObject): Single<Response<InfoResponse>>


    @POST("v1/chat/clearchat")
    fun clearChat(@Body body: JsonObject): Single<Response<InfoResponse>>
}
