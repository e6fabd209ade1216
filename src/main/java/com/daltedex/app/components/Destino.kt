package com.daltedex.app.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Destino de navegación. */
internal data class Destino(
    val ruta: String,
    val etiqueta: String,
    val icono: ImageVector,
    val iconoActivo: ImageVector,
    val permiso: String? = null,
    val central: Boolean = false
)
