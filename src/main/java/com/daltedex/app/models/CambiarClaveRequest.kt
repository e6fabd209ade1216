/*
 * Carries the current and new password as JSON fields clave_actual and clave_nueva.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class CambiarClaveRequest(
    @SerializedName("clave_actual") val claveActual: String,
    @SerializedName("clave_nueva") val claveNueva: String,
)
