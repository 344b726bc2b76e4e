/*
 * Lays out a receipt from top to bottom on a white RGB_565 bitmap whose width is fixed and whose
 * height doubles on demand, then returns only the used strip. One vertical cursor, cursorY, is
 * shared by the drawing methods. Paragraph, column, image, code and separator methods draw at it
 * and push it down. Single-line text methods draw at it without moving it, so callers follow them
 * with newLine, addSpacing or advanceY. The FontStyle value and the bold, italic and underline
 * flags together choose the current paint, which all text measuring and drawing use. cropBitmap
 * ends the session and releases the working bitmap.
 */
package app.printing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Altura dinâmica: o canvas cresce conforme o conteúdo impresso.
 * cropBitmap() retorna apenas a área útil ao finalizar.
 */
public class ReceiptCanvas {

    // Altura inicial do canvas (px). Cresce automaticamente via ensureHeight().
    private static final int INITIAL_HEIGHT_DP = 512;

    /**
     * Both are replaced together when ensureHeight grows the bitmap, and both are set to null by
     * cropBitmap.
     */
    private Canvas canvas;
    private Bitmap canvasBitmap;
    private final int paperWidth; // largura da mídia em px
    private int marginLeft;
    private int marginRight;

    /**
     * Top of the next line of content, in pixels from the top of the bitmap. It is not the text
     * baseline.
     */
    private int cursorY = 0;

    private boolean bold = false;
    private boolean italic = false;
    private boolean underline = false;

    public enum FontStyle {
        Font,
        FontMini,
        FontBold,
        FontTitles,
        FontMegaTitles
    }

    private FontStyle fontStyle = FontStyle.Font;
    /**
     * Percentage applied to every font size, where 100 means no scaling.
     */
    private int fontScale;

    private Paint paintMega;
    private Paint paintTitle;
    private Paint paintBold;
    private Paint paintFont;
    private Paint paintMini;
    /**
     * Either one of the five shared base paints or a derived copy built by updatePaint.
     */
    private Paint currentPaint;
    private Paint linePaint;

    // =======================================================
    // CONSTRUTOR — recebe largura, margens e escala de fonte
    // =======================================================
    public ReceiptCanvas(int paperWidthPx, int marginLeft, int marginRight, int fontScale) {
        this.paperWidth  = paperWidthPx;
        this.marginLeft  = marginLeft;
        this.marginRight = marginRight;
        this.fontScale   = fontScale;

        // Every bitmap here uses RGB_565, which has no alpha, and is filled white first, so
        // undrawn areas print as blank paper.
        canvasBitmap = Bitmap.createBitmap(paperWidthPx, INITIAL_HEIGHT_DP, Bitmap.Config.RGB_565);
        canvas = new Canvas(canvasBitmap);
        canvas.drawColor(Color.WHITE);

        // With fontScale 100, the sizes work out to 32, 22.4, 16, 16 and 14.4 px.
        paintMega   = createPaint(20, Typeface.BOLD);
        paintTitle  = createPaint(14, Typeface.BOLD);
        paintBold   = createPaint(10, Typeface.BOLD);
        paintFont   = createPaint(10, Typeface.NORMAL);
        paintMini   = createPaint(9,  Typeface.NORMAL);

        currentPaint = paintFont;

        // A one-pixel stroke with no anti-aliasing, so separators stay a solid black line on a
        // thermal printer.
        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(1);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(false);
    }
    /**
     * The ascent is negative, so negating it gives the distance from the top of the text to its
     * baseline. This turns top-based cursor positions into the baseline y that drawText expects.
     */
    private float getBaselineOffset() {
        return -currentPaint.getFontMetrics().ascent;
    }

    /**
     * Returns the shared base paint when no flag is set. Otherwise it copies the base paint so the
     * shared paints are never changed.
     */
    private void updatePaint() {
        Paint base = paintFor(fontStyle);

        // Se nenhum estilo estiver ativo → usa o paint base diretamente
        if (!bold && !italic && !underline) {
            currentPaint = base;
            return;
        }

        // Cria um paint derivado do base
        Paint p = new Paint(base);
        Typeface baseTf = base.getTypeface();
        // FontBold, FontTitles and FontMegaTitles are created bold, so they stay bold when only
        // italic or underline is requested.
        boolean baseBold = baseTf != null && base.getTypeface().isBold();

        // Acumula estilos
        int style = Typeface.NORMAL;
        if (bold || baseBold) style |= Typeface.BOLD;
        if (italic) style |= Typeface.ITALIC;

        // The copy keeps the base text size; only the typeface and underline are replaced.
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
        p.setUnderlineText(underline);

        currentPaint = p;
    }

    // =======================================================
    // CRIAR PAINT
    // =======================================================
    private Paint createPaint(float textSizePt, int styleFlags) {
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setAntiAlias(false);
        p.setSubpixelText(false);
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF, styleFlags));

        // Tamanho final = pontos × 1.2 × (96/72) × escala percentual
        float dpiScale = 1.3333334f;
        float scale = fontScale / 100f;
        p.setTextSize(textSizePt * 1.2f * dpiScale * scale);

        return p;
    }
    /** Garante que o canvas comporte pelo menos minHeight pixels. */
    private void ensureHeight(int minHeight) {
        // The bitmap is null after cropBitmap, and growth then does nothing.
        if (canvasBitmap == null) return;
        if (minHeight <= canvasBitmap.getHeight()) return;
        // Limita a 10000px
        int newHeight = canvasBitmap.getHeight();
        while (newHeight < minHeight && newHeight < 10000) newHeight *= 2;
        newHeight = Math.min(newHeight, 10000);
        if (newHeight <= canvasBitmap.getHeight()) return;
        // Old content is copied to the top of the new bitmap, and the old bitmap is recycled.
        // Later drawing goes through the new canvas.
        Bitmap newBmp = Bitmap.createBitmap(paperWidth, newHeight, canvasBitmap.getConfig());
        Canvas newCanvas = new Canvas(newBmp);
        newCanvas.drawColor(Color.WHITE);
        newCanvas.drawBitmap(canvasBitmap, 0, 0, null);
        canvasBitmap.recycle();
        canvasBitmap = newBmp;
        canvas = newCanvas;
    }

    /**
     * The default case comes before FontMini, but switch order does not change the result: only
     * Font, or any value without a case, gets paintFont.
     */
    private Paint paintFor(FontStyle style) {
        switch (style) {
            case FontBold:
                return paintBold;
            case FontTitles:
                return paintTitle;
            case FontMegaTitles:
                return paintMega;

            default:
                return paintFont;
            case FontMini:
                return paintMini;
        }
    }

    // =======================================================
    // MARGENS — acessíveis para documentos que as utilizam
    // =======================================================
    public int getLeftMargin()  { return marginLeft; }
    public int getRightEdge()   { return paperWidth - marginRight; }
    public int getContentWidth(){ return paperWidth - marginLeft - marginRight; }

    public int getCursorY() {
        return cursorY;
    }

    /**
     * Measures with the current paint, so style changes must come before measuring.
     */
    public float measureWidth(String text) {
        if (text == null) return 0f;
        return currentPaint.measureText(text);
    }
    /**
     * Uses the same StaticLayout settings as drawTextInRect, so the height returned matches what
     * that method draws at this width. It returns 0 for null or empty text or for a width of zero
     * or less.
     */
    public int measureTextHeight(String text, int width) {
        if (text == null || text.isEmpty() || width <= 0) return 0;

        TextPaint tp = new TextPaint(currentPaint);
        StaticLayout layout = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false);
        return layout.getHeight();
    }

    // =======================================================
    // FONTES
    // =======================================================
    public void setFontStyle(FontStyle style) {
        this.fontStyle = style;
        updatePaint();
    }

    public void setTextStyle(boolean bold, boolean italic, boolean underline) {
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        updatePaint();
    }

    /**
     * Each cursor move keeps 200 px of headroom below the cursor, so small draws that skip
     * ensureHeight still land inside the bitmap.
     */
    public void advanceY(int pixels) {
        cursorY += pixels;
        ensureHeight(cursorY + 200);
    }

    public void resetStyle() {
        setTextStyle(false, false, false);
    }

    // =======================================================
    // CROP FINAL — corta o bitmap na altura do conteúdo real
    // =======================================================
    public Bitmap cropBitmap(int extraPadding) {
        // The height is clamped between 1 and the current bitmap height. This must be the last
        // call, because afterwards the canvas and bitmap are null.
        int realHeight = cursorY + extraPadding;
        if (realHeight > canvasBitmap.getHeight()) realHeight = canvasBitmap.getHeight();
        if (realHeight <= 0) realHeight = 1;

        Rect src = new Rect(0, 0, paperWidth, realHeight);
        Rect dst = new Rect(0, 0, paperWidth, realHeight);
        Bitmap cropped = Bitmap.createBitmap(paperWidth, realHeight, canvasBitmap.getConfig());
        Canvas croppedCanvas = new Canvas(cropped);
        croppedCanvas.drawBitmap(canvasBitmap, src, dst, null);

        // Libera o bitmap original
        canvasBitmap.recycle();
        canvasBitmap = null;
        canvas = null;

        return cropped;
    }

    /** Desenha um código de barras/QR code como bitmap no canvas; left = 0 centraliza. */
    public boolean drawBarcode(String barcodeStr, int width, int height, int left, BarcodeFormat format) {
        // Returns false for empty input or any encoding failure, and leaves the cursor unchanged
        // in that case.
        if (barcodeStr == null || barcodeStr.isEmpty()) return false;
        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            java.util.Map<EncodeHintType, Object> hints = new java.util.EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 0);
            // Zero margin drops the quiet zone. The requested height of 1 gives a one-row matrix
            // for linear formats, which is then stretched vertically to the height argument. The
            // matrix width may come out larger than the requested width.
            BitMatrix matrix = writer.encode(barcodeStr, format, width, 1, hints);
            int bx = matrix.getWidth(), by = matrix.getHeight();
            int[] px = new int[bx * by];
            for (int y = 0; y < by; y++)
                for (int x = 0; x < bx; x++)
                    px[y * bx + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            Bitmap bmp = Bitmap.createBitmap(bx, by, Bitmap.Config.RGB_565);
            bmp.setPixels(px, 0, bx, 0, 0, bx, by);
            int h = Math.max(1, height);
            ensureHeight(cursorY + h + 200);
            // A left value of 0 means centre on the full paper width, ignoring margins, so an
            // exact x of 0 cannot be requested.
            if (left == 0) left = (paperWidth - bx) / 2;

            // Usa nearest-neighbor para manter as barras nítidas (sem blur)
            Rect src = new Rect(0, 0, bx, by);
            Rect dst = new Rect(left, cursorY, left + bx, cursorY + h);
            Paint p = new Paint();
            p.setFilterBitmap(false);
            p.setAntiAlias(false);
            p.setDither(false);
            canvas.drawBitmap(bmp, src, dst, p);

            // Adds a 10 px gap below the code.
            cursorY += h + 10;
            bmp.recycle();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The y value is a baseline, not a top, and the cursor is not moved. For example, paper 576
     * with 10 px margins and text 100 px wide puts x at 10 + (556 − 100) / 2 = 238.
     */
    public void drawCenteredText(String text, float y) {
        if (text == null || text.isEmpty()) return;
        float m = measureWidth(text);
        float avail = paperWidth - marginLeft - marginRight;
        float x = marginLeft + (avail - m) / 2f;
        canvas.drawText(text, x, y, currentPaint);
    }

    /**
     * Each wrapped line is centred within the area between the margins. The cursor then moves past
     * the block plus 2 px.
     */
    public void drawCenteredParagraph(String text) {
        if (text == null) return;
        float avail = paperWidth - marginLeft - marginRight;

        TextPaint textPaint = new TextPaint(currentPaint);
        StaticLayout layout = new StaticLayout(
                text, textPaint, (int) avail,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, false);

        ensureHeight(cursorY + layout.getHeight() + 200);
        canvas.save();
        canvas.translate(marginLeft, cursorY);
        layout.draw(canvas);
        canvas.restore();
        cursorY += layout.getHeight() + 2;
    }

    /**
     * Draws the image onto white first so transparent areas become white before dithering.
     * ImageDither then scales it to targetW.
     */
    public void drawImage(byte[] bmpBytes, int targetW, int targetH) {
        if (bmpBytes == null || bmpBytes.length == 0) return;
        Bitmap raw = BitmapFactory.decodeByteArray(bmpBytes, 0, bmpBytes.length);
        if (raw == null) return;
        Bitmap rgb = Bitmap.createBitmap(raw.getWidth(), raw.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(rgb);
        c.drawColor(Color.WHITE);
        c.drawBitmap(raw, 0, 0, null);
        raw.recycle();
        Bitmap finalBmp = ImageDither.dither(rgb, targetW);
        rgb.recycle();

        int imgH;
        // With targetH 0, the full dithered image is centred on the paper width, ignoring margins.
        if(targetH==0) {
            imgH = finalBmp.getHeight();
            ensureHeight(cursorY + imgH + 200);
            int left = (paperWidth - finalBmp.getWidth()) / 2;
            this.canvas.drawBitmap(finalBmp, left, cursorY, null);
            cursorY += imgH;
        }else {
            // Here imgH holds the drawn width and imgW the drawn height. The top-left region is
            // copied without scaling to the left margin. For example, targetW 300, a dithered
            // height of 200 and targetH 150 draw the top 300x150 and advance the cursor 150.
            imgH = Math.min(finalBmp.getWidth(), targetW);
            int imgW = Math.min(finalBmp.getHeight(), targetH);
            ensureHeight(cursorY + imgW + 200);
            Rect src = new Rect(0, 0, imgH, imgW);
            RectF dst = new RectF(marginLeft, cursorY, marginLeft + imgH, cursorY + imgW);
            this.canvas.drawBitmap(finalBmp, src, dst, null);
            cursorY += imgW;
        }
        finalBmp.recycle();
    }

    /**
     * Columns A and B wrap on the left side. C to F are single lines, right-aligned against edges
     * measured back from the right margin; wC does not enter the layout.
     */
    public void drawColumns(
            String colA, String colB,
            String colC, String colD, String colE, String colF,
            int wLeft, int wC, int wD, int wE, int wF,int wG) {

        int startY = cursorY;

        int rightMarginPx = marginRight;

        // Example with zero margins, paper 576 and widths wLeft 60, wD 80, wE 60, wF 80, wG 90:
        // this gives 266, startM 346, startN 406 and wB 206. Columns C to F then end at 341, 401,
        // 481 and 576.
        int width2ColumnsO = paperWidth - rightMarginPx - (wG + wF + wE + wD);

        int startL = width2ColumnsO; // COL3
        int startM = startL + wD;    // COL4
        int startN = startM + wE;    // COL5
        int wB = ((width2ColumnsO - marginLeft) - wLeft);
        int hLeft = measureTextHeight(colA, wLeft);
        int hRight = measureTextHeight(colB, wB);
        // Row height comes only from the wrapped columns A and B. When both are empty, the row
        // advances just 2 px.
        int rowHeight = Math.max(hLeft, hRight);

        ensureHeight(cursorY + rowHeight + 200);
        // Coluna A (wrap)
        RectF rectA = new RectF(marginLeft, startY, marginLeft + wLeft, startY + 1000);
        // The 1000 px bottom does not limit the text, because drawTextInRect uses only the left,
        // top and width.
        RectF rectB = new RectF(marginLeft + wLeft, startY, marginLeft + wLeft + wB, startY + 1000);

        drawTextInRect(colA, rectA);
        // Coluna B (wrap)
        drawTextInRect(colB, rectB);
        // Colunas alinhadas à margem direita
        drawTextRightAt(colC, startM - 5, startY);
        drawTextRightAt(colD, startN - 5, startY);
        drawTextRightAt(colE, startN + wF - 5, startY);
        drawTextRightAt(colF, paperWidth - rightMarginPx, startY);
        cursorY += rowHeight + 2;
    }


    /**
     * The label and value share the current top line. The cursor moves only by the given spacing,
     * so the caller must supply at least one line height.
     */
    public void drawLabelValue(String label, String value, int spacing) {
        drawText(label);
        drawTextRight(value, paperWidth - marginRight);
        cursorY += spacing;
        ensureHeight(cursorY + 200);
    }

    public void drawParagraph(String text) {
        if (text == null) return;
        float avail = paperWidth - marginLeft - marginRight;

        // StaticLayout quebra o texto automaticamente (word wrap nativo)
        TextPaint textPaint = new TextPaint(currentPaint);
        StaticLayout layout = new StaticLayout(
                text,
                textPaint,
                (int) avail,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,  // spacingMultiplier
                0f,    // spacingAdd
                false  // includePad
        );

        ensureHeight(cursorY + layout.getHeight() + 200);
        canvas.save();
        canvas.translate(marginLeft, cursorY);
        layout.draw(canvas);
        canvas.restore();

        cursorY += layout.getHeight() + 2;
    }

    /**
     * The line is drawn at the cursor itself, then 5 px is skipped below it.
     */
    public void drawSeparator() {
        canvas.drawLine(marginLeft, cursorY, paperWidth - marginRight, cursorY, linePaint);
        cursorY += 5;
        ensureHeight(cursorY + 200);
    }

    /**
     * Centres the code and discards the success result.
     */
    public void drawQrCode(String data, int moduleSize) {
        drawQrCodeAligned(data, moduleSize, 0);
    }

    /**
     * Desenha QR Code a partir da posição horizontal left; left = 0 centraliza no papel.
     *
     * @return {@code true} se gerado com sucesso, {@code false} se falhou
     */
    public boolean drawQrCodeAligned(String data, int moduleSize, int left) {
        if (data == null || data.isEmpty()) return false;
        try {
            QRCodeWriter writer = new QRCodeWriter();
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
            hints.put(EncodeHintType.MARGIN, 1); // margem mínima de 1 módulo
            // Requesting 1x1 makes ZXing return the matrix at its natural module count, including
            // the one-module margin on each side.
            BitMatrix matrix = writer.encode(data, BarcodeFormat.QR_CODE, 1, 1, hints);

            int qrSize = matrix.getWidth();
            int[] pixels = new int[qrSize * qrSize];
            for (int y = 0; y < qrSize; y++)
                for (int x = 0; x < qrSize; x++)
                    pixels[y * qrSize + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;

            Bitmap qrBmp = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.RGB_565);
            qrBmp.setPixels(pixels, 0, qrSize, 0, 0, qrSize, qrSize);

            // moduleSize is treated as a target total width and divided by the module count,
            // rounding down to at least 1. For example, 27 modules and 200 give 7 px per module,
            // so the code is 189 px wide.
            int module  = Math.max(1, moduleSize / qrSize);
            int qrPx    = module * qrSize;
            ensureHeight(cursorY + qrPx + 200);
            // As with barcodes, a left value of 0 centres on the paper width.
            if (left == 0) left = (paperWidth - qrPx) / 2;
            Rect src = new Rect(0, 0, qrSize, qrSize);
            Rect dst = new Rect(left, cursorY, left + qrPx, cursorY + qrPx);
            Paint p = new Paint();
            p.setFilterBitmap(false);
            p.setAntiAlias(false);
            p.setDither(false);
            canvas.drawBitmap(qrBmp, src, dst, p);

            cursorY += qrPx + 10;
            qrBmp.recycle();
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    // =======================================================
    // TEXTO ALINHADO À DIREITA
    // =======================================================
    public void drawTextRight(String text, float rightEdge) {
        drawTextRightAt(text, rightEdge, cursorY);
    }

    // =======================================================
    // TEXTO ALINHADO À DIREITA EM POSIÇÃO ABSOLUTA
    // topo do texto = y   (cursorY não é alterado)
    // =======================================================
    public void drawTextRightAt(String text, float rightEdge, int y) {
        if (text == null || text.isEmpty()) return;

        float width = currentPaint.measureText(text);
        // The text ends exactly at rightEdge, so its start moves left as the text gets wider.
        float x = rightEdge - width;

        // usa baseline correta
        float baselineY = y + getBaselineOffset();

        canvas.drawText(text, x, baselineY, currentPaint);
    }

    // =======================================================
    // TEXTO SIMPLES
    // =======================================================
    public void drawText(String text) {
        drawTextAt(text, 0);
    }

    // =======================================================
    // TEXTO EM POSIÇÃO X ESPECÍFICA
    // =======================================================
    public void drawTextAt(String text, int x) {
        if (text == null) return;
        int drawX = (x == 0) ? marginLeft : x;

        // usa baseline correta
        float baselineY = cursorY + getBaselineOffset();

        canvas.drawText(text, drawX, baselineY, currentPaint);
    }

    /**
     * Takes raw baseline coordinates, skips ensureHeight and leaves the cursor alone.
     */
    public void drawTextXY(String text, float x, float y) {
        if (text == null || text.isEmpty()) return;
        canvas.drawText(text, x, y, currentPaint);
    }



    public void addSpacing(int spacing) {
        cursorY += spacing ;
        ensureHeight(cursorY + 200);
    }


    /**
     * Only the left, top and width of the rectangle are used; text may run past its bottom. The
     * cursor is not moved.
     */
    public void drawTextInRect(String text, RectF rect) {
        if (text == null || text.isEmpty()) return;

        TextPaint textPaint = new TextPaint(currentPaint);
        StaticLayout layout = new StaticLayout(
                text,
                textPaint,
                (int) (rect.width()),
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0f,
                false
        );

        ensureHeight((int) rect.top + layout.getHeight() + 200);
        canvas.save();
        canvas.translate(rect.left, rect.top);
        layout.draw(canvas);
        canvas.restore();
    }

    /** Distância do topo do texto até a baseline com a fonte atual. */
    public float getTextAscent() {
        return -currentPaint.getFontMetrics().ascent;
    }

    public int getLineHeight() {
        Paint.FontMetrics fm = currentPaint.getFontMetrics();
        // The ascent plus the descent, truncated, plus 2 px of spacing between lines.
        return (int) (-fm.ascent + fm.descent) + 2;
    }


    public void newLine() {
        cursorY += getLineHeight();
        ensureHeight(cursorY + 200);
    }
}
