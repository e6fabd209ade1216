package com.daltedex.app.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Destino del menú de administración, ligado a una [capacidad]. */
private data class DestinoAdmin(
    val ruta: String,
    val etiqueta: String,
    val icono: ImageVector,
    val iconoActivo: ImageVector,
    val capacidad: String = ""
)
