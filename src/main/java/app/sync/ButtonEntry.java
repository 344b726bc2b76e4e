package app.sync;

import android.widget.ImageButton;

/**
 * An image button of a dialog with the colours and border width it was drawn with, so that it can
 * be drawn again unselected when another button is selected.
 */
public class ButtonEntry {
    private final ImageButton button;
    private final String backgroundColor;
    private final String borderColor;
    private final int borderWidth;

    public ButtonEntry(ImageButton button, String backgroundColor, String borderColor, int borderWidth) {
        this.button = button;
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
    }

    public ImageButton getButton() {
        return button;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }
}
