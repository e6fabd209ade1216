package com.daltedex.app.components.charts

/** Una barra del gráfico: etiqueta (ej. "Oct") y su valor. */
data class Barra(val etiqueta: String, val valor: Double)
