/*
 * Checks how MarkupParser.parse turns receipt markup into ParsedLine records. Alignment and style
 * tags split one line into spans, and line breaks start new lines. Barcode and qrcode tags give
 * lines that carry their data, type and size, with defaults where an attribute is missing or not a
 * number.
 */
package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MarkupParserTest {

    @Test
    public void alignmentAndStylesSplitALineIntoSpans() {
        List<MarkupParser.ParsedLine> lines =
                MarkupParser.parse("\"[C]<b>TOTAL</b>[R]<font size='big'>9,90</font>\\nnext<br>3rd\"");

        assertEquals(3, lines.size());
        List<MarkupParser.TextSpan> spans = lines.get(0).spans;
        assertEquals(2, spans.size());
        assertEquals("TOTAL", spans.get(0).text);
        assertEquals(MarkupParser.Alignment.CENTER, spans.get(0).alignment);
        assertTrue(spans.get(0).bold);
        assertEquals("9,90", spans.get(1).text);
        assertEquals(MarkupParser.Alignment.RIGHT, spans.get(1).alignment);
        assertFalse(spans.get(1).bold);
        // size='big' maps to the FontTitles style. Bold is false here because </b> closed before
        // the [R] span began.
        assertEquals(ReceiptCanvas.FontStyle.FontTitles, spans.get(1).font);
        assertEquals("next", lines.get(1).spans.get(0).text);
        // Alignment does not carry across a line break, so the second line falls back to LEFT.
        assertEquals(MarkupParser.Alignment.LEFT, lines.get(1).spans.get(0).alignment);
        assertEquals("3rd", lines.get(2).spans.get(0).text);
    }

    @Test
    public void barcodeAndQrcodeTakeTheirAttributesOrDefaults() {
        List<MarkupParser.ParsedLine> lines = MarkupParser.parse(
                "<barcode type='EAN13' height='x'> 7891234567895 </barcode>\n<qrcode size='8'>https://q</qrcode>\n<qrcode>a</qrcode>");

        assertTrue(lines.get(0).isBarcode);
        assertEquals("7891234567895", lines.get(0).data);
        assertEquals("EAN13", lines.get(0).barcodeType);
        // height='x' is not a number, so the barcode keeps a height of 10. Its data is trimmed of
        // the spaces around it.
        assertEquals(10, lines.get(0).barcodeHeight);
        assertTrue(lines.get(1).isQrcode);
        assertEquals("https://q", lines.get(1).data);
        // A qrcode's size attribute is read into barcodeHeight. The third line has no size and
        // gets 20.
        assertEquals(8, lines.get(1).barcodeHeight);
        assertEquals(20, lines.get(2).barcodeHeight);
    }
}
