/*
 * HOST STAND-IN: plays the phone for the app on this machine; it is not part of the app.
 * HostLauncher.main (README's start command) runs HostSession under Robolectric: the session opens
 * the activity named by -Dveltador.host.activity (default MainActivity) as a user opens the app,
 * writes the screen (every window the app shows, native graphics) to a PNG file, then takes a
 * user's input from standard input, one command a line, and writes the screen again after each:
 *   tap <visible text>     tap the control that shows this text (or content description)
 *   type <text>            type into the focused text field, else the first one on screen
 *   seek <percent> [text]  drag the first seek bar (or the first one after this text) to percent
 *   wait <seconds>         let that much time pass (main looper clock and real time together), the
 *                          linear acceleration reading a phone at rest (0 m/s²) every 100 ms meanwhile
 *   walk <steps> [spm]     the phone's step detector fires that many steps at that cadence (default 110),
 *                          real time passing between them, with the accelerometer swinging as a walker's
 *   gps <lat> <lng> [acc] [alt] [speed]  one GPS fix (accuracy in metres, default 5) to the location listeners
 *                          the app registered; with an altitude in metres, the fix has it and the barometer
 *                          reads it; with a speed in m/s, the fix has that speed
 *   hr <bpm> [rr ms ...]   the stand-in heart-rate strap (-Dveltador.host.strap=on) sends this heart rate
 *                          (and these R-R intervals)
 *   cadence <spm>          the strap sends a running speed and cadence measurement
 *   band <total steps>     the strap sends the band's step total
 *   quit                   leave (end of input does the same)
 * The phone has a step detector (none with -Dveltador.host.stepdetector=off), linear acceleration,
 * pressure and rotation vector sensors and the GPS provider on. It grants no permission at install: it answers the app's permission request as a
 * user who taps Allow, granting what was asked for; a permission the app does not ask for stays denied.
 * A tap reaches only the top window when it is a dialog, as on a phone.
 * As the phone's system does, it also runs the services the app starts and ends those it stops, and with
 * -Dveltador.host.data=<folder> it keeps the app's data folder there from one session to the next.
 * It does the host's part and no more: every behaviour is the app's own.
 */
package com.veltador.host

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

/** The program of the README's start command: starts the phone stand-in and runs one session. */
object HostLauncher {
    /** Sets Robolectric's class-loading mode before any Robolectric class loads, then runs [HostSession]. */
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore.runClasses(HostSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** One app session on the Robolectric phone, driven by the commands read from standard input. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostSession {
    private val screenFile = File(System.getProperty("veltador.host.screen", "target/screen.png")).absoluteFile
    private var lastToast: Toast? = null
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0
    private var activity: Activity? = null
    private var answered: ShadowActivity.PermissionsRequest? = null

    /** Opens the activity, shows the screen, then serves each command until `quit` or end of input. */
    @Test
    fun session() {
        val name = System.getProperty("veltador.host.activity", "com.veltador.app.china.MainActivity")
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(name, true, javaClass.classLoader) as Class<out Activity>
        val strap = if (System.getProperty("veltador.host.strap") == "on") StandInHeartRateStrap.switchOn(RuntimeEnvironment.getApplication()) else null
        phoneHardware()
        // The phone keeps the app's storage (Room, snapshot store, files) between opens when -Dveltador.host.data names a folder.
        val kept = System.getProperty("veltador.host.data")?.let { File(it).absoluteFile }
        val dataDir = RuntimeEnvironment.getApplication().dataDir
        kept?.takeIf { it.isDirectory }?.copyRecursively(dataDir, overwrite = true)
        activity = Robolectric.buildActivity(activityClass).setup().get()
        settle()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val verb = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (verb) {
                    "quit" -> break
                    "tap" -> tap(arg)
                    "type" -> type(arg)
                    "seek" -> seek(arg)
                    "wait" -> waitSeconds(arg.toDoubleOrNull() ?: throw HostInputException("wait needs seconds: wait <seconds>"), atRest = true)
                    "walk" -> walk(numbers(arg).takeIf { it.isNotEmpty() && it[0] >= 1 } ?: throw HostInputException("walk needs steps: walk <steps> [spm]"))
                    "gps" -> gps(numbers(arg).takeIf { it.size >= 2 } ?: throw HostInputException("gps needs a position: gps <lat> <lng> [accuracy m] [altitude m] [speed m/s]"))
                    "hr", "cadence", "band" -> {
                        val on = strap ?: throw HostInputException("no strap on: start with -Dveltador.host.strap=on")
                        val n = numbers(arg).map { it.toInt() }.takeIf { it.isNotEmpty() }
                            ?: throw HostInputException("$verb needs a number: hr <bpm> [rr ms ...], cadence <spm>, band <total steps>")
                        when (verb) {
                            "hr" -> on.sendHeartRate(n[0], n.drop(1))
                            "cadence" -> on.sendCadence(n[0])
                            else -> on.sendStepTotal(n[0])
                        }
                    }
                    else -> System.err.println("unknown command: $verb (tap, type, seek, wait, walk, gps, hr, cadence, band, quit)")
                }
            } catch (e: HostInputException) {
                System.err.println(e.message)
            }
            settle()
        }
        if (kept != null) { kept.deleteRecursively(); dataDir.copyRecursively(kept) }
    }

    /** The numbers of a command's arguments; anything not a number makes the list empty. */
    private fun numbers(arg: String): List<Double> =
        arg.split(' ').filter { it.isNotBlank() }.map { it.toDoubleOrNull() ?: return emptyList() }

    /**
     * The phone's hardware as the app finds it: the sensors the workout service asks for (the step
     * detector left out with -Dveltador.host.stepdetector=off), the GPS provider on.
     */
    private fun phoneHardware() {
        val app = RuntimeEnvironment.getApplication()
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val stepDetector = if (System.getProperty("veltador.host.stepdetector") == "off") intArrayOf() else intArrayOf(Sensor.TYPE_STEP_DETECTOR)
        for (type in stepDetector + intArrayOf(Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_PRESSURE, Sensor.TYPE_ROTATION_VECTOR)) {
            sensors.addSensor(ShadowSensor.newInstance(type))
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** As the phone's user who taps Allow: grants the permissions the activity last asked for and hands it the result. */
    private fun answerPermissionRequest() {
        val on = activity ?: return
        val request = shadowOf(on).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        println("permissions allowed: ${request.requestedPermissions.joinToString { it.substringAfterLast('.') }}")
        on.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** Sends one reading of the phone's sensor of [type] to the listeners the app registered for it. */
    private fun sense(type: Int, vararg values: Float) {
        val sm = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sm.getDefaultSensor(type) ?: return
        val event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build()
        shadowOf(sm).sendSensorEventToListeners(event, sensor)
    }

    /**
     * [args] = steps, then cadence (default 110 SPM): each step a step-detector event, and over its
     * interval a vertical swing of ±3 m/s² on linear acceleration, time passing as in [waitSeconds].
     */
    private fun walk(args: List<Double>) {
        val intervalMs = 60_000.0 / (args.getOrNull(1)?.takeIf { it > 0 } ?: 110.0)
        repeat(args[0].toInt()) {
            sense(Sensor.TYPE_STEP_DETECTOR, 1f)
            for (z in floatArrayOf(3f, 0f, -3f, 0f)) {
                waitSeconds(intervalMs / 4000.0)
                sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, z)
            }
        }
    }

    /**
     * [args] = latitude, longitude, accuracy in metres (default 5), altitude, speed in m/s: one fix from the GPS
     * provider to its listeners, and with an altitude the barometer's reading there.
     */
    private fun gps(args: List<Double>) {
        val app = RuntimeEnvironment.getApplication()
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = args[0]
            longitude = args[1]
            accuracy = (args.getOrNull(2) ?: 5.0).toFloat()
            args.getOrNull(3)?.let { altitude = it }
            args.getOrNull(4)?.let { speed = it.toFloat() }
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        // At that altitude the barometer reads the standard atmosphere's pressure (hPa).
        args.getOrNull(3)?.let { sense(Sensor.TYPE_PRESSURE, (SensorManager.PRESSURE_STANDARD_ATMOSPHERE * Math.pow(1 - it / 44330.0, 5.255)).toFloat()) }
    }

    /** Runs what is due on the main looper, answers a permission request, runs the services asked for, reports a new toast and writes the screen. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        answerPermissionRequest()
        runServices()
        shadowOf(Looper.getMainLooper()).idle()
        val toast = ShadowToast.getLatestToast()
        if (toast != null && toast !== lastToast) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        lastToast = toast
        writeScreen()
    }

    /** The system's part for services: creates and starts each one started, destroys each one stopped. */
    private fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name, true, javaClass.classLoader) as Class<out Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        services.entries.removeAll { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
    }

    /** The app's windows, bottom to top (activity first, then dialogs and pop-ups). */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    /** Draws every window at its place on one bitmap, dimming below a window that asks for it. */
    private fun writeScreen() {
        val windows = windows()
        val base = windows.firstOrNull() ?: return
        val bitmap = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        for (window in windows) {
            val params = window.layoutParams as? WindowManager.LayoutParams
            if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val at = IntArray(2).also { window.getLocationOnScreen(it) }
            if (window !== base && at[0] == 0 && at[1] == 0) {
                at[0] = (base.width - window.width) / 2
                at[1] = (base.height - window.height) / 2
            }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        screenFile.parentFile?.mkdirs()
        FileOutputStream(screenFile).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $screenFile")
    }

    /** The windows a finger reaches, top first: only the top one when it is a dialog. */
    private fun touchableWindows(): List<View> = windows().reversed().let { all ->
        val top = all.firstOrNull()?.layoutParams as? WindowManager.LayoutParams
        if (top?.type == WindowManager.LayoutParams.TYPE_APPLICATION) all.take(1) else all
    }

    /** Every shown view of the windows a finger reaches, top window first, each window's views in tree order. */
    private fun shownViews(): List<View> = touchableWindows().flatMap { root ->
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (!v.isShown) return
            out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        out
    }

    /** The text a view shows to the user: its text, else its content description. */
    private fun shownText(v: View): String? = ((v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
        ?: v.contentDescription?.toString())?.trim()

    /** The shown view whose text is [text]: an exact match first, then one that contains it. */
    private fun findByText(text: String): View {
        val views = shownViews()
        return views.firstOrNull { shownText(it) == text }
            ?: views.firstOrNull { shownText(it)?.contains(text, ignoreCase = true) == true }
            ?: throw HostInputException("nothing on screen shows \"$text\"")
    }

    /** A finger on the text: the nearest clickable view under it takes the click (a list row as an item click). */
    private fun tap(text: String) {
        val shown = findByText(text)
        shown.requestRectangleOnScreen(Rect(0, 0, shown.width, shown.height), true)
        var view: View? = shown
        while (view != null) {
            val parent = view.parent
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(view)
                parent.performItemClick(view, position, parent.getItemIdAtPosition(position))
                return
            }
            if (view.isClickable && view.isEnabled) {
                view.performClick()
                return
            }
            view = parent as? View
        }
        throw HostInputException("\"$text\" is shown but nothing there takes a tap")
    }

    /** Types [text] at the cursor of the focused text field, else of the first one on screen. */
    private fun type(text: String) {
        val views = shownViews()
        val field = views.firstOrNull { it is EditText && it.isFocused } as EditText?
            ?: views.firstOrNull { it is EditText && it.isEnabled } as EditText?
            ?: throw HostInputException("no text field on screen")
        field.requestFocus()
        val editable = field.text
        val start = minOf(field.selectionStart, field.selectionEnd).coerceAtLeast(0)
        val end = maxOf(field.selectionStart, field.selectionEnd).coerceAtLeast(0)
        editable.replace(start, end, text)
    }

    /** Drags a seek bar to [arg]'s percent: a touch down and up at that point of its track. */
    private fun seek(arg: String) {
        val percent = arg.substringBefore(' ').toDoubleOrNull()
            ?: throw HostInputException("seek needs a percent: seek <percent> [text]")
        val label = arg.substringAfter(' ', "").trim()
        val views = shownViews()
        val from = if (label.isEmpty()) 0 else views.indexOf(findByText(label)).coerceAtLeast(0)
        val bar = views.drop(from).firstOrNull { it is SeekBar && it.isEnabled } as SeekBar?
            ?: throw HostInputException("no seek bar on screen" + if (label.isEmpty()) "" else " after \"$label\"")
        val track = bar.width - bar.paddingLeft - bar.paddingRight
        val x = bar.paddingLeft + track * percent.coerceIn(0.0, 100.0).toFloat() / 100f
        val y = bar.height / 2f
        val down = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            bar.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /**
     * Lets [seconds] pass as on a phone: real time for the app's threads, the same on the main looper's clock;
     * [atRest], the linear acceleration reads 0 every 100 ms as a still phone's sensor keeps reporting.
     */
    private fun waitSeconds(seconds: Double, atRest: Boolean = false) {
        val looper = shadowOf(Looper.getMainLooper())
        var leftMs = (seconds * 1000).toLong()
        while (leftMs > 0) {
            val step = minOf(100L, leftMs)
            Thread.sleep(step)
            looper.idleFor(Duration.ofMillis(step))
            if (atRest) sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, 0f)
            leftMs -= step
        }
    }

    /** A command the screen can't carry out (no such text, field or seek bar): reported, the session goes on. */
    private class HostInputException(message: String) : Exception(message)
}
