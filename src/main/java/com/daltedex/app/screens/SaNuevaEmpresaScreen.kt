/*
 * Creates a company on the platform: its name, plan, days of access and colour theme, its owner's
 * data (when the catalogue asks for them) and its first admin user. The text fields live in one
 * map keyed by the names sent to the server. Once the view model reports the new company's id,
 * the screen opens its file and tells the view model it has navigated.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.BotonVerde
import com.daltedex.app.components.CampoSeleccion
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.TituloSeccion
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.SaNuevaEmpresaViewModel

/**
 * The keys are the field names sent to the server; the labels are what the user sees.
 */
private val DATOS_EMPRESA = listOf("celular" to "Celular", "email" to "Correo")
/**
 * Owner fields, shown only when the catalogue's datosTitular is true.
 */
private val DATOS_TITULAR = listOf(
    "ruc" to "RUC", "razon_social" to "Razón social", "titular" to "Titular",
    "titular_doc" to "DNI del titular", "direccion" to "Dirección",
)

/** Alta de una empresa con su plan y su administrador. */
@Composable
fun SaNuevaEmpresaScreen(onVolver: () -> Unit, onEmpresa: (Int) -> Unit) {
    val vm: SaNuevaEmpresaViewModel = viewModel()
    val form by vm.form.collectAsState()
    val catalogos by vm.catalogos.collectAsState()
    // The new company's id, or null while none has been created.
    val creada by vm.creada.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // All text fields share this map keyed by server field name; a field never typed in has no
    // entry and is left out of the request.
    val campos = remember { mutableStateMapOf<String, String>() }
    var plan by remember { mutableStateOf("") }
    // 30 days is selected by default even before the catalogue's day list arrives.
    var dias by remember { mutableStateOf(30) }
    var tema by remember { mutableStateOf("") }
    AvisoResultado(form, snackbar, vm::limpiar)
    // Keyed on creada, so the file opens once per reported id; vm.yaNavego is called right after
    // navigating.
    LaunchedEffect(creada) { creada?.let { onEmpresa(it); vm.yaNavego() } }

    PantallaSa("Nueva empresa", snackbar, onVolver, subtitulo = "Con su plan y su administrador") {
        item {
            Column {
                // Local copy of the catalogue, null until it loads; every list below falls back to
                // empty.
                val c = catalogos
                // A local helper that binds a CampoTexto to its entry in campos by key, so each
                // call needs only the key and the label.
                @Composable
                fun campo(clave: String, etiqueta: String, tipo: KeyboardType = KeyboardType.Text, esClave: Boolean = false) =
                    CampoTexto(campos[clave].orEmpty(), etiqueta, { campos[clave] = it }, tipo = tipo, esClave = esClave)

                TituloSeccion("Empresa")
                campo("nombre", "Nombre de la empresa")
                CampoSeleccion(plan, "Plan", c?.planes.orEmpty().map { p ->
                    p.clave to "${p.nombre} · ${dineroExacto(p.precioVigente)}" + (p.promoTexto?.let { " ($it)" } ?: "")
                }, { plan = it })
                // The selector keys are the day counts as text and are turned back into Int when
                // chosen.
                CampoSeleccion("$dias", "Días de acceso", c?.diasAcceso.orEmpty().map { "$it" to "$it días" }, { dias = it.toInt() })
                CampoSeleccion(tema, "Tema de colores", c?.temas.orEmpty().map { it.clave to it.nombre }, { tema = it })
                DATOS_EMPRESA.forEach { (clave, etiqueta) -> campo(clave, etiqueta) }
                // Compared with true because the catalogue may still be null.
                if (c?.datosTitular == true) {
                    TituloSeccion("Titular")
                    DATOS_TITULAR.forEach { (clave, etiqueta) -> campo(clave, etiqueta) }
                }
                TituloSeccion("Administrador")
                campo("admin_nombre", "Nombre completo")
                campo("admin_usuario", "Usuario para entrar")
                campo("admin_clave", "Contraseña", esClave = true)
                // Text fields are merged with plan, days (as Int) and theme; the button is
                // disabled while saving so a second tap cannot start another creation.
                BotonVerde(
                    onClick = { vm.crear(campos.toMap() + mapOf("plan" to plan, "dias" to dias, "tema" to tema)) },
                    enabled = form !is FormState.Guardando,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (form is FormState.Guardando) "Creando..." else "Crear empresa") }
            }
        }
    }
}
