/*
 * Shows a list of EmailModel entries, passed in by the launching screen under the "userData"
 * extra, with the title "Send to". The extra is cast to ArrayList<EmailModel> and copied into a
 * new list. That list and this activity are then handed to EmailAdapter.
 */
package com.selvotec.android.Activity.Account

import com.selvotec.android.ViewIds
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Adapter.EmailAdapter
import com.selvotec.android.Model.EmailModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity

class EmailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email)
        setupToolbar()
        configureActionBar()
        title = "Send to"
        // The launching Intent must carry "userData". A missing extra is null, and the non-null
        // cast throws here.
        val rlData = intent.getSerializableExtra("userData") as ArrayList<EmailModel>
        val email_data = rlData.toCollection(ArrayList<EmailModel>())

        findViewById<RecyclerView>(ViewIds.Id.rvEmail)?.layoutManager = LinearLayoutManager(this@EmailActivity)
        findViewById<RecyclerView>(ViewIds.Id.rvEmail).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.Id.rvEmail)!!.isNestedScrollingEnabled = false
        findViewById<RecyclerView>(ViewIds.Id.rvEmail).adapter = EmailAdapter(this@EmailActivity, email_data)

    }
}
