/*
 * Builds the one Retrofit instance that every service uses, lazily on the first getClient call,
 * and returns the cached instance after that. It wires an OkHttp client with request logging and
 * AuthInterceptor, one-minute connect and read timeouts, an RxJava2 call adapter so services can
 * return Single, and a Gson converter for bodies.
 */
package com.selvotec.android.api

import com.selvotec.android.SelvotecApplication

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private var retrofit: Retrofit? = null

    fun getClient(): Retrofit {
        if (retrofit == null) {
            val client = OkHttpClient.Builder()

            val httpLoggingInterceptor = HttpLoggingInterceptor()
            // BASIC logs only the request and response lines, not headers or bodies. Because it is
            // added before AuthInterceptor, and application interceptors run in the order they
            // were added, it sees each request before the auth headers are attached.
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)

            client.addInterceptor(httpLoggingInterceptor)
            // Receives the application instance, which AuthInterceptor casts to
            // SelvotecApplication on logout.
            client.addInterceptor(AuthInterceptor(SelvotecApplication.getInstance()))
            client.connectTimeout(1, TimeUnit.MINUTES)
            client.readTimeout(1, TimeUnit.MINUTES)
            retrofit = Retrofit.Builder()
                    .client(client.build())
                    .baseUrl(System.getProperty("selvotec.baseUrl", "https://www.service.example/api/"))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
        }
        // The value is non-null here because the branch above assigns it whenever it was null.
        return retrofit!!
    }
}
