/*
 * Binds a payment to onComprobante as a no-argument function that always passes true when invoked.
 */
package com.daltedex.app.screens

import com.daltedex.app.models.SaPagoSuscripcion

internal class DescargarComprobante(
    private val onComprobante: (SaPagoSuscripcion, Boolean) -> Unit,
    private val p: SaPagoSuscripcion,
) : () -> Unit { override fun invoke() { onComprobante(p, true) } }
