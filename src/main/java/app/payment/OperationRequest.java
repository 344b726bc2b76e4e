/*
 * Pairs a numeric code with display text, and can also carry either a PinpadLists callback or a
 * BitmapPair of events. Each constructor sets at most one of those two extras and leaves the other
 * null.
 */
package app.payment;

import app.pinpad.callbacks.BitmapPair;
import app.pinpad.callbacks.PinpadLists;

public class OperationRequest {

    /**
     * Boxed, but every constructor assigns it from an int, so getCode never returns null.
     */
    private Integer code;
    private String text;
    private PinpadLists callback = null;
    private BitmapPair events = null;

    public OperationRequest(int code, String text)
    {
        this.code = code;
        this.text = text;
    }

    public String getText() { return text; }

    public Integer getCode() { return code; }

    /**
     * Null unless the request was built with the PinpadLists constructor.
     */
    public PinpadLists getCallback() {
        return callback;
    }

    /***
     * Constructor for treating a list callback
     */
    public OperationRequest(int code, String textToDisplay, PinpadLists callback) {
        this.code = code;
        this.text = textToDisplay;
        this.callback = callback;
    }

    public OperationRequest(int code, String textToDisplay, BitmapPair events) {
        this.code = code;
        this.text = textToDisplay;
        this.events = events;
    }
}
