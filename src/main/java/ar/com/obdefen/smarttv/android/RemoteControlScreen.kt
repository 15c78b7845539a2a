/*
 * Draws a TV remote screen in Compose that turns taps into calls on MainViewModel: key commands,
 * free text, app launches and reconnects. Connection status, the shortcut list and a pending UI
 * action are collected from the view model as state, so the screen recomposes when any of them
 * changes. Remembered local flags drive a chain of dialogs. The report list stores the chosen
 * button and opens the feedback dialog, whose answer is logged and shown as a green message that
 * clears itself after three seconds. AppButton, RemoteButton and ButtonFeedbackDialog are the
 * reusable pieces the screen is built from.
 */
package ar.com.obdefen.smarttv.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Builds the whole remote. Every key button goes through the local send helper, and most app
 * buttons go through the local open helper, so each tap gets a haptic tick before the view model
 * call. Dialog visibility and the report selection live in remembered state, so they survive
 * recomposition but not leaving this screen.
 */
@Composable
fun RemoteControlScreen(deviceName: String, onBack: () -> Unit, viewModel: MainViewModel) {
    val haptic = LocalHapticFeedback.current
    // The view model flows are collected here with collectAsState, so a change from the view model
    // triggers recomposition of the status text, the shortcut column and the keyboard effect.
    val connectionStatus by viewModel.connectionStatus.collectAsState()
    val isConnected = connectionStatus == ConnectionStatus.CONNECTED
    val shortcuts by viewModel.shortcutList.collectAsState()
    val uiAction by viewModel.uiAction.collectAsState()
    
    // The keyboard dialog flag and its text are independent of the report flow. textToSend is
    // never reset here, so reopening the dialog shows the last text typed or sent.
    var showKeyboardDialog by remember { mutableStateOf(false) }
    var textToSend by remember { mutableStateOf("") }

    // The effect is keyed on uiAction, so it restarts whenever the view model publishes a new
    // action. On "SHOW_KEYBOARD" it opens the dialog and calls clearUiAction so the same action
    // does not reopen the dialog on a later recomposition.
    LaunchedEffect(uiAction) {
        if (uiAction == "SHOW_KEYBOARD") {
            showKeyboardDialog = true
            viewModel.clearUiAction()
        }
    }

    // Report flow state: showReportDialog lists the buttons, selectedButtonToReport holds the
    // chosen (display name, key name) pair, showFeedbackDialog asks whether it worked, and a
    // non-empty feedbackMessage shows the thank-you card.
    var showReportDialog by remember { mutableStateOf(false) }
    var selectedButtonToReport by remember { mutableStateOf<Pair<String, String>?>(null) }
    var showFeedbackDialog by remember { mutableStateOf(false) }
    var feedbackMessage by remember { mutableStateOf("") }

    // Haptic tick followed by the key command
    fun send(key: String) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        viewModel.sendCommand(key)
    }

    // Confirm passes the current text to viewModel.sendText and then closes the dialog. Close and
    // an outside tap only hide the dialog and send nothing.
    if (showKeyboardDialog) {
        AlertDialog(
            onDismissRequest = { showKeyboardDialog = false },
            confirmButton = { 
                Button(onClick = {
                    viewModel.sendText(textToSend)
                    showKeyboardDialog = false
                }) { Text("Enviar") } 
            },
            dismissButton = { Button(onClick = { showKeyboardDialog = false }) { Text("Cerrar") } },
            title = { Text("Enviar texto") },
            text = {
                TextField(
                    value = textToSend,
                    onValueChange = { textToSend = it },
                    placeholder = { Text("Escribe aquí...") }
                )
            }
        )
    }

    if (showReportDialog) {
        // Each pair maps the label shown in the list to the key name that is logged with the
        // feedback. These names are only reported here, not sent to the TV, so they are
        // independent of the strings the remote buttons send.
        val availableButtons = listOf(
            "Power" to "KEY_POWER",
            "Volumen +" to "KEY_VOLUP",
            "Volumen -" to "KEY_VOLDOWN",
            "Mute" to "KEY_MUTE",
            "Canal +" to "KEY_CHUP",
            "Canal -" to "KEY_CHDOWN",
            "Arriba" to "KEY_UP",
            "Abajo" to "KEY_DOWN",
            "Izquierda" to "KEY_LEFT",
            "Derecha" to "KEY_RIGHT",
            "OK/Enter" to "KEY_ENTER",
            "Back" to "KEY_RETURN",
            "Exit" to "KEY_EXIT",
            "Play/Pause" to "KEY_PAUSE",
            "Stop" to "KEY_STOP",
            "Netflix" to "KEY_NETFLIX",
            "YouTube" to "KEY_YOUTUBE",
            "Prime Video" to "PRIME",
            "Disney+" to "DISNEY"
        )

        // confirmButton is empty, so the dialog closes either through Cerrar or by picking an
        // entry, which swaps it for the feedback dialog.
        AlertDialog(
            onDismissRequest = { showReportDialog = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showReportDialog = false }) { Text("Cerrar") } },
            title = { Text("Reportar botón") },
            text = {
                Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    // Picking an entry stores the pair first and then flips the two flags. On the
                    // next composition the report dialog is gone and the feedback dialog sees a
                    // non-null selection.
                    availableButtons.forEach { (displayName, keyName) ->
                        TextButton(
                            onClick = {
                                selectedButtonToReport = displayName to keyName
                                showReportDialog = false
                                showFeedbackDialog = true
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(displayName)
                        }
                    }
                }
            },
            containerColor = Color(0xFF2C2C2C)
        )
    }

    // Both conditions are required: the flag alone is not enough if the selection was cleared. The
    // null check in the condition is what makes the !! below hold.
    if (showFeedbackDialog && selectedButtonToReport != null) {
        val (displayName, keyName) = selectedButtonToReport!!
        // The brand is whatever follows the last " - " in the device name, minus a trailing " TV".
        // For example, "Sala - Marca TV" gives "Marca TV" and then "Marca". A name without " - "
        // is kept whole, apart from the suffix removal.
        val tvBrand = deviceName.substringAfterLast(" - ").removeSuffix(" TV")
        ButtonFeedbackDialog(
            displayName = displayName,
            tvBrand = tvBrand,
            onDismiss = { 
                showFeedbackDialog = false
                selectedButtonToReport = null
            },
            onFeedback = { worked ->
                FirebaseMonitoring.logButtonFeedback(tvBrand, keyName, worked, null)
                feedbackMessage = if (worked) "¡Gracias! Reportaste que $displayName funciona correctamente." else "Gracias por reportar que $displayName no funciona. Trabajaremos en mejorarlo."
                showFeedbackDialog = false
                selectedButtonToReport = null
            }
        )
    }

    // The card is shown only while the message is non-empty. Both dismiss paths of the feedback
    // dialog clear the selection, but only an answer sets a message.
    if (feedbackMessage.isNotEmpty()) {
        // Keyed on the message text, so a new message restarts the three-second timer. Once the
        // message becomes empty, this branch leaves composition and the effect is cancelled with
        // it.
        LaunchedEffect(feedbackMessage) {
            delay(3000)
            feedbackMessage = ""
        }
        Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.TopStart) {
            Card(modifier = Modifier.align(Alignment.BottomCenter), colors = CardDefaults.cardColors(containerColor = Color(0xFF43A047))) {
                Text(text = feedbackMessage, modifier = Modifier.padding(16.dp), color = Color.White)
            }
        }
    }

    // The outer column scrolls vertically, so the full remote stays reachable on short screens.
    // The report list scrolls separately inside its own dialog.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1E1E1E))
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // --- HEADER ---
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Back navigation is delegated to the caller through onBack; no view model call is
            // made here.
            IconButton(onClick = onBack) {
                Text("<") 
            }
            Text(
                text = deviceName,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 8.dp)
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both whens have no else branch, so the four ConnectionStatus cases must cover every
            // value. A new status needs a branch for its text and its color.
            Text(
                text = when(connectionStatus) {
                    ConnectionStatus.CONNECTED -> "Conectado"
                    ConnectionStatus.CONNECTING -> "Conectando..."
                    ConnectionStatus.ERROR -> "Error de conexión"
                    ConnectionStatus.DISCONNECTED -> "Desconectado"
                },
                color = when(connectionStatus) {
                    ConnectionStatus.CONNECTED -> Color.Green
                    ConnectionStatus.CONNECTING -> Color(0xFFFFA500)
                    ConnectionStatus.ERROR -> Color.Red
                    ConnectionStatus.DISCONNECTED -> Color.Gray
                },
                fontSize = 12.sp
            )
            Row {
                // "!" starts the report flow, and "↻" asks the view model to reconnect. Neither
                // goes through send, so neither gives haptic feedback.
                IconButton(onClick = { showReportDialog = true }) {
                    Text("!") 
                }
                IconButton(onClick = { viewModel.reconnect() }) {
                    Text("↻")
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        Row(modifier = Modifier.fillMaxWidth()) {
            // A fixed 80 dp left column holds power and the shortcuts, and the right column takes
            // the remaining width through weight(1f).
            Column(
                modifier = Modifier.width(80.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                RemoteButton(
                    icon = Icons.Default.PowerSettingsNew,
                    color = Color.Red,
                    onClick = { send("KEY_POWER") }
                )

                Text("Shortcuts", color = Color.Gray, fontSize = 10.sp)

                // Shortcut color is masked with 0xFFFFFFFFL so only the low 32 bits reach
                // Color(Long) as ARGB. A sign-extended value such as the Long form of Int
                // 0xFF000000 becomes 0xFF000000 again instead of a negative number. The click runs
                // item.action directly, without the send helper.
                shortcuts.forEachIndexed { index, item ->
                    RemoteButton(
                        icon = item.icon,
                        text = item.name,
                        color = Color(item.color and 0xFFFFFFFFL),
                        onClick = item.action,
                        modifier = Modifier.pointerInput(Unit) {
                            // pointerInput is keyed on Unit, so this gesture block is installed
                            // once and not restarted per item change. A long press gives a haptic
                            // tick, and drag movements are received but ignored.
                            detectDragGesturesAfterLongPress(
                                onDragStart = { haptic.performHapticFeedback(HapticFeedbackType.LongPress) },
                                onDrag = { _: PointerInputChange, _: Offset -> }
                            )
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.width(16.dp))

            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        RemoteButton(icon = Icons.Default.Add, onClick = { send("KEY_VOLUP") })
                        Text("VOL", modifier = Modifier.padding(vertical = 4.dp), color = Color.Gray, fontSize = 10.sp)
                        RemoteButton(icon = Icons.Default.Remove, onClick = { send("KEY_VOLDOWN") })
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        RemoteButton(icon = Icons.Default.VolumeOff, onClick = { send("KEY_MUTE") })
                        Text("MUTE", modifier = Modifier.padding(vertical = 4.dp), color = Color.Gray, fontSize = 10.sp)
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        RemoteButton(icon = Icons.Default.KeyboardArrowUp, onClick = { send("KEY_CHUP") })
                        Text("CH", modifier = Modifier.padding(vertical = 4.dp), color = Color.Gray, fontSize = 10.sp)
                        RemoteButton(icon = Icons.Default.KeyboardArrowDown, onClick = { send("KEY_CHDOWN") })
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                // A 160 dp circle with the four arrow buttons pinned to its edges. The 50 dp OK
                // disc sits in the center, drawn after the arrows.
                Box(modifier = Modifier.size(160.dp).background(Color(0xFF2C2C2C), CircleShape)) {
                    IconButton(onClick = { send("KEY_UP") }, modifier = Modifier.align(Alignment.TopCenter)) { Text("^") }
                    IconButton(onClick = { send("KEY_DOWN") }, modifier = Modifier.align(Alignment.BottomCenter)) { Text("v") }
                    IconButton(onClick = { send("KEY_LEFT") }, modifier = Modifier.align(Alignment.CenterStart)) { Text("<") }
                    IconButton(onClick = { send("KEY_RIGHT") }, modifier = Modifier.align(Alignment.CenterEnd)) { Text(">") }
                    // OK uses a clickable Box instead of an IconButton so it can have its own
                    // circular background. It still calls send, so it gets the haptic tick.
                    Box(
                        modifier = Modifier.align(Alignment.Center).size(50.dp).background(Color(0xFF3A3A3A), CircleShape).clickable { send("KEY_ENTER") },
                        contentAlignment = Alignment.Center
                    ) { Text("OK", color = Color.White, fontWeight = FontWeight.Bold) }
                }

                Spacer(modifier = Modifier.height(20.dp))

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        IconButton(onClick = { send("KEY_RETURN") }) { Text("<-") }
                        Text("Back", color = Color.Gray, fontSize = 10.sp)
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        IconButton(onClick = { send("KEY_EXIT") }) { Text("X") }
                        Text("Exit", color = Color.Gray, fontSize = 10.sp)
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        IconButton(onClick = { send("KEY_PAUSE") }) { Text("||") }
                        Text("Play/Pause", color = Color.Gray, fontSize = 10.sp)
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        IconButton(onClick = { send("KEY_STOP") }) { Text("[]") }
                        Text("Stop", color = Color.Gray, fontSize = 10.sp)
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                Text("Streaming Apps", color = Color.Gray, fontSize = 14.sp, modifier = Modifier.align(Alignment.Start))
                Spacer(modifier = Modifier.height(8.dp))
                
                // open is local to this column, so only the app buttons below can use it. It pairs
                // the haptic tick with viewModel.openApp.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Haptic tick followed by launching the app with the given id
                    fun open(appId: String) {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        viewModel.openApp(appId)
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Netflix and YouTube first send their key command and then open the app
                        // by id. They call the view model directly, so they give no haptic tick.
                        AppButton("Netflix", Color(0xFFE50914)) { 
                            viewModel.sendCommand("KEY_NETFLIX")
                            viewModel.openApp("3201907018807") 
                        }
                        AppButton("Disney+", Color(0xFF113CCF)) { open("3201901017640") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Prime, Flow and Twitch use dedicated view model methods instead of an id
                        // passed to openApp, and none of them give haptic feedback.
                        AppButton("Prime", Color(0xFF00A8E1)) { viewModel.openPrime() }
                        AppButton("YouTube", Color(0xFFFF0000)) { 
                            viewModel.sendCommand("KEY_YOUTUBE")
                            viewModel.openApp("111299001912") 
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AppButton("Spotify", Color(0xFF1DB954)) { open("3201606009684") }
                        AppButton("Flow", Color(0xFF00ADEF)) { viewModel.openFlow() }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AppButton("Twitch", Color(0xFF9146FF)) { viewModel.openTwitch() }
                        AppButton("Browser", Color(0xFFFFA500)) { open("org.tizen.browser") }
                    }
                }
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Botón que muestra el nombre de una app, sin icono.
 */
@Composable
fun AppButton(name: String, color: Color, onClick: () -> Unit) {
    // Fixed 100×50 dp so every app button in the two-per-row grid has the same size. Long names
    // are cut to one line.
    Button(
        onClick = onClick,
        modifier = Modifier.width(100.dp).height(50.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = color
        )
    ) {
        Text(
            text = name,
            color = Color.White,
            fontSize = 10.sp,
            maxLines = 1
        )
    }
}

/**
 * Componente de botón genérico.
 * Soporta tanto iconos vectoriales (Material Design) como texto plano.
 */
@Composable
fun RemoteButton(
    icon: ImageVector? = null,
    text: String? = null,
    color: Color = Color.White,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first and the fixed 70 dp size after it. Background comes
    // before clickable, and padding after it, so the click area and ripple cover the whole tinted
    // square.
    Column(
        modifier = modifier
            .size(70.dp)
            .background(color.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The text doubles as the icon's content description. An icon-only button therefore passes
        // null, and a button with neither an icon nor text shows an empty square.
        if (icon != null) Icon(icon, contentDescription = text, tint = color)
        if (text != null) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(text, color = color, fontSize = 10.sp, maxLines = 1)
        }
    }
}

/**
 * Asks whether the reported button worked on this TV.
 */
@Composable
fun ButtonFeedbackDialog(displayName: String, tvBrand: String, onDismiss: () -> Unit, onFeedback: (Boolean) -> Unit) {
    // Confirm reports true and dismiss reports false through onFeedback. An outside tap calls only
    // onDismiss, which in the screen clears the selection without logging anything.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onFeedback(true) }) { Text("Funciona") } },
        dismissButton = { Button(onClick = { onFeedback(false) }) { Text("No funciona") } },
        title = { Text("Reportar $displayName") },
        text = { Text("¿El botón $displayName funciona en tu TV $tvBrand?") }
    )
}
