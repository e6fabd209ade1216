/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the office reports. The period's
 * figures and per-collector rows (panel/reportes.php and its PDF), the Excel exports
 * (panel/exportar.php), the loan report with its quick ranges, base, type and collector filters
 * (panel/reporte_prestamos.php, also as PDF or XLSX) and the loan simulation (prestamos/simular.php).
 */
package com.daltedex.stub

import com.google.gson.JsonObject
import java.time.DayOfWeek
import java.time.LocalDate

private fun ServidorPrueba.objetos(nombre: String): List<JsonObject> = lista(nombre).map { it.asJsonObject }
private fun ServidorPrueba.prestamosDe(u: JsonObject) = objetos("prestamos").filter { it.int("empresa_id") == u.int("empresa_id") }
private fun ServidorPrueba.nombreCliente(id: Int) = porId("clientes", id)?.let { "${it.str("nombres")} ${it.str("apellidos")}" }.orEmpty()
private fun ServidorPrueba.nombreUsuario(id: Int) = porId("usuarios", id)?.str("nombre")
private fun dma(iso: String) = "${iso.substring(8, 10)}/${iso.substring(5, 7)}/${iso.substring(0, 4)}"

/** Los pagos vigentes de los préstamos de la empresa, con su préstamo. */
private fun ServidorPrueba.pagosEmpresa(u: JsonObject, desde: String, hasta: String): List<Pair<JsonObject, JsonObject>> {
    val prestamos = prestamosDe(u).associateBy { it.int("id") }
    return objetos("pagos").filter { it.get("anulado")?.asBoolean != true && it.str("fecha").orEmpty() in desde..hasta }
        .mapNotNull { pg -> prestamos[pg.int("prestamo_id")]?.let { pg to it } }
}

/** Los cobradores de la empresa: los de rol cobrador y quien tenga préstamos a su cargo. */
private fun ServidorPrueba.cobradoresDe(u: JsonObject) = objetos("usuarios").filter { c ->
    c.int("empresa_id") == u.int("empresa_id") && (c.str("rol") == "cobrador" || prestamosDe(u).any { it.int("cobrador_id") == c.int("id") })
}

private fun ServidorPrueba.reporte(u: JsonObject, desde: String, hasta: String): Map<String, Any?> {
    val prestamos = prestamosDe(u)
    val activos = prestamos.filter { it.str("estado") == "activo" }
    val nuevos = prestamos.filter { it.str("creado").orEmpty() in desde..hasta }
    val pagos = pagosEmpresa(u, desde, hasta)
    return mapOf(
        "desde" to desde, "hasta" to hasta,
        "pagos_n" to pagos.size, "cobrado" to redondear(pagos.sumOf { it.first.num("monto") }),
        "prestamos_n" to nuevos.size, "capital_colocado" to redondear(nuevos.sumOf { it.num("capital") }),
        "total_a_cobrar" to redondear(nuevos.sumOf { it.num("monto_total") }),
        "interes_pactado" to redondear(nuevos.sumOf { it.num("monto_total") - it.num("capital") }),
        "prestamos_activos" to activos.size, "por_cobrar" to redondear(activos.sumOf { saldo(it.int("id")) }),
        "mora" to redondear(activos.sumOf { vencido(it.int("id")) }),
        "cobradores" to cobradoresDe(u).map { c ->
            val id = c.int("id")
            mapOf(
                "id" to id, "nombre" to c.str("nombre"), "activo" to if (c.get("activo")?.asBoolean == false) 0 else 1,
                "prestamos" to activos.count { it.int("cobrador_id") == id },
                "cobrado" to redondear(pagos.filter { it.first.int("cobrador_id") == id }.sumOf { it.first.num("monto") }),
                "colocado" to redondear(nuevos.filter { it.int("cobrador_id") == id }.sumOf { it.num("capital") }),
                "mora" to redondear(activos.filter { it.int("cobrador_id") == id }.sumOf { vencido(it.int("id")) }),
            )
        },
    )
}

/** Las filas de cada exportación: títulos y valores. */
private fun ServidorPrueba.exportacion(u: JsonObject, tipo: String, desde: String, hasta: String): Pair<List<String>, List<List<Any?>>>? {
    val prestamos = prestamosDe(u)
    return when (tipo) {
        "pagos" -> listOf("Fecha", "Hora", "Préstamo", "Cliente", "Monto", "Método", "Cobrador") to
            pagosEmpresa(u, desde, hasta).map { (pg, pr) ->
                listOf(pg.str("fecha"), pg.str("hora"), numeroPrestamo(pr.int("id")), nombreCliente(pr.int("cliente_id")),
                    pg.num("monto"), pg.str("metodo"), nombreUsuario(pg.int("cobrador_id")))
            }
        "prestamos" -> listOf("Préstamo", "Cliente", "Capital", "Tasa %", "Total", "Cuotas", "Modalidad", "Inicio", "Estado", "Saldo") to
            prestamos.map {
                listOf(numeroPrestamo(it.int("id")), nombreCliente(it.int("cliente_id")), it.num("capital"), it.num("tasa"),
                    it.num("monto_total"), it.int("num_cuotas"), it.str("modalidad"), it.str("fecha_inicio"), it.str("estado"), saldo(it.int("id")))
            }
        "cuotas" -> listOf("Préstamo", "Cliente", "Cuota", "Vence", "Monto", "Pagado", "Estado") to
            prestamos.flatMap { pr ->
                cuotasDe(pr.int("id")).map {
                    listOf(numeroPrestamo(pr.int("id")), nombreCliente(pr.int("cliente_id")), it.int("numero"),
                        it.str("fecha_vencimiento"), it.num("monto"), it.num("monto_pagado"), estadoCuota(it))
                }
            }
        "morosos" -> listOf("Préstamo", "Cliente", "Teléfono", "Días de atraso", "Vencido", "Saldo") to
            prestamos.filter { it.str("estado") == "activo" && vencido(it.int("id")) > 0 }.map {
                val id = it.int("id")
                listOf(numeroPrestamo(id), nombreCliente(it.int("cliente_id")), porId("clientes", it.int("cliente_id"))?.str("telefono"),
                    diasAtraso(id), vencido(id), saldo(id))
            }
        "clientes" -> listOf("Cliente", "DNI", "Teléfono", "Dirección", "Préstamos activos") to
            objetos("clientes").filter { it.int("empresa_id") == u.int("empresa_id") }.map { c ->
                listOf(nombreCliente(c.int("id")), c.str("dni"), c.str("telefono"), c.str("direccion"),
                    prestamos.count { it.int("cliente_id") == c.int("id") && it.str("estado") == "activo" })
            }
        else -> null
    }
}

/** El rango de un atajo (hoy, ayer, semana, mes) o el rango dado. */
private fun rangoDe(r: String?, desde: String?, hasta: String?): Pair<String, String> {
    val hoy = LocalDate.parse(hoy())
    return when (r) {
        "hoy" -> hoy to hoy
        "ayer" -> hoy.minusDays(1) to hoy.minusDays(1)
        "semana" -> hoy.with(DayOfWeek.MONDAY) to hoy
        "mes" -> hoy.withDayOfMonth(1) to hoy
        else -> (desde?.let(LocalDate::parse) ?: hoy) to (hasta?.let(LocalDate::parse) ?: hoy)
    }.let { it.first.toString() to it.second.toString() }
}

private fun grupo(clave: String, filas: List<Map<String, Any?>>) = mapOf(
    clave to filas.first()[if (clave == "dia") "fecha" else "cobrador"],
    "n" to filas.size, "nuevos" to filas.count { it["nuevo"] == true }, "recurrentes" to filas.count { it["nuevo"] != true },
    "capital" to redondear(filas.sumOf { it["capital"] as Double }),
)

private fun ServidorPrueba.reportePrestamos(u: JsonObject, p: Peticion): Map<String, Any?> {
    val r = p.texto("r")
    val (desde, hasta) = rangoDe(r, p.texto("desde"), p.texto("hasta"))
    val base = p.texto("base") ?: "registro"
    val tipo = p.texto("tipo").orEmpty()
    val cobrador = p.entero("cobrador") ?: 0
    val todos = prestamosDe(u)
    val filas = todos.map { pr ->
        val id = pr.int("id")
        // nuevo: el primer préstamo del cliente
        val nuevo = todos.none { it.int("cliente_id") == pr.int("cliente_id") && it.int("id") < id }
        mapOf(
            "id" to id, "numero" to numeroPrestamo(id), "creado_en" to pr.str("creado"), "fecha_inicio" to pr.str("fecha_inicio"),
            "fecha" to pr.str(if (base == "inicio") "fecha_inicio" else "creado"), "cobrador_id" to pr.int("cobrador_id"),
            "cliente" to nombreCliente(pr.int("cliente_id")), "nuevo" to nuevo, "capital" to pr.num("capital"),
            "monto_total" to pr.num("monto_total"), "num_cuotas" to pr.int("num_cuotas"), "modalidad" to pr.str("modalidad"),
            "cobrador" to (nombreUsuario(pr.int("cobrador_id")) ?: "Sin cobrador"), "estado" to pr.str("estado"),
        )
    }.filter {
        (it["fecha"] as String? ?: "") in desde..hasta && (cobrador == 0 || it["cobrador_id"] == cobrador) &&
            (tipo.isEmpty() || (tipo == "nuevos") == (it["nuevo"] == true))
    }.sortedByDescending { it["fecha"] as String }
    val nuevos = filas.filter { it["nuevo"] == true }
    return mapOf(
        "desde" to desde, "hasta" to hasta, "rapido" to r.orEmpty(), "base" to base, "tipo" to tipo, "cobrador_id" to cobrador,
        "periodo" to if (desde == hasta) "Del ${dma(desde)}" else "Del ${dma(desde)} al ${dma(hasta)}",
        "totales" to mapOf(
            "n" to filas.size, "nuevos" to nuevos.size, "recurrentes" to filas.size - nuevos.size,
            "capital" to redondear(filas.sumOf { it["capital"] as Double }), "cap_nuevos" to redondear(nuevos.sumOf { it["capital"] as Double }),
            "total" to redondear(filas.sumOf { it["monto_total"] as Double }),
            "interes" to redondear(filas.sumOf { it["monto_total"] as Double - it["capital"] as Double }),
        ),
        "por_dia" to filas.groupBy { it["fecha"] }.values.map { g -> grupo("dia", g) + ("dia_txt" to dma(g.first()["fecha"] as String)) },
        "por_cobrador" to filas.groupBy { it["cobrador"] }.values.map { grupo("cobrador", it) },
        "filas" to filas,
        "cobradores" to cobradoresDe(u).map { mapOf("id" to it.int("id"), "nombre" to it.str("nombre")) },
        "puede_exportar" to (u.getAsJsonArray("permisos")?.any { it.asString == "reportes.ver" } == true),
    )
}

fun ServidorPrueba.rutasReportes() {
    ruta("panel/reportes.php") { p ->
        ok(reporte(p.usuario!!, p.texto("desde") ?: hoy().take(8) + "01", p.texto("hasta") ?: hoy()))
    }
    ruta("panel/reportes_pdf.php") { p ->
        val r = reporte(p.usuario!!, p.texto("desde") ?: hoy().take(8) + "01", p.texto("hasta") ?: hoy())
        val lineas = listOf("Del ${r["desde"]} al ${r["hasta"]}", "Cobrado: S/ ${r["cobrado"]} (${r["pagos_n"]} pagos)",
            "Capital colocado: S/ ${r["capital_colocado"]} (${r["prestamos_n"]} préstamos)", "Interés pactado: S/ ${r["interes_pactado"]}",
            "Préstamos activos: ${r["prestamos_activos"]}", "Por cobrar: S/ ${r["por_cobrar"]}", "En mora: S/ ${r["mora"]}", "", "Cobradores") +
            (r["cobradores"] as List<*>).map { c -> (c as Map<*, *>).let { "${it["nombre"]}: cobrado S/ ${it["cobrado"]}, colocado S/ ${it["colocado"]}, mora S/ ${it["mora"]}" } }
        Respuesta.Archivo(TIPO_PDF, "reporte.pdf", pdf("Reporte", lineas))
    }
    ruta("panel/exportar.php") { p ->
        val tipo = p.texto("tipo").orEmpty()
        val (titulos, filas) = exportacion(p.usuario!!, tipo, p.texto("desde") ?: "0000", p.texto("hasta") ?: "9999")
            ?: return@ruta falla("Tipo de exportación desconocido.", 400)
        Respuesta.Archivo(TIPO_XLSX, "reporte-$tipo.xlsx", xlsx(tipo, titulos, filas))
    }
    ruta("panel/reporte_prestamos.php") { p ->
        val r = reportePrestamos(p.usuario!!, p)
        @Suppress("UNCHECKED_CAST") val filas = r["filas"] as List<Map<String, Any?>>
        val columnas = listOf("numero", "fecha", "cliente", "capital", "monto_total", "num_cuotas", "modalidad", "cobrador", "estado")
        when (p.texto("formato")) {
            "pdf" -> Respuesta.Archivo(TIPO_PDF, "reporte-prestamos.pdf", pdf("Reporte de préstamos", listOf(r["periodo"].toString()) +
                filas.map { f -> "${f["numero"]} ${f["fecha"]} ${f["cliente"]} S/ ${f["capital"]} ${if (f["nuevo"] == true) "nuevo" else "recurrente"} ${f["cobrador"]}" }))
            "xlsx" -> Respuesta.Archivo(TIPO_XLSX, "reporte-prestamos.xlsx", xlsx("Préstamos", columnas, filas.map { f -> columnas.map { f[it] } }))
            else -> ok(r)
        }
    }
    ruta("prestamos/simular.php") { p ->
        val capital = p.numero("capital") ?: 0.0
        val tasa = p.numero("tasa_interes") ?: -1.0
        val n = p.entero("num_cuotas") ?: 0
        if (capital <= 0) return@ruta falla("El monto a prestar debe ser mayor a cero.", 422)
        if (tasa < 0) return@ruta falla("El interés no puede ser negativo.", 422)
        if (n < 1) return@ruta falla("El número de cuotas debe ser al menos 1.", 422)
        val inicio = p.texto("fecha_inicio") ?: hoy()
        val modalidad = p.texto("modalidad") ?: "diario"
        // cuotas fijas: el interés total repartido; solo interés: el interés de cada periodo y el capital al final
        val soloInteres = p.texto("esquema") == "solo_interes"
        val interes = redondear(capital * tasa / 100)
        val total = if (soloInteres) redondear(capital + interes * n) else totalDe(capital, tasa)
        val cuota = if (soloInteres) interes else redondear(total / n)
        val noCobro = configuracionDe(p.usuario!!).str("dias_no_cobro").orEmpty()
        val cuotas = (1..n).map { i ->
            val monto = when { i < n -> cuota; soloInteres -> redondear(interes + capital); else -> redondear(total - cuota * (n - 1)) }
            mapOf("numero" to i, "fecha_vencimiento" to fechaCuota(inicio, modalidad, i, noCobro), "monto" to monto)
        }
        ok(mapOf("capital" to capital, "monto_total" to total, "monto_cuota" to cuota, "num_cuotas" to n, "cuotas" to cuotas,
            "dias_no_cobro_texto" to mapOf("dom" to "Domingos", "sab,dom" to "Sábados y domingos")[noCobro]))
    }
}
