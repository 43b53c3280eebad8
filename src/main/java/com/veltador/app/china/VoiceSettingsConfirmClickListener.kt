/*
 * Forwards a click to MainActivity.onVoiceSettingsConfirmClick with the same kinds of captures as
 * the cancel listener: dialog, language list, labels, buttons and voice-scroll boxes. When both
 * listeners are built from the same boxes, their handlers read and write one shared scroll and
 * selection state.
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
 * langs is a MutableList passed by reference, so any change made through it is visible to every
 * other holder of that list, including a 302 listener built from it.
 */
internal class VoiceSettingsConfirmClickListener(
    private val selSpeed: Ref.IntRef,
    private val baseCheerRead: Boolean,
    private val activity: MainActivity,
    private val voiceScrollReady: Ref.BooleanRef,
    private val voiceProgrammaticTargetScrollX: Ref.IntRef,
    private val voiceProgrammaticScrollExpiresMs: Ref.LongRef,
    private val voiceScrollLastUserMs: Ref.LongRef,
    private val voiceScrollStartX: Ref.IntRef,
    private val voiceScrollUserInteracting: Ref.BooleanRef,
    private val voiceSettling: Ref.BooleanRef,
    private val voiceScroll: Ref.ObjectRef<HorizontalScrollView>,
    private val selectedLangIndex: Ref.IntRef,
    private val dialog: Dialog,
    private val langs: MutableList<String>,
    private val listHost: LinearLayout,
    private val langValLabel: TextView,
    private val langDetailText: TextView,
    private val confirmButton: Button,
    private val cancelButton: Button
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The field order puts the scroll boxes ahead of the dialog. The call must keep
        // onVoiceSettingsConfirmClick's own parameter order, because the many Ref.IntRef and
        // Ref.BooleanRef arguments are matched only by position.
        MainActivity.onVoiceSettingsConfirmClick(
            selSpeed,
            baseCheerRead,
            activity,
            voiceScrollReady,
            voiceProgrammaticTargetScrollX,
            voiceProgrammaticScrollExpiresMs,
            voiceScrollLastUserMs,
            voiceScrollStartX,
            voiceScrollUserInteracting,
            voiceSettling,
            voiceScroll,
            selectedLangIndex,
            dialog,
            langs,
            listHost,
            langValLabel,
            langDetailText,
            confirmButton,
            cancelButton,
            v
        )
    }
}
