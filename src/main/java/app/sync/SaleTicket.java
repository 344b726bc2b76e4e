/*
 * Groups a ticket's code, description, item fields, totals, note and summary field, and buildText
 * joins the items' selected values into one text.
 */
package app.sync;

import java.util.ArrayList;

public class SaleTicket implements Cloneable
{
    public String code;
    public String description;
    public ArrayList<FormField> items = new ArrayList<>();
    public double subtotal;
    public double total;
    public String note;
    public ControlField summary = new ControlField();
    public ValueMode quantityMode = ValueMode.SumAllQuantities;

    public SaleTicket()
    {
    }

    public ArrayList<String> getItemNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        for(FormField field: items)
        {
            names.add(field.getSelectedText());
        }
        return names;
    }

    public ControlField getSummary() {
        return summary;
    }

    public double getTotal() {
        return total;
    }

    /**
     * super.clone is shallow, so a copy shares the same items list and summary object with the
     * original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public double getSubtotal() {
        return subtotal;
    }

    public String buildText()
    {
        String str = "";
        for(FormField item: items)
        {
            str += item.getSelectedValue();
        }

        if (note != null && !note.isEmpty())
        {
            str += note.replace("\n", " ");
        }
        else
        {
            // Without a note, the text is cut at its last newline, so "a\nb\n" becomes "a\nb".
            // With no newline, substring(0, -1) throws, and the text is kept unchanged.
            if (!str.isEmpty())
            {
                try
                {
                    str = str.substring(0, str.lastIndexOf("\n"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return str;
    }
}
