/*
 * Mutable holder of string, int and boolean attributes, with one setter and one getter per field
 * and no logic between them. There is no explicit constructor, so a new instance starts with every
 * String null, every int 0 and enabled false until the caller sets values. Nothing validates or
 * normalizes input, so negative numbers, empty strings and nulls pass straight through to the
 * getters.
 */
package app.sync;

public class OrderExtras {
    /**
     * Java's default of false applies, so isEnabled() answers false on a new instance until
     * setEnabled(true) is called.
     */
    private boolean enabled;
    private String label;
    private String keyName;
    private String route;
    private String path;
    /**
     * level and depth are stored separately; setting one leaves the other unchanged, and neither
     * is bounded.
     */
    private int level;
    private int depth;
    private String note;
    private String hint;
    private int count;
    private String text;
    private String title;
    private String subtitle;
    private int position;
    private String prefix;
    private String suffix;
    private String format;
    /**
     * width, count and position accept any int, including negatives, and no check ties them to the
     * string fields.
     */
    private int width;
    private String color;
    private String fontName;
    private String icon;
    private String tooltip;

    //region Setters
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLabel(String label) {
        // Stores the reference as given; passing null clears the label, and getLabel then returns
        // null.
        this.label = label;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
    //endregion

    //region Getters
    public String getRoute() {
        // Returns null until setRoute has been called, since route has no other initializer.
        return route;
    }

    public String getPath() {
        return path;
    }

    public int getLevel() {
        return level;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLabel() {
        return label;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getNote() {
        return note;
    }

    public String getHint() {
        return hint;
    }

    public int getCount() {
        return count;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getPosition() {
        return position;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public String getColor() {
        return color;
    }

    public String getFontName() {
        return fontName;
    }

    public String getIcon() {
        return icon;
    }

    public String getTooltip() {
        return tooltip;
    }
    //endregion

    //region Code Methods
    public void setRoute(String route) {
        // The setters for route, path, level and depth in this region work like the earlier ones:
        // a bare assignment with no effect on any other field.
        this.route = route;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }
    //endregion
}
