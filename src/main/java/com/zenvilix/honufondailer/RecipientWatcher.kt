/*
 * Turns the recipient field into a live contact picker. After each edit, it stores the trimmed
 * text in the shared reference and clears the suggestion list. When text is present and contacts
 * permission is granted, it then lists up to five matches from the activity's search. Tapping a
 * match writes its number to both the reference and the field.
 */
package com.zenvilix.honufondailer

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref

class RecipientWatcher internal constructor(private val resolvedTo: Ref.ObjectRef<String>, private val etTo: EditText, private val resultsContainer: LinearLayout, private val activity: MainActivity) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        resolvedTo.element = etTo.text.toString().trim()
        resultsContainer.removeAllViews()
        // Empty input leaves the list cleared and skips the contact search.
        if (resolvedTo.element.isEmpty()) return
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return
        val results: List<Pair<String, String>> = activity.searchContactsByText(resolvedTo.element).take(5)
        for ((contactName, contactNumber) in results) {
            resultsContainer.addView(TextView(activity).apply {
                text = "$contactName  ($contactNumber)"
                textSize = 13f
                setTextColor(Color.WHITE)
                setPadding(activity.dp(3), activity.dp(5), activity.dp(3), activity.dp(5))
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    resolvedTo.element = contactNumber
                    // setText fires afterTextChanged again, which resets the reference to the
                    // trimmed number and searches with it. The removeAllViews below then clears
                    // those new suggestions.
                    etTo.setText(contactNumber)
                    etTo.setSelection(etTo.text.length)
                    resultsContainer.removeAllViews()
                }
            })
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
