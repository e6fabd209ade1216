/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the signed-in user's profile
 * (data, password, photo), the collection history with its receipts, and the day's collections
 * for the office with the payment of one instalment (pagos/registrar.php).
 */
package com.daltedex.stub

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.temporal.ChronoUnit

private val NOMBRES_METODO = mapOf(
    "efectivo" to "Efectivo", "yape" to "Yape", "plin" to "Plin",
    "transferencia" to "Transferencia", "deposito" to "Depósito", "otro" to "Otro",
)

/** Los pagos que ve el usuario: los suyos si es cobrador, los de su empresa si no. */
private fun ServidorPrueba.pagosVisibles(u: JsonObject) = lista("pagos").map { it.asJsonObject }.filter {
    it.get("anulado")?.asBoolean != true && porId("prestamos", it.int("prestamo_id"))?.int("empresa_id") == u.int("empresa_id") &&
        (u.str("rol") != "cobrador" || it.int("cobrador_id") == u.int("id"))
}

private fun ServidorPrueba.cobroJson(pago: JsonObject) = JsonObject().apply {
    val prestamo = porId("prestamos", pago.int("prestamo_id"))
    val metodo = pago.str("metodo") ?: "efectivo"
    add("id", pago.get("id")); add("prestamo_id", pago.get("prestamo_id")); add("monto", pago.get("monto"))
    addProperty("cliente_id", prestamo?.int("cliente_id"))
    addProperty("cliente", nombreCliente(pago.int("prestamo_id")))
    addProperty("telefono", porId("clientes", prestamo?.int("cliente_id"))?.str("telefono"))
    addProperty("metodo", metodo); addProperty("nombre_metodo", NOMBRES_METODO[metodo] ?: metodo)
    add("referencia", pago.get("referencia")); addProperty("es_efectivo", metodo == "efectivo")
    addProperty("hora", pago.str("hora")?.take(5))
}

fun ServidorPrueba.rutasPerfil() {
    ruta("perfil/index.php") { p ->
        val u = p.usuario!!
        ok(JsonObject().apply {
            listOf("id", "nombre", "usuario", "dni", "rol", "rol_nombre", "foto").forEach { add(it, u.get(it)) }
            add("nombre_completo", u.get("nombre")); add("telefono", u.get("celular"))
            addProperty("empresa_nombre", porId("empresas", u.int("empresa_id"))?.str("nombre"))
            addProperty("sucursal_nombre", porId("sucursales", u.int("sucursal_id"))?.str("nombre"))
        })
    }
    ruta("perfil/clave.php") { p ->
        val u = p.usuario!!
        if (p.texto("clave_actual") != u.str("clave")) return@ruta falla("Tu contraseña actual no es esa.", 422)
        val nueva = p.texto("clave_nueva").orEmpty()
        if (nueva.length < 6) return@ruta falla("La nueva debe tener al menos 6 caracteres.", 422)
        u.addProperty("clave", nueva)
        ok(mapOf("ok" to true))
    }
    ruta("perfil/foto.php") { p ->
        val archivo = p.partes["archivo"]?.takeIf { it.datos.isNotEmpty() } ?: return@ruta falla("Falta la foto.", 422)
        val u = p.usuario!!
        u.addProperty("foto", "uploads/perfil/${u.int("id")}-${archivo.datos.size}.jpg")
        ruta(u.str("foto")!!, publica = true) { Respuesta.Archivo("image/jpeg", "foto.jpg", archivo.datos) }
        ok(mapOf("foto" to u.str("foto")))
    }
    ruta("panel/historial.php") { p ->
        val u = p.usuario!!
        val desde = LocalDate.now().minusDays((p.entero("dias") ?: 30) - 1L).toString()
        val q = p.texto("buscar")?.trim().orEmpty()
        val pagos = pagosVisibles(u).filter { it.str("fecha").orEmpty() >= desde }.filter {
            q.isEmpty() || "${nombreCliente(it.int("prestamo_id"))} ${it.str("referencia")}".contains(q, ignoreCase = true)
        }
        ok(JsonObject().apply {
            addProperty("desde", desde); addProperty("hasta", hoy()); addProperty("hoy", hoy())
            addProperty("total", redondear(pagos.sumOf { it.num("monto") }))
            addProperty("pagos", pagos.size)
            addProperty("clientes", pagos.map { porId("prestamos", it.int("prestamo_id"))?.int("cliente_id") }.distinct().size)
            add("dias", ServidorPrueba.gson.toJsonTree(pagos.groupBy { it.str("fecha")!! }.toSortedMap(reverseOrder()).map { (fecha, delDia) ->
                mapOf("fecha" to fecha, "total" to redondear(delDia.sumOf { it.num("monto") }), "n" to delDia.size,
                    "cobros" to delDia.sortedByDescending { it.str("hora") }.map { cobroJson(it) })
            }))
        })
    }
    ruta("pagos/recibo_pdf.php") { p ->
        val pago = pagosVisibles(p.usuario!!).firstOrNull { it.int("id") == p.entero("id") }
            ?: return@ruta falla("Comprobante no encontrado.", 404)
        val c = cobroJson(pago)
        Respuesta.Archivo(TIPO_PDF, "comprobante-${pago.int("id")}.pdf", pdf("Comprobante de pago N.° ${pago.int("id")}", listOf(
            "Cliente: ${c.str("cliente")}", "Préstamo: ${pago.int("prestamo_id")}",
            "Fecha: ${pago.str("fecha")} ${c.str("hora")}", "Monto: S/ ${"%.2f".format(pago.num("monto"))}",
            "Medio: ${c.str("nombre_metodo")}" + (c.str("referencia")?.let { " · Operación $it" } ?: ""),
            "Saldo del préstamo: S/ ${"%.2f".format(saldo(pago.int("prestamo_id")))}",
        )))
    }
    // Cuotas impagas que vencen hasta el día pedido (las de hoy y las atrasadas).
    ruta("panel/cobros.php") { p ->
        val u = p.usuario!!
        val dia = p.texto("dia") ?: hoy()
        val cuotas = lista("prestamos").map { it.asJsonObject }
            .filter { it.int("empresa_id") == u.int("empresa_id") && it.str("estado") == "activo" && (u.str("rol") != "cobrador" || it.int("cobrador_id") == u.int("id")) }
            .flatMap { pr -> cuotasDe(pr.int("id")).map { pr to it } }
            .filter { (_, c) -> c.str("fecha_vencimiento")!! <= dia && c.num("monto") - c.num("monto_pagado") > 0.0049 }
            .map { (pr, c) ->
                val cliente = porId("clientes", pr.int("cliente_id"))
                JsonObject().apply {
                    add("cuota_id", c.get("id")); add("numero", c.get("numero")); add("fecha_vencimiento", c.get("fecha_vencimiento"))
                    addProperty("pendiente", redondear(c.num("monto") - c.num("monto_pagado"))); add("monto", c.get("monto"))
                    add("prestamo_id", pr.get("id")); addProperty("prestamo_num", "P-%04d".format(pr.int("id")))
                    addProperty("cliente", nombreCliente(pr.int("id")))
                    add("telefono", cliente?.get("telefono")); add("direccion", cliente?.get("direccion"))
                    addProperty("cobrador", porId("usuarios", pr.int("cobrador_id"))?.str("nombre"))
                    addProperty("dias_mora", ChronoUnit.DAYS.between(LocalDate.parse(c.str("fecha_vencimiento")), LocalDate.parse(dia)))
                }
            }
        ok(JsonObject().apply {
            addProperty("dia", dia)
            add("cuotas", ServidorPrueba.gson.toJsonTree(cuotas))
            addProperty("total_hoy", redondear(cuotas.filter { it.int("dias_mora") == 0 }.sumOf { it.num("pendiente") }))
            addProperty("total_vencido", redondear(cuotas.filter { it.int("dias_mora") > 0 }.sumOf { it.num("pendiente") }))
            addProperty("puede_cobrar", u.getAsJsonArray("permisos").any { it.asString == "pagos.registrar" })
        })
    }
    // Pago de una cuota: no más de lo que le falta (lo demás va por pagos/adelanto.php). Como todo
    // pago, se aplica a las cuotas impagas más antiguas del préstamo.
    ruta("pagos/registrar.php") { p ->
        val u = p.usuario!!
        val prestamo = porId("prestamos", p.entero("prestamo_id"))?.takeIf { it.int("empresa_id") == u.int("empresa_id") }
            ?: return@ruta falla("Préstamo no encontrado.", 404)
        val id = prestamo.int("id")
        val cuota = cuotasDe(id).firstOrNull { it.int("id") == p.entero("cuota_id") } ?: return@ruta falla("Cuota no encontrada.", 404)
        val monto = p.numero("monto") ?: 0.0
        if (monto <= 0) return@ruta falla("El monto debe ser mayor a cero.", 422)
        if (monto > cuota.num("monto") - cuota.num("monto_pagado") + 0.009) return@ruta falla("El monto supera lo que falta de la cuota.", 422)
        val pago = aplicarPago(id, monto, p.texto("metodo") ?: "efectivo", p.texto("referencia"), u.int("id"))
        ok(JsonObject().apply {
            add("pago_id", pago.get("id")); add("cuota_id", cuota.get("id")); addProperty("prestamo_id", id)
            add("monto", pago.get("monto")); addProperty("saldo_restante", saldo(id)); addProperty("estado_cuota", estadoCuota(cuota))
        })
    }
}
