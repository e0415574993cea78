package com.selvotec.android

import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.LoginResponse
import com.selvotec.android.Model.api_requests.LoginRQ
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import java.io.IOException

/** How a server call's outcome becomes the BaseResponse that every screen reads. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    @Test
    fun refusalKeepsHttpCodeAndServerMessage_failureIsNoInternet() {
        // connect() sets the device's ANDROID_ID and drops the cached Retrofit client before this
        // test makes its first call.
        TestApp.connect()
        var refused: BaseResponse<LoginResponse>? = null
        ApiUtils.getApiService().login(LoginRQ("ann@example.com", "wrong-password", "", "device"))
            .subscribeWithResponse { refused = it }
        // The refusal reaches the callback only through the main looper, so the looper has to run
        // until the callback has fired.
        TestApp.idleUntil { refused != null }
        assertEquals(400, refused!!.errCode)
        assertEquals("Invalid email or password", refused!!.errMsg)

        var failed: BaseResponse<LoginResponse>? = null
        Single.error<Response<LoginResponse>>(IOException("offline")).subscribeWithResponse { failed = it }
        // This is checked without running the looper, so subscribeWithResponse must deliver a
        // failed Single on the subscribing thread.
        assertEquals(BaseResponse.NO_INTERNET, failed!!.errCode)
    }
}
