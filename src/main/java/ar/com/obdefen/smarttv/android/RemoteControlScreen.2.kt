package ar.com.obdefen.smarttv.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

@Composable
fun RemoteControlScreen(
    viewModel: MainViewModel,
    onMinimize: () -> Unit
) {
    // This is read here during composition because send runs later from click handlers, outside
    // composable scope.
    val haptic = LocalHapticFeedback.current

    // ── Estados UI ────────────────────────────────────────────────────────────
    val connectionStatus by viewModel.connectionStatus.collectAsState()
    val shortcuts by viewModel.shortcuts.collectAsState()
    val uiAction by viewModel.uiAction.collectAsState()

    // ── Dialogs ───────────────────────────────────────────────────────────────
    var showKeyboardDialog by remember { mutableStateOf(false) }
    // Plain remember keeps dialog state across recompositions but not across configuration
    // changes.
    var textToSend by remember { mutableStateOf("") }

    fun send(key: String) {
        // Every key press, short taps included, fires the LongPress haptic before the command is
        // sent.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        viewModel.sendCommand(key)
    }

    var showReportDialog by remember { mutableStateOf(false) }
    // Null means no button is selected for reporting.
    var selectedButtonToReport by remember { mutableStateOf<Pair<String, String>?>(null) }
    var showFeedbackDialog by remember { mutableStateOf(false) }
    var feedbackMessage by remember { mutableStateOf("") }
}

/**
 * Botón que muestra el nombre de una app, sin icono.
 */
@Composable
fun AppButton(name: String, color: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.width(100.dp).height(50.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = color
        )
    ) {
        // Long names are cut to one line to fit the fixed 100dp width.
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
    // Order matters here. Clickable comes before padding, so the whole 70dp tinted box takes taps,
    // while the padding only insets the content.
    Column(
        modifier = modifier
            .size(70.dp)
            .background(color.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label doubles as the accessibility description, so icon-only buttons get none.
        if (icon != null) Icon(icon, contentDescription = text, tint = color)
        // The spacer appears only with a label, so an icon-only button stays centred. With neither
        // icon nor text, the box is empty but still clickable.
        if (text != null) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(text, color = color, fontSize = 10.sp, maxLines = 1)
        }
    }
}
