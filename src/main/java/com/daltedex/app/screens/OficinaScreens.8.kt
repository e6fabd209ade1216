/*
 * Builds the office-area screens: a gate that shows protected content only after the office
 * password is accepted, and dialogs for recording payroll movements. The gate reads and sets the
 * shared `oficinaDesbloqueada` flag, so after one correct entry every later use of the gate goes
 * straight to its content. The movement dialog keeps its form state locally and passes a finished
 * record to the caller only through `onGuardar`. `CampoPlanilla` and `BotonCancelarPagarPlanilla`
 * are small building blocks for payroll forms.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.app.models.CajaAbierta
import com.daltedex.app.models.PlanillaTrabajador

/**
 * Acts as a wrapper. While `oficinaDesbloqueada` is false it draws only `PantallaPinGate`, whose
 * `onCorrecto` flips the flag. Once the flag is true, every instance of this gate renders
 * `contenido` instead.
 */
@Composable
fun BloqueOficinaNoAutorizado(
    contenido: @Composable () -> Unit
) {
    // Capa 1: revisar si solicitó la contraseña de oficina (válida por sesión)
    val cfg = CfgRemoto.actual()
    val diaEsperado = cfg.diasSinMora
    val adelantoRequerido = cfg.umbralAdelanto

    // The early return keeps the PIN screen and the protected content from being drawn together.
    if (oficinaDesbloqueada) {
        contenido()
        return
    }
    // Primero pedir clave de oficina
    PantallaPinGate(
        titulo = "🔒 Acceso Restringido",
        subtitulo = "Ingrese contraseña de oficina para continuar",
        onCorrecto = { oficinaDesbloqueada = true },
        colorBoton = androidx.compose.ui.graphics.Color(0xFF6C2BD9)
    )
}

// ─── PANTALLA PLANILLA ────────────────────────────────────────

data class PlanillaMovimiento(
    val fecha: String,
    val tipo: String,
    val monto: Double,
    val concepto: String,
    val usuario: String
)

@Composable
fun DialogoPagarPlanilla(
    trabajadores: List<PlanillaTrabajador>,
    cajas: List<CajaAbierta>,
    onNo: () -> Unit,
    onGuardar: (String, String, Double, Int) -> Unit
) {
}

/**
 * Collects the worker, movement type, amount, concept and destination cash box, then passes them
 * to `onGuardar` in that order. Closing or cancelling only calls `onNo`.
 */
@Composable
private fun DialogoMovimientoPlanilla(
    trabajadores: List<PlanillaTrabajador>,
    cajas: List<CajaAbierta>,
    onNo: () -> Unit,
    onGuardar: (Int, String, Double, String, Int) -> Unit
) {
    // Starts on the first worker's id. With an empty list it falls back to 0, which fails the
    // `usuario>0` check, so "Registrar" does nothing.
    var usuario by remember { mutableIntStateOf(trabajadores.firstOrNull()?.id ?: 0) }
    var tipo by remember { mutableStateOf("adelanto") }
    var monto by remember { mutableStateOf("") }
    var concepto by remember { mutableStateOf("") }
    // The value 0 matches the "Tienda" chip that is prepended to the cash-box options. It is
    // therefore the default destination.
    var caja by remember { mutableIntStateOf(0) }

    AlertDialog(
        onDismissRequest = onNo,
        confirmButton = {
            Button(
                onClick = { val m = monto.toDoubleOrNull(); if(usuario>0&&monto.isNotBlank()&&m!=null) onGuardar(usuario,tipo,m,concepto,caja) },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF059669))
            ) { Text("Registrar") }
        },
        dismissButton = { TextButton(onClick=onNo) { Text("Cancelar") } },
        title = { Text("💸 Movimiento", fontWeight=FontWeight.Bold) },
        text = {
            Column(verticalArrangement=Arrangement.spacedBy(10.dp)) {
                Text("Trabajador:", style=MaterialTheme.typography.labelMedium, fontWeight=FontWeight.SemiBold)
                Row(horizontalArrangement=Arrangement.spacedBy(6.dp)) {
                    // Each chip sets `usuario` to that worker's id, so only one worker is selected
                    // at a time.
                    trabajadores.forEach { t ->
                        FilterChip(selected=(usuario==t.id), onClick={usuario=t.id},
                            label={Text("${t.nombre}",fontSize=10.sp)})
                    }
                }
                Text("Tipo:", style=MaterialTheme.typography.labelMedium, fontWeight=FontWeight.SemiBold)
                Row(horizontalArrangement=Arrangement.spacedBy(6.dp)) {
                    // The first value of each pair ("adelanto", "descuento", "ajuste") is what
                    // `onGuardar` receives as the type. The second value is only the chip label.
                    listOf("adelanto" to "Adelanto","descuento" to "Descuento","ajuste" to "Ajuste").forEach { (id,lb) ->
                        FilterChip(selected=(tipo==id), onClick={tipo=id}, label={Text(lb,fontSize=10.sp)})
                    }
                }
                // `KeyboardType.Number` only chooses the on-screen keyboard. The text itself is
                // parsed when the user taps "Registrar".
                OutlinedTextField(value=monto, onValueChange={monto=it},
                    label={Text("Monto Q")}, modifier=Modifier.fillMaxWidth(),
                    singleLine=true, keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Number))
                OutlinedTextField(value=concepto, onValueChange={concepto=it},
                    label={Text("Concepto")}, modifier=Modifier.fillMaxWidth(), singleLine=true)
                Text("Caja destino:", style=MaterialTheme.typography.labelMedium, fontWeight=FontWeight.SemiBold)
                // Cash-box chips are keyed by `CajaAbierta.id`, and the selected id is what
                // `onGuardar` receives as its last argument.
                Row(horizontalArrangement=Arrangement.spacedBy(6.dp)) {
                    (listOf(0 to "Tienda") + cajas.map { it.id to it.nombre }).forEach { (id,n) ->
                        FilterChip(selected=(caja==id), onClick={caja=id}, label={Text(n,fontSize=10.sp)})
                    }
                }
            }
        }
    )
}

/**
 * Keeps payroll text fields consistent: full width, single line and 10 dp rounded corners. Value
 * and changes are fully controlled by the caller.
 */
@Composable
fun CampoPlanilla(label: String, value: String, onValue: (String) -> Unit) {
    OutlinedTextField(
        value=value, onValueChange=onValue, label={Text(label)},
        modifier=Modifier.fillMaxWidth(), singleLine=true,
        shape=RoundedCornerShape(10.dp)
    )
}

/**
 * Reusable cancel action that only forwards the click to `onNo`.
 */
@Composable
private fun BotonCancelarPagarPlanilla(onNo: () -> Unit) {
  TextButton(onClick=onNo){Text("Cancelar")}
}
