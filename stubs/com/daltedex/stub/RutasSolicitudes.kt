/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): loan requests and delinquency.
 * the solicitudes/ calls (the list by state with its counts, the clients to ask for, a client's evaluation
 * computed from its loans and instalments, create, detail, approve or reject, annul),
 * panel/morosos.php and panel/cuotas_vencidas.php (computed from the instalments overdue today),
 * and cobranza/oferta.php (create and annul a payment offer).
 */
package com.daltedex.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.ceil

private const val POR_PAGINA = 5

private fun JsonObject.puedeAprobar() = conPermiso("prestamos.editar")

/** Evaluación del cliente desde sus préstamos y cuotas: puntualidad, atraso, deuda y semáforo. */
private fun ServidorPrueba.evaluacion(clienteId: Int): JsonObject {
    val prestamos = lista("prestamos").map { it.asJsonObject }.filter { it.int("cliente_id") == clienteId }
    val activos = prestamos.filter { it.str("estado") == "activo" }
    val evaluadas = prestamos.flatMap { cuotasDe(it.int("id")) }.filter { it.str("fecha_vencimiento").orEmpty() < hoy() }
    val alDia = evaluadas.count { estadoCuota(it) == "pagada" }
    val puntualidad = if (evaluadas.isEmpty()) null else alDia * 100 / evaluadas.size
    val atrasoMax = activos.maxOfOrNull { diasAtraso(it.int("id")) } ?: 0
    val vencido = redondear(activos.sumOf { vencido(it.int("id")) })
    val puntaje = puntualidad?.let { (it - atrasoMax * 3).coerceIn(0, 100) }
    val semaforo = when { puntaje == null -> "nuevo"; puntaje >= 80 -> "verde"; puntaje >= 50 -> "amarillo"; else -> "rojo" }
    val mayor = prestamos.maxOfOrNull { it.num("capital") } ?: 500.0
    val motivos = buildList {
        if (prestamos.isEmpty()) add("aviso" to "Cliente nuevo: no tiene préstamos anteriores.")
        puntualidad?.let { add((if (it >= 80) "bien" else "mal") to "Tiene al día $alDia de ${evaluadas.size} cuotas vencidas.") }
        if (atrasoMax > 0) add("mal" to "Lleva $atrasoMax días de atraso.")
        if (activos.isNotEmpty()) add("aviso" to "Tiene ${activos.size} préstamo(s) activo(s).")
    }
    return ServidorPrueba.gson.toJsonTree(mapOf(
        "puntaje" to puntaje, "semaforo" to semaforo,
        "etiqueta" to mapOf("nuevo" to "Cliente nuevo", "verde" to "Buen pagador", "amarillo" to "Pagador regular", "rojo" to "Riesgoso")[semaforo],
        "monto_sugerido" to redondear(mayor * mapOf("verde" to 1.5, "amarillo" to 1.0, "rojo" to 0.5, "nuevo" to 1.0)[semaforo]!!),
        "motivos" to motivos.map { mapOf("tono" to it.first, "texto" to it.second) },
        "datos" to mapOf("prestamos" to prestamos.size, "pagados" to prestamos.count { it.str("estado") in setOf("pagado", "renovado") },
            "activos" to activos.size, "cuotas_evaluadas" to evaluadas.size, "puntualidad" to puntualidad, "atraso_max" to atrasoMax,
            "vencido" to vencido, "deuda" to redondear(activos.sumOf { saldo(it.int("id")) })),
    )).asJsonObject
}

/** La solicitud como la lee la app: con el cliente y quién la pidió. */
private fun ServidorPrueba.solicitudJson(s: JsonObject) = s.deepCopy().apply {
    val c = clienteDe(s.int("cliente_id"))
    addProperty("cliente", nombreDe(c)); addProperty("dni", c?.str("dni"))
    addProperty("pidio", porId("usuarios", s.int("usuario_id"))?.str("nombre"))
}

/** Las solicitudes que el usuario ve: todas en la oficina, las que pidió si es cobrador. */
private fun ServidorPrueba.solicitudesDe(p: Peticion) = lista("solicitudes").map { it.asJsonObject }
    .filter { it.int("empresa_id") == p.usuario!!.int("empresa_id") }
    .filter { p.usuario!!.str("rol") != "cobrador" || it.int("usuario_id") == p.usuario.int("id") }

fun ServidorPrueba.rutasSolicitudes() {
    ruta("solicitudes/index.php") { p ->
        val todas = solicitudesDe(p).filter { p.entero("cliente_id") == null || it.int("cliente_id") == p.entero("cliente_id") }
        val estadoPedido = p.texto("estado") ?: "todas"
        val u = p.usuario!!
        ok(JsonObject().apply {
            add("solicitudes", JsonArray().apply {
                todas.filter { estadoPedido == "todas" || it.str("estado") == estadoPedido }.sortedByDescending { it.int("id") }.forEach { add(solicitudJson(it)) }
            })
            addProperty("pendientes", todas.count { it.str("estado") == "pendiente" })
            addProperty("por_desembolsar", todas.count { it.str("estado") == "aprobada" && it.get("prestamo_id")?.isJsonNull != false })
            addProperty("puede_crear", u.conPermiso("solicitudes.crear")); addProperty("puede_aprobar", u.puedeAprobar())
            addProperty("puede_desembolsar", u.puedeAprobar())
            addProperty("requiere_solicitud", porId("empresas", u.int("empresa_id"))?.get("requiere_solicitud")?.asBoolean == true)
        })
    }
    ruta("solicitudes/clientes.php") { p ->
        ok(lista("clientes").map { it.asJsonObject }.filter { it.int("empresa_id") == p.usuario!!.int("empresa_id") }
            .filter { p.usuario!!.str("rol") != "cobrador" || it.int("cobrador_id") == p.usuario.int("id") }
            .map { mapOf("id" to it.int("id"), "nombre" to nombreDe(it), "dni" to it.str("dni"), "cobrador" to porId("usuarios", it.int("cobrador_id"))?.str("nombre")) })
    }
    ruta("solicitudes/evaluar.php") { p ->
        val c = clienteDe(p.entero("cliente_id") ?: 0)?.takeIf { it.int("empresa_id") == p.usuario!!.int("empresa_id") } ?: return@ruta falla("Cliente no encontrado.", 404)
        ok(evaluacion(c.int("id")))
    }
    ruta("solicitudes/crear.php") { p ->
        val c = clienteDe(p.entero("cliente_id") ?: 0)?.takeIf { it.int("empresa_id") == p.usuario!!.int("empresa_id") } ?: return@ruta falla("Elige al cliente.", 422)
        if ((p.numero("monto") ?: 0.0) <= 0) return@ruta falla("Escribe el monto que pide.", 422)
        if ((p.entero("num_cuotas") ?: 0) <= 0) return@ruta falla("Escribe el número de cuotas.", 422)
        val ev = evaluacion(c.int("id"))
        val s = JsonObject().apply {
            addProperty("id", nuevoId("solicitudes")); addProperty("empresa_id", c.int("empresa_id")); addProperty("cliente_id", c.int("id"))
            addProperty("usuario_id", p.usuario!!.int("id")); addProperty("monto_solicitado", p.numero("monto"))
            addProperty("modalidad", p.texto("modalidad") ?: "diario"); addProperty("num_cuotas", p.entero("num_cuotas"))
            addProperty("tasa", p.numero("tasa")); addProperty("motivo", p.texto("motivo"))
            listOf("puntaje", "semaforo", "monto_sugerido").forEach { add(it, ev.get(it)) }
            addProperty("estado", "pendiente"); addProperty("creado_en", hoy())
        }
        lista("solicitudes").add(s)
        ok(solicitudJson(s))
    }
    ruta("solicitudes/detalle.php") { p ->
        val s = solicitudesDe(p).firstOrNull { it.int("id") == p.entero("id") } ?: return@ruta falla("Solicitud no encontrada.", 404)
        val u = p.usuario!!
        val abierta = s.str("estado") == "pendiente" || (s.str("estado") == "aprobada" && s.get("prestamo_id")?.isJsonNull != false)
        ok(JsonObject().apply {
            add("solicitud", solicitudJson(s)); add("evaluacion", evaluacion(s.int("cliente_id")))
            add("prestamos_activos", ServidorPrueba.gson.toJsonTree(lista("prestamos").map { it.asJsonObject }
                .filter { it.int("cliente_id") == s.int("cliente_id") && it.str("estado") == "activo" }
                .map { mapOf("id" to it.int("id"), "numero" to it.int("id"), "capital" to it.num("capital")) }))
            addProperty("puede_resolver", u.puedeAprobar()); addProperty("puede_desembolsar", u.puedeAprobar())
            addProperty("puede_anular", abierta && (u.puedeAprobar() || s.int("usuario_id") == u.int("id")))
        })
    }
    ruta("solicitudes/resolver.php") { p ->
        val u = p.usuario!!
        if (!u.puedeAprobar()) return@ruta falla("No puedes resolver solicitudes.", 403)
        val s = solicitudesDe(p).firstOrNull { it.int("id") == p.entero("id") } ?: return@ruta falla("Solicitud no encontrada.", 404)
        if (s.str("estado") != "pendiente") return@ruta falla("La solicitud ya fue resuelta.", 422)
        when (p.texto("decision")) {
            "aprobar" -> {
                if ((p.numero("monto_aprobado") ?: 0.0) <= 0 || (p.entero("cuotas_aprobadas") ?: 0) <= 0) return@ruta falla("Revisa el monto y las cuotas que apruebas.", 422)
                s.addProperty("estado", "aprobada"); s.addProperty("monto_aprobado", p.numero("monto_aprobado"))
                s.addProperty("cuotas_aprobadas", p.entero("cuotas_aprobadas")); s.addProperty("modalidad_aprobada", p.texto("modalidad_aprobada") ?: s.str("modalidad"))
                s.addProperty("tasa_aprobada", p.numero("tasa_aprobada") ?: s.get("tasa")?.takeIf { !it.isJsonNull }?.asDouble)
            }
            "rechazar" -> {
                if (p.texto("comentario").isNullOrBlank()) return@ruta falla("Escribe el motivo del rechazo.", 422)
                s.addProperty("estado", "rechazada")
            }
            else -> return@ruta falla("Decisión no válida.", 422)
        }
        s.addProperty("comentario", p.texto("comentario")); s.addProperty("resolvio", u.str("nombre")); s.addProperty("resuelto_en", hoy())
        ok(solicitudJson(s))
    }
    ruta("solicitudes/anular.php") { p ->
        val s = solicitudesDe(p).firstOrNull { it.int("id") == p.entero("id") } ?: return@ruta falla("Solicitud no encontrada.", 404)
        if (s.str("estado") !in setOf("pendiente", "aprobada") || s.get("prestamo_id")?.isJsonNull == false) return@ruta falla("Esta solicitud ya no se puede anular.", 422)
        s.addProperty("estado", "anulada")
        ok(solicitudJson(s))
    }

    ruta("panel/morosos.php") { p ->
        val u = p.usuario!!
        val morosos = prestamosVisibles(p).filter { p.entero("cobrador_id") == null || it.int("cobrador_id") == p.entero("cobrador_id") }
            .filter { cuotasVencidas(it.int("id")).isNotEmpty() }.map { pr ->
                val id = pr.int("id")
                val c = clienteDe(pr.int("cliente_id"))
                val avisos = lista("avisos_cobranza").map { it.asJsonObject }.filter { it.int("prestamo_id") == id }
                mapOf(
                    "prestamo_id" to id, "cliente_id" to pr.int("cliente_id"), "cliente" to nombreDe(c), "telefono" to c?.str("telefono"),
                    "cobrador" to porId("usuarios", pr.int("cobrador_id"))?.str("nombre"), "monto_cuota" to pr.num("monto_cuota"),
                    "vencido" to vencido(id), "cuotas_vencidas" to cuotasVencidas(id).size, "dias_atraso" to diasAtraso(id),
                    "tramo" to tramoDe(diasAtraso(id)), "deuda" to saldo(id), "oferta" to ofertaJson(id),
                    "ultimo_aviso" to avisos.lastOrNull()?.let { a -> mapOf(
                        "hace_dias" to java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(a.str("fecha")), java.time.LocalDate.now()),
                        "por" to porId("usuarios", a.int("usuario_id"))?.str("nombre"), "tipo" to a.str("tipo"),
                        "tipo_nombre" to TIPOS_AVISO[a.str("tipo")], "total" to avisos.size) },
                )
            }.sortedByDescending { it["dias_atraso"] as Int }
        ok(mapOf(
            "total_vencido" to redondear(morosos.sumOf { it["vencido"] as Double }), "total_clientes" to morosos.map { it["cliente_id"] }.distinct().size,
            "atraso_max" to (morosos.maxOfOrNull { it["dias_atraso"] as Int } ?: 0), "morosos" to morosos,
            "cobradores" to lista("usuarios").map { it.asJsonObject }.filter { it.int("empresa_id") == u.int("empresa_id") && it.get("activo")?.asBoolean != false }
                .map { mapOf("id" to it.int("id"), "nombre" to it.str("nombre")) },
            "puede_avisar" to u.conPermiso("pagos.registrar"), "puede_ofertar" to u.conPermiso("prestamos.editar"),
            "tipos_aviso" to TIPOS_AVISO.map { mapOf("clave" to it.key, "nombre" to it.value) },
        ))
    }
    ruta("panel/cuotas_vencidas.php") { p ->
        val q = p.texto("q").orEmpty().lowercase()
        val tramo: (Int) -> Boolean = when (p.texto("mora")) { "1-7" -> { d -> d in 1..7 }; "8-30" -> { d -> d in 8..30 }; "31+" -> { d -> d > 30 }; else -> { _ -> true } }
        val filas = prestamosVisibles(p).filter { p.entero("cobrador_id") == null || it.int("cobrador_id") == p.entero("cobrador_id") }.flatMap { pr ->
            val c = clienteDe(pr.int("cliente_id"))
            cuotasVencidas(pr.int("id")).map { cuota ->
                val dias = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(cuota.str("fecha_vencimiento")), java.time.LocalDate.now()).toInt()
                mapOf("cuota_id" to cuota.int("id"), "numero" to cuota.int("numero"), "num_cuotas" to pr.int("num_cuotas"),
                    "fecha_vencimiento" to cuota.str("fecha_vencimiento"), "falta" to redondear(cuota.num("monto") - cuota.num("monto_pagado")), "dias" to dias,
                    "prestamo_id" to pr.int("id"), "cliente" to nombreDe(c), "telefono" to c?.str("telefono"),
                    "cobrador" to porId("usuarios", pr.int("cobrador_id"))?.str("nombre"))
            }
        }.filter { tramo(it["dias"] as Int) && (q.isBlank() || (it["cliente"] as String).lowercase().contains(q)) }
            .sortedWith(compareByDescending<Map<String, Any?>> { it["dias"] as Int }.thenBy { it["cuota_id"] as Int })
        val paginas = maxOf(1, ceil(filas.size / POR_PAGINA.toDouble()).toInt())
        val pagina = (p.entero("pagina") ?: 1).coerceIn(1, paginas)
        ok(mapOf("total" to filas.size, "total_falta" to redondear(filas.sumOf { it["falta"] as Double }),
            "total_clientes" to filas.map { it["cliente"] }.distinct().size, "pagina" to pagina, "paginas" to paginas, "mora" to p.texto("mora").orEmpty(),
            "cuotas" to filas.drop((pagina - 1) * POR_PAGINA).take(POR_PAGINA)))
    }
    // Crear la oferta reemplaza a la vigente; anularla la deja sin oferta.
    ruta("cobranza/oferta.php") { p ->
        if (!p.usuario!!.conPermiso("prestamos.editar")) return@ruta falla("No puedes hacer ofertas.", 403)
        val pr = prestamoDe(p, p.entero("prestamo_id")) ?: return@ruta falla("Préstamo no encontrado.", 404)
        val id = pr.int("id")
        val vigentes = lista("ofertas").map { it.asJsonObject }.filter { it.int("prestamo_id") == id && it.str("estado") == "activa" }
        if (p.texto("accion") == "anular") {
            if (vigentes.isEmpty()) return@ruta falla("No hay una oferta vigente.", 422)
            vigentes.forEach { it.addProperty("estado", "anulada") }
            return@ruta ok(mapOf("ok" to true, "oferta" to null))
        }
        val alcance = if (p.texto("alcance") == "total") "total" else "vencido"
        val deuda = if (alcance == "total") saldo(id) else vencido(id)
        val monto = p.numero("monto_pagar") ?: 0.0
        if (monto <= 0 || monto > deuda + 0.005) return@ruta falla("El monto de la oferta debe estar entre 0 y ${"%.2f".format(deuda)}.", 422)
        if (p.texto("vence").orEmpty() < hoy()) return@ruta falla("La oferta debe vencer hoy o después.", 422)
        vigentes.forEach { it.addProperty("estado", "anulada") }
        lista("ofertas").add(JsonObject().apply {
            addProperty("id", nuevoId("ofertas")); addProperty("prestamo_id", id); addProperty("alcance", alcance); addProperty("deuda", deuda)
            addProperty("monto_pagar", redondear(monto)); addProperty("descuento", redondear(deuda - monto)); addProperty("perdona_mora", p.logico("perdona_mora") ?: true)
            addProperty("vence", p.texto("vence")); addProperty("nota", p.texto("nota")); addProperty("usuario_id", p.usuario.int("id"))
            addProperty("ultimo_pago", lista("pagos").maxOfOrNull { it.asJsonObject.int("id") } ?: 0); addProperty("estado", "activa"); addProperty("creada_en", hoy())
        })
        ok(mapOf("ok" to true, "oferta" to ofertaJson(id)))
    }
}
