package com.zenvilix.honufondailer

import android.Manifest
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.provider.Telephony
import android.telecom.TelecomManager
import android.text.InputType
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.viewpager2.widget.ViewPager2
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * The launcher screen: Messages (only while this app holds the SMS role), Keypad, Recents,
 * Contacts and Settings as swipeable pages, with a tab row to jump between them.
 */
class MainActivity : AppCompatActivity() {
    /** One SMS or MMS message; type is the SMS type / MMS box (1 = received, 2 = sent). */
    data class SmsMsg(val threadId: Long, val address: String, val body: String, val date: Long, val type: Int, val read: Boolean)
    /** One conversation; msgs are newest first. */
    data class ThreadRowData(val threadId: Long, val address: String, val msgs: List<SmsMsg>) {
        /** The thread holds a received message that is not read yet. */
        val hasUnread get() = msgs.any { it.type == Telephony.Sms.MESSAGE_TYPE_INBOX && !it.read }
    }

    val dialedNumber = StringBuilder()
    var numberDisplay: TextView? = null
    var currentPage: Page = Page.KEYPAD
    fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private val scope = MainScope()
    private val handler = Handler(Looper.getMainLooper())
    private val clearNumber = Runnable {
        dialedNumber.clear()
        numberDisplay?.text = ""
        updateKeypadSearch()
    }
    private lateinit var pages: List<Page>
    private lateinit var pager: ViewPager2
    private lateinit var pagerAdapter: PagerAdapter
    private val tabLabels = HashMap<Page, TextView>()
    private val keypadMatches by lazy { vertical() }
    private val smsList by lazy { vertical() }
    private val recentsList by lazy { vertical() }
    private val contactsList by lazy { vertical() }
    private val sipStatus by lazy { label("", 14f, DIM) }
    private val tokenStatus by lazy { label("", 14f, DIM) }
    private val toneTitles = HashMap<SipAlerts.Kind, TextView>()
    private var smsCache: List<SmsMsg> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val smsEnabled = getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_SMS) == true ||
            Telephony.Sms.getDefaultSmsPackage(this) == packageName
        pages = Page.visible(smsEnabled)
        // One view per page, built once; the pager moves it into whichever holder shows the page.
        val pageViews = pages.associateWith { buildPage(it) }
        pagerAdapter = PagerAdapter(pages) { pageViews.getValue(it) }
        pager = ViewPager2(this).apply {
            adapter = pagerAdapter
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) = showPage(pagerAdapter.pageAt(position))
            })
        }
        val tabRow = LinearLayout(this).apply { setBackgroundColor(0xFF2A2A4A.toInt()) }
        pages.forEach { tabRow.addView(tab(it), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
            addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(tabRow)
        }
        applySystemBarInsets(root)
        setContentView(root)
        pager.setCurrentItem(pagerAdapter.startPosition(Page.KEYPAD), false)
        fillFromDial(intent)

        // Only changes: a call that ended before this screen opened clears no number.
        scope.launch { HonuCallService.callState.drop(1).collect(CallEndCollector(this@MainActivity)) }
        scope.launch { SmsDeliverReceiver.lastMessageAt.collect(SmsArrivalCollector(this@MainActivity)) }
        scope.launch { SipEngine.regState.collect { updateSipStatus(it) } }
        requestPermissionsAndRole()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        fillFromDial(intent)
    }

    override fun onResume() {
        super.onResume()
        TokenSync.trySync(this)
        tokenStatus.text = tokenText()
        SettingsSync.refresh(this)
        CallStatus.load(this)
        CallStatus.refresh(this) { refreshRecentCalls() }
        CrashReporter.uploadPending(this)
        updateSmsBadge()
        showPage(currentPage)
    }

    override fun onDestroy() {
        scope.cancel()
        cancelClearTimer()
        super.onDestroy()
    }

    private fun requestPermissionsAndRole() {
        val missing = listOf(
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.POST_NOTIFICATIONS,
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), REQ_PERMISSIONS)
        val rm = getSystemService(RoleManager::class.java) ?: return
        if (rm.isRoleAvailable(RoleManager.ROLE_DIALER) && !rm.isRoleHeld(RoleManager.ROLE_DIALER)) {
            startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_DIALER), REQ_ROLE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.none { it == PackageManager.PERMISSION_GRANTED }) return
        // The observers ListSync registered without the permissions are replaced by a fresh start;
        // the contacts sync goes first so its re-render runs (start's own overlapping sync is dropped).
        ListSync.stop(this)
        ListSync.syncContacts(this) { showPage(currentPage) }
        ListSync.start(this)
    }

    /** Marks the tab, refreshes the page's content and clears the page's notifications. */
    private fun showPage(page: Page) {
        currentPage = page
        tabLabels.forEach { (p, tv) -> tv.setTextColor(if (p == page) GREEN else DIM) }
        when (page) {
            Page.SMS -> { NotificationHelper.clearMessageNotifications(this); loadSmsMessages() }
            Page.RECENTS -> { NotificationHelper.clearMissedCallNotifications(this); refreshRecentCalls() }
            Page.CONTACTS -> renderContacts()
            else -> {}
        }
    }

    private fun tab(page: Page) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(0, dp(6), 0, dp(6))
        addView(label(page.icon, 20f, WHITE).apply { gravity = Gravity.CENTER })
        addView(label(page.label, 11f, DIM).apply { gravity = Gravity.CENTER; tabLabels[page] = this })
        setOnClickListener {
            // Moves within the current repetition of the page loop.
            val cur = pager.currentItem
            pager.currentItem = cur - pages.indexOf(pagerAdapter.pageAt(cur)) + pages.indexOf(page)
        }
    }

    private fun buildPage(page: Page): View = when (page) {
        Page.SMS -> column(button("✎   New message", 0xFF2980B9.toInt()) { showComposeNewDialog() }, scroll(smsList))
        Page.KEYPAD -> buildKeypad()
        Page.RECENTS -> column(scroll(recentsList))
        Page.CONTACTS -> column(scroll(contactsList))
        Page.SETTINGS -> column(scroll(buildSettings()))
    }

    // ───────────── Messages ─────────────

    fun loadSmsMessages() {
        thread {
            buildSmsCache()
            val rows = filterSmsCache().map { it to lookupContactInfo(this, it.address) }
            runOnUiThread { renderThreads(rows) }
        }
    }

    /** Every SMS and MMS, newest first; empty without READ_SMS. */
    private fun buildSmsCache() {
        val out = ArrayList<SmsMsg>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            contentResolver.query(
                Uri.parse("content://sms"), arrayOf("address", "body", "date", "type", "read", "thread_id"),
                null, null, "date DESC",
            )?.use { c ->
                while (c.moveToNext()) {
                    out.add(SmsMsg(c.getLong(5), c.getString(0) ?: "", c.getString(1) ?: "", c.getLong(2), c.getInt(3), c.getInt(4) != 0))
                }
            }
            val mmsAddresses = readAllMmsThreadAddresses(this)
            readMmsMessages(this).forEach {
                out.add(SmsMsg(it.threadId, mmsAddresses[it.threadId] ?: "", it.previewText, it.date, it.type, it.read))
            }
        }
        smsCache = out.sortedWith(NewestFirstComparator())
    }

    /** The cache grouped into threads: newest last message first, unread first among equals. */
    private fun filterSmsCache(): List<ThreadRowData> =
        smsCache.groupBy { it.threadId }
            .map { (id, msgs) -> ThreadRowData(id, msgs.firstOrNull { it.address.isNotBlank() }?.address ?: "", msgs) }
            .sortedWith(UnreadFirstComparator(compareByDescending { it.msgs.first().date }))

    private fun renderThreads(rows: List<Pair<ThreadRowData, ContactInfo>>) {
        smsList.removeAllViews()
        for ((t, info) in rows) {
            val last = t.msgs.first()
            val unread = t.hasUnread
            val text = column(
                label(info.name ?: t.address, 16f, WHITE).apply { if (unread) setTypeface(null, Typeface.BOLD) },
                label(last.body, 14f, if (unread) WHITE else DIM).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
            )
            smsList.addView(row(buildAvatarView(this, t.address, info, 44), text, label(formatThreadDate(last.date), 12f, if (unread) GREEN else DIM)) {
                startActivity(Intent(this, ConversationActivity::class.java).putExtra("address", t.address))
            })
        }
    }

    fun updateSmsBadge() {
        val tab = tabLabels[Page.SMS] ?: return
        val n = BadgeCounts.unreadMessageCount(this)
        tab.text = if (n > 0) "${Page.SMS.label} ($n)" else Page.SMS.label
    }

    private fun showComposeNewDialog() {
        val resolvedTo = Ref.ObjectRef<String>().apply { element = "" }
        val etTo = EditText(this).apply { hint = "Name or number"; textSize = 16f }
        val results = vertical()
        etTo.addTextChangedListener(RecipientWatcher(resolvedTo, etTo, results, this))
        val layout = vertical().apply {
            setPadding(dp(20), dp(13), dp(20), dp(7))
            addView(etTo)
            addView(results)
        }
        AlertDialog.Builder(this)
            .setTitle("New message")
            .setView(layout)
            .setPositiveButton("OK") { _, _ ->
                if (resolvedTo.element.isNotBlank()) {
                    startActivity(Intent(this, ConversationActivity::class.java).putExtra("address", resolvedTo.element))
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
            .focusField(etTo)
    }

    /** Contacts whose name contains [text], or whose number contains its digits. */
    fun searchContactsByText(text: String): List<Pair<String, String>> {
        val digits = text.filter { it.isDigit() }
        return ListSync.contacts(this).filter { (name, number) ->
            name.contains(text, ignoreCase = true) ||
                (digits.isNotEmpty() && number.filter { it.isDigit() }.contains(digits))
        }
    }

    // ───────────── Keypad ─────────────

    private fun buildKeypad(): View {
        numberDisplay = label("", 32f, WHITE).apply {
            gravity = Gravity.CENTER
            maxLines = 1
            setPadding(dp(13), dp(20), dp(13), dp(10))
        }
        val col = column(numberDisplay!!, scroll(keypadMatches))
        listOf("123", "456", "789", "*0#").forEach { keys ->
            col.addView(LinearLayout(this).apply {
                keys.forEach { k -> addView(key(k.toString(), 0xFF2A2A4A.toInt()) { dialedNumber.append(k); numberChanged() }, weighted()) }
            })
        }
        col.addView(LinearLayout(this).apply {
            addView(View(this@MainActivity), weighted())
            addView(key("📞", GREEN) { placeCall() }, weighted())
            addView(key("⌫", 0xFF2A2A4A.toInt()) {
                if (dialedNumber.isNotEmpty()) dialedNumber.setLength(dialedNumber.length - 1)
                numberChanged()
            }, weighted())
        })
        return col
    }

    private fun numberChanged() {
        cancelClearTimer()
        numberDisplay?.text = dialedNumber.toString()
        updateKeypadSearch()
    }

    /** Lists the contacts whose number contains the dialed digits; a tap takes that number. */
    fun updateKeypadSearch() {
        keypadMatches.removeAllViews()
        val digits = dialedNumber.filter { it.isDigit() }
        if (digits.isEmpty()) return
        ListSync.contacts(this).filter { it.second.filter { c -> c.isDigit() }.contains(digits) }.take(20).forEach { (name, number) ->
            keypadMatches.addView(contactRow(name, number) { takeNumber(number) })
        }
    }

    /** A DIAL intent with a tel: number puts that number on the keypad. */
    private fun fillFromDial(intent: Intent?) {
        intent?.data?.takeIf { it.scheme == "tel" }?.let { takeNumber(it.schemeSpecificPart) }
    }

    /** Replaces the dialed number with [number]'s dial characters. */
    private fun takeNumber(number: String) {
        dialedNumber.setLength(0)
        dialedNumber.append(number.replace(Regex("[^0-9+*#]"), ""))
        numberChanged()
    }

    /** Through the SIP account while it is registered, else the phone's default account. */
    private fun placeCall() {
        if (dialedNumber.isEmpty()) return
        val extras = Bundle()
        if (SipEngine.regState.value is SipEngine.State.Registered) {
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, HonuSipConnectionService.phoneAccountHandle(this))
        }
        (getSystemService(TELECOM_SERVICE) as TelecomManager).placeCall(Uri.fromParts("tel", dialedNumber.toString(), null), extras)
        cancelClearTimer()
        handler.postDelayed(clearNumber, CLEAR_AFTER_MS)
    }

    fun cancelClearTimer() = handler.removeCallbacks(clearNumber)

    // ───────────── Recents and Contacts ─────────────

    fun refreshRecentCalls() {
        recentsList.removeAllViews()
        for (call in ListSync.callLog(this)) {
            val (type, color) = when (call.type) {
                CallLog.Calls.INCOMING_TYPE -> "↙ Incoming" to DIM
                CallLog.Calls.OUTGOING_TYPE -> "↗ Outgoing" to DIM
                CallLog.Calls.MISSED_TYPE -> "✗ Missed" to RED
                else -> "" to DIM
            }
            val icons = LinearLayout(this)
            CallStatus.iconsFor(CallStatus.forCall(call.num, call.date)?.code ?: "").forEach { (icon, tint) ->
                icons.addView(ImageView(this).apply { setImageResource(icon); setColorFilter(tint) }, LinearLayout.LayoutParams(dp(20), dp(20)))
            }
            val text = column(
                label(call.name ?: call.num, 16f, if (call.type == CallLog.Calls.MISSED_TYPE) RED else WHITE),
                label("$type  ·  ${DateFormat.format("MMM d, HH:mm", call.date)}", 13f, color),
            )
            recentsList.addView(row(null, text, icons) { openActions(call.num, call.name) })
        }
    }

    private fun renderContacts() {
        contactsList.removeAllViews()
        ListSync.contacts(this).forEachIndexed { i, (name, number) ->
            contactsList.addView(contactRow(name, number) { openActions(number, name) }.apply {
                setOnLongClickListener(ContactLongClickListener(this@MainActivity, i.toLong(), number, ContactInfo(name, null), false, false))
            })
        }
    }

    private fun contactRow(name: String, number: String, onClick: () -> Unit) =
        row(buildAvatarView(this, number, ContactInfo(name, null), 40), column(label(name, 16f, WHITE), label(number, 13f, DIM)), onClick = onClick)

    private fun openActions(number: String?, name: String?) =
        startActivity(Intent(this, NumberActionActivity::class.java).putExtra("number", number).putExtra("name", name))

    // ───────────── Settings ─────────────

    private fun buildSettings(): View {
        val col = vertical().apply { setPadding(dp(16), dp(10), dp(16), dp(20)) }
        SipAlerts.Kind.entries.forEach { col.addView(buildAlertSection(it)) }

        col.addView(label("SIP account", 18f, WHITE).apply { setPadding(0, dp(16), 0, dp(6)) })
        val s = SipAccount.load(this)
        val server = field("Server", s.server)
        val port = field("Port", s.port.toString()).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val user = field("Username", s.username)
        val pass = field("Password", s.password).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        listOf(server, port, user, pass).forEach { col.addView(it) }
        col.addView(button("Save", 0xFF2980B9.toInt()) {
            SipAccount.save(this, SipAccount.Settings(
                server.text.toString().trim(), port.text.toString().toIntOrNull() ?: 5060,
                user.text.toString().trim(), pass.text.toString(),
            ))
            SipAccount.connectIfConfigured(this)
        })
        col.addView(sipStatus)

        col.addView(label("Blocker app", 18f, WHITE).apply { setPadding(0, dp(16), 0, dp(6)) })
        col.addView(button("Sync token from blocker app", 0xFF2A2A4A.toInt()) {
            tokenStatus.text = "Syncing…"
            thread {
                val result = TokenSync.trySyncVerbose(this)
                runOnUiThread { tokenStatus.text = result.fold({ tokenText() }, { "Sync failed: ${it.message}" }) }
            }
        })
        tokenStatus.text = tokenText()
        col.addView(tokenStatus)
        return col
    }

    private fun tokenText(): String {
        val p = getSharedPreferences("zenvilix", MODE_PRIVATE)
        return if (p.getString("token", "").isNullOrEmpty()) "Not linked"
        else "Linked: ${p.getString("email", "")} (${p.getString("tier", "")})"
    }

    private fun updateSipStatus(state: SipEngine.State) {
        val text = when (state) {
            SipEngine.State.Idle -> "Not registered"
            SipEngine.State.Registering -> "Registering…"
            is SipEngine.State.Registered -> "Registered"
            is SipEngine.State.RegistrationFailed -> "Registration failed: ${state.statusCode} ${state.reason}"
        }
        sipStatus.text = if (SipAccount.isAccountEnabled(this)) text else "$text (calling account disabled in phone settings)"
    }

    /** Tone (system picker), mode and volume of one alert type. */
    private fun buildAlertSection(kind: SipAlerts.Kind): View {
        val box = vertical().apply { setPadding(0, dp(10), 0, dp(10)) }
        box.addView(label(kind.label, 18f, WHITE))
        box.addView(label("Tone: ${SipAlerts.toneTitle(this, kind)}", 15f, WHITE).apply {
            toneTitles[kind] = this
            setPadding(0, dp(8), 0, dp(8))
            setOnClickListener {
                startActivityForResult(Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, kind.ringtoneType)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, SipAlerts.toneUri(this@MainActivity, kind)),
                    REQ_TONE + kind.ordinal)
            }
        })
        val current = SipAlerts.mode(this, kind)
        box.addView(RadioGroup(this).apply {
            SipAlerts.Mode.entries.forEach { mode ->
                addView(RadioButton(this@MainActivity).apply {
                    id = View.generateViewId()
                    text = mode.label
                    setTextColor(WHITE)
                    setOnClickListener { SipAlerts.setMode(this@MainActivity, kind, mode) }
                })
                if (mode == current) check(getChildAt(childCount - 1).id)
            }
        })
        val volume = SipAlerts.volume(this, kind)
        val volumeLabel = label("Volume: $volume%", 14f, DIM)
        box.addView(volumeLabel)
        box.addView(SeekBar(this).apply {
            max = 100
            progress = volume
            setOnSeekBarChangeListener(AlertVolumeListener(volumeLabel, this@MainActivity, kind))
        })
        return box
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val kind = SipAlerts.Kind.entries.getOrNull(requestCode - REQ_TONE) ?: return
        if (resultCode != RESULT_OK) return
        @Suppress("DEPRECATION")
        SipAlerts.setToneUri(this, kind, data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI))
        toneTitles[kind]?.text = "Tone: ${SipAlerts.toneTitle(this, kind)}"
    }

    // ───────────── view helpers ─────────────

    private fun vertical() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun column(vararg views: View) = vertical().apply { views.forEach { addView(it) } }

    private fun scroll(content: View) = ScrollView(this).apply {
        addView(content)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
    }

    private fun weighted() = LinearLayout.LayoutParams(0, dp(64), 1f)

    private fun label(text: String, size: Float, color: Int) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
    }

    private fun field(hint: String, value: String) = EditText(this).apply {
        this.hint = hint
        setText(value)
        textSize = 16f
        setTextColor(WHITE)
        setHintTextColor(DIM)
    }

    private fun button(text: String, bg: Int, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        textSize = 16f
        setBackgroundColor(bg)
        setTextColor(WHITE)
        setOnClickListener { onClick() }
    }

    private fun key(text: String, bg: Int, onClick: () -> Unit) = button(text, bg, onClick).apply { textSize = 24f }

    /** A list row: [lead], [main] taking the spare width, then [trail]; a tap runs [onClick]. */
    private fun row(lead: View?, main: View, trail: View? = null, onClick: () -> Unit) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(13), dp(8), dp(13), dp(8))
        lead?.let { addView(it) }
        addView(main, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(dp(12), 0, dp(8), 0) })
        trail?.let { addView(it) }
        setOnClickListener { onClick() }
    }

    companion object {
        private const val BG = 0xFF1A1A2E.toInt()
        private const val WHITE = 0xFFFFFFFF.toInt()
        private const val DIM = 0xFF8888AA.toInt()
        private const val GREEN = 0xFF2ECC71.toInt()
        private const val RED = 0xFFE74C3C.toInt()
        private const val REQ_PERMISSIONS = 1
        private const val REQ_ROLE = 2
        private const val REQ_TONE = 10
        private const val CLEAR_AFTER_MS = 30_000L

        /** Opens the contact's action sheet; consumes the long press. */
        @JvmStatic
        fun onContactLongClick(activity: MainActivity, index: Long, number: String?, info: ContactInfo, flag: Boolean, flag2: Boolean, view: View): Boolean {
            activity.openActions(number, info.name)
            return true
        }
    }
}
