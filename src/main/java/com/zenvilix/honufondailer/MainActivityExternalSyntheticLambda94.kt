package com.zenvilix.honufondailer

import android.view.View

class MainActivityExternalSyntheticLambda94(private val activity: MainActivity, private val id: Long, private val key: String?, private val info: ContactInfo, private val flag: Boolean, private val flag2: Boolean) : View.OnLongClickListener {
    public override fun onLongClick(view: View): Boolean {
        // Returning true from here consumes the long press, so no ordinary click follows.
        return MainActivity.onContactLongClick(activity, id, key, info, flag, flag2, view)
    }
}
