/*
 * Tracks a volume seek bar for one alert kind: the label follows every move, while the chosen
 * level is saved and then previewed only once, when the user releases the bar.
 */
package com.zenvilix.honufondailer

import android.widget.SeekBar
import android.widget.TextView

class AlertVolumeListener internal constructor(private val volumeLabel: TextView, private val activity: MainActivity, private val kind: SipAlerts.Kind) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar, value: Int, fromUser: Boolean) {
        volumeLabel.text = "Volume: $value%"
    }
    override fun onStartTrackingTouch(sb: SeekBar) {}
    override fun onStopTrackingTouch(sb: SeekBar) {
        SipAlerts.setVolume(activity, kind, sb.progress)
        SipAlerts.preview(activity, kind)
    }
}
