package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ─── Request: recibir entrega ───

data class RecibirEntregaRequest(
    @SerializedName("mov_id") val movId: Int,
    @SerializedName("oficina_id") val oficinaId: Int
)
