/*
 * Holds one form field: its widget kind, how values are picked, and a list of menu items, and
 * turns the items' selection counters into strings. setWidgetFromName sets widgetType and
 * valueMode, and valueSource for single-choice kinds, from a text name. getSelectedValue and
 * getSelectedText then read widgetType to decide which items contribute. For Counter fields every
 * item with a count above zero adds text; for other kinds only items whose selected field is
 * exactly 1 do.
 */
package app.sync;

import java.util.ArrayList;

public class FormField {
    public int order;
    public String name;
    public int maxValue;

    public ControlType widgetType;
    public SelectionMode valueMode;
    public ValueMode valueSource;

    public int sortOrder;
    public ArrayList<MenuItem> items = new ArrayList<>();


    /**
     * The name is lower-cased first, so matching ignores case, and a null name throws. "combobox"
     * falls through to default, so any unknown name also yields ComboBox. Counter and CheckBox
     * leave valueSource untouched, so it keeps whatever an earlier call set, or null. The
     * parameter shadows the name field, and that field is not changed.
     */
    public void setWidgetFromName(String name) {
        switch (name.toLowerCase()) {
            case "radiobutton":
                widgetType=ControlType.RadioButton;
                valueMode=SelectionMode.Simple;
                valueSource=ValueMode.SelectedValue;
                break;
            case "counter":
                widgetType=ControlType.Counter;
                valueMode=SelectionMode.Multiple;
                break;
            case "checkbox":
                widgetType=ControlType.CheckBox;
                valueMode=SelectionMode.Multiple;
                break;
            case "combobox":
                // default
            default:
                widgetType=ControlType.ComboBox;
                valueMode=SelectionMode.Simple;
                valueSource=ValueMode.SelectedValue;
                break;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Items with selected above zero are counted only so that "" can be returned early when there
     * are none. Counter fields append getNameWithCount for every counted item. Other kinds take
     * only items whose selected is exactly 1. An item at 2 is counted but adds nothing, so a field
     * whose items all sit at 2 yields "".
     */
    public String getSelectedValue() {
        int selectedCount = 0;
        for (MenuItem item : items) {
            if (item.selected > 0) {
                selectedCount++;
            }
        }

        String result = "";
        if (selectedCount == 0) {
            return result;
        }

        if (this.widgetType == ControlType.Counter) {
            for (MenuItem item : items) {
                if (item.selected > 0) {
                    result += item.getNameWithCount();
                }
            }
        } else {
            for (MenuItem item : items) {
                if (item.selected == 1) {
                    result += item.getNameLine();
                }
            }
        }

        return result;
    }

    /**
     * Uses the same selection rules as getSelectedValue. Counter items are joined as toKey() each
     * followed by ';', so keys a and b give "a;b;". Display names of other kinds are joined with
     * no separator.
     */
    public String getSelectedText() {
        int selectedCount = 0;
        for (MenuItem item : items) {
            if (item.selected > 0) {
                selectedCount++;
            }
        }

        String result="";
        if(selectedCount==0) {
            return result;
        }

        if(this.widgetType==ControlType.Counter) {
            for (MenuItem item : items) {
                if (item.selected > 0) {
                    result += item.toKey() + ";";
                }
            }
        } else {
            for (MenuItem item : items) {
                if (item.selected==1) {
                    result += item.getDisplayName();
                }
            }
        }

        return result;
    }

}
