/*
 * Shows either the remote of the chosen TV or the list of found TVs with a scan toggle, driven by
 * the view model's flows and PinPrompt, with a pairing dialog drawn over either. Tapping a card
 * calls connect and sets remoteFor at once, which swaps the list for RemoteControlScreen; back or
 * the remote's own leave action disconnects and clears it. The Vizio dialog wins over the generic
 * PIN prompt: its session starts pairing on Dispatchers.IO when the dialog appears, and once the
 * PIN is taken it dismisses itself and connects to that TV. The generic prompt answers PinPrompt,
 * with an empty answer meaning cancel.
 */
package ar.com.obdefen.smarttv.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's screen: the TVs found and the scan, the remote of the chosen TV, and the pairing prompts.
 */
@Composable
fun SmartTVControlApp(viewModel: MainViewModel = viewModel()) {
    val devices by viewModel.devices.collectAsState()
    val isScanning by viewModel.isScanning.collectAsState()
    val isConnected by viewModel.isConnected.collectAsState()
    val showVizioPairing by viewModel.showVizioPairing.collectAsState()
    val vizioPairingDevice by viewModel.vizioPairingDevice.collectAsState()
    val pinState by PinPrompt.state.collectAsState()
    val pinMessage by PinPrompt.message.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Title of the open remote; null shows the list instead.
    var remoteFor by remember { mutableStateOf<String?>(null) }
    // Becomes true after the first connection, so later connections never reopen the remote by
    // themselves.
    var autoShown by remember { mutableStateOf(false) }

    // The saved TV that the app reconnects to at start opens its remote once it is connected.
    LaunchedEffect(isConnected) {
        // Runs on each change of isConnected; the title is the fixed "Smart TV" because no device
        // name is at hand in this effect.
        if (isConnected && !autoShown && remoteFor == null) remoteFor = "Smart TV"
        if (isConnected) autoShown = true
    }

    // Local copy so the null check smart-casts, which a delegated var does not allow.
    val name = remoteFor
    if (name != null) {
        // Disconnects before showing the list again, both for system back and for the remote's own
        // back action.
        val leave = {
            viewModel.disconnect()
            remoteFor = null
        }
        // Registered only while the remote shows, so back on the list gets the default handling.
        BackHandler(onBack = leave)
        RemoteControlScreen(name, leave, viewModel)
    } else {
        Column(
            modifier = Modifier.fillMaxSize().background(Color(0xFF1E1E1E)).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Smart TVs", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(if (isScanning) "Buscando TVs..." else "TVs encontradas: ${devices.size}", color = Color.Gray, modifier = Modifier.weight(1f))
                Button(onClick = { if (isScanning) viewModel.stopScan() else viewModel.scan() }) {
                    Text(if (isScanning) "Detener" else "Buscar TVs")
                }
            }
            // Opens the remote at once, titled with the device name, without waiting for the
            // connection to finish.
            devices.forEach { device ->
                Card(modifier = Modifier.fillMaxWidth().clickable {
                    viewModel.connect(device)
                    remoteFor = device.name
                }) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(device.name, fontWeight = FontWeight.Bold)
                        Text("${device.model} · ${device.ip}", fontSize = 12.sp)
                    }
                }
            }
        }
    }

    // Same local copy for smart casting.
    val vizio = vizioPairingDevice
    if (showVizioPairing && vizio != null) {
        // Keyed on the device: recompositions keep the session whose stored challenge pair()
        // needs, and another Vizio TV gets a new session.
        val session = remember(vizio) { VizioPairingSession(context, vizio.ip) }
        var message by remember(vizio) { mutableStateOf("Iniciando emparejamiento...") }
        // Runs once per device; both session calls block on the network, hence Dispatchers.IO.
        LaunchedEffect(vizio) {
            val started = withContext(Dispatchers.IO) { session.startPairing() }
            message = if (started) "Ingresa el PIN que muestra la TV" else "La TV no respondió"
        }
        PinDialog("Emparejar ${vizio.name}", message, onCancel = { viewModel.dismissVizioPairing() }) { pin ->
            scope.launch {
                // On success the session has already saved the token; on a refused PIN the dialog
                // stays open to try again against the same challenge.
                if (withContext(Dispatchers.IO) { session.pair(pin) }) {
                    viewModel.dismissVizioPairing()
                    viewModel.connect(vizio)
                } else {
                    message = "PIN incorrecto, intenta de nuevo"
                }
            }
        }
    } else if (pinState == PairingState.WAITING_FOR_PIN) {
        // The confirm button never sends an empty PIN, so an empty answer from this dialog always
        // means cancel.
        PinDialog("Emparejar TV", pinMessage, onCancel = { PinPrompt.answer("") }) { PinPrompt.answer(it) }
    }
}

/**
 * The pairing prompt: the TV's message and the code it shows. An empty code is not sent.
 */
@Composable
fun PinDialog(title: String, message: String, onCancel: () -> Unit, onPin: (String) -> Unit) {
    var pin by remember { mutableStateOf("") }
    // Tapping outside or pressing back counts as cancel.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { Button(onClick = { if (pin.isNotEmpty()) onPin(pin) }) { Text("Emparejar") } },
        dismissButton = { Button(onClick = onCancel) { Text("Cancelar") } },
        title = { Text(title) },
        text = {
            Column {
                Text(message)
                TextField(value = pin, onValueChange = { pin = it }, placeholder = { Text("PIN") })
            }
        }
    )
}
