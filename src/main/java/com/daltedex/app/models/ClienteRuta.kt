/*
 * Maps one collector route entry from JSON: a loan with its client, contact details, amounts,
 * coordinates and a map with one character per installment. The computed properties below derive
 * the overdue count, the current installment, whether a location exists, whether something is due
 * today, and lateness. They are recalculated from those fields on every access.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ═══════════════════════════════════════
// RUTA DE COBRADORES
// ═══════════════════════════════════════

data class ClienteRuta(
    @SerializedName("prestamo_id") val prestamoId: Int,
    @SerializedName("ultima_visita") val ultimaVisita: VisitaInfo? = null,
    @SerializedName("cliente_id") val clienteId: Int,
    @SerializedName("cliente") val cliente: String?,
    @SerializedName("telefono") val telefono: String?,
    @SerializedName("direccion") val direccion: String?,
    @SerializedName("capital") val capital: Double = 0.0,
    @SerializedName("monto_cuota") val montoCuota: Double = 0.0,
    @SerializedName("saldo") val saldo: Double = 0.0,
    @SerializedName("proxima_cuota") val proximaCuota: String?,
    @SerializedName("a_cobrar") val aCobrar: Double = 0.0,
    @SerializedName("dias_atraso") val diasAtraso: Int? = null,
    @SerializedName("estado") val estado: String?,
    @SerializedName("latitud") val latitud: Double? = null,
    @SerializedName("longitud") val longitud: Double? = null,
    // Mapa de cuotas, un caracter por cuota: A=atrasada
    @SerializedName("mapa_cuotas") val mapaCuotas: String? = null,
    @SerializedName("cuota_id_actual") val cuotaIdActual: Int? = null,
    @SerializedName("cuota_pendiente_actual") val cuotaPendienteActual: Double? = null
) {
    /**
     * A null map counts as 0; for example, "PPAA" gives 2.
     */
    val cuotasAtrasadas: Int get() = mapaCuotas?.count { it == 'A' } ?: 0
    val cuotaActual: Int? get() {
        // Takes the 1-based position of the first character that isn't 'P', so "PPA" gives 3; a
        // map of only 'P' or a null map gives null.
        val idx = mapaCuotas?.indexOfFirst { it != 'P' } ?: -1
        return if (idx >= 0) idx + 1 else null
    }
    val tieneUbicacion: Boolean get() = latitud != null && longitud != null
    /**
     * Amounts up to 0.009 count as nothing due, so 0.005 is false and 0.01 is true.
     */
    val tocaHoy: Boolean get() = aCobrar > 0.009
    /**
     * A null diasAtraso counts as not late.
     */
    val estaAtrasado: Boolean get() = (diasAtraso ?: 0) > 0
}
