package com.selvotec.android.utils

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.selvotec.android.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {


    private var listener: ((date: String) -> Unit)? = null

    private var dateField : EditText ?= null

    public fun setOnDateSelected(listener: ((date: String) -> Unit)?) {
        this.listener = listener
    }
    public fun setDateField(dateField : EditText?){
        this.dateField= dateField

    }



    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Start the picker at the date currently in the date field
        val c = Calendar.getInstance()

        // The field must hold text in yyyy-MM-dd form; otherwise the picker opens on today's date.
        var formatter = SimpleDateFormat("yyyy-MM-dd")
        try {
            c.setTime(formatter.parse(dateField?.text.toString()))
        } catch (e: ParseException) {
        }

        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // Create a new instance of DatePickerDialog and return it
        return DatePickerDialog(activity!!, R.style.MyAppTheme,this, year, month, day)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // The picker's month is zero-based, so one is added; March 5 2024 becomes "2024-03-05".
        listener?.invoke("%4d-%02d-%02d".format(year, month+1, dayOfMonth))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
