/*
 * Draws a card showing collection amounts per entry of `barras` as a glowing line chart, or a
 * short message when there is nothing positive to plot. `CurvaCobranzas` computes the maximum once
 * and uses it for three things: the empty check, the vertical scaling inside the `Canvas` and the
 * "best month" box. Drawing inside the `Canvas` is clipped to the width fraction `avance`, and
 * dots are filtered by the same fraction. Month labels and two `PieDato` boxes follow below the
 * chart, with the last list entry treated as the current month.
 */
package com.daltedex.app.components.charts

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.daltedex.app.core.dineroCorto
import com.daltedex.app.ui.theme.crediAzul

/** Acento de luz sobre el fondo de la tarjeta. */
private val NEON = Color(0xFF4ADE80)

/**
 * Curva de cobranzas: montos por mes como una línea luminosa con área degradada
 * sobre una tarjeta con degradado. Se dibuja de izquierda a derecha con animación, lleva
 * rejilla, el total, las etiquetas de mes y dos recuadros con el mejor mes y el actual.
 */
@Composable
fun CurvaCobranzas(
    titulo: String,
    barras: List<Barra>,
    modifier: Modifier = Modifier,
    formatoValor: (Double) -> String = { dineroCorto(it) },
) {
    // An empty list yields 0.0 here, which sends the card to the empty-state branch below.
    val maximo = barras.maxOfOrNull { it.valor } ?: 0.0
    val forma = RoundedCornerShape(24.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(forma)
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF0F2557), crediAzul, Color(0xFF10603F)),
                ),
            )
            .padding(18.dp),
    ) {
        Text(titulo, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = Color.White)
        // This branch also catches lists whose largest value is zero or negative. Past this
        // return, `maximo` is strictly positive, so the division in the point mapping is defined.
        if (barras.isEmpty() || maximo <= 0.0) {
            Spacer(Modifier.height(10.dp))
            Text(
                "Todavía no hay cobros en este periodo.",
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.75f),
            )
            return@Column
        }
        val total = barras.sumOf { it.valor }
        Text(
            "${formatoValor(total)} en el periodo",
            style = MaterialTheme.typography.labelMedium,
            color = Color.White.copy(alpha = 0.75f),
        )
        Spacer(Modifier.height(16.dp))

        // The state's value is read inside the `Canvas`, where it sets the clip width and decides
        // which dots are drawn.
        var iniciado by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { iniciado = true }
        val avance = animateFloatAsState(
            targetValue = if (iniciado) 1f else 0f,
            animationSpec = tween(900, easing = LinearOutSlowInEasing),
            label = "curva",
        )

        Canvas(Modifier.fillMaxWidth().height(150.dp)) {
            // With a single entry, `n - 1` would be zero in `paso`, so nothing is drawn on the
            // canvas. The labels and summary boxes below still render.
            if (barras.size < 2) return@Canvas
            val n = barras.size
            // The top 16% of the height is headroom, so the peak point and its halo are not cut
            // off at the top edge.
            val topPad = size.height * 0.16f
            val alto = size.height - topPad
            val margen = 12f
            // Points are spread evenly between two 12 px margins. For example, with width 324 and
            // n = 4, `paso` is 300 / 3 = 100, giving x = 12, 112, 212 and 312.
            val paso = (size.width - margen * 2) / (n - 1)
            // Each value is scaled against `maximo`, with y measured downward. With height 200,
            // topPad is 32 and alto is 168. The maximum lands at y = 32, and half the maximum
            // lands at 32 + 0.5 × 168 = 116.
            val pts = barras.mapIndexed { i, b ->
                Offset(margen + i * paso, topPad + (1f - (b.valor / maximo).toFloat()) * alto)
            }

            // Rejilla guía.
            val dash = PathEffect.dashPathEffect(floatArrayOf(6f, 10f))
            // The dashed guides sit at the maximum level, at half of it, and at the zero baseline.
            for (f in listOf(0f, 0.5f, 1f)) {
                val y = topPad + alto * f
                drawLine(Color.White.copy(alpha = 0.14f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f, pathEffect = dash)
            }

            val linea = trazoSuave(pts)
            // The area reuses the curve and closes it down to the bottom edge under the last and
            // first points, forming the shape filled by the gradient.
            val area = Path().apply {
                addPath(linea)
                lineTo(pts.last().x, size.height)
                lineTo(pts.first().x, size.height)
                close()
            }
            // Only the left `avance` fraction of the width is painted. The area, the halo and the
            // line are therefore revealed together.
            clipRect(0f, 0f, size.width * avance.value, size.height) {
                // Degradado del área bajo la curva.
                drawPath(
                    area,
                    Brush.verticalGradient(
                        listOf(NEON.copy(alpha = 0.45f), NEON.copy(alpha = 0.05f), Color.Transparent),
                    ),
                )
                // Halo + trazo de la línea.
                drawPath(linea, NEON.copy(alpha = 0.30f), style = Stroke(width = 10f, cap = StrokeCap.Round))
                drawPath(linea, NEON, style = Stroke(width = 4f, cap = StrokeCap.Round))
            }
            // Puntos ya alcanzados por la animación; el último resaltado.
            pts.forEachIndexed { i, p ->
                if (p.x > size.width * avance.value) return@forEachIndexed
                val ultimo = i == pts.lastIndex
                // The last entry gets an extra translucent halo and a larger white dot, marking it
                // as the current month.
                if (ultimo) drawCircle(NEON.copy(alpha = 0.25f), radius = 14f, center = p)
                drawCircle(if (ultimo) Color.White else NEON, radius = if (ultimo) 6f else 4f, center = p)
            }
        }

        Spacer(Modifier.height(10.dp))
        // Etiquetas de mes.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // `SpaceBetween` pins the first label to the left edge and the last label to the right
            // edge. The last label is bold and fully opaque, matching the highlighted dot.
            barras.forEachIndexed { i, b ->
                val ultimo = i == barras.lastIndex
                Text(
                    b.etiqueta,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                    color = if (ultimo) Color.White else Color.White.copy(alpha = 0.65f),
                    fontWeight = if (ultimo) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        // When several entries tie for the maximum, the earliest one is chosen. A match always
        // exists, because `maximo` was taken from this same list and the empty case has already
        // returned.
        val mejor = barras.indexOfFirst { it.valor == maximo }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            PieDato(
                etiqueta = "Mejor mes · ${barras[mejor].etiqueta}",
                valor = formatoValor(maximo),
                modifier = Modifier.weight(1f),
            )
            // "This month" is always the last list entry, whatever its value.
            PieDato(
                etiqueta = "Este mes · ${barras.last().etiqueta}",
                valor = formatoValor(barras.last().valor),
                modifier = Modifier.weight(1f),
                acento = true,
            )
        }
    }
}

/**
 * Renders a small rounded label/value box. `acento` raises the background opacity from 0.09 to
 * 0.16 and colors the value in the accent green instead of white.
 */
@Composable
private fun PieDato(etiqueta: String, valor: String, modifier: Modifier = Modifier, acento: Boolean = false) {
    Box(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = if (acento) 0.16f else 0.09f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Column {
            Text(etiqueta, style = MaterialTheme.typography.labelSmall, maxLines = 1, color = Color.White.copy(alpha = 0.75f))
            Text(
                valor,
                style = MaterialTheme.typography.titleSmall,
                color = if (acento) NEON else Color.White,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}
