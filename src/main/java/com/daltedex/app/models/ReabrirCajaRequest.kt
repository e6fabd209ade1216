package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ─── Request: reabrir caja ───

data class ReabrirCajaRequest(
    @SerializedName("caja_id") val cajaId: Int
)
