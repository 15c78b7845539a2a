/*
 * Drives MainActivity through Compose test APIs and checks, in StandInTVs.events, what each remote
 * button makes the Samsung TV receive. Rule order matters: SamsungStandIn must listen before the
 * activity starts so the sweep finds it. Every test first opens the remote from the list and waits
 * for the connected label. received() then returns only the keys and launches logged since its
 * previous call, by moving from forward.
 */
package ar.com.obdefen.smarttv.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import ar.com.obdefen.smarttv.android.stubs.SamsungStandIn
import ar.com.obdefen.smarttv.android.stubs.StandInTVs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The remote screen's jobs, from the app's start to the Samsung stand-in. */
@RunWith(RobolectricTestRunner::class)
class RemoteScreenTest {
    // The TV is on before the app starts and sweeps.
    @get:Rule(order = 0)
    val on = object : ExternalResource() {
        override fun before() = SamsungStandIn.start()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    private val tv = "Samsung Sala"
    /**
     * Index in StandInTVs.events where the next received() starts reading.
     */
    private var from = 0

    /**
     * Uses the unmerged tree so text inside buttons is found.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String, index: Int = 0) {
        waitUntil(text) { shown(text) }
        // index picks among equal labels; scrolling throws for nodes outside a scrollable, so its
        // failure is ignored.
        compose.onAllNodes(hasText(text), useUnmergedTree = true)[index].apply { runCatching { performScrollTo() } }.performClick()
    }

    /** What the TV received since the last call: keys and app launches. */
    private fun received(count: Int): List<String> {
        // Waits for at least count events; any extra events that already arrived are returned too.
        waitUntil("$count events") { events().size >= count }
        return events().also { from = StandInTVs.events.size }
    }

    /**
     * Drops the TV prefix, e.g. "TV Samsung: key KEY_UP" becomes "key KEY_UP".
     */
    private fun events() = StandInTVs.events.drop(from).filter { it.startsWith("TV Samsung: key") || it.startsWith("TV Samsung: launch") }
        .map { it.substringAfter(": ") }

    @Before
    fun openRemote() {
        tap(tv)
        // Conectado appears once the remote reports the connection.
        waitUntil("connected") { shown("Conectado") }
        from = StandInTVs.events.size
    }

    @Test
    fun keysReachTheTvInOrder() {
        // The icon buttons (power, VOL+/-, mute, CH+/-) are the clickable nodes without text.
        val icons = compose.onAllNodes(hasClickAction() and !hasText("", substring = true))
        for (i in 0..5) icons[i].performClick()
        listOf("^", "v").forEach { tap(it) }
        // The first "<" is the back arrow, so LEFT is the second one.
        tap("<", 1)
        listOf(">", "OK", "<-", "X", "||", "[]").forEach { tap(it) }
        assertEquals(
            "POWER VOLUP VOLDOWN MUTE CHUP CHDOWN UP DOWN LEFT RIGHT ENTER RETURN EXIT PAUSE STOP".split(" ").map { "key KEY_$it" },
            received(15)
        )
    }

    @Test
    fun appButtonsLaunchTheirIds() {
        listOf("Netflix", "Disney+", "YouTube", "Spotify", "Browser").forEach { tap(it) }
        assertEquals(
            listOf("3201907018807", "3201901017640", "111299001912", "3201606009684", "org.tizen.browser").map { "launch $it" },
            received(5)
        )
        tap("Prime")
        // Prime sends four launches in this order.
        assertEquals(listOf("3201512006785", "3201910019365", "org.tizen.primevideo", "org.tizen.ignition").map { "launch $it" }, received(4))
        tap("Flow")
        assertEquals(listOf("launch 3201710015067", "launch 3201608010191"), received(2))
        tap("Twitch")
        assertEquals(listOf("launch 3201910019378", "launch 3201412000028"), received(2))
    }

    @Test
    fun shortcutsSendTheirKeys() {
        tap("Audio BT")
        // One shortcut sends a seven-key sequence.
        assertEquals("MENU DOWN ENTER ENTER DOWN DOWN ENTER".split(" ").map { "key KEY_$it" }, received(7))
        tap("TV Aire")
        assertEquals(listOf("key KEY_TV", "key KEY_TV"), received(2))
    }

    @Test
    fun searchOpensTheKeyboardThatSendsOnlyKeysTheTvHas() {
        tap("Buscar")
        assertEquals(listOf("key KEY_SEARCH"), received(1))
        // Only the digits reach the TV; the view model logs a and b as blocked.
        compose.onNode(hasSetTextAction()).performTextInput("12 ab")
        tap("Enviar")
        waitUntil("letters refused") { ShadowLog.getLogsForTag("MainViewModel").count { it.msg.startsWith("Blocked invalid command attempt: KEY_") } == 2 }
        assertEquals(listOf("key KEY_1", "key KEY_2"), received(2))
    }

    @Test
    fun reportedButtonIsThankedForThreeSeconds() {
        tap("!")
        tap("Power")
        tap("Funciona")
        val thanks = "¡Gracias! Reportaste que Power funciona correctamente."
        waitUntil("thanks") { shown(thanks) }
        // At 2900 ms the thanks still shows; 200 ms more passes three seconds and it is gone.
        compose.mainClock.advanceTimeBy(2900)
        assertTrue(shown(thanks))
        compose.mainClock.advanceTimeBy(200)
        assertFalse(shown(thanks))
    }

    @Test
    fun backDisconnectsAndShowsTheList() {
        tap("<")
        waitUntil("list") { shown("Smart TVs") }
        // The activity's own view model, the one the screen uses.
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        waitUntil("disconnected") { vm.connectionStatus.value == ConnectionStatus.DISCONNECTED }
    }
}
