/*
 * Turns modalidad and estado codes into display labels, and MODALIDADES_PAGO pairs each payment
 * code with its label.
 */
package com.daltedex.app.models

val MODALIDADES_PAGO = listOf(
    "diario" to "Diario",
    "semanal" to "Semanal",
    "quincenal" to "Quincenal",
    "mensual" to "Mensual"
)

/**
 * Any other code, including "diario" and null, returns "días".
 */
fun unidadModalidad(m: String?): String = when (m) {
    "mensual" -> "meses"
    "quincenal" -> "quincenas"
    "semanal" -> "semanas"
    else -> "días"
}

/**
 * Unknown estados come back unchanged.
 */
fun textoEstadoSolicitud(e: String) = when (e) {
    "pendiente" -> "Pendiente"
    "aprobada" -> "Aprobada"
    "rechazada" -> "Rechazada"
    "desembolsada" -> "Desembolsada"
    "anulada" -> "Anulada"
    else -> e
}
