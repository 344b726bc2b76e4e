/*
 * Names four input control kinds: combo box, radio button, check box and counter.
 */
package app.sync;

public enum ControlType {
        ComboBox,
        RadioButton,
        CheckBox,
        Counter
    }
