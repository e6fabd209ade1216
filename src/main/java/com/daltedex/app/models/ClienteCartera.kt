/*
 * Holds one loan row from a collector's portfolio, mapped by Gson from snake_case JSON keys, and
 * derives display values from it. The money fields feed the paid amount. That amount feeds the
 * progress fraction and its percentage, so all three stay consistent.
 */
package com.daltedex.app.models

import com.daltedex.app.core.dineroExacto
import com.google.gson.annotations.SerializedName

/** Cliente con un préstamo del cobrador. */
data class ClienteCartera(
    @SerializedName("prestamo_id") val prestamoId: Int = 0,
    @SerializedName("num") val num: String? = null,
    @SerializedName("cliente_id") val clienteId: Int = 0,
    @SerializedName("nombre") val nombre: String? = null,
    @SerializedName("dni") val dni: String? = null,
    @SerializedName("telefono") val telefono: String? = null,
    @SerializedName("direccion") val direccion: String? = null,
    @SerializedName("foto") val foto: String? = null,
    @SerializedName("latitud") val latitud: Double? = null,
    @SerializedName("longitud") val longitud: Double? = null,
    @SerializedName("monto_cuota") val montoCuota: Double = 0.0,
    @SerializedName("modalidad") val modalidad: String? = null,
    @SerializedName("saldo") val saldo: Double = 0.0,
    @SerializedName("total") val total: Double = 0.0,
    @SerializedName("cuotas_total") val cuotasTotal: Int = 0,
    @SerializedName("cuotas_pagadas") val cuotasPagadas: Int = 0,
    @SerializedName("vencido") val vencido: Double = 0.0,
    @SerializedName("ultima_visita") val ultimaVisita: String? = null,
    @SerializedName("tiene_gps") val tieneGps: Boolean = false,
    @SerializedName("cobrador_id") val cobradorId: Int = 0,
    @SerializedName("cobrador") val cobrador: String? = null
) {
    /**
     * Uppercased first non-blank character of the name, or "?" when the name is null or blank.
     */
    val inicial: String get() = nombre?.trim()?.firstOrNull()?.toString()?.uppercase() ?: "?"
    /**
     * Positive amounts below 0.009, such as 0.005, count as not overdue.
     */
    val tieneVencido: Boolean get() = vencido > 0.009

    /** Par (lat, lng) o null si no tiene GPS válido. */
    val punto: Pair<Double, Double>?
        get() {
            val la = latitud ?: return null
            val lo = longitud ?: return null
            // Coordinates of exactly 0,0 are treated as having no position.
            if (la == 0.0 && lo == 0.0) return null
            return la to lo
        }

    /**
     * Clamped at zero, so a saldo above total gives 0 rather than a negative amount.
     */
    val pagado: Double get() = (total - saldo).coerceAtLeast(0.0)
    /**
     * Zero for a non-positive total, which avoids division by zero; for example, total 200 with
     * saldo 50 gives 150/200 = 0.75.
     */
    val progreso: Float
        get() = if (total <= 0.0) 0f else (pagado / total).toFloat().coerceIn(0f, 1f)
    /**
     * Truncates rather than rounds, so 0.759 gives 75.
     */
    val progresoPorcentaje: Int get() = (progreso * 100).toInt()
    val etiquetaCuota: String
        get() = "Cuota ${modalidad ?: ""} ${dineroExacto(montoCuota)}".replace("  ", " ")
    val ultimaVisitaCorta: String?
        get() {
            // Reads the first ten characters as year-month-day split on "-" and reorders them to
            // day/month/year; text that does not split into three parts is returned unchanged.
            val d = ultimaVisita?.take(10) ?: return null
            val p = d.split("-")
            return if (p.size == 3) "${p[2]}/${p[1]}/${p[0]}" else d
        }
}
