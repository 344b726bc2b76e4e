/*
 * Plain mutable holder for a set of named double values and a visibility flag, with no
 * computation, validation or links to other types. Values go in through setters and come out
 * through getters unchanged; unset doubles read 0.0 and the flag reads false.
 */
package app.dalraro;

public class Metrics {

    /**
     * Setters accept any double, including NaN, infinities and negatives, and store it as given.
     */
    private double alpha;
    private double bias;
    /**
     * centerX, endX, height, marginBottom, maxX, maxY, opacity, rotation, skewY, startY and width
     * have getters but nothing in this class assigns them, so they hold 0.0.
     */
    private double centerX;
    private double centerY;
    private double endX;
    private double endY;
    private double gain;
    private double height;
    private double marginBottom;
    private double marginLeft;
    private double marginRight;
    private double marginTop;
    private double maxX;
    private double maxY;
    /**
     * No rule ties a minimum to a maximum: setMinX(10) leaves getMaxX at 0.0, so a minimum above
     * the maximum is possible and nothing here rejects it.
     */
    private double minX;
    private double minY;
    private double offsetX;
    private double offsetY;
    private double opacity;
    private double padding;
    private double rotation;
    /**
     * Scale factors start at 0.0 rather than 1.0: code that multiplies a length of 50 by getScaleX
     * before setScaleX has run gets 0.0, not 50.
     */
    private double scaleX;
    private double scaleY;
    private double skewX;
    private double skewY;
    private double spacing;
    private double startX;
    private double startY;
    private double threshold;
    private double tolerance;
    private double weight;
    private double width;
    /**
     * False until setVisible(true) is called.
     */
    private boolean visible;

    public double getScaleY() { return this.scaleY; }
    public double getEndY() { return this.endY; }
    public double getCenterY() { return this.centerY; }
    public double getHeight() { return this.height; }
    public double getCenterX() { return this.centerX; }
    public double getOffsetY() { return this.offsetY; }

    /**
     * The class has no synchronization, so an instance shared between threads needs outside
     * coordination for its fields to be seen consistently.
     */
    public void setVisible(boolean z) { this.visible = z; }
    public void setAlpha(double d) { this.alpha = d; }

    public void setMinX(double d) { this.minX = d; }
    public void setTolerance(double d) { this.tolerance = d; }
    public void setMarginTop(double d) { this.marginTop = d; }
    public void setSpacing(double d) { this.spacing = d; }
    public void setMarginLeft(double d) { this.marginLeft = d; }
    public void setScaleX(double d) { this.scaleX = d; }
    public void setStartX(double d) { this.startX = d; }
    public void setSkewX(double d) { this.skewX = d; }
    public void setGain(double d) { this.gain = d; }
    public void setMarginRight(double d) { this.marginRight = d; }
    public void setPadding(double d) { this.padding = d; }
    public void setWeight(double d) { this.weight = d; }
    public void setThreshold(double d) { this.threshold = d; }
    public void setBias(double d) { this.bias = d; }
    public void setMinY(double d) { this.minY = d; }
    public void setOffsetX(double d) { this.offsetX = d; }
    public void setScaleY(double d) { this.scaleY = d; }
    public void setEndY(double d) { this.endY = d; }

    public double getAlpha() { return this.alpha; }

    public void setCenterY(double d) { this.centerY = d; }
    public double getMinX() { return this.minX; }
    public void setOffsetY(double d) { this.offsetY = d; }
    public double getMaxY() { return this.maxY; }
    public double getTolerance() { return this.tolerance; }
    public double getMarginTop() { return this.marginTop; }
    public double getSpacing() { return this.spacing; }
    public double getMarginLeft() { return this.marginLeft; }
    public double getScaleX() { return this.scaleX; }
    public double getStartX() { return this.startX; }
    public double getMarginBottom() { return this.marginBottom; }
    public double getSkewX() { return this.skewX; }
    public double getSkewY() { return this.skewY; }
    public double getRotation() { return this.rotation; }
    public double getWidth() { return this.width; }
    public double getGain() { return this.gain; }
    public double getMarginRight() { return this.marginRight; }
    public double getPadding() { return this.padding; }
    public double getWeight() { return this.weight; }
    public double getThreshold() { return this.threshold; }
    public double getBias() { return this.bias; }
    public double getMinY() { return this.minY; }
    public double getMaxX() { return this.maxX; }
    public double getStartY() { return this.startY; }
    public double getEndX() { return this.endX; }
    public double getOpacity() { return this.opacity; }
    public double getOffsetX() { return this.offsetX; }
    public boolean isVisible() { return this.visible; }
}
