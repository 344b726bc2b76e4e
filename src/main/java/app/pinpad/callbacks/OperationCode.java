/*
 * Names the operation types as single byte codes. TransactionHandler passes getCode() to the
 * library's newTransaction, and it compares the byte with PWOPER_SALE's code to decide whether
 * amount fields are sent.
 */
package app.pinpad.callbacks;

public enum OperationCode {
    PWOPER_NULL((byte) 0x00),
    PWOPER_INSTALL((byte) 0x01),
    PWOPER_PARAMUPD((byte) 0x02),
    PWOPER_REPRINT((byte) 0x10),
    PWOPER_RPTTRUNC((byte) 0x11),
    PWOPER_RPTDETAIL((byte) 0x12),
    PWOPER_ADMIN((byte) 0x20),
    PWOPER_SALE((byte) 0x21),
    PWOPER_SALEVOID((byte) 0x22),
    PWOPER_PREPAID((byte) 0x23),
    PWOPER_CHECKINQ((byte) 0x24),
    PWOPER_RETBALINQ((byte) 0x25),
    PWOPER_CRDBALINQ((byte) 0x26),
    PWOPER_INITIALIZ((byte) 0x27),
    PWOPER_SETTLEMNT((byte) 0x28),
    PWOPER_PREAUTH((byte) 0x29),
    PWOPER_PREAUTVOID((byte) 0x2A),
    PWOPER_CASHWDRWL((byte) 0x2B),
    PWOPER_LOCALMAINT((byte) 0x2C),
    PWOPER_FINANCINQ((byte) 0x2D),
    PWOPER_ADDRVERIF((byte) 0x2E),
    PWOPER_SALEPRE((byte) 0x2F),
    PWOPER_LOYCREDIT((byte) 0x30),
    PWOPER_LOYCREDVOID((byte) 0x31),
    PWOPER_LOYDEBIT((byte) 0x32),
    PWOPER_LOYDEBVOID((byte) 0x33),
    PWOPER_VOID((byte) 0x39),
    /**
     * Codes above 0x7F wrap when cast to byte, so getCode returns negatives for these four: 0xF0
     * gives -16, 0xFC gives -4, 0xFD gives -3 and 0xFE gives -2.
     */
    PWOPER_TESTKEY((byte) 0xF0),
    PWOPER_VERSION((byte) 0xFC),
    PWOPER_CONFIG((byte) 0xFD),
    PWOPER_MAINTENANCE((byte) 0xFE),
    /**
     * The constants are not in code order, so ordinal() cannot stand in for the code.
     */
    PWOPER_COMMTEST((byte) 0x14);

    private final byte code;

    OperationCode(byte commandCode) {
        this.code = commandCode;
    }

    public byte getCode() {
        return this.code;
    }
}
