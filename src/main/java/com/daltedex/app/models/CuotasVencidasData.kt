/*
 * Carries one page of overdue installments with totals, read by Gson from snake_case JSON keys;
 * pagina and paginas give the current page and page count, both defaulting to one.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class CuotasVencidasData(
    @SerializedName("total")          val total:          Int           = 0,
    @SerializedName("total_falta")    val totalFalta:     Double        = 0.0,
    @SerializedName("total_clientes") val totalClientes:  Int           = 0,
    @SerializedName("pagina")         val pagina:         Int           = 1,
    @SerializedName("paginas")        val paginas:        Int           = 1,
    @SerializedName("mora")           val mora:           String        = "",
    @SerializedName("cuotas")         val cuotas:         List<CuotaVencida> = emptyList()
)
