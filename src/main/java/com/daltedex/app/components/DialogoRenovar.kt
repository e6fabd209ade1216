/*
 * Shows a dialog for renewing a loan: the new amount must cover the outstanding balance, and only
 * the difference is paid out. Text fields hold raw strings in remembered state, are parsed on
 * every recomposition, and are validated before the confirm button is enabled. Choosing an
 * approved application fills the fields through usarSolicitud and caps the new amount at that
 * application's approved amount. A preselected application is loaded once, after the first
 * composition.
 */
package com.daltedex.app.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.PrestamoInfo
import com.daltedex.app.models.Solicitud
import com.daltedex.app.ui.theme.enCifras
import com.daltedex.app.ui.theme.formaGrande
import com.daltedex.app.ui.theme.verdeTexto
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Each pair is the stored value (passed to onRenovar and used as the selector key) followed by its
 * visible label.
 */
private val MODALIDADES = listOf("diario" to "Diario", "semanal" to "Semanal", "quincenal" to "Quincenal", "mensual" to "Mensual")

/**
 * Renovar = prestar de nuevo ENCIMA de lo que aún debe: el nuevo préstamo absorbe el saldo
 * restante, y sólo se entrega al cliente la diferencia (nuevo monto − saldo). Si el monto no
 * cubre el saldo no habría nada que entregar, así que no se permite.
 *
 * [solicitudes]: solicitudes aprobadas disponibles; al elegir una se cargan sus datos
 * aprobados (monto, cuotas, modalidad, tasa) y se muestra "N.° … · monto".
 * [requiereSolicitud]: si es true hace falta elegir una solicitud aprobada para poder renovar.
 */
@Composable
fun DialogoRenovar(
    prestamo: PrestamoInfo,
    saldo: Double,
    guardando: Boolean,
    onRenovar: (capital: Double, tasa: Double, modalidad: String, numCuotas: Int, solicitudId: Int?) -> Unit,
    onCancelar: () -> Unit,
    solicitudes: List<Solicitud> = emptyList(),
    requiereSolicitud: Boolean = false,
) {
    // Derives the current rate as a percentage rounded to two decimals, e.g. capital 1000 and
    // montoTotal 1200 give (1.2 − 1)·100·100 = 2000, which becomes 20.00; a zero capital yields
    // 0.0 to avoid dividing by zero.
    val tasaActual = if (prestamo.capital > 0) ((prestamo.montoTotal / prestamo.capital - 1) * 100 * 100).roundToInt() / 100.0 else 0.0
    // The remembered states have no keys, so they are initialised only once and a different
    // prestamo on a later recomposition does not reset them.
    var capital by remember { mutableStateOf("%.2f".format(prestamo.capital)) }
    var tasa by remember { mutableStateOf("%.2f".format(tasaActual)) }
    var cuotas by remember { mutableStateOf(prestamo.numCuotas.toString()) }
    var modalidad by remember { mutableStateOf(prestamo.modalidad ?: "diario") }
    // A blank id means no application is selected; one is preselected only when an application is
    // required.
    var solicitudId by remember { mutableStateOf(if (requiereSolicitud) solicitudes.firstOrNull()?.id?.toString() ?: "" else "") }

    // Cargar de entrada la solicitud preseleccionada para mostrar de inmediato los datos
    // del crédito aprobado.
    LaunchedEffect(Unit) {
        // Runs once, after the first composition, so the preselected application's approved values
        // replace the defaults taken from the loan.
        if (solicitudId.isNotBlank()) usarSolicitud(solicitudes, { solicitudId = it }, { capital = it }, { cuotas = it }, { modalidad = it }, { tasa = it }, solicitudId)
    }

    /** Carga en los campos los datos aprobados de la solicitud elegida y recuerda su id. */
    fun onSolicitudElegida(id: String) = usarSolicitud(solicitudes, { solicitudId = it }, { capital = it }, { cuotas = it }, { modalidad = it }, { tasa = it }, id)

    // Ids are compared as strings because the selection state is a String.
    val solicitudSel = solicitudes.firstOrNull { it.id.toString() == solicitudId }
    // Monto máximo aprobado de la solicitud elegida (para no renovar por encima de lo aprobado).
    val tope: Double? = solicitudSel?.let { it.montoAprobado ?: it.montoSolicitado }

    // Commas are turned into dots so either decimal separator parses; unparseable text counts as 0
    // and fails the capital > 0 check.
    val vCapital = capital.replace(",", ".").toDoubleOrNull() ?: 0.0
    // Unparseable rate falls back to −1 so the vTasa >= 0 check rejects it, while an explicit 0 %
    // is still accepted.
    val vTasa = tasa.replace(",", ".").toDoubleOrNull() ?: -1.0
    val vCuotas = cuotas.toIntOrNull() ?: 0
    val entregar = vCapital - saldo
    // Allows rounding slack just below the balance: with a balance of 500.00, an amount of 499.995
    // still counts as covering it.
    val cubre = vCapital >= saldo - 0.009
    // No cap applies without a selected application; otherwise the amount may exceed the cap by at
    // most 0.005.
    val dentroDelTope = tope == null || vCapital <= tope + 0.005
    val solicitudOk = !requiereSolicitud || solicitudId.isNotBlank()
    // Every condition must hold before the confirm button is enabled.
    val valido = vCapital > 0 && vTasa >= 0 && vCuotas > 0 && cubre && dentroDelTope && solicitudOk

    // Dismissing by tapping outside is ignored while a save is in progress.
    AlertDialog(
        onDismissRequest = { if (!guardando) onCancelar() },
        title = { Text("Renovar préstamo", fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                Fila("Debe todavía", dineroExacto(saldo))
                Spacer(Modifier.height(10.dp))
                // When an application is required but none exists, only this message appears;
                // solicitudId stays blank, so solicitudOk is false and the button remains
                // disabled.
                if (requiereSolicitud && solicitudes.isEmpty()) {
                    Text(
                        "Para renovar necesitas una solicitud de crédito aprobada para este cliente. Pídela en Créditos.",
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                } else if (solicitudes.isNotEmpty()) {
                    // Crédito aprobado que valida el nuevo monto; al elegir una se rellenan sus datos.
                    val opciones = (if (requiereSolicitud) emptyList() else listOf("" to "Sin solicitud")) +
                        solicitudes.map { it.id.toString() to "N.° ${it.id} · ${dineroExacto(it.montoAprobado ?: it.montoSolicitado)}" }
                    // Selecting an option, including "Sin solicitud", goes through usarSolicitud,
                    // which sets the id and leaves the fields unchanged when no application
                    // matches.
                    CampoSeleccion(
                        solicitudId, if (requiereSolicitud) "Solicitud aprobada *" else "Solicitud aprobada (opcional)",
                        opciones, { onSolicitudElegida(it) },
                    )
                }
                CampoTexto(capital, "Nuevo monto", { capital = it }, tipo = KeyboardType.Decimal)
                CampoTexto(tasa, "Interés %", { tasa = it }, tipo = KeyboardType.Decimal)
                CampoTexto(cuotas, "Número de cuotas", { cuotas = it }, tipo = KeyboardType.Number)
                CampoSeleccion(modalidad, "Forma de pago", MODALIDADES, { modalidad = it })
                Spacer(Modifier.height(10.dp))
                // The cap error takes precedence, so the payout is shown only when the amount is
                // within the cap and covers the balance.
                if (!dentroDelTope) {
                    Text(
                        "El nuevo monto no puede pasar de lo aprobado (${dineroExacto(tope ?: 0.0)}).",
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                    )
                } else if (cubre) {
                    Text("Entregar al cliente", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    // Coerced to zero because the tolerance in cubre can leave entregar slightly
                    // negative.
                    Text(dineroExacto(entregar.coerceAtLeast(0.0)), color = MaterialTheme.colorScheme.verdeTexto, style = enCifras(MaterialTheme.typography.headlineSmall))
                    Text("El préstamo actual se cancela y su saldo se descuenta del nuevo.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                } else {
                    Text(
                        "El nuevo monto tiene que cubrir lo que debe (${dineroExacto(saldo)}).",
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onRenovar(vCapital, vTasa, modalidad, vCuotas, solicitudId.toIntOrNull()?.takeIf { it > 0 }) },
                enabled = valido && !guardando,
            ) { Text(if (guardando) "Renovando…" else "Renovar", fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = onCancelar, enabled = !guardando) { Text("Cancelar") } },
        shape = formaGrande,
    )
}

/** Carga en los campos los datos aprobados de la solicitud [id] y guarda su id elegido. */
private fun usarSolicitud(
    solicitudes: List<Solicitud>, setId: (String) -> Unit, setCapital: (String) -> Unit,
    setCuotas: (String) -> Unit, setModalidad: (String) -> Unit, setTasa: (String) -> Unit, id: String,
) {
    // The id is set even when no application matches, as with the blank "Sin solicitud" key.
    setId(id)
    // Approved values take priority over the requested ones for each field.
    solicitudes.firstOrNull { it.id.toString() == id }?.let { s ->
        setCapital("%.2f".format(java.util.Locale.US, s.montoAprobado ?: s.montoSolicitado))
        setCuotas((s.cuotasAprobadas ?: s.numCuotas).toString())
        // Unlike the other fields, the rate is written only when a value exists, so a missing rate
        // leaves the current entry as it is.
        setModalidad(s.modalidadAprobada ?: s.modalidad)
        (s.tasaAprobada ?: s.tasa)?.let { tt -> setTasa("%.2f".format(java.util.Locale.US, tt)) }
    }
}

/**
 * Label-and-value row whose value uses the numeric figure style.
 */
@Composable
private fun Fila(etiqueta: String, valor: String) {
    // SpaceBetween keeps the label on the left and the value on the right.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(etiqueta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(valor, fontWeight = FontWeight.SemiBold, style = enCifras(MaterialTheme.typography.bodyMedium))
    }
}
