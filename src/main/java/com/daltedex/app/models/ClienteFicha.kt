/*
 * Holds one client's full record as read from JSON, with Gson matching each snake_case key to its
 * field through the SerializedName annotation. Personal data, guarantor (aval) data, optional
 * extra details and two visibility flags sit side by side in one flat object.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Every field except id has a default, so a value built in Kotlin needs only id. Text fields start
 * blank, tipoDocumento starts as "DNI", and extrasDisponibles and puedeEliminar start as false.
 */
data class ClienteFicha(
    @SerializedName("id") val id: Int,
    @SerializedName("apellido_paterno") val apellidoPaterno: String = "",
    @SerializedName("apellido_materno") val apellidoMaterno: String = "",
    @SerializedName("nombres") val nombres: String = "",
    @SerializedName("tipo_documento") val tipoDocumento: String = "DNI",
    @SerializedName("dni") val dni: String = "",
    @SerializedName("telefono") val telefono: String = "",
    @SerializedName("direccion") val direccion: String = "",
    @SerializedName("sexo") val sexo: String = "",
    // ── Aval ──
    @SerializedName("aval_nombre") val avalNombre: String = "",
    @SerializedName("aval_dni") val avalDni: String = "",
    @SerializedName("aval_telefono") val avalTelefono: String = "",
    @SerializedName("aval_relacion") val avalRelacion: String = "",
    // ── Extras ──
    @SerializedName("correo") val correo: String = "",
    @SerializedName("fecha_nacimiento") val fechaNacimiento: String = "",
    @SerializedName("ocupacion") val ocupacion: String = "",
    @SerializedName("direccion_negocio") val direccionNegocio: String = "",
    @SerializedName("ingreso_mensual") val ingresoMensual: String = "",
    @SerializedName("referencia_nombre") val referenciaNombre: String = "",
    @SerializedName("referencia_telefono") val referenciaTelefono: String = "",
    // ── Metadatos de visibilidad ──
    @SerializedName("extras_disponibles") val extrasDisponibles: Boolean = false,
    @SerializedName("puede_eliminar") val puedeEliminar: Boolean = false
)
