package com.zenvilix.honufondailer

import android.view.View

class ContactLongClickListener(private val activity: MainActivity, private val index: Long, private val number: String?, private val info: ContactInfo, private val flag: Boolean, private val flag2: Boolean) : View.OnLongClickListener {
    public override fun onLongClick(view: View): Boolean {
        // Returning true from here consumes the long press, so no ordinary click follows.
        return MainActivity.onContactLongClick(activity, index, number, info, flag, flag2, view)
    }
}
