/*
 * Parses receipt markup text into one ParsedLine per input line, where each line is either a
 * barcode, a QR code, or a run of styled text spans. parse normalises line breaks and enclosing
 * quotes, splits the text into lines and hands each line to parseLine. parseLine first looks for a
 * barcode tag, then a QR code tag, and otherwise scans character by character. As it scans, it
 * tracks the current alignment, bold, italic, underline and font state. Each time that state
 * changes, flushSpan turns the text gathered so far into a span that carries the state in force
 * before the change.
 */
package app.printing;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarkupParser {
        public enum Alignment { LEFT, CENTER, RIGHT }

        /**
         * TextSpan fields default to plain, left-aligned text in the normal font, and flushSpan
         * always overwrites them.
         */
        public static class TextSpan {
                public String text = "";
                public Alignment alignment = Alignment.LEFT;
                public boolean bold, italic, underline;
                public ReceiptCanvas.FontStyle font = ReceiptCanvas.FontStyle.Font;
        }

        /**
         * A line is a barcode, a QR code or text, never more than one. data is filled only for
         * barcodes and QR codes, and spans only for text. For a QR code, barcodeHeight holds the
         * size attribute and barcodeType stays null.
         */
        public static class ParsedLine {
                public boolean isBarcode;
                public boolean isQrcode;
                public String data;
                public String barcodeType;
                public int barcodeHeight;
                public List<TextSpan> spans = new ArrayList<>();
        }

        /**
         * Group 1 captures the raw attribute text inside the opening tag and group 2 the content,
         * matched lazily up to the first closing tag. Matching ignores case.
         */
        private static final Pattern barcodePattern = Pattern.compile("<barcode([^>]*)>(.*?)</barcode>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        private static final Pattern qrcodePattern = Pattern.compile("<qrcode([^>]*)>(.*?)</qrcode>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        /**
         * Only single-quoted values match, so an attribute written with double quotes is not found
         * and the caller's default is used.
         */
        private static final Pattern attributePattern = Pattern.compile("(\\w+)\\s*=\\s*'([^']*)'", Pattern.CASE_INSENSITIVE);

	/**
	 * Maps "small" and "tiny" to FontMini, "big" to FontTitles, and "huge" or any value starting
	 * with "big-" to FontMegaTitles. For example, "big-2" gives FontMegaTitles. Null and anything
	 * else give the normal Font. Surrounding spaces and case are ignored.
	 */
	private static ReceiptCanvas.FontStyle fontFromSize(String size) {
		if (size == null) return ReceiptCanvas.FontStyle.Font;
		String clean = size.trim().toLowerCase();
		if (clean.equals("small") || clean.equals("tiny")) {
			return ReceiptCanvas.FontStyle.FontMini;
		}
		if (clean.equals("big")) {
			return ReceiptCanvas.FontStyle.FontTitles;
		}
		if (clean.startsWith("big-") || clean.equals("huge")) {
			return ReceiptCanvas.FontStyle.FontMegaTitles;
		}
		return ReceiptCanvas.FontStyle.Font;
	}

	/**
	 * This is plain int multiplication, so inputs above Integer.MAX_VALUE / 8 overflow.
	 */
	public static int bytesToBits(int b) {
		return b * 8;
	}

        public static List<ParsedLine> parse(String text) {
                List<ParsedLine> result = new ArrayList<>();
                // Only null or empty input gives an empty list. Whitespace-only input is trimmed
                // to "" and becomes one line with no spans.
                if (text == null || text.isEmpty()) return result;

                // Normalize line breaks
                text = text.replace("\r\n", "\n");
                // The order matters: real CRLF pairs become LF first, then the literal
                // two-character escapes are handled. A literal backslash-r becomes a space and a
                // literal backslash-n becomes a newline. The br replacements are case-sensitive,
                // so "<BR>" stays in the text as literal characters.
                text = text.replace("\\r", " ");
                text = text.replace("\\n", "\n");
                text = text.replace("<br/>", "\n");
                text = text.replace("<br>", "\n");

                // Strip surrounding whitespace and one pair of enclosing quotes
                String trimmed = text.trim();
                // Exactly one pair of quotes is removed, and only when both the first and last
                // characters are quotes.
                if (trimmed.length() >= 2 && trimmed.charAt(0) == '"' && trimmed.charAt(trimmed.length()-1) == '"') {
                        trimmed = trimmed.substring(1, trimmed.length()-1);
                }
                // Remove trailing newline if present
                if (trimmed.endsWith("\n")) {
                        // trim has already removed outer newlines, so this matters mainly after
                        // quote stripping. For example, "\"a\n\"" becomes "a\n" and then "a".
                        trimmed = trimmed.substring(0, trimmed.length()-1);
                }

                // The -1 limit keeps empty strings, so "a\n\nb" yields three ParsedLines and the
                // middle one has no spans.
                String[] lines = trimmed.split("\n", -1);
                for (String line : lines) {
                        result.add(parseLine(line));
                }

                return result;
        }


	private static void flushSpan(ParsedLine pl, StringBuilder tmp, Alignment align,
		boolean bold, boolean italic, boolean underline, ReceiptCanvas.FontStyle font) {
		// An empty buffer adds nothing, so tags that follow each other directly create no empty
		// spans.
		if (tmp.length() == 0) return;

		TextSpan span = new TextSpan();
		span.alignment = align;
		span.text = tmp.toString();
		span.bold = bold;
		span.italic = italic;
		span.underline = underline;
		span.font = font;

		pl.spans.add(span);
		tmp.setLength(0);
	}

        /**
         * Keys are compared without case and the first match wins. For example, " type='EAN13'
         * height='5'" with key "height" gives "5".
         */
        private static String attributeValue(String attrs, String key, String defaultValue) {
                if (attrs == null) return defaultValue;
                Matcher m = attributePattern.matcher(attrs);
                while (m.find()) {
                        if (m.group(1).equalsIgnoreCase(key)) return m.group(2);
                }
                return defaultValue;
        }

        private static int attributeInt(String attrs, String key, int defaultValue) {
                try {
                        // A missing key falls back to the default turned into a string and parsed
                        // back. A non-numeric value such as height='abc' throws and also returns
                        // the default.
                        return Integer.parseInt(attributeValue(attrs, key, String.valueOf(defaultValue)).trim());
                } catch (NumberFormatException e) {
                        return defaultValue;
                }
        }

        private static ParsedLine parseLine(String line) {
                ParsedLine pl = new ParsedLine();
                // Parse barcode markup first
                Matcher m = barcodePattern.matcher(line);
                // Barcodes are checked before QR codes, so a line holding both tags becomes a
                // barcode. Any text outside the matched tag on that line is dropped.
                if (m.find()) {
                        pl.isBarcode = true;
                        pl.data = m.group(2).trim();
                        pl.barcodeType = attributeValue(m.group(1), "type", "128");
                        pl.barcodeHeight = attributeInt(m.group(1), "height", 10);
                        return pl;
                }
                Matcher qm = qrcodePattern.matcher(line);
                if (qm.find()) {
                        pl.isQrcode = true;
                        pl.data = qm.group(2).trim();
                        pl.barcodeHeight = attributeInt(qm.group(1), "size", 20);
                        return pl;
                }
                // Default alignment and text
                int i = 0;
                Alignment currAlign = Alignment.LEFT;
                boolean bold = false, italic = false, underline = false;
                ReceiptCanvas.FontStyle currFont = ReceiptCanvas.FontStyle.Font;
                StringBuilder tmp = new StringBuilder();

                while (i < line.length()) {
                        // Alignment markers are matched in upper case, so "[c]" works like "[C]".
                        // The alignment stays in force until the next marker. For example,
                        // "[C]Total[R]5" gives "Total" centred and "5" right-aligned.
                        if (i + 3 <= line.length()) {
                                String tag = line.substring(i, i + 3).toUpperCase();
                                Alignment newAlign = null;
                                if (tag.equals("[L]")) newAlign = Alignment.LEFT;
                                else if (tag.equals("[C]")) newAlign = Alignment.CENTER;
                                else if (tag.equals("[R]")) newAlign = Alignment.RIGHT;
                                if (newAlign != null) {
                                        // Flushing before the state changes makes the buffered
                                        // text keep the state it was written in. The same applies
                                        // to every tag branch below.
                                        flushSpan(pl, tmp, currAlign, bold, italic, underline, currFont);
                                        currAlign = newAlign;
                                        i += 3;
                                        continue;
                                }
                        }
                        if (line.charAt(i) == '<') {
                                int close = line.indexOf('>', i);
                                // indexOf returns -1 when no '>' follows, and then the '<' is kept
                                // as a literal character.
                                if (close > i) {
                                        String tag = line.substring(i+1, close).trim();
                                        String tagLower = tag.toLowerCase();
                                        boolean handled = false;
			// The style flags are booleans, not counters, so "<b><b>x</b>y" leaves "y" not bold.
			if (tagLower.equals("b") || tagLower.equals("strong")) { flushSpan(pl, tmp, currAlign, bold, italic, underline, currFont); bold = true; handled = true; }
                                        else if (tagLower.equals("/b") || tagLower.equals("/strong")) { flushSpan(pl, tmp, currAlign, bold, italic, underline, currFont); bold = false; handled = true; }
                                        else if (tagLower.equals("i") || tagLower.equals("em")) { flushSpan(pl, tmp, currAlign, bold, italic, underline, currFont); italic = true; handled = true; }
                                        else if (tagLower.equals("/i") || tagLower.equals("/em")) { flushSpan(pl, tmp, currAlign, bold, italic, underline, currFont); italic = false; handled = true; }
			else if (tagLower.equals("u")) { flushSpan(pl, tmp, currAlign, bold, italic, underline, currFont); underline = true; handled = true; }
			else if (tagLower.equals("/u")) { flushSpan(pl, tmp, currAlign, bold, italic, underline, currFont); underline = false; handled = true; }
			else if (tagLower.startsWith("font")) { flushSpan(pl, tmp, currAlign, bold, italic, underline, currFont); currFont = fontFromSize(attributeValue(tag, "size", "normal")); handled = true; }
			else if (tagLower.equals("/font")) { flushSpan(pl, tmp, currAlign, bold, italic, underline, currFont); currFont = ReceiptCanvas.FontStyle.Font; handled = true; }
                                        // For an unrecognised tag such as "<x>", only the '<' is
                                        // appended here, and the rest of the tag is then copied
                                        // character by character as plain text.
                                        if (handled) {
                                                i = close + 1;
                                                continue;
                                        }
                                }
                        }
                        tmp.append(line.charAt(i));
                        i++;
                }
                // This final flush emits the text that follows the last tag or marker.
                flushSpan(pl, tmp, currAlign, bold, italic, underline, currFont);
                return pl;

	}
}
