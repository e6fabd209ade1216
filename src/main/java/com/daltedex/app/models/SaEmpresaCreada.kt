/*
 * Maps the single JSON key empresa_id onto the non-null Int empresaId.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class SaEmpresaCreada(
    @SerializedName("empresa_id") val empresaId: Int
)
