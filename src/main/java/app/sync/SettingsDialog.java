package app.sync;

/**
 * A dialog of the layout (a SettingsDialogs row joined with its Contexts label): its header, size,
 * mode, function, font size, text, close timer and art.
 */
public class SettingsDialog {
    private final int idSettingDialog;
    private final String headerText;
    private final int idContext;
    private final String contextLabel;
    private final int width;
    private final int height;
    private final int mode;
    private final String function;
    private final int fontSize;
    private final String text;
    private final int closeTimer;
    private final String icon;
    private final String image;

    public SettingsDialog(int idSettingDialog, String headerText, int idContext, String contextLabel, int width, int height, int mode, String function, int fontSize, String text, int closeTimer, String icon, String image) {
        this.idSettingDialog = idSettingDialog;
        this.headerText = headerText;
        this.idContext = idContext;
        this.contextLabel = contextLabel;
        this.width = width;
        this.height = height;
        this.mode = mode;
        this.function = function;
        this.fontSize = fontSize;
        this.text = text;
        this.closeTimer = closeTimer;
        this.icon = icon;
        this.image = image;
    }

    public String getContextLabel() {
        return contextLabel;
    }

    public String getHeaderText() {
        return headerText;
    }

    /** The icon-font glyph name shown in the dialog (Icon). */
    public String getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    /** The name of the custom image shown in the dialog (Image). */
    public String getImage() {
        return image;
    }

    /** The commands the dialog runs, separated by ';' (Function). */
    public String getCommands() {
        return function;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getCloseTimer() {
        return closeTimer;
    }
}
