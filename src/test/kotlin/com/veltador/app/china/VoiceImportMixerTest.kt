/*
 * Drives the voice, import and mixer jobs through MainActivity under Robolectric: switching the language in the
 * voice settings, the confirmed voice speed, refused video prescription imports, and a stem mixer preset.
 */
package com.veltador.app.china

import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.veltador.core.storage.SupportedLocale
import com.veltador.engine.WalkingEngineServiceImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** One test per job, each through the home card's buttons and the dialogs they open. */
@RunWith(RobolectricTestRunner::class)
class VoiceImportMixerTest : OpenedApp() {

    /**
     * Runs before the activity launches. It seeds the voice tag kept on the engine class with a
     * non-Japanese value, so the first test can see confirmation overwrite it.
     */
    override fun beforeLaunch() {
        WalkingEngineServiceImpl.currentVoiceLocaleTag = "zh-CN"
    }

    @Before
    fun startInEnglish() {
        // Every test starts in English whatever the launch left behind. The rebuild relabels the
        // home screen so the English texts the taps look for are present.
        activity.currentLocale = SupportedLocale.EN_US
        activity.renderFullAppWithTheme()
        idle()
    }


    /**
     * Runs only tasks already due on the main looper; the clock does not move.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first search returning the first view, root included, that satisfies pred.
     */
    private fun find(root: View, pred: (View) -> Boolean): View? = when {
        pred(root) -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), pred) }
        else -> null
    }

    /**
     * Matches a TextView by its exact text and fails through !! if none is found, then drains the
     * looper so dialogs and relabelling have happened.
     */
    private fun tap(root: View, text: String) {
        find(root) { it is TextView && it.text.toString() == text }!!.performClick()
        idle()
    }

    private fun home() = activity.window.decorView

    /**
     * Re-read after each tap, because a tap may open a new dialog.
     */
    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView

    @Test
    fun confirmingJapaneseSwitchesTextsAndVoice() {
        tap(home(), "Voice & Language")
        // Picking a language only stages it; nothing changes until Confirm.
        tap(dialogView(), "日 日本語 (信州大原典)")
        tap(dialogView(), "Confirm")
        assertEquals(SupportedLocale.JA_JP, activity.currentLocale)
        // Confirming switches both the app locale and the engine's voice tag.
        assertEquals("ja-JP", WalkingEngineServiceImpl.currentVoiceLocaleTag)
        assertEquals("▶ インターバル速歩開始", activity.btnStartStopWorkout.text.toString())
        assertTrue(find(home()) { it is TextView && it.text.toString() == "音声と言語" } != null)
    }

    @Test
    fun confirmedSpeedIsTheRateOfTheNextSpokenCue() {
        tap(home(), "Voice & Language")
        // 1.25× takes effect only on Confirm, and the test checks it on the next cue spoken after
        // that.
        tap(dialogView(), "1.25×")
        tap(dialogView(), "Confirm")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The engine must report ready before the cue is spoken.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        activity.speakAdaptiveTempoVoiceCue("Faster")
        assertEquals("Faster", shadowOf(tts).lastSpokenText)
        // The platform TextToSpeech holds its parameters in a private Bundle, read here by
        // reflection; 1.25× is stored as rate 125.
        assertEquals(125, ReflectionHelpers.getField<Bundle>(tts, "mParams").getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
    }

    @Test
    fun cancelKeepsTheLanguage() {
        tap(home(), "Voice & Language")
        tap(dialogView(), "日 日本語 (信州大原典)")
        // Cancel drops the staged language, so both the locale and the start button stay English.
        tap(dialogView(), "Cancel")
        assertEquals(SupportedLocale.EN_US, activity.currentLocale)
        assertEquals("▶ Start Interval Walk", activity.btnStartStopWorkout.text.toString())
    }

    @Test
    fun importsAreRefusedWithTheirMessageAndThePlanStays() {
        // Holding the plan as it was lets the test show that neither refused import replaces it.
        val plan = activity.activeTrainingPlan
        tap(home(), "Import Video Prescription")
        val link = "https://example.org/watch?v=abcdefghijk"
        (find(dialogView()) { it is android.widget.EditText } as TextView).text = link
        // The toast repeats the rejected input after the colon.
        tap(dialogView(), "Import & Activate")
        assertEquals("Untrusted domain, scheme, or invalid YouTube URL format: $link", ShadowToast.getTextOfLatestToast())
        (find(dialogView()) { it is android.widget.EditText } as TextView).text = ""
        tap(dialogView(), "Import & Activate")
        // An empty field gives the same message with nothing after the colon.
        assertEquals("Untrusted domain, scheme, or invalid YouTube URL format: ", ShadowToast.getTextOfLatestToast())
        assertEquals(plan, activity.activeTrainingPlan)
        // The dialog stays open after a refusal.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun mixerPresetMovesTheSliderAndTheMetronomeGain() {
        tap(home(), "Audio Mixer")
        // The mixer dialog has a single SeekBar, which starts at 100.
        val slider = find(dialogView()) { it is SeekBar } as SeekBar
        assertEquals(100, slider.progress)
        // The "25" preset moves the slider, its percent label and the metronome's ducking
        // multiplier together, at 25 / 100 = 0.25.
        tap(dialogView(), "25")
        assertEquals(25, slider.progress)
        assertTrue(find(dialogView()) { it is TextView && it.text.toString() == "25%" } != null)
        assertEquals(0.25f, engine().metronome.getDuckingMultiplier(), 1e-6f)
        // Reset restores 100 and a multiplier of 1.
        tap(dialogView(), "Reset")
        assertEquals(100, slider.progress)
        assertEquals(1f, engine().metronome.getDuckingMultiplier(), 1e-6f)
    }
}
