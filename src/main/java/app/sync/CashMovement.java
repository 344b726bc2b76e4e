package app.sync;

import java.util.Date;

/**
 * A supply or withdrawal printed in the cash closing report; kind 0 is a withdrawal (Removals),
 * 1 a supply (Supplies).
 */
public class CashMovement {
    private final double value;
    private final String justification;
    private final int kind;
    private final Date date;

    public CashMovement(double value, String justification, int kind, Date date) {
        this.value = value;
        this.justification = justification;
        this.kind = kind;
        this.date = date;
    }

    public double getValue() {
        return value;
    }

    public String getJustification() {
        return justification;
    }

    public int getKind() {
        return kind;
    }

    public Date getDate() {
        return date;
    }
}
