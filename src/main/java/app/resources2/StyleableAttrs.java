/*
 * Holds int constants for modes and states and ordered int arrays of attribute resource ids; all
 * are fixed values with no behavior.
 */
package app.resources2;

public final class StyleableAttrs {
    /**
     * Mode values run from 0 to 2 and state values from 0 to 1; modeNone and stateNone share the
     * value 0, so the two sets cannot be told apart by value.
     */
    public static final int modeNone = 0;
    public static final int modeFirst = 1;
    public static final int modeSecond = 2;
    public static final int stateNone = 0;
    public static final int stateFirst = 1;

    public static final int[] spinnerStyleable = new int[]{0x010101a5, 0x0101031f, 0x7f04002d};

    public static final int[] tabBarStyleable = new int[]{0x7f0400f6, 0x7f0400f7, 0x7f0400f8, 0x7f0400f9, 0x7f0400fa, 0x7f0400fb, 0x7f0400fc};

    public static final int[] toolbarStyleable = new int[]{0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f0400f4, 0x7f0400fd, 0x7f0400fe, 0x7f0400ff, 0x7f040254};

    public static final int[] gradientStyleable = new int[]{0x01010003, 0x010100d0, 0x010100d1};

    public static final int[] borderStyleable = new int[]{0x01010003, 0x010100d1};

    public static final int[] viewStyleable = new int[]{0x0101019d, 0x0101019e, 0x010101a0, 0x010101a1, 0x010101a2, 0x010101a3, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513};

    public static final int[] textStyleable = new int[]{0x010101a5, 0x01010514};
}
