package com.daltedex.app.components.charts

import androidx.compose.ui.graphics.Color

/** Un sector del donut: etiqueta, valor y color. */
data class Porcion(val etiqueta: String, val valor: Int, val color: Color)
