/*
 * Builds the quick-collection sheet for one route client. It derives the current installment, the
 * day's total and a short metadata line from the ClienteRuta, then hands them to HojaCobro. The
 * flags and callbacks pass through unchanged, so charging and cancelling happen wherever HojaCobro
 * invokes them.
 */
package com.daltedex.app.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.models.ClienteRuta

/**
 * Hoja de cobro rápido para un cliente ya seleccionado, con atajos de monto
 * según la cuota en curso y lo pendiente del día.
 *
 * Wrapper delgado sobre [HojaCobro]; `sinConexion` se pasa tal cual a la hoja.
 */
@Composable
fun DialogoCobroRapido(
    item: ClienteRuta,
    cobrando: Boolean,
    sinConexion: Boolean = false,
    onCobrar: (Double, String, String?) -> Unit,
    onCancelar: () -> Unit
) {
    // When no pending amount is set for the current installment, the regular installment amount is
    // used.
    val cuota = item.cuotaPendienteActual ?: item.montoCuota
    val aCobrarHoy = item.aCobrar
    val saldo = item.saldo

    val atajos = buildList {
        add(AtajoCobro("1 cuota", cuota))
        // "Todo lo de hoy" solo si suma más que una cuota.
        if (aCobrarHoy > cuota + 0.009) add(AtajoCobro("Todo lo de hoy", aCobrarHoy))
    }

    val atraso = item.diasAtraso ?: 0
    // For example, installment 3 with 2 overdue gives "Cuota N.º 3 · 2 cuotas atrasadas". With
    // neither, the blank text becomes null.
    val meta = buildString {
        item.cuotaActual?.let { append("Cuota N.º $it") }
        if (item.cuotasAtrasadas > 1) {
            if (isNotEmpty()) append(" · ")
            append("${item.cuotasAtrasadas} cuotas atrasadas")
        }
    }.ifBlank { null }

    // A daily total at or below 0.009 counts as zero, so the sheet falls back to showing one
    // installment.
    HojaCobro(
        titulo = item.cliente ?: "Cobrar",
        subtitulo = meta,
        estado = atraso.takeIf { it > 0 }?.let {
            (if (it == 1) "1 día de atraso" else "$it días de atraso") to ChartPalette.VENCIDA
        },
        pendienteCuota = cuota,
        deudaTotal = saldo,
        sugerido = aCobrarHoy.takeIf { it > 0.009 } ?: cuota,
        atajos = atajos,
        cobrando = cobrando,
        sinConexion = sinConexion,
        onCobrar = onCobrar,
        onCancelar = onCancelar
    )
}
