/*
 * Bundles an id, a name and a Caja that may be null into one value.
 */
package com.daltedex.app.screens

import com.daltedex.app.models.Caja

internal data class FilaCobrador(val id: Int, val nombre: String, val caja: Caja?)
