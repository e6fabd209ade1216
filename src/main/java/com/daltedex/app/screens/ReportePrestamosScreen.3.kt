/*
 * Builds the top of a loans report inside a lazy list. It shows a heading for the period, four
 * count and money tiles, and, when the report allows it, Excel and PDF export buttons. The caller
 * passes the report, the precomputed totals and `generando`, which holds the format key being
 * exported, or null when no export is running. The buttons send "xlsx" or "pdf" to `onExportar`,
 * and the button contents compare `generando` against those same strings. Both sides must
 * therefore use identical keys.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.ReportePrestamosData
import com.daltedex.app.models.TotalesPrestamos

private fun LazyListScope.contenido(
    r: ReportePrestamosData,
    totales: TotalesPrestamos,
    generando: String?,
    onExportar: (String) -> Unit
) {
    // Everything goes into a single list item, so the heading, tiles and buttons scroll and
    // recompose as one block.
    item {
        // Encabezado: qué rango y por cuál base se está viendo.
        val s = r.periodo + if (r.base == "inicio") " · por fecha de inicio" else ""
        Text(
            s,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp)
        )

        // Captación: los 4 números en dos filas.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each `weight(1f)` gives the two tiles equal halves of the row after the 8.dp gap.
            Numero("Préstamos hechos", "${totales.n}", "en el periodo", MaterialTheme.colorScheme.onSurface, Modifier.weight(1f))
            Numero("Clientes nuevos", "${totales.nuevos}", "primer préstamo", ChartPalette.PAGADO, Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Numero("Recurrentes", "${totales.recurrentes}", "ya tenían uno", ChartPalette.PARCIAL, Modifier.weight(1f))
            // Interest gets no tile of its own; it is formatted with `dineroExacto` and passed
            // alongside the capital figure.
            Numero("Capital prestado", dineroExacto(totales.capital), "interés ${dineroExacto(totales.interes)}", ChartPalette.ACTIVO, Modifier.weight(1f))
        }

        // Export — solo si puede exportar.
        if (r.puedeExportar) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both buttons are enabled only while `generando` is null, so a second export
                // cannot be started from here while one is in progress.
                OutlinedButton(
                    onClick = { onExportar("xlsx") },
                    modifier = Modifier.weight(1f),
                    enabled = generando == null,
                    shape = RoundedCornerShape(50)
                ) { contenidoBotonXlsx(generando) }
                OutlinedButton(
                    onClick = { onExportar("pdf") },
                    modifier = Modifier.weight(1f),
                    enabled = generando == null,
                    shape = RoundedCornerShape(50)
                ) { contenidoBotonPdf(generando) }
            }
        }
    }
}

@Composable
private fun RowScope.contenidoBotonXlsx(generando: String?) {
    Icon(Icons.Default.GridOn, null, modifier = Modifier.size(15.dp))
    Spacer(Modifier.size(6.dp))
    // The spinner appears only when this button's own format is the one being generated. During a
    // PDF export, this button is disabled but shows no spinner.
    if (generando == "xlsx") {
        CircularProgressIndicator(modifier = Modifier.size(13.dp), strokeWidth = 2.dp, color = ChartPalette.ACTIVO)
        Spacer(Modifier.size(6.dp))
    }
    Text("Excel", fontSize = 12.sp)
}

@Composable
private fun RowScope.contenidoBotonPdf(generando: String?) {
    Icon(Icons.Default.PictureAsPdf, null, modifier = Modifier.size(15.dp))
    Spacer(Modifier.size(6.dp))
    // Mirrors the Excel content, keyed on "pdf" instead.
    if (generando == "pdf") {
        CircularProgressIndicator(modifier = Modifier.size(13.dp), strokeWidth = 2.dp, color = ChartPalette.ACTIVO)
        Spacer(Modifier.size(6.dp))
    }
    Text("PDF", fontSize = 12.sp)
}
