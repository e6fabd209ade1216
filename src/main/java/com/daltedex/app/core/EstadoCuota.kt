/*
 * Lists the possible states of a single instalment in the payment plan.
 */
package com.daltedex.app.core

// Estados de una cuota del plan.
enum class EstadoCuota {
    PAGADA,
    ATRASADA,
    PARCIAL,
    VENCE_HOY,
    POR_PAGAR
}
