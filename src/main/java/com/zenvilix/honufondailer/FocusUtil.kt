/*
 * Extension helpers that put the cursor in an EditText and raise the soft keyboard when an
 * activity or dialog opens, or hide the keyboard again. The activity and dialog variants set the
 * window to ask for a visible keyboard and then call focusAndShowKeyboard. The dialog variants
 * make that call only once the dialog is shown, and return the dialog for chaining.
 */
package com.zenvilix.honufondailer

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

fun EditText.focusAndShowKeyboard() {
    requestFocus()
    // Showing the keyboard is posted to the view's queue, so it runs after focus has been
    // requested.
    post {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}

fun EditText.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun AlertDialog.focusField(field: EditText): AlertDialog {
    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    // This replaces any show listener already set on the dialog.
    setOnShowListener { field.focusAndShowKeyboard() }
    return this
}

fun Activity.focusFieldOnOpen(field: EditText) {
    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    field.focusAndShowKeyboard()
}

/**
 * Same as the AppCompat version above, for the framework AlertDialog class.
 */
fun android.app.AlertDialog.focusField(field: EditText): android.app.AlertDialog {
    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    setOnShowListener { field.focusAndShowKeyboard() }
    return this
}
