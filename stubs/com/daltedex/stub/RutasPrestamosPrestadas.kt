/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the visit the
 * collector records from the loan file (ruta/visita.php). Computed from and written to the state.
 */
package com.daltedex.stub

import com.google.gson.JsonObject

private val RESULTADOS_VISITA = mapOf("no_estaba" to "No estaba", "promesa" to "Prometió pagar", "no_quiso" to "No quiso pagar",
    "cerrado" to "Casa cerrada", "mudado" to "Ya no vive ahí", "otro" to "Otra novedad")

fun ServidorPrueba.rutasPrestamosPrestadas() {
    ruta("ruta/visita.php") { p ->
        val pr = prestamoDe(p, p.entero("prestamo_id")) ?: return@ruta falla("Préstamo no encontrado.", 404)
        val resultado = p.texto("resultado")?.takeIf { it in RESULTADOS_VISITA } ?: return@ruta falla("Elige el resultado de la visita.", 422)
        if (resultado == "promesa" && p.texto("promesa_fecha").isNullOrBlank()) return@ruta falla("Indica la fecha en que promete pagar.", 422)
        val visita = JsonObject().apply {
            addProperty("visita_id", nuevoId("visitas")); addProperty("id", nuevoId("visitas")); addProperty("prestamo_id", pr.int("id"))
            addProperty("usuario_id", p.usuario!!.int("id")); addProperty("fecha", hoy()); addProperty("resultado", resultado)
            addProperty("resultado_nom", RESULTADOS_VISITA[resultado]); addProperty("promesa_fecha", p.texto("promesa_fecha")); addProperty("nota", p.texto("nota"))
        }
        lista("visitas").add(visita)
        ok(visita)
    }
}
