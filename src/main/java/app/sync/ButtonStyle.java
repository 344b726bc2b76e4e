package app.sync;

/**
 * The style of a layout button position (a SettingsLayoutButtons row).
 */
public class ButtonStyle {
    private final int idSettingLayoutButton;
    private final int width;
    private final int height;
    private final String textColor;
    private final int border;
    private final String borderColor;
    private final int fontSize;
    private final int index;
    private final String iconPosition;
    private final int iconSize;
    private final String textPosition;
    private final int round;

    public ButtonStyle(int idSettingLayoutButton, int width, int height, String textColor, int border, String borderColor, int fontSize, int index, String iconPosition, int iconSize, String textPosition, int round) {
        this.idSettingLayoutButton = idSettingLayoutButton;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        this.border = border;
        this.borderColor = borderColor;
        this.fontSize = fontSize;
        this.index = index;
        this.iconPosition = iconPosition;
        this.iconSize = iconSize;
        this.textPosition = textPosition;
        this.round = round;
    }

    /** The style's number, which buttons refer to by their own number (Index). */
    public int getId() {
        return index;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getTextColor() {
        return textColor;
    }

    /** The border width (Border). */
    public int getBorderSize() {
        return border;
    }

    public String getBorderColor() {
        return borderColor;
    }

    /** The text size (FontSize). */
    public int getTextSize() {
        return fontSize;
    }

    /** The icon's offset as "left,top" (IconPosition). */
    public String getIconPadding() {
        return iconPosition;
    }

    public int getIconSize() {
        return iconSize;
    }

    /** The text's offset as "left,top" (TextPosition). */
    public String getTextPadding() {
        return textPosition;
    }

    /** The corner radius (Round). */
    public int getCornerRadius() {
        return round;
    }
}
