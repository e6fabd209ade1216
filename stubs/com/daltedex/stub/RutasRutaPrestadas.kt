/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the smallest working versions of
 * calls owned by other areas that the collector's route reads: the route itself
 * (clientes/index.php).
 */
package com.daltedex.stub

import com.google.gson.JsonObject

fun ServidorPrueba.rutasRutaPrestadas() {
    // La ruta: los préstamos activos (los del cobrador, o todos para la oficina) en el orden guardado.
    ruta("clientes/index.php") { p ->
        val u = p.usuario!!
        val esCobrador = u.str("rol") == "cobrador"
        ok(lista("prestamos").map { it.asJsonObject }
            .filter { it.int("empresa_id") == u.int("empresa_id") && it.str("estado") == "activo" && (!esCobrador || it.int("cobrador_id") == u.int("id")) }
            .map { it to porId("clientes", it.int("cliente_id"))!! }
            .sortedBy { (_, c) -> c.int("orden") }
            .map { (pr, c) ->
                val id = pr.int("id")
                val actual = cuotasDe(id).firstOrNull { estadoCuota(it) != "pagada" }
                JsonObject().apply {
                    addProperty("prestamo_id", id); addProperty("cliente_id", c.int("id"))
                    addProperty("cliente", nombreCliente(id))
                    listOf("telefono", "direccion", "latitud", "longitud").forEach { add(it, c.get(it)) }
                    add("capital", pr.get("capital")); add("monto_cuota", pr.get("monto_cuota")); add("estado", pr.get("estado"))
                    addProperty("saldo", saldo(id))
                    addProperty("a_cobrar", vencido(id, conHoy = true))
                    addProperty("dias_atraso", diasAtraso(id))
                    addProperty("mapa_cuotas", mapaCuotas(id))
                    addProperty("proxima_cuota", actual?.str("fecha_vencimiento"))
                    addProperty("cuota_id_actual", actual?.int("id"))
                    addProperty("cuota_pendiente_actual", actual?.let { redondear(it.num("monto") - it.num("monto_pagado")) })
                }
            })
    }
}
