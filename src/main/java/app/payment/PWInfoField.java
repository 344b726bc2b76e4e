/*
 * Maps named result and parameter fields to the short codes that the payment library's getResult
 * accepts. Each constant stores one fixed code, and getCode hands it to callers such as
 * TransactionConfirmer. The enum has no reverse lookup from a code back to a constant. The
 * constants are not declared in numeric order, so ordinal() does not follow the codes.
 */
package app.payment;

public enum PWInfoField
{
    PWINFO_OPERATION((short)2),
    PWINFO_POSID((short)0x0011),
    PWINFO_AUTNAME((short)0x0015),
    PWINFO_AUTVER((short)0x0016),
    PWINFO_AUTDEV((short)0x0017),
    PWINFO_DESTTCPIP((short)0x001B),
    PWINFO_MERCHCNPJCPF((short)0x001C),
    PWINFO_AUTCAP((short)0x0024),
    PWINFO_TOTAMNT((short)0x0025),
    PWINFO_CURRENCY((short)0x0026),
    PWINFO_CURREXP((short)0x0027),
    PWINFO_FISCALREF((short)0x0028),
    PWINFO_CARDTYPE((short)0x0029),
    PWINFO_PRODUCTNAME((short)0x002A),
    PWINFO_DATETIME((short)0x0031),
    /**
     * REQNUM, AUTLOCREF, AUTEXTREF, VIRTMERCH and AUTHSYST are the keys that loadResults reads.
     * The PND constants further down are their pending counterparts.
     */
    PWINFO_REQNUM((short)0x0032),
    PWINFO_AUTHSYST((short)0x0035),
    PWINFO_VIRTMERCH((short)0x0036),
    PWINFO_AUTMERCHID((short)0x0038),
    PWINFO_PHONEFULLNO((short)0x003A),
    PWINFO_FINTYPE((short)0x003B),
    PWINFO_INSTALLMENTS((short)0x003C),
    PWINFO_INSTALLMDATE((short)0x003D),
    PWINFO_PRODUCTID((short)0x003E),
    PWINFO_RESULTMSG((short)0x0042),
    PWINFO_CNFREQ((short)0x0043),
    PWINFO_AUTLOCREF((short)0x0044),
    PWINFO_AUTEXTREF((short)0x0045),
    PWINFO_AUTHCODE((short)0x0046),
    PWINFO_AUTRESPCODE((short)0x0047),
    PWINFO_AUTDATETIME((short)0x0048),
    PWINFO_DISCOUNTAMT((short)0x0049),
    PWINFO_CASHBACKAMT((short)0x004A),
    PWINFO_CARDNAME((short)0x004B),
    PWINFO_ONOFF((short)0x004C),
    PWINFO_BOARDINGTAX((short)0x004D),
    PWINFO_TIPAMOUNT((short)0x004E),
    PWINFO_INSTALLM1AMT((short)0x004F),
    PWINFO_INSTALLMAMNT((short)0x0050),
    PWINFO_RCPTFULL((short)0x0052),
    PWINFO_RCPTMERCH((short)0x0053),
    PWINFO_RCPTCHOLDER((short)0x0054),
    PWINFO_RCPTCHSHORT((short)0x0055),
    PWINFO_TRNORIGDATE((short)0x0057),
    PWINFO_TRNORIGNSU((short)0x0058),
    PWINFO_TRNORIGLOCREF((short)0x0078),
    PWINFO_TRNORIGAMNT((short)0x0060),
    PWINFO_TRNORIGAUTH((short)0x0062),
    PWINFO_LANGUAGE((short)0x006C),
    PWINFO_PROCESSMSG((short)0x006F),
    PWINFO_TRNORIGREQNUM((short)0x0072),
    PWINFO_TRNORIGTIME((short)0x0073),
    PWINFO_CNCDSPMSG((short)0x0074),
    PWINFO_CNCPPMSG((short)0x0075),
    PWINFO_CARDENTMODE((short)0x00C0),
    PWINFO_CARDFULLPAN((short)0x00C1),
    PWINFO_CARDEXPDATE((short)0x00C2),
    PWINFO_CARDNAMESTD((short)0x00C4),
    PWINFO_CARDPARCPAN((short)0x00C8),
    PWINFO_CHOLDVERIF((short)0x00CF),
    PWINFO_BARCODENTMODE((short)0x00E9),
    PWINFO_BARCODE((short)0x00EA),
    PWINFO_MERCHADDDATA1((short)0x00F0),
    PWINFO_MERCHADDDATA2((short)0x00F1),
    PWINFO_MERCHADDDATA3((short)0x00F2),
    PWINFO_MERCHADDDATA4((short)0x00F3),
    PWINFO_RCPTPRN((short)0x00F4),
    PWINFO_AUTHMNGTUSER((short)0x00F5),
    PWINFO_AUTHTECHUSER((short)0x00F6),
    PWINFO_PAYMNTTYPE((short)0x1F21),
    PWINFO_USINGPINPAD((short)0x7F01),
    PWINFO_PPCOMMPORT((short)0x7F02),
    PWINFO_IDLEPROCTIME((short)0x7F04),
    /**
     * The codes from 0x7F05 to 0x7F09 are the keys that loadPendingResults reads in place of the
     * completed-transaction keys.
     */
    PWINFO_PNDAUTHSYST((short)0x7F05),
    PWINFO_PNDVIRTMERCH((short)0x7F06),
    PWINFO_PNDREQNUM((short)0x7F07),
    PWINFO_PNDAUTLOCREF((short)0x7F08),
    PWINFO_PNDAUTEXTREF((short)0x7F09),
    PWINFO_LOCALINFO1((short)0x7F0A),
    PWINFO_SERVERPND((short)0x7F0B),
    PWINFO_PPINFO((short)0x7F15),
    /**
     * Hex literals above 0x7FFF wrap to negative values when cast to short. For example, 0xBF06
     * (48902) minus 65536 gives -16634, and that negative value is what getCode returns.
     */
    PWINFO_DUEAMNT((short)0xBF06),
    PWINFO_READJUSTEDAMNT((short)0xBF09),
    PWINFO_SMSPHONE((short)0xBF6D),
    PWINFO_CONFIRM((short)0x002D),
    PWINFO_DEFAULTCARDPARCPAN((short)0x1F42),
    PWINFO_AID((short)0x00D8),
    PWINFO_ARQC((short)0x1F41),
    PWINFO_ADMIN_OPERATION((short)0x7F03);

    /**
     * Fixed at construction. The raw 16-bit pattern survives even where the signed value is
     * negative.
     */
    private final short code;

    private PWInfoField(short code) {
        this.code = code;
    }

    /**
     * Returns the signed short, so codes from 0x8000 upward come back negative. Mask the result
     * with 0xFFFF to see the unsigned value.
     */
    public short getCode()
    { return this.code; }
}
