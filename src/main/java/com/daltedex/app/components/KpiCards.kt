/*
 * Lays out KPI data as 2-column grids of small cards. RejillaKpi and RejillaKpiDia split their
 * lists into rows of two and hand each item to TarjetaKpi or TarjetaKpiDia. Those cards draw
 * inside CajitaSuave and take their accent color from the private lookups colorDeTono and
 * colorDelDia. Daily cards add a trend line, a sparkline and a footer.
 */
package com.daltedex.app.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.daltedex.app.components.charts.Sparkline
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.KpiDia
import com.daltedex.app.models.KpiTile
import com.daltedex.app.ui.theme.CrediAmbar
import com.daltedex.app.ui.theme.CrediAzul
import com.daltedex.app.ui.theme.CrediAzulVivo
import com.daltedex.app.ui.theme.CrediCian
import com.daltedex.app.ui.theme.CrediMorado
import com.daltedex.app.ui.theme.CrediRojo
import com.daltedex.app.ui.theme.CrediVerde
import com.daltedex.app.ui.theme.enCifras

/**
 * Exact, case-sensitive match on the tone string. Any other value, including an empty one, gets
 * CrediCian.
 */
private fun colorDeTono(t: String): Color = when (t) {
    "exito" -> CrediVerde
    "aviso" -> CrediAmbar
    "peligro" -> CrediRojo
    "primary" -> CrediAzul
    else -> CrediCian
}

/**
 * Color is chosen from the visible label text itself, so a label spelled differently in the data
 * loses its color and falls back to CrediCian.
 */
private fun colorDelDia(etiqueta: String): Color = when (etiqueta) {
    "Cobrado" -> CrediVerde
    "Ganancia" -> CrediAzulVivo
    "Prestado" -> CrediMorado
    else -> CrediCian
}

/** Tarjeta KPI del día con tendencia y mini-gráfica de la serie. */
@Composable
fun TarjetaKpiDia(kpi: KpiDia, modifier: Modifier = Modifier) {
    // One color is used for both the amount and the sparkline so the two match.
    val c = colorDelDia(kpi.etiqueta)
    CajitaSuave(relleno = 12, modifier = modifier) {
        Text(kpi.etiqueta, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(dineroExacto(kpi.valor), style = MaterialTheme.typography.titleLarge.enCifras(), color = c, maxLines = 1)
        // Only "sube" and "baja" get arrows and green or red text. Any other direction shows "="
        // in the neutral variant color.
        val flecha = when (kpi.tendencia.direccion) {
            "sube" -> "▲"; "baja" -> "▼"; else -> "="
        }
        Text(
            "$flecha ${kpi.tendencia.texto}",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            color = when (kpi.tendencia.direccion) {
                "sube" -> CrediVerde; "baja" -> CrediRojo; else -> MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        // A line needs at least two points. With zero or one point, neither the sparkline nor its
        // spacer is drawn.
        if (kpi.serie.size >= 2) {
            Spacer(Modifier.height(6.dp))
            Sparkline(valores = kpi.serie, color = c)
        }
        // The fixed " · últimos 7 días" suffix is appended to whatever pie holds.
        if (kpi.pie != null) Text(
            "${kpi.pie} · últimos 7 días",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2,
        )
    }
}

/** Una tarjeta KPI sobre CajitaSuave p:12, con esquinas de 18 dp. Tocable si hay onClick. */
@Composable
fun TarjetaKpi(kpi: KpiTile, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    val c = colorDeTono(kpi.tono)
    CajitaSuave(
        relleno = 12,
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
    ) {
        Text(kpi.etiqueta.uppercase(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
        Spacer(Modifier.height(4.dp))
        // valor is shown through toString() and not through dineroExacto, so it gets no money
        // formatting.
        Text(kpi.valor.toString(), style = MaterialTheme.typography.headlineSmall.enCifras(), color = c)
        if (kpi.pie != null) Text(kpi.pie, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
        // The "Ver lista ›" hint appears only on tappable cards.
        if (onClick != null) {
            Spacer(Modifier.height(6.dp))
            Text("Ver lista ›", style = MaterialTheme.typography.labelMedium, color = CrediAzulVivo)
        }
    }
}

/** Rejilla de 2 columnas de tarjetas KPI. Las tarjetas son tocables si onClick da una acción. */
@Composable
fun RejillaKpi(tiles: List<KpiTile>, modifier: Modifier = Modifier, onClick: ((KpiTile) -> (() -> Unit))? = null) {
    Column(modifier = modifier.fillMaxWidth()) {
        // chunked(2) makes rows of two, and a last row of one when the count is odd; for example,
        // 5 tiles give rows of 2, 2 and 1.
        tiles.chunked(2).forEach { fila ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // onClick is a factory called once per tile to build that tile's action. Its
                // return type is non-null, so if a factory is given, every tile becomes tappable.
                fila.forEach { t -> TarjetaKpi(kpi = t, modifier = Modifier.weight(1f), onClick = onClick?.invoke(t)) }
                // The weighted spacer fills the empty second column, so a lone last card keeps
                // half width instead of stretching across the row.
                if (fila.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** Rejilla de 2 columnas de las KPI del día. */
@Composable
fun RejillaKpiDia(tarjetas: List<KpiDia>, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth()) {
        tarjetas.chunked(2).forEach { fila ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The same row layout as RejillaKpi, but these cards never take clicks.
                fila.forEach { TarjetaKpiDia(kpi = it, modifier = Modifier.weight(1f)) }
                if (fila.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
