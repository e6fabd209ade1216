/*
 * Gson request body naming the single movimiento to annul by id.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class AnularMovimientoRequest(
    @SerializedName("movimiento_id") val movimientoId: Int
)
