// Stand-in for Android's PDF writer (android.graphics.pdf.PdfDocument), a part of the host that
// Robolectric lacks. Registered for every Robolectric run in robolectric.properties.
package com.lordabex.onboarding.stubpdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/** Each page is drawn on a bitmap, and writeTo writes a PDF with one JPEG image a page. */
@Implements(PdfDocument::class)
class PdfDocumentShadow {
    private val pages = ArrayList<Bitmap>()
    private var current: Bitmap? = null

    @Implementation
    fun __constructor__() {}

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        current = bitmap
        val constructor = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        constructor.isAccessible = true
        return constructor.newInstance(Canvas(bitmap), pageInfo)
    }

    /**
     * Ignores the page argument and keeps the last started bitmap; the real one throws
     * IllegalStateException for a page that is not current.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages.add(current!!)
    }

    /**
     * Empty; the real close frees the document, and later calls throw IllegalStateException.
     */
    @Implementation
    fun close() {}

    /**
     * Writes each page as a JPEG image, not as the real vector drawing commands.
     */
    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        fun obj(body: ByteArray) {
            offsets.add(pdf.size())
            pdf.write("${offsets.size} 0 obj\n".toByteArray())
            pdf.write(body)
            pdf.write("\nendobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        val kids = pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>".toByteArray())
        pages.forEachIndexed { i, page ->
            val jpeg = ByteArrayOutputStream().also { page.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
            val draw = "q ${page.width} 0 0 ${page.height} 0 0 cm /Im Do Q".toByteArray()
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.width} ${page.height}] /Resources << /XObject << /Im ${5 + i * 3} 0 R >> >> /Contents ${4 + i * 3} 0 R >>".toByteArray())
            obj("<< /Length ${draw.size} >>\nstream\n".toByteArray() + draw + "\nendstream".toByteArray())
            obj("<< /Type /XObject /Subtype /Image /Width ${page.width} /Height ${page.height} /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>\nstream\n".toByteArray() + jpeg + "\nendstream".toByteArray())
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }
}
