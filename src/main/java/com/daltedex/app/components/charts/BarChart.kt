/*
 * Draws a titled vertical bar chart from a list of Barra values, scaling every bar against the
 * largest value. That maximum is computed once and drives three things: the early empty-state
 * message, each bar's height and which column gets a value label. A Row holds one weighted Column
 * per bar, and each Column stacks a value label, the bar Box and a category label, while
 * drawBehind on the Row paints the baseline. Value text goes through the formatoValor lambda,
 * which defaults to dineroCorto.
 */
package com.daltedex.app.components.charts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.daltedex.app.core.dineroCorto

/**
 * Diagrama de barras verticales:
 *  - Las barras reparten el ancho disponible y se alinean abajo.
 *  - La altura de cada barra es proporcional al máximo, con un mínimo visual
 *    del 3 %; los valores en 0 se dibujan como una línea de 2 dp.
 *  - Etiquetas de valor: solo la del máximo y la del último, para no saturar.
 */
@Composable
fun BarChart(
    titulo: String,
    barras: List<Barra>,
    modifier: Modifier = Modifier,
    formatoValor: (Double) -> String = { dineroCorto(it) }
) {
    Column(modifier = modifier) {
        Text(
            titulo,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(4.dp))

        // For an empty list, maxOfOrNull yields null, so the maximum falls back to 0.0 and the
        // empty-state branch below is taken.
        val maximo = barras.maxOfOrNull { it.valor } ?: 0.0
        // The empty state also covers lists whose values are all zero or negative, so the division
        // by maximo further down never uses zero or a negative divisor.
        if (barras.isEmpty() || maximo <= 0.0) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Todavía no hay cobros en este periodo.",
                style = MaterialTheme.typography.bodySmall
            )
            // Returning from the Column lambda keeps the title and message but skips the whole
            // chart.
            return@Column
        }

        Spacer(Modifier.height(12.dp))

        val alturaMaxima = 130.dp      // altura de las barras
        val anchoEtiqueta = 22.dp      // reserva inferior alineada para todas las etiquetas
        // Exact equality is reliable here because maximo came from these same values; on ties,
        // only the first matching bar is labelled.
        val indiceMaximo = barras.indexOfFirst { it.valor == maximo }
        val ultimoIndice = barras.lastIndex

        Row(
            modifier = Modifier.fillMaxWidth()
                // Base alineada: línea gris del 0 justo donde terminan las barras.
                .drawBehind {
                    // The line sits 22 dp above the Row's bottom, so it meets the bars' base only
                    // while the 6 dp spacer plus the category label add up to that height.
                    val y = size.height - anchoEtiqueta.toPx()
                    drawLine(
                        color = ChartPalette.GRID,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 1.dp.toPx()
                    )
                },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // Every column gets weight 1f, so they split the width left after the 6 dp gaps; for
            // example, seven bars leave six gaps, or 36 dp, taken from the width first.
            barras.forEachIndexed { indice, barra ->
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Etiqueta: solo la del máximo y la del último.
                    val mostrar = (indice == indiceMaximo || indice == ultimoIndice) && barra.valor > 0.0
                    // An empty Text is still emitted for unlabelled bars, so every column keeps
                    // the same stack of children.
                    Text(
                        text = if (mostrar) formatoValor(barra.valor) else "",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                    Spacer(Modifier.height(4.dp))
                    // For example, with a maximum of 200, a value of 50 gives 0.25 and a bar of
                    // 32.5 dp, while a value of 2 gives 0.01, which is raised to 0.03 for a 3.9 dp
                    // bar.
                    val proporcion = (barra.valor / maximo).toFloat().coerceIn(0f, 1f)
                    val altura = if (barra.valor > 0.0) {
                        alturaMaxima * proporcion.coerceAtLeast(0.03f)
                    } else {
                        2.dp
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(altura),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The Box keeps its height for negative values, but paints nothing
                        // inside it; a zero value is painted as the 2 dp line.
                        if (barra.valor >= 0.0) {
                            Canvas(Modifier.fillMaxSize()) {
                                // The gradient runs from BARRA_ALTA at the top to BARRA_BAJA at
                                // the bottom of each bar, and the corner radius is in pixels, not
                                // dp.
                                drawRoundRect(
                                    brush = Brush.verticalGradient(
                                        listOf(ChartPalette.BARRA_ALTA, ChartPalette.BARRA_BAJA)
                                    ),
                                    topLeft = Offset.Zero,
                                    size = Size(size.width, size.height),
                                    cornerRadius = CornerRadius(8f, 8f)
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = barra.etiqueta,
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
