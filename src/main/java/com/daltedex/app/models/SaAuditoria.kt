/*
 * Carries one page of audit records with the overall total, today's count, the current page and
 * page count, plus the action names and company list sent alongside.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class SaAuditoria(
    @SerializedName("total") val total: Int = 0,
    @SerializedName("hoy") val hoy: Int = 0,
    @SerializedName("pagina") val pagina: Int = 1,
    @SerializedName("paginas") val paginas: Int = 1,
    @SerializedName("registros") val registros: List<SaRegistroAuditoria> = emptyList(),
    @SerializedName("acciones") val acciones: List<String> = emptyList(),
    @SerializedName("empresas") val empresas: List<SaEmpresaMini> = emptyList(),
)
