/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): dashboard/index.php, the
 * office's home figures computed from the company's loans, instalments and payments: portfolio
 * and money, today's collection per collector, the overdue loans, the KPI tiles, the last seven
 * days and six months of collections and the counts by state.
 */
package com.daltedex.stub

import com.google.gson.JsonObject
import java.time.LocalDate

private val MESES = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "set", "oct", "nov", "dic")

fun ServidorPrueba.rutasDashboard() {
    ruta("dashboard/index.php") { p ->
        val empresa = empresaDe(p)
        // El cobrador ve solo lo suyo.
        val u = p.usuario!!
        val prestamos = prestamosDeEmpresa(empresa).filter { u.str("rol") != "cobrador" || it.int("cobrador_id") == u.int("id") }
        val activos = prestamos.filter { it.str("estado") == "activo" }
        val ids = prestamos.map { it.int("id") }.toSet()
        val pagos = lista("pagos").map { it.asJsonObject }.filter { it.int("prestamo_id") in ids && it.get("anulado")?.asBoolean != true }
        fun cobradoEl(dia: String) = redondear(pagos.filter { it.str("fecha") == dia }.sumOf { it.num("monto") })
        fun prestadoEl(dia: String) = redondear(prestamos.filter { it.str("creado") == dia }.sumOf { it.num("capital") })
        val dias = (6 downTo 0).map { hoyMas(-it) }
        val atrasados = activos.filter { vencido(it.int("id")) > 0.0049 }
        val cuotas = ids.flatMap { cuotasDe(it) }.map { estadoCuota(it) }

        // Lo pagado de cada préstamo se reparte entre capital e interés en la proporción del préstamo.
        var recuperado = 0.0
        var interesCobrado = 0.0
        activos.forEach { pr ->
            val pagado = pr.num("monto_total") - saldo(pr.int("id"))
            val parteCapital = if (pr.num("monto_total") > 0) pr.num("capital") / pr.num("monto_total") else 1.0
            recuperado += pagado * parteCapital
            interesCobrado += pagado * (1 - parteCapital)
        }
        val capital = activos.sumOf { it.num("capital") }
        val interes = activos.sumOf { it.num("monto_total") - it.num("capital") }

        fun tendencia(hoy: Double, ayer: Double) = JsonObject().apply {
            addProperty("texto", "ayer ${redondear(ayer)}")
            addProperty("direccion", if (hoy > ayer) "sube" else if (hoy < ayer) "baja" else "igual")
        }
        fun kpiDia(etiqueta: String, serie: List<Double>, pie: String) = JsonObject().apply {
            addProperty("etiqueta", etiqueta); addProperty("valor", serie.last()); addProperty("ayer", serie[5])
            add("tendencia", tendencia(serie.last(), serie[5])); add("serie", ServidorPrueba.gson.toJsonTree(serie)); addProperty("pie", pie)
        }
        fun kpi(etiqueta: String, valor: Int, pie: String, tono: String) = JsonObject().apply {
            addProperty("etiqueta", etiqueta); addProperty("valor", valor); addProperty("pie", pie); addProperty("tono", tono)
        }
        val serieCobros = dias.map { cobradoEl(it) }
        val mes = LocalDate.now().withDayOfMonth(1)

        ok(JsonObject().apply {
            addProperty("hoy", hoy())
            addProperty("clientes", activos.map { it.int("cliente_id") }.distinct().size)
            addProperty("prestamos", activos.size)
            addProperty("cartera", redondear(activos.sumOf { saldo(it.int("id")) }))
            addProperty("cobrado_hoy", cobradoEl(hoy()))
            add("dinero", JsonObject().apply {
                addProperty("capital_prestado", redondear(capital)); addProperty("capital_recuperado", redondear(recuperado))
                addProperty("capital_en_calle", redondear(capital - recuperado)); addProperty("interes_pactado", redondear(interes))
                addProperty("interes_cobrado", redondear(interesCobrado)); addProperty("interes_por_cobrar", redondear(interes - interesCobrado))
                addProperty("ganancia", redondear(interesCobrado))
            })
            add("panel", JsonObject().apply {
                addProperty("cobrado_hoy", cobradoEl(hoy()))
                addProperty("falta_hoy", redondear(activos.sumOf { vencido(it.int("id"), conHoy = true) }))
                addProperty("clientes_total", clientesDeEmpresa(empresa).size)
                addProperty("clientes_nuevos_mes", clientesDeEmpresa(empresa).count { it.str("creado").orEmpty() >= mes.toString() })
                add("cobradores", ServidorPrueba.gson.toJsonTree(lista("usuarios").map { it.asJsonObject }
                    .filter { it.int("empresa_id") == empresa && it.str("rol") == "cobrador" }.map { u ->
                        val suyos = activos.filter { it.int("cobrador_id") == u.int("id") }
                        val cobrado = redondear(pagos.filter { it.int("cobrador_id") == u.int("id") && it.str("fecha") == hoy() }.sumOf { it.num("monto") })
                        val falta = redondear(suyos.sumOf { vencido(it.int("id"), conHoy = true) })
                        JsonObject().apply {
                            addProperty("id", u.int("id")); addProperty("nombre", u.str("nombre"))
                            addProperty("cobrado_hoy", cobrado); addProperty("falta_hoy", falta)
                            addProperty("avance", if (cobrado + falta > 0.0049) (cobrado * 100 / (cobrado + falta)).toInt() else 100)
                            addProperty("clientes", suyos.map { it.int("cliente_id") }.distinct().size)
                            addProperty("atrasados", suyos.count { it in atrasados })
                        }
                    }))
                addProperty("atrasados_total", atrasados.size)
                addProperty("atrasados_monto", redondear(atrasados.sumOf { vencido(it.int("id")) }))
                add("atrasados", ServidorPrueba.gson.toJsonTree(atrasados.sortedByDescending { vencido(it.int("id")) }.map { pr ->
                    val c = porId("clientes", pr.int("cliente_id"))
                    JsonObject().apply {
                        addProperty("prestamo_id", pr.int("id")); addProperty("num", numeroPrestamo(pr))
                        addProperty("cliente", c?.let(::nombreDeCliente).orEmpty()); addProperty("telefono", c?.str("telefono"))
                        addProperty("cobrador", nombreUsuario(pr.int("cobrador_id"))); addProperty("vencido", vencido(pr.int("id")))
                        addProperty("cuotas", cuotasDe(pr.int("id")).count { estadoCuota(it) == "atrasada" })
                        addProperty("dias", diasAtraso(pr.int("id")))
                    }
                }))
            })
            add("kpi_dia", ServidorPrueba.gson.toJsonTree(listOf(
                kpiDia("Cobrado", serieCobros, "pagos del día"),
                kpiDia("Prestado", dias.map { prestadoEl(it) }, "capital colocado"),
            )))
            add("kpi_cartera", ServidorPrueba.gson.toJsonTree(listOf(
                kpi("Préstamos activos", activos.size, "en la calle", "primary"),
                kpi("Préstamos pagados", prestamos.count { it.str("estado") == "pagado" }, "terminados", "exito"),
            )))
            add("kpi_riesgo", ServidorPrueba.gson.toJsonTree(listOf(
                kpi("Préstamos atrasados", atrasados.size, "con cuotas vencidas", "peligro"),
                kpi("Cuotas vencidas", cuotas.count { it == "atrasada" }, "sin pagar", "aviso"),
            )))
            add("serie_cobros", ServidorPrueba.gson.toJsonTree(serieCobros))
            add("cobros_meses", ServidorPrueba.gson.toJsonTree((5 downTo 0).map { mes.minusMonths(it.toLong()) }.map { m ->
                JsonObject().apply {
                    addProperty("label", MESES[m.monthValue - 1])
                    addProperty("monto", redondear(pagos.filter { it.str("fecha").orEmpty().startsWith(m.toString().take(7)) }.sumOf { it.num("monto") }))
                }
            }))
            add("prestamos_estado", JsonObject().apply {
                listOf("activo", "pagado", "cancelado").forEach { e -> addProperty(e, prestamos.count { it.str("estado") == e }) }
            })
            add("cuotas_estado", JsonObject().apply {
                addProperty("pendiente", cuotas.count { it in listOf("pendiente", "hoy", "atrasada") })
                addProperty("parcial", cuotas.count { it == "parcial" }); addProperty("pagada", cuotas.count { it == "pagada" })
            })
        })
    }
}
