/*
 * Scans a barcode with the camera and returns its text to the calling activity. onCreate turns off
 * the BottomNavigationActivity pin prompt and onDestroy turns it back on. onResume starts the
 * camera only if permission is already held; otherwise it requests permission, and
 * onRequestPermissionsResult either starts the camera or closes the screen. handleResult returns
 * the decoded text under "getQrcode" with RESULT_OK.
 */
package com.selvotec.android.Fragment.Wallet

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.zxing.Result
import com.selvotec.android.Activity.BottomNavigationActivity

import me.dm7.barcodescanner.zxing.ZXingScannerView

class SimpleScannerActivity : Activity(), ZXingScannerView.ResultHandler {
    private var scannerView: ZXingScannerView? = null
    /**
     * Identifies this screen's permission request, so onRequestPermissionsResult ignores results
     * for other codes.
     */
    private val cameraRequestCode = 12121

    public override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        BottomNavigationActivity.setPinPromptEnabled(false)
        scannerView = ZXingScannerView(this) // Programmatically initialize the scanner view
        setContentView(scannerView) // Set the scanner view as the content view
    }

    override fun onResume() {
        super.onResume()
        // The handler is attached on every resume, so scanning resumes after the screen returns
        // from the background.
        scannerView!!.setResultHandler(this)
        scannerView!!.setAutoFocus(true)
        if (hasCameraPermission())
            scannerView!!.startCamera() // Start camera on resume
    }

    /**
     * Returns true only when camera permission is already granted. Otherwise it sends the request
     * and returns false, so starting the camera waits for onRequestPermissionsResult.
     */
    private fun hasCameraPermission(): Boolean {
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val permissions = ArrayList<String>()
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA)
        }
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), cameraRequestCode)
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == cameraRequestCode) {
            // Permission is checked again rather than read from grantResults, and a refusal
            // finishes the screen with no result set.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                scannerView!!.startCamera() // Start camera
            } else {
                Toast.makeText(applicationContext, "Requires Access to Camara.", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // This pairs with startCamera in onResume, so the camera is released whenever the screen
        // is not in the foreground.
        scannerView!!.stopCamera() // Stop camera on pause
    }

    override fun onDestroy() {
        super.onDestroy()
        BottomNavigationActivity.setPinPromptEnabled(true)
    }

    override fun handleResult(rawResult: Result) {
        // Only the first scan result is returned, because finish closes the scanner right after
        // setResult.
        setResult(RESULT_OK, Intent().putExtra("getQrcode", rawResult.text))
        finish()
    }
}
