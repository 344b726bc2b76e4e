package app.sync;

/**
 * A button of the layout (a SettingsButtons row joined with its Contexts label).
 */
public class ButtonConfig {
    private final int idSettingButton;
    private final String label;
    private final String color;
    private final String function;
    private final String textColor;
    private final int index;
    private final int idContext;
    private final String contextLabel;
    private final String key;
    private final String icon;
    private final String image;

    public ButtonConfig(int idSettingButton, String label, String color, String function, String textColor, int index, int idContext, String contextLabel, String key, String icon, String image) {
        this.idSettingButton = idSettingButton;
        this.label = label;
        this.color = color;
        this.function = function;
        this.textColor = textColor;
        this.index = index;
        this.idContext = idContext;
        this.contextLabel = contextLabel;
        this.key = key;
        this.icon = icon;
        this.image = image;
    }

    /** The button's text (Label). */
    public String getText() {
        return label;
    }

    /** The background colour (Color). */
    public String getBackgroundColor() {
        return color;
    }

    /** The commands the button runs, separated by ';' (Function). */
    public String getCommands() {
        return function;
    }

    public String getTextColor() {
        return textColor;
    }

    /** The button's number in its window or dialog, which is also the number of its layout style (Index). */
    public int getStyleId() {
        return index;
    }

    /** The window or dialog the button belongs to, e.g. "MainWindow" (ContextLabel). */
    public String getWindow() {
        return contextLabel;
    }

    /** The name of the key that presses the button (Key). */
    public String getShortcut() {
        return key;
    }

    public String getIcon() {
        return icon;
    }

    public String getImage() {
        return image;
    }
}
