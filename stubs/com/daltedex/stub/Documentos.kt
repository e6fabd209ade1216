/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): writes the PDF and XLSX files
 * that the server hands out (receipts, schedules, reports, exports), with PDFBox and FastExcel,
 * from the lines and rows each call computes from the state.
 */
package com.daltedex.stub

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.dhatim.fastexcel.Workbook
import java.io.ByteArrayOutputStream

const val TIPO_PDF = "application/pdf"
const val TIPO_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

/** Un PDF de texto: el título y una línea por renglón, en tantas páginas como haga falta. */
fun pdf(titulo: String, lineas: List<String>): ByteArray = PDDocument().use { doc ->
    val fuente = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    val negrita = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
    (listOf(titulo) + lineas).chunked(45).forEachIndexed { i, trozo ->
        val pagina = PDPage().also { doc.addPage(it) }
        PDPageContentStream(doc, pagina).use { cs ->
            cs.beginText()
            cs.newLineAtOffset(50f, 740f)
            trozo.forEachIndexed { j, l ->
                cs.setFont(if (i == 0 && j == 0) negrita else fuente, if (i == 0 && j == 0) 16f else 11f)
                cs.showText(l.filter { fuente.hasGlyph(it.code) || it == ' ' })
                cs.newLineAtOffset(0f, -16f)
            }
            cs.endText()
        }
    }
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}

/** Un XLSX de una hoja: la fila de títulos y las filas de datos (números como números). */
fun xlsx(hoja: String, titulos: List<String>, filas: List<List<Any?>>): ByteArray {
    val salida = ByteArrayOutputStream()
    val libro = Workbook(salida, "DalteDex", "1.0")
    val ws = libro.newWorksheet(hoja.take(31))
    titulos.forEachIndexed { c, t -> ws.value(0, c, t) }
    filas.forEachIndexed { f, fila ->
        fila.forEachIndexed { c, v ->
            when (v) {
                is Number -> ws.value(f + 1, c, v)
                null -> {}
                else -> ws.value(f + 1, c, v.toString())
            }
        }
    }
    libro.finish()
    return salida.toByteArray()
}
