/*
 * Builds, signs and sends NFC-e documents and their cancellation events, and turns stored
 * documents back into print data. sendInvoice assembles the ide, emit, dest, det, total, transp,
 * pag, infAdic and infRespTec blocks as strings. buildIcms, buildPis, buildCofins and buildDetails
 * add each item's values into one shared Metrics object, which later feeds the total block, vNF,
 * the payment adjustment and the QR-Code. configure must run first, because it sets stateCode and
 * creates webService, and every send, query, cancel and status check goes through them. The signed
 * XML is then either sent and, once authorized, wrapped with its protocol by saveAuthorizedXml, or
 * kept for offline contingency; buildInvoice later reads totals and QR-Code back from that stored
 * XML by XPath.
 */
package app.nfe;

import android.content.Context;

import app.fiscal.CertificateType;
import app.fiscal.CofinsCst;
import app.fiscal.Environment;
import app.fiscal.IcmsCsosn;
import app.fiscal.IcmsCst;
import app.fiscal.PisCst;
import app.fiscal.StateCode;
import app.fiscal.TaxRegimeType;
import app.fiscal.UrlType;

import app.printing.DocumentType;
import app.printing.PrintConfig;

import app.receipt.DeliveryInfo;
import app.receipt.DocumentPrintData;
import app.receipt.NfeDocItem;
import app.receipt.NfePayment;
import app.receipt.ReceiptHeader;

import app.dalraro.ConfigData;
import app.dalraro.DateUtils;
import app.dalraro.KeyCredentials;
import app.dalraro.Metrics;
import app.dalraro.NfeItem;
import app.dalraro.RequestCallback;
import app.dalraro.ResultCodes;
import app.dalraro.SignatureInfo;
import app.dalraro.DalraRo;

import app.sync.AppUtils;
import app.sync.ByteUtils;
import app.sync.ErrorMessages;
import app.sync.FiscalTextUtils;
import app.sync.IbsCbsXmlBuilder;
import app.sync.IcmsFcpValues;
import app.sync.Invoice;
import app.sync.LogFiles;
import app.sync.OperationNature;
import app.sync.PosPayment;
import app.sync.Organization;
import app.sync.PaymentMethod;
import app.sync.PaymentTransaction;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.NcmEntry;
import app.sync.SaleDocument;
import app.sync.SaleItem;
import app.sync.SalesRecord;
import app.sync.Validators;
import app.sync.XmlFileWriter;
import app.sync.XmlValueReader;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One instance keeps the session environment, the state code and the web-service client between
 * calls. configure, sendInvoice, cancelEvent and handleConsultation on the same instance therefore
 * all work against the same state and environment.
 */
public class NfeManager {

    /**
     * Client for the fiscal web services. It is null until configure runs with a non-null invoice.
     * After each call, the code reads its status and response straight from it, so two requests on
     * one instance must not interleave.
     */
    private RequestCallback webService;
    /**
     * Android context used for the session singleton, settings lookups, log files, saved XML and
     * the package version written into verProc.
     */
    private Context context;
    /**
     * Set once from the session's environment and written as given into tpAmb. It is also compared
     * with Environment.HOMOLOGACAO's code to switch in the test-environment texts, and it goes
     * into the QR-Code parameters.
     */
    private String environment;
    /**
     * Numeric code of the issuer's state, produced by stateCodeOf and set by configure. It is
     * written into cUF, cOrgao and the access key, and it is handed to RequestCallback. It stays
     * null until configure runs.
     */
    private String stateCode;

    /**
     * Reads the environment once, so a later change in PosSession is not seen by this instance.
     * saveAuthorizedXml is the exception: it reads the session value again when it names the saved
     * file.
     */
    public NfeManager(Context context) {
        this.context = context;
        this.environment = String.valueOf(PosSession.getInstance(context).getEnvironment());
    }

    /**
     * Writes one COFINS group chosen by the CST and adds cofinsValue to metrics.scaleX. Cofins01
     * or Cofins02 give COFINSAliq with base, rate and value. Cofins03 gives COFINSQtde. Cofins04
     * and Cofins06 to Cofins09 give COFINSNT with the CST alone. Any other code, including the 99
     * that sendInvoice uses as default, gives COFINSOutr. The CST is padded to two digits, so 1 is
     * written as 01.
     */
    private String buildCofins(int cstHint, double cofinsRate, double cofinsBase, double cofinsValue, double quantity, Metrics metrics) {
        StringBuilder xml = new StringBuilder();
        if (cstHint == CofinsCst.Cofins01.getCode() || cstHint == CofinsCst.Cofins02.getCode()) {
            xml.append("<COFINSAliq>");
            xml.append("<CST>");
            xml.append(String.format("%02d", cstHint));
            xml.append("</CST>");
            xml.append("<vBC>");
            xml.append(AppUtils.formatDecimal(cofinsBase, 2));
            xml.append("</vBC>");
            xml.append("<pCOFINS>");
            xml.append(AppUtils.formatDecimal(cofinsRate, 4));
            xml.append("</pCOFINS>");
            xml.append("<vCOFINS>");
            xml.append(AppUtils.formatDecimal(cofinsValue, 2));
            xml.append("</vCOFINS>");
            xml.append("</COFINSAliq>");
        } else if (cstHint == CofinsCst.Cofins03.getCode()) {
            // The per-unit amount is the total value divided by the quantity: 1.50 over 3 units
            // gives 0.5 per unit, with qBCProd 3. The quantity must be non-zero for the result to
            // be finite.
            double aliqProd = cofinsValue / quantity;
            xml.append("<COFINSQtde>");
            xml.append("<CST>");
            xml.append(String.format("%02d", cstHint));
            xml.append("</CST>");
            xml.append("<vAliqProd>");
            xml.append(AppUtils.formatDecimal(aliqProd, 4));
            xml.append("</vAliqProd>");
            xml.append("<qBCProd>");
            xml.append(AppUtils.formatDecimal(quantity, 4));
            xml.append("</qBCProd>");
            xml.append("<vCOFINS>");
            xml.append(AppUtils.formatDecimal(cofinsValue, 2));
            xml.append("</vCOFINS>");
            xml.append("</COFINSQtde>");
        } else if (cstHint == CofinsCst.Cofins04.getCode() || cstHint == CofinsCst.Cofins06.getCode() || cstHint == CofinsCst.Cofins07.getCode() || cstHint == CofinsCst.Cofins08.getCode() || cstHint == CofinsCst.Cofins09.getCode()) {
            xml.append("<COFINSNT>");
            xml.append("<CST>");
            xml.append(String.format("%02d", cstHint));
            xml.append("</CST>");
            xml.append("</COFINSNT>");
        } else {
            xml.append("<COFINSOutr>");
            xml.append("<CST>");
            xml.append(String.format("%02d", cstHint));
            xml.append("</CST>");
            xml.append("<vBC>");
            xml.append(AppUtils.formatDecimal(cofinsBase, 2));
            xml.append("</vBC>");
            xml.append("<pCOFINS>");
            xml.append(AppUtils.formatDecimal(cofinsRate, 4));
            xml.append("</pCOFINS>");
            xml.append("<vCOFINS>");
            xml.append(AppUtils.formatDecimal(cofinsValue, 2));
            xml.append("</vCOFINS>");
            xml.append("</COFINSOutr>");
        }
        // Runs for every branch. vCOFINS in the total block is therefore the sum of the values
        // passed for all items, including COFINSNT items whose group does not print the value.
        metrics.setScaleX(metrics.getScaleX() + cofinsValue);
        return xml.toString();
    }

    /**
     * Hashes the upper-cased value followed by key with SHA-1 over UTF-8. The digest is encoded
     * with ByteUtils.encode, the same encoder that stores the XML on the sale. sendInvoice passes
     * the CSRT and the access key, so a CSRT abc and key K hash the text ABCK. Any failure is
     * printed and yields an empty string.
     */
    private String sha1Upper(String value, String key) {
        StringBuilder composed = new StringBuilder();
        composed.append(value.toUpperCase());
        composed.append(key);

        try {
            byte[] bytes = composed.toString().getBytes("UTF-8");

            MessageDigest digest = MessageDigest.getInstance("SHA1");
            byte[] hash = digest.digest(bytes);

            return ByteUtils.encode(hash);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Writes one det element per item, containing the prod group when a product is present, then
     * the item's tax XML and its optional infAdProd. It also adds each product's vProd, vDesc and
     * vOutro into metrics. sendInvoice calls it only after raiseItemValues and reduceItemValues,
     * so the adjusted discounts and extras reach both the item tags and the totals.
     */
    private String buildDetails(ArrayList<NfeItem> items, Metrics metrics) {

        StringBuilder details = new StringBuilder();

        // Items are written in list order. nItem comes from the item itself, not from the loop, so
        // the numbering sendInvoice assigned is kept.
        for (NfeItem item : items) {
            details.append(String.format("<det nItem=\"%d\">", item.getItemNumber()));

            // An item with no product still gets its det, tax XML and infAdProd, but adds nothing
            // to vProd, vDesc or vOutro.
            if (item.getProduct() != null) {
                SignatureInfo product = item.getProduct();
                details.append("<prod>");
                details.append("<cProd>");
                // SignatureInfo carries the product fields under other names. sendInvoice sets
                // each one next to a comment naming the field: signerName is cProd, namespace is
                // xProd, offset is vProd.
                details.append(product.getSignerName().trim());
                details.append("</cProd>");
                details.append("<cEAN>");
                details.append(product.getDocumentPath());
                details.append("</cEAN>");
                details.append("<xProd>");
                details.append(product.getNamespace().trim());
                details.append("</xProd>");
                details.append("<NCM>");
                details.append(product.getSignatureValue());
                details.append("</NCM>");
                // A null or empty CEST writes seven zeros instead of leaving the tag out.
                if (product.getTransformName() != null && !product.getTransformName().isEmpty()) {
                    details.append("<CEST>");
                    details.append(product.getTransformName());
                    details.append("</CEST>");
                } else {
                    details.append("<CEST>0000000</CEST>");
                }
                // EXTIPI is written only when sendInvoice found an NCM entry with a non-zero code
                // for this product.
                if (product.getDigestMethod() != null && !product.getDigestMethod().isEmpty()) {
                    details.append("<EXTIPI>");
                    details.append(product.getDigestMethod());
                    details.append("</EXTIPI>");
                }
                details.append("<CFOP>");
                details.append(product.getRetryCount());
                details.append("</CFOP>");
                details.append("<uCom>");
                details.append(product.getSubject());
                details.append("</uCom>");
                details.append("<qCom>");
                details.append(AppUtils.formatDecimal(product.getAmount(), 4));
                details.append("</qCom>");
                details.append("<vUnCom>");
                // Unit values are written with ten decimals and quantities with four. The unit
                // value was already rounded by sendInvoice to the invoice's decimal setting before
                // it got here.
                details.append(AppUtils.formatDecimal(product.getRatio(), 10));
                details.append("</vUnCom>");
                details.append("<vProd>");
                details.append(AppUtils.formatDecimal(product.getOffset(), 2));
                details.append("</vProd>");
                details.append("<cEANTrib>");
                details.append(product.getOwner());
                details.append("</cEANTrib>");
                details.append("<uTrib>");
                details.append(product.getIssuer());
                details.append("</uTrib>");
                details.append("<qTrib>");
                details.append(AppUtils.formatDecimal(product.getWeight(), 4));
                details.append("</qTrib>");
                details.append("<vUnTrib>");
                details.append(AppUtils.formatDecimal(product.getHeight(), 10));
                details.append("</vUnTrib>");
                // vDesc and vOutro appear in the item only when positive, so a zero discount or
                // extra leaves its tag out.
                if (product.getDepth() > 0) {
                    details.append("<vDesc>");
                    details.append(AppUtils.formatDecimal(product.getDepth(), 2));
                    details.append("</vDesc>");
                }
                if (product.getScale() > 0) {
                    details.append("<vOutro>");
                    details.append(AppUtils.formatDecimal(product.getScale(), 2));
                    details.append("</vOutro>");
                }
                // indTot is taken from the product's count, which sendInvoice sets to 1 for every
                // item.
                details.append("<indTot>");
                details.append(product.getCount());
                details.append("</indTot>");
                details.append("</prod>");

                // Added for every product, so the vProd total is the plain sum of item values:
                // 10.00 + 5.50 gives 15.50. vOutro adds up in marginLeft, which the total block
                // prints as vOutro and adds to vNF.
                metrics.setCenterY(metrics.getCenterY() + product.getOffset());
                metrics.setStartX(metrics.getStartX() + product.getDepth());
                metrics.setMarginLeft(metrics.getMarginLeft() + product.getScale());
            }

            // The tax XML is appended as given. sendInvoice builds it as one imposto element whose
            // first child is vTotTrib.
            details.append(item.getTaxXml());

            if (item.getInfAdProd() != null && !item.getInfAdProd().isEmpty()) {
                details.append(item.getInfAdProd());
            }

            details.append("</det>");
        }

        return details.toString();
    }

    /**
     * Formats each byte as two lower-case hex digits and upper-cases the result, so bytes 0x0a and
     * 0xff give 0AFF. Formatter treats a negative byte as unsigned for %x, which keeps every byte
     * at exactly two digits.
     */
    private String toHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        String hex = formatter.toString().toUpperCase();

        formatter.close();

        return hex;
    }

    /**
     * Computes SHA-1 over the UTF-8 bytes and renders it with toHex as 40 upper-case hex
     * characters; buildQrCodeUrl uses it for the QR-Code hash. Either checked exception is
     * printed, and an empty string is returned.
     */
    private String sha1Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(value.getBytes("UTF-8"));
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Writes each char's code as hex, with two digits for codes under 256: Ab gives 4162.
     * buildQrCodeUrl applies it to the digest text, so the characters of that text are encoded,
     * not bytes decoded from it.
     */
    private String toHexChars(String value) {
        String newString = "";
        char[] chars = value.toCharArray();
        for (char aChar : chars) {
            newString += String.format("%02x", (int) aChar);
        }
        return newString;
    }

    /**
     * Writes the ICMS group for one item and adds its base, ICMS and FCP values into metrics.
     * Under the Simples Nacional regime the CSOSN in cstOrCsosn picks the group. Under the
     * excess-sublimit or normal regime the CST in icmsCode picks it, and cstOrCsosn is ignored. A
     * null values object writes zeros in the required fields and leaves every optional field out.
     * A code that matches no branch writes nothing.
     */
    private String buildIcms(int taxRegimeType, int cstOrCsosn, int icmsCode, int icmsOrigin, IcmsFcpValues values, Metrics metrics) {

        StringBuilder xml = new StringBuilder();

        // sendInvoice passes its crt, 1 or 3, as taxRegimeType. Which branch runs therefore
        // depends on how TaxRegimeType's codes line up with those numbers.
        if (taxRegimeType == TaxRegimeType.SimplesNacional.getCode()) {

            if (cstOrCsosn == IcmsCsosn.Csosn101.getCode()) {
                xml.append("<ICMSSN101>");
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CSOSN>");
                xml.append("101");
                xml.append("</CSOSN>");
                xml.append("<pCredSN>");
                // Both a pCredSN of 0 and a null values object write 0, so the tag is always
                // present in ICMSSN101.
                xml.append(AppUtils.formatDecimal(values != null && values.getPCredSn() != 0 ? values.getPCredSn() : 0, 4));
                xml.append("</pCredSN>");
                xml.append("<vCredICMSSN>");
                xml.append(AppUtils.formatDecimal(values != null && values.getVCredIcmsSn() != 0 ? values.getVCredIcmsSn() : 0, 2));
                xml.append("</vCredICMSSN>");
                xml.append("</ICMSSN101>");
            } else if (cstOrCsosn == IcmsCsosn.Csosn102.getCode() || cstOrCsosn == IcmsCsosn.Csosn103.getCode() || cstOrCsosn == IcmsCsosn.Csosn300.getCode() || cstOrCsosn == IcmsCsosn.Csosn400.getCode()) {
                if (cstOrCsosn == IcmsCsosn.Csosn102.getCode()) {
                    xml.append("<ICMSSN102>");
                } else if (cstOrCsosn == IcmsCsosn.Csosn103.getCode()) {
                    xml.append("<ICMSSN103>");
                } else if (cstOrCsosn == IcmsCsosn.Csosn300.getCode()) {
                    xml.append("<ICMSSN300>");
                } else {
                    xml.append("<ICMSSN400>");
                }
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CSOSN>");
                if (cstOrCsosn == IcmsCsosn.Csosn102.getCode()) {
                    xml.append("102");
                } else if (cstOrCsosn == IcmsCsosn.Csosn103.getCode()) {
                    xml.append("103");
                } else if (cstOrCsosn == IcmsCsosn.Csosn300.getCode()) {
                    xml.append("300");
                } else {
                    xml.append("400");
                }
                xml.append("</CSOSN>");
                if (cstOrCsosn == IcmsCsosn.Csosn102.getCode()) {
                    xml.append("</ICMSSN102>");
                } else if (cstOrCsosn == IcmsCsosn.Csosn103.getCode()) {
                    xml.append("</ICMSSN103>");
                } else if (cstOrCsosn == IcmsCsosn.Csosn300.getCode()) {
                    xml.append("</ICMSSN300>");
                } else {
                    xml.append("</ICMSSN400>");
                }
            } else if (cstOrCsosn == IcmsCsosn.Csosn201.getCode()) {
                xml.append("<ICMSSN201>");
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CSOSN>");
                xml.append("201");
                xml.append("</CSOSN>");
                xml.append("<modBCST>");
                // modBCST uses -1 as its not-set value. Here, -1 or a null values object writes 0
                // because the tag is required. ICMSSN900 and ICMS90 leave the tag out in the same
                // case instead.
                xml.append(values != null && values.getModBcSt() != -1 ? values.getModBcSt() : 0);
                xml.append("</modBCST>");
                // Optional rates are written only when non-zero, so an explicit 0% MVA or
                // reduction never appears.
                if (values != null && values.getPMvaSt() != 0) {
                    xml.append("<pMVAST>");
                    xml.append(AppUtils.formatDecimal(values.getPMvaSt(), 4));
                    xml.append("</pMVAST>");
                }
                if (values != null && values.getPRedBcSt() != 0) {
                    xml.append("<pRedBCST>");
                    xml.append(AppUtils.formatDecimal(values.getPRedBcSt(), 4));
                    xml.append("</pRedBCST>");
                }
                xml.append("<vBCST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVBcSt() != 0 ? values.getVBcSt() : 0), 2));
                xml.append("</vBCST>");
                xml.append("<pICMSST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getPIcmsSt() != 0 ? values.getPIcmsSt() : 0), 4));
                xml.append("</pICMSST>");
                xml.append("<vICMSST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVIcmsSt() != 0 ? values.getVIcmsSt() : 0), 2));
                xml.append("</vICMSST>");
                if (values != null && values.getVBcFcpSt() != 0) {
                    xml.append("<vBCFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getVBcFcpSt(), 2));
                    xml.append("</vBCFCPST>");
                }
                if (values != null && values.getPFcpSt() != 0) {
                    xml.append("<pFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getPFcpSt(), 4));
                    xml.append("</pFCPST>");
                }
                if (values != null && values.getVFcpSt() != 0) {
                    xml.append("<vFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getVFcpSt(), 2));
                    xml.append("</vFCPST>");
                }
                xml.append("<pCredSN>");
                xml.append(AppUtils.formatDecimal(values != null && values.getPCredSn() != 0 ? values.getPCredSn() : 0, 4));
                xml.append("</pCredSN>");
                xml.append("<vCredICMSSN>");
                xml.append(AppUtils.formatDecimal(values != null && values.getVCredIcmsSn() != 0 ? values.getVCredIcmsSn() : 0, 2));
                xml.append("</vCredICMSSN>");
                xml.append("</ICMSSN201>");
            } else if (cstOrCsosn == IcmsCsosn.Csosn202.getCode() || cstOrCsosn == IcmsCsosn.Csosn203.getCode()) {
                if (cstOrCsosn == IcmsCsosn.Csosn202.getCode()) {
                    xml.append("<ICMSSN202>");
                } else {
                    xml.append("<ICMSSN203>");
                }
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CSOSN>");
                if (cstOrCsosn == IcmsCsosn.Csosn202.getCode()) {
                    xml.append("202");
                } else {
                    xml.append("203");
                }
                xml.append("</CSOSN>");
                xml.append("<modBCST>");
                xml.append(values != null && values.getModBcSt() != -1 ? values.getModBcSt() : 0);
                xml.append("</modBCST>");
                if (values != null && values.getPMvaSt() != 0) {
                    xml.append("<pMVAST>");
                    xml.append(AppUtils.formatDecimal(values.getPMvaSt(), 4));
                    xml.append("</pMVAST>");
                }
                if (values != null && values.getPRedBcSt() != 0) {
                    xml.append("<pRedBCST>");
                    xml.append(AppUtils.formatDecimal(values.getPRedBcSt(), 4));
                    xml.append("</pRedBCST>");
                }
                xml.append("<vBCST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVBcSt() != 0 ? values.getVBcSt() : 0), 2));
                xml.append("</vBCST>");
                xml.append("<pICMSST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getPIcmsSt() != 0 ? values.getPIcmsSt() : 0), 4));
                xml.append("</pICMSST>");
                xml.append("<vICMSST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVIcmsSt() != 0 ? values.getVIcmsSt() : 0), 2));
                xml.append("</vICMSST>");
                if (values != null && values.getVBcFcpSt() != 0) {
                    xml.append("<vBCFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getVBcFcpSt(), 2));
                    xml.append("</vBCFCPST>");
                }
                if (values != null && values.getPFcpSt() != 0) {
                    xml.append("<pFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getPFcpSt(), 4));
                    xml.append("</pFCPST>");
                }
                if (values != null && values.getVFcpSt() != 0) {
                    xml.append("<vFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getVFcpSt(), 2));
                    xml.append("</vFCPST>");
                }
                if (cstOrCsosn == IcmsCsosn.Csosn202.getCode()) {
                    xml.append("</ICMSSN202>");
                } else {
                    xml.append("</ICMSSN203>");
                }
            } else if (cstOrCsosn == IcmsCsosn.Csosn500.getCode()) {
                xml.append("<ICMSSN500>");
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CSOSN>");
                xml.append("500");
                xml.append("</CSOSN>");
                if (values != null && values.getVBcStRet() != 0) {
                    xml.append("<vBCSTRet>");
                    xml.append(AppUtils.formatDecimal(values.getVBcStRet(), 2));
                    xml.append("</vBCSTRet>");
                }
                if (values != null && values.getPSt() != 0) {
                    xml.append("<pST>");
                    xml.append(AppUtils.formatDecimal(values.getPSt(), 4));
                    xml.append("</pST>");
                }
                if (values != null && values.getVIcmsSubstituto() != 0) {
                    xml.append("<vICMSSubstituto>");
                    xml.append(AppUtils.formatDecimal(values.getVIcmsSubstituto(), 2));
                    xml.append("</vICMSSubstituto>");
                }
                if (values != null && values.getVIcmsStRet() != 0) {
                    xml.append("<vICMSSTRet>");
                    xml.append(AppUtils.formatDecimal(values.getVIcmsStRet(), 2));
                    xml.append("</vICMSSTRet>");
                }
                xml.append("</ICMSSN500>");
            } else if (cstOrCsosn == IcmsCsosn.Csosn900.getCode()) {
                xml.append("<ICMSSN900>");
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CSOSN>");
                xml.append("900");
                xml.append("</CSOSN>");
                if (values != null && values.getModBc() != -1) {
                    xml.append("<modBC>");
                    xml.append(values.getModBc());
                    xml.append("</modBC>");
                }
                if (values != null && values.getVBc() != 0) {
                    xml.append("<vBC>");
                    xml.append(AppUtils.formatDecimal(values.getVBc(), 2));
                    xml.append("</vBC>");
                }
                if (values != null && values.getPRedBc() != 0) {
                    xml.append("<pRedBC>");
                    xml.append(AppUtils.formatDecimal(values.getPRedBc(), 4));
                    xml.append("</pRedBC>");
                }
                if (values != null && values.getPIcms() != 0) {
                    xml.append("<pICMS>");
                    xml.append(AppUtils.formatDecimal(values.getPIcms(), 4));
                    xml.append("</pICMS>");
                }
                if (values != null && values.getVIcms() != 0) {
                    xml.append("<vICMS>");
                    xml.append(AppUtils.formatDecimal(values.getVIcms(), 2));
                    xml.append("</vICMS>");
                }
                if (values != null && values.getModBcSt() != -1) {
                    xml.append("<modBCST>");
                    xml.append(values.getModBcSt());
                    xml.append("</modBCST>");
                }
                if (values != null && values.getPMvaSt() != 0) {
                    xml.append("<pMVAST>");
                    xml.append(AppUtils.formatDecimal(values.getPMvaSt(), 4));
                    xml.append("</pMVAST>");
                }
                if (values != null && values.getPRedBcSt() != 0) {
                    xml.append("<pRedBCST>");
                    xml.append(AppUtils.formatDecimal(values.getPRedBcSt(), 4));
                    xml.append("</pRedBCST>");
                }
                if (values != null && values.getVBcSt() != 0) {
                    xml.append("<vBCST>");
                    xml.append(AppUtils.formatDecimal(values.getVBcSt(), 2));
                    xml.append("</vBCST>");
                }
                if (values != null && values.getPIcmsSt() != 0) {
                    xml.append("<pICMSST>");
                    xml.append(AppUtils.formatDecimal(values.getPIcmsSt(), 4));
                    xml.append("</pICMSST>");
                }
                if (values != null && values.getVIcmsSt() != 0) {
                    xml.append("<vICMSST>");
                    xml.append(AppUtils.formatDecimal(values.getVIcmsSt(), 2));
                    xml.append("</vICMSST>");
                }
                if (values != null && values.getVBcFcpSt() != 0) {
                    xml.append("<vBCFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getVBcFcpSt(), 2));
                    xml.append("</vBCFCPST>");
                }
                if (values != null && values.getPFcpSt() != 0) {
                    xml.append("<pFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getPFcpSt(), 4));
                    xml.append("</pFCPST>");
                }
                if (values != null && values.getVFcpSt() != 0) {
                    xml.append("<vFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getVFcpSt(), 2));
                    xml.append("</vFCPST>");
                }
                if (values != null && values.getPCredSn() != 0) {
                    xml.append("<pCredSN>");
                    xml.append(AppUtils.formatDecimal(values.getPCredSn(), 4));
                    xml.append("</pCredSN>");
                }
                if (values != null && values.getVCredIcmsSn() != 0) {
                    xml.append("<vCredICMSSN>");
                    xml.append(AppUtils.formatDecimal(values.getVCredIcmsSn(), 2));
                    xml.append("</vCredICMSSN>");
                }
                xml.append("</ICMSSN900>");
            }
        } else if (taxRegimeType == TaxRegimeType.SimplesNacionalExcessoSublimite.getCode() || taxRegimeType == TaxRegimeType.RegimeNormal.getCode()) {
            // ICMS00 always writes modBC, vBC, pICMS and vICMS, using 0 when a value is unset. FCP
            // appears only when non-zero.
            if (icmsCode == IcmsCst.Cst00.getCode()) {
                xml.append("<ICMS00>");
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CST>");
                xml.append("00");
                xml.append("</CST>");
                xml.append("<modBC>");
                xml.append(values != null && values.getModBc() != -1 ? values.getModBc() : 0);
                xml.append("</modBC>");
                xml.append("<vBC>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVBc() != 0 ? values.getVBc() : 0), 2));
                xml.append("</vBC>");
                xml.append("<pICMS>");
                xml.append(AppUtils.formatDecimal((values != null && values.getPIcms() != 0 ? values.getPIcms() : 0), 4));
                xml.append("</pICMS>");
                xml.append("<vICMS>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVIcms() != 0 ? values.getVIcms() : 0), 2));
                xml.append("</vICMS>");
                if (values != null && values.getPFcp() != 0) {
                    xml.append("<pFCP>");
                    xml.append(AppUtils.formatDecimal(values.getPFcp(), 4));
                    xml.append("</pFCP>");
                }
                if (values != null && values.getVFcp() != 0) {
                    xml.append("<vFCP>");
                    xml.append(AppUtils.formatDecimal(values.getVFcp(), 2));
                    xml.append("</vFCP>");
                }
                xml.append("</ICMS00>");
            } else if (icmsCode == IcmsCst.Cst10.getCode()) {
                xml.append("<ICMS10>");
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CST>");
                xml.append("10");
                xml.append("</CST>");
                xml.append("<modBC>");
                xml.append(values != null && values.getModBc() != -1 ? values.getModBc() : 0);
                xml.append("</modBC>");
                xml.append("<vBC>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVBc() != 0 ? values.getVBc() : 0), 2));
                xml.append("</vBC>");
                xml.append("<pICMS>");
                xml.append(AppUtils.formatDecimal((values != null && values.getPIcms() != 0 ? values.getPIcms() : 0), 4));
                xml.append("</pICMS>");
                xml.append("<vICMS>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVIcms() != 0 ? values.getVIcms() : 0), 2));
                xml.append("</vICMS>");
                if (values != null && values.getVBcFcp() != 0) {
                    xml.append("<vBCFCP>");
                    xml.append(AppUtils.formatDecimal(values.getVBcFcp(), 2));
                    xml.append("</vBCFCP>");
                }
                if (values != null && values.getPFcp() != 0) {
                    xml.append("<pFCP>");
                    xml.append(AppUtils.formatDecimal(values.getPFcp(), 4));
                    xml.append("</pFCP>");
                }
                if (values != null && values.getVFcp() != 0) {
                    xml.append("<vFCP>");
                    xml.append(AppUtils.formatDecimal(values.getVFcp(), 2));
                    xml.append("</vFCP>");
                }
                xml.append("<modBCST>");
                xml.append(values != null && values.getModBcSt() != -1 ? values.getModBcSt() : 0);
                xml.append("</modBCST>");
                if (values != null && values.getPMvaSt() != 0) {
                    xml.append("<pMVAST>");
                    xml.append(AppUtils.formatDecimal(values.getPMvaSt(), 4));
                    xml.append("</pMVAST>");
                }
                if (values != null && values.getPRedBcSt() != 0) {
                    xml.append("<pRedBCST>");
                    xml.append(AppUtils.formatDecimal(values.getPRedBcSt(), 4));
                    xml.append("</pRedBCST>");
                }
                xml.append("<vBCST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVBcSt() != 0 ? values.getVBcSt() : 0), 2));
                xml.append("</vBCST>");
                xml.append("<pICMSST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getPIcmsSt() != 0 ? values.getPIcmsSt() : 0), 4));
                xml.append("</pICMSST>");
                xml.append("<vICMSST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVIcmsSt() != 0 ? values.getVIcmsSt() : 0), 2));
                xml.append("</vICMSST>");
                if (values != null && values.getVBcFcpSt() != 0) {
                    xml.append("<vBCFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getVBcFcpSt(), 2));
                    xml.append("</vBCFCPST>");
                }
                if (values != null && values.getPFcpSt() != 0) {
                    xml.append("<pFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getPFcpSt(), 4));
                    xml.append("</pFCPST>");
                }
                if (values != null && values.getVFcpSt() != 0) {
                    xml.append("<vFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getVFcpSt(), 2));
                    xml.append("</vFCPST>");
                }
                xml.append("</ICMS10>");
            } else if (icmsCode == IcmsCst.CstPart10.getCode() || icmsCode == IcmsCst.CstPart90.getCode()) {
                xml.append("<ICMSPart>");
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CST>");
                if (icmsCode == IcmsCst.CstPart10.getCode()) {
                    xml.append("10");
                } else {
                    xml.append("90");
                }
                xml.append("</CST>");
                xml.append("<modBC>");
                xml.append(values != null && values.getModBc() != -1 ? values.getModBc() : 0);
                xml.append("</modBC>");
                xml.append("<vBC>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVBc() != 0 ? values.getVBc() : 0), 2));
                xml.append("</vBC>");
                if (values != null && values.getPRedBc() != 0) {
                    xml.append("<pRedBC>");
                    xml.append(AppUtils.formatDecimal(values.getPRedBc(), 4));
                    xml.append("</pRedBC>");
                }
                xml.append("<pICMS>");
                xml.append(AppUtils.formatDecimal((values != null && values.getPIcms() != 0 ? values.getPIcms() : 0), 4));
                xml.append("</pICMS>");
                xml.append("<vICMS>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVIcms() != 0 ? values.getVIcms() : 0), 2));
                xml.append("</vICMS>");
                xml.append("<modBCST>");
                xml.append(values != null && values.getModBcSt() != -1 ? values.getModBcSt() : 0);
                xml.append("</modBCST>");
                if (values != null && values.getPMvaSt() != 0) {
                    xml.append("<pMVAST>");
                    xml.append(AppUtils.formatDecimal(values.getPMvaSt(), 4));
                    xml.append("</pMVAST>");
                }
                if (values != null && values.getPRedBcSt() != 0) {
                    xml.append("<pRedBCST>");
                    xml.append(AppUtils.formatDecimal(values.getPRedBcSt(), 4));
                    xml.append("</pRedBCST>");
                }
                xml.append("<vBCST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVBcSt() != 0 ? values.getVBcSt() : 0), 2));
                xml.append("</vBCST>");
                xml.append("<pICMSST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getPIcmsSt() != 0 ? values.getPIcmsSt() : 0), 4));
                xml.append("</pICMSST>");
                xml.append("<vICMSST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVIcmsSt() != 0 ? values.getVIcmsSt() : 0), 2));
                xml.append("</vICMSST>");
                xml.append("</ICMSPart>");
            } else if (icmsCode == IcmsCst.Cst20.getCode()) {
                xml.append("<ICMS20>");
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CST>");
                xml.append("20");
                xml.append("</CST>");
                xml.append("<modBC>");
                xml.append(values != null && values.getModBc() != -1 ? values.getModBc() : 0);
                xml.append("</modBC>");
                xml.append("<pRedBC>");
                xml.append(AppUtils.formatDecimal(values != null && values.getPRedBc() != 0 ? values.getPRedBc() : 0, 4));
                xml.append("</pRedBC>");
                xml.append("<vBC>");
                xml.append(AppUtils.formatDecimal(values != null && values.getVBc() != 0 ? values.getVBc() : 0, 2));
                xml.append("</vBC>");
                xml.append("<pICMS>");
                xml.append(AppUtils.formatDecimal(values != null && values.getPIcms() != 0 ? values.getPIcms() : 0, 4));
                xml.append("</pICMS>");
                xml.append("<vICMS>");
                xml.append(AppUtils.formatDecimal(values != null && values.getVIcms() != 0 ? values.getVIcms() : 0, 2));
                xml.append("</vICMS>");
                if (values != null && values.getVBcFcp() != 0) {
                    xml.append("<vBCFCP>");
                    xml.append(AppUtils.formatDecimal(values.getVBcFcp(), 2));
                    xml.append("</vBCFCP>");
                }
                if (values != null && values.getPFcp() != 0) {
                    xml.append("<pFCP>");
                    xml.append(AppUtils.formatDecimal(values.getPFcp(), 4));
                    xml.append("</pFCP>");
                }
                if (values != null && values.getVFcp() != 0) {
                    xml.append("<vFCP>");
                    xml.append(AppUtils.formatDecimal(values.getVFcp(), 2));
                    xml.append("</vFCP>");
                }
                xml.append("</ICMS20>");
            } else if (icmsCode == IcmsCst.Cst30.getCode()) {
                xml.append("<ICMS30>");
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CST>");
                xml.append("30");
                xml.append("</CST>");
                xml.append("<modBCST>");
                xml.append(values != null && values.getModBcSt() != -1 ? values.getModBcSt() : 0);
                xml.append("</modBCST>");
                if (values != null && values.getPMvaSt() != 0) {
                    xml.append("<pMVAST>");
                    xml.append(AppUtils.formatDecimal(values.getPMvaSt(), 4));
                    xml.append("</pMVAST>");
                }
                if (values != null && values.getPRedBcSt() != 0) {
                    xml.append("<pRedBCST>");
                    xml.append(AppUtils.formatDecimal(values.getPRedBcSt(), 4));
                    xml.append("</pRedBCST>");
                }
                xml.append("<vBCST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVBcSt() != 0 ? values.getVBcSt() : 0), 2));
                xml.append("</vBCST>");
                xml.append("<pICMSST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getPIcmsSt() != 0 ? values.getPIcmsSt() : 0), 4));
                xml.append("</pICMSST>");
                xml.append("<vICMSST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVIcmsSt() != 0 ? values.getVIcmsSt() : 0), 2));
                xml.append("</vICMSST>");
                if (values != null && values.getVBcFcpSt() != 0) {
                    xml.append("<vBCFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getVBcFcpSt(), 2));
                    xml.append("</vBCFCPST>");
                }
                if (values != null && values.getPFcpSt() != 0) {
                    xml.append("<pFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getPFcpSt(), 4));
                    xml.append("</pFCPST>");
                }
                if (values != null && values.getVFcpSt() != 0) {
                    xml.append("<vFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getVFcpSt(), 2));
                    xml.append("</vFCPST>");
                }
                xml.append("</ICMS30>");
            } else if (icmsCode == IcmsCst.Cst40.getCode() || icmsCode == IcmsCst.Cst41.getCode() || icmsCode == IcmsCst.Cst50.getCode()) {
                xml.append("<ICMS40>");
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CST>");
                if (icmsCode == IcmsCst.Cst40.getCode()) {
                    xml.append("40");
                } else if (icmsCode == IcmsCst.Cst41.getCode()) {
                    xml.append("41");
                } else {
                    xml.append("50");
                }
                xml.append("</CST>");
                xml.append("</ICMS40>");
            } else if (icmsCode == IcmsCst.CstRep41.getCode()) {
                xml.append("<ICMSST>");
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CST>");
                xml.append("41");
                xml.append("</CST>");
                xml.append("<vBCSTRet>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVBcStRet() != 0 ? values.getVBcStRet() : 0), 2));
                xml.append("</vBCSTRet>");
                if (values != null && values.getPSt() != 0) {
                    xml.append("<pST>");
                    xml.append(AppUtils.formatDecimal(values.getPSt(), 4));
                    xml.append("</pST>");
                }
                if (values != null && values.getVIcmsSubstituto() != 0) {
                    xml.append("<vICMSSubstituto>");
                    xml.append(AppUtils.formatDecimal(values.getVIcmsSubstituto(), 2));
                    xml.append("</vICMSSubstituto>");
                }
                xml.append("<vICMSSTRet>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVIcmsStRet() != 0 ? values.getVIcmsStRet() : 0), 2));
                xml.append("</vICMSSTRet>");
                xml.append("</ICMSST>");
            } else if (icmsCode == IcmsCst.Cst51.getCode()) {
                xml.append("<ICMS51>");
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CST>");
                xml.append("51");
                xml.append("</CST>");
                if (values != null && values.getModBc() != -1) {
                    xml.append("<modBC>");
                    xml.append(values.getModBc());
                    xml.append("</modBC>");
                }
                if (values != null && values.getPRedBc() != 0) {
                    xml.append("<pRedBC>");
                    xml.append(AppUtils.formatDecimal(values.getPRedBc(), 4));
                    xml.append("</pRedBC>");
                }
                if (values != null && values.getVBc() != 0) {
                    xml.append("<vBC>");
                    xml.append(AppUtils.formatDecimal(values.getVBc(), 2));
                    xml.append("</vBC>");
                }
                if (values != null && values.getPIcms() != 0) {
                    xml.append("<pICMS>");
                    xml.append(AppUtils.formatDecimal(values.getPIcms(), 4));
                    xml.append("</pICMS>");
                }
                if (values != null && values.getVIcms() != 0) {
                    xml.append("<vICMS>");
                    xml.append(AppUtils.formatDecimal(values.getVIcms(), 2));
                    xml.append("</vICMS>");
                }
                if (values != null && values.getVBcFcp() != 0) {
                    xml.append("<vBCFCP>");
                    xml.append(AppUtils.formatDecimal(values.getVBcFcp(), 2));
                    xml.append("</vBCFCP>");
                }
                if (values != null && values.getPFcp() != 0) {
                    xml.append("<pFCP>");
                    xml.append(AppUtils.formatDecimal(values.getPFcp(), 4));
                    xml.append("</pFCP>");
                }
                if (values != null && values.getVFcp() != 0) {
                    xml.append("<vFCP>");
                    xml.append(AppUtils.formatDecimal(values.getVFcp(), 2));
                    xml.append("</vFCP>");
                }
                xml.append("</ICMS51>");
            } else if (icmsCode == IcmsCst.Cst60.getCode()) {
                xml.append("<ICMS60>");
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CST>");
                xml.append("60");
                xml.append("</CST>");
                if (values != null && values.getVBcStRet() != 0) {
                    xml.append("<vBCSTRet>");
                    xml.append(AppUtils.formatDecimal(values.getVBcStRet(), 2));
                    xml.append("</vBCSTRet>");
                }
                if (values != null && values.getPSt() != 0) {
                    xml.append("<pST>");
                    xml.append(AppUtils.formatDecimal(values.getPSt(), 4));
                    xml.append("</pST>");
                }
                if (values != null && values.getVIcmsSubstituto() != 0) {
                    xml.append("<vICMSSubstituto>");
                    xml.append(AppUtils.formatDecimal(values.getVIcmsSubstituto(), 2));
                    xml.append("</vICMSSubstituto>");
                }
                if (values != null && values.getVIcmsStRet() != 0) {
                    xml.append("<vICMSSTRet>");
                    xml.append(AppUtils.formatDecimal(values.getVIcmsStRet(), 2));
                    xml.append("</vICMSSTRet>");
                }
                xml.append("</ICMS60>");
            } else if (icmsCode == IcmsCst.Cst70.getCode()) {
                xml.append("<ICMS70>");
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CST>");
                xml.append("70");
                xml.append("</CST>");
                xml.append("<modBC>");
                xml.append(values != null && values.getModBc() != -1 ? values.getModBc() : 0);
                xml.append("</modBC>");
                xml.append("<pRedBC>");
                xml.append(AppUtils.formatDecimal(values != null && values.getPRedBc() != 0 ? values.getPRedBc() : 0, 4));
                xml.append("</pRedBC>");
                xml.append("<vBC>");
                xml.append(AppUtils.formatDecimal(values != null && values.getVBc() != 0 ? values.getVBc() : 0, 2));
                xml.append("</vBC>");
                xml.append("<pICMS>");
                xml.append(AppUtils.formatDecimal(values != null && values.getPIcms() != 0 ? values.getPIcms() : 0, 4));
                xml.append("</pICMS>");
                xml.append("<vICMS>");
                xml.append(AppUtils.formatDecimal(values != null && values.getVIcms() != 0 ? values.getVIcms() : 0, 2));
                xml.append("</vICMS>");
                if (values != null && values.getVBcFcp() != 0) {
                    xml.append("<vBCFCP>");
                    xml.append(AppUtils.formatDecimal(values.getVBcFcp(), 2));
                    xml.append("</vBCFCP>");
                }
                if (values != null && values.getPFcp() != 0) {
                    xml.append("<pFCP>");
                    xml.append(AppUtils.formatDecimal(values.getPFcp(), 4));
                    xml.append("</pFCP>");
                }
                if (values != null && values.getVFcp() != 0) {
                    xml.append("<vFCP>");
                    xml.append(AppUtils.formatDecimal(values.getVFcp(), 2));
                    xml.append("</vFCP>");
                }
                xml.append("<modBCST>");
                xml.append(values != null && values.getModBcSt() != -1 ? values.getModBcSt() : 0);
                xml.append("</modBCST>");
                if (values != null && values.getPMvaSt() != 0) {
                    xml.append("<pMVAST>");
                    xml.append(AppUtils.formatDecimal(values.getPMvaSt(), 4));
                    xml.append("</pMVAST>");
                }
                if (values != null && values.getPRedBcSt() != 0) {
                    xml.append("<pRedBCST>");
                    xml.append(AppUtils.formatDecimal(values.getPRedBcSt(), 4));
                    xml.append("</pRedBCST>");
                }
                xml.append("<vBCST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVBcSt() != 0 ? values.getVBcSt() : 0), 2));
                xml.append("</vBCST>");
                xml.append("<pICMSST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getPIcmsSt() != 0 ? values.getPIcmsSt() : 0), 4));
                xml.append("</pICMSST>");
                xml.append("<vICMSST>");
                xml.append(AppUtils.formatDecimal((values != null && values.getVIcmsSt() != 0 ? values.getVIcmsSt() : 0), 2));
                xml.append("</vICMSST>");
                if (values != null && values.getVBcFcpSt() != 0) {
                    xml.append("<vBCFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getVBcFcpSt(), 2));
                    xml.append("</vBCFCPST>");
                }
                if (values != null && values.getPFcpSt() != 0) {
                    xml.append("<pFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getPFcpSt(), 4));
                    xml.append("</pFCPST>");
                }
                if (values != null && values.getVFcpSt() != 0) {
                    xml.append("<vFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getVFcpSt(), 2));
                    xml.append("</vFCPST>");
                }
                xml.append("</ICMS70>");
            } else if (icmsCode == IcmsCst.Cst90.getCode()) {
                xml.append("<ICMS90>");
                xml.append("<orig>");
                xml.append(icmsOrigin);
                xml.append("</orig>");
                xml.append("<CST>");
                xml.append("90");
                xml.append("</CST>");
                if (values != null && values.getModBc() != -1) {
                    xml.append("<modBC>");
                    xml.append(values.getModBc());
                    xml.append("</modBC>");
                }
                if (values != null && values.getVBc() != 0) {
                    xml.append("<vBC>");
                    xml.append(AppUtils.formatDecimal(values.getVBc(), 2));
                    xml.append("</vBC>");
                }
                if (values != null && values.getPRedBc() != 0) {
                    xml.append("<pRedBC>");
                    xml.append(AppUtils.formatDecimal(values.getPRedBc(), 4));
                    xml.append("</pRedBC>");
                }
                if (values != null && values.getPIcms() != 0) {
                    xml.append("<pICMS>");
                    xml.append(AppUtils.formatDecimal(values.getPIcms(), 4));
                    xml.append("</pICMS>");
                }
                if (values != null && values.getVIcms() != 0) {
                    xml.append("<vICMS>");
                    xml.append(AppUtils.formatDecimal(values.getVIcms(), 2));
                    xml.append("</vICMS>");
                }
                if (values != null && values.getVBcFcp() != 0) {
                    xml.append("<vBCFCP>");
                    xml.append(AppUtils.formatDecimal(values.getVBcFcp(), 2));
                    xml.append("</vBCFCP>");
                }
                if (values != null && values.getPFcp() != 0) {
                    xml.append("<pFCP>");
                    xml.append(AppUtils.formatDecimal(values.getPFcp(), 4));
                    xml.append("</pFCP>");
                }
                if (values != null && values.getVFcp() != 0) {
                    xml.append("<vFCP>");
                    xml.append(AppUtils.formatDecimal(values.getVFcp(), 2));
                    xml.append("</vFCP>");
                }
                if (values != null && values.getModBcSt() != -1) {
                    xml.append("<modBCST>");
                    xml.append(values.getModBcSt());
                    xml.append("</modBCST>");
                }
                if (values != null && values.getPMvaSt() != 0) {
                    xml.append("<pMVAST>");
                    xml.append(AppUtils.formatDecimal(values.getPMvaSt(), 4));
                    xml.append("</pMVAST>");
                }
                if (values != null && values.getPRedBcSt() != 0) {
                    xml.append("<pRedBCST>");
                    xml.append(AppUtils.formatDecimal(values.getPRedBcSt(), 4));
                    xml.append("</pRedBCST>");
                }
                if (values != null && values.getVBcSt() != 0) {
                    xml.append("<vBCST>");
                    xml.append(AppUtils.formatDecimal(values.getVBcSt(), 2));
                    xml.append("</vBCST>");
                }
                if (values != null && values.getPIcmsSt() != 0) {
                    xml.append("<pICMSST>");
                    xml.append(AppUtils.formatDecimal(values.getPIcmsSt(), 4));
                    xml.append("</pICMSST>");
                }
                if (values != null && values.getVIcmsSt() != 0) {
                    xml.append("<vICMSST>");
                    xml.append(AppUtils.formatDecimal(values.getVIcmsSt(), 2));
                    xml.append("</vICMSST>");
                }
                if (values != null && values.getVBcFcpSt() != 0) {
                    xml.append("<vBCFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getVBcFcpSt(), 2));
                    xml.append("</vBCFCPST>");
                }
                if (values != null && values.getPFcpSt() != 0) {
                    xml.append("<pFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getPFcpSt(), 4));
                    xml.append("</pFCPST>");
                }
                if (values != null && values.getVFcpSt() != 0) {
                    xml.append("<vFCPST>");
                    xml.append(AppUtils.formatDecimal(values.getVFcpSt(), 2));
                    xml.append("</vFCPST>");
                }
                xml.append("</ICMS90>");
            }
        }
        // The sums read the values object directly, whichever group was written. minX feeds the
        // vBC total, minY vICMS and skewX vFCP. Nothing is added when values is null.
        if (values != null) {
            metrics.setMinX(metrics.getMinX() + values.getVBc());
            metrics.setMinY(metrics.getMinY() + values.getVIcms());
            metrics.setSkewX(metrics.getSkewX() + values.getVFcp());
        }
        return xml.toString();
    }

    /**
     * Mirrors buildCofins for PIS. Pis01 or Pis02 write PISAliq, Pis03 writes PISQtde with a
     * per-unit value, Pis04 and Pis06 to Pis09 write PISNT, and anything else writes PISOutr. The
     * rate arrives as a percentage; sendInvoice gets it by multiplying the item's stored fraction
     * by 100.
     */
    private String buildPis(int cstHint, double pisRate, double pisBase, double pisValue, double quantity, Metrics metrics) {
        StringBuilder xml = new StringBuilder();
        if (cstHint == PisCst.Pis01.getCode() || cstHint == PisCst.Pis02.getCode()) {
            xml.append("<PISAliq>");
            xml.append("<CST>");
            xml.append(String.format("%02d", cstHint));
            xml.append("</CST>");
            xml.append("<vBC>");
            xml.append(AppUtils.formatDecimal(pisBase, 2));
            xml.append("</vBC>");
            xml.append("<pPIS>");
            xml.append(AppUtils.formatDecimal(pisRate, 4));
            xml.append("</pPIS>");
            xml.append("<vPIS>");
            xml.append(AppUtils.formatDecimal(pisValue, 2));
            xml.append("</vPIS>");
            xml.append("</PISAliq>");
        } else if (cstHint == PisCst.Pis03.getCode()) {
            // A PIS value of 2.00 over 4 units gives 0.5 per unit. The quantity must be non-zero
            // for a finite result.
            double aliqProd = pisValue / quantity;
            xml.append("<PISQtde>");
            xml.append("<CST>");
            xml.append(String.format("%02d", cstHint));
            xml.append("</CST>");
            xml.append("<vAliqProd>");
            xml.append(AppUtils.formatDecimal(aliqProd, 4));
            xml.append("</vAliqProd>");
            xml.append("<qBCProd>");
            xml.append(AppUtils.formatDecimal(quantity, 4));
            xml.append("</qBCProd>");
            xml.append("<vPIS>");
            xml.append(AppUtils.formatDecimal(pisValue, 2));
            xml.append("</vPIS>");
            xml.append("</PISQtde>");
        } else if (cstHint == PisCst.Pis04.getCode() || cstHint == PisCst.Pis06.getCode() || cstHint == PisCst.Pis07.getCode() || cstHint == PisCst.Pis08.getCode() || cstHint == PisCst.Pis09.getCode()) {
            xml.append("<PISNT>");
            xml.append("<CST>");
            xml.append(String.format("%02d", cstHint));
            xml.append("</CST>");
            xml.append("</PISNT>");
        } else {
            xml.append("<PISOutr>");
            xml.append("<CST>");
            xml.append(String.format("%02d", cstHint));
            xml.append("</CST>");
            xml.append("<vBC>");
            xml.append(AppUtils.formatDecimal(pisBase, 2));
            xml.append("</vBC>");
            xml.append("<pPIS>");
            xml.append(AppUtils.formatDecimal(pisRate, 4));
            xml.append("</pPIS>");
            xml.append("<vPIS>");
            xml.append(AppUtils.formatDecimal(pisValue, 2));
            xml.append("</vPIS>");
            xml.append("</PISOutr>");
        }
        // endY is the vPIS total; scaleX holds vCOFINS.
        metrics.setEndY(metrics.getEndY() + pisValue);
        return xml.toString();
    }

    /**
     * Maps a two-letter state abbreviation, in any letter case, to its StateCode code; configure
     * stores the result in stateCode. Both sp and SP give StateCode.SP's code. An unknown
     * abbreviation returns 0 instead of failing.
     */
    private String stateCodeOf(String uf) {
        String result = "0";
        switch (uf.toUpperCase()) {
            case "RO":
                result = StateCode.RO.getCode();
                break;
            case "AC":
                result = StateCode.AC.getCode();
                break;
            case "AM":
                result = StateCode.AM.getCode();
                break;
            case "RR":
                result = StateCode.RR.getCode();
                break;
            case "PA":
                result = StateCode.PA.getCode();
                break;
            case "AP":
                result = StateCode.AP.getCode();
                break;
            case "TO":
                result = StateCode.TO.getCode();
                break;
            case "MA":
                result = StateCode.MA.getCode();
                break;
            case "PI":
                result = StateCode.PI.getCode();
                break;
            case "CE":
                result = StateCode.CE.getCode();
                break;
            case "RN":
                result = StateCode.RN.getCode();
                break;
            case "PB":
                result = StateCode.PB.getCode();
                break;
            case "PE":
                result = StateCode.PE.getCode();
                break;
            case "AL":
                result = StateCode.AL.getCode();
                break;
            case "SE":
                result = StateCode.SE.getCode();
                break;
            case "BA":
                result = StateCode.BA.getCode();
                break;
            case "MG":
                result = StateCode.MG.getCode();
                break;
            case "ES":
                result = StateCode.ES.getCode();
                break;
            case "RJ":
                result = StateCode.RJ.getCode();
                break;
            case "SP":
                result = StateCode.SP.getCode();
                break;
            case "PR":
                result = StateCode.PR.getCode();
                break;
            case "SC":
                result = StateCode.SC.getCode();
                break;
            case "RS":
                result = StateCode.RS.getCode();
                break;
            case "MS":
                result = StateCode.MS.getCode();
                break;
            case "MT":
                result = StateCode.MT.getCode();
                break;
            case "GO":
                result = StateCode.GO.getCode();
                break;
            case "DF":
                result = StateCode.DF.getCode();
                break;
            case "AN":
                result = StateCode.AN.getCode();
                break;
        }
        return result;
    }

    /**
     * Builds the QR-Code URL from the access key, the environment, the CSC id, and a SHA-1 of the
     * parameters followed by the CSC token. The result is webService's QR-Code base URL, then ?p=,
     * the parameters, a bar and the hash. sendInvoice wraps this result in CDATA before inserting
     * it.
     */
    private String buildQrCodeUrl(String cscId, String cscToken, String issueDate, String emissionType, String key, double net, String digest) throws Exception {

        // issueDate comes from DateUtils.formatDateTime. For text shaped yyyy-MM-ddTHH:mm:ss,
        // characters 8 and 9 are the day. This substring runs before the digest check, so a
        // too-short date throws first.
        String day = issueDate.substring(8, 10);

        // The digest exists only after signing, so this method must run after DalraRo.signXml.
        // sendInvoice calls it right after reading getLastDigest.
        if (digest == null || digest.isEmpty()) {
            throw new Exception("Não é possivel obter a URL do QR-Code de uma NFCe não assinada!");
        }

        String digestHex = toHexChars(digest);

        // Online emission uses key|2|environment|cscId. Contingency, emission 9, inserts the day,
        // the net total and the hex-encoded digest between the environment and cscId.
        String parameters = key + "|2|" + environment + "|" + cscId;

        // Em contingência o QR-Code leva dia, valor e digest
        if (emissionType.equals("9")) {
            // The net total is formatted to two decimals with any comma turned into a dot, so
            // 15,50 becomes 15.50.
            parameters = key + "|2|" + environment + "|" + day + "|" + AppUtils.formatDecimal(net, 2).replace(",", ".") + "|" + digestHex + "|" + cscId;
        }

        // The token is appended to the parameters only for hashing and never appears in the URL.
        // With parameters P and token T, the hash is sha1Hex of PT.
        String hash = sha1Hex(parameters + cscToken);

        return webService.resolveUrl(UrlType.URLQRCODE.getCode()) + "?p=" + parameters + "|" + hash;
    }

    /**
     * Returns the text of the first node that an unprefixed XPath finds in xml. It returns an
     * empty string when nothing matches or parsing fails. The replacements drop the declaration,
     * the default namespace and the infNFe version and Id attributes, so paths such as
     * NFe/infNFe/total/ICMSTot/vNF match with a parser that is not namespace aware.
     */
    private String xpathText(String xpath, String xml) {
        try {
            xml = xml.replaceAll("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
            xml = xml.replaceAll(" xmlns=\"http://www.portalfiscal.inf.br/nfe\"", "");
            xml = xml.replaceAll(" xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"", "");
            xml = xml.replaceAll(" versao=\"4.00\" Id=\"NFe\\d{44}\"", "");

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbFactory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(xml)));

            XPath xPath = XPathFactory.newInstance().newXPath();
            NodeList nodes = (NodeList) xPath.evaluate(xpath, doc, XPathConstants.NODESET);

            // Only the first match is used, so for repeated elements the later ones are ignored.
            if (nodes != null && nodes.getLength() >= 1) {
                return nodes.item(0).getTextContent();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Subtracts diff from the vOutro of the first item that can take it without going below zero;
     * no other item changes. sendInvoice passes the sum of item vOutro minus the sale's addition.
     * With items at 0.00 and 1.00 and a diff of 0.30, the first item is skipped and the second
     * becomes 0.70. A negative diff raises the first item's vOutro. If no item qualifies, nothing
     * changes.
     */
    private void reduceItemValues(ArrayList<NfeItem> items, double diff) {
        try {
            for (NfeItem item : items) {
                if (item.getProduct().getScale() - diff >= 0) {
                    item.getProduct().setScale(item.getProduct().getScale() - diff); //product.vOutro
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds diff to the vDesc of the first item whose discount is below its vProd and stays at or
     * below vProd after the change. sendInvoice passes the sale discount minus the item discount
     * sum. With vProd 5.00 and vDesc 4.90, a diff of 0.20 skips that item, since 5.10 exceeds
     * 5.00, and goes to the next eligible one. If none qualifies, the difference is not applied.
     */
    private void raiseItemValues(ArrayList<NfeItem> items, double diff) {
        try {
            for (NfeItem item : items) {
                if (item.getProduct().getDepth() < item.getProduct().getOffset() && item.getProduct().getDepth() + diff <= item.getProduct().getOffset()) {
                    item.getProduct().setDepth(item.getProduct().getDepth() + diff); //product.vDesc
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps the signed NFe and the protNFe element from the response in an nfeProc document,
     * stores it encoded on the sale, records the protocol number and writes the file. For text
     * like a<protNFe x>b</protNFe>c, splitting on protNFe gives a second part of " x>b</", and the
     * rebuilt text is the whole protNFe element. A response without protNFe throws at
     * component[1], and the catch leaves the sale's XML unchanged. A null sale, or an empty
     * response or signed text, does nothing.
     */
    private void saveAuthorizedXml(SaleDocument sale, String response, String signed) {
        try {
            if (sale != null && !response.isEmpty() && !signed.isEmpty()) {
                String[] component = response.split("protNFe");
                String xProtocol = "<protNFe" + component[1] + "protNFe>";

                StringBuilder nfeProcXml = new StringBuilder();
                nfeProcXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                nfeProcXml.append("<nfeProc versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
                nfeProcXml.append(signed);
                nfeProcXml.append(xProtocol);
                nfeProcXml.append("</nfeProc>");
                sale.setXml(ByteUtils.encode(nfeProcXml.toString().getBytes("UTF-8")));

                // The lookarounds capture only the text between the nProt tags, and the dot does
                // not cross line breaks. The protocol date is the local time of saving, not a time
                // read from the response.
                Pattern protocolRx = Pattern.compile("(?<=<nProt>)(.*)(?=</nProt>)", Pattern.CASE_INSENSITIVE);

                Matcher matcherProtocol = protocolRx.matcher(component[1]);

                if (matcherProtocol.find()) {
                    String protocolNumber = matcherProtocol.group();
                    if (!protocolNumber.isEmpty()) {
                        sale.setProtocolNumber(protocolNumber);
                        sale.setProtocolDate(new Date());
                    }
                }

                String postfix = "";

                // Environment 2 is the same value used for tpAmb. Those files get the "DEMO_"
                // prefix, and every file name ends with the sale's POS key.
                if (PosSession.getInstance(context).getEnvironment() == 2) {
                    postfix = "DEMO_";
                }

                // The sale's fields are set before the file is written, so if the write fails the
                // sale still carries the new XML and protocol.
                String fileName = postfix + String.format("NFCe%s", sale.getPosKey());
                new XmlFileWriter(context).saveXml(nfeProcXml.toString(), fileName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true for a non-zero status that none of the ResultCodes groups claims; sendInvoice
     * then returns the sale untouched. Status 0 is never unclassified, so such a sale goes on to
     * be built and sent.
     */
    private boolean isUnclassifiedCode(int code) {
        if (code == 0) {
            return false;
        }
        return !(ResultCodes.isGroupTwoCode(code) || ResultCodes.isSpecialCode(code) || ResultCodes.isPrimaryCode(code) || ResultCodes.isRejectCode(code) || ResultCodes.isRetryCode(code) || ResultCodes.isCancelCode(code) || ResultCodes.isUnknownCode(code) || ResultCodes.isFailureCode(code) || ResultCodes.isPaymentCode(code) || ResultCodes.isNotifyCode(code));
    }

    /**
     * Called with the paid amount first and vNF second. When paid is below vNF, the difference is
     * added to the first entry the HashMap yields: paid 10.00 and vNF 10.50 raise that entry by
     * 0.50, so the detPag values cover the note. HashMap order is not insertion order, so with
     * several methods it is not set by the sale which one receives the difference.
     */
    private void adjustPaymentTotal(Map<Integer, Double> payments, double itemsTotal, double paymentsTotal) {
        if (itemsTotal < paymentsTotal) {
            double diff = paymentsTotal - itemsTotal;
            try {
                for (Map.Entry<Integer, Double> entry : payments.entrySet()) {
                    entry.setValue(entry.getValue() + diff);
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the first run of 44 digits in the text, or an empty string. A longer run of digits
     * yields its first 44. sendInvoice applies it to a rejection reason to take the key quoted
     * there.
     */
    private String extractAccessKey(String value) {
        if (!value.isEmpty()) {
            Pattern rx = Pattern.compile("([0-9]{44})", Pattern.CASE_INSENSITIVE);
            Matcher matcher = rx.matcher(value);
            if (matcher.find()) {
                return matcher.group(0);
            }
        }
        return "";
    }

    /**
     * Queries the batch receipt and returns webService's status afterwards. An empty receipt
     * returns 0 without a call, which sendInvoice's polling treats the same as no answer yet.
     */
    private int queryReceiptStatus(String receipt) throws Exception {
        if (!receipt.isEmpty()) {
            webService.queryReceipt(receipt);
            return webService.getStatus();
        }
        return 0;
    }

    /**
     * Builds, signs and sends a cancellation event for a key. It returns the status when
     * ResultCodes treats it as a special code; every other status throws with the reason read from
     * the response. On the success path, and only when the response holds a retEvento element, the
     * signed event and that element are wrapped in procEventoNFe and appended, encoded, to xml.
     * configure must run first so stateCode and webService are set.
     */
    public int cancelEvent(int sequence, String justify, String protocol, String key, String taxNumber, StringBuilder xml) throws Exception {

        if (key == null || key.isEmpty()) {
            throw new Exception("A chave de acesso deve ser informada!");
        }

        // Only the length is checked, so a 44-character key that contains letters passes.
        if (key.length() != 44) {
            throw new Exception("A chave de acesso deve conter 44 carateres.");
        }

        if (protocol == null || protocol.isEmpty()) {
            throw new Exception("O protocolo deve ser informado!");
        }

        if (justify == null || justify.isEmpty()) {
            throw new Exception("Insira uma justificativa.");
        }

        // Accents are removed from the justification before it is written; its length is not
        // checked here.
        justify = FiscalTextUtils.removeAccents(justify);

        StringBuilder value = new StringBuilder();
        value.append("<evento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
        // The Id joins ID, the event type, the key and the sequence padded to two characters by
        // AppUtils.padLeft. The event type here must match the tpEvento written below.
        value.append(String.format("<infEvento Id=\"%s\">", String.format("ID%s%s%s", "110111", key, AppUtils.padLeft(String.valueOf(sequence), 2))));
        value.append("<cOrgao>");
        value.append(stateCode);
        value.append("</cOrgao>");
        value.append("<tpAmb>");
        value.append(environment);
        value.append("</tpAmb>");
        // Dots, slashes and hyphens are removed before the length test. A number shaped
        // ddd.ddd.ddd-dd becomes 11 digits and goes to CPF; any other length goes to CNPJ.
        taxNumber = taxNumber.trim();
        taxNumber = taxNumber.replace(".", "");
        taxNumber = taxNumber.replace("/", "");
        taxNumber = taxNumber.replace("-", "");
        if (taxNumber.length() == 11) {
            value.append("<CPF>");
            value.append(taxNumber);
            value.append("</CPF>");
        } else {
            value.append("<CNPJ>");
            value.append(taxNumber);
            value.append("</CNPJ>");
        }
        value.append("<chNFe>");
        value.append(key);
        value.append("</chNFe>");
        value.append("<dhEvento>");
        // dhEvento is the time the event is built, not the time of the sale.
        value.append(DateUtils.formatDateTime(new Date()));
        value.append("</dhEvento>");
        value.append("<tpEvento>");
        value.append("110111");
        value.append("</tpEvento>");
        value.append("<nSeqEvento>");
        value.append(sequence);
        value.append("</nSeqEvento>");
        value.append("<verEvento>");
        value.append("1.00");
        value.append("</verEvento>");
        value.append("<detEvento versao=\"1.00\">");
        value.append("<descEvento>");
        value.append("Cancelamento");
        value.append("</descEvento>");
        value.append("<nProt>");
        value.append(protocol);
        value.append("</nProt>");
        value.append("<xJust>");
        value.append(justify);
        value.append("</xJust>");
        value.append("</detEvento>");
        value.append("</infEvento>");
        value.append("</evento>");

        // Only infEvento is signed. The signed string is both sent and kept for the procEventoNFe
        // wrapper.
        String signed = DalraRo.signXml(value.toString(), "infEvento", webService.getCredentials());

        webService.sendCancel(signed);

        int status = webService.getStatus();

        if (ResultCodes.isSpecialCode(status)) {
            String response = webService.getResponse();

            // The greedy match runs from the first retEvento opening tag to the last closing tag
            // on the same line, because the dot does not cross line breaks.
            Pattern regex = Pattern.compile("<retEvento(.*)</retEvento>", Pattern.CASE_INSENSITIVE);
            Matcher matcher = regex.matcher(response);

            if (matcher.find()) {
                String subXml = matcher.group();

                StringBuilder evento = new StringBuilder();
                evento.append("<procEventoNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">");
                evento.append(signed);
                evento.append(subXml);
                evento.append("</procEventoNFe>");

                byte[] bytes = evento.toString().getBytes("UTF-8");
                // The encoded document is appended after whatever the caller's builder already
                // held. On any other outcome nothing is written to the builder.
                xml.append(ByteUtils.encode(bytes));
            }
            return status;
        }

        String reason = "";

        String response = webService.getResponse();

        // Reached only for statuses isSpecialCode rejects; the method always throws from here on.
        // The status is the event's, so its reason is read from retEvento, past the batch's.
        Pattern regex = Pattern.compile("(?<=<xMotivo>)(.*)(?=</xMotivo>)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = regex.matcher(response.substring(Math.max(0, response.indexOf("<retEvento"))));

        if (matcher.find()) {
            reason = matcher.group();
        }

        if (!reason.isEmpty()) {
            throw new Exception(String.format("Rejeição: %d - %s", status, reason));
        } else {
            throw new Exception(String.format("Rejeição: %d", status));
        }
    }

    /**
     * Turns a stored sale and its issuer data into a PrintConfig for printing: issuer header,
     * items, totals, payments, change, extra text, QR-Code, recipient and protocol. Totals are
     * read from the stored XML rather than from the sale, so the print shows what was signed. It
     * returns null for a null invoice or sale, or when anything throws, after writing a crash log.
     */
    public PrintConfig buildInvoice(Invoice invoice, SaleDocument sale, boolean preview, String layout) {

        if (invoice == null || sale == null) {
            return null;
        }

        try {
            // The stored XML is either the signed NFe or, after saveAuthorizedXml, the nfeProc
            // wrapper. isProcessed picks the matching XPath root below.
            String xml = ByteUtils.decodeBase64(sale.getXml());

            boolean isProcessed = xml.contains("</nfeProc>");

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            // A setting of 1 under XML/DONTPRINTNULLVALUES hides zero-value items from the list;
            // any other value prints them.
            boolean printZeroValues = !(XmlValueReader.selectValue(context, "XML/DONTPRINTNULLVALUES", invoice.getDigest()).equals("1"));

            ReceiptHeader header = new ReceiptHeader();

            // These Invoice getters fill header fields of other names, and sendInvoice reads the
            // same getters for emit. For example, getSeries is the CNPJ, getRecipientDocument the
            // state and getCityName the zip code.
            header.setCorporateName(FiscalTextUtils.removeAccents(invoice.getName()));
            header.setCnpj(invoice.getSeries());
            header.setMunicipalRegistration(invoice.getProtocol());
            header.setStateRegistration(invoice.getIssueDate());
            header.setAddress(FiscalTextUtils.removeAccents(invoice.getEnvironment()));
            header.setNumber(invoice.getSellerName() != null && !invoice.getSellerName().isEmpty() ? invoice.getSellerName() : "S/N");
            header.setDistrict(FiscalTextUtils.removeAccents(invoice.getOperationType()));
            header.setCity(FiscalTextUtils.removeAccents(invoice.getRecipientName()));
            header.setState(invoice.getRecipientDocument());
            header.setZipCode(invoice.getCityName());

            DocumentPrintData data = new DocumentPrintData();
            data.setIssuer(header);
            data.setDate(dateFormat.format(sale.getDate()));
            data.setNumber(sale.getCode());
            data.setSeries(AppUtils.padLeft(String.valueOf(sale.getSeries()), 3));
            data.setCancelled(preview);
            data.setContingency(ResultCodes.isPaymentCode(sale.getStatus()));
            data.setAccessKey(sale.getPosKey());

            ArrayList<PaymentTransaction> mappings = PosSession.getInstance(context).getProducts();

            int items = 0;

            // Quantities below 1 count as one item, and larger ones are truncated after each
            // addition. Quantities 0.5, 2.7 and 1 count 1, then (int)(1 + 2.7) = 3, then 4.
            for (SaleItem saleItem : sale.getItems()) {

                if (saleItem.getQuantity() < 1) {
                    items++;
                } else {
                    items = (int) (items + saleItem.getQuantity());
                }

                // The skip comes after the count, so hidden zero-value items still count.
                if (saleItem.getTotalPrice() == 0 && !printZeroValues) {
                    continue;
                }

                String origin = "UN";

                // The unit defaults to UN. It is replaced by the unit of the first mapping with
                // the item's code and this invoice's id, when that unit is non-empty.
                for (PaymentTransaction mapping : mappings) {

                    if (mapping.getTerminalCode().equals(saleItem.getCode())) {

                        if (mapping.getAccountType() == invoice.getId()) {

                            if (mapping.getCardHolder() != null && !mapping.getCardHolder().isEmpty()) {
                                origin = mapping.getCardHolder();
                            }

                            break;
                        }
                    }
                }

                data.getItems().add(new NfeDocItem(saleItem.getCode(), FiscalTextUtils.removeAccents(saleItem.getDescription()), AppUtils.formatDecimal(saleItem.getQuantity(), 2), origin, AppUtils.formatDecimal(saleItem.getUnitPrice(), 2), AppUtils.formatDecimal(saleItem.getTotalPrice(), 2), null));
            }

            // The same flag chooses the root for the infNFeSupl paths further down.
            String parentNode = !isProcessed ? "NFe/infNFe" : "nfeProc/NFe/infNFe";

            data.setItemCount(AppUtils.formatDecimal(items, 2));
            // The totals are printed as the strings found in the XML, without reformatting.
            data.setTotalValue(xpathText(parentNode + "/total/ICMSTot/vProd", xml));
            data.setDiscount(xpathText(parentNode + "/total/ICMSTot/vDesc", xml));
            data.setSurcharge(xpathText(parentNode + "/total/ICMSTot/vOutro", xml));

            String totalAmount = xpathText(parentNode + "/total/ICMSTot/vNF", xml);

            data.setAmountDue(totalAmount);

            ArrayList<PaymentMethod> banks = PosSession.getInstance(context).getBanks();

            // A non-zero single payment id prints one line with the whole paid amount. Otherwise
            // each split payment prints its own line. A payment id with no matching method prints
            // an empty name.
            if (sale.getPayment() != 0) {

                String methodName = "";

                for (PaymentMethod bank : banks) {
                    if (sale.getPayment() == bank.getId()) {
                        methodName = bank.getName();
                        break;
                    }
                }
                data.getPayments().add(new NfePayment(FiscalTextUtils.removeAccents(methodName.trim()), AppUtils.formatDecimal(sale.getPaid(), 2)));

            } else {

                for (PosPayment payment : sale.getPayments()) {

                    String methodName = "";

                    for (PaymentMethod bank : banks) {
                        if (payment.getPayment() == bank.getId()) {
                            methodName = bank.getName();
                            break;
                        }
                    }
                    data.getPayments().add(new NfePayment(FiscalTextUtils.removeAccents(methodName.trim()), AppUtils.formatDecimal(payment.getValue(), 2)));
                }
            }

            // Change is the paid amount minus vNF, rounded half up and clamped at zero: paid 20.00
            // and vNF 15.50 give 4.50. A missing vNF gives an empty string whose parse throws, so
            // the method returns null.
            double change = sale.getPaid() - Double.parseDouble(totalAmount.replace(",", "."));

            change = AppUtils.roundHalfUp(change, 2);

            data.setChange(AppUtils.formatDecimal((change < 0 ? 0 : change), 2));

            String info = xpathText(parentNode + "/infAdic/infCpl", xml);

            if (info != null && !info.isEmpty()) {
                data.setAdditionalInfo(FiscalTextUtils.removeAccents(info.trim()));
            }

            String parentNodeB = !isProcessed ? "NFe/infNFeSupl" : "nfeProc/NFe/infNFeSupl";

            data.setConsultUrl(xpathText(parentNodeB + "/urlChave", xml));
            // The CDATA wrapper that sendInvoice puts around the QR-Code is removed, leaving just
            // the URL.
            data.setQrCode(xpathText(parentNodeB + "/qrCode", xml).replace("<![CDATA[", "").replace("]]>", ""));

            // The recipient block appears when the sale has a client or a tax number. With only a
            // tax number, just the document is shown.
            if ((sale.getClient() != null && !sale.getClient().isEmpty()) || (sale.getTaxNumber() != null && !sale.getTaxNumber().isEmpty())) {

                DeliveryInfo delivery = new DeliveryInfo();

                if (sale.getClient() != null && !sale.getClient().isEmpty()) {

                    delivery.setName(FiscalTextUtils.removeAccents(sale.getClientDescription()));
                    delivery.setDocument(sale.getTaxNumber());

                    // Once a client is set, address, neighborhood, city, state and zip code are
                    // trimmed without null checks, so all of them must be present.
                    String address = FiscalTextUtils.removeAccents(FiscalTextUtils.truncateToFieldLength("xLgr", FiscalTextUtils.removeAccents(sale.getAddress().trim())));
                    String number = sale.getDoorNumber() != null && !sale.getDoorNumber().isEmpty() ? FiscalTextUtils.truncateToFieldLength("nro", sale.getDoorNumber().trim()) : "S/N";
                    String neighborhood = FiscalTextUtils.removeAccents(FiscalTextUtils.truncateToFieldLength("xBairro", FiscalTextUtils.removeAccents(sale.getNeighborhood().trim())));
                    String city = FiscalTextUtils.removeAccents(sale.getCity().trim());
                    String state = sale.getState().trim();
                    String zipCode = sale.getZipCode().trim();

                    zipCode = zipCode.replace(".", "");
                    zipCode = zipCode.replace("/", "");
                    zipCode = zipCode.replace("-", "");

                    delivery.setAddress(String.format("End.: %s, %s", address, number) + String.format("\nBairro: %s - %s/%s - %s", neighborhood, city, state, zipCode));

                } else {
                    delivery.setDocument(sale.getTaxNumber());
                }

                data.setDelivery(delivery);
            }

            if (sale.getProtocolNumber() != null && !sale.getProtocolNumber().isEmpty() && sale.getProtocolDate() != null) {
                data.setAuthorizationProtocol(sale.getProtocolNumber());
                data.setAuthorizationDate(dateFormat.format(sale.getProtocolDate()));
            }

            if (sale.getObservations() != null && !sale.getObservations().isEmpty()) {
                data.setNotice(FiscalTextUtils.removeAccents(sale.getObservations().trim()));
            }

            PrintConfig source = new PrintConfig();

            // Layout 1 and layout 2 select the alternate documents; any other string uses NFCe1.
            switch (layout) {
                case "1": {
                    source.setSource(DocumentType.NFCe2);
                    break;
                }
                case "2": {
                    source.setSource(DocumentType.NFCe3);
                    break;
                }
                default: {
                    source.setSource(DocumentType.NFCe1);
                    break;
                }
            }

            source.setPalette(data);

            return source;

        } catch (Exception ex) {
            ex.printStackTrace();
            LogFiles.writeCrashLog(context, "NFeManager", ex.getMessage(), ex.getStackTrace());
        }
        return null;
    }

    /**
     * Consults the key and, on a non-zero status with a response, stores the status on the sale.
     * Unless the stored XML is already an nfeProc with a protocol number, it then rebuilds that
     * XML with saveAuthorizedXml from the consultation response. Errors are printed, and the sale
     * keeps whatever was set before the failure.
     */
    public void handleConsultation(SaleDocument sale, String accessKey) {
        try {
            if (sale != null && !accessKey.isEmpty()) {

                webService.consult(accessKey);

                int status = webService.getStatus();

                String response = webService.getResponse();

                if (status != 0 && response != null && !response.isEmpty()) {
                    sale.setStatus(status);

                    String xml = ByteUtils.decodeBase64(sale.getXml());

                    // Skipping needs both the nfeProc wrapper and a protocol number; a wrapper
                    // without a protocol number is rebuilt.
                    boolean isProcessed = xml.contains("nfeProc") && sale.getProtocolNumber() != null && !sale.getProtocolNumber().isEmpty();

                    if (!isProcessed) {
                        // Salva/Substitui xml processado
                        saveAuthorizedXml(sale, response, xml);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for the service status and returns true only for status 107. Any exception gives false,
     * including the one raised on an instance that configure has not set up.
     */
    public boolean isServiceActive() {
        try {
            webService.checkService();
            return webService.getStatus() == 107;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Sets stateCode from the invoice's state abbreviation and creates a new webService for that
     * state and the environment. With an A1 certificate it also loads the certificate bytes and
     * decodes the Base64 password into credentials. It must run before any call that uses
     * webService or stateCode. A null invoice changes nothing, and other certificate types get no
     * credentials here.
     */
    public void configure(Invoice invoice) throws Exception {

        if (invoice != null) {

            stateCode = stateCodeOf(invoice.getRecipientDocument());

            webService = new RequestCallback(context, stateCode, environment);

            if (invoice.getDiscount() == CertificateType.A1.getCode()) {

                // An A1 certificate needs a non-empty carrier value, a non-empty encoded password
                // and certificate bytes. Missing any one of them throws the same message.
                if (invoice.getCarrier() != null && !invoice.getCarrier().isEmpty() && invoice.getObservations() != null && !invoice.getObservations().isEmpty()) {

                    if (invoice.getSignature() != null && invoice.getSignature().length > 0) {

                        String password = ByteUtils.decodeBase64(invoice.getObservations());

                        KeyCredentials credentials = new KeyCredentials(CertificateType.A1, invoice.getSignature(), password);

                        webService.setCredentials(credentials);

                    } else {
                        throw new Exception("Certificado digital não encontrado!");
                    }
                } else {
                    throw new Exception("Certificado digital não encontrado!");
                }
            }
        }
    }

    /**
     * Builds one NFC-e from the sale, signs it, adds the QR-Code, and then either sends it or
     * keeps it for contingency, returning the same sale object updated. The steps run in a
     * required order: per-item taxes and metrics sums, the discount and extra adjustment,
     * buildDetails, totals and vNF, payments, extra text, access key, signing, QR-Code. Rejections
     * throw with a Rejeição message. The duplicate-key case instead returns the sale with its
     * message in accessKey.
     */
    public SaleDocument sendInvoice(SaleDocument saleDocument, Invoice invoice, Organization organization) throws Exception {

        // token selects the path. No network, or a session flagged as taxed, gives emission 9 and
        // the document is not sent.
        boolean token = (AppUtils.isNetworkConnected(context) && !PosSession.getInstance(context).isTaxed());

        // The log line is written only after this check, so a skipped sale leaves no log entry.
        if (isUnclassifiedCode(saleDocument.getStatus())) {
            return saleDocument;
        }

        LogFiles.writeLog(context, "NFeManager", String.format("Trying to send NFC-e: %s Series: %s", saleDocument.getCode(), saleDocument.getSeries()));

        if (invoice == null) {
            return saleDocument;
        }

        StringBuilder nfe = new StringBuilder();
        nfe.append("<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");

        StringBuilder ide = new StringBuilder();
        ide.append("<ide>");
        ide.append("<cUF>");
        ide.append(stateCode);
        ide.append("</cUF>");

        // The random code lies between 10000000 and 99999999, so it always has eight digits; it
        // goes into both cNF and the access key.
        String series = String.valueOf(new Random().nextInt(90000000) + 10000000);

        ide.append("<cNF>");
        ide.append(series);
        ide.append("</cNF>");

        ide.append("<natOp>");

        ArrayList<OperationNature> natures = PosSession.getInstance(context).getCfops();

        String natOp = "VENDA";

        // natOp stays VENDA unless a nature with the sale's CFOP code has series 1 and model 1.
        // The text is then reduced to alphanumerics and cut to the field length.
        if (saleDocument.getCfop() > 0) {
            for (OperationNature nature : natures) {
                if (nature.getCode() == saleDocument.getCfop()) {
                    if (nature.getSeries() == 1 && nature.getModel() == 1) {
                        natOp = nature.resume();
                        break;
                    }
                }
            }
        }

        ide.append(FiscalTextUtils.truncateToFieldLength("natOp", FiscalTextUtils.alphanumericOnly(natOp)));

        ide.append("</natOp>");
        ide.append("<mod>");
        ide.append("65");
        ide.append("</mod>");
        ide.append("<serie>");
        // The series falls back from the sale to the invoice sequence to 1. The ConfigData call
        // below repeats the same chain, so the two must change together.
        int serie;
        if (saleDocument.getSeries() != 0) {
            serie = saleDocument.getSeries();
        } else if (invoice.getSequence() != 0) {
            serie = invoice.getSequence();
        } else {
            serie = 1;
        }
        ide.append(serie);
        ide.append("</serie>");
        ide.append("<nNF>");
        // The sale code must be numeric, because parseInt throws otherwise, before anything is
        // signed or sent.
        int id = Integer.parseInt(saleDocument.getCode());
        ide.append(id);
        ide.append("</nNF>");

        String issueDate = DateUtils.formatDateTime(saleDocument.getDate());

        ide.append("<dhEmi>");
        ide.append(issueDate);
        ide.append("</dhEmi>");
        ide.append("<tpNF>");
        ide.append("1");
        ide.append("</tpNF>");
        ide.append("<idDest>");

        // idDest compares the issuer's state with the organization's state: equal gives 1,
        // different gives 2, and no organization gives 1.
        if (organization != null) {
            if (invoice.getRecipientDocument().equals(organization.getState())) {
                ide.append("1");
            } else if (!invoice.getRecipientDocument().equals(organization.getState())) {
                ide.append("2");
            } else {
                ide.append("3");
            }
        } else {
            ide.append("1");
        }

        ide.append("</idDest>");

        // The city code comes from the invoice model and, when that is 0, from the XML/CMUN
        // setting. An empty setting leaves 0 in both cMunFG and cMun.
        long cityCode = invoice.getModel();

        if (cityCode == 0) {

            String value = XmlValueReader.selectValue(context, "XML/CMUN", invoice.getDigest());

            if (!value.isEmpty()) {
                cityCode = Long.parseLong(value);
            }
        }

        ide.append("<cMunFG>");
        ide.append(cityCode);
        ide.append("</cMunFG>");
        ide.append("<tpImp>");
        ide.append("4");
        ide.append("</tpImp>");

        // Sem conexão ou em modo contingência a nota é emitida offline (tpEmis 9)
        String emission = token ? "1" : "9";

        ide.append("<tpEmis>");
        ide.append(emission);
        ide.append("</tpEmis>");

        // dhCont is taken at build time, while dhEmi is the sale's own date.
        if (emission.equals("9")) {

            String contingency = DateUtils.formatDateTime(new Date());

            ide.append("<dhCont>");
            ide.append(contingency);
            ide.append("</dhCont>");
            ide.append("<xJust>");
            ide.append("CONTINGENCIA OFFLINE PARA NFCe");
            ide.append("</xJust>");
        }

        // The 1 is a placeholder. ideXml later replaces the exact text <cDV>1</cDV> with the key's
        // check digit, so this text must not change.
        ide.append("<cDV>");
        ide.append("1");
        ide.append("</cDV>");
        ide.append("<tpAmb>");
        ide.append(environment);
        ide.append("</tpAmb>");
        ide.append("<finNFe>");
        ide.append("1");
        ide.append("</finNFe>");
        ide.append("<indFinal>");
        ide.append("1");
        ide.append("</indFinal>");
        ide.append("<indPres>");
        ide.append("1");
        ide.append("</indPres>");
        ide.append("<procEmi>");
        ide.append("0");
        ide.append("</procEmi>");
        ide.append("<verProc>");
        ide.append("PDVdroid").append(" ");
        // verProc keeps only the digits and dots of the version name. If the lookup fails, the
        // element holds the prefix alone.
        try {
            ide.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName.replaceAll("[^0-9.]", ""));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ide.append("</verProc>");
        ide.append("</ide>");

        StringBuilder emit = new StringBuilder();

        emit.append("<emit>");
        // The issuer document goes to CNPJ only when the invoice status equals the CNPJ document
        // type; any other value writes CPF. Separators are removed, but the number is not
        // validated.
        if (invoice.getStatus() == PosConstants.DocumentType.CNPJ.getCode()) {
            String documentNumber = invoice.getSeries().trim();
            documentNumber = documentNumber.replace(".", "");
            documentNumber = documentNumber.replace("/", "");
            documentNumber = documentNumber.replace("-", "");
            emit.append("<CNPJ>");
            emit.append(documentNumber);
            emit.append("</CNPJ>");
        } else {
            String documentNumber = invoice.getSeries().trim();
            documentNumber = documentNumber.replace(".", "");
            documentNumber = documentNumber.replace("/", "");
            documentNumber = documentNumber.replace("-", "");
            emit.append("<CPF>");
            emit.append(documentNumber);
            emit.append("</CPF>");
        }

        // xNome comes from getAccessKey and xFant from getName. Each is filtered to fiscal
        // characters, stripped of accents and cut to its field length.
        String name = FiscalTextUtils.truncateToFieldLength("xNome", FiscalTextUtils.removeAccents(FiscalTextUtils.fiscalCharsOnly(invoice.getAccessKey().trim())));
        String fantasyName = FiscalTextUtils.truncateToFieldLength("xFant", FiscalTextUtils.removeAccents(FiscalTextUtils.fiscalCharsOnly(invoice.getName().trim())));

        emit.append("<xNome>");
        emit.append(name);
        emit.append("</xNome>");
        emit.append("<xFant>");
        emit.append(fantasyName);
        emit.append("</xFant>");
        emit.append("<enderEmit>");
        emit.append("<xLgr>");
        emit.append(FiscalTextUtils.truncateToFieldLength("xLgr", FiscalTextUtils.removeAccents(invoice.getEnvironment().trim())));
        emit.append("</xLgr>");
        emit.append("<nro>");
        emit.append(invoice.getSellerName() != null && !invoice.getSellerName().isEmpty() ? FiscalTextUtils.truncateToFieldLength("nro", invoice.getSellerName().trim()) : "S/N");
        emit.append("</nro>");

        if (invoice.getSellerDocument() != null && !invoice.getSellerDocument().isEmpty()) {
            emit.append("<xCpl>");
            emit.append(FiscalTextUtils.truncateToFieldLength("xCpl", FiscalTextUtils.removeAccents(invoice.getSellerDocument().trim())));
            emit.append("</xCpl>");
        }

        emit.append("<xBairro>");
        emit.append(FiscalTextUtils.truncateToFieldLength("xBairro", FiscalTextUtils.removeAccents(invoice.getOperationType().trim())));
        emit.append("</xBairro>");
        emit.append("<cMun>");
        emit.append(cityCode);
        emit.append("</cMun>");
        emit.append("<xMun>");
        emit.append(FiscalTextUtils.truncateToFieldLength("xMun", FiscalTextUtils.removeAccents(invoice.getRecipientName().trim())));
        emit.append("</xMun>");
        emit.append("<UF>");
        emit.append(invoice.getRecipientDocument().trim());
        emit.append("</UF>");

        String zipCode = invoice.getCityName().trim();
        zipCode = zipCode.replace(".", "");
        zipCode = zipCode.replace("/", "");
        zipCode = zipCode.replace("-", "");

        emit.append("<CEP>");
        emit.append(zipCode);
        emit.append("</CEP>");
        // The phone keeps digits only. A value that is empty after that, or equals 0, writes no
        // fone, and parseLong drops any leading zeros.
        if (invoice.getEmissionType() != null && !invoice.getEmissionType().isEmpty()) {
            String value = invoice.getEmissionType();
            value = value.replaceAll("[^\\d]", "");
            if (!value.isEmpty()) {
                long phone = Long.parseLong(value);
                if (phone != 0) {
                    emit.append("<fone>");
                    emit.append(phone);
                    emit.append("</fone>");
                }
            }
        }
        emit.append("</enderEmit>");
        if (invoice.getIssueDate() != null && !invoice.getIssueDate().isEmpty()) {
            String stateRegistration = invoice.getIssueDate().trim();
            stateRegistration = stateRegistration.replace(".", "");
            stateRegistration = stateRegistration.replace("/", "");
            stateRegistration = stateRegistration.replace("-", "");
            emit.append("<IE>");
            emit.append(stateRegistration);
            emit.append("</IE>");
        }
        // CNAE is written only inside the IM branch with a non-empty value, and only the first
        // entry of a semicolon list is used.
        if (invoice.getProtocol() != null && !invoice.getProtocol().isEmpty()) {
            String municipalRegistration = invoice.getProtocol().trim();
            municipalRegistration = municipalRegistration.replace(".", "");
            municipalRegistration = municipalRegistration.replace("/", "");
            municipalRegistration = municipalRegistration.replace("-", "");
            emit.append("<IM>");
            emit.append(FiscalTextUtils.truncateToFieldLength("IM", municipalRegistration));
            emit.append("</IM>");
            if (invoice.getXmlVersion() != null && !invoice.getXmlVersion().isEmpty()) {
                String cnae = invoice.getXmlVersion().trim();
                cnae = cnae.replace(".", "");
                cnae = cnae.replace("/", "");
                cnae = cnae.replace("-", "");
                String[] cnaes = cnae.split(";");
                if (cnaes.length > 0) {
                    emit.append("<CNAE>");
                    emit.append(cnaes[0]);
                    emit.append("</CNAE>");
                }
            }
        }
        // crt also drives the CSOSN or CST parsing and buildIcms below. A regime outside both
        // lists throws before any item is processed.
        int crt;
        if (invoice.getInstallments() == PosConstants.TaxRegime.REAL_PROFIT.getCode() || invoice.getInstallments() == PosConstants.TaxRegime.REAL_N_PROFIT.getCode() || invoice.getInstallments() == PosConstants.TaxRegime.PRESUMED_PROFIT.getCode() || invoice.getInstallments() == PosConstants.TaxRegime.PRESUMED_N_PROFIT.getCode()) {
            crt = 3;
        } else if (invoice.getInstallments() == PosConstants.TaxRegime.SIMPLE_NATIONAL.getCode() || invoice.getInstallments() == PosConstants.TaxRegime.SIMPLE_NATIONAL_MEI.getCode()) {
            crt = 1;
        } else {
            throw new Exception("O seu regime tributário (Imune ou Isento) não permite efetuar a operação.");
        }
        emit.append("<CRT>");
        emit.append(crt);
        emit.append("</CRT>");
        emit.append("</emit>");

        StringBuilder dest = new StringBuilder();

        // dest takes one of three shapes: a full one from the organization, a short one from the
        // sale's tax number, or, only in homologation, a placeholder recipient. Outside these
        // cases no dest is written.
        if (organization != null) {

            dest.append("<dest>");

            if (organization.getNumber() != null && !organization.getNumber().isEmpty()) {
                if (organization.getRegistrationType() == PosConstants.DocumentType.CNPJ.getCode()) {

                    String taxNumber = organization.getNumber().trim();
                    taxNumber = taxNumber.replace(".", "");
                    taxNumber = taxNumber.replace("/", "");
                    taxNumber = taxNumber.replace("-", "");

                    dest.append("<CNPJ>");
                    dest.append(taxNumber);
                    dest.append("</CNPJ>");
                } else {
                    String taxNumber = organization.getNumber().trim();
                    taxNumber = taxNumber.replace(".", "");
                    taxNumber = taxNumber.replace("/", "");
                    taxNumber = taxNumber.replace("-", "");

                    dest.append("<CPF>");
                    dest.append(taxNumber);
                    dest.append("</CPF>");
                }
            } else {
                // An organization with no number gets a constant CNPJ.
                dest.append("<CNPJ>").append("99999999000191").append("</CNPJ>");
            }

            // In homologation, xNome is the constant test text whatever the client is called.
            String hmlg = environment.equals(Environment.HOMOLOGACAO.getCode()) ? "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL" : FiscalTextUtils.truncateToFieldLength("xNome", FiscalTextUtils.removeAccents(saleDocument.getClientDescription().trim()));

            dest.append("<xNome>");
            dest.append(hmlg);
            dest.append("</xNome>");

            // enderDest is written only when address, neighborhood, city and zip code are all
            // non-empty.
            if (saleDocument.getAddress() != null && !saleDocument.getAddress().isEmpty() && saleDocument.getNeighborhood() != null && !saleDocument.getNeighborhood().isEmpty() && saleDocument.getCity() != null && !saleDocument.getCity().isEmpty() && saleDocument.getZipCode() != null && !saleDocument.getZipCode().isEmpty()) {

                StringBuilder enderDest = new StringBuilder();
                enderDest.append("<enderDest>");
                enderDest.append("<xLgr>");
                enderDest.append(FiscalTextUtils.truncateToFieldLength("xLgr", FiscalTextUtils.removeAccents(saleDocument.getAddress().trim())));
                enderDest.append("</xLgr>");
                enderDest.append("<nro>");
                enderDest.append(saleDocument.getDoorNumber() != null && !saleDocument.getDoorNumber().isEmpty() ? FiscalTextUtils.truncateToFieldLength("nro", saleDocument.getDoorNumber().trim()) : "S/N");
                enderDest.append("</nro>");

                if (saleDocument.getComplement() != null && !saleDocument.getComplement().isEmpty()) {
                    enderDest.append("<xCpl>");
                    enderDest.append(FiscalTextUtils.truncateToFieldLength("xCpl", FiscalTextUtils.removeAccents(saleDocument.getComplement().trim())));
                    enderDest.append("</xCpl>");
                }

                enderDest.append("<xBairro>");
                enderDest.append(FiscalTextUtils.truncateToFieldLength("xBairro", FiscalTextUtils.removeAccents(saleDocument.getNeighborhood().trim())));
                enderDest.append("</xBairro>");

                // A zero city code is looked up from XML/CMUN with the organization's notes and
                // stored on the sale, so later calls reuse it. A lookup that gives 0 keeps 0 in
                // cMun.
                if (saleDocument.getCityCode() == 0) {

                    String value = XmlValueReader.selectValue(context, "XML/CMUN", organization.getNotes());

                    if (!value.isEmpty()) {
                        long cCode = Long.parseLong(value);
                        if (cCode != 0) {
                            saleDocument.setCityCode(cCode);
                        }
                    }
                }

                enderDest.append("<cMun>");
                enderDest.append(saleDocument.getCityCode());
                enderDest.append("</cMun>");
                enderDest.append("<xMun>");
                enderDest.append(saleDocument.getCity().trim());
                enderDest.append("</xMun>");
                enderDest.append("<UF>");
                enderDest.append(saleDocument.getState().trim());
                enderDest.append("</UF>");

                String cep = saleDocument.getZipCode().trim();
                cep = cep.replace(".", "");
                cep = cep.replace("/", "");
                cep = cep.replace("-", "");

                enderDest.append("<CEP>");
                enderDest.append(cep);
                enderDest.append("</CEP>");
                enderDest.append("<cPais>");
                enderDest.append("1058");
                enderDest.append("</cPais>");
                enderDest.append("<xPais>");
                enderDest.append("Brasil");
                enderDest.append("</xPais>");
                enderDest.append("</enderDest>");

                dest.append(enderDest);
            }

            dest.append("<indIEDest>");
            dest.append("9");
            dest.append("</indIEDest>");

            // ISUF is written only for an organization in AM that has another registration.
            if (organization.getState().equals("AM") && organization.getOtherRegistration() != null && !organization.getOtherRegistration().isEmpty()) {

                String taxNumber = organization.getOtherRegistration().trim();
                taxNumber = taxNumber.replace(".", "");
                taxNumber = taxNumber.replace("/", "");
                taxNumber = taxNumber.replace("-", "");

                dest.append("<ISUF>");
                dest.append(taxNumber);
                dest.append("</ISUF>");
            }
            if (organization.getMunicipalRegistration() != null && !organization.getMunicipalRegistration().isEmpty()) {

                String municipalRegistration = organization.getMunicipalRegistration().trim();
                municipalRegistration = municipalRegistration.replace(".", "");
                municipalRegistration = municipalRegistration.replace("/", "");
                municipalRegistration = municipalRegistration.replace("-", "");

                dest.append("<IM>");
                dest.append(FiscalTextUtils.truncateToFieldLength("IM", municipalRegistration));
                dest.append("</IM>");
            }
            if (organization.getEmail() != null && !organization.getEmail().isEmpty()) {
                dest.append("<email>");
                dest.append(FiscalTextUtils.truncateToFieldLength("email", organization.getEmail().trim()));
                dest.append("</email>");
            }
            dest.append("</dest>");
        } else if (saleDocument.getTaxNumber() != null && !saleDocument.getTaxNumber().isEmpty()) {
            dest.append("<dest>");
            // The length is taken from the trimmed text before separators are removed. Lengths
            // other than 14 or 11 write no document tag.
            if (saleDocument.getTaxNumber().trim().length() == 14) {
                String taxNumber = saleDocument.getTaxNumber().trim();
                taxNumber = taxNumber.replace(".", "");
                taxNumber = taxNumber.replace("/", "");
                taxNumber = taxNumber.replace("-", "");
                dest.append("<CNPJ>");
                dest.append(taxNumber);
                dest.append("</CNPJ>");
            } else if (saleDocument.getTaxNumber().trim().length() == 11) {
                String taxNumber = saleDocument.getTaxNumber().trim();
                taxNumber = taxNumber.replace(".", "");
                taxNumber = taxNumber.replace("/", "");
                taxNumber = taxNumber.replace("-", "");
                dest.append("<CPF>");
                dest.append(taxNumber);
                dest.append("</CPF>");
            }
            if (environment.equals(Environment.HOMOLOGACAO.getCode())) {
                dest.append("<xNome>");
                dest.append("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
                dest.append("</xNome>");
            }
            dest.append("<indIEDest>");
            dest.append("9");
            dest.append("</indIEDest>");
            dest.append("</dest>");
        } else if (environment.equals(Environment.HOMOLOGACAO.getCode())) {
            dest.append("<dest>");
            dest.append("<CNPJ>").append("99999999000191").append("</CNPJ>");
            dest.append("<xNome>");
            dest.append("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
            dest.append("</xNome>");
            dest.append("<indIEDest>");
            dest.append("9");
            dest.append("</indIEDest>");
            dest.append("</dest>");
        }

        ArrayList<PaymentMethod> operations = PosSession.getInstance(context).getBanks();

        Map<Integer, Double> payments = new HashMap<>();

        double vPag = 0;

        // With more than one split payment, amounts are summed per payment id and vPag is their
        // total; splits of 10.00 and 5.00 on the same id leave 15.00 in the map. Otherwise the
        // sale's single payment id gets the whole paid amount.
        if (saleDocument.getPayments() != null && saleDocument.getPayments().size() > 1) {
            for (PosPayment orderPayment : saleDocument.getPayments()) {
                if (payments.containsKey(orderPayment.getPayment())) {
                    payments.put(orderPayment.getPayment(), payments.get(orderPayment.getPayment()) + orderPayment.getValue());
                } else {
                    payments.put(orderPayment.getPayment(), orderPayment.getValue());
                }
                vPag += orderPayment.getValue();
            }
        } else {
            if (payments.containsKey(saleDocument.getPayment())) {
                payments.put(saleDocument.getPayment(), payments.get(saleDocument.getPayment()) + saleDocument.getPaid());
            } else {
                payments.put(saleDocument.getPayment(), saleDocument.getPaid());
            }
            vPag = saleDocument.getPaid();
        }

        // These sale-level totals are compared with the item sums after the loop.
        double vDesc = saleDocument.getDiscount();
        double vOutro = saleDocument.getAddition();

        ArrayList<PaymentTransaction> mappings = PosSession.getInstance(context).getProducts();
        ArrayList<SalesRecord> salesRecords = PosSession.getInstance(context).getIbptEntries();
        ArrayList<NfeItem> items = new ArrayList<>();

        int itemNumber = 0;

        double vDescTot = 0;
        double vOutroTot = 0;
        double stateImpostTotal = 0;
        double federalImpostTotal = 0;
        double municipalImpostTotal = 0;

        // One Metrics collects every running total for this note. The tax builders,
        // buildIbsCbsXml, the IBPT step and buildDetails all add into it before the total block
        // reads it.
        Metrics metrics = new Metrics();

        // A sale item becomes an NFe item only when a mapping has its code and the invoice's id.
        // Items without one are left out of det and out of every total.
        for (SaleItem item : saleDocument.getItems()) {

            for (PaymentTransaction mapping : mappings) {

                if (mapping.getTerminalCode().equals(item.getCode())) {

                    if (mapping.getAccountType() == invoice.getId()) {

                        // Amounts are rounded to invoice.getQuantity() decimals. The gross total
                        // is quantity times unit price only when a user discount exists; otherwise
                        // the item's own total price is used. The unit value is total divided by
                        // quantity, so 3 units totalling 10.00 at two decimals give 3.33.
                        double total = AppUtils.roundHalfUp((item.getQuantity() * item.getUnitPrice()), invoice.getQuantity());
                        total = item.getDiscountUser() > 0 || item.getDiscountUserPercentage() > 0 ? total : item.getTotalPrice();
                        double discount = AppUtils.roundHalfUp(item.getDiscount(), invoice.getQuantity());
                        double addition = AppUtils.roundHalfUp(item.getAddition(), invoice.getQuantity());
                        double unit = AppUtils.roundHalfUp((total / item.getQuantity()), invoice.getQuantity());

                        // A discount larger than the item total is capped at the total.
                        discount = (discount <= total) ? AppUtils.roundHalfUp(discount, invoice.getQuantity()) : total;
                        double additionTotal = AppUtils.roundHalfUp(addition, invoice.getQuantity());

                        // A value of 0 in XML/DESCONTO or XML/ACRESCIMO for this product removes
                        // its discount or its extra from the note.
                        String value1 = XmlValueReader.selectValue(context, "XML/DESCONTO", mapping.getMerchantName());
                        if (value1.equals("0")) {
                            discount = 0;
                        }
                        String value2 = XmlValueReader.selectValue(context, "XML/ACRESCIMO", mapping.getMerchantName());
                        if (value2.equals("0")) {
                            additionTotal = 0;
                        }

                        String unitName = mapping.getCardHolder();
                        if (unitName == null || unitName.isEmpty()) {
                            unitName = "UN";
                        }

                        String codeRx = "SEM GTIN";

                        // The mapping's code is used as GTIN only for the listed barcode types and
                        // only when Validators accepts it. Otherwise SEM GTIN goes into both cEAN
                        // and cEANTrib.
                        if (mapping.getResultCode() == PosConstants.BarcodeType.BARCODE_EAN.getCode() || mapping.getResultCode() == PosConstants.BarcodeType.BARCODE_EAN_MARGIN.getCode() || mapping.getResultCode() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() || mapping.getResultCode() == PosConstants.BarcodeType.BARCODE_GRILL.getCode() || mapping.getResultCode() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode() || mapping.getResultCode() == PosConstants.BarcodeType.PRODUCT_SEARCH.getCode() || mapping.getResultCode() == PosConstants.BarcodeType.PRODUCT_SEARCH_MARGIN.getCode()) {
                            if (mapping.getDescription() != null && !mapping.getDescription().isEmpty()) {
                                String gtin = mapping.getDescription().trim();
                                if (Validators.isValidDocument(gtin)) {
                                    codeRx = gtin;
                                }
                            }
                        }

                        SignatureInfo product = new SignatureInfo();

                        // Código do produto
                        product.setSignerName(FiscalTextUtils.truncateToFieldLength("cProd", mapping.getTerminalCode().trim()));

                        // GTIN do produto
                        product.setDocumentPath(codeRx);

                        // In homologation, the first item's description is the constant test text;
                        // later items keep their own descriptions.
                        String descriptionRx = itemNumber == 0 && environment.equals(Environment.HOMOLOGACAO.getCode()) ? "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL" : FiscalTextUtils.truncateToFieldLength("xProd", FiscalTextUtils.stripSpecialChars(FiscalTextUtils.removeAccents(mapping.getOperatorCode().trim())));

                        // Descrição do produto ou serviço
                        product.setNamespace(descriptionRx);

                        // Código NCM
                        product.setSignatureValue(AppUtils.padLeft(String.valueOf(mapping.getStatus()), 8));

                        // The same NCM number keys the EXTIPI lookup, the ICMS and FCP calculation
                        // and the IBPT rates.
                        int productCode = mapping.getStatus();

                        for (NcmEntry printer : PosSession.getInstance(context).getNcmCodes()) {

                            if (printer.getProductCode() == productCode && printer.getCode() != 0) {
                                product.setDigestMethod(AppUtils.padLeft(String.valueOf(printer.getCode()), 3));
                                break;
                            }
                        }

                        // Cód.Fiscal de Operação e Prestação
                        product.setRetryCount(mapping.getInstallments());

                        // CEST is set only when non-zero; otherwise buildDetails writes its
                        // default.
                        if (mapping.getCardType() != 0) {
                            product.setTransformName(AppUtils.padLeft(String.valueOf(mapping.getCardType()), 7));
                        }

                        // Unidade de comercialização
                        product.setSubject(FiscalTextUtils.truncateToFieldLength("uCom", unitName));

                        // Quantidade de comercialização
                        product.setAmount(AppUtils.roundHalfUp(item.getQuantity(), invoice.getItemCount()));

                        // Valor unitário de comercialização
                        product.setRatio(unit);

                        // Valor unitário de tributação
                        product.setHeight(unit);

                        // Valor total bruto dos produtos ou serviços
                        product.setOffset(total);

                        // GTIN da unidade tributável
                        product.setOwner(codeRx);

                        // Desconto
                        product.setDepth(discount);

                        // Outras despesas
                        product.setScale(additionTotal);

                        // Unidade tributável
                        product.setIssuer(FiscalTextUtils.truncateToFieldLength("uTrib", unitName));

                        // Quantidade tributável do produto
                        product.setWeight(AppUtils.roundHalfUp(item.getQuantity(), invoice.getItemCount()));

                        // indTot is set to 1 for every item.
                        product.setCount(1);

                        itemNumber++;

                        NfeItem nfeItem = new NfeItem();
                        nfeItem.setItemNumber(itemNumber);
                        nfeItem.setProduct(product);

                        vDescTot += discount;
                        vOutroTot += additionTotal;

                        int taxSituation = mapping.getEntryMode();

                        int icmsCode;
                        int orig;
                        int cstOrCsosn;

                        // Under Simples the situation has four characters: the origin, then the
                        // CSOSN, so 1102 gives origin 1 and CSOSN 102. Otherwise it has three
                        // characters: the origin, then the CST, so 160 gives origin 1 and CST 60,
                        // and cstOrCsosn is set to 900.
                        if (crt == 1) {
                            String value = AppUtils.padLeft(String.valueOf(taxSituation), 4);
                            icmsCode = 0;
                            orig = Integer.parseInt(value.substring(0, 1));
                            cstOrCsosn = Integer.parseInt(value.substring(1));
                        } else {
                            String value = AppUtils.padLeft(String.valueOf(taxSituation), 3);
                            orig = Integer.parseInt(value.substring(0, 1));
                            icmsCode = Integer.parseInt(value.substring(1));
                            cstOrCsosn = 900;
                        }

                        int code = mapping.getReceiptNumber();

                        // The PIS and COFINS CSTs default to 99 when the mapping has none, which
                        // buildPis and buildCofins write as their Outr group.
                        int cofinsCode = (code > 0) ? code : 99;

                        int pisCode = mapping.getBatchNumber();

                        pisCode = (pisCode > 0) ? pisCode : 99;

                        StringBuilder taxes = new StringBuilder();
                        taxes.append("<imposto>");

                        // ICMS e FCP
                        IcmsFcpValues result = IbsCbsXmlBuilder.calculateIcmsFcp(context, invoice.getId(), invoice.getInstallments(), taxSituation, (organization != null ? organization.getClientType() : 0), (organization != null ? organization.getTaxType() : 0), total, addition, 0, mapping.getPaymentMethod(), mapping.getCashbackAmount(), productCode, invoice.getRecipientDocument(), (organization != null ? organization.getState() : ""), invoice.getServiceCount(), (organization != null ? organization.getIdOrganization() : 0), mapping.getTransactionId());
                        // The ICMS and FCP results are stored on the sale item with rates divided
                        // by 100, so a pICMS of 18 is kept as 0.18. The FCP fields stored here
                        // feed the infAdProd check below.
                        if (result != null) {
                            item.setTaxValue1Calc(result.getVBc());
                            item.setTaxValue1Part(result.getPIcms() / 100);
                            item.setTaxValue1(result.getVIcms());
                            item.setTaxValue4Calc(result.getVBcFcp());
                            item.setTaxValue4Part(result.getPFcp() / 100);
                            item.setTaxValue4(result.getVFcp());
                        }
                        taxes.append("<ICMS>");
                        taxes.append(buildIcms(crt, cstOrCsosn, icmsCode, orig, result, metrics));
                        taxes.append("</ICMS>");
                        taxes.append("<PIS>");
                        // PIS and COFINS read values already stored on the sale item. Each stored
                        // fraction is multiplied by 100 to give the written percentage, so 0.0165
                        // becomes 1.65.
                        taxes.append(buildPis(pisCode, item.getTaxValue3Part() * 100, item.getTaxValue3Calc(), item.getTaxValue3(), item.getQuantity(), metrics));
                        taxes.append("</PIS>");
                        taxes.append("<COFINS>");
                        taxes.append(buildCofins(cofinsCode, item.getTaxValue2Part() * 100, item.getTaxValue2Calc(), item.getTaxValue2(), item.getQuantity(), metrics));
                        taxes.append("</COFINS>");
                        // The IBS/CBS XML follows COFINS inside imposto and adds into the same
                        // metrics.
                        taxes.append(IbsCbsXmlBuilder.buildIbsCbsXml(context, mapping.getSequenceNumber(), item.getTotalPrice(), item.getQuantity(), metrics));

                        // IBPT
                        StringBuilder ibpt = new StringBuilder();
                        // ibpt starts with the imposto opening tag and replaces the one in taxes,
                        // which makes vTotTrib the first child of imposto. Only the first IBPT row
                        // for this product in the issuer's state is used.
                        ibpt.append("<imposto>");

                        for (SalesRecord salesRecord : salesRecords) {
                            if (salesRecord.getProductCode() == productCode) {
                                if (salesRecord.getUf().equals(invoice.getRecipientDocument())) {
                                    // Each rate is a percentage of the item total. An item of
                                    // 10.00 with state 18, federal 4.2 and municipal 0 gives 1.80
                                    // + 0.42 + 0.00 = 2.22 in vTotTrib. That amount is also added
                                    // to metrics.offsetY and to the sums printed in infCpl.
                                    double stateImposts = AppUtils.roundHalfUp(item.getTotalPrice() * (salesRecord.getStateRate() / 100), 2);
                                    double localImposts = AppUtils.roundHalfUp(item.getTotalPrice() * (salesRecord.getFederalRate() / 100), 2);
                                    double municipalImposts = salesRecord.getMunicipalRate();
                                    double cityImposts = AppUtils.roundHalfUp((municipalImposts / 100) * item.getTotalPrice(), 2);

                                    municipalImpostTotal += cityImposts;
                                    double total1 = stateImposts + localImposts + cityImposts;
                                    ibpt.append("<vTotTrib>");
                                    ibpt.append(AppUtils.formatDecimal(total1, 2));
                                    ibpt.append("</vTotTrib>");

                                    metrics.setOffsetY(metrics.getOffsetY() + total1);
                                    stateImpostTotal += stateImposts;
                                    federalImpostTotal += localImposts;
                                    break;
                                }
                            }
                        }

                        taxes.append("</imposto>");

                        String merged = taxes.toString().replace("<imposto>", ibpt.toString());

                        nfeItem.setTaxXml(merged);

                        // infAdProd is added only when the FCP base, rate and value are all
                        // positive.
                        if (item.getTaxValue4() > 0 && item.getTaxValue4Calc() > 0 && item.getTaxValue4Part() > 0) {

                            // Informações adicionais
                            StringBuilder prod = new StringBuilder();
                            prod.append("<infAdProd>");
                            String infAdic = String.format("Base FCP = %s / Percentual FCP = %s / Valor FCP = %s / Base FCP ST = %s / Percentual FCP ST = %s / Valor FCP ST = %s", AppUtils.formatDecimal(item.getTaxValue4Calc(), invoice.getQuantity()), AppUtils.formatDecimal(item.getTaxValue4Part() * 100, invoice.getQuantity()), AppUtils.formatDecimal(item.getTaxValue4(), invoice.getQuantity()), AppUtils.formatDecimal(result != null ? result.getVBcFcpSt() : 0, invoice.getQuantity()), AppUtils.formatDecimal(result != null ? result.getPFcpSt() : 0, invoice.getQuantity()), AppUtils.formatDecimal(result != null ? result.getVFcpSt() : 0, invoice.getQuantity()));
                            prod.append(infAdic);
                            prod.append("</infAdProd>");

                            nfeItem.setInfAdProd(prod.toString());
                        }

                        items.add(nfeItem);

                        break;
                    }
                }
            }
        }

        // The sale-level discount and extra can differ from the item sums after rounding and the
        // settings above. Each difference is pushed onto one item before buildDetails, so the item
        // tags and the totals both include it.
        double diff = vDesc - vDescTot;

        if (diff != 0) {
            raiseItemValues(items, diff);
        }

        double diff2 = vOutroTot - vOutro;

        if (diff2 != 0) {
            reduceItemValues(items, diff2);
        }

        StringBuilder det = new StringBuilder();
        det.append(buildDetails(items, metrics));

        // vNF is vProd minus vDesc plus vOutro, plus endX, skewY and opacity, minus maxX, matching
        // the vIPI, vFCPST, vIPIDevol and vICMSDeson tags below. For example, vProd 15.50, vDesc
        // 1.00 and vOutro 0.50, with the rest 0, give 15.00.
        metrics.setOffsetX(metrics.getCenterY() - metrics.getStartX() + metrics.getMarginLeft());
        metrics.setOffsetX(metrics.getOffsetX() + metrics.getEndX() + metrics.getSkewY() + metrics.getOpacity() - metrics.getMaxX());

        StringBuilder total = new StringBuilder();
        // Each tag reads one metrics field. In this class the builders add only to vBC, vICMS,
        // vFCP, vProd, vDesc, vOutro, vPIS, vCOFINS and vTotTrib, and vNF is computed above.
        total.append("<total>");
        total.append("<ICMSTot>");
        total.append("<vBC>");
        total.append(AppUtils.formatDecimal(metrics.getMinX(), 2));
        total.append("</vBC>");
        total.append("<vICMS>");
        total.append(AppUtils.formatDecimal(metrics.getMinY(), 2));
        total.append("</vICMS>");
        total.append("<vICMSDeson>");
        total.append(AppUtils.formatDecimal(metrics.getMaxX(), 2));
        total.append("</vICMSDeson>");
        total.append("<vFCP>");
        total.append(AppUtils.formatDecimal(metrics.getSkewX(), 2));
        total.append("</vFCP>");
        total.append("<vBCST>");
        total.append(AppUtils.formatDecimal(metrics.getMaxY(), 2));
        total.append("</vBCST>");
        total.append("<vST>");
        total.append(AppUtils.formatDecimal(metrics.getCenterX(), 2));
        total.append("</vST>");
        total.append("<vFCPST>");
        total.append(AppUtils.formatDecimal(metrics.getSkewY(), 2));
        total.append("</vFCPST>");
        total.append("<vFCPSTRet>");
        total.append(AppUtils.formatDecimal(metrics.getRotation(), 2));
        total.append("</vFCPSTRet>");
        total.append("<vProd>");
        total.append(AppUtils.formatDecimal(metrics.getCenterY(), 2));
        total.append("</vProd>");
        total.append("<vFrete>");
        total.append(AppUtils.formatDecimal(metrics.getWidth(), 2));
        total.append("</vFrete>");
        total.append("<vSeg>");
        total.append(AppUtils.formatDecimal(metrics.getHeight(), 2));
        total.append("</vSeg>");
        total.append("<vDesc>");
        total.append(AppUtils.formatDecimal(metrics.getStartX(), 2));
        total.append("</vDesc>");
        total.append("<vII>");
        total.append(AppUtils.formatDecimal(metrics.getStartY(), 2));
        total.append("</vII>");
        total.append("<vIPI>");
        total.append(AppUtils.formatDecimal(metrics.getEndX(), 2));
        total.append("</vIPI>");
        total.append("<vIPIDevol>");
        total.append(AppUtils.formatDecimal(metrics.getOpacity(), 2));
        total.append("</vIPIDevol>");
        total.append("<vPIS>");
        total.append(AppUtils.formatDecimal(metrics.getEndY(), 2));
        total.append("</vPIS>");
        total.append("<vCOFINS>");
        total.append(AppUtils.formatDecimal(metrics.getScaleX(), 2));
        total.append("</vCOFINS>");
        total.append("<vOutro>");
        total.append(AppUtils.formatDecimal(metrics.getMarginLeft(), 2));
        total.append("</vOutro>");
        total.append("<vNF>");
        total.append(AppUtils.formatDecimal(metrics.getOffsetX(), 2));
        total.append("</vNF>");
        total.append("<vTotTrib>");
        total.append(AppUtils.formatDecimal(metrics.getOffsetY(), 2));
        total.append("</vTotTrib>");
        total.append("</ICMSTot>");
        // IBSCBSTot is written only when metrics is flagged visible. Its values come from metrics,
        // which buildIbsCbsXml received for each item.
        if (metrics.isVisible()) {
            total.append("<IBSCBSTot>");
            total.append("<vBCIBSCBS>");
            total.append(AppUtils.formatDecimal(metrics.getAlpha(), 2));
            total.append("</vBCIBSCBS>");
            total.append("<gIBS>");
            total.append("<gIBSUF>");
            total.append("<vDif>");
            total.append(AppUtils.formatDecimal(0, 2));
            total.append("</vDif>");
            total.append("<vDevTrib>");
            total.append(AppUtils.formatDecimal(0, 2));
            total.append("</vDevTrib>");
            total.append("<vIBSUF>");
            total.append(AppUtils.formatDecimal(metrics.getBias(), 2));
            total.append("</vIBSUF>");
            total.append("</gIBSUF>");
            total.append("<gIBSMun>");
            total.append("<vDif>");
            total.append(AppUtils.formatDecimal(0, 2));
            total.append("</vDif>");
            total.append("<vDevTrib>");
            total.append(AppUtils.formatDecimal(0, 2));
            total.append("</vDevTrib>");
            total.append("<vIBSMun>");
            total.append(AppUtils.formatDecimal(metrics.getThreshold(), 2));
            total.append("</vIBSMun>");
            total.append("</gIBSMun>");
            total.append("<vIBS>");
            total.append(AppUtils.formatDecimal(metrics.getGain(), 2));
            total.append("</vIBS>");
            total.append("<vCredPres>");
            total.append(AppUtils.formatDecimal(0, 2));
            total.append("</vCredPres>");
            total.append("<vCredPresCondSus>");
            total.append(AppUtils.formatDecimal(0, 2));
            total.append("</vCredPresCondSus>");
            total.append("</gIBS>");
            total.append("<gCBS>");
            total.append("<vDif>");
            total.append(AppUtils.formatDecimal(metrics.getMarginTop(), 2));
            total.append("</vDif>");
            total.append("<vDevTrib>");
            total.append(AppUtils.formatDecimal(metrics.getMarginBottom(), 2));
            total.append("</vDevTrib>");
            total.append("<vCBS>");
            total.append(AppUtils.formatDecimal(metrics.getTolerance(), 2));
            total.append("</vCBS>");
            total.append("<vCredPres>");
            total.append(AppUtils.formatDecimal(0, 2));
            total.append("</vCredPres>");
            total.append("<vCredPresCondSus>");
            total.append(AppUtils.formatDecimal(0, 2));
            total.append("</vCredPresCondSus>");
            total.append("</gCBS>");
            total.append("</IBSCBSTot>");
        }
        total.append("</total>");

        StringBuilder transp = new StringBuilder();
        transp.append("<transp>");
        transp.append("<modFrete>").append("9").append("</modFrete>");
        transp.append("</transp>");

        StringBuilder pag = new StringBuilder();

        // Change is computed before adjustPaymentTotal. Paying 20.00 for 15.00 writes vTroco 5.00;
        // an underpayment writes 0 and raises one detPag instead.
        double troco = AppUtils.roundHalfUp(vPag - metrics.getOffsetX(), 2);

        troco = troco < 0 ? 0 : troco;

        adjustPaymentTotal(payments, vPag, metrics.getOffsetX());

        // The sale keeps the unadjusted paid total.
        saleDocument.setPaid(vPag);

        pag.append("<pag>");

        // A payment id with no matching operation writes type 1. SP writes vPag 0, and CC and CD
        // add a card group with tpIntegra 2.
        for (Map.Entry<Integer, Double> orderPayment : payments.entrySet()) {

            int type = 1;

            for (PaymentMethod operation : operations) {
                if (operation.getId() == orderPayment.getKey()) {
                    type = operation.getType();
                    break;
                }
            }

            pag.append("<detPag>");

            String payMode = AppUtils.padLeft(String.valueOf(type), 2);

            pag.append("<tPag>");
            pag.append(payMode);
            pag.append("</tPag>");
            if (type == PosConstants.PaymentMethod.SP.getCode()) {
                pag.append("<vPag>");
                pag.append(AppUtils.formatDecimal(0, 2));
                pag.append("</vPag>");
            } else {
                pag.append("<vPag>");
                pag.append(AppUtils.formatDecimal(orderPayment.getValue(), 2));
                pag.append("</vPag>");

                if (type == PosConstants.PaymentMethod.CC.getCode() || type == PosConstants.PaymentMethod.CD.getCode()) {
                    pag.append("<card>");
                    pag.append("<tpIntegra>");
                    pag.append("2");
                    pag.append("</tpIntegra>");
                    pag.append("</card>");
                }
            }
            pag.append("</detPag>");
        }

        pag.append("<vTroco>");
        pag.append(AppUtils.formatDecimal(troco, 2));
        pag.append("</vTroco>");
        pag.append("</pag>");

        // infCpl starts with the IBPT sums, formatted to the invoice's decimals, followed by the
        // observations. The text is cut to the field length first and then escaped for XML.
        String additional = String.format("Trib. aprox. R$ Fed: %s Est: %s Mun: %s %s", AppUtils.formatDecimal(federalImpostTotal, invoice.getQuantity()), AppUtils.formatDecimal(stateImpostTotal, invoice.getQuantity()), AppUtils.formatDecimal(municipalImpostTotal, invoice.getQuantity()), "(IBPT)");

        if (saleDocument.getObservations() != null && !saleDocument.getObservations().isEmpty()) {
            additional += "\n";
            additional += saleDocument.getObservations().trim();
        }

        StringBuilder add = new StringBuilder();
        add.append("<infAdic>");
        add.append("<infCpl>");
        add.append(FiscalTextUtils.truncateToFieldLength("infCpl", additional.trim()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        add.append("</infCpl>");
        add.append("</infAdic>");

        StringBuilder infRespTec = new StringBuilder();

        String city = PosSession.getInstance(context).getPrinterConfig().getCertificatePath();
        String csrtToken = "";
        String reason = ""; // Motivo de rejeição

        // infRespTec is added only when the printer config's path text, upper-cased, contains the
        // issuer's state abbreviation.
        if (!city.isEmpty() && city.toUpperCase().contains(invoice.getRecipientDocument())) {

            String cnpj = "";
            String respName = "";
            String email = "";
            String phoneTxt = "";
            String idCsrtTxt = "";
            String csrt = "";

            // Values come from the session token's XML under /Config/ResponsavelTecnico. A parse
            // failure leaves them empty, so the defaults below apply.
            if (PosSession.getInstance(context).isLoaded()) {

                String value = PosSession.getInstance(context).getToken();

                if (!value.isEmpty()) {

                    try {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        factory.setNamespaceAware(true);
                        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(value)));
                        XPath xPath = XPathFactory.newInstance().newXPath();

                        Node cnpjNode = (Node) xPath.evaluate("/Config/ResponsavelTecnico/CNPJ", document, XPathConstants.NODE);
                        Node nameNode = (Node) xPath.evaluate("/Config/ResponsavelTecnico/Nome", document, XPathConstants.NODE);
                        Node emailNode = (Node) xPath.evaluate("/Config/ResponsavelTecnico/Email", document, XPathConstants.NODE);
                        Node phoneNode = (Node) xPath.evaluate("/Config/ResponsavelTecnico/Fone", document, XPathConstants.NODE);
                        Node idCsrtNode = (Node) xPath.evaluate("/Config/ResponsavelTecnico/IdCSRT", document, XPathConstants.NODE);
                        Node csrtNode = (Node) xPath.evaluate("/Config/ResponsavelTecnico/CSRT", document, XPathConstants.NODE);

                        if (cnpjNode != null) {
                            cnpj = cnpjNode.getTextContent();
                        }
                        if (nameNode != null) {
                            respName = nameNode.getTextContent();
                        }

                        if (emailNode != null) {
                            email = emailNode.getTextContent();
                        }

                        if (phoneNode != null) {
                            phoneTxt = phoneNode.getTextContent();
                        }

                        if (idCsrtNode != null) {
                            idCsrtTxt = idCsrtNode.getTextContent();
                        }

                        if (csrtNode != null) {
                            csrt = csrtNode.getTextContent();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Default inforResp.Tec
            if (cnpj.isEmpty()) {
                cnpj = "11222333000181";
            }

            if (respName.isEmpty()) {
                respName = "Exemplo Sistemas Ltda";
            }

            if (email.isEmpty()) {
                email = "suporte@fornecedor.example";
            }

            if (phoneTxt.isEmpty()) {
                phoneTxt = "11 5555-0100";
            }

            infRespTec.append("<infRespTec>");
            infRespTec.append("<CNPJ>");

            cnpj = cnpj.trim();
            cnpj = cnpj.replace(".", "");
            cnpj = cnpj.replace("/", "");
            cnpj = cnpj.replace("-", "");

            infRespTec.append(cnpj);
            infRespTec.append("</CNPJ>");
            infRespTec.append("<xContato>");

            respName = respName.trim();

            infRespTec.append(FiscalTextUtils.truncateToFieldLength("xNome", respName));
            infRespTec.append("</xContato>");
            infRespTec.append("<email>");

            email = email.trim();

            infRespTec.append(FiscalTextUtils.truncateToFieldLength("email", email));
            infRespTec.append("</email>");
            infRespTec.append("<fone>");

            phoneTxt = phoneTxt.trim();
            phoneTxt = phoneTxt.replaceAll("[^\\d]", "");

            infRespTec.append(phoneTxt);
            infRespTec.append("</fone>");

            // idCSRT is written only when it parses to a non-zero integer; a parse failure is
            // printed and the tag left out.
            if (!idCsrtTxt.isEmpty()) {
                try {
                    int idCsrt = Integer.parseInt(idCsrtTxt.trim());
                    if (idCsrt != 0) {
                        infRespTec.append("<idCSRT>");
                        infRespTec.append(idCsrt);
                        infRespTec.append("</idCSRT>");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (!csrt.isEmpty()) {
                csrt = csrt.trim();
                if (!csrt.isEmpty()) {
                    csrtToken = csrt;

                    infRespTec.append("<CSRT>");
                    infRespTec.append(csrtToken);
                    infRespTec.append("</CSRT>");
                }
            }

            infRespTec.append("</infRespTec>");
        }

        // The year and month for the key come from characters 2-3 and 5-6 of the issue date.
        String year = issueDate.substring(2, 4);
        String month = issueDate.substring(5, 7);

        // ConfigData receives the pieces of the access key: emission, nNF padded to 9, cNF to 8,
        // year, month, state to 2, issuer document to 14, model 65 and series to 3. The key and
        // check digit used below both come from it.
        ConfigData keyData = new ConfigData(emission, AppUtils.padLeft(saleDocument.getCode(), 9), AppUtils.padLeft(series, 8), year, month, AppUtils.padLeft(stateCode, 2), AppUtils.padLeft(invoice.getSeries().trim().replace(".", "").replace("/", "").replace("-", ""), 14), "65", AppUtils.padLeft(String.valueOf((saleDocument.getSeries() != 0) ? saleDocument.getSeries() : ((invoice.getSequence() != 0) ? invoice.getSequence() : 1)), 3));

        // Adiciona verificador
        String ideXml = ide.toString().replace("<cDV>1</cDV>", String.format("<cDV>%s</cDV>", keyData.getCheckDigit()));

        // Adiciona CSRT infRespTec
        String infRespTecXml = infRespTec.toString();
        // hashCSRT is inserted only when infRespTec exists and a CSRT was found. It is sha1Upper
        // of the CSRT with the access key.
        if (infRespTec.length() > 0 && !csrtToken.isEmpty()) {
            infRespTecXml = infRespTecXml.replace("</infRespTec>", "<hashCSRT>" + sha1Upper(csrtToken, keyData.getAccessKey()) + "</hashCSRT></infRespTec>");
        }

        // The same access key is used in this Id, the QR-Code and the sale's POS key.
        nfe.append(String.format("<infNFe versao=\"4.00\" Id=\"NFe%s\">", keyData.getAccessKey()));
        nfe.append(ideXml);
        nfe.append(emit);
        nfe.append(dest);
        nfe.append(det);
        nfe.append(total);
        nfe.append(transp);
        nfe.append(pag);
        nfe.append(add);
        nfe.append(infRespTecXml);
        nfe.append("</infNFe>");
        nfe.append("</NFe>");

        // Signs infNFe. The digest read next is the last one DalraRo produced, so nothing else
        // may be signed between these two calls.
        String singned = DalraRo.signXml(nfe.toString(), "infNFe", webService.getCredentials());

        String digest = DalraRo.getLastDigest();

        // urlChave is the consultation URL for the configured state and environment.
        String url = webService.resolveUrl(UrlType.URLCONSULTA.getCode());

        // CSC id 0 falls back to "1". The CSC token handed to the QR-Code comes from
        // invoice.getObservationsText().
        String cscId = invoice.getTaxType() != 0 ? String.valueOf(invoice.getTaxType()) : "1";

        String cfop = invoice.getObservationsText() != null && !invoice.getObservationsText().isEmpty() ? invoice.getObservationsText().trim() : "";

        String qrCode = String.format("<![CDATA[%s]]>", buildQrCodeUrl(cscId, cfop, issueDate, emission, keyData.getAccessKey(), metrics.getOffsetX(), digest));

        // infNFeSupl is inserted after signing, so it sits outside the signed infNFe.
        singned = singned.replace("</infNFe>", "</infNFe>" + "<infNFeSupl><qrCode>" + qrCode + "</qrCode><urlChave>" + url + "</urlChave></infNFeSupl>");

        // On the online path, the send status decides what happens next: a receipt is polled, the
        // protocol is read directly, or the call ends in a rejection.
        if (token) {

            webService.sendInvoice(singned);

            int status = webService.getStatus();

            String response = webService.getResponse(); // Xml de resposta

            LogFiles.writeLog(context, "NFeManager", String.format("NFC-e %s sent status: %d.", saleDocument.getCode(), status));

            int statusRetry = 0;

            boolean approved;

            // For these statuses the signed XML, key and status are stored on the sale first, so a
            // later exception still leaves them stored.
            if (ResultCodes.isGroupTwoCode(status) || ResultCodes.isFailureCode(status) || ResultCodes.isUnknownCode(status)) {

                byte[] bytes = singned.getBytes("UTF-8");

                saleDocument.setXml(ByteUtils.encode(bytes));
                saleDocument.setPosKey(keyData.getAccessKey());
                saleDocument.setStatus(status);

                String[] nfeProt = response.split("<infRec><nRec>");

                // With a receipt, the first 15 characters after <infRec><nRec> are taken and
                // polled up to 10 times, one second apart, stopping at the first non-zero status.
                // Ten zero answers leave statusRetry at 0.
                if (nfeProt.length == 2) { // Se existir recibo consulte até obter o retorno

                    String receipt = nfeProt[1]; // Extrai recibo

                    receipt = receipt.substring(0, 15);

                    LogFiles.writeLog(context, "NFeManager", String.format("Checking if NFC-e %s is processed at SEFAZ. Receipt: %s.", saleDocument.getCode(), receipt));

                    int delay = 0;

                    do {
                        statusRetry = queryReceiptStatus(receipt);
                        if (statusRetry != 0) {
                            break;
                        }
                        delay++;
                        Thread.sleep(1000);
                    } while (delay < 10);
                } else {

                    // Without a receipt, the protocol status and reason are read from the text
                    // after <infProt>. A response that contains infProt more than once splits into
                    // more parts and is not read.
                    String[] nfeProt2 = response.split("<infProt");

                    if (nfeProt2.length == 2) { // 2 partes

                        Pattern rx = Pattern.compile("(?<=<cStat>)(.*)(?=</cStat>)", Pattern.CASE_INSENSITIVE);
                        Matcher matcher = rx.matcher(nfeProt2[1]);

                        if (matcher.find()) {
                            statusRetry = Integer.parseInt(matcher.group());
                            LogFiles.writeLog(context, "NFeManager", String.format("NFC-e %s protocol status: %d.", saleDocument.getCode(), statusRetry));
                        }

                        Matcher matcher2 = Pattern.compile("(?<=<xMotivo>)(.*)(?=</xMotivo>)", Pattern.CASE_INSENSITIVE).matcher(nfeProt2[1]);

                        if (matcher2.find()) {
                            reason = matcher2.group();
                        }
                    }
                }

                if (statusRetry != 0) {

                    // The response is read again because queryReceiptStatus replaced it with the
                    // receipt answer.
                    response = webService.getResponse();

                    LogFiles.writeLog(context, "NFeManager", String.format("NFC-e %s processed status: %d.", saleDocument.getCode(), statusRetry));

                    // On authorization, the status and authorization date are stored, and
                    // saveAuthorizedXml runs after the branches.
                    if (ResultCodes.isGroupTwoCode(statusRetry)) { // Confirmado

                        saleDocument.setAuthorizationDate(new Date());
                        saleDocument.setStatus(statusRetry);

                        approved = true;

                    } else if (statusRetry == 204) {

                        // Status 204 maps the sale to local status 9005 and counts as approved.
                        saleDocument.setStatus(9005);

                        LogFiles.writeXmlLog(context, singned);

                        approved = true;

                    } else if (statusRetry == 539) { // Rejeição: Duplicidade de NF-e, com diferença na Chave de Acesso

                        LogFiles.writeXmlLog(context, singned);

                        String[] nfeProt2 = response.split("<infProt");

                        if (nfeProt2.length == 2) {

                            Pattern rx = Pattern.compile("(?<=<xMotivo>)(.*)(?=</xMotivo>)", Pattern.CASE_INSENSITIVE);
                            Matcher matcher = rx.matcher(nfeProt2[1]);

                            if (matcher.find()) {

                                String existingKey = extractAccessKey(matcher.group());

                                if (!existingKey.isEmpty()) {
                                    saleDocument.setPosKey(existingKey);
                                }
                            }
                        }
                        // The local status becomes 9005 when the sale holds a key and 9003
                        // otherwise; the rejection text is stored in accessKey.
                        saleDocument.setStatus(9003);
                        if (!saleDocument.getPosKey().isEmpty()) {
                            saleDocument.setStatus(9005);
                        }
                        if (!reason.isEmpty()) {
                            saleDocument.setAccessKey(String.format("Rejeição: %d - %s", statusRetry, reason));
                        } else {
                            saleDocument.setAccessKey(String.format("Rejeição: %d - Duplicidade de NF-e, com diferença na Chave de Acesso", statusRetry));
                        }

                        // Returns normally rather than throwing, so the caller sees the sale with
                        // its rejection message set: the sale's accessKey holds it, and
                        // PaymentProcessor raises it once the sale is stored.
                        return saleDocument;
                    } else {

                        LogFiles.writeXmlLog(context, singned);

                        approved = false;
                    }
                } else {

                    LogFiles.writeXmlLog(context, singned);

                    approved = false;
                }
            } else if (status == 204) {

                // A direct 204 gets the same mapping as after polling, and reason is cleared so no
                // message is carried.
                saleDocument.setStatus(9005);

                LogFiles.writeXmlLog(context, singned);

                reason = "";

                approved = true;
            } else if (status == 539) { // Rejeição: Duplicidade de NF-e, com diferença na Chave de Acesso

                LogFiles.writeXmlLog(context, singned);

                // On this path the key is taken from the first xMotivo anywhere in the response.
                Pattern rx2 = Pattern.compile("(?<=<xMotivo>)(.*)(?=</xMotivo>)", Pattern.CASE_INSENSITIVE);
                Matcher matcher2 = rx2.matcher(response);

                String motive = "";

                if (matcher2.find()) {

                    motive = matcher2.group();

                    String existingKey = extractAccessKey(motive);

                    if (!existingKey.isEmpty()) {
                        saleDocument.setPosKey(existingKey);
                    }
                }
                saleDocument.setStatus(9003);
                if (!saleDocument.getPosKey().isEmpty()) {
                    saleDocument.setStatus(9005);
                }
                if (!motive.isEmpty()) {
                    saleDocument.setAccessKey(String.format("Rejeição: %d - %s", status, motive));
                } else {
                    saleDocument.setAccessKey(String.format("Rejeição: %d - Duplicidade de NF-e, com diferença na Chave de Acesso", status));
                }

                return saleDocument;
            } else {

                LogFiles.writeXmlLog(context, singned);

                // An alert status sets the session's attention flag before throwing.
                if (ErrorMessages.hasAttentionAlert(context, status)) {
                    PosSession.getInstance(context).setAttentionFlag(true);
                }

                Matcher matcher = Pattern.compile("(?<=<xMotivo>)(.*)(?=</xMotivo>)", Pattern.CASE_INSENSITIVE).matcher(response);

                String motive = "";

                if (matcher.find()) {
                    motive = matcher.group();
                }

                if (!motive.isEmpty()) {
                    throw new Exception(String.format("Rejeição: %d - %s", status, motive));
                }
                throw new Exception(String.format("Rejeição: %d", status));
            }

            // An outcome that is not approved throws. With no status after polling, the message is
            // a processing error naming the send status; otherwise it is the rejection with its
            // reason, when one was read.
            if (!approved) {

                if (ErrorMessages.hasAttentionAlert(context, statusRetry)) {
                    PosSession.getInstance(context).setAttentionFlag(true);
                }

                if (statusRetry == 0) {
                    throw new Exception(String.format("Ocorreu um erro de processamento da NFC-e na SEFAZ (Status: %d). Tente validar a NFC-e mais tarde.", status));
                }

                if (!reason.isEmpty()) {
                    throw new Exception(String.format("Rejeição: %d - %s", statusRetry, reason));
                } else {
                    throw new Exception(String.format("Rejeição: %d", statusRetry));
                }
            }

            // Reached only for approved outcomes. The response is the send's own or, after
            // polling, the receipt query's.
            saveAuthorizedXml(saleDocument, response, singned);

        } else {
            // On the offline path, the signed XML and key are stored with status 9001 and nothing
            // is sent.
            saleDocument.setPosKey(keyData.getAccessKey());

            byte[] bytes = singned.getBytes("UTF-8");

            saleDocument.setXml(ByteUtils.encode(bytes));

            saleDocument.setStatus(9001);
        }

        return saleDocument;
    }

}
