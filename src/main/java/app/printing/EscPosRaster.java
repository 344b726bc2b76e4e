package app.printing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Converte um Bitmap em bytes ESC/POS usando o comando GS v 0 (Raster Bit Image).
 */
public class EscPosRaster {

    /**
     * Output is ESC @, the raster bands, LF, then an optional feed and cut. Only images wider than
     * maxPrintWidth are scaled down.
     */
    public static byte[] toEscPosBytes(Bitmap src, int maxPrintWidth, boolean fullCut) {
        int w = src.getWidth(), h = src.getHeight();
        int originalWidth = w;

        // Escala se necessário
        if (w > maxPrintWidth) {
            // Keeps the aspect ratio. Example: 800×600 into 384 gives 384×288.
            int newH = Math.round(maxPrintWidth * ((float) h / w));
            // Filter false keeps edges hard before thresholding.
            src = Bitmap.createScaledBitmap(src, maxPrintWidth, newH, false);
            w = maxPrintWidth;
            h = newH;
        }

        int bytesPerRow = (int) Math.ceil(w / 8.0);
        int paddedW     = bytesPerRow * 8;

        // Centraliza na área de impressão de maxPrintWidth.
        int printW      = maxPrintWidth / 8; // bytes por linha total
        // Centers narrower images with blank zero bytes. Example: 200 px gives 25 bytes inside 48,
        // so 11 bytes left and 12 right.
        int padLeft     = (printW - bytesPerRow) / 2;
        int padRight    = printW - padLeft - bytesPerRow;

        ByteArrayOutputStream out = new ByteArrayOutputStream(printW * h + 1024);

        // Inicializa impressora
        out.write(27); out.write('@');

        // Processa em faixas de até 255 linhas
        int[] pixels = new int[w];
        // Each header holds at most 255 rows, so yH is always 0.
        for (int band = 0; band < h; band += 255) {
            int bandH = Math.min(255, h - band);

            // Cabeçalho GS v 0 m xL xH yL yH
            out.write(29); out.write('v'); out.write('0'); out.write(0);
            // Every row is declared as printW bytes wide, so padLeft, data and padRight must add
            // up to exactly that.
            out.write(0xFF & printW);         // xL: largura em bytes
            out.write(0xFF & (printW >> 8));   // xH
            out.write(0xFF & bandH);           // yL: altura em linhas
            out.write(0xFF & (bandH >> 8));    // yH

            for (int row = band; row < band + bandH; row++) {
                src.getPixels(pixels, 0, w, 0, row, w, 1);

                // Padding esquerdo
                for (int p = 0; p < padLeft; p++) out.write(0);

                // Dados da linha (largura do conteúdo)
                for (int col = 0; col < paddedW; col += 8) {
                    int b = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = col + bit;
                        // Bits past the image width in the last byte stay 0 and print blank.
                        if (x >= w) continue;
                        int pxl  = pixels[x];
                        int gray = ((pxl >> 16) & 0xFF) + ((pxl >> 8) & 0xFF) + (pxl & 0xFF);
                        // Bit 7 is the leftmost pixel. A set bit prints a dot, which happens when
                        // the plain RGB average is below 128.
                        if (gray / 3 < 128) b |= (1 << (7 - bit));
                    }
                    out.write(b);
                }

                // Padding direito
                for (int p = 0; p < padRight; p++) out.write(0);
            }
        }

        out.write(10); // LF

        if (fullCut) {
            out.write(27); out.write('d'); out.write(3);  // avança 3 linhas
            out.write(29); out.write('V'); out.write(66); out.write(0); // GS V 66 0 — corte com avanço
        }

        // Libera apenas o bitmap escalado criado aqui
        if (src.getWidth() != originalWidth) src.recycle();
        return out.toByteArray();
    }

    /** Lê um arquivo PNG/JPG e converte diretamente para bytes ESC/POS. */
    public static byte[] fileToEscPosBytes(File pngFile, int maxPrintWidth, boolean fullCut) {
        Bitmap bmp = BitmapFactory.decodeFile(pngFile.getAbsolutePath());
        // Returns null when the file cannot be decoded.
        if (bmp == null) return null;
        try {
            return toEscPosBytes(bmp, maxPrintWidth, fullCut);
        } finally {
            // toEscPosBytes recycles only its own scaled copy, so the decoded bitmap is freed
            // here.
            bmp.recycle();
        }
    }
}
