/*
 * Shows a two-step date-range dialog in which one Material 3 date picker collects a start day and
 * then an end day, and passes both to onListo as ISO yyyy-MM-dd strings. Dates convert between
 * strings and the picker's epoch milliseconds at UTC midnight. The remembered step counter and
 * saved start day decide the title, the button label and what confirm does.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ---- Selector de rango de fechas (dos elecciones: desde y hasta) --------
@Composable
fun DialogoRango(
    desdeInicial: String?,
    hastaInicial: String?,
    onCancelar: () -> Unit,
    onListo: (String, String) -> Unit
) {
    // Fecha ISO (yyyy-MM-dd) a milisegundos UTC; null si falta o no se puede leer
    fun aMillis(f: String?): Long? = runCatching {
        // The !! turns a null input into an exception that runCatching absorbs, so a missing date
        // and unparseable text both give null.
        java.time.LocalDate.parse(f!!).atStartOfDay(java.time.ZoneOffset.UTC)
            .toInstant().toEpochMilli()
    }.getOrNull()

    // Reads the millis at UTC, like aMillis, so a day converted both ways comes back unchanged.
    fun aFecha(ms: Long): String =
        java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneOffset.UTC)
            .toLocalDate().toString()

    // Value 1 means the end day is being chosen, and the same picker state serves both steps.
    var paso by remember { mutableStateOf(0) } // 0 = eligiendo "desde"
    var desde by remember { mutableStateOf<String?>(null) }
    val estado = androidx.compose.material3.rememberDatePickerState(
        initialSelectedDateMillis = aMillis(if (paso == 0) desdeInicial else hastaInicial)
    )
    androidx.compose.material3.DatePickerDialog(
        onDismissRequest = onCancelar,
        confirmButton = {
            androidx.compose.material3.TextButton(
                enabled = estado.selectedDateMillis != null,
                onClick = {
                    val elegida = aFecha(estado.selectedDateMillis!!)
                    if (paso == 0) {
                        desde = elegida
                        paso = 1
                    } else {
                        // desde is non-null here because only step 0's confirm sets paso to 1,
                        // right after assigning desde.
                        onListo(desde!!, elegida)
                    }
                }
            ) { Text(if (paso == 0) "Siguiente" else "Ver reporte") }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = onCancelar) { Text("Cancelar") }
        }
    ) {
        // The substrings take day and month from the fixed yyyy-MM-dd layout to show the start as
        // dd/MM.
        Text(
            if (paso == 0) "Desde qué día"
            else "Hasta qué día (desde el ${desde?.let { "${it.substring(8, 10)}/${it.substring(5, 7)}" }})",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 24.dp, top = 16.dp)
        )
        androidx.compose.material3.DatePicker(state = estado)
    }
}
