/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the smallest versions of calls
 * that other areas own but the loan file uses: paying an instalment, a visit, an incident, the
 * client's location, and the receipt and schedule PDFs. Computed from and written to the state.
 */
package com.daltedex.stub

import com.google.gson.JsonObject

private val RESULTADOS_VISITA = mapOf("no_estaba" to "No estaba", "promesa" to "Prometió pagar", "no_quiso" to "No quiso pagar",
    "cerrado" to "Casa cerrada", "mudado" to "Ya no vive ahí", "otro" to "Otra novedad")
private val TIPOS_INCIDENCIA = mapOf("direccion" to "La dirección está mal", "mudado" to "El cliente se mudó", "telefono" to "El teléfono no contesta",
    "cliente" to "Problema con el cliente", "seguridad" to "Zona insegura", "sistema" to "Algo falla en el sistema", "otro" to "Otra cosa")

fun ServidorPrueba.rutasPrestamosPrestadas() {
    ruta("pagos/registrar.php") { p ->
        val pr = prestamoDe(p, p.entero("prestamo_id"))?.takeIf { it.str("estado") == "activo" } ?: return@ruta falla("Préstamo no encontrado.", 404)
        val monto = p.numero("monto") ?: 0.0
        if (monto <= 0) return@ruta falla("El monto debe ser mayor a cero.", 422)
        if (monto > saldo(pr.int("id")) + 0.005) return@ruta falla("El monto supera el saldo del préstamo.", 422)
        val pago = aplicarPago(pr.int("id"), monto, p.texto("metodo") ?: "efectivo", p.texto("referencia"), p.usuario!!.int("id"))
        val cuota = cuotasDe(pr.int("id")).firstOrNull { it.int("id") == p.entero("cuota_id") }
        ok(mapOf("pago_id" to pago.int("id"), "cuota_id" to p.entero("cuota_id"), "prestamo_id" to pr.int("id"), "monto" to monto,
            "saldo_restante" to saldo(pr.int("id")), "estado_cuota" to cuota?.let { estadoCuota(it) }))
    }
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
    ruta("ruta/incidencia.php") { p ->
        val tipo = p.texto("tipo")?.takeIf { it in TIPOS_INCIDENCIA } ?: return@ruta falla("Elige qué pasa.", 422)
        val id = nuevoId("incidencias")
        lista("incidencias").add(JsonObject().apply {
            addProperty("id", id); addProperty("prestamo_id", p.entero("prestamo_id")); addProperty("cobrador_id", p.usuario!!.int("id"))
            addProperty("tipo", tipo); addProperty("descripcion", p.texto("descripcion")); addProperty("estado", "pendiente"); addProperty("fecha", hoy())
        })
        ok(mapOf("incidencia_id" to id, "tipo_nom" to TIPOS_INCIDENCIA[tipo], "estado" to "pendiente"))
    }
    ruta("clientes/ubicacion.php") { p ->
        val c = clienteDe(p.entero("cliente_id") ?: 0)?.takeIf { it.int("empresa_id") == p.usuario!!.int("empresa_id") } ?: return@ruta falla("Cliente no encontrado.", 404)
        c.addProperty("latitud", p.numero("latitud")); c.addProperty("longitud", p.numero("longitud"))
        ok(mapOf("id" to c.int("id"), "nombre" to nombreDe(c)))
    }
    ruta("pagos/recibo_pdf.php") { p ->
        val pago = porId("pagos", p.entero("id")) ?: return@ruta falla("Pago no encontrado.", 404)
        val pr = prestamoDe(p, pago.int("prestamo_id")) ?: return@ruta falla("Pago no encontrado.", 404)
        Respuesta.Archivo(TIPO_PDF, "comprobante-${pago.int("id")}.pdf", pdf("Comprobante de pago N.° ${pago.int("id")}", listOf(
            "Cliente: ${nombreDe(clienteDe(pr.int("cliente_id")))}", "Préstamo: ${numeroPrestamo(pr.int("id"))}",
            "Fecha: ${pago.str("fecha")} ${pago.str("hora").orEmpty()}", "Método: ${pago.str("metodo")}",
            "Monto: S/ ${"%.2f".format(pago.num("monto"))}", "Saldo: S/ ${"%.2f".format(saldo(pr.int("id")))}",
        )))
    }
    ruta("prestamos/pdf.php") { p ->
        val pr = prestamoDe(p, p.entero("id")) ?: return@ruta falla("Préstamo no encontrado.", 404)
        Respuesta.Archivo(TIPO_PDF, "cronograma-${pr.int("id")}.pdf", pdf("Cronograma del préstamo ${numeroPrestamo(pr.int("id"))}",
            listOf("Cliente: ${nombreDe(clienteDe(pr.int("cliente_id")))}", "Capital: S/ ${"%.2f".format(pr.num("capital"))} · Total: S/ ${"%.2f".format(pr.num("monto_total"))}") +
                cuotasDe(pr.int("id")).map { "Cuota ${it.int("numero")} · ${it.str("fecha_vencimiento")} · S/ ${"%.2f".format(it.num("monto"))} · ${estadoCuota(it)}" }))
    }
}
