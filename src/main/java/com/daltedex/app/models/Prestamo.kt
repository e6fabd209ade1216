/*
 * Plain loan record holding the id, client, amount, balance, installment count and status.
 */
package com.daltedex.app.models

data class Prestamo(
    val id: Int,
    val cliente: String,
    val monto: Double,
    val saldo: Double,
    val cuotas: Int,
    val estado: String
)
