/*
 * Wires a button in a dialog to MainActivity.onVoiceSettingsCancelClick, passing the dialog, the
 * mutable langs list with its host layout, labels and buttons, and a group of Ref boxes for a
 * horizontal voice scroller. Those boxes record readiness, a programmatic target offset and its
 * expiry time, the last user time, a start offset, and whether the user is interacting or settling
 * is under way. Writes made through them are seen by any other code holding the same boxes.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * voiceScroll is an ObjectRef, so the HorizontalScrollView it points to can be set or replaced
 * after this listener is created; the handler gets whatever it holds at click time.
 */
internal class VoiceSettingsCancelClickListener(
    private val selSpeed: Ref.IntRef,
    private val baseCheerRead: Boolean,
    private val dialog: Dialog,
    private val activity: MainActivity,
    private val langs: MutableList<String>,
    private val listHost: LinearLayout,
    private val langValLabel: TextView,
    private val langDetailText: TextView,
    private val voiceScrollReady: Ref.BooleanRef,
    private val voiceProgrammaticTargetScrollX: Ref.IntRef,
    private val voiceProgrammaticScrollExpiresMs: Ref.LongRef,
    private val voiceScrollLastUserMs: Ref.LongRef,
    private val voiceScrollStartX: Ref.IntRef,
    private val voiceScrollUserInteracting: Ref.BooleanRef,
    private val voiceScroll: Ref.ObjectRef<HorizontalScrollView>,
    private val selectedLangIndex: Ref.IntRef,
    private val voiceSettling: Ref.BooleanRef,
    private val confirmButton: Button,
    private val cancelButton: Button
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // baseCheerRead is a plain Boolean fixed at construction. selSpeed and selectedLangIndex
        // are boxes whose current values are read when the click happens.
        MainActivity.onVoiceSettingsCancelClick(
            selSpeed,
            baseCheerRead,
            dialog,
            activity,
            langs,
            listHost,
            langValLabel,
            langDetailText,
            voiceScrollReady,
            voiceProgrammaticTargetScrollX,
            voiceProgrammaticScrollExpiresMs,
            voiceScrollLastUserMs,
            voiceScrollStartX,
            voiceScrollUserInteracting,
            voiceScroll,
            selectedLangIndex,
            voiceSettling,
            confirmButton,
            cancelButton,
            v
        )
    }
}
