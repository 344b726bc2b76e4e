package app.sync;

/**
 * A row of the CFOP table (the nature of an operation): the whole CSV row for the importer, or the
 * five columns the session loads (cfop, resume, type, indNFe, indStock).
 */
public record OperationNature(int id, int cfop, String description, String resume, int type, int indNfe,
        int indComunica, int indTransp, int indDevol, int indRetor, int indAnula, int indRemes, int indComb,
        int cfopDevol, int cfopAnula, int cfopCompra, boolean st, int indMono, int indStock, int indPis,
        int indCofins) {

    public OperationNature(int cfop, String resume, int type, int indNfe, int indStock) {
        this(0, cfop, null, resume, type, indNfe, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, indStock, 0, 0);
    }

    public int getCode() { return cfop; }
    public int getId() { return cfop; }
    public int getSeries() { return type; }
    public int getModel() { return indNfe; }
    public int getStatus() { return indStock; }
}
