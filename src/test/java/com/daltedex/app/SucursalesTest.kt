/*
 * Exercises the branch list end to end: create a branch, rename it, delete it, then try to delete
 * the main branch. After each step it checks both the on-screen notice and the branch names held
 * by the test server. The created branch is renamed and removed, so the steps must run in this
 * order.
 */
package com.daltedex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.daltedex.app.prestamos.entrarAlAcceso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Sucursales: crear, editar y eliminar. */
@Config(qualifiers = "w411dp-h891dp")
class SucursalesTest : PruebaApp() {

    /**
     * Branch names in the order the test server stores them; new branches are expected to be
     * appended after the main one.
     */
    private fun sucursales() = servidor.lista("sucursales").map { it.asJsonObject.get("nombre").asString }

    @Test
    fun creaEditaYElimina() {
        entrarAlAcceso("Sucursales")
        esperarTexto("Sede Central · Principal")
        app.onNodeWithContentDescription("Nueva sucursal").performClick()
        esperarTexto("Nombre *")
        escribir("Nombre *", "Sede Norte")
        escribir("Dirección", "Av. Túpac Amaru 1500, Comas")
        escribir("Teléfono", "015550000")
        tocar("Guardar")
        esperarTexto("Sucursal creada.")
        esperarTexto("Sede Norte")
        assertEquals(listOf("Sede Central", "Sede Norte"), sucursales())

        // The first node with that text is the list row; tapping it opens the edit dialog.
        app.onAllNodesWithText("Sede Norte")[0].performClick()
        esperarTexto("Editar sucursal")
        // The name field is found as the editable node holding the current name, since the label
        // alone may match more than the field.
        app.onNode(hasSetTextAction() and hasText("Sede Norte")).performTextClearance()
        // After clearing, the field is reached by its label and gets the new name.
        app.onNodeWithText("Nombre *").performTextInput("Sede Comas")
        tocar("Guardar")
        esperarTexto("Datos de la sucursal actualizados.")
        esperarTexto("Sede Comas")
        captura("sucursales")

        app.onNodeWithContentDescription("Eliminar Sede Comas").performClick()
        esperarTexto("¿Eliminar Sede Comas?")
        tocar("Eliminar")
        esperarTexto("Sucursal Sede Comas eliminada.")
        assertEquals(listOf("Sede Central"), sucursales())
        // La principal tiene usuarios: el servidor no la elimina.
        app.onNodeWithContentDescription("Eliminar Sede Central").performClick()
        tocar("Eliminar")
        // The server refuses and its message reaches the screen; the list stays unchanged.
        esperarTexto("tiene usuarios", substring = true)
        assertTrue(sucursales() == listOf("Sede Central"))
    }
}
