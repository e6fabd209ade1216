/*
 * A card that asks for a spreadsheet export of a date range (the auditoria pagination row that sat
 * here is in OficinaScreens.kt). It reads state from its view model and sends taps back to it as
 * calls like generar, so the view model decides what changes next.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.models.AuditoriaData
import com.daltedex.app.viewmodel.AuditoriaViewModel
import com.daltedex.app.viewmodel.ExportarViewModel


/* ═══ EXPORTAR ═══ */

@Composable
fun TarjetaExportar(desde: String, hasta: String) {
    // viewModel() returns the instance kept by the nearest owner, so recomposition reads the same
    // generando and aviso flows.
    val vm: ExportarViewModel = viewModel()
    val generando by vm.generando.collectAsState()
    val aviso by vm.aviso.collectAsState()

    CajitaSuave(Modifier.fillMaxWidth()) {
        Text(
            "Descarga un .xlsx oficial y repleto del período — idéntico al de Créditos. " +
                "Abre en Excel, Google Sheets y LibreOffice.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(10.dp))
        // The button is enabled only while generando is empty, so taps during a non-empty
        // generando are ignored; desde and hasta are passed on unchanged.
        AceleButton("🚀 ¡Quiero mi Excel!", Modifier.fillMaxWidth(),
            enabled = generando.isEmpty(),
            onClick = { vm.generar(desde, hasta) })
        // A blank or whitespace-only aviso shows no message.
        if (aviso.isNotBlank()) MensajeRd(aviso)
    }
}
