/*
 * Holds three fixed int view ids, named for two buttons and a title.
 */
package app.resources2;

public final class ViewIds {
    public static final int primaryButtonId = 0x7f0a00b3;
    public static final int secondaryButtonId = 0x7f0a0188;
    public static final int titleViewId = 0x7f0a0216;
}
