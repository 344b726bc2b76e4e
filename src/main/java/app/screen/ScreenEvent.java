/*
 * Chooses between the welcome and exit message on the default screen.
 */
package app.screen;

public enum ScreenEvent {
    WELCOME(0),
    EXIT(1);

    private final int code;

    ScreenEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
