/*
 * Value holder for one text element on a printed label, with its position, box size, text and
 * font. The fields are public and mutable, and the getters only return them.
 */
package app.sync;

public class PrintLabel
{
    public int x;
    public int y;
    public int width;
    public int height;
    public String text;
    public String fontName;
    public int fontSize;

    /**
     * Nothing is converted or checked; the values are stored as given.
     */
    public PrintLabel(int x, int y, int width, int height, String text, String fontName, int fontSize)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.text = text;
        this.fontName = fontName;
        this.fontSize = fontSize;
    }

    public String getText()
    {
        return text;
    }

    public String getFontName()
    {
        return fontName;
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getX()
    {
        return x;
    }

    public int getFontSize()
    {
        return fontSize;
    }

    public int getY()
    {
        return y;
    }
}
