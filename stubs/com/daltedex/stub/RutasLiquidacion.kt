/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the day's settlement of a cash
 * box (panel/liquidacion.php and its PDF), the cash history by range and category
 * (caja/historial.php) and the cash reports by view and filter with their XLSX form
 * (caja/reportes.php), all computed from the boxes, their movements and payments (RutasCaja.kt).
 */
package com.daltedex.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate

/** La caja que se liquida: la pedida por id, la del cobrador pedido, o la del propio usuario (la de oficina si no es cobrador). */
private fun ServidorPrueba.cajaALiquidar(p: Peticion, dia: String): JsonObject? {
    val u = p.usuario!!
    val delDia = cajasDe(u.int("empresa_id")).filter { it.str("dia") == dia }
    p.entero("caja_id")?.let { id -> return cajaDe(u, id)?.takeIf { u.str("rol") != "cobrador" || it.int("usuario_id") == u.int("id") } }
    val cobrador = if (u.str("rol") == "cobrador") u.int("id") else p.entero("cobrador_id")
    return delDia.firstOrNull { if (cobrador != null) it.int("usuario_id") == cobrador else it.str("tipo") == "oficina" }
}

private fun ServidorPrueba.liquidacion(p: Peticion): JsonObject {
    val u = p.usuario!!
    val pedida = p.entero("caja_id")?.let { cajaDe(u, it) }
    val dia = p.texto("dia")?.ifBlank { null } ?: pedida?.str("dia") ?: hoy()
    val caja = cajaALiquidar(p, dia)
    val l = JsonObject().apply {
        addProperty("dia", caja?.str("dia") ?: dia); addProperty("hoy", hoy()); addProperty("caja_id_actual", caja?.int("id") ?: 0)
        addProperty("de_quien", caja?.let { cajaNombre(it) } ?: u.str("nombre"))
        add("cajas_del_dia", JsonArray().apply {
            cajasDe(u.int("empresa_id")).filter { it.str("dia") == (caja?.str("dia") ?: dia) && (u.str("rol") != "cobrador" || it.int("usuario_id") == u.int("id")) }
                .forEach { c -> add(JsonObject().apply {
                    addProperty("caja_id", c.int("id")); addProperty("tipo", c.str("tipo")); add("cobrador_id", c.get("usuario_id"))
                    addProperty("nombre", cajaNombre(c)); addProperty("estado", c.str("estado"))
                }) }
        })
        addProperty("hay_caja", caja != null)
    }
    if (caja == null) return l.apply { addProperty("mensaje", if (dia == hoy()) "Aún no hay caja abierta hoy." else "No hubo caja ese día.") }
    val j = cajaJson(caja)
    val pagos = pagosDeCaja(caja)
    return l.apply {
        addProperty("caja_id", caja.int("id")); addProperty("estado", caja.str("estado"))
        listOf("base", "ingresos", "gastos", "desembolsos").forEach { addProperty(it, j.num(it)) }
        addProperty("esperado", j.num("esperado_en_mano")); addProperty("cobrado_efectivo", j.num("cobrado"))
        addProperty("cobrado_digital", j.num("cobrado_digital")); addProperty("cobrado_total", redondear(j.num("cobrado") + j.num("cobrado_digital")))
        add("por_metodo", JsonArray().apply { pagos.groupBy { it.str("metodo") }.forEach { (m, lista) -> add(JsonObject().apply {
            addProperty("metodo", m); addProperty("nombre", nombreMetodo(m)); addProperty("n", lista.size)
            addProperty("total", redondear(lista.sumOf { it.num("monto") })); addProperty("es_efectivo", m == "efectivo")
        }) } })
        add("cobros", JsonArray().apply { pagos.forEach { pg -> add(JsonObject().apply {
            addProperty("id", pg.int("id")); addProperty("cliente", clienteDelPrestamo(pg.int("prestamo_id"))); addProperty("metodo", pg.str("metodo"))
            addProperty("nombre_metodo", nombreMetodo(pg.str("metodo"))); add("referencia", pg.get("referencia"))
            addProperty("monto", pg.num("monto")); addProperty("es_efectivo", pg.str("metodo") == "efectivo")
            addProperty("hora", pg.str("hora").orEmpty().take(5))
        }) } })
        addProperty("pagos", pagos.size); addProperty("clientes_visitados", pagos.map { it.int("prestamo_id") }.distinct().size)
        // Lo que se entrega: el efectivo en mano menos lo ya entregado.
        addProperty("a_entregar", redondear(j.num("esperado_en_mano") - j.num("entregado")))
        add("movimientos", JsonArray().apply { movsDe(caja.int("id")).filter { it.str("categoria") == "general" || it.str("categoria") == "desembolso" }
            .forEach { m -> add(JsonObject().apply {
                listOf("id", "tipo", "concepto", "monto", "creado_en").forEach { add(it, m.get(it)) }
                addProperty("es_desembolso", m.str("categoria") == "desembolso")
            }) } })
        add("contado", caja.get("contado")); add("diferencia", caja.get("diferencia"))
        addProperty("puede_operar", caja.str("estado") == "abierta" && (u.puede("caja.ver") || caja.int("usuario_id") == u.int("id")))
    }
}

/** Desde y hasta de un rango rápido (hoy, semana, mes) o de las fechas dadas; por defecto, el mes en curso. */
private fun rango(p: Peticion): Pair<String, String> {
    val hoy = LocalDate.now()
    val mes = hoy.withDayOfMonth(1).toString()
    return when (p.texto("r")) {
        "hoy" -> hoy.toString()
        "semana" -> hoy.minusDays(6).toString()
        null, "" -> p.texto("desde") ?: mes
        else -> mes
    } to (p.texto("hasta")?.takeIf { p.texto("r").isNullOrEmpty() } ?: hoy.toString())
}

private fun fila(ref: String?, titulo: String?, sub: String?, monto: Double?, estado: String? = null, tono: String = "") = JsonObject().apply {
    addProperty("ref", ref); addProperty("titulo", titulo); addProperty("sub", sub); addProperty("monto", monto)
    addProperty("estado", estado); addProperty("tono", tono)
}
private fun opciones(vararg o: Pair<String, String>) = JsonArray().apply { o.forEach { (id, n) -> add(JsonObject().apply { addProperty("id", id); addProperty("nombre", n) }) } }

/** El reporte de caja (models.CajaReporteData) para la vista y los filtros pedidos. */
private fun ServidorPrueba.reporteCaja(p: Peticion): JsonObject {
    val u = p.usuario!!
    val vista = p.texto("vista")?.ifBlank { null } ?: "resumen"
    val (desde, hasta) = rango(p)
    val cobrador = p.entero("cobrador")?.takeIf { it > 0 }
    val tipo = p.texto("tipo").orEmpty()
    val revision = p.texto("revision").orEmpty()
    val cajas = cajasDe(u.int("empresa_id")).filter { it.str("dia")!! in desde..hasta && (cobrador == null || it.int("usuario_id") == cobrador) }
        .sortedByDescending { it.str("dia") }
    val js = cajas.map { cajaJson(it) }
    val secciones = JsonArray()
    val grupos = JsonArray()
    fun seccion(titulo: String, filas: List<JsonObject>) = secciones.add(JsonObject().apply {
        addProperty("titulo", titulo); add("filas", JsonArray().apply { filas.forEach { add(it) } })
    })
    fun grupo(titulo: String, vararg cifras: Pair<String, Double>) = grupos.add(JsonObject().apply {
        addProperty("titulo", titulo)
        add("cifras", JsonArray().apply { cifras.forEach { (e, v) -> add(JsonObject().apply { addProperty("etiqueta", e); addProperty("valor", v) }) } })
    })
    fun suma(k: String) = redondear(js.sumOf { it.num(k) })
    when (vista) {
        "movimientos" -> apuntes(cajas).filter { tipo.isEmpty() || it.str("categoria") == tipo }.groupBy { it.str("fecha")!! }.forEach { (dia, a) ->
            seccion(dia, a.map { fila(it.str("ref"), it.str("concepto"), "${it.str("caja")} · ${it.str("categoria_nom")}", it.num("monto"),
                tono = if (it.str("tipo") == "gasto") "rojo" else "verde") })
        }
        "cierres" -> seccion("Cajas cerradas", cajas.filter { it.str("estado") == "cerrada" }
            .filter { revision.isEmpty() || (it.str("diferencia_estado") ?: "cuadra") == revision }
            .map { c -> fila("caja-${c.int("id")}", cajaNombre(c), "${c.str("dia")} · contado ${soles(c.num("contado"))}", c.num("diferencia"),
                c.str("diferencia_estado") ?: "cuadra", if (Math.abs(c.num("diferencia")) < 0.005) "verde" else "ambar") })
        else -> {
            grupo("Entradas", "Cobrado en efectivo" to suma("cobrado"), "Cobrado digital" to suma("cobrado_digital"), "Ingresos" to suma("ingresos"))
            grupo("Salidas", "Gastos" to suma("gastos"), "Desembolsos" to suma("desembolsos"))
            seccion("Cajas", js.map { fila("caja-${it.int("id")}", it.str("cobrador"), it.str("fecha"), it.num("esperado_en_mano"), it.str("estado")) })
        }
    }
    return JsonObject().apply {
        addProperty("vista", vista); addProperty("desde", desde); addProperty("hasta", hasta); addProperty("periodo", "$desde a $hasta")
        add("vistas", opciones("resumen" to "Resumen", "movimientos" to "Movimientos", "cierres" to "Cierres"))
        addProperty("cobrador_id", cobrador ?: 0); addProperty("tipo", tipo); addProperty("revision", revision)
        add("tipos", if (vista == "movimientos") opciones("cobro" to "Cobros", "general" to "Gastos e ingresos",
            "desembolso" to "Desembolsos", "transferencia" to "Transferencias", "entrega" to "Entregas") else JsonArray())
        add("cobradores", JsonArray().apply { lista("usuarios").map { it.asJsonObject }
            .filter { it.int("empresa_id") == u.int("empresa_id") && it.str("rol") == "cobrador" }
            .forEach { c -> add(JsonObject().apply { addProperty("id", c.int("id")); addProperty("nombre", c.str("nombre")) }) } })
        addProperty("aviso", if (secciones.all { it.asJsonObject.getAsJsonArray("filas").isEmpty }) "Nada en este periodo." else "")
        add("grupos", grupos); add("secciones", secciones); addProperty("exportable", true)
    }
}

fun ServidorPrueba.rutasLiquidacion() {
    ruta("panel/liquidacion.php") { p -> ok(liquidacion(p)) }

    ruta("panel/liquidacion_pdf.php") { p ->
        val l = liquidacion(p)
        val lineas = mutableListOf("${l.str("de_quien")} · ${l.str("dia")}")
        if (!l.get("hay_caja").asBoolean) lineas += l.str("mensaje").orEmpty()
        else {
            lineas += listOf("base" to "Base", "cobrado_efectivo" to "Cobrado en efectivo", "cobrado_digital" to "Cobrado digital",
                "ingresos" to "Ingresos", "gastos" to "Gastos", "desembolsos" to "Desembolsos", "a_entregar" to "A entregar")
                .map { (k, e) -> "$e: ${soles(l.num(k))}" }
            l.getAsJsonArray("cobros").map { it.asJsonObject }.forEach { lineas += "${it.str("hora")}  ${it.str("cliente")}  ${it.str("nombre_metodo")}  ${soles(it.num("monto"))}" }
        }
        Respuesta.Archivo(TIPO_PDF, "liquidacion-${l.str("dia")}.pdf", pdf("Liquidación de caja", lineas))
    }

    ruta("caja/historial.php") { p ->
        val u = p.usuario!!
        val desde = p.texto("desde") ?: hoy()
        val hasta = p.texto("hasta") ?: hoy()
        val movs = apuntes(cajasDe(u.int("empresa_id")).filter { it.str("dia")!! in desde..hasta && (p.entero("caja") == null || it.int("id") == p.entero("caja")) })
            .filter { (p.texto("categoria") == null || it.str("categoria") == p.texto("categoria")) && (p.texto("tipo") == null || it.str("tipo") == p.texto("tipo")) }
            .sortedWith(compareByDescending<JsonObject> { it.str("fecha") }.thenByDescending { it.str("creado_en").orEmpty() })
        val entra = redondear(movs.filter { it.str("tipo") != "gasto" }.sumOf { it.num("monto") })
        val sale = redondear(movs.filter { it.str("tipo") == "gasto" }.sumOf { it.num("monto") })
        ok(JsonObject().apply {
            addProperty("desde", desde); addProperty("hasta", hasta)
            add("totales", JsonObject().apply { addProperty("entra", entra); addProperty("sale", sale); addProperty("saldo", redondear(entra - sale)); addProperty("n", movs.size) })
            add("movimientos", ServidorPrueba.gson.toJsonTree(movs))
        })
    }

    ruta("caja/reportes.php") { p ->
        val r = reporteCaja(p)
        if (p.texto("formato") != "xlsx") return@ruta ok(r)
        val filas = r.getAsJsonArray("secciones").map { it.asJsonObject }.flatMap { s ->
            s.getAsJsonArray("filas").map { it.asJsonObject }.map { f -> listOf(s.str("titulo"), f.str("titulo"), f.str("sub"), f.get("monto")?.takeIf { !it.isJsonNull }?.asDouble, f.str("estado")) }
        }
        Respuesta.Archivo(TIPO_XLSX, "caja-${r.str("vista")}.xlsx", xlsx(r.str("vista")!!, listOf("Sección", "Detalle", "Referencia", "Monto", "Estado"), filas))
    }
}
