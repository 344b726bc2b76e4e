package app.receipt;

import java.util.ArrayList;

/**
 * A named group of lines of a printed report.
 */
public class PrintSection {

    private final String name;
    private final ArrayList<PrintLine> lines = new ArrayList<>();

    public PrintSection(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public ArrayList<PrintLine> getLines() { return lines; }
}
