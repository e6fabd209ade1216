package com.daltedex.app.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Acceso del panel: etiqueta, iconos, color, insignia opcional y acción.
private data class AccesoPanel(
    val texto: String,
    val icono: ImageVector,
    val icono3d: Int,
    val color: Color,
    val insignia: Int = 0,
    val onClick: () -> Unit
)
