/*
 * Forwards a click to MainActivity.onManualControlClick with a fixed position idx, the shared
 * selectedMode box, the dialog and several layouts, plus isBackMode and a callback that takes the
 * activity.
 */
package com.veltador.app.china

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class ManualControlClickListener(
    private val selectedMode: Ref.IntRef,
    private val idx: Int,
    private val manualScroll: AppUserManualScroll,
    private val activity: MainActivity,
    private val cards: LinearLayout,
    private val candidates: LinearLayout,
    private val recommendBar: LinearLayout,
    private val searchBar: LinearLayout,
    private val searchInput: LinearLayout,
    private val isBackMode: Boolean,
    private val onNavigateSearch: Function1<MainActivity, Unit>,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // onNavigateSearch is passed on as a value and never called here; whether and when it runs
        // is left to the handler, which also receives the dialog and the clicked view.
        MainActivity.onManualControlClick(
            selectedMode,
            idx,
            manualScroll,
            activity,
            cards,
            candidates,
            recommendBar,
            searchBar,
            searchInput,
            isBackMode,
            onNavigateSearch,
            dialog,
            v
        )
    }
}
