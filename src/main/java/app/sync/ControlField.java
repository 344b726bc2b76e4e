/*
 * Holds a control's kind, a RangeValues style and a numeric value. The constructor passes
 * "default" to setType, which falls through to the ComboBox case.
 */
package app.sync;

public class ControlField {



    public QuantityControlType type;

    public RangeValues style;
    public double value;

    public ControlField(){
        setType("default");
          style = new RangeValues();
    }

    /**
     * Matching ignores case, so "Counter" and "COUNTER" both give Counter, and any unknown text
     * gives ComboBox. A null argument throws NullPointerException from toLowerCase.
     */
    public void setType(String value){
        switch (value.toLowerCase()) {
            case "combobox": {
                type = QuantityControlType.ComboBox;
                break;
            }

            case "counter": {
                type = QuantityControlType.Counter;
                break;
            }

            case "editbox": {
                type = QuantityControlType.EditBox;
                break;
            }

            default: {
                type = QuantityControlType.ComboBox;
                break;
            }
        }
    }

    public double getValue() {
        return value;
    }
}
