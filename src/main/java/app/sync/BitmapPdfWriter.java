/*
 * Writes one bitmap as a single-page PDF sized to fit it: the bitmap is scaled to a fixed width,
 * re-encoded as PNG and placed centred inside equal margins.
 */
package app.sync;

import android.graphics.Bitmap;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class BitmapPdfWriter {

    private Bitmap bitmap;
    private File file;

    public BitmapPdfWriter(Bitmap bitmap, File file) {

        this.bitmap = bitmap;
        this.file = file;
    }

    public void writePdf() {

        try {

            // A null bitmap returns before any file is created.
            if (bitmap == null) return;

            float width = 212.25f;
            // The page is the 212.25-point image width plus two 7.075-point margins (226.4),
            // height likewise, so a 400×800 bitmap becomes a 212.25×424.5 image on a 226.4×438.65
            // page.
            float scale = width / bitmap.getWidth();
            float height = bitmap.getHeight() * scale;

            Rectangle pageSize = new Rectangle(226.4f, 14.15f + height);

            Document doc = new Document(pageSize);

            PdfWriter.getInstance(doc, new FileOutputStream(this.file));

            doc.setMargins(7.075f, 7.075f, 7.075f, 7.075f);

            doc.open();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            Image image = Image.getInstance(stream.toByteArray());

            image.scaleAbsolute(width, height);
            image.setAlignment(Element.ALIGN_CENTER);

            doc.add(image);

            doc.close();
        }
        catch (Exception ex) {

            ex.printStackTrace();
            // Failures reach the caller as an unchecked RuntimeException.
            throw new RuntimeException(ex);
        }
    }
}
