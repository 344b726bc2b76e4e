/*
 * Holds four fixed integer resource identifiers as static constants that other code reads.
 */
package app.resources;

public final class ResourceIds {
    public static final int resIdOne = 2131820548;
    public static final int resIdThree = 2131820907;
    public static final int resIdTwo = 2131820919;

    public static final int resIdFour = 2131820920;
}
