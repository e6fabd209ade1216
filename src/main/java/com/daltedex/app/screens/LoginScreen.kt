/*
 * The sign-in screen: user and password, the Google button (with the trial the backend offers)
 * and, when Google signs in an e-mail that has no account yet, the sign-up form for a new
 * business. It only shows the AuthState it is given and passes what the user types to the
 * callbacks; LoginViewModel checks and sends it.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.daltedex.app.R
import com.daltedex.app.components.BotonVerde
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.ui.theme.crediRojo
import com.daltedex.app.viewmodel.AuthState

@Composable
fun LoginScreen(
    state: AuthState,
    onLogin: (String, String) -> Unit,
    googlePrueba: Pair<Int, String>?,
    onLoginGoogle: () -> Unit,
    onRegistrarGoogle: (String, String, String, String, String, Boolean) -> Unit,
    onCancelarRegistroGoogle: () -> Unit,
) {
    if (state is AuthState.RegistroGoogle) {
        RegistroGoogle(state, onRegistrarGoogle, onCancelarRegistroGoogle)
        return
    }
    var usuario by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    val cargando = state is AuthState.Loading
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        CabeceraMarca(titulo = "DalteDex", subtitulo = "Préstamos y cobranza")
        Column(Modifier.padding(horizontal = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painterResource(R.drawable.logo_daltedex), contentDescription = "DalteDex", modifier = Modifier.size(72.dp))
            Spacer(Modifier.height(12.dp))
            CampoTexto(usuario, "Usuario", { usuario = it })
            CampoTexto(clave, "Contraseña", { clave = it }, tipo = KeyboardType.Password, esClave = true)
            if (state is AuthState.Error) {
                Text(state.message, color = crediRojo, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 6.dp))
            }
            Spacer(Modifier.height(10.dp))
            BotonVerde(onClick = { onLogin(usuario, clave) }, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = !cargando) {
                if (cargando) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("Ingresar", fontWeight = FontWeight.Bold)
            }
            // El botón de Google solo aparece cuando el backend lo tiene activo.
            if (googlePrueba != null) {
                Spacer(Modifier.height(18.dp))
                OutlinedButton(onClick = onLoginGoogle, enabled = !cargando, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                    Text("Continuar con Google")
                }
                Text(
                    "Prueba gratis de ${googlePrueba.first} días" + googlePrueba.second.takeIf { it.isNotBlank() }?.let { " · plan $it" }.orEmpty(),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

/** Alta de un negocio nuevo con la cuenta de Google: los datos que pide LoginViewModel.registrarGoogle. */
@Composable
private fun RegistroGoogle(
    state: AuthState.RegistroGoogle,
    onRegistrar: (String, String, String, String, String, Boolean) -> Unit,
    onCancelar: () -> Unit,
) {
    var negocio by remember { mutableStateOf("") }
    var nombres by remember { mutableStateOf(state.nombres) }
    var apellidos by remember { mutableStateOf(state.apellidos) }
    var dni by remember { mutableStateOf("") }
    var celular by remember { mutableStateOf("") }
    var acepta by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        CabeceraMarca(titulo = "Crea tu cuenta", subtitulo = state.email, onBack = onCancelar)
        Column(Modifier.padding(horizontal = 20.dp)) {
            Text(
                "Prueba gratis de ${state.dias} días" + state.plan.takeIf { it.isNotBlank() }?.let { " · plan $it" }.orEmpty(),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            CampoTexto(negocio, "Nombre de tu negocio", { negocio = it })
            CampoTexto(nombres, "Nombres", { nombres = it })
            CampoTexto(apellidos, "Apellidos", { apellidos = it })
            CampoTexto(dni, "DNI", { dni = it }, tipo = KeyboardType.Number)
            CampoTexto(celular, "Celular", { celular = it }, tipo = KeyboardType.Phone)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = acepta, onCheckedChange = { acepta = it })
                Text("Acepto la política de privacidad", style = MaterialTheme.typography.bodyMedium)
            }
            state.error?.let { Text(it, color = crediRojo, style = MaterialTheme.typography.bodyMedium) }
            Spacer(Modifier.height(10.dp))
            BotonVerde(
                onClick = { onRegistrar(negocio, nombres, apellidos, dni, celular, acepta) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !state.enviando,
            ) {
                if (state.enviando) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("Crear cuenta", fontWeight = FontWeight.Bold)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                TextButton(onClick = onCancelar, enabled = !state.enviando) { Text("Cancelar") }
            }
        }
    }
}
