/*
 * Holds the screen layout settings: the dialog look, the look of product and order buttons, and a
 * list of ButtonStyle rows for individual button positions. It is built either empty or all at
 * once by the long constructor, and after that it has only getters. Its contents can therefore
 * change only through the list that getButtons hands out.
 */
package app.sync;

import java.util.ArrayList;

public class LayoutSettings {

    private int idSettingLayout;
    private int mode;
    private int dialogBorder;
    private String dialogHeaderColor;
    private String dialogColor;
    private int dialogFontSize;
    private int dialogHeaderFontSize;
    private int dialogCloseTimer;
    /**
     * Product and order buttons each have the same group of settings: mode, width, height, border,
     * border colour, text colour, font size, colour, overlay colour and round. They are read
     * through matching getButtonProductXxx and getButtonOrderXxx getters.
     */
    private int buttonProductMode;
    private int buttonProductWidth;
    private int buttonProductHeight;
    private int buttonProductBorder;
    private String buttonProductBorderColor;
    private String buttonProductTextColor;
    private int buttonProductFontSize;
    private String buttonProductColor;
    private String buttonProductOverlayColor;
    private int buttonOrderMode;
    private int buttonOrderWidth;
    private int buttonOrderHeight;
    private int buttonOrderBorder;
    private String buttonOrderBorderColor;
    private String buttonOrderTextColor;
    private int buttonOrderFontSize;
    private String buttonOrderColor;
    private String buttonOrderOverlayColor;
    /**
     * The two round values come last in the constructor's parameter list, after
     * buttonOrderOverlayColor and not beside the other product and order settings, so positional
     * arguments must follow that order.
     */
    private int buttonProductRound;
    private int buttonOrderRound;

    /**
     * The list is not keyed, so finding the style for a button means scanning for a matching
     * getId(); nothing here stops two styles from sharing an Index.
     */
    private ArrayList<ButtonStyle> buttons;

    /**
     * The empty constructor creates the list, so an empty layout gives an empty button list rather
     * than null; every other field stays 0 or null.
     */
    public LayoutSettings() {
        buttons = new ArrayList<>();
    }

    public int getButtonOrderRound() { return buttonOrderRound; }
    public int getMode() {
        return mode;
    }

    public int getButtonOrderBorder() {
        return buttonOrderBorder;
    }

    public String getButtonOrderBorderColor() {
        return buttonOrderBorderColor;
    }

    public String getButtonOrderColor() {
        return buttonOrderColor;
    }

    public int getButtonOrderFontSize() {
        return buttonOrderFontSize;
    }

    public int getButtonOrderHeight() {
        return buttonOrderHeight;
    }

    public int getButtonOrderMode() {
        return buttonOrderMode;
    }

    public String getButtonOrderOverlayColor() {
        return buttonOrderOverlayColor;
    }

    public int getButtonOrderWidth() {
        return buttonOrderWidth;
    }

    public String getButtonOrderTextColor() {
        return buttonOrderTextColor;
    }

    public int getButtonProductBorder() {
        return buttonProductBorder;
    }

    public String getButtonProductBorderColor() {
        return buttonProductBorderColor;
    }

    public String getButtonProductColor() {
        return buttonProductColor;
    }

    public int getButtonProductFontSize() {
        return buttonProductFontSize;
    }

    public int getButtonProductHeight() {
        return buttonProductHeight;
    }

    public int getButtonProductMode() {
        return buttonProductMode;
    }

    public String getButtonProductOverlayColor() {
        return buttonProductOverlayColor;
    }

    public int getButtonProductRound() {
        return buttonProductRound;
    }

    public String getButtonProductTextColor() {
        return buttonProductTextColor;
    }

    public int getButtonProductWidth() {
        return buttonProductWidth;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing styles through it changes
     * this layout for every later reader.
     */
    public ArrayList<ButtonStyle> getButtons() {
        return buttons;
    }

    public int getDialogBorder() {
        return dialogBorder;
    }

    public int getDialogCloseTimer() {
        return dialogCloseTimer;
    }

    public String getDialogColor() {
        return dialogColor;
    }

    public int getDialogFontSize() {
        return dialogFontSize;
    }

    public String getDialogHeaderColor() {
        return dialogHeaderColor;
    }

    public int getDialogHeaderFontSize() {
        return dialogHeaderFontSize;
    }

    /**
     * The list argument is kept by reference, not copied, so later changes to the caller's list
     * show here. A null list stays null, unlike with the empty constructor.
     */
    public LayoutSettings(int idSettingLayout, int mode, int dialogBorder, String dialogHeaderColor, String dialogColor, int dialogFontSize, int dialogHeaderFontSize, int dialogCloseTimer, int buttonProductMode, int buttonProductWidth, int buttonProductHeight, int buttonProductBorder, String buttonProductBorderColor, String buttonProductTextColor, int buttonProductFontSize, String buttonProductColor, String buttonProductOverlayColor, int buttonOrderMode, int buttonOrderWidth, int buttonOrderHeight, int buttonOrderBorder, String buttonOrderBorderColor, String buttonOrderTextColor, int buttonOrderFontSize, String buttonOrderColor, String buttonOrderOverlayColor, int buttonProductRound, int buttonOrderRound, ArrayList<ButtonStyle> buttons) {
        this.idSettingLayout = idSettingLayout;
        this.mode = mode;
        this.dialogBorder = dialogBorder;
        this.dialogHeaderColor = dialogHeaderColor;
        this.dialogColor = dialogColor;
        this.dialogFontSize = dialogFontSize;
        this.dialogHeaderFontSize = dialogHeaderFontSize;
        this.dialogCloseTimer = dialogCloseTimer;
        this.buttonProductMode = buttonProductMode;
        this.buttonProductWidth = buttonProductWidth;
        this.buttonProductHeight = buttonProductHeight;
        this.buttonProductBorder = buttonProductBorder;
        this.buttonProductBorderColor = buttonProductBorderColor;
        this.buttonProductTextColor = buttonProductTextColor;
        this.buttonProductFontSize = buttonProductFontSize;
        this.buttonProductColor = buttonProductColor;
        this.buttonProductOverlayColor = buttonProductOverlayColor;
        this.buttonOrderMode = buttonOrderMode;
        this.buttonOrderWidth = buttonOrderWidth;
        this.buttonOrderHeight = buttonOrderHeight;
        this.buttonOrderBorder = buttonOrderBorder;
        this.buttonOrderBorderColor = buttonOrderBorderColor;
        this.buttonOrderTextColor = buttonOrderTextColor;
        this.buttonOrderFontSize = buttonOrderFontSize;
        this.buttonOrderColor = buttonOrderColor;
        this.buttonOrderOverlayColor = buttonOrderOverlayColor;
        this.buttons = buttons;
        this.buttonProductRound = buttonProductRound;
        this.buttonOrderRound = buttonOrderRound;
    }
}
