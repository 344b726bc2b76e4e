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
}
