package app.sync;

/**
 * One icon of an icon font: its name and the glyph text that draws it.
 */
public class FontIcon {
    private final String name;
    private final String glyph;

    public FontIcon(String name, String glyph) {
        this.name = name;
        this.glyph = glyph;
    }

    public String getName() {
        return name;
    }

    public String getGlyph() {
        return glyph;
    }
}
