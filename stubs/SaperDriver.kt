// Stand-in for the phone: README's start command runs MainActivity under Robolectric against the
// stand-in server (SaperServer) and plays typed commands, from standard input or from the file
// named on the command line, printing what the screen shows after each:
//   tap TEXT | cell ROW COL | flag ROW COL | type HINT TEXT | pick FILE | leave | back |
//   offline | online | sync | wait SECONDS | shot NAME (a PNG under target/)
package pl.draririo.saper

import android.app.Activity
import android.app.Dialog
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class SaperDriver {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("saper.commands", it) }
            val result = JUnitCore.runClasses(SaperDriver::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    @Test
    fun run() {
        val server = SaperServer().start()
        System.setProperty("saper.apiUrl", server.url)
        val phone = SaperPhone(Robolectric.buildActivity(MainActivity::class.java).setup(), server)
        phone.settle()
        println(phone.screen())
        val input = System.getProperty("saper.commands")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        input.useLines { lines ->
            lines.filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
                println("> $line")
                runCatching { phone.command(line.trim()) }.onFailure { println("! ${it.message}") }
                println(phone.screen())
            }
        }
        server.stop()
    }
}

/** The phone's part: finds views by their text, taps, types, picks pictures and runs the scheduled jobs. */
class SaperPhone(val controller: ActivityController<MainActivity>, val server: SaperServer) {
    val activity: MainActivity get() = controller.get()

    fun command(line: String) {
        val words = line.split(" ", limit = 3)
        // leave only calls pause, so the activity gets onPause but not onStop, whereas leaving an
        // app on Android also stops it.
        when (words[0]) {
            "tap" -> tap(line.substringAfter(' '))
            "cell" -> { cells()[index(words)].performClick(); settle() }
            "flag" -> { cells()[index(words)].performLongClick(); settle() }
            "type" -> type(line.substringAfter(' '))
            "pick" -> pick(File(words[1]))
            "leave" -> controller.pause()
            "back" -> { controller.resume(); settle() }
            "offline" -> server.stop()
            "online" -> server.start()
            "sync" -> println("jobs run: ${runJobs()}")
            "wait" -> { Thread.sleep(words[1].toLong() * 1000); shadowOf(Looper.getMainLooper()).idleFor(words[1].toLong(), TimeUnit.SECONDS) }
            "shot" -> shot(File("target/${words[1]}.png"))
            else -> error("nieznane polecenie: ${words[0]}")
        }
    }

    /** Waits until the app's background work is done and its results have reached the screen. */
    fun settle() {
        val executor = MainActivity::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(activity) as ExecutorService
        val looper = shadowOf(Looper.getMainLooper())
        repeat(100) {
            if (!executor.isShutdown) executor.submit {}.get(30, TimeUnit.SECONDS)
            if (looper.isIdle) {
                repeat(4) { Thread.sleep(50); looper.idle() }
                if (looper.isIdle) return
            }
            looper.idle()
        }
    }

    fun tap(text: String) {
        find(text).performClick()
        settle()
    }

    /** The view showing this text (or starting with it), topmost window first. */
    fun find(text: String): View {
        val views = windows().flatMap(::textViews)
        return views.firstOrNull { it.text.toString() == text } ?: views.firstOrNull { it.text.startsWith(text) }
            ?: error("nie ma na ekranie: $text")
    }

    /** Types into the field whose hint starts the line; the rest of the line is the text. */
    fun type(line: String) {
        val field = windows().flatMap(::textViews).filterIsInstance<EditText>().filter { line.startsWith("${it.hint} ") }
            .maxByOrNull { it.hint.length } ?: error("nie ma pola: $line")
        field.setText(line.removePrefix("${field.hint} "))
    }

    @Suppress("UNCHECKED_CAST")
    fun cells(): List<TextView> = MainActivity::class.java.getDeclaredField("cells").apply { isAccessible = true }.get(activity) as List<TextView>

    fun board(): String = cells().map { it.contentDescription }.chunked(9).joinToString("\n") { it.joinToString("") }

    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    fun screen(): String = windows().reversed().joinToString("\n--- okno ---\n") { root ->
        val texts = textViews(root).filter { it.contentDescription == null }
            .joinToString(" | ") { if (it is EditText) "[${it.hint}: ${it.text}]" else it.text.toString() }
        if (root === activity.window.decorView) "$texts\n${board()}" else texts
    }

    fun pick(file: File) {
        val picture = Uri.parse("content://saper.driver/" + file.name)
        shadowOf(activity.contentResolver).registerInputStreamSupplier(picture) { file.inputStream() }
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("aplikacja nie prosi o zdjęcie")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picture))
        settle()
    }

    /** Runs each job that JobScheduler holds, as the system would, and drops those that finished. */
    fun runJobs(): Int {
        val scheduler = activity.getSystemService(JobScheduler::class.java)!!
        val jobs = scheduler.allPendingJobs
        // Every pending job is started immediately, whatever constraints it was scheduled with,
        // whereas JobScheduler waits until those are met; a job still running after 30 s is left
        // pending.
        jobs.forEach { job ->
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.setupService(Class.forName(job.service.className) as Class<JobService>)
            service.onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))
            val deadline = System.currentTimeMillis() + 30_000
            while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(20)
            if (shadowOf(service).isJobFinished && !shadowOf(service).isRescheduleNeeded) scheduler.cancel(job.id)
        }
        settle()
        return jobs.size
    }

    fun shot(file: File) {
        val root = windows().first()
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("zapisano ${file.path}")
    }

    private fun windows(): List<View> = listOfNotNull(dialog()?.window?.decorView, activity.window.decorView)

    private fun index(words: List<String>) = words[1].toInt() * 9 + words[2].toInt()

    /** The visible views under root, root first. */
    fun views(root: View = windows().first()): List<View> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is ViewGroup -> listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
        else -> listOf(root)
    }

    private fun textViews(root: View): List<TextView> = views(root).filterIsInstance<TextView>()
}
