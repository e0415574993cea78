/*
 * Fetches the bonus-task showcard data once when the screen is created and shows it. The request
 * runs on the io scheduler, with a progress indicator shown on subscribe and hidden on success or
 * on error. Its result is then handed to showTasks on the main thread. showTasks fills the two
 * balance texts, binds the task list to a BonusTaskAdapter and shows how many tasks are done.
 */
package com.selvotec.android.Activity

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.selvotec.android.Adapter.BonusTaskAdapter
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.FTUETaskModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_bonus_task.*
import java.net.HttpURLConnection

class BonusTaskActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bonus_task)
        setupToolbar()
        title = "Bonus tasks"
        getDecorRoot()
    }

    private fun getDecorRoot() {
        val call = ApiUtils.getApiService(baseContext).getFtueShowcardsV2()

        // Registered with addDisposable so the subscription is held alongside the activity's other
        // subscriptions.
        addDisposable(call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doAfterSuccess { hideProgress() }
                .doOnError { hideProgress() }
                .subscribeWithResponse { showTasks(it) })

    }

    private fun showTasks(response: BaseResponse<FTUETaskModel>) {
        // Any errCode other than 200 shows a snackbar and closes the screen. A null data field
        // does nothing, and an empty banner list shows the snackbar but keeps the screen open.
        if (response.errCode == HttpURLConnection.HTTP_OK) {

            response.data?.let {
                if (!it.banners.isEmpty()) {
                    txt_available.text = it.balance.available
                    txt_claimed.text = it.balance.claimed

                    val bonusTasks = it.banners
                    rv_bonus_task?.layoutManager = LinearLayoutManager(this)
                    rv_bonus_task.setHasFixedSize(true)
                    rv_bonus_task!!.isNestedScrollingEnabled = false

                    rv_bonus_task.adapter = BonusTaskAdapter(this, bonusTasks)

                    // Counts the finished tasks for the progress label: three banners with two
                    // marked done give "2/3".
                    var taskCount = 0
                    for (task in bonusTasks) {
                        if (task.done) {
                            taskCount++
                        }
                    }
                    val progresstaskVal = "$taskCount/${bonusTasks.size}"

                    txt_task_cnt.text = progresstaskVal


                } else
                    showIndefiniteSnackbar("Something went wrong. Please try again later.")
            }

        } else {
            showIndefiniteSnackbar("Something went wrong. Please try again later.")
            finish()
        }
    }
}
