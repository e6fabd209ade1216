/*
 * Holds the data for a client record that Gson turns into JSON, with each property written under
 * the snake_case key named in its SerializedName annotation. Only the two surnames and the given
 * names must be supplied, and every other field has a default, so a caller can build the object
 * with just those three strings.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Nullable fields left unset stay null, and Gson's default settings leave null fields out of the
 * JSON. tipoDocumento falls back to "DNI" when not given, and ingresoMensual is sent as a string
 * rather than a number.
 */
data class NuevoClienteRequest(
    @SerializedName("apellido_paterno") val apellidoPaterno: String,
    @SerializedName("apellido_materno") val apellidoMaterno: String,
    @SerializedName("nombres") val nombres: String,
    @SerializedName("dni") val dni: String? = null,
    @SerializedName("tipo_documento") val tipoDocumento: String = "DNI",
    @SerializedName("telefono") val telefono: String? = null,
    @SerializedName("direccion") val direccion: String? = null,
    @SerializedName("aval_nombre") val avalNombre: String? = null,
    @SerializedName("aval_telefono") val avalTelefono: String? = null,
    @SerializedName("aval_dni") val avalDni: String? = null,
    @SerializedName("aval_relacion") val avalRelacion: String? = null,
    @SerializedName("sexo") val sexo: String? = null,
    @SerializedName("latitud") val latitud: Double? = null,
    @SerializedName("longitud") val longitud: Double? = null,
    @SerializedName("id") val id: Int? = null,
    @SerializedName("correo") val correo: String? = null,
    @SerializedName("fecha_nacimiento") val fechaNacimiento: String? = null,
    @SerializedName("ocupacion") val ocupacion: String? = null,
    @SerializedName("direccion_negocio") val direccionNegocio: String? = null,
    @SerializedName("ingreso_mensual") val ingresoMensual: String? = null,
    @SerializedName("referencia_nombre") val referenciaNombre: String? = null,
    @SerializedName("referencia_telefono") val referenciaTelefono: String? = null
)
