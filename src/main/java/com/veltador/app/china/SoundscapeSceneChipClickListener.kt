/*
 * Passes a click on to MainActivity.onSoundscapeSceneChipClick with the Boolean, String and Int
 * given at construction, the Ref holders, layout views, canvas and dialog, and finally the clicked
 * view. Its fields mirror BinauralBandChipClickListener's, so the pair differ only in the handler
 * reached. The Boolean, String and Int are plain values fixed when the listener is made, so each
 * instance carries its own. The boxed holders instead reflect whatever the boxes contain when the
 * click arrives.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SoundscapeSceneChipClickListener(
    private val enabled: Boolean,
    private val activity: MainActivity,
    private val text: String,
    private val index: Int,
    private val holder4: Ref.ObjectRef<*>,
    private val holder5: Ref.ObjectRef<*>,
    private val holder6: Ref.ObjectRef<*>,
    private val holder7: Ref.ObjectRef<*>,
    private val holder8: Ref.ObjectRef<*>,
    private val holder9: Ref.ObjectRef<*>,
    private val holder10: Ref.ObjectRef<*>,
    private val holder11: Ref.ObjectRef<*>,
    private val holder12: Ref.ObjectRef<*>,
    private val holder13: Ref.ObjectRef<*>,
    private val holder14: Ref.ObjectRef<*>,
    private val holder15: Ref.ObjectRef<*>,
    private val holder16: Ref.ObjectRef<*>,
    private val holder17: Ref.ObjectRef<*>,
    private val holder18: Ref.ObjectRef<*>,
    private val holder19: Ref.ObjectRef<*>,
    private val panel: LinearLayout,
    private val panel2: LinearLayout,
    private val panel3: LinearLayout,
    private val scroll: ScrollView,
    private val flag: Ref.BooleanRef,
    private val canvas: SleepNebulaCanvasView,
    private val footer: LinearLayout,
    private val titleView: TextView,
    private val subtitleView: TextView,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The first four arguments keep their constructor order ahead of the holders. Because
        // holder4 to holder19 are all Ref.ObjectRef<*>, a transposition between them would still
        // type-check.
        MainActivity.onSoundscapeSceneChipClick(
            enabled,
            activity,
            text,
            index,
            holder4,
            holder5,
            holder6,
            holder7,
            holder8,
            holder9,
            holder10,
            holder11,
            holder12,
            holder13,
            holder14,
            holder15,
            holder16,
            holder17,
            holder18,
            holder19,
            panel,
            panel2,
            panel3,
            scroll,
            flag,
            canvas,
            footer,
            titleView,
            subtitleView,
            dialog,
            view
        )
    }
}
