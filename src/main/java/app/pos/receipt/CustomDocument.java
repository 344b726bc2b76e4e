package app.pos.receipt;

import app.printing.DocumentRenderer;
import app.printing.MarkupParser;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;

import com.google.zxing.BarcodeFormat;

/**
 * Renders the markup of {@link PrintConfig#getText()} (see {@link MarkupParser}) line by line: a
 * barcode (type 128 by default, or EAN13 or EAN8) across the content width, a QR code, or the
 * styled text spans of the line, each in its font and aligned left, centred or right. Barcode
 * heights and QR code sizes are in millimetres, 8 dots each.
 */
public class CustomDocument implements DocumentRenderer
{
    @Override
    public void render(ReceiptCanvas canvas, PrintConfig config)
    {
        for (MarkupParser.ParsedLine line : MarkupParser.parse(config.getText()))
        {
            if (line.isBarcode)
            {
                BarcodeFormat format = "EAN13".equalsIgnoreCase(line.barcodeType) ? BarcodeFormat.EAN_13
                        : "EAN8".equalsIgnoreCase(line.barcodeType) ? BarcodeFormat.EAN_8 : BarcodeFormat.CODE_128;
                canvas.drawBarcode(line.data, canvas.getContentWidth(), MarkupParser.bytesToBits(line.barcodeHeight), 0, format);
                continue;
            }
            if (line.isQrcode)
            {
                canvas.drawQrCode(line.data, MarkupParser.bytesToBits(line.barcodeHeight));
                continue;
            }
            // Left spans follow one another; the line is as high as its tallest font.
            int x = canvas.getLeftMargin();
            int height = canvas.getLineHeight();
            for (MarkupParser.TextSpan span : line.spans)
            {
                canvas.setFontStyle(span.font);
                canvas.setTextStyle(span.bold, span.italic, span.underline);
                int width = (int) canvas.measureWidth(span.text);
                if (span.alignment == MarkupParser.Alignment.RIGHT)
                {
                    canvas.drawTextRight(span.text, canvas.getRightEdge());
                }
                else
                {
                    if (span.alignment == MarkupParser.Alignment.CENTER)
                    {
                        x = canvas.getLeftMargin() + (canvas.getContentWidth() - width) / 2;
                    }
                    canvas.drawTextAt(span.text, x);
                    x += width;
                }
                height = Math.max(height, canvas.getLineHeight());
            }
            canvas.resetStyle();
            canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
            canvas.advanceY(height);
        }
    }
}
