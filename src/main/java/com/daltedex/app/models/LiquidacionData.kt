/*
 * Holds the day's settlement as parsed from JSON by Gson, mapping each snake_case key to a
 * camelCase property through @SerializedName. One object carries both the day-level summary (the
 * day, the list of boxes for that day and the current box id) and, when hayCaja is true, the box
 * panel: base, expected and collected totals split by cash, digital and method, the individual
 * collections, visits, office collections, expenses, disbursements and movements. The nullable
 * fields (hoy, deQuien, mensaje, visitas, cobrosOficina, contado, diferencia) can be absent,
 * unlike the zero or empty defaults of the others. The two getters below have no backing field, so
 * they are not part of the mapped JSON.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Resumen de la liquidación del día y, si hay caja, su panel.
 */
data class LiquidacionData(
    @SerializedName("dia") val dia: String = "",
    @SerializedName("hoy") val hoy: String? = null,
    @SerializedName("de_quien") val deQuien: String? = null,
    @SerializedName("caja_id_actual") val cajaIdActual: Int = 0,
    @SerializedName("cajas_del_dia") val cajasDelDia: List<CajaDelDia> = emptyList(),
    @SerializedName("hay_caja") val hayCaja: Boolean = false,
    @SerializedName("mensaje") val mensaje: String? = null,
    @SerializedName("caja_id") val cajaId: Int = 0,
    @SerializedName("estado") val estado: String = "",
    @SerializedName("base") val base: Double = 0.0,
    @SerializedName("esperado") val esperado: Double = 0.0,
    @SerializedName("cobrado_total") val cobradoTotal: Double = 0.0,
    @SerializedName("cobrado_efectivo") val cobradoEfectivo: Double = 0.0,
    @SerializedName("cobrado_digital") val cobradoDigital: Double = 0.0,
    @SerializedName("por_metodo") val porMetodo: List<MetodoCobrado> = emptyList(),
    @SerializedName("cobros") val cobros: List<CobroDetalle> = emptyList(),
    @SerializedName("pagos") val pagos: Int = 0,
    @SerializedName("clientes_visitados") val clientesVisitados: Int = 0,
    @SerializedName("visitas") val visitas: List<VisitaDia>? = null,
    @SerializedName("cobros_oficina") val cobrosOficina: List<CobroOficina>? = null,
    @SerializedName("gastos") val gastos: Double = 0.0,
    @SerializedName("desembolsos") val desembolsos: Double = 0.0,
    @SerializedName("ingresos") val ingresos: Double = 0.0,
    @SerializedName("a_entregar") val aEntregar: Double = 0.0,
    @SerializedName("movimientos") val movimientos: List<MovimientoCaja> = emptyList(),
    @SerializedName("contado") val contado: Double? = null,
    @SerializedName("diferencia") val diferencia: Double? = null,
    @SerializedName("puede_operar") val puedeOperar: Boolean = false
) {
    // Exact, case-sensitive match on estado, recomputed on every read, so "Abierta" or the empty
    // default both give false.
    val abierta: Boolean get() = estado == "abierta"

    // Solo hubo cobros digitales, sin efectivo
    val soloDigital: Boolean get() = cobradoDigital > 0 && cobradoEfectivo == 0.0
}
