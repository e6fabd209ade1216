/*
 * Draws the day's collections as a smooth, filled curve on a Compose Canvas. trazoSuave turns
 * screen points into a cubic Bézier path. CurvaCobrosDia scales the values into those points,
 * builds the line and a closed area under it down to the bottom edge, and draws both clipped to
 * the fraction avance of the width, with a marked end point.
 */
package com.daltedex.app.components.charts

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import com.daltedex.app.ui.theme.crediVerde

/** Trazado CURVO (bezier cúbica) que une los puntos con suavidad. */
fun trazoSuave(puntos: List<Offset>): Path {
    val path = Path()
    if (puntos.isEmpty()) return path
    path.moveTo(puntos[0].x, puntos[0].y)
    var i = 0
    // Each segment puts both control points at the horizontal midpoint, at the start and end
    // heights, so the curve leaves and enters every point flat; e.g. a=(0,10), b=(20,30) gives
    // controls (10,10) and (10,30).
    while (i < puntos.lastIndex) {
        val a = puntos[i]; val b = puntos[i + 1]
        val mx = (a.x + b.x) / 2f
        path.cubicTo(mx, a.y, mx, b.y, b.x, b.y)
        i++
    }
    return path
}

/**
 * CURVA de cobros del día: área de color bajo una línea suave, escalada al valor
 * máximo. Se anima dibujándose de izquierda a derecha. Con menos de dos valores
 * no dibuja nada.
 */
@Composable
fun CurvaCobrosDia(
    valores: List<Double>,
    modifier: Modifier = Modifier,
    alto: Int = 76,
    color: Color = crediVerde,
) {
    // With fewer than two values the spacing below would divide by zero.
    if (valores.size < 2) return
    // A maximum of zero or below falls back to 1.0, so the scaling never divides by zero or flips
    // the curve.
    val maximo = (valores.maxOrNull() ?: 1.0).takeIf { it > 0 } ?: 1.0
    var iniciado by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { iniciado = true }
    val avance by animateFloatAsState(
        targetValue = if (iniciado) 1f else 0f,
        animationSpec = tween(durationMillis = 800, easing = LinearOutSlowInEasing),
        label = "curva_dia",
    )
    Canvas(modifier = modifier.fillMaxWidth().height(alto.dp)) {
        val top = size.height * 0.18f
        val padX = 8f
        val utilH = size.height - top - 6f
        val dx = (size.width - padX * 2) / (valores.size - 1)
        // Y is inverted: the maximum lands at top (18% down) and zero lands 6 px above the bottom;
        // e.g. height 100, max 50, v 25 gives 18 + 0.5×76 = 56.
        val puntos = valores.mapIndexed { i, v ->
            Offset(padX + i * dx, top + (1f - (v / maximo).toFloat()) * utilH)
        }
        val linea = trazoSuave(puntos)
        val area = Path().apply {
            addPath(linea)
            lineTo(puntos.last().x, size.height)
            lineTo(puntos.first().x, size.height)
            close()
        }
        // Línea base muy tenue.
        drawLine(ChartPalette.GRID, Offset(0f, size.height - 1f), Offset(size.width, size.height - 1f), 2f)
        clipRect(0f, 0f, size.width * avance, size.height) {
            // Degradado: fuerte arriba → se desvanece abajo.
            drawPath(area, Brush.verticalGradient(listOf(color.copy(alpha = 0.32f), color.copy(alpha = 0.04f), Color.Transparent)))
            drawPath(linea, color, style = Stroke(width = 4.5f, cap = StrokeCap.Round))
        }
        // Punto final "Hoy" con halo (sigue al progreso de la animación).
        val hoy = puntos.last()
        // The end dot is drawn only once the clipped width has reached its x, keeping it in step
        // with the visible line.
        if (hoy.x <= size.width * avance) {
            drawCircle(color.copy(alpha = 0.22f), 13f, hoy)
            drawCircle(Color.White, 7f, hoy)
            drawCircle(color, 5f, hoy)
        }
    }
}
