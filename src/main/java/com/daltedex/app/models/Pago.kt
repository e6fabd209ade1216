/*
 * Plain payment record linking an amount and date to a loan through prestamoId.
 */
package com.daltedex.app.models

data class Pago(val id: Int, val prestamoId: Int, val monto: Double, val fecha: String)
