package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Identidad visual de la marca y datos del emisor para comprobantes. */
data class SaMarca(
    @SerializedName("marca_nombre")        val nombre: String = "",
    @SerializedName("marca_lema")          val lema: String = "",
    @SerializedName("marca_logo")          val logo: String = "",
    @SerializedName("marca_logo_claro")    val logoClaro: String = "",
    @SerializedName("marca_mostrar_nombre") val mostrarNombre: Boolean = true,
    @SerializedName("emisor_nombre")       val emisorNombre: String = "",
    @SerializedName("emisor_doc_tipo")     val emisorDocTipo: String = "RUC",
    @SerializedName("emisor_doc")          val emisorDoc: String = "",
    @SerializedName("emisor_direccion")    val emisorDireccion: String = "",
    @SerializedName("emisor_telefono")     val emisorTelefono: String = "",
    @SerializedName("emisor_email")        val emisorEmail: String = "",
    @SerializedName("boleta_titulo")       val boletaTitulo: String = "",
    @SerializedName("boleta_serie")        val boletaSerie: String = "",
    @SerializedName("boleta_leyenda")      val boletaLeyenda: String = ""
)
