/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the loan file and the loans'
 * calls. clientes/detalle.php (the file of one loan), the prestamos/ calls (simulate and create from the
 * terms with Cartera's schedule, renew, cancel, reactivate, delete, change the collector, correct
 * and annul a payment, which recompute the instalments), the client and collector pickers, the
 * guarantees with their documents, and the collection notice. Everything is read from and written
 * to the state.
 */
package com.daltedex.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.temporal.ChronoUnit

fun JsonObject.conPermiso(permiso: String) = getAsJsonArray("permisos")?.any { it.asString == permiso } == true

fun ServidorPrueba.clienteDe(id: Int) = porId("clientes", id)
fun nombreDe(c: JsonObject?) = listOfNotNull(c?.str("nombres"), c?.str("apellidos")).joinToString(" ")
fun numeroPrestamo(id: Int) = "P-%04d".format(id)

/** El préstamo de la empresa del usuario, o null. */
fun ServidorPrueba.prestamoDe(p: Peticion, id: Int?): JsonObject? =
    porId("prestamos", id)?.takeIf { it.int("empresa_id") == p.usuario!!.int("empresa_id") }

/** Los préstamos activos que el usuario ve: todos en la oficina, los suyos si es cobrador. */
fun ServidorPrueba.prestamosVisibles(p: Peticion): List<JsonObject> = lista("prestamos").map { it.asJsonObject }
    .filter { it.int("empresa_id") == p.usuario!!.int("empresa_id") && it.str("estado") == "activo" }
    .filter { p.usuario!!.str("rol") != "cobrador" || it.int("cobrador_id") == p.usuario.int("id") }

/** Las cuotas impagas ya vencidas (antes de hoy) del préstamo. */
fun ServidorPrueba.cuotasVencidas(prestamoId: Int) =
    cuotasDe(prestamoId).filter { it.str("fecha_vencimiento").orEmpty() < hoy() && it.num("monto") - it.num("monto_pagado") > 0.0049 }

/** Tramo de cobranza según los días de atraso. */
fun tramoDe(dias: Int) = when { dias <= 7 -> "recordatorio"; dias <= 30 -> "mora"; else -> "prejudicial" }
val TIPOS_AVISO = linkedMapOf("recordatorio" to "Recordatorio", "mora" to "Aviso de mora", "prejudicial" to "Aviso prejudicial")

/** La oferta de pago vigente del préstamo, como la lee la app. */
fun ServidorPrueba.ofertaJson(prestamoId: Int): JsonObject? {
    val o = lista("ofertas").map { it.asJsonObject }.lastOrNull { it.int("prestamo_id") == prestamoId && it.str("estado") == "activa" } ?: return null
    val pagado = pagosDe(prestamoId).filter { it.int("id") > o.int("ultimo_pago") }.sumOf { it.num("monto") }
    return o.deepCopy().apply {
        addProperty("falta_pagar", redondear((o.num("monto_pagar") - pagado).coerceAtLeast(0.0)))
        addProperty("dias_restantes", ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(o.str("vence"))).toInt())
        addProperty("creada_por", porId("usuarios", o.int("usuario_id"))?.str("nombre"))
    }
}

/** Vuelve a repartir los pagos vigentes del préstamo sobre sus cuotas (tras anular o corregir). */
fun ServidorPrueba.recalcular(prestamoId: Int) {
    cuotasDe(prestamoId).forEach { it.addProperty("monto_pagado", 0.0); it.add("pago_id", null); it.remove("estado") }
    pagosDe(prestamoId).sortedBy { it.int("id") }.forEach { repartir(prestamoId, it.num("monto"), it.int("id")) }
    porId("prestamos", prestamoId)?.let { if (it.str("estado") == "pagado" && saldo(prestamoId) > 0.0049) it.addProperty("estado", "activo") }
}

/** Un préstamo nuevo con su cronograma (lo guarda solo si [guardar]). */
private fun ServidorPrueba.nuevoPrestamo(p: Peticion, clienteId: Int, capital: Double, tasa: Double, modalidad: String, cuotas: Int,
                                         inicio: String, cobradorId: Int?, guardar: Boolean): JsonObject {
    val prestamo = JsonObject().apply {
        addProperty("id", if (guardar) nuevoId("prestamos") else -1)
        addProperty("empresa_id", p.usuario!!.int("empresa_id")); addProperty("cliente_id", clienteId)
        addProperty("cobrador_id", cobradorId ?: clienteDe(clienteId)?.get("cobrador_id")?.takeIf { !it.isJsonNull }?.asInt)
        addProperty("capital", capital); addProperty("tasa", tasa); addProperty("modalidad", modalidad)
        addProperty("num_cuotas", cuotas); addProperty("fecha_inicio", inicio); addProperty("estado", "activo")
        addProperty("desembolsado", true); addProperty("creado", hoy())
    }
    generarCuotas(prestamo, configuracionDe(p.usuario!!).str("dias_no_cobro").orEmpty())
    if (guardar) lista("prestamos").add(prestamo)
    // La simulación no se guarda: su plan sale de las cuotas y se quita de la cartera.
    else prestamo.add("cuotas", JsonArray().apply { cuotasDe(-1).forEach { add(it); lista("cuotas").remove(it) } })
    return prestamo
}

/** Revisa la solicitud aprobada usada para prestar; devuelve el error o null. */
fun ServidorPrueba.revisarSolicitud(p: Peticion, solicitudId: Int?, clienteId: Int, capital: Double): String? {
    val empresa = porId("empresas", p.usuario!!.int("empresa_id"))
    if (solicitudId == null) return if (empresa?.get("requiere_solicitud")?.asBoolean == true) "Se necesita una solicitud de crédito aprobada." else null
    val s = porId("solicitudes", solicitudId) ?: return "La solicitud no existe."
    if (s.str("estado") != "aprobada" || s.get("prestamo_id")?.isJsonNull == false) return "La solicitud no está aprobada o ya tiene préstamo."
    if (s.int("cliente_id") != clienteId) return "La solicitud es de otro cliente."
    if (capital > s.num("monto_aprobado") + 0.005) return "El monto no puede pasar de lo aprobado."
    return null
}

private fun ServidorPrueba.usarSolicitud(solicitudId: Int?, prestamoId: Int) = porId("solicitudes", solicitudId)?.apply {
    addProperty("prestamo_id", prestamoId); addProperty("estado", "desembolsada")
}

fun ServidorPrueba.rutasPrestamos() {
    ruta("clientes/detalle.php") { p ->
        val pr = prestamoDe(p, p.entero("id")) ?: return@ruta falla("Préstamo no encontrado.", 404)
        val id = pr.int("id")
        val c = clienteDe(pr.int("cliente_id"))
        val cuotas = cuotasDe(id)
        val pendientes = cuotas.filter { it.num("monto") - it.num("monto_pagado") > 0.0049 }
        ok(JsonObject().apply {
            add("prestamo", JsonObject().apply {
                addProperty("id", id); addProperty("num", numeroPrestamo(id)); addProperty("nombre", nombreDe(c))
                listOf("telefono", "direccion", "dni", "foto", "latitud", "longitud").forEach { add(it, c?.get(it)) }
                listOf("capital", "monto_total", "monto_cuota", "num_cuotas", "modalidad", "fecha_inicio", "estado", "cliente_id", "cobrador_id").forEach { add(it, pr.get(it)) }
                addProperty("cobrador_nombre", porId("usuarios", pr.int("cobrador_id"))?.str("nombre"))
            })
            add("cuotas", JsonArray().apply { cuotas.forEach { q -> add(q.deepCopy().apply { addProperty("estado", estadoCuota(q)) }) } })
            // Adelantar 1, 2 o 3 cuotas: lo que falta de las siguientes impagas.
            add("adelantos", JsonArray().apply {
                (1..minOf(3, pendientes.size)).forEach { n -> add(JsonObject().apply {
                    addProperty("n", n); addProperty("monto", redondear(pendientes.take(n).sumOf { it.num("monto") - it.num("monto_pagado") }))
                    addProperty("hasta", pendientes[n - 1].str("fecha_vencimiento"))
                }) }
            })
            add("pagos", JsonArray().apply {
                pagosDe(id).sortedByDescending { it.int("id") }.forEach { g -> add(JsonObject().apply {
                    addProperty("id", g.int("id")); addProperty("monto", g.num("monto")); addProperty("metodo", g.str("metodo"))
                    addProperty("fecha_pago", "${g.str("fecha")} ${g.str("hora").orEmpty()}".trim())
                    addProperty("caja_cerrada", lista("cajas").any { k -> k.asJsonObject.str("dia") == g.str("fecha")?.take(10) && k.asJsonObject.str("estado") == "cerrada" })
                }) }
            })
            add("visita", lista("visitas").map { it.asJsonObject }.lastOrNull { it.int("prestamo_id") == id }?.let { v ->
                v.deepCopy().apply {
                    val promesa = v.str("promesa_fecha")
                    addProperty("estado", when { promesa == null -> "visita"; promesa > hoy() -> "promesa"; promesa == hoy() -> "promesa_hoy"; else -> "promesa_rota" })
                    addProperty("cobrador", porId("usuarios", v.int("usuario_id"))?.str("nombre"))
                }
            })
            add("prestamos_cliente", JsonArray().apply {
                lista("prestamos").map { it.asJsonObject }.filter { it.int("cliente_id") == pr.int("cliente_id") }.forEach { o -> add(JsonObject().apply {
                    addProperty("id", o.int("id")); addProperty("num", numeroPrestamo(o.int("id")))
                    listOf("modalidad", "estado", "capital", "monto_cuota").forEach { add(it, o.get(it)) }
                    addProperty("saldo", saldo(o.int("id")))
                }) }
            })
            add("oferta", ofertaJson(id))
        })
    }

    ruta("prestamos/crear.php") { p ->
        val capital = p.numero("capital") ?: 0.0
        val clienteId = p.entero("cliente_id") ?: 0
        val c = clienteDe(clienteId)?.takeIf { it.int("empresa_id") == p.usuario!!.int("empresa_id") } ?: return@ruta falla("Elige al cliente.", 422)
        if (capital <= 0) return@ruta falla("Ingresa el capital del préstamo.", 422)
        if ((p.entero("num_cuotas") ?: 0) <= 0) return@ruta falla("Ingresa el número de cuotas.", 422)
        revisarSolicitud(p, p.entero("solicitud_id"), clienteId, capital)?.let { return@ruta falla(it, 422) }
        val pr = nuevoPrestamo(p, clienteId, capital, p.numero("tasa_interes") ?: 0.0, p.texto("modalidad") ?: "diario",
            p.entero("num_cuotas")!!, p.texto("fecha_inicio") ?: hoy(), p.entero("cobrador_id"), guardar = true)
        usarSolicitud(p.entero("solicitud_id"), pr.int("id"))
        val cuotas = cuotasDe(pr.int("id"))
        ok(JsonObject().apply {
            addProperty("prestamo_id", pr.int("id")); addProperty("numero", numeroPrestamo(pr.int("id"))); addProperty("cliente", nombreDe(c))
            listOf("monto_total", "monto_cuota", "num_cuotas").forEach { add(it, pr.get(it)) }
            addProperty("primera_cuota", cuotas.first().str("fecha_vencimiento")); addProperty("ultima_cuota", cuotas.last().str("fecha_vencimiento"))
        })
    }

    // Renovar: el saldo del préstamo se cancela con el nuevo, que entrega solo la diferencia.
    ruta("prestamos/renovar.php") { p ->
        val viejo = prestamoDe(p, p.entero("prestamo_id"))?.takeIf { it.str("estado") == "activo" } ?: return@ruta falla("Solo se renueva un préstamo activo.", 422)
        val capital = p.numero("capital") ?: 0.0
        val deuda = saldo(viejo.int("id"))
        if (capital < deuda - 0.009) return@ruta falla("El nuevo monto tiene que cubrir lo que debe (${"%.2f".format(deuda)}).", 422)
        if ((p.entero("num_cuotas") ?: 0) <= 0) return@ruta falla("Ingresa el número de cuotas.", 422)
        revisarSolicitud(p, p.entero("solicitud_id"), viejo.int("cliente_id"), capital)?.let { return@ruta falla(it, 422) }
        if (deuda > 0) aplicarPago(viejo.int("id"), deuda, "renovacion", null, p.usuario!!.int("id"))
        viejo.addProperty("estado", "renovado")
        val nuevo = nuevoPrestamo(p, viejo.int("cliente_id"), capital, p.numero("tasa") ?: 0.0, p.texto("modalidad") ?: "diario",
            p.entero("num_cuotas")!!, hoy(), viejo.int("cobrador_id"), guardar = true)
        usarSolicitud(p.entero("solicitud_id"), nuevo.int("id"))
        ok(mapOf("nuevo_id" to nuevo.int("id"), "entregar" to redondear(capital - deuda), "saldo_anterior" to deuda))
    }

    fun gestion(ruta: String, permiso: String, cambiar: (Peticion, JsonObject) -> String?) = ruta(ruta) { p ->
        if (!p.usuario!!.conPermiso(permiso)) return@ruta falla("No tienes permiso para esto.", 403)
        val pr = prestamoDe(p, p.entero("prestamo_id")) ?: return@ruta falla("Préstamo no encontrado.", 404)
        cambiar(p, pr)?.let { falla(it, 422) } ?: ok(mapOf("prestamo_id" to pr.int("id"), "estado" to pr.str("estado")))
    }
    gestion("prestamos/cancelar.php", "prestamos.editar") { _, pr ->
        if (pr.str("estado") != "activo") "Solo se cancela un préstamo activo." else null.also { pr.addProperty("estado", "cancelado") }
    }
    gestion("prestamos/reactivar.php", "prestamos.editar") { _, pr ->
        if (pr.str("estado") != "cancelado") "Solo se reactiva un préstamo cancelado." else null.also { pr.addProperty("estado", "activo") }
    }
    gestion("prestamos/eliminar.php", "prestamos.editar") { _, pr ->
        val id = pr.int("id")
        lista("prestamos").remove(pr)
        cuotasDe(id).forEach { lista("cuotas").remove(it) }
        lista("pagos").map { it.asJsonObject }.filter { it.int("prestamo_id") == id }.forEach { lista("pagos").remove(it) }
        null
    }
    // El cobrador nuevo queda en el cliente y en todos sus préstamos activos.
    gestion("prestamos/cobrador.php", "prestamos.editar") { p, pr ->
        val cobrador = porId("usuarios", p.entero("cobrador_id"))?.takeIf { it.int("empresa_id") == pr.int("empresa_id") } ?: return@gestion "Ese cobrador no existe."
        clienteDe(pr.int("cliente_id"))?.addProperty("cobrador_id", cobrador.int("id"))
        lista("prestamos").map { it.asJsonObject }.filter { it.int("cliente_id") == pr.int("cliente_id") && it.str("estado") == "activo" }
            .forEach { it.addProperty("cobrador_id", cobrador.int("id")) }
        null
    }
    gestion("prestamos/anular_pago.php", "pagos.corregir") { p, pr ->
        val pago = pagosDe(pr.int("id")).firstOrNull { it.int("id") == p.entero("pago_id") } ?: return@gestion "Pago no encontrado."
        pago.addProperty("anulado", true)
        recalcular(pr.int("id"))
        null
    }
    gestion("prestamos/corregir_pago.php", "pagos.corregir") { p, pr ->
        val pago = pagosDe(pr.int("id")).firstOrNull { it.int("id") == p.entero("pago_id") } ?: return@gestion "Pago no encontrado."
        val monto = p.numero("monto") ?: 0.0
        if (monto <= 0) return@gestion "El monto debe ser mayor a cero."
        if (monto > saldo(pr.int("id")) + pago.num("monto") + 0.005) return@gestion "El monto supera lo que debe."
        pago.addProperty("monto", redondear(monto))
        recalcular(pr.int("id"))
        null
    }

    ruta("prestamos/cobradores.php") { p ->
        ok(lista("usuarios").map { it.asJsonObject }.filter { it.int("empresa_id") == p.usuario!!.int("empresa_id") && it.get("activo")?.asBoolean != false }
            .map { mapOf("id" to it.int("id"), "nombre" to it.str("nombre")) })
    }
    ruta("clientes/lista.php") { p ->
        val q = p.texto("q").orEmpty().lowercase()
        ok(lista("clientes").map { it.asJsonObject }.filter { it.int("empresa_id") == p.usuario!!.int("empresa_id") }
            .filter { q.isBlank() || nombreDe(it).lowercase().contains(q) || it.str("dni").orEmpty().contains(q) }
            .map { mapOf("id" to it.int("id"), "nombre" to nombreDe(it), "dni" to it.str("dni"), "telefono" to it.str("telefono"), "direccion" to it.str("direccion")) })
    }
    // ---- garantías ----
    fun garantiaDe(p: Peticion) = prestamoDe(p, p.entero("prestamo_id"))?.let { pr ->
        lista("garantias").map { it.asJsonObject }.firstOrNull { it.int("prestamo_id") == pr.int("id") }
    }
    ruta("garantias/index.php") { p ->
        val pr = prestamoDe(p, p.entero("prestamo_id")) ?: return@ruta falla("Préstamo no encontrado.", 404)
        val g = garantiaDe(p) ?: JsonObject().apply { addProperty("tipo", "ninguna") }
        ok(g.deepCopy().apply {
            addProperty("prestamo_id", pr.int("id"))
            addProperty("puede_editar", p.usuario!!.conPermiso("prestamos.editar"))
            addProperty("valor_prenda", g.getAsJsonArray("articulos")?.sumOf { it.asJsonObject.num("valor") } ?: 0.0)
            getAsJsonObject("hipoteca")?.let { h ->
                val levantada = h.str("estado_legal") == "levantada"
                h.addProperty("estado_nombre", if (levantada) "Levantada" else "Vigente")
                // Se levanta cuando el préstamo ya no está activo (pagado o cancelado).
                h.addProperty("puede_levantar", !levantada && pr.str("estado") != "activo")
            }
            add("tipos_documento", estado.getAsJsonObject("tipos_documento_garantia"))
        })
    }
    ruta("garantias/levantar.php") { p ->
        val h = garantiaDe(p)?.getAsJsonObject("hipoteca") ?: return@ruta falla("Este préstamo no tiene hipoteca.", 404)
        if (p.texto("fecha").isNullOrBlank()) return@ruta falla("Falta la fecha del levantamiento.", 422)
        h.addProperty("estado_legal", "levantada"); h.addProperty("fecha_levantamiento", p.texto("fecha")); h.addProperty("nota_levantamiento", p.texto("nota"))
        ok(mapOf("prestamo_id" to p.entero("prestamo_id"), "estado" to "levantada"))
    }
    ruta("garantias/documento.php") { p ->
        val h = garantiaDe(p)?.getAsJsonObject("hipoteca") ?: return@ruta falla("Este préstamo no tiene hipoteca.", 404)
        val archivo = p.partes["archivo"]?.takeIf { it.datos.isNotEmpty() } ?: return@ruta falla("Falta el archivo.", 422)
        val docs = h.getAsJsonArray("documentos") ?: JsonArray().also { h.add("documentos", it) }
        val id = (lista("garantias").flatMap { it.asJsonObject.getAsJsonObject("hipoteca")?.getAsJsonArray("documentos") ?: JsonArray() }
            .maxOfOrNull { it.asJsonObject.int("id") } ?: 0) + 1
        val nombre = archivo.nombreArchivo ?: "documento"
        docs.add(JsonObject().apply {
            addProperty("id", id); addProperty("tipo", p.texto("tipo")); addProperty("nombre", nombre)
            addProperty("ruta", "garantias/${p.entero("prestamo_id")}/$nombre"); addProperty("es_pdf", nombre.endsWith(".pdf"))
            addProperty("bytes", archivo.datos.size)
        })
        ok(mapOf("prestamo_id" to p.entero("prestamo_id"), "id" to id))
    }
    ruta("garantias/documento_borrar.php") { p ->
        val docs = garantiaDe(p)?.getAsJsonObject("hipoteca")?.getAsJsonArray("documentos") ?: return@ruta falla("Este préstamo no tiene hipoteca.", 404)
        val doc = docs.firstOrNull { it.asJsonObject.int("id") == p.entero("id") } ?: return@ruta falla("Documento no encontrado.", 404)
        docs.remove(doc)
        ok(mapOf("prestamo_id" to p.entero("prestamo_id"), "id" to p.entero("id")))
    }

    // Aviso de cobranza: queda registrado y devuelve el mensaje para WhatsApp.
    ruta("cobranza/aviso.php") { p ->
        val pr = prestamoDe(p, p.entero("prestamo_id")) ?: return@ruta falla("Préstamo no encontrado.", 404)
        val id = pr.int("id")
        val vencidas = cuotasDe(id).filter { it.str("fecha_vencimiento").orEmpty() <= hoy() && it.num("monto") - it.num("monto_pagado") > 0.0049 }
        if (vencidas.isEmpty()) return@ruta falla("Está al día: no hay nada que cobrarle.", 422)
        val tipo = p.texto("tipo")?.takeIf { it in TIPOS_AVISO } ?: tramoDe(diasAtraso(id))
        val c = clienteDe(pr.int("cliente_id"))
        val empresa = porId("empresas", pr.int("empresa_id"))?.str("nombre")
        lista("avisos_cobranza").add(JsonObject().apply {
            addProperty("id", nuevoId("avisos_cobranza")); addProperty("prestamo_id", id); addProperty("tipo", tipo)
            addProperty("usuario_id", p.usuario!!.int("id")); addProperty("fecha", hoy())
        })
        ok(mapOf(
            "tipo" to tipo, "tipo_nombre" to TIPOS_AVISO[tipo], "telefono" to c?.str("telefono"),
            "mensaje" to "${TIPOS_AVISO[tipo]}: Hola ${c?.str("nombres")}, su préstamo ${numeroPrestamo(id)} tiene ${vencidas.size} cuota(s) " +
                "por pagar, ${"%.2f".format(vencidas.sumOf { it.num("monto") - it.num("monto_pagado") })} soles a hoy. $empresa.",
        ))
    }
}
