/*
 * Gson-mapped billing KPIs: amounts for this month, the previous month, the year and overall, plus
 * counts of payments and companies for the month.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class SaKpiFacturacion(
    @SerializedName("mes") val mes: Double = 0.0,
    @SerializedName("mes_anterior") val mesAnterior: Double = 0.0,
    @SerializedName("anio") val anio: Double = 0.0,
    @SerializedName("total") val total: Double = 0.0,
    @SerializedName("pagos_mes") val pagosMes: Int = 0,
    @SerializedName("empresas_mes") val empresasMes: Int = 0
)
