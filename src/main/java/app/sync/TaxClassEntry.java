package app.sync;

/**
 * A row of the TaxClassification table (the IBS/CBS classification, cClassTrib): its CST, the ind*
 * flags of the table and the IBS and CBS reductions (%). IbsCbsXmlBuilder looks a class up by
 * getId (the cClassTrib code) and takes it when it is active for NFC-e (indNFCe).
 */
public record TaxClassEntry(int id, int cst, String descriptionCst, boolean indIbsCbs, boolean indRedBc,
        boolean indRedAliq, boolean indTransfCred, boolean indDif, boolean indAjusteCompet, boolean indIbsCbsMono,
        boolean indCredPresIbsZfm, int cClassTrib, String descriptionClassTrib, double pRedIbs, double pRedCbs,
        boolean indTribRegular, boolean indCredPresOper, boolean indEstornoCred, boolean indMonoReten,
        boolean indMonoRet, boolean indMonoDif, boolean indMonoPadrao, boolean indNfe, boolean indNfce,
        boolean indCte, boolean indCteOs, boolean indBpe, boolean indNf3e, boolean indNfcom, boolean indNfse,
        boolean indBpeTm, boolean indBpeTa, boolean indNfag, boolean indNfsvia, boolean indNfabi, boolean indNfgas,
        boolean indDere) {

    public int getId() { return cClassTrib; }
    public int getCst() { return cst; }
    public boolean isActive() { return indNfce; }
    public boolean isGroupBased() { return indIbsCbs; }
    public boolean isMonophasic() { return indIbsCbsMono; }
    public boolean isCreditReversal() { return indEstornoCred; }
    public boolean isBaseReduced() { return indRedBc; }
    public boolean isRateReduced() { return indRedAliq; }
    public boolean isDeferred() { return indDif; }
    public double getIbsReduction() { return pRedIbs; }
    public double getCbsReduction() { return pRedCbs; }
    public boolean isMonoStandard() { return indMonoPadrao; }
    public boolean isMonoRetention() { return indMonoReten; }
    public boolean isMonoRetained() { return indMonoRet; }
    public boolean isMonoDeferred() { return indMonoDif; }
}
