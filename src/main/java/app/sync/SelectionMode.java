/*
 * Two selection kinds, Simple and Multiple, with no stored codes attached.
 */
package app.sync;

public enum SelectionMode {
    Simple,
    Multiple,
}
