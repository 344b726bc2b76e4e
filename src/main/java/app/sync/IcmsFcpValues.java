package app.sync;

/**
 * The ICMS and FCP figures of one item, named after their NF-e tags, rates in %. IbsCbsXmlBuilder
 * computes the ICMS and FCP base, rate and value and modBC; the ST, partition, retention and Simples
 * credit figures have no writer yet. modBC and modBCST of -1 and amounts of 0 mean unset.
 */
public class IcmsFcpValues {

    private double vBc;
    private double pIcms;
    private double vIcms;
    private double vBcFcp;
    private double pFcp;
    private double vFcp;
    private int modBc = -1;
    private int modBcSt = -1;
    private double pRedBc;
    private double pRedBcSt;
    private double pMvaSt;
    private double vBcSt;
    private double pIcmsSt;
    private double vIcmsSt;
    private double vBcFcpSt;
    private double pFcpSt;
    private double vFcpSt;
    private double vBcStRet;
    private double pSt;
    private double vIcmsSubstituto;
    private double vIcmsStRet;
    private double pCredSn;
    private double vCredIcmsSn;

    public double getVBc() { return vBc; }
    public void setVBc(double vBc) { this.vBc = vBc; }
    public double getPIcms() { return pIcms; }
    public void setPIcms(double pIcms) { this.pIcms = pIcms; }
    public double getVIcms() { return vIcms; }
    public void setVIcms(double vIcms) { this.vIcms = vIcms; }
    public double getVBcFcp() { return vBcFcp; }
    public void setVBcFcp(double vBcFcp) { this.vBcFcp = vBcFcp; }
    public double getPFcp() { return pFcp; }
    public void setPFcp(double pFcp) { this.pFcp = pFcp; }
    public double getVFcp() { return vFcp; }
    public void setVFcp(double vFcp) { this.vFcp = vFcp; }
    public int getModBc() { return modBc; }
    public void setModBc(int modBc) { this.modBc = modBc; }
    public int getModBcSt() { return modBcSt; }
    public double getPRedBc() { return pRedBc; }
    public double getPRedBcSt() { return pRedBcSt; }
    public double getPMvaSt() { return pMvaSt; }
    public double getVBcSt() { return vBcSt; }
    public double getPIcmsSt() { return pIcmsSt; }
    public double getVIcmsSt() { return vIcmsSt; }
    public double getVBcFcpSt() { return vBcFcpSt; }
    public double getPFcpSt() { return pFcpSt; }
    public double getVFcpSt() { return vFcpSt; }
    public double getVBcStRet() { return vBcStRet; }
    public double getPSt() { return pSt; }
    public double getVIcmsSubstituto() { return vIcmsSubstituto; }
    public double getVIcmsStRet() { return vIcmsStRet; }
    public double getPCredSn() { return pCredSn; }
    public double getVCredIcmsSn() { return vCredIcmsSn; }
}
