/*
 * Three quantity control kinds with no stored codes; ordinal follows declaration order.
 */
package app.sync;

public enum QuantityControlType {
    ComboBox,
    Counter,
    EditBox,
}
