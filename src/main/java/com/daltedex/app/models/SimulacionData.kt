/*
 * Gson fills these amounts, a count and a CuotaPlan list from JSON, and absent keys keep the
 * defaults.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class SimulacionData(
    @SerializedName("capital") val capital: Double = 0.0,
    @SerializedName("monto_total") val montoTotal: Double = 0.0,
    @SerializedName("monto_cuota") val montoCuota: Double = 0.0,
    @SerializedName("num_cuotas") val numCuotas: Int = 0,
    @SerializedName("dias_no_cobro_texto") val diasNoCobroTexto: String? = null,
    @SerializedName("cuotas") val cuotas: List<CuotaPlan> = emptyList()
)
