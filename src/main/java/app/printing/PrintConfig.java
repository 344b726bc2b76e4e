/*
 * Holds mutable print settings that a caller fills through setters and BitmapRenderer reads. The
 * renderer reads the source type to pick a renderer and the crop amount, and it reads margin,
 * height, width and density to size the canvas. Fields not set keep Java defaults: 0, false or
 * null. The exceptions are density, which starts at 100, and caption, which starts empty.
 */
package app.printing;

import app.receipt.ClosingReport;
import app.receipt.DocumentPrintData;
import app.receipt.OrderPrintData;
import app.receipt.SectionFooter;
import app.receipt.SupplyReport;

public class PrintConfig {
	private boolean enabled;
	/**
	 * All three default to 0 and are passed straight to the ReceiptCanvas constructor without
	 * checks.
	 */
	private int margin, height, width;
	/**
	 * The default of 100 applies until setDensity is called. Values are stored without any range
	 * check.
	 */
	private int density = 100;
	/**
	 * text starts null, unlike caption, which starts empty.
	 */
	private String text, caption = "";
	private byte[] data;
	/**
	 * source stays null until setSource is called. BitmapRenderer uses it both to choose a
	 * renderer and to decide the crop amount.
	 */
	private DocumentType source;
	private ClosingReport leadAlignment, alignment;
	private SupplyReport background, foreground;
	private OrderPrintData canvasPreset;
	private SectionFooter filter;
	private DocumentPrintData palette;

	public void setFilter(SectionFooter filter) {
		this.filter = filter;
	}

	public void setBackground(SupplyReport background) {
		this.background = background;
	}

	public void setForeground(SupplyReport foreground) {
		this.foreground = foreground;
	}

	public void setCanvasPreset(OrderPrintData canvasPreset) {
		this.canvasPreset = canvasPreset;
	}

	public ClosingReport getAlignment() {
		return alignment;
	}

	public String getText() {
		return text;
	}

	public DocumentPrintData getPalette() {
		return palette;
	}

	public int getDensity() {
		return density;
	}

	public DocumentType getSource() {
		return source;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller are visible through this
	 * config.
	 */
	public byte[] getData() {
		return data;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public ClosingReport getLeadAlignment() {
		return leadAlignment;
	}

	public int getMargin() {
		return margin;
	}

	public SectionFooter getFilter() {
		return filter;
	}

	public SupplyReport getBackground() {
		return background;
	}

	public SupplyReport getForeground() {
		return foreground;
	}

	public OrderPrintData getCanvasPreset() {
		return canvasPreset;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setAlignment(ClosingReport alignment) {
		this.alignment = alignment;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setPalette(DocumentPrintData palette) {
		this.palette = palette;
	}

        public void setDensity(int density) {
                this.density = density;
        }

	public void setSource(DocumentType source) {
		this.source = source;
	}

	/**
	 * The array is kept by reference, not copied.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setLeadAlignment(ClosingReport leadAlignment) {
		this.leadAlignment = leadAlignment;
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}
}
