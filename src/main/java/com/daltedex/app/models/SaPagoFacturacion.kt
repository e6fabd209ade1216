package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Pago de una empresa */
data class SaPagoFacturacion(
    @SerializedName("id")            val id: Int,
    @SerializedName("num_doc")       val numDoc: String  = "",
    @SerializedName("empresa_id")    val empresaId: Int   = 0,
    @SerializedName("empresa")       val empresa: String  = "",
    @SerializedName("plan")          val plan: String?    = null,
    @SerializedName("monto")         val monto: Double    = 0.0,
    @SerializedName("metodo")        val metodo: String  = "",
    @SerializedName("fecha_pago")    val fechaPago: String? = null,
    @SerializedName("dias")          val dias: Int?        = null,
    @SerializedName("hasta")         val hasta: String?   = null,
    @SerializedName("referencia")    val referencia: String? = null,
    @SerializedName("nota")          val nota: String?    = null,
    @SerializedName("anulado")       val anulado: Boolean = false,
    @SerializedName("anulado_motivo")  val anuladoMotivo: String? = null,
    @SerializedName("registrado_nom")  val registradoNom: String? = null
)
