package app.sync;

/**
 * A Banks row: a cash or bank account, or a TEF acquirer, with its XML options in notes.
 */
public class BankEntry {
    private final int idBank;
    private final String code;
    private final String description;
    private final int idEnterprise;
    private final String bankCode;
    private final String office;
    private final String account;
    private final int paymentLimit;
    private final String notes;
    private final String certificate;
    private final byte[] certificateFile;
    private final String certificateKey;
    private final byte[] certificateKeyFile;
    private final int type;

    public BankEntry(int idBank, String code, String description, int idEnterprise, String bankCode, String office, String account, int paymentLimit, String notes, String certificate, byte[] certificateFile, String certificateKey, byte[] certificateKeyFile, int type) {
        this.idBank = idBank;
        this.code = code;
        this.description = description;
        this.idEnterprise = idEnterprise;
        this.bankCode = bankCode;
        this.office = office;
        this.account = account;
        this.paymentLimit = paymentLimit;
        this.notes = notes;
        this.certificate = certificate;
        this.certificateFile = certificateFile;
        this.certificateKey = certificateKey;
        this.certificateKeyFile = certificateKeyFile;
        this.type = type;
    }

    public int getId() {
        return idBank;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public int getIdEnterprise() {
        return idEnterprise;
    }

    public String getNotes() {
        return notes;
    }

    /** The TEF response timeout of an acquirer entry, kept in its Office column. */
    public String getTerminalCode() {
        return office;
    }

    /** The CertificateFile bytes: the PIX account's client certificate. */
    public byte[] getCertificate() {
        return certificateFile;
    }

    public int getType() {
        return type;
    }
}
