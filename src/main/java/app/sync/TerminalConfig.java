/*
 * Read-only holder for a card terminal's settings. All nineteen values are set once by the
 * constructor and read back through getters or is-methods; there are no setters, so changing a
 * setting means building a new instance. Nothing is computed or checked: each getter returns
 * exactly what the constructor received.
 */
package app.sync;

public class TerminalConfig {

    private int terminalNumber;
    private int timeout;
    private String terminalId;
    private int maxInstallments;
    private boolean autoConnect;
    private boolean signatureRequired;
    private boolean offline;
    private boolean highSecurity;
    private boolean confirmationRequired;
    private String provider;
    private String issuer;
    private String merchantName;
    private boolean debitAllowed;
    private String enterpriseName;
    private int retryCount;
    private boolean contactless;
    private boolean chipAllowed;
    private boolean pinRequired;
    private boolean swipeAllowed;

    public int getTimeout() {
        return timeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getMerchantName(){
        return merchantName;
    }

    public String getIssuer(){
        return issuer;
    }

    public String getEnterpriseName() {
        return enterpriseName;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * No lower bound is enforced, so 0 or a negative count comes back unchanged.
     */
    public int getMaxInstallments(){
        return  maxInstallments;
    }

    public boolean isConfirmationRequired(){
        return confirmationRequired;
    }

    public boolean isAutoConnect(){
        return autoConnect;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public boolean isContactless() {
        return contactless;
    }

    public boolean isPinRequired() {
        return pinRequired;
    }

    public boolean isSwipeAllowed() {
        return swipeAllowed;
    }

    public boolean isChipAllowed() {
        return chipAllowed;
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isDebitAllowed() {
        return debitAllowed;
    }

    public boolean isHighSecurity() {
        return highSecurity;
    }

    /**
     * Takes nineteen positional arguments with runs of adjacent booleans (autoConnect through
     * confirmationRequired, contactless through swipeAllowed) and adjacent Strings (provider,
     * issuer, merchantName). The compiler accepts any swap inside such a run, so callers must keep
     * this exact order. No value is checked, so zero or negative counts and null strings are
     * stored as given.
     */
    public TerminalConfig(int terminalNumber, int timeout, String terminalId, int maxInstallments, boolean autoConnect, boolean signatureRequired, boolean offline, boolean highSecurity, boolean confirmationRequired, String provider, String issuer, String merchantName, boolean debitAllowed, String enterpriseName, int retryCount, boolean contactless, boolean chipAllowed, boolean pinRequired, boolean swipeAllowed) {
        this.terminalNumber = terminalNumber;
        this.timeout = timeout;
        this.terminalId = terminalId;
        this.maxInstallments = maxInstallments;
        this.autoConnect = autoConnect;
        this.signatureRequired = signatureRequired;
        this.offline = offline;
        this.highSecurity = highSecurity;
        this.confirmationRequired = confirmationRequired;
        this.provider = provider;
        this.issuer = issuer;
        this.merchantName = merchantName;
        this.debitAllowed = debitAllowed;
        this.enterpriseName = enterpriseName;
        this.retryCount = retryCount;
        this.contactless = contactless;
        this.chipAllowed = chipAllowed;
        this.pinRequired = pinRequired;
        this.swipeAllowed = swipeAllowed;
    }

}
