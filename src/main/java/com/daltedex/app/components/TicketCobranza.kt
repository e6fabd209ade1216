/*
 * Draws a clickable card split by a dashed line into a top and a bottom section, each filled by a
 * caller-supplied slot, and renders a row of colored boxes from a status-code string. The dashed
 * line reports its own vertical position after layout, and that value rebuilds the shape used for
 * the card's shadow, background and clip. CasillasCuotas is independent of the card and only maps
 * each character to a color.
 */
package com.daltedex.app.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.dp

import com.daltedex.app.components.charts.ChartPalette

/**
 * Ticket de cobranza: tapa superior y tapa inferior SEPARADAS por un corte
 * punteado, como comprobantes de caja.
 *
 * El contenido se inyecta por slots para que cada pantalla decida qué muestra
 * arriba y qué acción lleva abajo.
 */
@Composable
fun TicketCobranza(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    superior: @Composable ColumnScope.() -> Unit,
    inferior: @Composable ColumnScope.() -> Unit
) {
    // Pixel offset of the dashed line inside the outer column. It is 0 until the first layout
    // pass, so the first frame builds the shape with the cut at the top; once the line is
    // positioned, writing this state triggers recomposition with the real value.
    var yCorte by remember { mutableFloatStateOf(0f) }
    // Se recalcula si cambia la altura del corte: el contorno de sombra debe
    // seguir el perfil real del ticket.
    val forma = remember(yCorte) { FormaTicket(yCorte) }
    // Read here because the Canvas draw lambda below is not composable and cannot read
    // MaterialTheme itself.
    val punteadoColor = MaterialTheme.colorScheme.outlineVariant
    // Shadow and background both use the same shape, and clip comes before clickable, so children
    // and the click ripple stay inside that outline.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(3.dp, forma, ambientColor = Color(0xFF1E3A8A), spotColor = Color(0xFF1E3A8A))
            .background(MaterialTheme.colorScheme.surface, forma)
            .clip(forma)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Tapa superior
        Column(modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 12.dp, bottom = 10.dp)) {
            superior()
        }
        // Corte punteado entre tapas
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .onGloballyPositioned { yCorte = it.positionInParent().y },
            onDraw = {
                val margen = 14.dp.toPx()
                drawLine(
                    color = punteadoColor,
                    start = Offset(margen, 0f),
                    end = Offset(size.width - margen, 0f),
                    strokeWidth = 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx()))
                )
            }
        )
        // Tapa inferior
        Column(modifier = Modifier.padding(start = 14.dp, end = 12.dp, top = 8.dp, bottom = 10.dp)) {
            inferior()
        }
    }
}

/**
 * Barrita de casillas de estado de cuota (P pagado, R parcial, H pendiente,
 * A vencida); cualquier otro código usa el color base.
 */
@Composable
fun CasillasCuotas(mapa: String, modifier: Modifier = Modifier) {
    // An empty string renders nothing, not even an empty row.
    if (mapa.isEmpty()) return
    val base = MaterialTheme.colorScheme.outlineVariant
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(if (mapa.length > 40) 1.dp else 2.dp),
        verticalAlignment = Alignment.Top
    ) {
        // One box per character, in the order the characters appear in the string.
        mapa.forEach { c ->
            val color = when (c) {
                'P' -> ChartPalette.PAGADO
                'R' -> ChartPalette.PARCIAL
                'H' -> ChartPalette.PENDIENTE
                'A' -> ChartPalette.VENCIDA
                else -> base
            }
            // Equal weights split the width left over after the gaps evenly among all the boxes.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(7.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(color)
            )
        }
    }
}
