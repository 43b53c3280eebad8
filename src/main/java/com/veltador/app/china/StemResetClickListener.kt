/*
 * Hands a click to MainActivity.onStemResetClick with a no-argument function, a one-argument
 * function, the SeekBar array, label, list, activity and text. Unlike StemPresetChipClickListener,
 * it carries no index.
 */
package com.veltador.app.china

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

class StemResetClickListener(
    private val first: Function0<*>,
    private val second: Function1<*, *>,
    private val bars: Array<SeekBar>,
    private val label: TextView,
    private val items: List<*>,
    private val activity: MainActivity,
    private val text: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onStemResetClick(first, second, bars, label, items, activity, text, view)
    }
}
