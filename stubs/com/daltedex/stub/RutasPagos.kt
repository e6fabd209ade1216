/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the calls under pagos/. An
 * advance payment (adelanto) spread over the loan's unpaid instalments, applied once per cobro_uid.
 */
package com.daltedex.stub

import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

fun ServidorPrueba.rutasPagos() {
    ruta("pagos/adelanto.php") { p ->
        val u = p.usuario!!
        val prestamo = porId("prestamos", p.entero("prestamo_id"))?.takeIf { it.get("empresa_id") == u.get("empresa_id") }
            ?: return@ruta falla("Préstamo no encontrado.", 404)
        val cuotas = lista("cuotas").map { it.asJsonObject }
            .filter { it.get("prestamo_id") == prestamo.get("id") }.sortedBy { it.get("numero").asInt }
        fun falta(c: JsonObject) = c.get("monto").asDouble - c.get("monto_pagado").asDouble
        fun resultado(pago: JsonObject, pagadas: Int, duplicado: Boolean) = ok(JsonObject().apply {
            add("pago_id", pago.get("id")); add("prestamo_id", prestamo.get("id")); add("monto", pago.get("monto"))
            addProperty("saldo_restante", Math.round(cuotas.sumOf { falta(it) } * 100) / 100.0)
            addProperty("cuotas_pagadas", pagadas); addProperty("duplicado", duplicado)
        })
        val uid = p.texto("cobro_uid")
        lista("pagos").map { it.asJsonObject }.firstOrNull { uid != null && it.get("cobro_uid")?.asString == uid }
            ?.let { return@ruta resultado(it, 0, true) }
        val monto = p.numero("monto") ?: 0.0
        if (monto <= 0) return@ruta falla("El monto debe ser mayor a cero.", 422)
        if (monto > cuotas.sumOf { falta(it) } + 0.005) return@ruta falla("El monto supera el saldo del préstamo.", 422)
        var resto = monto
        var pagadas = 0
        for (c in cuotas.filter { falta(it) > 0 }) {
            if (resto <= 0) break
            val abono = minOf(resto, falta(c))
            c.addProperty("monto_pagado", c.get("monto_pagado").asDouble + abono)
            resto -= abono
            if (falta(c) <= 0.005) { c.addProperty("estado", "pagada"); pagadas++ }
        }
        val pago = JsonObject().apply {
            addProperty("id", nuevoId("pagos")); add("prestamo_id", prestamo.get("id")); addProperty("monto", monto)
            addProperty("metodo", p.texto("metodo") ?: "efectivo"); addProperty("referencia", p.texto("referencia"))
            addProperty("cobro_uid", uid); add("cobrador_id", u.get("id"))
            addProperty("fecha", p.texto("cobrado_en") ?: LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
        }
        lista("pagos").add(pago)
        resultado(pago, pagadas, false)
    }
}
