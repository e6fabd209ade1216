/*
 * Renders one user row inside the caller's Column and keeps no state of its own. The text column
 * takes the spare width and the button sits at the right edge. Inactive users get a suffix and
 * ROJO text.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.daltedex.app.models.SaUsuario

// Fila de un usuario de la empresa: nombre, usuario, rol y estado, con un botón que invoca onClave.
@Composable
internal fun ColumnScope.FilaUsuarioEmpresa(
    onClave: (SaUsuario) -> Unit,
    u: SaUsuario,
) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives this column all width left after the button, so long
                        // names never push the button out.
                        Column(Modifier.weight(1f)) {
                            // A null nombre falls back to usuario.
                            Text(u.nombre ?: u.usuario, fontWeight = FontWeight.Bold)
                            // Example: usuario "ana", rol "admin", inactive gives "ana · admin ·
                            // desactivado".
                            Text(
                                u.usuario + " · " + u.rol + (if (!u.activo) " · desactivado" else ""),
                                style = MaterialTheme.typography.bodySmall,
                                color = if (u.activo) MaterialTheme.colorScheme.onSurfaceVariant else ROJO,
                            )
                        }
                        // The lambda captures u, so each row's button reports its own user.
                        TextButton(onClick = { onClave(u) }) { Text("Clave") }
                    }
}
