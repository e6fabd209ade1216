/*
 * Draws the body of a client card as a ColumnScope extension, so it must be called inside a
 * Column. A header row shows avatar, name, address, optional collector, and the balance with its
 * overdue status. A second row holds three equal-width action tiles. The phone number is cleaned
 * once and shared by the call and WhatsApp tiles, while directions works from the whole client.
 */
package com.daltedex.app.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.daltedex.app.R
import com.daltedex.app.components.AccionTile
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.dineroCorto
import com.daltedex.app.models.ClienteCartera

// Content of the client detail card: avatar, name, address, collector,
// balance and the call, WhatsApp and directions action tiles.
@Composable
private fun ColumnScope.fichaMapaCajitaContent(
    cliente: ClienteCartera,
    conCobrador: Boolean,
    contexto: Context,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        AvatarMapa(cliente)
        // weight(1f) gives this column only the width left after the avatar and the balance
        // column, so long names and addresses are cut to one line instead of pushing the balance
        // off the card.
        Column(Modifier.weight(1f)) {
            Text(
                cliente.nombre ?: "—",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
            )
            // takeIf turns a blank address into null, so both null and whitespace-only values fall
            // through to the placeholder text.
            Text(
                cliente.direccion?.takeIf { it.isNotBlank() }
                    ?: "Sin dirección anotada",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
            // Cobrador asignado, solo cuando conCobrador.
            if (conCobrador) cliente.cobrador?.takeIf { it.isNotBlank() }?.let { cob ->
                Text(
                    cob,
                    style = MaterialTheme.typography.labelSmall,
                    color = ChartPalette.ACTIVO,
                    maxLines = 1,
                )
            }
        }
        // Without a weight this column keeps its natural width and stays right-aligned against the
        // end of the row.
        Column(horizontalAlignment = Alignment.End) {
            Text(
                dineroCorto(cliente.saldo),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            // The same tieneVencido flag picks both the label and its color, so the overdue amount
            // and the VENCIDA color always appear together.
            Text(
                // "vencido X" / "al día".
                if (cliente.tieneVencido) "vencido ${dineroCorto(cliente.vencido)}" else "al día",
                style = MaterialTheme.typography.labelSmall,
                color = if (cliente.tieneVencido) ChartPalette.VENCIDA else ChartPalette.PAGADO,
            )
        }
    }

    Spacer(Modifier.height(10.dp))

    // Acciones rápidas en una sola fila.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A blank number becomes null here, so one null check disables both phone tiles, though
        // their lambdas still receive the nullable value.
        val telefono = cliente.telefono?.takeIf { it.isNotBlank() }
        // Each of the three tiles takes weight(1f), so each gets a third of the row minus the two
        // 6dp gaps.
        AccionTile("Llamar", ChartPalette.ACTIVO, Modifier.weight(1f),
            enabled = telefono != null) { llamarTelefono(telefono, contexto) }
        AccionTile("WhatsApp", ChartPalette.PAGADO, Modifier.weight(1f),
            enabled = telefono != null,
            iconRes = R.drawable.logo_whatsapp) { enviarWhatsapp(telefono, contexto) }
        // This tile passes no enabled flag, unlike the two before it.
        AccionTile("Cómo llegar", ChartPalette.PARCIAL, Modifier.weight(1f)) { abrirRuta(cliente, contexto) }
    }
}
