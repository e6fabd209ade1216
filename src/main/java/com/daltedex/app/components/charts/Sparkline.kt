/*
 * Draws a small trend line on a full-width, 40 dp canvas: values are spaced evenly across the
 * width, scaled between their minimum and maximum, stroked as a path, shaded below with a fading
 * gradient and marked with a dot on the last point.
 */
package com.daltedex.app.components.charts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Línea fina con área bajo la curva.
 */
@Composable
fun Sparkline(
    valores: List<Double>,
    color: Color = ChartPalette.BARRA_BAJA,
    modifier: Modifier = Modifier
) {
    // A line needs two points, and this check also keeps min(), max() and the step divisor away
    // from empty or single-item lists.
    if (valores.size < 2) return
    // Alto fijo de 40 dp.
    Canvas(modifier.fillMaxWidth().height(40.dp)) {
        val maximo = valores.max()
        val minimo = valores.min()
        // A flat series gets a range of 1.0, which avoids dividing by zero and places every point
        // at the bottom of the drawing band.
        val rango = (maximo - minimo).takeIf { it > 0 } ?: 1.0
        val anchoPaso = size.width / (valores.size - 1)
        val margenVertical = size.height * 0.12f
        val area = size.height - margenVertical * 2

        val puntos = valores.mapIndexed { indice, valor ->
            Offset(indice * anchoPaso, margenVertical + area - (((valor - minimo) / rango).toFloat() * area))
        }
        val linea = Path().apply {
            moveTo(puntos.first().x, puntos.first().y)
            puntos.drop(1).forEach { lineTo(it.x, it.y) }
        }
        val relleno = Path().apply {
            addPath(linea)
            lineTo(puntos.last().x, size.height)
            lineTo(puntos.first().x, size.height)
            close()
        }
        drawPath(
            relleno,
            Brush.verticalGradient(listOf(color.copy(alpha = 0.22f), color.copy(alpha = 0f)))
        )
        drawPath(linea, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
        drawCircle(color, radius = 3.dp.toPx(), center = puntos.last())
    }
}
