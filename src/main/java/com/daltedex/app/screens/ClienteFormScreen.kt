/*
 * The client form, for a new client or (with clienteId) an existing one: the DNI lookup fills the
 * names and address, the camera takes the client's photo and both sides of the DNI, and saving
 * creates or edits the client. An existing client can be deleted when the record allows it. The
 * form closes itself after the confirmation of a create (creado) or of an edit or delete
 * (terminado).
 */
package com.daltedex.app.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.daltedex.app.components.BotonVerde
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoSeleccion
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.DialogoConfirmar
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.CamaraHelper
import com.daltedex.app.models.NuevoClienteRequest
import com.daltedex.app.viewmodel.ClienteFormViewModel
import com.daltedex.app.viewmodel.FormState

/**
 * Every field of the form lives in the local datos state, not in the view model, and only reaches
 * it when Guardar or Buscar is tapped. The photos, the DNI lookup, the loaded record and the
 * closing confirmations come back as view model flows.
 */
@Composable
fun ClienteFormScreen(onVolver: () -> Unit, clienteId: Int? = null) {
    // viewModel() returns the instance kept by the current ViewModelStoreOwner, so its flows
    // outlive recompositions. The datos and eliminar values below are held only by remember.
    val vm: ClienteFormViewModel = viewModel()
    // Each collectAsState call with no initial value reads a StateFlow, and any emission
    // recomposes the whole screen.
    val form by vm.form.collectAsState()
    val dniData by vm.dni.collectAsState()
    val buscandoDni by vm.buscandoDni.collectAsState()
    val fotoCliente by vm.fotoCliente.collectAsState()
    val fotoDni by vm.fotoDni.collectAsState()
    val fotoDniReverso by vm.fotoDniReverso.collectAsState()
    val creado by vm.creado.collectAsState()
    // ficha is the loaded record of the client being edited. The form body waits for it, and
    // puedeEliminar and extrasDisponibles are read from it.
    val ficha by vm.ficha.collectAsState()
    val cargandoFicha by vm.cargandoFicha.collectAsState()
    val terminado by vm.terminado.collectAsState()
    // One remembered host, so the DNI message and the error messages share the same snackbar queue
    // across recompositions.
    val snackbar = remember { SnackbarHostState() }
    // CamaraHelper uses the context to create the file each photo is written to.
    val contexto = LocalContext.current

    // Starts with both surnames and the names empty, matching the positional order used in the
    // ficha copy below. Every field edit replaces the whole object with a copy, which recomposes
    // the form.
    var datos by remember { mutableStateOf(NuevoClienteRequest("", "", "")) }
    // Whether the delete confirmation dialog is showing.
    var eliminar by remember { mutableStateOf(false) }

    // La foto en curso: la URI donde la cámara la escribe y a qué campo va.
    var enCurso by remember { mutableStateOf<Pair<Uri, (Uri?) -> Unit>?>(null) }
    // TakePicture only reports success as a Boolean, so the callback relies on enCurso to know
    // which URI was written and which setter receives it. On cancel or failure no setter is
    // called, and enCurso is cleared in both cases.
    val camara = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { hecha ->
        enCurso?.let { (uri, elegir) -> if (hecha) elegir(uri) }
        enCurso = null
    }
    // Takes one of the view model's elegir methods. It uses the second component of
    // CamaraHelper.nuevaFoto as the target URI and records the pair before launching, so the
    // result callback finds it.
    val tomarFoto = { elegir: (Uri?) -> Unit ->
        val uri = CamaraHelper.nuevaFoto(contexto).second
        enCurso = uri to elegir
        camara.launch(uri)
    }

    // Keyed on clienteId, so the record is requested once on entry and again only if the id
    // changes. For a new client nothing is loaded.
    LaunchedEffect(clienteId) { clienteId?.let(vm::cargarFicha) }
    // Replaces datos wholesale with the loaded record. The first twelve arguments are positional,
    // the rest by name. No typing is lost because the form is not drawn until ficha is non-null.
    LaunchedEffect(ficha) {
        // A null ficha leaves datos untouched.
        ficha?.let { f ->
            datos = NuevoClienteRequest(
                f.apellidoPaterno, f.apellidoMaterno, f.nombres, f.dni, f.tipoDocumento, f.telefono, f.direccion,
                f.avalNombre, f.avalTelefono, f.avalDni, f.avalRelacion, f.sexo, id = f.id, correo = f.correo,
                fechaNacimiento = f.fechaNacimiento, ocupacion = f.ocupacion, direccionNegocio = f.direccionNegocio,
                ingresoMensual = f.ingresoMensual, referenciaNombre = f.referenciaNombre, referenciaTelefono = f.referenciaTelefono,
            )
        }
    }
    // Los datos del DNI pasan a los campos una sola vez.
    LaunchedEffect(dniData) {
        // With no lookup result the fields stay as they are.
        val d = dniData ?: return@LaunchedEffect
        // The names and both surnames are always overwritten. Address and phone fall back to what
        // is already typed, so a lookup with telefono null keeps a typed "999".
        datos = datos.copy(
            nombres = d.nombres, apellidoPaterno = d.apellidoPaterno, apellidoMaterno = d.apellidoMaterno,
            direccion = d.direccion ?: datos.direccion, telefono = d.telefono ?: datos.telefono,
        )
        // Called before the snackbar because showSnackbar suspends until the message is gone.
        vm.dniAplicado()
        // With clienteNumero 15 and prestamosActivos 2 this reads "Ya es cliente N.º 15, con 2
        // préstamo(s) activo(s)." With a null number the " N.º" part is dropped.
        if (d.yaRegistrado) snackbar.showSnackbar(
            "Ya es cliente${d.clienteNumero?.let { " N.º $it" } ?: ""}, con ${d.prestamosActivos} préstamo(s) activo(s)."
        )
    }
    // Only Error states act here. vm.limpiar() runs after the snackbar closes, because
    // showSnackbar suspends until then.
    LaunchedEffect(form) {
        (form as? FormState.Error)?.let { snackbar.showSnackbar(it.mensaje); vm.limpiar() }
    }

    // The title follows whether an id was passed, not whether the record has loaded.
    Scaffold(
        topBar = { CabeceraMarca(if (clienteId == null) "Nuevo cliente" else "Editar cliente", onBack = onVolver) },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        if (clienteId != null && ficha == null) {
            // While editing and before the record arrives, only a spinner shows, and only while
            // cargandoFicha is true. If loading ends without a record, the area stays empty.
            Column(Modifier.padding(padding)) { if (cargandoFicha) Cargando() }
            // Leaves the Scaffold content early so none of the fields can be edited before ficha
            // fills datos.
            return@Scaffold
        }
        // padding(padding) comes first so the content starts below the top bar. The inner 16dp is
        // applied inside the scrolling area.
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CajitaSuave(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null DNI shows as an empty field. Typing stores the text in datos.dni, and
                    // the lookup only runs on Buscar.
                    CampoTexto(datos.dni.orEmpty(), "DNI", { datos = datos.copy(dni = it) }, Modifier.weight(1f), KeyboardType.Number)
                    // Sends the current DNI text, or an empty string when it is null. The button
                    // is disabled while buscandoDni is true, and the answer comes back through
                    // dniData to the effect above.
                    TextButton(onClick = { vm.buscarDni(datos.dni.orEmpty()) }, enabled = !buscandoDni) {
                        // The spinner replaces the label while the lookup runs.
                        if (buscandoDni) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Buscar")
                    }
                }
                CampoTexto(datos.nombres, "Nombres", { datos = datos.copy(nombres = it) })
                CampoTexto(datos.apellidoPaterno, "Apellido paterno", { datos = datos.copy(apellidoPaterno = it) })
                CampoTexto(datos.apellidoMaterno, "Apellido materno", { datos = datos.copy(apellidoMaterno = it) })
                // Telefono and direccion are nullable, so null shows as empty. Any edit stores a
                // string.
                CampoTexto(datos.telefono.orEmpty(), "Teléfono", { datos = datos.copy(telefono = it) }, tipo = KeyboardType.Phone)
                CampoTexto(datos.direccion.orEmpty(), "Dirección", { datos = datos.copy(direccion = it) })
                // Stores the code of the chosen pair, "M" or "F", in sexo. A null sexo shows as
                // empty.
                CampoSeleccion(datos.sexo.orEmpty(), "Sexo", listOf("M" to "Masculino", "F" to "Femenino"), { datos = datos.copy(sexo = it) })
            }

            Text("Fotos", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each button hands a different view model setter to tomarFoto, so the photo lands
                // in the flow its own thumbnail reads.
                BotonFoto("Cliente", fotoCliente, Modifier.weight(1f)) { tomarFoto(vm::elegirFotoCliente) }
                BotonFoto("DNI anverso", fotoDni, Modifier.weight(1f)) { tomarFoto(vm::elegirFotoDni) }
                BotonFoto("DNI reverso", fotoDniReverso, Modifier.weight(1f)) { tomarFoto(vm::elegirFotoDniReverso) }
            }

            Text("Aval", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            // All four aval values are optional and show as empty when null.
            CajitaSuave(Modifier.fillMaxWidth()) {
                CampoTexto(datos.avalNombre.orEmpty(), "Nombre del aval", { datos = datos.copy(avalNombre = it) })
                CampoTexto(datos.avalDni.orEmpty(), "DNI del aval", { datos = datos.copy(avalDni = it) }, tipo = KeyboardType.Number)
                CampoTexto(datos.avalTelefono.orEmpty(), "Teléfono del aval", { datos = datos.copy(avalTelefono = it) }, tipo = KeyboardType.Phone)
                CampoTexto(datos.avalRelacion.orEmpty(), "Relación con el cliente", { datos = datos.copy(avalRelacion = it) })
            }

            // Shown only when a loaded record reports extrasDisponibles; without a record the
            // section is hidden. The values copied from ficha are still sent in datos either way.
            if (ficha?.extrasDisponibles == true) {
                Text("Más datos", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                CajitaSuave(Modifier.fillMaxWidth()) {
                    CampoTexto(datos.correo.orEmpty(), "Correo", { datos = datos.copy(correo = it) }, tipo = KeyboardType.Email)
                    CampoTexto(datos.fechaNacimiento.orEmpty(), "Fecha de nacimiento", { datos = datos.copy(fechaNacimiento = it) })
                    CampoTexto(datos.ocupacion.orEmpty(), "Ocupación", { datos = datos.copy(ocupacion = it) })
                    CampoTexto(datos.direccionNegocio.orEmpty(), "Dirección del negocio", { datos = datos.copy(direccionNegocio = it) })
                    // The monthly income stays text; the decimal keyboard only shapes the input.
                    CampoTexto(datos.ingresoMensual.orEmpty(), "Ingreso mensual", { datos = datos.copy(ingresoMensual = it) }, tipo = KeyboardType.Decimal)
                    CampoTexto(datos.referenciaNombre.orEmpty(), "Referencia", { datos = datos.copy(referenciaNombre = it) })
                    CampoTexto(datos.referenciaTelefono.orEmpty(), "Teléfono de la referencia", { datos = datos.copy(referenciaTelefono = it) }, tipo = KeyboardType.Phone)
                }
            }

            // A new client goes to guardar. An edit goes to guardarEdicion with id set to
            // clienteId whatever datos.id holds. The button stays disabled while the form is in
            // Guardando, so it cannot be sent twice at once.
            BotonVerde(
                onClick = { if (clienteId == null) vm.guardar(datos) else vm.guardarEdicion(datos.copy(id = clienteId)) },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = form !is FormState.Guardando,
            ) {
                Text(if (form is FormState.Guardando) "Guardando..." else "Guardar cliente", fontWeight = FontWeight.Bold)
            }
            // Only when editing and when the loaded record allows it.
            if (clienteId != null && ficha?.puedeEliminar == true) {
                // Only opens the confirmation; nothing is deleted here.
                OutlinedButton(onClick = { eliminar = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Eliminar cliente", color = ChartPalette.VENCIDA)
                }
            }
        }
    }

    // Drawn outside the Scaffold so it overlays the form. The clienteId check also smart-casts it
    // to Int for vm.eliminar.
    if (eliminar && clienteId != null) {
        // The title shows the names currently in the form. Confirming hides the dialog before
        // asking the view model to delete, and the screen closes later through terminado.
        DialogoConfirmar(
            titulo = "¿Eliminar a ${datos.nombres} ${datos.apellidoPaterno}?",
            textoConfirmar = "Eliminar",
            textoCancelar = "Cancelar",
            color = ChartPalette.VENCIDA,
            onConfirmar = { eliminar = false; vm.eliminar(clienteId) },
            onCancelar = { eliminar = false },
        )
    }
    // The body joins the non-null parts with " · ". For example, nombre "Ana" and numero 7 give
    // "Ana · N.º 7", and both null give an empty string.
    creado?.let { c ->
        DialogoListo("Cliente registrado", listOfNotNull(c.nombre, c.numero?.let { "N.º $it" }).joinToString(" · ")) {
            // The view model is told first, then the screen navigates back.
            vm.cerrarConfirmacion(); onVolver()
        }
    }
    // terminado carries the title text. Its dialog has no body and calls onVolver directly,
    // without telling the view model.
    terminado?.let { DialogoListo(it, null, onVolver) }
}

/**
 * A tappable box that shows the photo taken or a camera icon, with the title underneath.
 */
@Composable
private fun BotonFoto(titulo: String, foto: Uri?, modifier: Modifier, onClick: () -> Unit) {
    CajitaSuave(modifier, relleno = 8, onClick = onClick) {
        // A photo shows as a cropped thumbnail 64dp high with rounded corners, described by its
        // title. Without one, a 64dp camera icon takes its place.
        if (foto != null) AsyncImage(
            model = foto, contentDescription = titulo, contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(8.dp)),
        ) else Icon(Icons.Rounded.PhotoCamera, null, Modifier.size(64.dp).align(Alignment.CenterHorizontally), tint = ChartPalette.ACTIVO)
        // The title is always shown, centred under the image or icon.
        Text(titulo, style = MaterialTheme.typography.labelMedium, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/**
 * Both the Listo button and dismissing the dialog run onListo, so closing the dialog always leaves
 * the form.
 */
@Composable
private fun DialogoListo(titulo: String, texto: String?, onListo: () -> Unit) {
    // A null texto passes a null text slot, so AlertDialog draws no body.
    AlertDialog(
        onDismissRequest = onListo,
        confirmButton = { TextButton(onClick = onListo) { Text("Listo") } },
        title = { Text(titulo) },
        text = texto?.let { { Text(it) } },
    )
}
