/*
 * Holds one page of audit records parsed by Gson, with its page number, page count, total count
 * and a list of action strings.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * The defaults describe a single empty page, numbered from 1.
 */
data class AuditoriaData(
    @SerializedName("total") val total: Int = 0,
    @SerializedName("pagina") val pagina: Int = 1,
    @SerializedName("paginas") val paginas: Int = 1,
    @SerializedName("acciones") val acciones: List<String> = emptyList(),
    @SerializedName("registros") val registros: List<RegistroAuditoria> = emptyList()
)
