/*
 * Holds two strings set once by the constructor; no setter changes them.
 */
package app.sync;

public class StringPair {
    private String first;
    private String second;

    public StringPair (String s1, String s2)
    {
        this.first = s1;
        this.second = s2;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst()
    {
        return first;
    }
}
