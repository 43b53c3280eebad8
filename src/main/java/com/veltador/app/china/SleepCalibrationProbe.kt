/*
 * Bundles a dialog, a SleepNebulaCanvasView, a layout, two labels and a set of nullable array and
 * list slots into a no-argument function. Its invoke runs MainActivity.runSleepCalibrationProbe and
 * returns the result. The slots are ObjectRef boxes holding nullable arrays, lists or a string, so
 * they may hold null and can be filled or swapped later. The call sees their contents at the
 * moment invoke runs.
 */
package com.veltador.app.china

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Unlike the click listeners beside it, this implements Function0<Any?>, so a caller gets back
 * whatever runSleepCalibrationProbe returns, which may be null.
 */
internal class SleepCalibrationProbe(
    private val activity: MainActivity,
    private val dialog: Dialog,
    private val nebulaView: SleepNebulaCanvasView,
    private val longArrayRef: Ref.ObjectRef<LongArray?>,
    private val floatArrayRef: Ref.ObjectRef<FloatArray?>,
    private val intArrayRef: Ref.ObjectRef<IntArray?>,
    private val secondFloatArrayRef: Ref.ObjectRef<FloatArray?>,
    private val secondIntArrayRef: Ref.ObjectRef<IntArray?>,
    private val secondLongArrayRef: Ref.ObjectRef<LongArray?>,
    private val thirdLongArrayRef: Ref.ObjectRef<LongArray?>,
    private val fourthLongArrayRef: Ref.ObjectRef<LongArray?>,
    private val intListRef: Ref.ObjectRef<List<Int>?>,
    private val secondIntListRef: Ref.ObjectRef<List<Int>?>,
    private val layout: LinearLayout,
    private val titleLabel: TextView,
    private val detailLabel: TextView,
    private val thirdFloatArrayRef: Ref.ObjectRef<FloatArray?>,
    private val wallNsRef: Ref.ObjectRef<LongArray?>,
    private val drift0: Ref.ObjectRef<LongArray?>,
    private val drift1: Ref.ObjectRef<LongArray?>,
    private val diag: Ref.ObjectRef<String?>,
    private val boot: Ref.BooleanRef
) : Function0<Any?> {
    override fun invoke(): Any? {
        return MainActivity.runSleepCalibrationProbe(
            activity, dialog, nebulaView, longArrayRef, floatArrayRef, intArrayRef, secondFloatArrayRef,
            secondIntArrayRef, secondLongArrayRef, thirdLongArrayRef, fourthLongArrayRef, intListRef,
            secondIntListRef, layout, titleLabel, detailLabel, thirdFloatArrayRef, wallNsRef, drift0, drift1,
            diag, boot
        )
    }
}
