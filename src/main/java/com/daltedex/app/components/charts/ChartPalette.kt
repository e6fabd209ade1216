/*
 * Maps chart meanings (loan and installment states, portfolio status, bar heights and grid guides)
 * onto the app's theme colours, so every chart draws from one shared palette.
 */
package com.daltedex.app.components.charts

import androidx.compose.ui.graphics.Color
import com.daltedex.app.ui.theme.crediAmbar
import com.daltedex.app.ui.theme.crediAzul
import com.daltedex.app.ui.theme.crediAzulVivo
import com.daltedex.app.ui.theme.crediBorde
import com.daltedex.app.ui.theme.crediCian
import com.daltedex.app.ui.theme.crediGrisInactivo
import com.daltedex.app.ui.theme.crediRojo
import com.daltedex.app.ui.theme.crediVerde

/**
 * Paleta de colores de los gráficos, tomada de los colores del tema de la app.
 */
object ChartPalette {
    // Estados del préstamo / cuotas
    val ACTIVO = crediAzulVivo
    val PAGADO = crediVerde
    val CANCELADO = crediGrisInactivo
    val PENDIENTE = crediAmbar
    val PARCIAL = crediCian
    /**
     * PAGADA and PAGADO both resolve to crediVerde, as do AL_DIA and BARRA_BAJA, so these entries
     * share one colour.
     */
    val PAGADA = crediVerde

    // Cartera al día
    val AL_DIA = crediVerde
    /**
     * POR_VENCER reuses the same amber as PENDIENTE.
     */
    val POR_VENCER = crediAmbar
    val VENCIDA = crediRojo
    val SUSPENDIDA = crediGrisInactivo

    // Barras / presión
    val BARRA_ALTA = crediAzul
    val BARRA_BAJA = crediVerde

    // Grillas / guías
    val GRID = crediBorde
}
