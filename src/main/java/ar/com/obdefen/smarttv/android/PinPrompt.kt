/*
 * Hands a PIN from the UI to a driver's pairing thread. ask() publishes the message and the
 * WAITING_FOR_PIN state, then blocks on a queue; answer() from the UI puts the typed code there,
 * and update() reports the later steps. ask() clears older answers first, so it only takes a code
 * given after the question.
 */
package ar.com.obdefen.smarttv.android

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A driver's request for the code its TV shows while pairing (Android TV, Philips). The prompt in
 * SmartTVControlApp shows while the state is WAITING_FOR_PIN and hands the typed code back.
 */
object PinPrompt {
    private val _state = MutableStateFlow(PairingState.WELCOME)
    val state = _state.asStateFlow()
    private val _message = MutableStateFlow("")
    val message = _message.asStateFlow()
    private val answers = LinkedBlockingQueue<String>()

    /** Shows the prompt and waits, off the main thread, for the code; null when cancelled. */
    fun ask(message: String): String? {
        // Drops any answer left from an earlier prompt, so it is not taken as this code.
        answers.clear()
        _message.value = message
        _state.value = PairingState.WAITING_FOR_PIN
        // Waits at most five minutes. A timeout and an empty answer both give null.
        return (answers.poll(5, TimeUnit.MINUTES) ?: "").ifEmpty { null }
    }

    /** The pairing's next step (CONNECTING, SUCCESS, ERROR). */
    fun update(state: PairingState) {
        _state.value = state
    }

    /** The code the user typed, or "" when the prompt was cancelled. */
    fun answer(code: String) {
        // An empty code shows ERROR at once; ask() turns it into null.
        _state.value = if (code.isEmpty()) PairingState.ERROR else PairingState.ENTERING_PIN
        answers.put(code)
    }
}
