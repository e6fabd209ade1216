/*
 * Renders one loan from a report as a card whose text comes from PrestamoReporte fields, with a
 * fixed fallback for each nullable field. The card uses dineroExacto for the capital and fechaHora
 * for the creation time, which it reformats by reading fixed character positions. The caller
 * supplies the badge color, which tints both the label and its background.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.PrestamoReporte

// Card for one loan: client, number, date and collector on the left; capital and a new/recurring badge on the right.
@Composable
private fun TarjetaPrestamo(p: PrestamoReporte, color: Color) {
    CajitaSuave {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives this column all width left over after the right column takes its
            // natural size, so a long client name is cut with an ellipsis instead of pushing the
            // amount off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(p.cliente ?: "—", fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall)
                // A null creadoEn shows an em dash, and a value shorter than 16 characters is
                // printed unchanged. A null modalidad becomes an empty string, which leaves a
                // trailing space after the installment count.
                Text("N.° ${p.numero} · ${fechaHora(p.creadoEn)} · ${p.numCuotas} ${p.modalidad ?: ""}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
                // A null cobrador reads "Sin cobrador", while a null estado becomes an empty
                // string.
                Text("${p.cobrador ?: "Sin cobrador"} · ${p.estado ?: ""}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(dineroExacto(p.capital), fontWeight = FontWeight.Bold)
                // The first padding sits outside the clip, so it spaces the badge from the amount.
                // The second sits inside the tinted background and forms the pill's inner spacing.
                // RoundedCornerShape(50) rounds the ends fully.
                Text(
                    text = if (p.nuevo) "Nuevo" else "Recurrente",
                    color = color,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .padding(top = 3.dp)
                        .clip(RoundedCornerShape(50))
                        .background(color.copy(alpha = 0.12f))
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                )
            }
        }
    }
}

// Turns "yyyy-MM-dd?HH:mm..." into "dd/MM HH:mm"; shorter values are returned unchanged.
private fun fechaHora(f: String?): String =
    if (f != null && f.length >= 16) "${f.substring(8, 10)}/${f.substring(5, 7)} ${f.substring(11, 16)}" else f ?: "—"
