/*
 * Draws a client's installments as a grid of numbered squares, twelve to a row, with a matching
 * legend, and builds the one-letter-per-installment string the grid reads. mapaDe turns the state
 * list into that string. CuadriculaCuotas splits the string into rows and passes each letter to
 * Casilla, which picks the fill, text colour and optional outline from the letter. LeyendaCuotas
 * reuses Casilla with sample letters and no number, so the legend swatches always match the grid.
 * Any letter other than P, A, H or R gets the "por vencer" look.
 */
package com.daltedex.app.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.EstadoCuota

/**
 * Sets the chunk size, the installment numbering and the filler count together, so changing it
 * keeps all three consistent.
 */
private const val COLUMNAS = 12
private val FormaCasilla = RoundedCornerShape(4.dp)

/**
 * Mapa de cuotas del cliente, una casilla por cuota, 12 por fila y envolviendo.
 * El color de cada casilla indica su estado (pagada / atrasada / vence hoy o parcial /
 * por vencer) y adentro lleva el numero de la cuota. Las casillas por vencer usan el
 * color de superficie con una orilla fina. Cada casilla es un cuadrado que llena su ancho.
 */
@Composable
fun CuadriculaCuotas(mapa: String, modifier: Modifier = Modifier) {
    // Only 'P' and 'A' are named in the accessibility summary; 'H', 'R' and '-' count toward the
    // total alone.
    val pagadas = mapa.count { it == 'P' }
    val atrasadas = mapa.count { it == 'A' }
    Column(
        modifier = modifier.semantics {
            // For example, "PPA-" reads "2 de 4 cuotas pagadas, 1 atrasadas". An empty map reads
            // "0 de 0 cuotas pagadas" and draws no rows.
            val resumen = buildString {
                append("$pagadas de ${mapa.length} cuotas pagadas")
                if (atrasadas > 0) append(", $atrasadas atrasadas")
            }
            contentDescription = resumen
        },
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The last chunk may be shorter. For example, 14 letters give rows of 12 and 2, and the
        // second row gets 10 weighted spacers.
        mapa.chunked(COLUMNAS).forEachIndexed { indiceFila, fila ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Numbers are 1-based and continue across rows. For example, row 1, column 1 is
                // 1*12+1+1 = 14.
                fila.forEachIndexed { indiceColumna, letra ->
                    Casilla(letra, Modifier.weight(1f), numero = indiceFila * COLUMNAS + indiceColumna + 1)
                }
                // Relleno invisible para que la ultima fila no estire las casillas.
                repeat(COLUMNAS - fila.length) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun Casilla(letra: Char, modifier: Modifier, numero: Int? = null) {
    // The second value is the number's text colour. The third is the outline colour, and null
    // means no border.
    val (fondo, borde, codigo) = when (letra) {
        'P' -> Triple(ChartPalette.PAGADO, Color.White, null)
        'A' -> Triple(ChartPalette.VENCIDA, Color.White, null)
        'H', 'R' -> Triple(ChartPalette.PENDIENTE, Color.White, null)
        else -> Triple(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.onSurfaceVariant, MaterialTheme.colorScheme.outline)
    }
    // aspectRatio makes the box square using the width it is given: the weight share in the grid,
    // or a fixed 12dp in the legend. Clipping before background keeps the fill inside the rounded
    // corners.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(FormaCasilla)
            .background(fondo)
            .then(if (codigo != null) Modifier.border(1.dp, codigo, FormaCasilla) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Numero de la cuota; desde la cuota 100 baja a 8sp para que tres digitos quepan.
        if (numero != null) {
            // The legend passes no number, so its swatches show no text.
            Text(
                numero.toString(),
                color = borde,
                fontWeight = FontWeight.Bold,
                fontSize = if (numero >= 100) 8.sp else 10.sp,
                lineHeight = 10.sp,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * Leyenda del mapa de cuotas: una casilla de muestra por estado con su nombre al lado.
 */
@Composable
fun LeyendaCuotas(modifier: Modifier = Modifier) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // These letters go through the same when as the grid, so a colour change in Casilla
        // reaches both.
        ItemLeyenda('P', "Pagada")
        ItemLeyenda('A', "Atrasada")
        ItemLeyenda('H', "Hoy o parcial")
        // '-' matches no branch in Casilla and falls to the else surface-and-outline style. 'R'
        // has no legend entry because it shares its colour with 'H'.
        ItemLeyenda('-', "Por vencer")
    }
}

@Composable
private fun ItemLeyenda(letra: Char, texto: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Casilla(letra, Modifier.size(12.dp))
        Spacer(Modifier.size(5.dp))
        Text(
            texto,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Construye el mapa compacto ('P', 'A', 'H', 'R' o '-') desde la lista de estados completa. */
fun mapaDe(estados: List<EstadoCuota>): String =
    estados.joinToString("") { estado ->
        when (estado) {
            // Because this when has no else branch, adding a state to EstadoCuota stops
            // compilation here until the state is given a letter.
            EstadoCuota.PAGADA -> "P"
            EstadoCuota.ATRASADA -> "A"
            EstadoCuota.VENCE_HOY -> "H"
            EstadoCuota.PARCIAL -> "R"
            EstadoCuota.POR_PAGAR -> "-"
        }
    }
