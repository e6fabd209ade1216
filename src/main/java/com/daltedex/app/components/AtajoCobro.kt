package com.daltedex.app.components

/** Atajo de cobro: una etiqueta y el monto que representa. */
data class AtajoCobro(val etiqueta: String, val monto: Double)
