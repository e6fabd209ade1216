/*
 * Shows the user list and lets authorised users create, edit, delete, activate or deactivate
 * users, and record whether each one signed the confidentiality commitment. UsuariosScreen reads
 * four pieces of state from UsuariosViewModel (list state, form result, open user record and the
 * puedeGestionar flag) and sends every action back to it. FilaUsuario draws one row of the list.
 * DialogoUsuario is a single form used both for creating a user (no initial record) and for
 * editing one (with the record). Results come back through vm.form and are shown in a snackbar.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CampoSeleccion
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.fechaPeru
import com.daltedex.app.models.NuevoUsuarioRequest
import com.daltedex.app.models.RolOpcion
import com.daltedex.app.models.UsuarioFicha
import com.daltedex.app.models.UsuarioLista
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.UiState
import com.daltedex.app.viewmodel.UsuariosViewModel

/**
 * Usuarios. Quien puede gestionar crea, edita, elimina e inactiva/reactiva
 * usuarios; el resto solo consulta la lista.
 */
@Composable
fun UsuariosScreen(onBack: () -> Unit) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recompositions
    // reuse the same model and its loaded data.
    val vm: UsuariosViewModel = viewModel()
    // Each new value from these flows recomposes the screen, so the list, the form result and the
    // open record stay in step with the view model.
    val state by vm.state.collectAsState()
    val form by vm.form.collectAsState()
    val ficha by vm.ficha.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Only this flag opens the create dialog, and it is plain remember state. Editing is opened
    // instead by vm.ficha becoming non-null.
    var creando by remember { mutableStateOf(false) }

    // The effect restarts whenever form changes. If form changes while a snackbar is still
    // showing, the running effect is cancelled, and the limpiar call for the previous value is
    // skipped.
    LaunchedEffect(form) {
        when (val f = form) {
            is FormState.Ok -> {
                // The create dialog is closed only after a successful save. After an error it
                // stays open with the typed values, so the user can correct them.
                creando = false
                // showSnackbar suspends until the snackbar is dismissed or times out, so limpiar
                // runs only after the message has been shown.
                snackbar.showSnackbar(f.mensaje)
                vm.limpiar()
            }
            is FormState.Error -> {
                snackbar.showSnackbar(f.mensaje)
                vm.limpiar()
            }
            else -> Unit
        }
    }

    // contentWindowInsets = WindowInsets(0) stops the Scaffold from adding system-bar insets to
    // the content padding. The padding lambda then only reserves room for the top bar.
    Scaffold(
        topBar = {
            CabeceraMarca(
                titulo = "Usuarios",
                subtitulo = if (vm.puedeGestionar) "Toca un usuario para editarlo" else null,
                onBack = onBack
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (vm.puedeGestionar) {
                // The add button only sets the local flag. Nothing is sent to the view model until
                // the dialog's save button is pressed.
                FloatingActionButton(onClick = { creando = true }) {
                    Icon(Icons.Filled.Add, "Nuevo usuario")
                }
            }
        },
        contentWindowInsets = WindowInsets(0)
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
        ) {
            // Both dialogs are drawn only inside the Ok branch. If state moves to Loading or Error
            // they disappear, and the create dialog comes back when state is Ok again, because
            // creando keeps its value.
            when (val s = state) {
                is UiState.Loading -> Centrado { CircularProgressIndicator() }
                is UiState.Error -> Centrado {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    // Retrying only calls vm.cargar(). The screen then follows whatever states the
                    // view model emits.
                    Button(onClick = { vm.cargar() }) { Text("Reintentar") }
                }
                is UiState.Ok -> {
                    LazyColumn {
                        // Each row's lambdas capture its own u, so opening the record or switching
                        // status always acts on the row that was tapped.
                        items(s.data.usuarios) { u ->
                            FilaUsuario(
                                usuario = u,
                                puedeGestionar = vm.puedeGestionar,
                                onAbrir = { vm.abrir(u.id) },
                                onCambiarEstado = { vm.cambiarEstado(u.id, it) }
                            )
                        }
                        // This trailing 80 dp item gives the last card room to scroll above the
                        // floating action button.
                        item { Spacer(Modifier.height(80.dp)) }
                    }

                    // inicial = null puts DialogoUsuario in create mode. In create mode there is
                    // no id, no document type, no confidentiality section and no delete button.
                    if (creando) {
                        DialogoUsuario(
                            roles = s.data.roles,
                            inicial = null,
                            guardando = form is FormState.Guardando,
                            onCancelar = { creando = false },
                            onGuardar = { vm.crear(it) }
                        )
                    }
                    // A non-null ficha opens the edit form for that record. The dialog closes only
                    // when cerrarFicha or the view model clears ficha.
                    ficha?.let { f ->
                        DialogoUsuario(
                            roles = s.data.roles,
                            inicial = f,
                            guardando = form is FormState.Guardando,
                            onCancelar = { vm.cerrarFicha() },
                            onGuardar = { vm.editar(it) },
                            onEliminar = { vm.eliminar(f.id) },
                            onConfidencialidad = { ok -> vm.confidencialidad(f.id, ok) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Fills all the space it is given and centres its children both ways, stacking them vertically. It
 * is used for the spinner and for the error message with its retry button.
 */
@Composable
private fun Centrado(contenido: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) { contenido() }
}

/**
 * The card can only be clicked when puedeGestionar is true. Otherwise the empty Modifier leaves
 * the row for viewing only.
 */
@Composable
private fun FilaUsuario(
    usuario: UsuarioLista,
    puedeGestionar: Boolean,
    onAbrir: () -> Unit,
    onCambiarEstado: (Boolean) -> Unit
) {
    // then() adds either clickable or nothing, so the padding and width are the same for both
    // kinds of user.
    Card(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .then(if (puedeGestionar) Modifier.clickable(onClick = onAbrir) else Modifier),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(usuario.nombre, fontWeight = FontWeight.Bold)
                // When there is no display name for the role, the raw role key is shown. For
                // example, a null rolNombre with rol "cobrador" reads "@user · cobrador".
                Text(
                    "@${usuario.usuario} · ${usuario.rolNombre ?: usuario.rol}",
                    style = MaterialTheme.typography.bodySmall
                )
                if (!usuario.telefono.isNullOrBlank()) {
                    // The non-null assertion relies on the isNullOrBlank check on the line above,
                    // which is false only for a non-null, non-blank value.
                    Text(usuario.telefono!!, style = MaterialTheme.typography.bodySmall)
                }
                Row(
                    Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A blank or null signing timestamp both count as unsigned. Only a non-blank
                    // value shows the check icon, the PAGADO colour and the formatted date.
                    val firmado = !usuario.confidencialidadFirmadaEn.isNullOrBlank()
                    Icon(
                        imageVector = if (firmado) Icons.Default.CheckCircle
                        else Icons.Outlined.Description,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = if (firmado) ChartPalette.PAGADO else ChartPalette.PENDIENTE
                    )
                    Text(
                        if (firmado) "  Confidencialidad firmada el ${fechaPeru(usuario.confidencialidadFirmadaEn)}"
                        else "  Falta firmar la confidencialidad",
                        color = if (firmado) ChartPalette.PAGADO else ChartPalette.PENDIENTE,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            if (puedeGestionar) {
                // activo is an integer, and only 1 counts as active. The switch draws
                // usuario.activo rather than local state, so it flips only after the view model
                // publishes an updated list.
                Switch(checked = usuario.activo == 1, onCheckedChange = onCambiarEstado)
            } else {
                Text(
                    if (usuario.activo == 1) "Activo" else "Inactivo",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * The form values are kept locally and only become a NuevoUsuarioRequest when save is pressed.
 * Closing the dialog is left to the caller, through creando or ficha.
 */
@Composable
private fun DialogoUsuario(
    roles: List<RolOpcion>,
    inicial: UsuarioFicha?,
    guardando: Boolean,
    onCancelar: () -> Unit,
    onGuardar: (NuevoUsuarioRequest) -> Unit,
    onEliminar: () -> Unit = {},
    onConfidencialidad: (Boolean) -> Unit = {}
) {
    val editando = inicial != null
    // Every field is keyed on inicial?.id. The fields reset when a different user is opened, but
    // keep their edits if the same record is emitted again.
    var apPaterno by remember(inicial?.id) { mutableStateOf(inicial?.apellidoPaterno ?: "") }
    var apMaterno by remember(inicial?.id) { mutableStateOf(inicial?.apellidoMaterno ?: "") }
    var nombres by remember(inicial?.id) { mutableStateOf(inicial?.nombres ?: "") }
    var usuario by remember(inicial?.id) { mutableStateOf(inicial?.usuario ?: "") }
    // The password always starts empty, even when editing. In edit mode an empty value is sent as
    // is and, as the helper text says, means the password is not changed.
    var clave by remember(inicial?.id) { mutableStateOf("") }
    var telefono by remember(inicial?.id) { mutableStateOf(inicial?.telefono ?: "") }
    var dni by remember(inicial?.id) { mutableStateOf(inicial?.dni ?: "") }
    var direccion by remember(inicial?.id) { mutableStateOf(inicial?.direccion ?: "") }
    // The starting role is the user's current role, then the key of the first role offered, then
    // the literal "cobrador" when the list is empty.
    var rol by remember(inicial?.id) { mutableStateOf(inicial?.rol ?: roles.firstOrNull()?.clave ?: "cobrador") }
    // This flag has no key. It stays false until the delete button is pressed, and it is reset
    // both when confirming and when cancelling.
    var confirmarEliminar by remember { mutableStateOf(false) }

    // On save, text fields are trimmed and blank optional fields become null. For example, a DNI
    // of "  " is sent as null. The password is not trimmed, and id and tipoDocumento come from the
    // record only.
    AlertDialog(
        onDismissRequest = onCancelar,
        confirmButton = {
            TextButton(
                onClick = {
                    onGuardar(
                        NuevoUsuarioRequest(
                            apellidoPaterno = apPaterno.trim(),
                            apellidoMaterno = apMaterno.trim(),
                            nombres = nombres.trim(),
                            usuario = usuario.trim(),
                            clave = clave,
                            rol = rol,
                            dni = dni.trim().ifBlank { null },
                            telefono = telefono.trim().ifBlank { null },
                            direccion = direccion.trim().ifBlank { null },
                            id = inicial?.id,
                            tipoDocumento = inicial?.tipoDocumento
                        )
                    )
                },
                enabled = !guardando
            ) { Text(if (guardando) "Guardando..." else if (editando) "Guardar" else "Crear") }
        },
        dismissButton = {
            TextButton(onClick = onCancelar) { Text("Cancelar") }
        },
        title = { Text(if (editando) "Editar usuario" else "Nuevo usuario") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                CampoTexto(apPaterno, "Apellido paterno", { apPaterno = it })
                CampoTexto(apMaterno, "Apellido materno", { apMaterno = it })
                CampoTexto(nombres, "Nombres", { nombres = it })
                // The options are pairs of role key and display name. The key is what ends up in
                // rol and in the request.
                CampoSeleccion(rol, "Rol", roles.map { it.clave to it.nombre }, { rol = it })
                // The description appears only when the selected key matches a role that has one.
                // It updates as soon as the selection changes.
                roles.firstOrNull { it.clave == rol }?.descripcion?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                CampoTexto(usuario, "Usuario para entrar", { usuario = it })
                CampoTexto(
                    clave,
                    if (editando) "Nueva contraseña (opcional)" else "Contraseña",
                    { clave = it },
                    esClave = true,
                    ayuda = if (editando) "Déjala vacía para no cambiarla" else "Mínimo 4 caracteres"
                )
                CampoTexto(telefono, "Teléfono", { telefono = it })
                CampoTexto(dni, "DNI", { dni = it })
                CampoTexto(direccion, "Dirección", { direccion = it })
                // Edit-only section. Both the confidentiality row and the delete button need an
                // existing record.
                if (inicial != null) {
                    // Confirmación del compromiso de confidencialidad; el
                    // documento se imprime desde la web.
                    if (inicial.confidencialidadDisponible) {
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The checkbox shows the record's stored value, not local state. A tap
                            // passes the new value to onConfidencialidad, and the tick changes
                            // only when an updated record arrives.
                            val firmado = !inicial.confidencialidadFirmadaEn.isNullOrBlank()
                            Checkbox(
                                checked = firmado,
                                onCheckedChange = onConfidencialidad,
                                enabled = !guardando
                            )
                            Column {
                                Text(
                                    "Firmó el compromiso de confidencialidad",
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                Text(
                                    if (!firmado)
                                        "El documento se imprime desde la web (Usuarios)."
                                    else "El ${fechaPeru(inicial.confidencialidadFirmadaEn)}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                    // Un usuario no puede eliminarse a sí mismo.
                    if (!inicial.esYo) {
                        Spacer(Modifier.height(8.dp))
                        TextButton(
                            onClick = { confirmarEliminar = true },
                            enabled = !guardando,
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = MaterialTheme.colorScheme.error
                            )
                        ) {
                            Icon(Icons.Default.Delete, null)
                            Text("  Eliminar usuario")
                        }
                    }
                }
            }
        }
    )

    // Shown on top of the edit dialog. Confirming clears the flag before calling onEliminar, so
    // the confirmation closes whatever the view model does next.
    if (confirmarEliminar && inicial != null) {
        AlertDialog(
            onDismissRequest = { confirmarEliminar = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmarEliminar = false
                        onEliminar()
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    )
                ) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmarEliminar = false }) { Text("Cancelar") }
            },
            title = { Text("¿Eliminar a ${inicial.usuario}?") },
            text = {
                Text(
                    "Se borrará para siempre: su cuenta y su rol; las rutas y los clientes " +
                        "se le quitan y sus reportes se eliminan (las transacciones se quedan " +
                        "para las sumas). Usa 'Inactivo' si solo quieres bloquearlo."
                )
            }
        )
    }
}
