/*
 * Shows a maintenance notice; OK finishes the screen and moves the whole task to the background,
 * so the app leaves the foreground.
 */
package com.selvotec.android.Activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_server_maintenance.*

class ServerMaintenance : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.selvotec.android.R.layout.activity_server_maintenance)
        btnOK.setOnClickListener {
            finish()
            moveTaskToBack(true)
        }
    }
}
