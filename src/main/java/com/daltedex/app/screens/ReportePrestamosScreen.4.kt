/*
 * Builds the parts of a loan report screen in Compose: stat boxes, section titles, export labels,
 * and summaries grouped by day and by collector, each drawn in a soft box. Both grouped summaries
 * walk their lists in ReportePrestamosData. Only day groups can be tapped. The export labels read
 * one shared "generando" format string, so only the button for the format in progress changes its
 * text.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.models.PrestamoReporte
import com.daltedex.app.models.ReportePrestamosData

/**
 * The value is held to one line, and the sub line is drawn only when sub is non-null.
 */
@Composable
private fun Numero(etiqueta: String, valor: String, sub: String?, color: Color, modifier: Modifier) {
    CajitaSuave(modifier, 12.dp) {
        Text(etiqueta, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(valor, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = color,
            maxLines = 1)
        sub?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

@Composable
private fun Titulo(t: String) {
    Text(t, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))
}

// Botones de exportación: las etiquetas avisan si se está generando y cuál.
private fun exportarPdf(onExportar: (formato: String) -> Unit) = onExportar("pdf")
@Composable
private fun RowScope.ExcelLabel(generando: String?) = Text(if (generando == "xlsx") "Generando…" else "Excel")
@Composable
private fun RowScope.PdfLabel(generando: String?) = Text(if (generando == "pdf") "Generando…" else "PDF")

/**
 * Fallback text for a group whose name field is null.
 */
private const val SIN_DATO = "—"

/* ---- Resúmenes agrupados ---- */
@Composable
private fun LazyItemScope.DiaGrupos(d: ReportePrestamosData, onDia: (String) -> Unit) {
    CajitaSuave(Modifier.fillMaxWidth(), 12.dp) {
        CabeceraGrupo("Día")
        // A divider goes before every row except the first, so three groups get two dividers.
        d.porDia.forEachIndexed { i, g ->
            if (i > 0) HorizontalDivider(Modifier.padding(vertical = 2.dp))
            // A null day passes no action, and the remembered lambda is reused until onDia or the
            // day changes.
            val clave = g.dia
            // Solo los grupos con día tienen acción al tocarlos
            FilaGrupo(g.diaTxt ?: g.dia ?: SIN_DATO, g, clave?.let { remember(onDia, it) { { onDia(it) } } })
        }
    }
}

@Composable
private fun LazyItemScope.CobradorGrupos(d: ReportePrestamosData) {
    CajitaSuave(Modifier.fillMaxWidth(), 12.dp) {
        CabeceraGrupo("Cobrador")
        d.porCobrador.forEachIndexed { i, g ->
            if (i > 0) HorizontalDivider(Modifier.padding(vertical = 2.dp))
            FilaGrupo(g.cobrador ?: SIN_DATO, g)
        }
    }
}

/* ---- Detalle ---- */
@Composable
private fun LazyItemScope.DetalleTitulo(d: ReportePrestamosData) {
    // The count is the row total, so three rows read "Detalle (3)".
    Titulo("Detalle (${d.filas.size})")
}
private fun PrestamoKey(it: PrestamoReporte) = it.id
