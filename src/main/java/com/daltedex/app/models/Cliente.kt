/*
 * Plain immutable record of a client's identity, contact and status text fields.
 */
package com.daltedex.app.models

data class Cliente(
    val id: Int,
    val nombres: String,
    val documento: String,
    val telefono: String,
    val direccion: String,
    val estado: String
)
