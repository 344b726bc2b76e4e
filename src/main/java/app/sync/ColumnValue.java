package app.sync;

/**
 * One column of a row to write through DatabaseHelper: the column's name and its value as text.
 */
public class ColumnValue {
    private final String column;
    private final String value;

    public ColumnValue(String column, String value) {
        this.column = column;
        this.value = value;
    }

    public String getColumn() {
        return column;
    }

    public String getValue() {
        return value;
    }
}
