/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the calls under pagos/. An
 * advance payment (adelanto) spread over the loan's unpaid instalments, applied once per cobro_uid.
 */
package com.daltedex.stub

import com.google.gson.JsonObject

fun ServidorPrueba.rutasPagos() {
    ruta("pagos/adelanto.php") { p ->
        val u = p.usuario!!
        val prestamo = porId("prestamos", p.entero("prestamo_id"))?.takeIf { it.get("empresa_id") == u.get("empresa_id") }
            ?: return@ruta falla("Préstamo no encontrado.", 404)
        val id = prestamo.int("id")
        val uid = p.texto("cobro_uid")
        val repetido = uid != null && lista("pagos").any { it.asJsonObject.str("cobro_uid") == uid }
        val monto = p.numero("monto") ?: 0.0
        if (!repetido && monto <= 0) return@ruta falla("El monto debe ser mayor a cero.", 422)
        if (!repetido && monto > saldo(id) + 0.005) return@ruta falla("El monto supera el saldo del préstamo.", 422)
        val pago = aplicarPago(id, monto, p.texto("metodo") ?: "efectivo", p.texto("referencia"), u.int("id"), uid)
        p.texto("cobrado_en")?.let { if (!repetido) pagosDe(id).last().addProperty("fecha", it.take(10)) }
        ok(JsonObject().apply {
            add("pago_id", pago.get("id")); addProperty("prestamo_id", id); add("monto", pago.get("monto"))
            addProperty("saldo_restante", saldo(id))
            addProperty("cuotas_pagadas", pago.int("cuotas_pagadas")); add("duplicado", pago.get("duplicado"))
        })
    }
}
