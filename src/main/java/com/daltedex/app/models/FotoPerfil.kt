/*
 * Holds the foto value from a profile picture response, null by default.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class FotoPerfil(
    @SerializedName("foto") val foto: String? = null
)
