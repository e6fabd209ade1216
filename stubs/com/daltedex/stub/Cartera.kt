/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the loan book that every area
 * reads. At start each loan's instalment schedule ("cuotas") is computed from its terms and the
 * seed's payments are applied to it; aplicarPago applies a new payment to the oldest unpaid
 * instalments. Balances, arrears and the instalment map are computed from those instalments.
 */
package com.daltedex.stub

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit

fun JsonObject.int(k: String): Int = get(k)?.takeIf { !it.isJsonNull }?.asInt ?: 0
fun JsonObject.num(k: String): Double = get(k)?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString
fun redondear(v: Double) = Math.round(v * 100) / 100.0

private val DIAS = listOf("lun", "mar", "mie", "jue", "vie", "sab", "dom")

/** Fecha de la cuota n (1 = la primera) según la modalidad; las diarias saltan los días de [noCobro] ("dom", "sab,dom"). */
fun fechaCuota(inicio: String, modalidad: String?, n: Int, noCobro: String = ""): String {
    val d = LocalDate.parse(inicio)
    return when (modalidad) {
        "semanal" -> d.plusWeeks(n.toLong())
        "quincenal" -> d.plusDays(15L * n)
        "mensual" -> d.plusMonths(n.toLong())
        else -> generateSequence(d.plusDays(1)) { it.plusDays(1) }.filter { DIAS[it.dayOfWeek.value - 1] !in noCobro.split(",") }.elementAt(n - 1)
    }.toString()
}

/** Total a devolver: capital más el interés simple de la tasa. */
fun totalDe(capital: Double, tasa: Double) = redondear(capital * (1 + tasa / 100))

fun ServidorPrueba.cuotasDe(prestamoId: Int): List<JsonObject> =
    lista("cuotas").map { it.asJsonObject }.filter { it.int("prestamo_id") == prestamoId }.sortedBy { it.int("numero") }

fun ServidorPrueba.pagosDe(prestamoId: Int): List<JsonObject> =
    lista("pagos").map { it.asJsonObject }.filter { it.int("prestamo_id") == prestamoId && it.get("anulado")?.asBoolean != true }

/** Crea el plan de cuotas del préstamo (monto_total y monto_cuota incluidos), sin cuotas en los días de [noCobro]. */
fun ServidorPrueba.generarCuotas(p: JsonObject, noCobro: String = "") {
    val total = totalDe(p.num("capital"), p.num("tasa"))
    val n = p.int("num_cuotas").coerceAtLeast(1)
    val cuota = redondear(total / n)
    p.addProperty("monto_total", total)
    p.addProperty("monto_cuota", cuota)
    for (i in 1..n) lista("cuotas").add(JsonObject().apply {
        addProperty("id", nuevoId("cuotas"))
        addProperty("prestamo_id", p.int("id"))
        addProperty("numero", i)
        addProperty("fecha_vencimiento", fechaCuota(p.str("fecha_inicio") ?: hoy(), p.str("modalidad"), i, noCobro))
        // la última cuota absorbe el redondeo
        addProperty("monto", if (i < n) cuota else redondear(total - cuota * (n - 1)))
        addProperty("monto_pagado", 0.0)
        add("pago_id", null)
    })
}

/** Reparte el monto entre las cuotas impagas más antiguas; devuelve cuántas quedaron pagadas. */
fun ServidorPrueba.repartir(prestamoId: Int, monto: Double, pagoId: Int): Int {
    var resto = monto
    var pagadas = 0
    for (c in cuotasDe(prestamoId)) {
        if (resto <= 0.0049) break
        val falta = redondear(c.num("monto") - c.num("monto_pagado"))
        if (falta <= 0.0049) continue
        val abono = minOf(falta, resto)
        c.addProperty("monto_pagado", redondear(c.num("monto_pagado") + abono))
        c.addProperty("pago_id", pagoId)
        resto = redondear(resto - abono)
        if (abono >= falta - 0.0049) pagadas++
    }
    return pagadas
}

/** Estado de la cuota a la fecha de hoy. */
fun estadoCuota(c: JsonObject): String {
    val pendiente = c.num("monto") - c.num("monto_pagado")
    val vence = c.str("fecha_vencimiento").orEmpty()
    return when {
        pendiente <= 0.0049 -> "pagada"
        vence < hoy() -> "atrasada"
        vence == hoy() -> "hoy"
        c.num("monto_pagado") > 0 -> "parcial"
        else -> "pendiente"
    }
}

/** Una letra por cuota, como la lee la app: P pagada, A atrasada, H hoy, R parcial, - por pagar. */
fun ServidorPrueba.mapaCuotas(prestamoId: Int): String = cuotasDe(prestamoId).joinToString("") {
    when (estadoCuota(it)) { "pagada" -> "P"; "atrasada" -> "A"; "hoy" -> "H"; "parcial" -> "R"; else -> "-" }
}

fun ServidorPrueba.saldo(prestamoId: Int): Double =
    redondear(cuotasDe(prestamoId).sumOf { (it.num("monto") - it.num("monto_pagado")).coerceAtLeast(0.0) })

/** Lo vencido e impago hasta hoy (hoy incluido cuando [conHoy]). */
fun ServidorPrueba.vencido(prestamoId: Int, conHoy: Boolean = false): Double = redondear(cuotasDe(prestamoId)
    .filter { val v = it.str("fecha_vencimiento").orEmpty(); v < hoy() || (conHoy && v == hoy()) }
    .sumOf { (it.num("monto") - it.num("monto_pagado")).coerceAtLeast(0.0) })

fun ServidorPrueba.diasAtraso(prestamoId: Int): Int = cuotasDe(prestamoId)
    .firstOrNull { estadoCuota(it) == "atrasada" }
    ?.let { ChronoUnit.DAYS.between(LocalDate.parse(it.str("fecha_vencimiento")), LocalDate.now()).toInt() } ?: 0

/**
 * Registra un pago y lo aplica a las cuotas. Un cobro_uid ya visto no se aplica dos veces:
 * devuelve el pago anterior marcado como duplicado.
 */
fun ServidorPrueba.aplicarPago(
    prestamoId: Int, monto: Double, metodo: String, referencia: String?, cobradorId: Int, cobroUid: String? = null,
): JsonObject {
    if (cobroUid != null) lista("pagos").map { it.asJsonObject }.firstOrNull { it.str("cobro_uid") == cobroUid }?.let {
        return it.deepCopy().apply { addProperty("duplicado", true) }
    }
    val pago = JsonObject().apply {
        addProperty("id", nuevoId("pagos"))
        addProperty("prestamo_id", prestamoId)
        addProperty("monto", redondear(monto))
        addProperty("metodo", metodo)
        addProperty("referencia", referencia)
        addProperty("cobrador_id", cobradorId)
        addProperty("fecha", hoy())
        addProperty("hora", LocalTime.now().withNano(0).toString())
        addProperty("cobro_uid", cobroUid)
        addProperty("anulado", false)
    }
    lista("pagos").add(pago)
    val pagadas = repartir(prestamoId, monto, pago.int("id"))
    porId("prestamos", prestamoId)?.takeIf { saldo(prestamoId) <= 0.0049 }?.addProperty("estado", "pagado")
    return pago.deepCopy().apply { addProperty("cuotas_pagadas", pagadas); addProperty("duplicado", false) }
}

/** Al arrancar: el plan de cada préstamo y los pagos de la semilla aplicados en orden. */
fun ServidorPrueba.armarCartera() {
    val pagosSemilla = lista("pagos").map { it.asJsonObject }
    lista("prestamos").forEach { if (cuotasDe(it.asJsonObject.int("id")).isEmpty()) generarCuotas(it.asJsonObject) }
    pagosSemilla.filter { it.get("anulado")?.asBoolean != true }.forEach { repartir(it.int("prestamo_id"), it.num("monto"), it.int("id")) }
}
