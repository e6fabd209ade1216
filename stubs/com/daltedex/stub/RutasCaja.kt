/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the calls under caja/. The day's
 * cash boxes of the office and of each collector (state "cajas"), their movements
 * ("movimientos_caja") and the cash payments of their owner that day ("pagos"), the collectors'
 * requests to open a box (open "incidencias" of type abrir_caja/reabrir_caja), hand-overs, remnants
 * and differences; and one operation's detail by its reference (mov-N, pago-N, caja-N).
 */
package com.daltedex.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

fun ahora(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

fun JsonObject.puede(capacidad: String) = getAsJsonArray("permisos")?.any { it.asString == capacidad } == true

private val CATEGORIAS = mapOf(
    "cobro" to "Cobro", "desembolso" to "Desembolso", "transferencia" to "Transferencia", "entrega" to "Entrega",
)
private val METODOS = mapOf("efectivo" to "Efectivo", "yape" to "Yape", "plin" to "Plin", "transferencia" to "Transferencia", "deposito" to "Depósito")

fun nombreMetodo(m: String?) = METODOS[m] ?: "Otro"
fun categoriaNombre(categoria: String?, tipo: String?) = CATEGORIAS[categoria] ?: if (tipo == "gasto") "Gasto" else "Ingreso"

fun ServidorPrueba.cajaNombre(c: JsonObject) = if (c.str("tipo") == "oficina") "Oficina" else nombreUsuario(c.int("usuario_id")) ?: "Cobrador"
fun ServidorPrueba.clienteDelPrestamo(prestamoId: Int): String =
    porId("clientes", porId("prestamos", prestamoId)?.int("cliente_id"))?.let { "${it.str("nombres")} ${it.str("apellidos")}" } ?: ""

fun ServidorPrueba.cajasDe(empresaId: Int) = lista("cajas").map { it.asJsonObject }.filter { it.int("empresa_id") == empresaId }
fun ServidorPrueba.cajaDe(u: JsonObject, id: Int?) = porId("cajas", id)?.takeIf { it.int("empresa_id") == u.int("empresa_id") }
fun ServidorPrueba.movsDe(cajaId: Int) =
    lista("movimientos_caja").map { it.asJsonObject }.filter { it.int("caja_id") == cajaId && it.get("anulado")?.asBoolean != true }

/** Los cobros del día de la caja: los del cobrador dueño, o los de la oficina (usuarios que no son cobradores). */
fun ServidorPrueba.pagosDeCaja(c: JsonObject): List<JsonObject> = lista("pagos").map { it.asJsonObject }.filter { pg ->
    pg.get("anulado")?.asBoolean != true && pg.str("fecha") == c.str("dia") &&
        porId("prestamos", pg.int("prestamo_id"))?.int("empresa_id") == c.int("empresa_id") &&
        if (c.str("tipo") == "cobrador") pg.int("cobrador_id") == c.int("usuario_id")
        else porId("usuarios", pg.int("cobrador_id"))?.str("rol") != "cobrador"
}

/** La caja como la lee la app (models.Caja), con sus sumas; el remanente es lo contado que aún no se entregó. */
fun ServidorPrueba.cajaJson(c: JsonObject): JsonObject {
    val pagos = pagosDeCaja(c)
    val movs = movsDe(c.int("id"))
    fun suma(tipo: String, vararg cat: String) = redondear(movs.filter { it.str("tipo") == tipo && it.str("categoria") in cat }.sumOf { it.num("monto") })
    val efectivo = redondear(pagos.filter { it.str("metodo") == "efectivo" }.sumOf { it.num("monto") })
    val ingresos = suma("ingreso", "general", "entrega")
    val gastos = suma("gasto", "general")
    val desembolsos = suma("gasto", "desembolso")
    val entra = suma("ingreso", "transferencia")
    val sale = suma("gasto", "transferencia")
    val entregado = suma("gasto", "entrega")
    val enMano = redondear(c.num("base") + efectivo + ingresos + entra - gastos - desembolsos - sale)
    return JsonObject().apply {
        addProperty("id", c.int("id")); addProperty("tipo", c.str("tipo")); addProperty("estado", c.str("estado"))
        addProperty("cobrador", cajaNombre(c)); add("cobrador_id", c.get("usuario_id")); addProperty("fecha", c.str("dia"))
        addProperty("base", c.num("base")); addProperty("esperado", enMano); addProperty("cobrado", efectivo)
        addProperty("cobrado_digital", redondear(pagos.sumOf { it.num("monto") } - efectivo))
        addProperty("ingresos", ingresos); addProperty("gastos", gastos); addProperty("desembolsos", desembolsos)
        addProperty("transf_in", entra); addProperty("transf_out", sale); addProperty("esperado_en_mano", enMano)
        add("contado", c.get("contado")); add("diferencia", c.get("diferencia")); addProperty("entregado", entregado)
        addProperty("remanente", if (c.str("tipo") == "cobrador" && c.str("estado") == "cerrada") redondear(c.num("contado") - entregado) else 0.0)
    }
}

/** Los apuntes de las cajas: sus cobros en efectivo y sus movimientos, en la forma de ApunteCaja / ApunteHistorial. */
fun ServidorPrueba.apuntes(cajas: List<JsonObject>): List<JsonObject> = cajas.flatMap { c ->
    fun base(ref: String, tipo: String, categoria: String, concepto: String, monto: Double, creado: String?) = JsonObject().apply {
        addProperty("ref", ref); addProperty("fecha", c.str("dia")); addProperty("caja_id", c.int("id"))
        addProperty("caja", cajaNombre(c)); addProperty("caja_tipo", c.str("tipo")); addProperty("caja_abierta", c.str("estado") == "abierta")
        add("cobrador_id", c.get("usuario_id")); addProperty("tipo", tipo); addProperty("categoria", categoria)
        addProperty("categoria_nom", categoriaNombre(categoria, tipo)); addProperty("concepto", concepto)
        addProperty("monto", monto); addProperty("creado_en", creado)
    }
    pagosDeCaja(c).filter { it.str("metodo") == "efectivo" }.map { pg ->
        base("pago-${pg.int("id")}", "ingreso", "cobro", "Cobro de ${clienteDelPrestamo(pg.int("prestamo_id"))}", pg.num("monto"), "${pg.str("fecha")} ${pg.str("hora")}")
            .apply { addProperty("id", pg.int("id")); addProperty("prestamo_id", pg.int("prestamo_id")); addProperty("anulable", false) }
    } + movsDe(c.int("id")).map { m ->
        base("mov-${m.int("id")}", m.str("tipo")!!, m.str("categoria")!!, m.str("concepto").orEmpty(), m.num("monto"), m.str("creado_en")).apply {
            addProperty("id", m.int("id")); add("prestamo_id", m.get("prestamo_id"))
            addProperty("registrado_por", nombreUsuario(m.int("registrado_por")))
            addProperty("anulable", c.str("estado") == "abierta" && m.str("categoria") != "entrega")
        }
    }
}.sortedByDescending { it.str("creado_en").orEmpty() }

/** Anota un movimiento en una caja. */
fun ServidorPrueba.apuntar(cajaId: Int, tipo: String, categoria: String, concepto: String, monto: Double, u: JsonObject) =
    JsonObject().apply {
        addProperty("id", nuevoId("movimientos_caja")); addProperty("caja_id", cajaId); addProperty("tipo", tipo)
        addProperty("categoria", categoria); addProperty("concepto", concepto); addProperty("monto", redondear(monto))
        add("prestamo_id", null); addProperty("registrado_por", u.int("id")); addProperty("creado_en", ahora())
        addProperty("anulado", false)
    }.also { lista("movimientos_caja").add(it) }

private fun creado(id: Int, nombre: String? = null) = JsonObject().apply { addProperty("id", id); addProperty("nombre", nombre) }

private fun ServidorPrueba.solicitudesAbiertas(empresaId: Int) = lista("incidencias").map { it.asJsonObject }.filter {
    it.int("empresa_id") == empresaId && it.str("estado") == "abierta" && it.str("tipo") in listOf("abrir_caja", "reabrir_caja")
}

private fun ServidorPrueba.cerrarSolicitudes(cobradorId: Int, respuesta: String, u: JsonObject, id: Int? = null) =
    solicitudesAbiertas(u.int("empresa_id")).filter { it.int("cobrador_id") == cobradorId && (if (id == null) it.str("tipo") == "abrir_caja" else it.int("id") == id) }.forEach {
        it.addProperty("estado", "resuelta"); it.addProperty("respuesta", respuesta)
        it.addProperty("resuelta_por", u.int("id")); it.addProperty("resuelta_en", hoy())
    }

/** Abre una caja del día; la del cobrador cierra sus pedidos de abrir caja (no los de reabrir). Devuelve el error, si lo hay. */
private fun ServidorPrueba.abrirCaja(u: JsonObject, tipo: String, cobradorId: Int?, dia: String, base: Double): Any {
    if (base < 0) return "La base no puede ser negativa."
    if (tipo == "cobrador" && porId("usuarios", cobradorId)?.takeIf { it.int("empresa_id") == u.int("empresa_id") } == null)
        return "Cobrador no encontrado."
    if (cajasDe(u.int("empresa_id")).any { it.str("tipo") == tipo && it.str("dia") == dia && (tipo == "oficina" || it.int("usuario_id") == cobradorId) })
        return if (tipo == "oficina") "La caja de oficina de ese día ya existe." else "Ese cobrador ya tiene caja ese día."
    val caja = JsonObject().apply {
        addProperty("id", nuevoId("cajas")); addProperty("empresa_id", u.int("empresa_id")); addProperty("usuario_id", cobradorId)
        addProperty("tipo", tipo); addProperty("dia", dia); addProperty("estado", "abierta"); addProperty("base", redondear(base))
        addProperty("abierta_en", ahora())
    }
    lista("cajas").add(caja)
    if (cobradorId != null) cerrarSolicitudes(cobradorId, "Caja abierta", u)
    return caja
}

/** Reabrir deshace el cierre: vuelve abierta, sin lo contado ni la diferencia. */
private fun reabrir(c: JsonObject) {
    c.addProperty("estado", "abierta")
    listOf("contado", "diferencia", "nota", "cerrada_en", "cerrada_por", "diferencia_estado").forEach { c.remove(it) }
}

/** La caja pedida, de la empresa del usuario y abierta; si no, el mensaje de error. */
private fun ServidorPrueba.cajaAbierta(u: JsonObject, id: Int?): Any {
    val c = cajaDe(u, id) ?: return "Caja no encontrada."
    if (u.str("rol") == "cobrador" && c.int("usuario_id") != u.int("id")) return "Esa caja no es tuya."
    return if (c.str("estado") == "abierta") c else "La caja está cerrada: pide que la reabran."
}

fun ServidorPrueba.rutasCaja() {
    ruta("caja/index.php") { p ->
        val u = p.usuario!!
        val dia = p.texto("dia")?.ifBlank { null } ?: hoy()
        val todas = cajasDe(u.int("empresa_id"))
        val cajas = todas.filter { it.str("dia") == dia }.map { cajaJson(it) }
        val puede = u.puede("caja.ver")
        fun suma(k: String, f: (JsonObject) -> Boolean = { true }) = redondear(cajas.filter(f).sumOf { it.num(k) })
        val cerradas = { c: JsonObject -> c.str("estado") == "cerrada" }
        val cobradores = lista("usuarios").map { it.asJsonObject }
            .filter { it.int("empresa_id") == u.int("empresa_id") && it.str("rol") == "cobrador" }
        ok(JsonObject().apply {
            addProperty("dia", dia); addProperty("hoy", hoy()); add("cajas", ServidorPrueba.gson.toJsonTree(cajas))
            add("cobradores", JsonArray().apply { cobradores.forEach { c -> add(JsonObject().apply {
                listOf("id", "usuario", "nombre", "rol", "rol_nombre", "telefono").forEach { add(it, c.get(it)) }
                addProperty("activo", if (c.get("activo")?.asBoolean == false) 0 else 1)
            }) } })
            addProperty("puede_operar", puede); addProperty("puede_cerrar", puede); addProperty("puede_reabrir", puede)
            addProperty("puede_liquidar", puede)
            addProperty("puede_abrir_oficina", puede && cajas.none { it.str("tipo") == "oficina" })
            add("cobradores_con_caja", ServidorPrueba.gson.toJsonTree(cajas.filter { it.str("tipo") == "cobrador" }.map { it.int("cobrador_id") }))
            add("conciliacion", JsonObject().apply {
                listOf("base", "ingresos", "gastos", "desembolsos", "entregado").forEach { addProperty(it, suma(it)) }
                addProperty("cobrado_efectivo", suma("cobrado")); addProperty("cobrado_digital", suma("cobrado_digital"))
                addProperty("transferido", suma("transf_in")); addProperty("debe_haber", suma("esperado_en_mano"))
                addProperty("contado", suma("contado", cerradas)); addProperty("diferencia", suma("diferencia", cerradas))
                addProperty("cajas", cajas.size); addProperty("cerradas", cajas.count(cerradas))
                addProperty("cuadra", Math.abs(suma("diferencia", cerradas)) < 0.005)
                addProperty("esperado_cerradas", suma("esperado_en_mano", cerradas))
                val oficina = suma("esperado_en_mano") { it.str("tipo") == "oficina" }
                val enRuta = suma("esperado_en_mano") { it.str("tipo") == "cobrador" && !cerradas(it) }
                addProperty("oficina", oficina); addProperty("en_ruta", enRuta); addProperty("disponible", redondear(oficina + enRuta))
            })
            // La base sugerida: la última con que se abrió la caja de un cobrador.
            addProperty("base_sugerida", todas.filter { it.str("tipo") == "cobrador" }.maxByOrNull { it.int("id") }?.num("base") ?: 0.0)
            add("pendientes", JsonObject().apply {
                add("solicitudes", JsonArray().apply { solicitudesAbiertas(u.int("empresa_id")).forEach { s -> add(JsonObject().apply {
                    listOf("id", "tipo", "cobrador_id", "descripcion").forEach { add(it, s.get(it)) }
                    addProperty("cobrador", nombreUsuario(s.int("cobrador_id")))
                    addProperty("creado_en", "${s.str("fecha")} ${s.str("hora")}"); addProperty("es_de_hoy", s.str("fecha") == hoy())
                }) } })
                val movs = lista("movimientos_caja").map { it.asJsonObject }
                add("entregas", JsonArray().apply { movs.filter { it.str("categoria") == "entrega" && it.str("estado") == "pendiente" }
                    .forEach { m -> val c = cajaDe(u, m.int("caja_id")) ?: return@forEach; add(JsonObject().apply {
                        listOf("id", "monto", "concepto", "creado_en", "caja_id").forEach { add(it, m.get(it)) }
                        addProperty("fecha", c.str("dia")); addProperty("cobrador", cajaNombre(c))
                    }) } })
                val cerradasTodas = todas.filter(cerradas)
                add("remanentes", JsonArray().apply { cerradasTodas.map { cajaJson(it) }.filter { it.num("remanente") > 0.005 }.forEach { c ->
                    add(JsonObject().apply { addProperty("caja_id", c.int("id")); addProperty("fecha", c.str("fecha"))
                        addProperty("cobrador", c.str("cobrador")); addProperty("remanente", c.num("remanente")) })
                } })
                add("diferencias", JsonArray().apply { cerradasTodas.filter { it.str("diferencia_estado") == "pendiente" }.forEach { c ->
                    add(JsonObject().apply {
                        addProperty("caja_id", c.int("id")); addProperty("tipo", c.str("tipo")); addProperty("fecha", c.str("dia"))
                        addProperty("cobrador", cajaNombre(c)); add("diferencia", c.get("diferencia")); add("nota", c.get("nota"))
                        add("cerrada_en", c.get("cerrada_en")); addProperty("cerrada_por", nombreUsuario(c.int("cerrada_por")))
                        addProperty("la_cerre_yo", c.int("cerrada_por") == u.int("id"))
                    })
                } })
            })
        })
    }

    ruta("caja/abrir.php") { p ->
        val u = p.usuario!!
        if (!u.puede("caja.ver")) return@ruta falla("No puedes abrir cajas.", 403)
        val tipo = p.texto("tipo") ?: "oficina"
        when (val r = abrirCaja(u, tipo, if (tipo == "cobrador") p.entero("cobrador_id") else null,
            p.texto("dia")?.ifBlank { null } ?: hoy(), p.numero("base") ?: 0.0)) {
            is JsonObject -> ok(creado(r.int("id"), cajaNombre(r)))
            else -> falla(r.toString())
        }
    }

    ruta("caja/cerrar.php") { p ->
        val u = p.usuario!!
        val c = cajaAbierta(u, p.entero("caja_id")).let { it as? JsonObject ?: return@ruta falla(it.toString()) }
        val contado = p.numero("contado") ?: return@ruta falla("Indica el efectivo contado.")
        val entregado = p.numero("entregado") ?: 0.0
        if (contado < 0 || entregado < 0) return@ruta falla("Los montos no pueden ser negativos.")
        if (entregado > contado + 0.005) return@ruta falla("No se puede entregar más de lo contado.")
        val diferencia = redondear(contado - cajaJson(c).num("esperado_en_mano"))
        c.addProperty("estado", "cerrada"); c.addProperty("contado", redondear(contado)); c.addProperty("diferencia", diferencia)
        c.addProperty("nota", p.texto("nota")); c.addProperty("cerrada_en", ahora()); c.addProperty("cerrada_por", u.int("id"))
        c.addProperty("diferencia_estado", if (Math.abs(diferencia) >= 0.005) "pendiente" else null)
        if (entregado > 0) apuntar(c.int("id"), "gasto", "entrega", "Entrega al cerrar", entregado, u).addProperty("estado", "pendiente")
        ok(creado(c.int("id"), cajaNombre(c)))
    }

    ruta("caja/reabrir.php") { p ->
        val u = p.usuario!!
        val c = cajaDe(u, p.entero("caja_id")) ?: return@ruta falla("Caja no encontrada.", 404)
        if (c.str("estado") != "cerrada") return@ruta falla("La caja no está cerrada.")
        reabrir(c)
        ok(creado(c.int("id"), cajaNombre(c)))
    }

    ruta("caja/movimiento.php") { p ->
        val u = p.usuario!!
        val c = cajaAbierta(u, p.entero("caja_id")).let { it as? JsonObject ?: return@ruta falla(it.toString()) }
        val tipo = p.texto("tipo")?.takeIf { it == "ingreso" || it == "gasto" } ?: return@ruta falla("Tipo de movimiento no válido.")
        val concepto = p.texto("concepto")?.trim().orEmpty()
        val monto = p.numero("monto") ?: 0.0
        if (concepto.isEmpty()) return@ruta falla("Escribe el concepto.")
        if (monto <= 0) return@ruta falla("El monto debe ser mayor a cero.")
        ok(creado(apuntar(c.int("id"), tipo, "general", concepto, monto, u).int("id")))
    }

    ruta("caja/anular_movimiento.php") { p ->
        val u = p.usuario!!
        val m = porId("movimientos_caja", p.entero("movimiento_id"))?.takeIf { it.get("anulado")?.asBoolean != true }
            ?: return@ruta falla("Movimiento no encontrado.", 404)
        cajaAbierta(u, m.int("caja_id")).let { if (it !is JsonObject) return@ruta falla(it.toString()) }
        if (m.str("categoria") == "entrega") return@ruta falla("Una entrega no se anula.")
        // Una transferencia se anula con su contrapartida; un desembolso devuelve el préstamo a la lista.
        (listOf(m) + listOfNotNull(porId("movimientos_caja", m.get("par_id")?.takeIf { !it.isJsonNull }?.asInt))).forEach { it.addProperty("anulado", true) }
        porId("prestamos", m.get("prestamo_id")?.takeIf { !it.isJsonNull }?.asInt)?.addProperty("desembolsado", false)
        ok(creado(m.int("id")))
    }

    ruta("caja/movimientos.php") { p ->
        val u = p.usuario!!
        val c = cajaDe(u, p.entero("caja_id")) ?: return@ruta falla("Caja no encontrada.", 404)
        ok(JsonObject().apply {
            add("caja", JsonObject().apply {
                addProperty("id", c.int("id")); addProperty("nombre", cajaNombre(c)); addProperty("tipo", c.str("tipo"))
                addProperty("estado", c.str("estado")); addProperty("abierta", c.str("estado") == "abierta")
            })
            add("movimientos", ServidorPrueba.gson.toJsonTree(apuntes(listOf(c))))
        })
    }

    ruta("caja/solicitud.php") { p ->
        val u = p.usuario!!
        val s = solicitudesAbiertas(u.int("empresa_id")).firstOrNull { it.int("id") == p.entero("solicitud_id") }
            ?: return@ruta falla("La solicitud ya fue atendida.")
        val cobrador = s.int("cobrador_id")
        if (p.texto("accion") == "rechazar") {
            val motivo = p.texto("motivo")?.trim().orEmpty()
            if (motivo.isEmpty()) return@ruta falla("Escribe el motivo del rechazo.")
            cerrarSolicitudes(cobrador, "Rechazada: $motivo", u, s.int("id"))
            return@ruta ok(creado(s.int("id")))
        }
        // Reabrir: la última caja cerrada del cobrador; abrir: su caja de hoy.
        val cerrada = cajasDe(u.int("empresa_id")).filter { it.int("usuario_id") == cobrador && it.str("estado") == "cerrada" }.maxByOrNull { it.str("dia")!! }
        if (s.str("tipo") == "reabrir_caja" && cerrada != null) {
            reabrir(cerrada)
            cerrarSolicitudes(cobrador, "Caja reabierta", u, s.int("id"))
            return@ruta ok(creado(cerrada.int("id"), cajaNombre(cerrada)))
        }
        when (val r = abrirCaja(u, "cobrador", cobrador, hoy(), p.numero("base") ?: 0.0)) {
            is JsonObject -> ok(creado(r.int("id"), cajaNombre(r)))
            else -> falla(r.toString())
        }
    }

    ruta("caja/prestamos_sin_desembolso.php") { p ->
        val u = p.usuario!!
        ok(lista("prestamos").map { it.asJsonObject }
            .filter { it.int("empresa_id") == u.int("empresa_id") && it.get("desembolsado")?.asBoolean == false }
            .map { pr -> JsonObject().apply {
                addProperty("id", pr.int("id")); addProperty("cliente", clienteDelPrestamo(pr.int("id")))
                addProperty("capital", pr.num("capital")); add("fecha_inicio", pr.get("fecha_inicio"))
            } })
    }

    ruta("caja/desembolso.php") { p ->
        val u = p.usuario!!
        val c = cajaAbierta(u, p.entero("caja_id")).let { it as? JsonObject ?: return@ruta falla(it.toString()) }
        val monto = p.numero("monto") ?: 0.0
        if (monto <= 0) return@ruta falla("El monto debe ser mayor a cero.")
        val prestamo = p.entero("prestamo_id")?.let { id ->
            porId("prestamos", id)?.takeIf { it.int("empresa_id") == u.int("empresa_id") && it.get("desembolsado")?.asBoolean == false }
                ?: return@ruta falla("Ese préstamo no está pendiente de desembolso.")
        }
        val concepto = p.texto("concepto")?.ifBlank { null }
            ?: prestamo?.let { "Desembolso préstamo #${it.int("id")} · ${clienteDelPrestamo(it.int("id"))}" } ?: "Desembolso"
        val m = apuntar(c.int("id"), "gasto", "desembolso", concepto, monto, u)
        prestamo?.let { m.addProperty("prestamo_id", it.int("id")); it.addProperty("desembolsado", true) }
        ok(creado(m.int("id")))
    }

    ruta("caja/transferencia.php") { p ->
        val u = p.usuario!!
        val origen = cajaAbierta(u, p.entero("caja_origen")).let { it as? JsonObject ?: return@ruta falla(it.toString()) }
        val destino = cajaAbierta(u, p.entero("caja_destino")).let { it as? JsonObject ?: return@ruta falla(it.toString()) }
        if (origen.int("id") == destino.int("id")) return@ruta falla("Elige dos cajas distintas.")
        val monto = p.numero("monto") ?: 0.0
        if (monto <= 0) return@ruta falla("El monto debe ser mayor a cero.")
        val concepto = p.texto("concepto")?.ifBlank { null }
        val sale = apuntar(origen.int("id"), "gasto", "transferencia", concepto ?: "A ${cajaNombre(destino)}", monto, u)
        val entra = apuntar(destino.int("id"), "ingreso", "transferencia", concepto ?: "De ${cajaNombre(origen)}", monto, u)
        sale.addProperty("par_id", entra.int("id")); entra.addProperty("par_id", sale.int("id"))
        ok(creado(sale.int("id")))
    }

    ruta("caja/entregar.php") { p ->
        val u = p.usuario!!
        val c = cajaDe(u, p.entero("caja_id")) ?: return@ruta falla("Caja no encontrada.", 404)
        if (cajaDe(u, p.entero("destino_id"))?.str("tipo") != "oficina") return@ruta falla("Elige la caja de la oficina.")
        val monto = p.numero("monto") ?: 0.0
        if (monto <= 0) return@ruta falla("El monto debe ser mayor a cero.")
        if (monto > cajaJson(c).num("remanente") + 0.005) return@ruta falla("El monto supera el remanente de la caja.")
        val m = apuntar(c.int("id"), "gasto", "entrega", p.texto("obs")?.ifBlank { null } ?: "Entrega de remanente", monto, u)
        m.addProperty("estado", "pendiente"); m.add("destino_id", p.cuerpo.get("destino_id"))
        ok(creado(m.int("id")))
    }

    ruta("caja/recibir_entrega.php") { p ->
        val u = p.usuario!!
        val m = porId("movimientos_caja", p.entero("mov_id"))?.takeIf { it.str("categoria") == "entrega" && it.str("estado") == "pendiente" }
            ?: return@ruta falla("Esa entrega ya fue recibida.")
        val oficina = cajaAbierta(u, p.entero("oficina_id")) as? JsonObject
            ?: return@ruta falla("Abre la caja de la oficina para recibir la entrega.")
        val de = cajaDe(u, m.int("caja_id")) ?: return@ruta falla("Caja no encontrada.", 404)
        m.addProperty("estado", "recibida")
        val entra = apuntar(oficina.int("id"), "ingreso", "entrega", "Entrega de ${cajaNombre(de)}", m.num("monto"), u)
        entra.addProperty("par_id", m.int("id")); m.addProperty("par_id", entra.int("id"))
        ok(creado(entra.int("id")))
    }

    ruta("caja/diferencia.php") { p ->
        val u = p.usuario!!
        val c = cajaDe(u, p.entero("caja_id"))?.takeIf { it.str("diferencia_estado") == "pendiente" }
            ?: return@ruta falla("Esa diferencia ya fue revisada.")
        val decision = p.texto("decision")?.takeIf { it == "aprobada" || it == "rechazada" } ?: return@ruta falla("Decisión no válida.")
        c.addProperty("diferencia_estado", decision); c.addProperty("diferencia_nota", p.texto("nota"))
        c.addProperty("revisada_por", u.int("id"))
        ok(creado(c.int("id"), cajaNombre(c)))
    }

    ruta("caja/operacion.php") { p -> operacion(p.usuario!!, p.texto("ref").orEmpty())?.let { ok(it) } ?: falla("Operación no encontrada.", 404) }
}

private fun dato(etiqueta: String, valor: Any?, ref: String? = null) = JsonObject().apply {
    addProperty("etiqueta", etiqueta); addProperty("valor", valor?.toString() ?: "—"); addProperty("ref", ref)
}
fun soles(v: Double) = String.format(java.util.Locale.US, "S/ %,.2f", v)

/** Una operación (models.OperacionCaja) por su referencia: un movimiento, un cobro o una caja. */
private fun ServidorPrueba.operacion(u: JsonObject, ref: String): JsonObject? {
    val id = ref.substringAfter('-').toIntOrNull() ?: return null
    val op = JsonObject().apply { addProperty("ref", ref) }
    val datos = JsonArray()
    when (ref.substringBefore('-')) {
        "mov" -> {
            val m = porId("movimientos_caja", id) ?: return null
            val c = cajaDe(u, m.int("caja_id")) ?: return null
            val sale = m.str("tipo") == "gasto"
            op.addProperty("tipo", m.str("categoria")); op.addProperty("titulo", categoriaNombre(m.str("categoria"), m.str("tipo")))
            op.addProperty("subtitulo", m.str("concepto")); op.addProperty("monto", m.num("monto"))
            val anulado = m.get("anulado")?.asBoolean == true
            op.addProperty("estado", when { anulado -> "Anulado"; m.str("estado") == "pendiente" -> "Por recibir"; m.str("estado") == "recibida" -> "Recibida"; else -> "Registrado" })
            op.addProperty("tono", if (anulado) "gris" else if (sale) "rojo" else "verde")
            datos.add(dato("Caja", "${cajaNombre(c)} · ${c.str("dia")}", "caja-${c.int("id")}"))
            datos.add(dato("Registrado por", nombreUsuario(m.int("registrado_por"))))
            datos.add(dato("Fecha", m.str("creado_en")))
            m.get("prestamo_id")?.takeIf { !it.isJsonNull }?.let { datos.add(dato("Préstamo", "#${it.asInt} · ${clienteDelPrestamo(it.asInt)}")) }
            m.get("par_id")?.takeIf { !it.isJsonNull }?.let { datos.add(dato("Contrapartida", "Movimiento #${it.asInt}", "mov-${it.asInt}")) }
            if (anulado) op.add("avisos", JsonArray().apply { add("Este movimiento fue anulado.") })
        }
        "pago" -> {
            val pg = porId("pagos", id)?.takeIf { porId("prestamos", it.int("prestamo_id"))?.int("empresa_id") == u.int("empresa_id") } ?: return null
            op.addProperty("tipo", "cobro"); op.addProperty("titulo", "Cobro"); op.addProperty("subtitulo", clienteDelPrestamo(pg.int("prestamo_id")))
            op.addProperty("monto", pg.num("monto")); op.addProperty("estado", "Cobrado"); op.addProperty("tono", "verde")
            datos.add(dato("Préstamo", "#${pg.int("prestamo_id")}")); datos.add(dato("Método", nombreMetodo(pg.str("metodo"))))
            datos.add(dato("Referencia", pg.str("referencia"))); datos.add(dato("Cobrado por", nombreUsuario(pg.int("cobrador_id"))))
            datos.add(dato("Fecha", "${pg.str("fecha")} ${pg.str("hora")}"))
            cajasDe(u.int("empresa_id")).firstOrNull { c -> pagosDeCaja(c).any { it.int("id") == id } }
                ?.let { datos.add(dato("Caja", "${cajaNombre(it)} · ${it.str("dia")}", "caja-${it.int("id")}")) }
        }
        "caja" -> {
            val c = cajaDe(u, id) ?: return null
            val j = cajaJson(c)
            op.addProperty("tipo", "caja"); op.addProperty("titulo", "Caja ${cajaNombre(c)}"); op.addProperty("subtitulo", c.str("dia"))
            op.addProperty("monto", j.num("esperado_en_mano")); op.addProperty("estado", if (c.str("estado") == "abierta") "Abierta" else "Cerrada")
            op.addProperty("tono", if (c.str("estado") == "abierta") "verde" else "gris")
            listOf("base" to "Base", "cobrado" to "Cobrado en efectivo", "cobrado_digital" to "Cobrado digital", "ingresos" to "Ingresos",
                "gastos" to "Gastos", "desembolsos" to "Desembolsos", "transf_in" to "Transferido (entra)",
                "transf_out" to "Transferido (sale)", "esperado_en_mano" to "En mano")
                .forEach { (k, e) -> datos.add(dato(e, soles(j.num(k)))) }
            c.get("contado")?.takeIf { !it.isJsonNull }?.let { datos.add(dato("Contado", soles(it.asDouble))); datos.add(dato("Diferencia", soles(c.num("diferencia")))) }
            op.add("secciones", JsonArray().apply { add(JsonObject().apply {
                addProperty("titulo", "Movimientos")
                add("filas", JsonArray().apply { apuntes(listOf(c)).forEach { a -> add(JsonObject().apply {
                    add("ref", a.get("ref")); add("titulo", a.get("concepto")); addProperty("sub", "${a.str("categoria_nom")} · ${a.str("creado_en")}")
                    add("monto", a.get("monto")); addProperty("tono", if (a.str("tipo") == "gasto") "rojo" else "verde")
                }) } })
            }) })
        }
        else -> return null
    }
    op.add("datos", datos)
    return op
}
