/*
 * Renders one payment record as a card body: a header row with company, document, date, method and
 * amount, then a secondary detail line, an optional annulment label and a footer row with the
 * registrar and action buttons. The composable emits these pieces directly into its caller's
 * layout with no wrapping Column, so how they stack depends on the caller. An annulled payment
 * switches the text to muted colors. Actions go out through the two callbacks, and bajando picks
 * the one row that shows a progress spinner instead of its buttons.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoDisturb
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.core.fechaPeru
import com.daltedex.app.models.SaPagoFacturacion

/**
 * Contenido de la tarjeta de un pago (renovación), vigente o anulado.
 *
 *  - Cabecera: empresa, documento, fecha y método, con el monto a la derecha.
 *  - Línea secundaria: días extendidos (y hasta cuándo), referencia de la operación y nota.
 *  - Pago anulado: etiqueta "ANULADO" en rojo con el motivo, si lo hay.
 *  - Footer: quién lo registró + botones de comprobante y anular (solo si no está anulado).
 */
@Composable
internal fun ListaFacturacionItem(
    facturacion: SaPagoFacturacion,
    bajando: Int?,
    onComprobante: (SaPagoFacturacion, Boolean) -> Unit,
    onAnular: (SaPagoFacturacion) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 makes this column take all the width left after the amount, so the amount
        // always sits at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                facturacion.empresa,
                fontWeight = FontWeight.Bold,
                color = if (facturacion.anulado) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.onSurface
            )
            Text(
                "${facturacion.numDoc} · ${fechaPeru(facturacion.fechaPago)} · ${facturacion.metodo}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Text(
            dineroExacto(facturacion.monto),
            fontWeight = FontWeight.Bold,
            color = if (facturacion.anulado) MaterialTheme.colorScheme.onSurfaceVariant else VERDE
        )
    }
    // A null, zero or negative dias all give the same not-extended text; for example dias = 30
    // with hasta gives "+30 días (hasta dd/mm/aaaa)" (fechaPeru), and without hasta just "+30 días".
    val textoExtension = facturacion.dias?.let { d ->
        if (d > 0) "+$d días" + (facturacion.hasta?.let { " (hasta ${fechaPeru(it)})" } ?: "")
        else "Sin extender la suscripción"
    } ?: "Sin extender la suscripción"
    // Línea secundaria: días extendidos, referencia de la operación y nota.
    val extra = listOfNotNull(
        textoExtension,
        facturacion.referencia?.takeIf { it.isNotBlank() }?.let { "Op. $it" },
        facturacion.nota?.takeIf { it.isNotBlank() }
    ).joinToString(" · ")
    // textoExtension is never null, so this line always has at least one part; blank referencia or
    // nota are dropped before joining, so referencia "A1" with an empty nota gives
    // "<textoExtension> · Op. A1".
    Text(extra, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

    // ANULADO
    if (facturacion.anulado) {
        // A null or blank motivo leaves just the bare label, with no dash.
        Text(
            "ANULADO" + (facturacion.anuladoMotivo?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: ""),
            style = MaterialTheme.typography.bodySmall,
            color = ROJO,
            fontWeight = FontWeight.SemiBold
        )
    }

    // Quién lo registró + botones de comprobante / anular
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An empty string still gets weight 1, so the buttons stay on the right even when there is
        // no registrar name.
        Text(
            facturacion.registradoNom?.let { "Registró: $it" } ?: "",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f)
        )
        // Only the row whose id equals bajando shows the spinner, and it replaces every button,
        // including anular; a null bajando shows buttons on all rows.
        if (bajando == facturacion.id) {
            CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(22.dp), strokeWidth = 2.dp)
        } else {
            // The Boolean tells onComprobante whether to only view (false) or download (true).
            IconButton(onClick = { onComprobante(facturacion, false) }) {
                Icon(Icons.Default.Visibility, "Ver comprobante")
            }
            IconButton(onClick = { onComprobante(facturacion, true) }) {
                Icon(Icons.Default.Download, "Descargar comprobante")
            }
            if (!facturacion.anulado) {
                IconButton(onClick = { onAnular(facturacion) }) {
                    Icon(Icons.Default.DoDisturb, "Anular", tint = ROJO)
                }
            }
        }
    }
}
