/*
 * Draws a titled ring chart on a Canvas. Each item with a positive value gets an arc whose angle
 * is its share of the summed total, and the arcs run clockwise from the top with small gaps
 * between neighbours. The total is printed in the ring's center by layering a text column over the
 * Canvas inside a square Box. A legend beside the ring lists every item with a color dot, label
 * and value, and a zero total shows only the title and an empty-state message.
 */
package com.daltedex.app.components.charts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Gráfica de donut con Canvas — distribución con total al centro y leyenda.
 */
@Composable
fun DonutChart(
    titulo: String,
    porciones: List<Porcion>,
    modifier: Modifier = Modifier,
) {
    // The sum covers every item and is the number printed in the center; each arc's angle
    // uses the sum of the positive values only.
    val total = porciones.sumOf { it.valor }
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(titulo, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(12.dp))

        // Returning from the Column lambda here keeps the arc loop from dividing by a zero total,
        // while the title above is still shown.
        if (total == 0) {
            Text("Todavía no hay datos.", style = MaterialTheme.typography.bodySmall)
            return@Column
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Donut con total al centro.
            // El Canvas llena todo el Box y el texto se superpone encima.
            Box(
                modifier = Modifier
                    .width(128.dp)
                    .aspectRatio(1f),
                contentAlignment = Alignment.Center,
            ) {
                // Solo se dibujan las porciones con valor positivo
                val porcionesValidas = porciones.filter { it.valor > 0 }
                val totalValido = porcionesValidas.sumOf { it.valor }
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f),
                ) {
                    val strokeWidth = size.minDimension * 0.175f
                    // The ring is 17.5% of the shorter side thick. A Stroke is centered on its
                    // path, so subtracting it once and halving keeps the outer edge inside the
                    // canvas: a 100 px side gives a 17.5 px stroke and a 41.25 px radius, reaching
                    // 50 px.
                    val radio = (size.minDimension - strokeWidth) / 2f
                    // Centrar el arco dentro del bounds del canvas
                    val topLeft = Offset(
                        x = (size.width - radio * 2f) / 2f,
                        y = (size.height - radio * 2f) / 2f,
                    )
                    // The arc's bounding square is twice the radius on a side, and topLeft places
                    // its center at the canvas center.
                    val arcSize = Size(radio * 2f, radio * 2f)
                    // Espacio entre segmentos en grados (~2° por segmento)
                    val gapGrados = if (porcionesValidas.size > 1) 2f else 0f

                    // Minus 90 degrees points straight up and positive sweeps run clockwise, so
                    // the first slice starts at twelve o'clock.
                    var anguloInicio = -90f
                    for (porcion in porcionesValidas) {
                        // Sweep real: fracción del total * 360 grados
                        val sweepCompleto = porcion.valor * 360f / totalValido
                        // Each arc is shortened by the gap and shifted forward by half of it,
                        // leaving half a gap at each end. Values 30 and 10 (total 40) give one arc
                        // starting at -89 and sweeping 268, and another starting at 181 and
                        // sweeping 88. Tiny slices are kept to at least half a degree so they stay
                        // visible.
                        val sweep = (sweepCompleto - gapGrados).coerceAtLeast(0.5f)
                        drawArc(
                            color = porcion.color,
                            startAngle = anguloInicio + gapGrados / 2f,
                            sweepAngle = sweep,
                            useCenter = false,
                            topLeft = topLeft,
                            size = arcSize,
                            style = Stroke(width = strokeWidth),
                        )
                        // The start advances by the full, unshortened share, so the next slice
                        // begins where this one's share ends and the shortening never shifts later
                        // slices.
                        anguloInicio += sweepCompleto
                    }
                }
                // Texto encima del Canvas, centrado por el Box
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Placed after the Canvas in the same Box, this column paints on top, and the
                    // Box's center alignment puts it in the ring's hole.
                    Text(
                        total.toString(),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    Text("total", style = MaterialTheme.typography.labelSmall)
                }
            }

            Spacer(modifier = Modifier.width(16.dp))

            // Leyenda ocupa el espacio restante
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Lists every item in the given order, including items with zero or negative
                // values that got no arc.
                for (p in porciones) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(10.dp)
                                .clip(CircleShape)
                                .background(p.color),
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The weight gives the label the free width, pushing the value to the
                        // right end of each row.
                        Text(
                            p.etiqueta,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            p.valor.toString(),
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
