/*
 * Models which cash-box dialog is showing as a closed set of cases, each carrying the data that
 * dialog needs.
 */
package com.daltedex.app.screens

import com.daltedex.app.models.Caja
import com.daltedex.app.models.DiferenciaPendiente
import com.daltedex.app.models.RemanenteCaja
import com.daltedex.app.models.SolicitudCaja

/** Dialogo actualmente abierto en la pantalla de cajas. */
sealed class DialogoCaja {
    /**
     * No dialog is open; this is the idle state.
     */
    object Ninguno : DialogoCaja()
    object AbrirOficina : DialogoCaja()
    data class AbrirCobrador(val cobradorId: Int, val nombre: String) : DialogoCaja()
    data class Desembolso(val caja: Caja) : DialogoCaja()
    data class Movimiento(val caja: Caja) : DialogoCaja()
    /**
     * Caja is nullable here, so a transfer may start without a preselected cash box.
     */
    data class Transferencia(val caja: Caja?) : DialogoCaja()
    data class Cerrar(val caja: Caja) : DialogoCaja()
    /**
     * One case serves both choices, told apart by the aprobar flag.
     */
    data class RevisarDiferencia(val d: DiferenciaPendiente, val aprobar: Boolean) : DialogoCaja()
    data class AprobarSolicitud(val s: SolicitudCaja) : DialogoCaja()
    data class RechazarSolicitud(val s: SolicitudCaja) : DialogoCaja()
    data class EntregarRemanente(val r: RemanenteCaja, val oficinaId: Int) : DialogoCaja()
    data class Detalle(val caja: Caja) : DialogoCaja()
}
