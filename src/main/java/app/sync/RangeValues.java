/*
 * Holds a low and a high bound as public doubles, with no check that low is at most high.
 */
package app.sync;

public class RangeValues {
    public double low;
    public double high;
}
