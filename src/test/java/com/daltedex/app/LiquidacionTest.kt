/*
 * Tests the collector's settlement screen and expense entry, and the office's cash history,
 * reports and Excel export. For test methods whose names begin with cobrador, antesDeAbrir seeds a
 * collector box for today before the app opens. That box holds one cash payment, one Yape payment
 * and one expense, so the settlement figures have known inputs. The generated PDF and Excel files
 * are checked only by their leading bytes.
 */
package com.daltedex.app

import com.daltedex.app.core.fechaPeru
import com.daltedex.stub.TIPO_XLSX
import com.daltedex.stub.aplicarPago
import com.daltedex.stub.apuntar
import com.daltedex.stub.hoyMas
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName

/** La liquidación, los gastos y los reportes de caja: el cobrador y la oficina. */
class LiquidacionTest : PruebaCaja() {

    /**
     * A low order value makes this rule wrap the rules with higher order values. The test name is
     * therefore recorded before their setup runs, and antesDeAbrir can read it.
     */
    @get:Rule(order = -2)
    val prueba = TestName()

    /** El cobrador salió hoy con caja (cerrada en la prueba del gasto rechazado): cobró 25 en efectivo y 18 por Yape y gastó 10. */
    override fun antesDeAbrir(regla: ReglaServidor) {
        // Tests whose names do not begin with cobrador keep the seeded data unchanged.
        if (!prueba.methodName.startsWith("cobrador")) return
        // Only a method name containing Cerrada gets a closed box. The box belongs to user 3.
        val caja = ponerCaja(3, if (prueba.methodName.contains("Cerrada")) "cerrada" else "abierta")
        // Payments on loans 1 and 3 are credited to user 3: 25 in cash, and 18 by Yape with an
        // operation code.
        servidor.aplicarPago(1, 25.0, "efectivo", null, 3)
        servidor.aplicarPago(3, 18.0, "yape", "OP-551", 3)
        // The 10 expense is written to the new box's id on behalf of user 3.
        servidor.apuntar(caja.get("id").asInt, "gasto", "general", "Almuerzo", 10.0, servidor.porId("usuarios", 3)!!)
    }

    @Test
    fun cobradorVeSuLiquidacionElDiaAnteriorYSuPdf() {
        cobradorEnLiquidacion()
        esperarTexto("Efectivo (1)")
        assertTrue(app.hay("Yape (1)") && app.hay("S/ 18.00"))
        // Lo que entrega: 100 de base + 25 en efectivo − 10 de gasto.
        assertTrue(app.hay("S/ 115.00"))
        captura("liquidacion-cobrador")
        diaAnterior()
        // Yesterday's data shows two cash payments and a counted total of 138.
        esperarTexto("Efectivo (2)")
        mostrar("Contado")
        assertTrue(app.hay("S/ 138.00"))
        tocarDescripcion("Liquidación en PDF")
        val pdf = archivoAbierto("liquidacion-${hoyMas(-1)}.pdf", "application/pdf")
        // Only the %PDF header in the first four bytes is checked.
        assertEquals("%PDF", pdf.readBytes().copyOf(4).decodeToString())
    }

    @Test
    fun cobradorAnotaUnGastoYSaleEnLaLiquidacion() {
        cobradorEnLiquidacion()
        esperarTexto("Anotar gasto")
        tocar("Anotar gasto")
        esperarTexto("Gastado hoy")
        tocar("Gasolina")
        // The leading space tells the dialog's submit button apart from the Anotar gasto entry
        // behind it. With no amount entered, the submit is refused.
        app.onNodeWithText(" Anotar gasto").performScrollTo().performClick()
        aviso("El monto debe ser mayor a cero.")
        // The amount is typed with a decimal comma and must be stored as 12.5.
        escribir("Monto", "12,50")
        app.onNodeWithText(" Anotar gasto").performScrollTo().performClick()
        esperarTexto("Gasto de S/ 12.50 anotado.")
        assertEquals(12.5, movimientos().last { it.s("concepto") == "Gasolina" }.d("monto"), 0.0)
        tocarDescripcion("Volver")
        // Spent today becomes 10 + 12.50 = 22.50.
        esperarTexto("S/ 22.50")
        mostrar("Movimientos")
        assertTrue(app.hay("Gasolina", substring = true))
        captura("gastos-en-liquidacion")
    }

    @Test
    fun cobradorConLaCajaCerradaNoAnotaGastos() {
        cobradorEnLiquidacion()
        esperarTexto("Anotar gasto")
        tocar("Anotar gasto")
        esperarTexto("Tu caja de hoy ya está cerrada")
        assertFalse(app.hay("¿En qué se gastó?"))
        // There is still only one Almuerzo, so the closed box received no new expense.
        assertEquals(1, movimientos().count { it.s("concepto") == "Almuerzo" })
    }

    @Test
    fun laOficinaAbreLaLiquidacionDeUnCobradorDesdeLaCaja() {
        irACaja()
        diaAnterior()
        tocarEn("Carlos Ramos", "Liquidación")
        esperarTexto("Efectivo (2)")
        // The office view must show the collector's name and yesterday's date in fechaPeru format.
        assertTrue(app.hay("Carlos Ramos") && app.hay(fechaPeru(hoyMas(-1))))
        mostrar("Contado")
        assertTrue(app.hay("S/ 138.00"))
    }

    @Test
    fun historialDeCajaPorRangoYCategoria() {
        irACaja()
        accion("Historial")
        esperarTexto("3 movimientos")
        assertTrue(app.hay("S/ 43.00") && app.hay("S/ 100.00"))
        // The Cobros filter narrows three movements to two, and the Hoy range has none.
        tocar("Cobros")
        esperarTexto("2 movimientos")
        assertTrue(app.hay("Cobro de Rosa Huamán"))
        captura("historial-caja")
        tocar("Hoy")
        esperarTexto("Nada en este rango.")
    }

    @Test
    fun reportesDeCajaConFiltrosYUnaOperacion() {
        irACaja()
        accion("Reportes")
        esperarTexto("Entradas")
        filtrar("Movimientos")
        filtrar("7 días")
        filtrar("Carlos Ramos")
        esperarTexto("Cobros")
        filtrar("Cobros")
        // With the Cobros filter on, the delivery movement is hidden.
        assertFalse(app.hay("Entrega de la ruta"))
        esperarTexto("Cobro de Rosa Huamán")
        captura("reportes-caja")
        tocar("Cobro de Rosa Huamán")
        esperarTexto("Efectivo")
        assertTrue(app.hay("Rosa Huamán") && app.hay("S/ 25.00"))
    }

    @Test
    fun exportaElReporteAExcel() {
        irACaja()
        accion("Reportes")
        esperarTexto("Entradas")
        tocarDescripcion("Exportar a Excel")
        val xlsx = archivoAbierto("caja-resumen.xlsx", TIPO_XLSX)
        // An xlsx file is a ZIP archive, so it starts with PK.
        assertEquals("PK", xlsx.readBytes().copyOf(2).decodeToString())
    }
}
