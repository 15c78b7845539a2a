/*
 * Holds one shortcut's id, label, icon, color as a Long, and the callback to run when it is
 * chosen.
 */
package ar.com.obdefen.smarttv.android

import androidx.compose.ui.graphics.vector.ImageVector

data class ShortcutItem(
    val id: String,
    val name: String,
    val icon: ImageVector,
    val color: Long,
    val action: () -> Unit
)
