// Stand-in for the phone: runs the app under Robolectric and takes a person's taps and text.
package ar.com.obdefen.smarttv.android.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import ar.com.obdefen.smarttv.android.MainActivity
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Stand-in for the phone: starts the stand-in TVs, then MainActivity under Robolectric, and takes
 * commands on standard input, one a line: screen | tap TEXT (or #N, as numbered by screen) | type TEXT | wait MS | restart |
 * shot FILE (with -Drobolectric.graphicsMode=NATIVE) | quit.
 */
object PhoneHarness {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore.runClasses(PhoneSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class PhoneSession {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        // Started here, as in the tests: the JDK's TLS server fails outside Robolectric's class loader once it runs.
        StandInTVs.startAll()
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach(input::put); input.put("quit") }
        var app = ActivityScenario.launch(MainActivity::class.java)
        println("ready: screen | tap TEXT | type TEXT | wait MS | restart | shot FILE | quit")
        while (true) {
            val line = input.poll(50, TimeUnit.MILLISECONDS)
            if (line == null) {
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
                continue
            }
            val (cmd, arg) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (cmd) {
                    "screen" -> printScreen()
                    "tap" -> if (arg.startsWith("#")) {
                        compose.onAllNodes(hasClickAction(), useUnmergedTree = true)[arg.drop(1).toInt()]
                    } else {
                        compose.onAllNodes(hasText(arg) or hasContentDescription(arg), useUnmergedTree = true).onFirst()
                    }.apply { runCatching { performScrollTo() } }.performClick()
                    "type" -> compose.onNode(hasSetTextAction()).performTextReplacement(arg)
                    "wait" -> repeat((arg.toLong() / 50).toInt()) {
                        Thread.sleep(50)
                        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
                        compose.mainClock.advanceTimeBy(50)
                    }
                    "restart" -> {
                        app.close()
                        app = ActivityScenario.launch(MainActivity::class.java)
                    }
                    "shot" -> app.onActivity { shot(it, File(arg.ifEmpty { "screen.png" })) }
                    "quit" -> return app.close()
                    "" -> Unit
                    else -> println("? $line")
                }
                compose.waitForIdle()
                println("ok $line")
            } catch (e: Throwable) {
                println("! $line: ${e.message?.lineSequence()?.first()}")
            }
        }
    }

    /** Prints each window's texts and descriptions; #N numbers the clickable nodes, for `tap #N`. */
    private fun printScreen() {
        val clickable = compose.onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes().map { it.id }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            println("--- window")
            fun walk(n: SemanticsNode, depth: Int) {
                val label = listOfNotNull(
                    n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.let { "\"$it\"" },
                    n.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
                    n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "<$it>" },
                    clickable.indexOf(n.id).takeIf { it >= 0 }?.let { "#$it" },
                ).joinToString(" ")
                if (label.isNotEmpty()) println("  ".repeat(depth) + label)
                n.children.forEach { walk(it, depth + 1) }
            }
            walk(root, 0)
        }
    }

    /** Draws the activity (and a dialog shown over it) into a PNG. */
    private fun shot(activity: android.app.Activity, file: File) {
        val root = activity.window.decorView.rootView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
