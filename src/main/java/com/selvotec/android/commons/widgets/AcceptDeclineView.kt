/*
 * A compound view with accept and decline cards; tapping one sends a follow-request answer for
 * otherUserId through the API service and passes the result to onResponseListener. Each tap builds
 * an Rx chain that runs on the io scheduler and delivers on the main thread. Its subscribe and
 * finish hooks swap the cards for a progress bar and back again.
 */
package com.selvotec.android.commons.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.gson.annotations.SerializedName
import com.selvotec.android.R
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AcceptDeclineView(context: Context, attributeSet: AttributeSet) :
    LinearLayoutCompat(context, attributeSet) {
    private val acceptCard: ViewGroup
    private val declineCard: ViewGroup
    private val progressBar: ProgressBar

    /**
     * Must be set before either card is tapped, because the click handler reads it and a lateinit
     * read before assignment throws.
     */
    lateinit var otherUserId: String
    /**
     * Optional; when it is null the response is dropped once the progress bar is hidden.
     */
    var onResponseListener: ((response: BaseResponse<InfoResponse>, otherUserId: String, action: ResponseAction) -> Unit)? =
        null

    init {
        val view: View = View.inflate(context, R.layout.widget_accept_decline, this)
        acceptCard = view.findViewById(R.id.cardAccept)
        declineCard = view.findViewById(R.id.cardDecline)
        progressBar = view.findViewById(R.id.pbAcceptDecline)

        acceptCard.setOnClickListener {
            sendResponse(ResponseAction.ACCEPT)
        }

        declineCard.setOnClickListener {
            sendResponse(ResponseAction.DECLINE)
        }
    }

    private fun sendResponse(action: ResponseAction) {
        val followRequestObservable = ApiUtils.getApiService(context)
            .requestFollow(
                otherUserId,
                action.code
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress() }
            .doOnError { hideProgress() }
            .doOnSuccess { hideProgress() }

        subscribeWithResponse(followRequestObservable) {
            onResponseListener?.invoke(it, otherUserId, action)
        }
    }

    private fun hideProgress() {
        progressBar.visibility = View.INVISIBLE
        acceptCard.visibility = View.VISIBLE
        declineCard.visibility = View.VISIBLE
    }

    /**
     * Using INVISIBLE rather than GONE keeps the view's size steady while the request runs.
     */
    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
        acceptCard.visibility = View.INVISIBLE
        declineCard.visibility = View.INVISIBLE
    }

    /**
     * The request sends code, 1 or 2; the Gson names only matter where the enum itself is
     * serialized.
     */
    enum class ResponseAction(val code: Int) {
        @SerializedName("1")
        ACCEPT(1),

        @SerializedName("2")
        DECLINE(2)
    }
}
