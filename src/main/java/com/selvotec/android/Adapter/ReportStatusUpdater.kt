/*
 * Stores the integer it receives as the held model's reportStatus, changing that instance in
 * place.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.Model.PostDetailsModel

class ReportStatusUpdater(private val model: PostDetailsModel): (Int)->Unit{
    override fun invoke(reportStatus: Int) {
        model.reportStatus =  reportStatus
    }
}
