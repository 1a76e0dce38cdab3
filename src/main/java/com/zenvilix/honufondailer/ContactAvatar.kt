/*
 * Reads the device contacts provider and turns the results into pieces for list rows.
 * lookupContactInfo resolves one address to a name and thumbnail URI, and buildAvatarView renders
 * that ContactInfo as a photo, an initial on a colored circle, or a generic glyph.
 * allContactNamesByNumber builds a bulk map of names keyed by the last 10 digits of each number,
 * and formatThreadDate formats row timestamps. When READ_CONTACTS is not granted, both contact
 * queries return empty results without querying.
 */
package com.zenvilix.honufondailer

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.ContactsContract
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import java.util.LinkedHashSet
import kotlin.math.abs

/**
 * Uses the first PhoneLookup row only; returns ContactInfo(null, null) when permission is missing,
 * the cursor is null, or nothing matches.
 */
fun lookupContactInfo(context: Context, address: String): ContactInfo {
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS)
        != PackageManager.PERMISSION_GRANTED) return ContactInfo(null, null)

    val uri = Uri.withAppendedPath(
        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
        Uri.encode(address)
    )
    context.contentResolver.query(
        uri,
        arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI),
        null, null, null
    )?.use { c ->
        if (c.moveToFirst()) {
            // getColumnIndex returns -1 for an absent column, so each field falls back to null
            // instead of throwing.
            val ni = c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
            val pi = c.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI)
            return ContactInfo(
                name = if (ni >= 0) c.getString(ni) else null,
                photoUri = if (pi >= 0) c.getString(pi) else null
            )
        }
    }
    return ContactInfo(null, null)
}

// Builds a circular avatar: the contact photo if available, otherwise a colored
// circle with the name's initial, otherwise a generic person glyph.
fun buildAvatarView(context: Context, address: String, info: ContactInfo, sizeDp: Int = 48): View {
    // Converts dp to pixels, e.g. 48dp at density 2.0 gives 96px, and toInt truncates any
    // fraction.
    val density = context.resources.displayMetrics.density
    val sizePx  = (sizeDp * density).toInt()

    val container = FrameLayout(context).apply {
        layoutParams = FrameLayout.LayoutParams(sizePx, sizePx)
    }

    // Try photo first
    val bitmap = info.photoUri?.let { uriStr ->
        try {
            // A missing or unreadable photo yields null here, and so does a stream BitmapFactory
            // cannot decode, so either case falls through to the initial or glyph branch.
            context.contentResolver.openInputStream(Uri.parse(uriStr))?.use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        } catch (_: Exception) { null }
    }

    if (bitmap != null) {
        val rounded = RoundedBitmapDrawableFactory.create(context.resources, bitmap).apply {
            isCircular = true
        }
        container.addView(ImageView(context).apply {
            setImageDrawable(rounded)
            layoutParams = FrameLayout.LayoutParams(sizePx, sizePx)
        })
    } else if (!info.name.isNullOrBlank()) {
        // The color is derived from the address hash, so the same address always gets the same
        // color; an absolute hash of 19 gives 19 % 8 = 3, the fourth palette entry.
        val colorIndex = abs(address.hashCode()) % avatarPalette.size
        container.addView(View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(avatarPalette[colorIndex])
            }
            layoutParams = FrameLayout.LayoutParams(sizePx, sizePx)
        })
        container.addView(TextView(context).apply {
            // The name is known to be non-blank here, so the "?" fallback is only reached
            // defensively.
            text = info.name!!.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            // setTextSize without a unit is in sp, so a 48dp avatar gets 19.2sp text.
            textSize = sizeDp * 0.4f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(sizePx, sizePx)
        })
    } else {
        container.addView(View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xFF44445A.toInt())
            }
            layoutParams = FrameLayout.LayoutParams(sizePx, sizePx)
        })
        container.addView(TextView(context).apply {
            text = "👤"
            textSize = sizeDp * 0.42f
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(sizePx, sizePx)
        })
    }

    return container
}

/**
 * Its size is the modulus used for colorIndex, so adding or removing colors reshuffles which
 * address gets which color.
 */
private val avatarPalette = listOf(
    0xFF2ECC71.toInt(), 0xFF3498DB.toInt(), 0xFF9B59B6.toInt(), 0xFFE67E22.toInt(),
    0xFFE74C3C.toInt(), 0xFF1ABC9C.toInt(), 0xFFF39C12.toInt(), 0xFF5D6D7E.toInt()
)

// All contact names for a number, keyed by its last 10 digits, deduplicated and
// order-preserving.
fun allContactNamesByNumber(context: Context): Map<String, List<String>> {
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS)
        != PackageManager.PERMISSION_GRANTED) return emptyMap()

    val map = HashMap<String, MutableSet<String>>()
    context.contentResolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        ),
        null, null, null
    )?.use { c ->
        val ni = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
        val pi = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
        while (c.moveToNext()) {
            val number = c.getString(pi) ?: continue
            // Strips formatting before trimming, e.g. "+1 (555) 123-4567" becomes "15551234567"
            // and then "5551234567"; numbers shorter than 10 digits are kept whole.
            val key = number.filter { it.isDigit() }.takeLast(10)
            // A number with no digits at all would produce an empty key, so it is skipped.
            if (key.isEmpty()) continue
            val name = c.getString(ni) ?: continue
            // Deduplicate: one contact can hold the same number under several
            // labels, which would otherwise repeat the same name. LinkedHashSet
            // keeps insertion order.
            map.getOrPut(key) { LinkedHashSet() }.add(name)
        }
    }

    // Converts each set to a list, keeping the first-seen order of names.
    return map.mapValues { it.value.toList() }
}

// Formats a message timestamp for thread/conversation list rows: the weekday for
// the last week, otherwise a short month-day date.
fun formatThreadDate(millis: Long): String {
    // Integer division floors to whole days, so 6.9 days ago counts as 6 and shows a weekday,
    // while exactly 7 days shows "MMM d"; a future timestamp gives a negative count and also shows
    // a weekday.
    val days = (System.currentTimeMillis() - millis) / 86_400_000L
    return if (days < 7) DateFormat.format("EEE", millis).toString()
    else DateFormat.format("MMM d", millis).toString()
}
