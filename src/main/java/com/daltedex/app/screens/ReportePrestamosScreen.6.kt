/*
 * Renders the rows and cards of a loan report screen. A group row shows a group's name, capital
 * and three counts from a GrupoPrestamos. A card shows a single PrestamoReporte with its client,
 * concept, date, operator and amount, plus a status tag. Both become tappable only through the
 * callbacks the caller passes. One colour, chosen from the loan's nuevo flag, is shared by a
 * card's amount and its tag.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.GrupoPrestamos
import com.daltedex.app.models.PrestamoReporte

@Composable
private fun TarjetaPrestamo(p: PrestamoReporte, onClick: () -> Unit) {
    // For example, a loan with nuevo false gets PARCIAL for both its amount and its tag.
    val color = if (p.nuevo) ChartPalette.PAGADO else ChartPalette.PARCIAL
    CajitaSuave(Modifier.fillMaxWidth().padding(vertical = 4.dp), 12, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "${p.cliente}  •  ${p.concepto}",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    "${p.fecha}  ·  ${p.operador.ifEmpty { "—" }}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(dineroExacto(p.monto), fontWeight = FontWeight.Bold, color = color,
                    style = MaterialTheme.typography.titleSmall)
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(6.dp))
                        .background(color.copy(alpha = 0.18f))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        when {
                            p.esConsolidacion -> "consolid."
                            p.nuevo -> "nuevo"
                            else -> "ya activo"
                        },
                        color = color,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
