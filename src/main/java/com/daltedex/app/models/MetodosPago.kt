package com.daltedex.app.models

/**
 * Métodos de pago disponibles.
 */
object MetodosPago {
    /** id de método -> etiqueta visible */
    val TODOS: List<Pair<String, String>> = listOf(
        "efectivo" to "Efectivo",
        "yape" to "Yape",
        "plin" to "Plin",
        "transferencia" to "Transferencia",
        "deposito" to "Depósito",
        "otro" to "Otro"
    )

    /** ¿Este método pide un número de operación/referencia? */
    fun pideReferencia(metodo: String): Boolean =
        metodo in listOf("yape", "plin", "transferencia", "deposito")
}
