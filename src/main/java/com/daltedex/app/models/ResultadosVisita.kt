package com.daltedex.app.models

/**
 * Resultados posibles de una visita, como pares (clave, nombre legible).
 */
object ResultadosVisita {

    /** Todas las opciones de resultado. */
    val TODOS: List<Pair<String, String>> = listOf(
        "no_estaba" to "No estaba",
        "promesa" to "Prometió pagar",
        "no_quiso" to "No quiso pagar",
        "cerrado" to "Casa cerrada",
        "mudado" to "Ya no vive ahí",
        "otro" to "Otra novedad"
    )

    /** Sólo "promesa" pide fecha. */
    fun pideFecha(resultado: String): Boolean = resultado == "promesa"

    /** Nombre legible de una clave de resultado; "Novedad" si no se conoce. */
    fun nombre(resultado: String?): String =
        TODOS.firstOrNull { it.first == resultado }?.second ?: "Novedad"
}
