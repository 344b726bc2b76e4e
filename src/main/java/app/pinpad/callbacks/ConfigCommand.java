/*
 * Maps each confirmation or reversal setting to a fixed int code that getCode returns; the codes
 * are all distinct, and nothing here looks up a constant from its code.
 */
package app.pinpad.callbacks;

public enum ConfigCommand {
    PWCNF_CNF_AUTO(121),
    PWCNF_CNF_MANU_AUT(3221),
    PWCNF_REV_MANU_AUT(3231),
    PWCNF_REV_PRN_AUT(13131),
    PWCNF_REV_DISP_AUT(23131),
    PWCNF_REV_COMM_AUT(33131),
    PWCNF_REV_ABORT(43131),
    PWCNF_REV_OTHER_AUT(73131),
    PWCNF_REV_PWR_AUT(83131),
    PWCNF_REV_FISC_AUT(93131);
    private final int code;

    ConfigCommand(int value) {
        this.code = value;
    }

    public int getCode() {
        return this.code;
    }
}
