package app.sync;

public class ControlField {



    public ControlType2 type;

    public RangeValues style;
    public double value;

    /**
     * "default" matches no case, so a new field starts as ComboBox.
     */
    public ControlField(){
        setType("default");
          style = new RangeValues();
    }

    /**
     * Matching ignores case. A null value throws NullPointerException, and any unknown name gives
     * ComboBox.
     */
    public void setType(String value){
        switch (value.toLowerCase()) {
            case "combobox": {
                type = ControlType2.ComboBox;
                break;
            }

            case "counter": {
                type = ControlType2.Counter;
                break;
            }

            case "editbox": {
                type = ControlType2.EditBox;
                break;
            }

            default: {
                type = ControlType2.ComboBox;
                break;
            }
        }
    }

    public double getValue() {
        return value;
    }
}
