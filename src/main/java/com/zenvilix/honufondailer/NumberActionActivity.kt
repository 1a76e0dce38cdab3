/*
 * Shows an action sheet for one phone number passed in the intent's "number" extra, with the
 * optional "name" extra as its header, and closes at once if the number is blank. The whole screen
 * is built in code as a scrollable column of buttons. A background request to the remote API, sent
 * with the bearer token saved in shared preferences, fetches the number's list type, and the
 * buttons are then relabelled or disabled to match. Whitelist, blacklist and remove requests each
 * fetch the status again when they succeed, so the buttons follow the server's state. The sheet
 * also saves the number to the device contacts and places calls, falling back to the dialer.
 */
package com.zenvilix.honufondailer

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProviderOperation
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.telecom.TelecomManager
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * State flows one way: onCreate fills apiToken, number and name before any view exists. A worker
 * thread writes currentType, and the main thread reads it through runOnUiThread.
 */
class NumberActionActivity : AppCompatActivity() {

    private val API_BASE = "https://api.dialer.example"
    /**
     * An empty token means not logged in: fetchNumberStatus and apiCall both stop before starting
     * a thread.
     */
    private var apiToken = ""
    private var number   = ""
    private var name: String? = null
    /**
     * Null means the server reported the number on neither list. Otherwise it holds a type code
     * such as "AW" or "DB".
     */
    private var currentType: String? = null

    /**
     * Converts dp to pixels with truncation, e.g. at density 2.625, dp(20) = 52.5, which becomes
     * 52.
     */
    private fun dp(v: Int)  = (v * resources.displayMetrics.density).toInt()
    private fun pctH(f: Float) = (resources.displayMetrics.heightPixels * f).toInt()
    private fun pctW(f: Float) = (resources.displayMetrics.widthPixels  * f).toInt()

    /**
     * These are assigned only in buildUI, so buildUI must run before fetchNumberStatus or
     * updateUIForStatus touch them.
     */
    private lateinit var statusText: TextView
    private lateinit var whitelistBtn: Button
    private lateinit var blacklistBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, so buildUI hands the scroll view to
        // applySystemBarInsets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        apiToken = getSharedPreferences("zenvilix", MODE_PRIVATE).getString("token", "") ?: ""
        number = intent.getStringExtra("number") ?: ""
        name   = intent.getStringExtra("name")
        // Returning here skips buildUI, so the lateinit views are never read on this path.
        if (number.isBlank()) { finish(); return }
        buildUI()
        // This must follow buildUI, because both its success and failure paths write to
        // statusText.
        fetchNumberStatus()
    }

    private fun buildUI() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            setBackgroundColor(0xFF1A1A2E.toInt())
            setPadding(0, dp(20), 0, dp(20))
        }

        // Header — number always shown; name shown above if known
        if (name != null) {
            root.addView(TextView(this).apply {
                text = name
                textSize = 26f
                setTextColor(0xFFFFFFFF.toInt())
                gravity  = Gravity.CENTER
                setPadding(dp(13), dp(7), dp(13), dp(1))
            })
        }
        root.addView(TextView(this).apply {
            text     = number
            textSize = if (name != null) 16f else 26f  // slightly smaller when name is above
            setTextColor(if (name != null) 0xFF8888AA.toInt() else 0xFFFFFFFF.toInt())
            gravity  = Gravity.CENTER
            setPadding(dp(13), 0, dp(13), dp(11))
        })
        // The placeholder text stays until the status request answers, fails, or is skipped for
        // lack of a token.
        statusText = TextView(this).apply {
            text = "Checking status..."
            textSize = 14f
            setTextColor(0xFF8888AA.toInt())
            gravity = Gravity.CENTER
            setPadding(dp(13), 0, dp(13), dp(8))
        }
        root.addView(statusText)

        root.addView(divider())

        // Call
        root.addView(actionButton("📞   Call", 0xFF2ECC71.toInt()) {
            // The sheet closes after the tap even when makeCall does nothing because the cleaned
            // number was empty.
            makeCall(number); finish()
        })

        // Message
        root.addView(actionButton("💬   Send Message", 0xFF2980B9.toInt()) {
            // The raw, uncleaned number goes into the smsto URI.
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")))
        })

        root.addView(divider())

        // Add / Edit contact
        val addLabel = if (name != null) "✏️   Edit Contact" else "👤   Add to Contacts"
        // The label depends only on whether a name was passed in. saveContact makes the same test
        // before looking the contact up.
        root.addView(actionButton(addLabel, 0xFF2A2A4A.toInt()) {
            showAddEditDialog()
        })

        // Whitelist
        whitelistBtn = actionButton("✅   Add to Whitelist", 0xFF2A2A4A.toInt()) {
            // "AW" is the code typeLabel shows as Whitelisted. Refetching the status on a 2xx
            // reply makes updateUIForStatus disable this button.
            apiCall("POST", "/add?number=${URLEncoder.encode(number, "UTF-8")}&type=AW") {
                toast("Added to whitelist")
                fetchNumberStatus()
            }
        }
        root.addView(whitelistBtn)

        root.addView(divider())

        // Blacklist
        blacklistBtn = actionButton("🚫   Blacklist this Number", 0xFF2A1A1A.toInt()) { confirmBlacklist() }
        root.addView(blacklistBtn)

        root.addView(divider())

        // Cancel
        root.addView(actionButton("✕   Cancel", 0xFF1A1A2E.toInt()) { finish() })

        // ScrollView lets the content scroll on short/landscape screens
        val scrollView = ScrollView(this).apply {
            setBackgroundColor(0xFF1A1A2E.toInt())
            addView(root)
        }
        applySystemBarInsets(scrollView)
        setContentView(scrollView)
    }

    /** The blacklist button's action, again once a removal shows the number unlisted. */
    private fun confirmBlacklist() {
        // The dialog asks before sending type "DB". Nothing is sent if the user cancels.
        AlertDialog.Builder(this)
            .setTitle("Blacklist $number?")
            .setMessage("This number will be blocked from ever reaching you.")
            .setPositiveButton("Blacklist") { _, _ ->
                apiCall("POST", "/add?number=${URLEncoder.encode(number, "UTF-8")}&type=DB") {
                    toast("Number blacklisted")
                    fetchNumberStatus()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun fetchNumberStatus() {
        // Without a token, no request is made, and the buttons keep the labels buildUI gave them.
        if (apiToken.isEmpty()) { statusText.text = "Not logged in"; return }
        thread {
            try {
                // The number is URL-encoded, e.g. "+1 555" becomes "%2B1+555", so a plus sign
                // survives in the query.
                val conn = (URL("$API_BASE/number_status?number=${URLEncoder.encode(number, "UTF-8")}")
                    .openConnection() as HttpURLConnection).apply {
                    setRequestProperty("Authorization", "Bearer $apiToken")
                    connect()
                }
                // HttpURLConnection throws when reading the body of a 4xx or 5xx reply, so server
                // errors also end in "Status unavailable". The connection is closed either way.
                val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                val json = JSONObject(body)
                // A missing or false "exists" gives null. If "exists" is true but "type" is
                // absent, optString yields an empty string, which matches neither list below.
                currentType = if (json.optBoolean("exists", false)) json.optString("type") else null
                // currentType was set on this worker thread, and the views are changed only on the
                // main thread.
                runOnUiThread { updateUIForStatus() }
            } catch (e: Exception) {
                runOnUiThread { statusText.text = "Status unavailable" }
            }
        }
    }

    private fun updateUIForStatus() {
        // Codes outside both lists, such as "DU", "DW" or "DC", leave the whitelist button enabled
        // and the blacklist button in its plain state.
        val isWhitelisted = currentType in listOf("AW","AC","AR","AF","W","C","F")
        val isBlacklisted = currentType in listOf("DB","B")

        // For example, "DB" shows "Status: DB — Blacklisted".
        statusText.text = if (currentType == null)
            "Not in whitelist or blacklist"
        else
            "Status: $currentType — ${typeLabel(currentType!!)}"

        // Whitelist button — disabled if already whitelisted
        whitelistBtn.isEnabled = !isWhitelisted
        // The disabled button is also dimmed to 40% opacity.
        whitelistBtn.alpha = if (isWhitelisted) 0.4f else 1f
        whitelistBtn.text = if (isWhitelisted) "✅   Already Whitelisted ($currentType)" else "✅   Add to Whitelist"

        // Blacklist button — toggle to Remove if already blacklisted
        if (isBlacklisted) {
            blacklistBtn.text = "🚫   Remove from Blacklist"
            blacklistBtn.setBackgroundColor(0xFF3A1A1A.toInt())
            // setOnClickListener replaces the listener that actionButton installed, so each
            // refresh leaves exactly one action on the button.
            blacklistBtn.setOnClickListener {
                AlertDialog.Builder(this)
                    .setTitle("Remove from blacklist?")
                    .setMessage("$number will no longer be blocked.")
                    .setPositiveButton("Remove") { _, _ ->
                        apiCall("DELETE", "/remove?number=${URLEncoder.encode(number, "UTF-8")}") {
                            toast("Removed from blacklist")
                            fetchNumberStatus()
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        } else {
            // The label, colour and listener are all reset, because an earlier refresh may have
            // turned this button into "Remove".
            blacklistBtn.text = "🚫   Blacklist this Number"
            blacklistBtn.setBackgroundColor(0xFF2A1A1A.toInt())
            blacklistBtn.setOnClickListener { confirmBlacklist() }
        }
    }

    private fun showAddEditDialog() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(13), dp(20), dp(7))
        }
        // The name field is prefilled with the passed name, or left empty when there is none.
        val nameInput   = EditText(this).apply { hint = "Full name"; textSize = 16f;
            setText(name ?: "") }
        val numberInput = EditText(this).apply { hint = "Phone number"; textSize = 16f;
            setText(number); inputType = android.text.InputType.TYPE_CLASS_PHONE }
        layout.addView(nameInput)
        layout.addView(numberInput)

        val dialog = AlertDialog.Builder(this)
            .setTitle(if (name != null) "Edit Contact" else "Add Contact")
            .setView(layout)
            .setPositiveButton("Save") { _, _ ->
                val n = nameInput.text.toString().trim()
                // Everything except digits and "+" is stripped, e.g. "(555) 010-9999" becomes
                // "5550109999".
                val ph = numberInput.text.toString().replace(Regex("[^0-9+]"), "")
                // If either field is blank after cleaning, the dialog closes without saving or any
                // message.
                if (n.isNotBlank() && ph.isNotBlank()) saveContact(n, ph)
            }
            .setNegativeButton("Cancel", null)
            .show()
        dialog.focusField(nameInput)
    }

    /**
     * Updates the name and number rows of the contact that the sheet was opened for, or, with no
     * such contact, inserts a new raw contact plus its name and phone rows as one batch. Any
     * failure, such as a missing contacts permission, is reported in a toast.
     */
    private fun saveContact(name: String, number: String) {
        try {
            // The named contact's id and the id of its row for the opened number.
            val found = if (this.name == null) null else contentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(this.number)),
                arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DATA_ID), null, null, null
            )?.use { c -> if (c.moveToFirst()) c.getString(0) to c.getString(1) else null }
            // The lookup uses this.number, the number the sheet was opened with, not the edited
            // value passed in. Only the first matching row is used.
            if (found != null) {
                // Both updates run in one batch. The name row is selected by contact id and name
                // MIME type, and the phone row by its own data id.
                contentResolver.applyBatch(ContactsContract.AUTHORITY, arrayListOf(
                    ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection("${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
                            arrayOf(found.first, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                        .build(),
                    ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(found.second))
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                        .build()
                ))
                toast("Contact saved: $name")
                return
            }
            // When no contact was found, the insert path runs, including when a name was passed
            // but the lookup matched nothing.
            val ops = arrayListOf<ContentProviderOperation>()
            // This must stay at index 0, because the two data rows below refer back to the raw
            // contact id it produces.
            ops.add(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build()
            )
            // The back reference 0 takes RAW_CONTACT_ID from the result of the first operation in
            // this batch.
            ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                    .build()
            )
            ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build()
            )
            // The three inserts are sent together in a single applyBatch call.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            toast("Contact saved: $name")
        } catch (e: Exception) {
            // An exception without a message shows as "Failed to save: null".
            toast("Failed to save: ${e.message}")
        }
    }

    private fun makeCall(number: String) {
        // Only digits, "+", "*" and "#" are kept, e.g. "+1 (555) 010-9999" becomes "+15550109999".
        val cleaned = number.replace(Regex("[^0-9+*#]"), "")
        if (cleaned.isBlank()) return
        try {
            val tm = getSystemService(TELECOM_SERVICE) as TelecomManager
            // placeCall throws SecurityException when the app lacks the call permission, which
            // sends control to the catch below.
            tm.placeCall(Uri.parse("tel:$cleaned"), null)
        } catch (e: SecurityException) {
            // Without the call permission the number opens in the dialer, which needs none.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$cleaned")))
        }
    }

    /**
     * The request runs on a new thread, and onSuccess runs on the main thread only for a 2xx
     * status. Callers use onSuccess to show a toast and refetch the status.
     */
    private fun apiCall(method: String, endpoint: String, onSuccess: () -> Unit) {
        if (apiToken.isEmpty()) { toast("Not logged in"); return }
        thread {
            try {
                // The endpoint already carries its encoded query string, so it is appended to the
                // base as is.
                val conn = (URL("$API_BASE$endpoint").openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    setRequestProperty("Authorization", "Bearer $apiToken")
                    connect()
                }
                // Only the status code is read, never the body, and the connection is closed even
                // if reading the code throws.
                val code = try { conn.responseCode } finally { conn.disconnect() }
                runOnUiThread {
                    // For example, 204 runs onSuccess, while 401 shows "API error 401".
                    if (code in 200..299) onSuccess()
                    else toast("API error $code")
                }
            } catch (e: Exception) {
                // Connection failures and exceptions from reading the status code both end here,
                // on the main thread.
                runOnUiThread { toast("Network error: ${e.message}") }
            }
        }
    }

    /**
     * The line is one pixel tall, not one dp, with dp(1) margins above and below.
     */
    private fun divider() = View(this).apply {
        setBackgroundColor(0xFF2A2A4A.toInt())
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
            .also { it.setMargins(0, dp(1), 0, dp(1)) }
    }

    /**
     * Callers on worker threads reach this only through runOnUiThread.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * Unknown codes are shown as they are, e.g. "XY" displays as "XY".
     */
    private fun typeLabel(type: String) = when (type) {
        "AW" -> "Whitelisted"
        "AC" -> "Contact"
        "AR" -> "Recent (expires in 5 days)"
        "AF" -> "System / Function"
        "DB" -> "Blacklisted"
        "DU" -> "Unknown / Denied"
        "DW" -> "Blocked Whitelist"
        "DC" -> "Blocked Contact"
        "W"  -> "Whitelisted"
        "C"  -> "Contact"
        "F"  -> "System"
        "B"  -> "Blacklisted"
        else -> type
    }
}

/** A full-width action button with a white label on [bgColor]: the number sheet's and the in-call screen's. */
internal fun Activity.actionButton(label: String, bgColor: Int, onClick: () -> Unit): Button {
    // This is a local copy, because an extension on Activity cannot call the activity's private
    // dp.
    fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    return Button(this).apply {
        text = label
        textSize = 16f
        setBackgroundColor(bgColor)
        setTextColor(0xFFFFFFFF.toInt())
        // Labels sit at the start edge, vertically centred.
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setPadding(dp(20), dp(9), dp(20), dp(9))
        // Later calls to setOnClickListener on the returned button, as updateUIForStatus makes,
        // replace this handler.
        setOnClickListener { onClick() }
    }
}
