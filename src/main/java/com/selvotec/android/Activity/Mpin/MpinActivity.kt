package com.selvotec.android.Activity.Mpin

import android.os.Bundle
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Fragment.changepin.ChangeMpinFragment
import com.selvotec.android.Fragment.changepin.SetNewPinFragment
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity

/**
 * Host for the wallet PIN screens. Callers pass no extras: without a PIN yet (isTpinSet false)
 * the first PIN is set, which then moves on to the follow gate or the main screen; with a PIN
 * already set, as from Settings, the PIN is changed.
 */
class MpinActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mpin_host)
        setupToolbar()

        // Only on a fresh start. After recreation the restored fragment stays as it was.
        if (savedInstanceState == null) {
            // Read once, at first creation. The title and the fragment both follow this value.
            val isTpinSet = AppPreferences.getBoolean2(this, "isTpinSet")
            title = getString(if (isTpinSet) R.string.change_wallet_pin else R.string.set_wallet_pin)
            val fragment = if (isTpinSet) {
                configureActionBar()
                ChangeMpinFragment()
            } else {
                // Only the first-PIN path passes the id of the container it sits in, as the
                // "fragment_container" argument.
                SetNewPinFragment().apply {
                    arguments = Bundle().apply {
                        putInt("fragment_container", R.id.mpin_container)
                    }
                }
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.mpin_container, fragment)
                .commit()
        }
    }
}
