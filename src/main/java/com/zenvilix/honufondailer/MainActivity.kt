package com.zenvilix.honufondailer

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

// SKELETON ONLY: open under the MainActivity issue.
class MainActivity : AppCompatActivity() {
    data class SmsMsg(val address: String, val body: String, val date: Long, val type: Int, val read: Boolean)
    data class ThreadRowData(val address: String, val msgs: List<SmsMsg>)

    val dialedNumber = StringBuilder()
    var numberDisplay: TextView? = null
    var currentPage: Page = Page.KEYPAD
    fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    fun cancelClearTimer() {}
    fun updateKeypadSearch() {}
    fun updateSmsBadge() {}
    fun loadSmsMessages() {}
    fun searchContactsByText(text: String): List<Pair<String, String>> = emptyList()

    companion object {
        @JvmStatic
        fun onContactLongClick(activity: MainActivity, id: Long, key: String?, info: ContactInfo, flag: Boolean, flag2: Boolean, view: View): Boolean = false
    }
}
