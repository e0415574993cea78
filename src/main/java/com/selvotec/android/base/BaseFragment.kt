/*
 * Base class for fragments hosted by BaseActivity. On attach it insists the host is a
 * BaseActivity, keeps it for the progress, toast, snackbar and keyboard helpers, and takes the
 * host as a FragmentNavigator when it implements one. It collects Rx subscriptions through
 * addDisposable and disposes them when the fragment detaches or is destroyed, so network callbacks
 * stop reaching a fragment that is gone. The keyboard is hidden on attach and whenever the
 * fragment is shown or hidden.
 */
package com.selvotec.android.base

import android.content.Context
import androidx.fragment.app.Fragment
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.fragment.FragmentNavigator
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseFragment : Fragment() {
    lateinit var baseActivity: BaseActivity
        /**
         * The JvmName stops the property getter from clashing with the getBaseActivity() function
         * below. onAttach assigns it, and reading it before then throws
         * UninitializedPropertyAccessException.
         */
        @JvmName("baseActivityProperty") get
        internal set

    /**
     * The host activity, under the names some fragments use for it.
     */
    fun baseActivity(): BaseActivity = baseActivity
    fun getBaseActivity(): BaseActivity = baseActivity
    fun hostActivity(): BaseActivity = baseActivity
    val hostActivity: BaseActivity
        get() = baseActivity

    /**
     * This stays null when the host does not implement FragmentNavigator, so callers must check it
     * before use.
     */
    var listener: FragmentNavigator? = null
        private set
    private var disposables = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        AppUtils.hideKeyboard(context)
        if (context !is BaseActivity) {
            throw IllegalArgumentException("Fragment should be shown on BaseActivity only.")
        }
        baseActivity = context
        if (context is FragmentNavigator) {
            this@BaseFragment.listener = context
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        AppUtils.hideKeyboard(context)
    }

    override fun onDetach() {
        super.onDetach()
        clearDisposables()
    }

    /**
     * A disposed CompositeDisposable immediately disposes anything added to it later, so after
     * disposing, a fresh one replaces it and lets the fragment subscribe again, for example after
     * reattaching. When nothing was added, the container is left as it is.
     */
    fun clearDisposables() {
        if (disposables.size() > 0) {
            disposables.dispose()
            disposables.clear()
            disposables = CompositeDisposable()
        }
    }

    /**
     * This clears only this fragment's subscriptions, not the host activity's.
     */
    override fun onDestroy() {
        super.onDestroy()
        clearDisposables()
    }

    /**
     * This calls the host's hideProgress2, while showProgress below calls the host's showProgress.
     */
    open fun hideProgress() {
        baseActivity.hideProgress2()
    }

    fun hideKeyboard() {
        AppUtils.hideKeyboard(baseActivity)
    }

    fun showToast(message: String, duration: Int) {
        if (baseActivity != null) {
            baseActivity.showToastOnUiThread(message, duration)
        }
    }

    fun showSnackbar(s: String?, duration: Int) {
        if (baseActivity != null) {
            baseActivity.showSnackbar(s, duration)
        }
    }

    fun addDisposable(disposable: Disposable?) {
        // A null argument throws here, because of the not-null assertion.
        disposables.add(disposable!!)
    }

    open fun showProgress() {
        baseActivity.showProgress()
    }

    companion object
}
