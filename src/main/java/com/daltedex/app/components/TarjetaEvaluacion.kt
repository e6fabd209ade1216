/*
 * Draws a credit-evaluation card in Compose and maps status strings to theme colors. The card
 * reads everything from one Evaluacion on each recomposition and keeps no state. colorSemaforo
 * picks the card's accent color, and Dato draws each label/value cell of the history grid.
 * EtiquetaEstado is a separate pill that shows whatever color the caller passes, such as one from
 * colorEstadoSolicitud.
 */
package com.daltedex.app.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.Evaluacion
import com.daltedex.app.ui.theme.CrediAmbar
import com.daltedex.app.ui.theme.CrediAzulVivo
import com.daltedex.app.ui.theme.CrediGrisInactivo
import com.daltedex.app.ui.theme.CrediRojo
import com.daltedex.app.ui.theme.CrediVerde
import com.daltedex.app.ui.theme.enCifras

/**
 * Shared by clip and border so both use the same corners; with different shapes the clip would cut
 * off part of the border.
 */
private val FormaGrandeEval = RoundedCornerShape(16.dp)

/** Color de la semaforización: verde / ámbar / rojo. */
fun colorSemaforo(semaforo: String?): Color = when (semaforo) {
    "verde" -> CrediVerde
    "amarillo" -> CrediAmbar
    "rojo" -> CrediRojo
    else -> CrediAzulVivo // sin color: azul neutro
}

/** Color del pill de estado de una solicitud. Desembolsada = azul,
 * aprobada = verde, pendiente = ámbar, rechazada = rojo, otros = gris. */
fun colorEstadoSolicitud(estado: String): Color = when (estado) {
    "desembolsada" -> CrediAzulVivo
    "aprobada" -> CrediVerde
    "pendiente" -> CrediAmbar
    "rechazada" -> CrediRojo
    else -> CrediGrisInactivo
}

/** Etiqueta de estado en pill: color de fondo, punto blanco y texto
 * blanco en una sola línea. */
@Composable
fun EtiquetaEstado(texto: String, color: Color) {
    // Clip comes before background so the fill takes the rounded shape; RoundedCornerShape(50) is
    // a percentage, so the ends stay fully round at any height.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 6 dp white dot, so it reads on any pill color the caller supplies.
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(Color.White)
        )
        Spacer(Modifier.width(6.dp))
        // maxLines = 1 keeps the pill one line tall; longer text is cut instead of wrapping.
        Text(
            text = texto,
            color = Color.White,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/** Tarjeta de evaluación: shape grande, borde fino, semáforo, monto
 *  sugerido en cifras, datos del historial (salvo en compacta) y los
 *  motivos. Solo presentación: la decisión es del administrador. */
@Composable
fun TarjetaEvaluacion(
    ev: Evaluacion,
    modifier: Modifier = Modifier,
    compacta: Boolean = false,
) {
    // Computed once and used for the header tint at 10% alpha, the dot and the amount text; a null
    // or unrecognised semaforo gives the neutral blue.
    val color = colorSemaforo(ev.semaforo)
    // Read only by the two data rows, which compact mode skips.
    val d = ev.datos
    // The background is applied after clip, so the surface fill stays inside the rounded shape and
    // the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(FormaGrandeEval)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, FormaGrandeEval)
            .background(MaterialTheme.colorScheme.surface)
    ) {
        // Cabecera: semaforo grande + etiqueta + monto sugerido.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(color.copy(alpha = 0.10f))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(color)
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) takes the leftover width, which pushes the amount column to the right
            // edge.
            Column(Modifier.weight(1f)) {
                Text(
                    ev.etiqueta,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                // A null puntaje is shown as having no due installments to score; a score of 85
                // reads "Puntaje 85 de 100".
                Text(
                    ev.puntaje?.let { "Puntaje $it de 100" } ?: "Sin cuotas vencidas para medir",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    "Monto sugerido",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
                // There are three cases: null shows a dash, zero or negative shows "No
                // recomendado", and a positive amount is formatted by dineroExacto in the
                // traffic-light color.
                Text(
                    ev.montoSugerido?.let { if (it > 0) dineroExacto(it) else "No recomendado" } ?: "—",
                    color = color,
                    style = enCifras(MaterialTheme.typography.titleSmall),
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // Compact mode drops only the six history cells; the header and the motives still render.
        if (!compacta) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Dato("Préstamos", "${d.prestamos}", Modifier.weight(1f))
                // A null puntualidad shows a dash, and 92 reads "92 %".
                Dato("Puntualidad", d.puntualidad?.let { "$it %" } ?: "—", Modifier.weight(1f))
                // The worst delay shows only when at least one installment was evaluated; with
                // zero evaluated it shows a dash even if atrasoMax holds a number.
                Dato("Peor atraso", if (d.cuotasEvaluadas > 0) "${d.atrasoMax} d" else "—", Modifier.weight(1f))
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.Top
            ) {
                Dato("Terminados", "${d.pagados}", Modifier.weight(1f))
                // deuda and vencido are always formatted, with no dash fallback like the cells
                // above.
                Dato("Debe hoy", dineroExacto(d.deuda), Modifier.weight(1f))
                Dato("Vencido", dineroExacto(d.vencido), Modifier.weight(1f))
            }
        }
        // Motivos siempre visibles, también en compacta.
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Motives are drawn in list order; an empty list leaves only the disclaimer below.
            ev.motivos.forEach { m ->
                Row(verticalAlignment = Alignment.Top) {
                    // "bien" maps to green and "mal" to red; any other tone, including an unknown
                    // one, falls back to amber.
                    val tono = when (m.tono) {
                        "bien" -> CrediVerde
                        "mal" -> CrediRojo
                        else -> CrediAmbar
                    }
                    // The Row aligns to the top, so the 6 dp top padding lowers the dot to sit
                    // beside the first text line, not the top edge.
                    Box(
                        Modifier
                            .padding(top = 6.dp)
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(tono)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(m.texto, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Always shown, in compact mode too, and after every motive.
            Text(
                "Es una orientación con su historial de pagos. La decisión es del administrador.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
private fun Dato(etiqueta: String, valor: String, modifier: Modifier) {
    // The vertical padding is chained onto the caller's modifier, so the weight passed in stays in
    // effect and the three cells split the row equally.
    Column(modifier = modifier.padding(vertical = 4.dp)) {
        Text(
            etiqueta,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            valor,
            fontWeight = FontWeight.SemiBold,
            style = enCifras(MaterialTheme.typography.bodyMedium)
        )
    }
}
