/*
 * Sends a click to MainActivity.onStemPresetChipClick along with the stored function, index,
 * SeekBar array, label, list, activity and text. The array and list go through as the same
 * instances the listener was given.
 */
package com.veltador.app.china

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

class StemPresetChipClickListener(
    private val action: Function1<*, *>,
    private val index: Int,
    private val bars: Array<SeekBar>,
    private val label: TextView,
    private val items: List<*>,
    private val activity: MainActivity,
    private val text: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onStemPresetChipClick(action, index, bars, label, items, activity, text, view)
    }
}
