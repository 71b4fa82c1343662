/*
 * STAND-IN (test code, never shipped): the PDF engine behind android.graphics.pdf.PdfDocument, whose native part
 * Robolectric lacks. It keeps each finished page's size and writes a plain valid PDF of those pages (one page object
 * per page with its MediaBox, the cross-reference table and the trailer); what was drawn on a page is not rendered.
 * Each page's canvas draws into a bitmap of the page's size, which is dropped when the page is finished.
 * Registered with @Config(shadows = ...) where the app runs on Robolectric (the start host, the printPdf test).
 */
package stubs.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(PdfDocument.class)
public class ShadowPdfEngine {

    /** The open documents by their handle: the sizes of the finished pages, then the open page's. */
    private static final Map<Long, List<int[]>> DOCUMENTS = new ConcurrentHashMap<>();
    private static final Map<Long, int[]> OPEN_PAGES = new ConcurrentHashMap<>();
    private static final Map<Long, Bitmap> PAGE_BITMAPS = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong();

    @Implementation
    protected long nativeCreateDocument() {
        long handle = HANDLES.incrementAndGet();
        DOCUMENTS.put(handle, new ArrayList<>());
        return handle;
    }

    /** The page's canvas: a raster canvas over a bitmap of the page's size, owned by the page's Canvas. */
    @Implementation
    protected static long nativeStartPage(long document, int width, int height,
            int left, int top, int right, int bottom) {
        OPEN_PAGES.put(document, new int[]{width, height});
        Bitmap page = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        PAGE_BITMAPS.put(document, page);
        long bitmap = ReflectionHelpers.callInstanceMethod(page, "getNativeInstance");
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, bitmap));
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        DOCUMENTS.get(document).add(OPEN_PAGES.remove(document));
        PAGE_BITMAPS.remove(document);
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<int[]> pages = DOCUMENTS.get(document);
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(i == 0 ? "" : " ").append(i + 3).append(" 0 R");
        }
        offsets.add(pdf.length());
        pdf.append("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(pdf.length());
        pdf.append("2 0 obj\n<< /Type /Pages /Kids [").append(kids).append("] /Count ").append(pages.size())
                .append(" >>\nendobj\n");
        for (int i = 0; i < pages.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 3).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ").append(pages.get(i)[0])
                    .append(' ').append(pages.get(i)[1]).append("] >>\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long document) {
        DOCUMENTS.remove(document);
        OPEN_PAGES.remove(document);
        PAGE_BITMAPS.remove(document);
    }
}
