/*
 * The home screen's card for voice settings, video prescription import and the audio stem mixer,
 * and the three dialogs it opens. The voice dialog lists every SupportedLocale in a horizontal
 * scroller with a speed choice; its confirm and cancel buttons are
 * VoiceSettingsConfirmClickListener and VoiceSettingsCancelClickListener. The import dialog hands
 * the pasted link to importVerifiedVideoPrescription. The mixer's metronome slider
 * (StemSliderSeekBarListener), preset chips (StemPresetChipClickListener) and reset
 * (StemResetClickListener) drive the engine's metronome gain (setMetronomeDuckingGain).
 */
package com.veltador.app.china

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.veltador.core.api.AudioPriorityLevel
import com.veltador.core.storage.SupportedLocale
import com.veltador.core.storage.VeltaDorGlobalI18n
import com.veltador.engine.WalkingEngineServiceImpl
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** How long a scroll the dialog starts itself is not taken for the user's (ms). */
private const val VOICE_PROGRAMMATIC_SCROLL_MS = 400L

/** Pause after the user lets go of the language scroller before it settles on the centred language (ms). */
private const val VOICE_SETTLE_DELAY_MS = 160L

/** Voice speed choices shown in the voice settings, indexed by MainActivity.voiceSpeechSpeedIndex. */
private val VOICE_SPEED_LABELS = listOf("0.8×", "1.0×", "1.25×")

/** Speech rates of the [VOICE_SPEED_LABELS] choices. */
internal val VOICE_SPEED_RATES = floatArrayOf(0.8f, 1.0f, 1.25f)

/** Preset levels (percent) of a mixer slider. */
private val STEM_PRESET_PCTS = listOf(0, 25, 50, 75, 100)

/** A text in the app's style, padded wider. */
private fun MainActivity.plainLabel(text: String, sizeSp: Float, colorHex: String = theme().textPrimary, bold: Boolean = false): TextView =
    label(text, sizeSp, colorHex, bold).apply { setPadding(dp(8), dp(4), dp(8), dp(4)) }

/** The home card with the three buttons that open the voice settings, the import and the mixer. */
internal fun MainActivity.voiceImportMixerCard(): View {
    val t = theme()
    return card().apply {
        addView(button(tr("语音与语言", "Voice & Language", "音声と言語"), t.accentSoftBg).apply { setOnClickListener { showVoiceLanguageSettingsDialog() } })
        addView(button(tr("导入视频处方", "Import Video Prescription", "動画処方をインポート"), t.accentSoftBg).apply { setOnClickListener { showImportVideoPrescriptionDialog() } })
        addView(button(tr("音频混音", "Audio Mixer", "オーディオミキサー"), t.accentSoftBg).apply { setOnClickListener { showAudioStemMixerDialog() } })
    }
}

/** Index of the language chip whose centre is nearest the scroller's centre. */
internal fun voiceCentredLangIndex(listHost: LinearLayout, scroll: HorizontalScrollView): Int {
    val centre = scroll.scrollX + scroll.width / 2
    return (0 until listHost.childCount).minByOrNull { abs(listHost.getChildAt(it).let { c -> (c.left + c.right) / 2 } - centre) } ?: 0
}

/**
 * Voice and language settings: the languages in a horizontal scroller (tap one, or drag and let go
 * to settle on the centred one), the speed choice, and confirm/cancel.
 */
@SuppressLint("ClickableViewAccessibility")
internal fun MainActivity.showVoiceLanguageSettingsDialog() {
    val t = theme()
    val dialog = Dialog(this).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
    val langs = SupportedLocale.entries.map { it.tag }.toMutableList()
    val selectedLangIndex = Ref.IntRef().apply { element = langs.indexOf(currentLocale.tag).coerceAtLeast(0) }
    val selSpeed = Ref.IntRef().apply { element = voiceSpeechSpeedIndex }
    val baseCheerRead = WalkingEngineServiceImpl.isVoiceCoachingEnabled
    val voiceScrollReady = Ref.BooleanRef()
    val voiceProgrammaticTargetScrollX = Ref.IntRef()
    val voiceProgrammaticScrollExpiresMs = Ref.LongRef()
    val voiceScrollLastUserMs = Ref.LongRef()
    val voiceScrollStartX = Ref.IntRef()
    val voiceScrollUserInteracting = Ref.BooleanRef()
    val voiceSettling = Ref.BooleanRef()
    val listHost = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    val voiceScroll = Ref.ObjectRef<HorizontalScrollView>().apply {
        element = HorizontalScrollView(this@showVoiceLanguageSettingsDialog).apply { isHorizontalScrollBarEnabled = false; addView(listHost) }
    }
    val langValLabel = plainLabel("", 16f, t.accentSlow, bold = true)
    val langDetailText = plainLabel("", 13f, t.textSecondary)

    // Highlights the selected language and shows its name and a sample in it.
    fun showSelection() {
        val locale = SupportedLocale.fromTag(langs[selectedLangIndex.element])
        for (i in 0 until listHost.childCount) {
            (listHost.getChildAt(i) as TextView).setTextColor(Color.parseColor(if (i == selectedLangIndex.element) t.accentSlow else t.textSecondary))
        }
        langValLabel.text = locale.displayName
        langDetailText.text = VeltaDorGlobalI18n.translate(locale, "界面与语音提示将使用此语言", "Screens and voice cues will use this language", "画面と音声ガイドはこの言語になります")
    }

    // Scrolls the selected chip to the centre; the scroll this starts is not taken for the user's.
    fun centreSelection() {
        val chip = listHost.getChildAt(selectedLangIndex.element) ?: return
        val scroll = voiceScroll.element
        voiceProgrammaticTargetScrollX.element = ((chip.left + chip.right) / 2 - scroll.width / 2).coerceAtLeast(0)
        voiceProgrammaticScrollExpiresMs.element = SystemClock.elapsedRealtime() + VOICE_PROGRAMMATIC_SCROLL_MS
        scroll.smoothScrollTo(voiceProgrammaticTargetScrollX.element, 0)
    }

    langs.forEachIndexed { i, tag ->
        val locale = SupportedLocale.fromTag(tag)
        listHost.addView(plainLabel("${locale.shortBadge} ${locale.displayName}", 15f).apply {
            setOnClickListener { selectedLangIndex.element = i; showSelection(); centreSelection() }
        })
    }
    voiceScroll.element.setOnScrollChangeListener { _, _, _, _, _ ->
        if (SystemClock.elapsedRealtime() > voiceProgrammaticScrollExpiresMs.element) voiceScrollLastUserMs.element = SystemClock.elapsedRealtime()
    }
    voiceScroll.element.setOnTouchListener { v, e ->
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                voiceScrollUserInteracting.element = true
                voiceScrollStartX.element = v.scrollX
                voiceScrollLastUserMs.element = SystemClock.elapsedRealtime()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                voiceScrollUserInteracting.element = false
                if (v.scrollX != voiceScrollStartX.element) {
                    voiceSettling.element = true
                    v.postDelayed({
                        if (voiceSettling.element) {
                            voiceSettling.element = false
                            selectedLangIndex.element = voiceCentredLangIndex(listHost, voiceScroll.element)
                            showSelection()
                            centreSelection()
                        }
                    }, VOICE_SETTLE_DELAY_MS)
                }
            }
        }
        false
    }

    val speedChips = VOICE_SPEED_LABELS.map { plainLabel(it, 15f) }
    fun showSpeed() = speedChips.forEachIndexed { i, c -> c.setTextColor(Color.parseColor(if (i == selSpeed.element) t.accentFast else t.textSecondary)) }
    speedChips.forEachIndexed { i, c -> c.setOnClickListener { selSpeed.element = i; showSpeed() } }

    val confirmButton = button(tr("确认", "Confirm", "決定"), t.accentSlow)
    val cancelButton = button(tr("取消", "Cancel", "キャンセル"), t.bgSubtle)
    cancelButton.setOnClickListener(VoiceSettingsCancelClickListener(
        selSpeed, baseCheerRead, dialog, this, langs, listHost, langValLabel, langDetailText, voiceScrollReady,
        voiceProgrammaticTargetScrollX, voiceProgrammaticScrollExpiresMs, voiceScrollLastUserMs, voiceScrollStartX,
        voiceScrollUserInteracting, voiceScroll, selectedLangIndex, voiceSettling, confirmButton, cancelButton,
    ))
    confirmButton.setOnClickListener(VoiceSettingsConfirmClickListener(
        selSpeed, baseCheerRead, this, voiceScrollReady, voiceProgrammaticTargetScrollX, voiceProgrammaticScrollExpiresMs,
        voiceScrollLastUserMs, voiceScrollStartX, voiceScrollUserInteracting, voiceSettling, voiceScroll, selectedLangIndex,
        dialog, langs, listHost, langValLabel, langDetailText, confirmButton, cancelButton,
    ))

    val body = card().apply {
        addView(plainLabel(tr("语音与语言", "Voice & Language", "音声と言語"), 18f, bold = true))
        addView(voiceScroll.element)
        addView(langValLabel)
        addView(langDetailText)
        addView(plainLabel(tr("语音速度", "Voice speed", "音声の速さ"), 14f, bold = true))
        addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; speedChips.forEach { addView(it) } })
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(cancelButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(confirmButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })
    }
    showSelection()
    showSpeed()
    dialog.setContentView(body)
    dialog.show()
    voiceScroll.element.post { centreSelection(); voiceScrollReady.element = true }
}

/** Video prescription import: a link field and the import button (importVerifiedVideoPrescription). */
internal fun MainActivity.showImportVideoPrescriptionDialog() {
    val t = theme()
    val dialog = Dialog(this).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
    val input = EditText(this).apply {
        setSingleLine()
        hint = tr("粘贴已验证的视频链接", "Paste a verified video link", "検証済み動画のリンクを貼り付け")
        setTextColor(Color.parseColor(t.textPrimary))
        setHintTextColor(Color.parseColor(t.textSecondary))
    }
    val importButton = button(tr("导入并激活", "Import & Activate", "インポートして有効化"), t.accentSlow).apply {
        setOnClickListener { mainScope.launch { importVerifiedVideoPrescription(this@showImportVideoPrescriptionDialog, input.text.toString(), dialog) } }
    }
    dialog.setContentView(card().apply {
        addView(plainLabel(tr("导入视频处方", "Import Video Prescription", "動画処方をインポート"), 18f, bold = true))
        addView(input)
        addView(importButton)
    })
    dialog.show()
}

/**
 * Audio stem mixer: the metronome stem's slider with its percentage badge, preset chips and reset.
 * The level goes to the engine's metronome gain, the one stem level in the app.
 */
internal fun MainActivity.showAudioStemMixerDialog() {
    val t = theme()
    val dialog = Dialog(this).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
    val engine = walkingEngine as WalkingEngineServiceImpl
    val onUpdate: (Double) -> Unit = { engine.setMetronomeDuckingGain(it.toFloat()) }
    val defaultLevel: () -> Double = { AudioPriorityLevel.P3_BACKGROUND_METRONOME.duckExternalMusicGain.toDouble() }
    val badge = plainLabel("", 15f, t.accentSlow, bold = true)
    val presetViews = STEM_PRESET_PCTS.map { it to plainLabel("$it", 15f) }
    val slider = SeekBar(this).apply { max = 100 }
    val bars = arrayOf(slider)
    slider.setOnSeekBarChangeListener(StemSliderSeekBarListener(onUpdate, badge, presetViews, this, t.accentSlow))
    presetViews.forEachIndexed { i, (_, chip) -> chip.setOnClickListener(StemPresetChipClickListener(onUpdate, i, bars, badge, presetViews, this, t.accentSlow)) }
    val reset = button(tr("恢复默认", "Reset", "リセット"), t.bgSubtle).apply {
        setOnClickListener(StemResetClickListener(defaultLevel, onUpdate, bars, badge, presetViews, this@showAudioStemMixerDialog, t.accentSlow))
    }
    slider.progress = (engine.metronome.getDuckingMultiplier() * 100).roundToInt()
    refreshVisualState(badge, presetViews, this, t.accentSlow, slider.progress)
    dialog.setContentView(card().apply {
        addView(plainLabel(tr("音频混音", "Audio Mixer", "オーディオミキサー"), 18f, bold = true))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(plainLabel(tr("节拍器", "Metronome", "メトロノーム"), 15f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(badge)
        })
        addView(slider)
        addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; presetViews.forEach { addView(it.second) } })
        addView(reset)
    })
    dialog.show()
}
