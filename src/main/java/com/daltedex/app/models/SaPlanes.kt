/*
 * Wraps the plan list Gson reads from key planes, empty when absent.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class SaPlanes(
    @SerializedName("planes") val planes: List<SaPlanDetalle> = emptyList(),
)
