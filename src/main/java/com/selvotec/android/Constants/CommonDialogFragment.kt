/*
 * Builds a reusable dialog from one template: the positive and negative labels, the description
 * and an optional extra layout all come from the Bundle that newInstance fills. onCreateView reads
 * those arguments once, hides any part whose value is missing, and wires the two labels to
 * callbacks held in fields. The callbacks are read at click time, so they can be set before or
 * after the dialog is shown. The custom view initializer runs inside onCreateView, so it must be
 * set before the view is created.
 */
package com.selvotec.android.Constants

import com.selvotec.android.ViewIds
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.selvotec.android.R

class CommonDialogFragment : DialogFragment() {

    companion object Factory {
        /**
         * A null label hides its button. resView 0 means no extra layout, and 0 is also what
         * getInt returns when the key is absent.
         */
        fun newInstance(
            positive: String? = null,
            negative: String? = null,
            resView: Int = 0,
            description: String? = null
        ): CommonDialogFragment {
            val fragment = CommonDialogFragment()
            val args = Bundle().apply {
                putInt("ARG_RES_VIEW", resView)
                putString("ARG_NEGATIVE", negative)
                putString("ARG_POSITIVE", positive)
                putString("ARG_DESCRIPTION", description)

            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Assigned only in onCreateView, so calling clearCustomViewPadding before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var parentView: View
    /**
     * Stays null when resView is 0, and that null is what the initializer receives.
     */
    private var customView: View? = null
    private var positiveCallback: (() -> Unit)? = null
    private var negativeCallback: (() -> Unit)? = null
    private var customViewInitializer: ((View?) -> Unit)? = null

    fun getPositiveCallback(): (() -> Unit)? {
        return positiveCallback
    }

    fun setPositiveCallback(value: (() -> Unit)?) {
        positiveCallback = value
    }

    fun getNegativeCallback(): (() -> Unit)? {
        return negativeCallback
    }

    fun setNegativeCallback(value: (() -> Unit)?) {
        negativeCallback = value
    }

    fun setCustomViewInitializer(initializer: ((View?) -> Unit)?) {
        customViewInitializer = initializer
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needs the fragment to be shown as a dialog: the !! on dialog and window throws if either
        // is null.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        parentView = inflater.inflate(R.layout.template_commondialog, container, false)
        // With no arguments none of these steps run, so the template keeps its inflated labels and
        // visibility and no click listeners are attached.
        arguments?.let {
            val res = it.getInt("ARG_RES_VIEW")

            if (res != 0) {
                val layoutInflater = LayoutInflater.from(context)
                // The container is passed only for layout params (attachToRoot false), so the view
                // is added to it explicitly on the next line.
                customView = layoutInflater.inflate(res, parentView.findViewById(ViewIds.customViewContainer), false)
                parentView.findViewById<RelativeLayout>(ViewIds.customViewContainer).addView(customView)
            }

            val positive = it.getString("ARG_POSITIVE")
            if (positive == null) {
                parentView.findViewById<TextView>(ViewIds.txtPositive).visibility = View.GONE
                // Either branch hides the separator, so it shows only when both buttons are
                // present.
                parentView.findViewById<View>(ViewIds.view_seperator).visibility = View.GONE
            } else {
                parentView.findViewById<TextView>(ViewIds.txtPositive).text = positive
            }

            val negative = it.getString("ARG_NEGATIVE")
            if (negative == null) {
                parentView.findViewById<TextView>(ViewIds.txtNegative).visibility = View.GONE
                parentView.findViewById<View>(ViewIds.view_seperator).visibility = View.GONE
            } else {
                parentView.findViewById<TextView>(ViewIds.txtNegative).text = negative
            }

            // Blank descriptions are hidden; the shown text keeps its original whitespace
            val description = it.getString("ARG_DESCRIPTION")
            if (description != null && description.trim().isNotEmpty()) {
                parentView.findViewById<TextView>(ViewIds.tvDescription).visibility = View.VISIBLE
                parentView.findViewById<TextView>(ViewIds.tvDescription).text = description
            } else {
                parentView.findViewById<TextView>(ViewIds.tvDescription).visibility = View.GONE
            }

            // Only the negative button dismisses the dialog; the positive callback must close it
            // itself if needed.
            parentView.findViewById<TextView>(ViewIds.txtPositive).setOnClickListener {
                positiveCallback?.invoke()
            }

            parentView.findViewById<TextView>(ViewIds.txtNegative).setOnClickListener {
                negativeCallback?.invoke()
                dismiss()
            }
            // Runs after the custom view is attached, for example to fill its fields. It receives
            // null when no resView was given.
            customViewInitializer?.invoke(customView)
        }
        return parentView
    }

    fun clearCustomViewPadding() {
        parentView.findViewById<RelativeLayout>(ViewIds.customViewContainer).setPadding(0, 0, 0, 0)
    }
}
