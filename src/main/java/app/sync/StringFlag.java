/*
 * An immutable pair of text and enabled flag.
 */
package app.sync;

public class StringFlag {
    private String text;
    private boolean enabled;

    public StringFlag(String text, boolean enabled) {
        this.text = text;
        this.enabled = enabled;
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
