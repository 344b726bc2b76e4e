package app.sync;

import java.util.ArrayList;

/**
 * A row of the MVA table: the MVA of an NCM for a client type in an origin state, with its rates
 * per destination state.
 */
public class Terminal {
    private final int id;
    private final int ncm;
    private final String description;
    private final int clientType;
    private final String state;
    private final ArrayList<BenefitRate> rates;

    public Terminal(int id, int ncm, String description, int clientType, String state, ArrayList<BenefitRate> rates) {
        this.id = id;
        this.ncm = ncm;
        this.description = description;
        this.clientType = clientType;
        this.state = state;
        this.rates = rates;
    }

    public int getGroupId() {
        return ncm;
    }

    public String getUf() {
        return state;
    }

    public int getBenefitCode() {
        return clientType;
    }

    public ArrayList<BenefitRate> getRates() {
        return rates;
    }
}
