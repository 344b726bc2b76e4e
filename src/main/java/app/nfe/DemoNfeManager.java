/*
 * Turns a recorded sale into NFC-e style XML and, separately, into print data for a receipt.
 * buildNfeXml builds the ide, emit, dest, det, total, transp, pag and infAdic sections as separate
 * string builders. It looks up operation natures, products, NCM codes and payment conditions from
 * the PosSession singleton, and balances per-item discounts and additions against the sale totals
 * before joining the sections. It then stores the encoded XML on the SaleDocument and writes the
 * plain text to a file. buildDemoNfce reads the ICMSTot totals and infCpl back out of that stored
 * XML with XPath and combines them with sale and invoice fields into a DocumentPrintData wrapped
 * in a PrintConfig.
 */
package app.nfe;

import android.content.Context;

import app.printing.DocumentType;
import app.printing.PrintConfig;

import app.dalraro.DateUtils;
import app.dalraro.Metrics;
import app.dalraro.NfeItem;
import app.dalraro.SignatureInfo;

import app.fiscal.StateCode;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import app.receipt.DeliveryInfo;
import app.receipt.DocumentPrintData;
import app.receipt.NfeDocItem;
import app.receipt.NfePayment;
import app.receipt.ReceiptHeader;

import app.sync.AppUtils;
import app.sync.FiscalTextUtils;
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
import app.sync.ByteUtils;
import app.sync.Validators;
import app.sync.XmlFileWriter;
import app.sync.XmlValueReader;

public class DemoNfeManager
{
    /**
     * Used for session lookups, per-digest config values, package info, crash logs and the XML
     * file writer, so every public method needs a live Context.
     */
    private Context context;

    public DemoNfeManager(Context context)
    {
        this.context = context;
    }

    /**
     * Appends one det block per item, in list order, and adds each item's vProd, vDesc and vOutro
     * into metrics. The TOTAL section later reads those sums back, so this must run after
     * raiseItemDiscount and reduceItemValue. For example, items with vProd 10.00 and 5.50 and a
     * vDesc of 1.00 on the first leave centerY at 15.50 and startX at 1.00. An item with no
     * product still gets an empty det element.
     */
    private String buildItemsXml(ArrayList<NfeItem> items, Metrics metrics)
    {
        StringBuilder xml = new StringBuilder();

        for (NfeItem item : items)
        {
            xml.append(String.format("<det nItem=\"%d\">", item.getItemNumber()));

            if (item.getProduct() != null)
            {
                SignatureInfo product = item.getProduct();

                xml.append("<prod>");
                xml.append("<cProd>");       xml.append(product.getSignerName().trim());                  xml.append("</cProd>");
                xml.append("<cEAN>");        xml.append(product.getDocumentPath());            xml.append("</cEAN>");
                xml.append("<xProd>");       xml.append(product.getNamespace().trim());                xml.append("</xProd>");
                xml.append("<NCM>");         xml.append(product.getSignatureValue());            xml.append("</NCM>");

                // CEST and EXTIPI are optional tags and are written only when the product carries
                // a non-empty value for them.
                if ((product.getTransformName() != null) && (! product.getTransformName().isEmpty()))
                {
                    xml.append("<CEST>");        xml.append(product.getTransformName());             xml.append("</CEST>");
                }

                if ((product.getDigestMethod() != null) && (! product.getDigestMethod().isEmpty()))
                {
                    xml.append("<EXTIPI>");      xml.append(product.getDigestMethod());             xml.append("</EXTIPI>");
                }

                xml.append("<CFOP>");        xml.append(product.getRetryCount());                     xml.append("</CFOP>");
                xml.append("<uCom>");        xml.append(product.getSubject());            xml.append("</uCom>");
                // Quantities are passed to formatDecimal with 4, unit values with 10 and money
                // amounts with 2.
                xml.append("<qCom>");        xml.append(AppUtils.formatDecimal(product.getAmount(), 4));          xml.append("</qCom>");
                xml.append("<vUnCom>");      xml.append(AppUtils.formatDecimal(product.getRatio(), 10));        xml.append("</vUnCom>");
                xml.append("<vProd>");       xml.append(AppUtils.formatDecimal(product.getOffset(), 2));    xml.append("</vProd>");
                xml.append("<cEANTrib>");    xml.append(product.getOwner());         xml.append("</cEANTrib>");
                xml.append("<uTrib>");       xml.append(product.getIssuer());           xml.append("</uTrib>");
                xml.append("<qTrib>");       xml.append(AppUtils.formatDecimal(product.getWeight(), 4));          xml.append("</qTrib>");
                xml.append("<vUnTrib>");     xml.append(AppUtils.formatDecimal(product.getHeight(), 10));        xml.append("</vUnTrib>");

                if (product.getDepth() > 0)
                {
                    xml.append("<vDesc>");       xml.append(AppUtils.formatDecimal(product.getDepth(), 2));    xml.append("</vDesc>");
                }

                if (product.getScale() > 0)
                {
                    xml.append("<vOutro>");      xml.append(AppUtils.formatDecimal(product.getScale(), 2));    xml.append("</vOutro>");
                }

                xml.append("<indTot>");      xml.append(product.getCount());        xml.append("</indTot>");
                xml.append("</prod>");

                // These three sums are the only input to the ICMSTot totals, so any later change
                // to an item's depth or scale would not reach the totals.
                metrics.setCenterY(metrics.getCenterY() + product.getOffset());        //vProd
                metrics.setStartX(metrics.getStartX() + product.getDepth());        //vDescItem
                metrics.setMarginLeft(metrics.getMarginLeft() + product.getScale());       //vOutro
            }

            // infAdProd is appended as is, with no escaping, so it must already be well-formed
            // markup.
            if ((item.getInfAdProd() != null) && (! item.getInfAdProd().isEmpty()))
            {
                xml.append(item.getInfAdProd());
            }

            xml.append("</det>");
        }

        return xml.toString();
    }

    /**
     * Maps a two-letter state abbreviation, in any letter case, to its StateCode code. Any other
     * text yields "0", and a null argument throws on toUpperCase. buildNfeXml calls it with
     * invoice.getRecipientDocument() to fill cUF.
     */
    private String ufCode(String uf)
    {
        switch (uf.toUpperCase())
        {
            case "AC": return StateCode.AC.getCode();
            case "AL": return StateCode.AL.getCode();
            case "AM": return StateCode.AM.getCode();
            case "AN": return StateCode.AN.getCode();
            case "AP": return StateCode.AP.getCode();
            case "BA": return StateCode.BA.getCode();
            case "CE": return StateCode.CE.getCode();
            case "DF": return StateCode.DF.getCode();
            case "ES": return StateCode.ES.getCode();
            case "GO": return StateCode.GO.getCode();
            case "MA": return StateCode.MA.getCode();
            case "MG": return StateCode.MG.getCode();
            case "MS": return StateCode.MS.getCode();
            case "MT": return StateCode.MT.getCode();
            case "PA": return StateCode.PA.getCode();
            case "PB": return StateCode.PB.getCode();
            case "PE": return StateCode.PE.getCode();
            case "PI": return StateCode.PI.getCode();
            case "PR": return StateCode.PR.getCode();
            case "RJ": return StateCode.RJ.getCode();
            case "RN": return StateCode.RN.getCode();
            case "RO": return StateCode.RO.getCode();
            case "RR": return StateCode.RR.getCode();
            case "RS": return StateCode.RS.getCode();
            case "SC": return StateCode.SC.getCode();
            case "SE": return StateCode.SE.getCode();
            case "SP": return StateCode.SP.getCode();
            case "TO": return StateCode.TO.getCode();
            default: return "0";
        }
    }

    /**
     * Escapes the characters that are not allowed as plain text inside an XML element.
     */
    private String escapeXml(String value)
    {
        // The ampersand is replaced first; doing it later would turn the "&lt;" and "&gt;" just
        // produced into "&amp;lt;" and "&amp;gt;". For example, "a<b&c" becomes "a&lt;b&amp;c".
        // Quotes are left alone, which is enough for element text.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Returns the text of the first node matched by path, or "" when nothing matches or when
     * parsing or evaluation throws, since every exception is caught here. buildDemoNfce relies on
     * that "" for optional tags such as vDesc and infCpl.
     */
    private String xpathText(String path, String xml)
    {
        String result = "";
        org.w3c.dom.Document document;

        try
        {
            xml = xml.replaceAll("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
            // Removes a default NFe namespace attribute if one is present, so the unprefixed XPath
            // steps can match element names.
            xml = xml.replaceAll(" xmlns=\"http://www.portalfiscal.inf.br/nfe\"", "");

            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader( xml )));
            // The path is relative, so "NFe/..." evaluated against the document node selects the
            // root NFe element.
            org.w3c.dom.NodeList nl = (org.w3c.dom.NodeList) XPathFactory.newInstance().newXPath().evaluate(path, document, XPathConstants.NODESET);

            if ((nl != null) && (nl.getLength() >= 1))
            {
                result = nl.item(0).getTextContent();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Subtracts value from the vOutro (scale) of the first item whose scale is at least value, and
     * changes only that one item. If no item can absorb the amount, nothing changes. For example,
     * with value 2.00 and item scales 1.50 and 2.50, the first item is skipped and the second
     * drops to 0.50. A negative value passes the check on the first item with a scale of zero or
     * more and raises its scale.
     */
    private void reduceItemValue(ArrayList<NfeItem> items, double value)
    {
        try
        {
            for (NfeItem item : items)
            {
                // Any exception, such as an item without a product, is printed and swallowed, so
                // the caller cannot tell whether the amount was placed.
                double newvalue = item.getProduct().getScale() - value;

                if (newvalue >= 0)
                {
                    item.getProduct().setScale( item.getProduct().getScale() - value );
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds value to the vDesc (depth) of the first item whose discount stays within its vProd
     * afterwards, and changes only that one item. For example, with value 2.00 an item at vProd
     * 10.00 and vDesc 9.00 is skipped because 11.00 exceeds 10.00. The next item, at vProd 4.00
     * and vDesc 0, then gets 2.00. If no item qualifies, the difference is dropped.
     */
    private void raiseItemDiscount(ArrayList<NfeItem> items, double value)
    {
        try
        {
            for (NfeItem item : items)
            {
                double totdesc = item.getProduct().getDepth();
                double totitem = item.getProduct().getOffset();

                if (totdesc < totitem)
                {
                    double newvalue = totdesc + value;

                    if (newvalue <= totitem)
                    {
                        item.getProduct().setDepth(item.getProduct().getDepth() + value);
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Used to make the pag values reach the invoice total. When paid exceeds invoiced, the whole
     * difference goes to the entry that HashMap iteration returns first, which depends on key
     * hashing and not on insertion order. setValue writes through to the map. For example,
     * payments of 50.00 against a total of 52.30 add 2.30 to that entry. When invoiced is already
     * at or above paid, the map is left unchanged.
     */
    private void addPaymentDifference(Map<Integer, Double> payments, double invoiced, double paid)
    {
        if (invoiced < paid)
        {
            double diff = paid - invoiced;

            try
            {
                for (Map.Entry<Integer, Double> entry : payments.entrySet())
                {
                    entry.setValue(entry.getValue() + diff);
                    break;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns null when either argument is null or when any step throws; exceptions are also
     * written to the crash log. The sale's XML must hold an ICMSTot vNF, as buildNfeXml writes it;
     * otherwise parsing the total fails and null is returned.
     */
    public PrintConfig buildDemoNfce(Invoice invoice, SaleDocument saleItem, boolean fiscal)
    {
        PrintConfig data = null;
        if ((invoice == null) || (saleItem == null)) { return data; }

        try
        {
            //convert xml content
            String xml = ByteUtils.decodeBase64(saleItem.getXml());
            DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // Zero-priced items are printed unless the config value for the invoice digest is
            // exactly "1".
            boolean printNullValues = !(XmlValueReader.selectValue(context, "XML/DONTPRINTNULLVALUES", invoice.getDigest()).equals("1"));

            //set header
            ReceiptHeader header = new ReceiptHeader();
            header.setCorporateName(FiscalTextUtils.removeAccents(invoice.getName()));
            header.setCnpj(invoice.getSeries());
            header.setMunicipalRegistration(invoice.getProtocol());
            header.setStateRegistration(invoice.getIssueDate());
            header.setAddress(FiscalTextUtils.removeAccents(invoice.getEnvironment()));
            // An empty or missing street number is printed as "S/N"; buildNfeXml's nro tag uses
            // the same rule.
            header.setNumber((((invoice.getSellerName() != null) && (! invoice.getSellerName().isEmpty()) ? invoice.getSellerName() : "S/N")));
            header.setDistrict(FiscalTextUtils.removeAccents(invoice.getOperationType()));
            header.setCity(FiscalTextUtils.removeAccents(invoice.getRecipientName()));
            header.setState(invoice.getRecipientDocument());
            header.setZipCode(invoice.getCityName());

            //set document
            DocumentPrintData  receipt = new DocumentPrintData();
            receipt.setIssuer(header);
            receipt.setDate(formatter.format(saleItem.getDate()));
            receipt.setNumber(saleItem.getCode());
            receipt.setSeries(AppUtils.padLeft(String.valueOf(saleItem.getSeries()), 3));
            // The fiscal flag is stored as the receipt's cancelled state.
            receipt.setCancelled(fiscal);

            //set itens documento
            ArrayList<PaymentTransaction> stands = PosSession.getInstance(context).getProducts();
            int itemCount = 0;

            for (SaleItem item : saleItem.getItems())
            {
                // Quantities below 1 count as one item. Otherwise the running sum is cast to int,
                // which truncates it. For example, quantities 2.5, 0.3 and 1 give 2, then 3, then
                // 4.
                if (item.getQuantity() < 1) { itemCount++; } else { itemCount = (int)(itemCount + item.getQuantity()); }
                // When null values are suppressed, a zero-priced item is left off the receipt,
                // though it was already counted in itemCount.
                if ((item.getTotalPrice() == 0) && !printNullValues) { continue; }

                //find item info
                String unitName = "UN";

                // The unit comes from the first product whose terminal code equals the item code
                // and whose account type equals the invoice id. It stays "UN" when there is no
                // match or the match has an empty unit.
                for (PaymentTransaction stand : stands)
                {
                    if (stand.getTerminalCode().equals(item.getCode()) && (stand.getAccountType() == invoice.getId()))
                    {
                        if ((stand.getCardHolder() != null) && (! stand.getCardHolder().isEmpty())) { unitName = stand.getCardHolder(); }
                        break;
                    }
                }

                //add item to document
                NfeDocItem product = new NfeDocItem(item.getCode(), FiscalTextUtils.removeAccents(item.getDescription()), AppUtils.formatDecimal(item.getQuantity(), invoice.getItemCount()), unitName, AppUtils.formatDecimal(item.getUnitPrice(), invoice.getQuantity()), AppUtils.formatDecimal(item.getTotalPrice(), invoice.getQuantity()), null);
                receipt.getItems().add(product);
            }

            receipt.setItemCount(AppUtils.formatDecimal(itemCount, invoice.getItemCount()));

            //set totals
            receipt.setTotalValue( xpathText("NFe/infNFe/total/ICMSTot/vProd", xml));
            receipt.setDiscount( xpathText("NFe/infNFe/total/ICMSTot/vDesc", xml));
            receipt.setSurcharge( xpathText("NFe/infNFe/total/ICMSTot/vOutro", xml));

            String vNF = xpathText("NFe/infNFe/total/ICMSTot/vNF", xml);
            receipt.setAmountDue(vNF);

            //add payments detail
            ArrayList<PaymentMethod> payings = PosSession.getInstance(context).getPaymentConditions();

            // A nonzero single payment id prints one line for the whole amount paid; otherwise
            // each PosPayment prints its own line. An id missing from the payment conditions
            // prints the bare "Pago com ".
            if (saleItem.getPayment() != 0)
            {
                String payName = "";

                for (PaymentMethod payment : payings)
                {
                    if (saleItem.getPayment() == payment.getId())
                    {
                        payName = payment.getName();
                        break;
                    }
                }

                NfePayment pay = new NfePayment("Pago com " + FiscalTextUtils.removeAccents(payName.trim()), AppUtils.formatDecimal(saleItem.getPaid(), invoice.getQuantity()));
                receipt.getPayments().add(pay);
            }
            else
            {
                for (PosPayment item : saleItem.getPayments())
                {
                    String payName = "";

                    for (PaymentMethod payment : payings)
                    {
                        if (item.getPayment() == payment.getId())
                        {
                            payName = payment.getName();
                            break;
                        }
                    }

                    NfePayment pay = new NfePayment("Pago com " + FiscalTextUtils.removeAccents(payName.trim()), AppUtils.formatDecimal(item.getValue(), invoice.getQuantity()));
                    receipt.getPayments().add(pay);
                }
            }

            //set change
            double total = Double.parseDouble(vNF.replace(",", "."));
            // For example, 60.00 paid against 52.30 gives 7.70 in change, and an underpayment is
            // shown as zero change rather than a negative amount.
            double change = AppUtils.roundHalfUp(saleItem.getPaid() - total, 2);
            receipt.setChange(AppUtils.formatDecimal((change < 0 ? 0.00 : change), invoice.getQuantity()));

            //set notes and observations
            String notes = xpathText("NFe/infNFe/infAdic/infCpl", xml);
            if ((notes != null) && (! notes.isEmpty())) { receipt.setAdditionalInfo(FiscalTextUtils.removeAccents(notes.trim())); }

            // The delivery block appears when either a client or a tax number is set. When only
            // the tax number is set, the block holds just the document.
            if (((saleItem.getClient() != null) && (! saleItem.getClient().isEmpty())) || ((saleItem.getTaxNumber() != null) && (! saleItem.getTaxNumber().isEmpty())))
            {
                //set client info
                DeliveryInfo client = new DeliveryInfo();

                if ((saleItem.getClient() != null) && (! saleItem.getClient().isEmpty()))
                {
                    client.setName(FiscalTextUtils.removeAccents(saleItem.getClientDescription()));
                    client.setDocument(saleItem.getTaxNumber());
                    // Needs non-null address, neighborhood, city, state and zip code whenever a
                    // client is set; a null among them throws, and the method returns null. The
                    // zip code loses its dots, slashes and dashes, so "12.345-678" prints as
                    // "12345678".
                    client.setAddress(String.format("End.: %s, %s", FiscalTextUtils.removeAccents(FiscalTextUtils.truncateToFieldLength("xLgr", FiscalTextUtils.removeAccents(saleItem.getAddress().trim()))), (saleItem.getDoorNumber() != null) && (! saleItem.getDoorNumber().isEmpty()) ? FiscalTextUtils.truncateToFieldLength("nro", saleItem.getDoorNumber().trim()) : "S/N") + String.format("\nBairro: %s - %s/%s - %s", FiscalTextUtils.removeAccents(FiscalTextUtils.truncateToFieldLength("xBairro", FiscalTextUtils.removeAccents(saleItem.getNeighborhood().trim()))), FiscalTextUtils.removeAccents(saleItem.getCity().trim()), saleItem.getState().trim(), saleItem.getZipCode().trim().replace(".", "").replace("/", "").replace("-", "")));
                }
                else if ((saleItem.getTaxNumber() != null) && (! saleItem.getTaxNumber().isEmpty()))
                {
                    client.setDocument(saleItem.getTaxNumber());
                }

                receipt.setDelivery(client);
            }

            if ((saleItem.getObservations() != null) && (! saleItem.getObservations().isEmpty()))
            {
                receipt.setNotice(FiscalTextUtils.removeAccents(saleItem.getObservations().trim()));
            }

            //final config
            data = new PrintConfig();
            // The document type tells the printer to lay out this DocumentPrintData as a demo
            // NFC-e.
            data.setSource(DocumentType.DemoNFCe);
            data.setPalette(receipt);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            LogFiles.writeCrashLog(context,"DemoNFeManager", ex.getMessage(), ex.getStackTrace());
        }

        return data;
    }

    /**
     * Returns saleItem untouched when invoice is null. Otherwise it updates saleItem in place:
     * city code, amount paid, status and stored XML. Number-parsing errors on the sale code, phone
     * or config city code are not caught here and propagate to the caller.
     */
    public SaleDocument buildNfeXml(SaleDocument saleItem, Invoice invoice, Organization client) throws UnsupportedEncodingException
    {
        if (invoice == null) { return saleItem; }

        StringBuilder  xml = new StringBuilder();
        long cityCode;

        //***** START XML *****
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<NFe>");

        //***** IDE *****
        StringBuilder ide = new StringBuilder();
        ide.append("<ide>");
        ide.append("<cUF>");     ide.append(ufCode(invoice.getRecipientDocument()));                          ide.append("</cUF>");

        //operation nature
        String natOp = "VENDA";
        ArrayList<OperationNature> operations = PosSession.getInstance(context).getCfops();

        // natOp stays "VENDA" unless a nature matches the sale's CFOP id with series 1 and model
        // 1; only the first such match is used.
        if (saleItem.getCfop() > 0)
        {
            for (OperationNature nature : operations)
            {
                if ((nature.getId() == saleItem.getCfop()) && (nature.getSeries() == 1) && (nature.getModel() == 1))
                {
                    natOp = nature.resume();
                    break;
                }
            }
        }

        ide.append("<natOp>");     ide.append(FiscalTextUtils.truncateToFieldLength("natOp", FiscalTextUtils.alphanumericOnly(natOp)));    ide.append("</natOp>");

        //document model
        ide.append("<mod>");     ide.append("65");    ide.append("</mod>");

        //document series
        ide.append("<serie>");     ide.append(saleItem.getSeries() != 0 ? saleItem.getSeries() : (invoice.getSequence() != 0 ? invoice.getSequence() : 1));   ide.append("</serie>");

        //document code
        ide.append("<nNF>");     ide.append(Integer.parseInt(saleItem.getCode()));  ide.append("</nNF>");

        //document emission date
        String issueDate = DateUtils.formatDateTime(saleItem.getDate());
        ide.append("<dhEmi>");     ide.append(issueDate);     ide.append("</dhEmi>");

        //tpNF
        ide.append("<tpNF>");     ide.append("1");    ide.append("</tpNF>");

        //idDest
        ide.append("<idDest>");

        // With a client, idDest is 1 when the client's state equals the issuer value also written
        // to UF, and 2 otherwise. Without a client it is always 1.
        if (client != null)
        {
            if (invoice.getRecipientDocument().equals( client.getState() ))
            {
                //internal operation
                ide.append("1");
            }
            else if (! invoice.getRecipientDocument().equals( client.getState() ))
            {
                //interstate operation
                ide.append("2");
            }
            else
            {
                //external operation
                ide.append("3");
            }
        }
        else { ide.append("1"); }

        ide.append("</idDest>");

        //cMunFG
        cityCode = invoice.getModel();

        if (cityCode == 0)
        {
            String value = XmlValueReader.selectValue(context, "XML/CMUN", invoice.getDigest());
            if (! value.isEmpty()) { cityCode = Long.parseLong(value); }
        }

        ide.append("<cMunFG>");     ide.append(cityCode);     ide.append("</cMunFG>");

        //tpImp
        ide.append("<tpImp>");     ide.append("4");   ide.append("</tpImp>");

        //tpEmis
        ide.append("<tpEmis>");     ide.append("1");    ide.append("</tpEmis>");

        //finNFe
        ide.append("<finNFe>");     ide.append("1");    ide.append("</finNFe>");

        //indFinal
        ide.append("<indFinal>");     ide.append("1");    ide.append("</indFinal>");

        //indPres
        ide.append("<indPres>");     ide.append("1");    ide.append("</indPres>");

        //procEmi
        ide.append("<procEmi>");     ide.append("0");    ide.append("</procEmi>");

        //versao do aplicativo
        ide.append("<verProc>");    ide.append("PDVdroid ");

        try
        {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Only digits and dots of versionName are kept. If the lookup fails, verProc keeps
            // just the prefix and its trailing space.
            ide.append(version.replaceAll("[^0-9.]", ""));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        ide.append("</verProc>");

        ide.append("</ide>");

        //***** EMIT *****
        StringBuilder emit = new StringBuilder();
        emit.append("<emit>");
        // The tag is CNPJ only when the status equals the CNPJ document-type code; any other
        // status writes CPF. Dots, slashes and dashes are removed in both cases.
        if (invoice.getStatus() == PosConstants.DocumentType.CNPJ.getCode())
        {
            emit.append("<CNPJ>");
            emit.append(invoice.getSeries().trim().replace(".", "").replace("/", "").replace("-", ""));
            emit.append("</CNPJ>");
        }
        else
        {
            emit.append("<CPF>");
            emit.append(invoice.getSeries().trim().replace(".", "").replace("/", "").replace("-", ""));
            emit.append("</CPF>");
        }
        emit.append("<xNome>");      emit.append(FiscalTextUtils.truncateToFieldLength("xNome", FiscalTextUtils.removeAccents(FiscalTextUtils.stripSpecialChars(invoice.getAccessKey().trim()))));         emit.append("</xNome>");
        emit.append("<xFant>");      emit.append(FiscalTextUtils.truncateToFieldLength("xFant", FiscalTextUtils.removeAccents(FiscalTextUtils.stripSpecialChars(invoice.getName().trim()))));      emit.append("</xFant>");

        //Endereço do Emissor
        StringBuilder text = new StringBuilder();
        text.append("<enderEmit>");
        text.append("<xLgr>");    text.append(FiscalTextUtils.truncateToFieldLength("xLgr", FiscalTextUtils.removeAccents(invoice.getEnvironment().trim())));         text.append("</xLgr>");
        text.append("<nro>");     text.append((invoice.getSellerName() != null) && (! invoice.getSellerName().isEmpty()) ? FiscalTextUtils.truncateToFieldLength("nro", invoice.getSellerName().trim()) : "S/N");     text.append("</nro>");

        if ((invoice.getSellerDocument() != null) && (! invoice.getSellerDocument().isEmpty()))
        {
            text.append("<xCpl>");    text.append(FiscalTextUtils.truncateToFieldLength("xCpl", FiscalTextUtils.removeAccents(invoice.getSellerDocument().trim())));   text.append("</xCpl>");
        }

        text.append("<xBairro>");      text.append(FiscalTextUtils.truncateToFieldLength("xBairro", FiscalTextUtils.removeAccents(invoice.getOperationType().trim())));      text.append("</xBairro>");
        text.append("<cMun>");         text.append(cityCode);                           text.append("</cMun>");
        text.append("<xMun>");         text.append(FiscalTextUtils.truncateToFieldLength("xMun", FiscalTextUtils.removeAccents(invoice.getRecipientName().trim())));           text.append("</xMun>");
        text.append("<UF>");           text.append(invoice.getRecipientDocument().trim());           text.append("</UF>");
        text.append("<CEP>");          text.append(invoice.getCityName().trim().replace(".", "").replace("/", "").replace("-", ""));         text.append("</CEP>");

        // The phone keeps only its digits and is written as a number, so leading zeros disappear;
        // for example, "(011) 3333-4444" becomes 113333444. It is left out when no digits remain
        // or the number is zero.
        if ((invoice.getEmissionType() != null) && (! invoice.getEmissionType().isEmpty()))
        {
            String value = invoice.getEmissionType().replaceAll("[^\\d]", "");

            if (! value.isEmpty())
            {
                long phone = Long.parseLong(value);

                if (phone != 0)
                {
                    text.append("<fone>");      text.append(phone);     text.append("</fone>");
                }
            }
        }

        text.append("</enderEmit>");
        emit.append(text);

        //Inscrição Estadual do Emitente
        if ((invoice.getIssueDate() != null) && (! invoice.getIssueDate().isEmpty()))
        {
            emit.append("<IE>");
            emit.append(invoice.getIssueDate().trim().replace(".", "").replace("/", "").replace("-", ""));
            emit.append("</IE>");
        }

        //Inscrição Municipal do Emitente
        if ((invoice.getProtocol() != null) && (! invoice.getProtocol().isEmpty()))
        {
            emit.append("<IM>");
            emit.append(FiscalTextUtils.truncateToFieldLength("IM", invoice.getProtocol().trim().replace(".", "").replace("/", "").replace("-", "")));
            emit.append("</IM>");

            //CNAE fiscal
            if ((invoice.getXmlVersion() != null) && (! invoice.getXmlVersion().isEmpty()))
            {
                String[] split = invoice.getXmlVersion().trim().replace(".", "").replace("/", "").replace("-", "").split(";");

                if (split.length > 0)
                {
                    emit.append("<CNAE>");
                    emit.append(split[0]);
                    emit.append("</CNAE>");
                }
            }
        }

        emit.append("<CRT>");    emit.append(1);    emit.append("</CRT>");

        emit.append("</emit>");

        //***** DEST *****
        StringBuilder dest = new StringBuilder();

        // With an Organization the dest block uses its registration type and number, but the name
        // comes from the sale's client description. ISUF is added only for clients in state "AM".
        if (client != null)
        {
            dest.append("<dest>");

            if (client.getRegistrationType() == PosConstants.DocumentType.CNPJ.getCode())
            {
                dest.append("<CNPJ>");   dest.append(client.getNumber().trim().replace(".", "").replace("/", "").replace("-", ""));  dest.append("</CNPJ>");
            }
            else
            {
                dest.append("<CPF>");   dest.append(client.getNumber().trim().replace(".", "").replace("/", "").replace("-", "")); dest.append("</CPF>");
            }

            dest.append("<xNome>");            dest.append(FiscalTextUtils.truncateToFieldLength("xNome", FiscalTextUtils.removeAccents(saleItem.getClientDescription().trim())));     dest.append("</xNome>");

            if ((client.getMunicipalRegistration() != null) && (! client.getMunicipalRegistration().isEmpty()))
            {
                dest.append("<IM>");   dest.append(FiscalTextUtils.truncateToFieldLength("IM", client.getMunicipalRegistration().trim().replace(".", "").replace("/", "").replace("-", "")));    dest.append("</IM>");
            }

            if ((client.getEmail() != null) && (! client.getEmail().isEmpty()))
            {
                dest.append("<email>");         dest.append(FiscalTextUtils.truncateToFieldLength("email", client.getEmail().trim()));    dest.append("</email>");
            }

            if (client.getState().equals("AM") && (client.getOtherRegistration() != null) && (! client.getOtherRegistration().isEmpty()))
            {
                dest.append("<ISUF>");              dest.append(client.getOtherRegistration().trim().replace(".", "").replace("/", "").replace("-", ""));   dest.append("</ISUF>");
            }

            dest.append("<indIEDest>");               dest.append("9");    dest.append("</indIEDest>");

            //Endereço do Destinatário
            if ((saleItem.getAddress() != null) && (! saleItem.getAddress().isEmpty()) &&
                    (saleItem.getNeighborhood() != null) && (! saleItem.getNeighborhood().isEmpty()) &&
                    (saleItem.getCity() != null) && (! saleItem.getCity().isEmpty()) &&
                    (saleItem.getZipCode() != null) && (! saleItem.getZipCode().isEmpty()))
            {
                StringBuilder addressDest = new StringBuilder();
                addressDest.append("<enderDest>");
                addressDest.append("<xLgr>");    addressDest.append(FiscalTextUtils.truncateToFieldLength("xLgr", FiscalTextUtils.removeAccents(saleItem.getAddress().trim())));                addressDest.append("</xLgr>");

                addressDest.append("<nro>");
                addressDest.append((saleItem.getDoorNumber() != null) && (! saleItem.getDoorNumber().isEmpty()) ? FiscalTextUtils.truncateToFieldLength("nro", saleItem.getDoorNumber().trim()) : "S/N");
                addressDest.append("</nro>");

                if ((saleItem.getComplement() != null) && (! saleItem.getComplement().isEmpty()))
                {
                    addressDest.append("<xCpl>");        addressDest.append(FiscalTextUtils.truncateToFieldLength("xCpl", FiscalTextUtils.removeAccents(saleItem.getComplement().trim())));   addressDest.append("</xCpl>");
                }

                addressDest.append("<xBairro>");        addressDest.append(FiscalTextUtils.truncateToFieldLength("xBairro", FiscalTextUtils.removeAccents(saleItem.getNeighborhood().trim())));    addressDest.append("</xBairro>");

                // A missing sale city code is looked up through the client notes and written back
                // onto saleItem, so the change outlives this call. If it is still zero, cMun is
                // written as 0.
                if (saleItem.getCityCode() == 0)
                {
                    String value = XmlValueReader.selectValue(context, "XML/CMUN", client.getNotes());

                    if (! value.isEmpty())
                    {
                        long cod = Long.parseLong(value);
                        if (cod != 0) { saleItem.setCityCode(cod); }
                    }
                }

                addressDest.append("<cMun>");            addressDest.append(saleItem.getCityCode());       addressDest.append("</cMun>");
                addressDest.append("<xMun>");             addressDest.append(saleItem.getCity().trim());      addressDest.append("</xMun>");
                addressDest.append("<UF>");               addressDest.append(saleItem.getState().trim());        addressDest.append("</UF>");
                addressDest.append("<CEP>");              addressDest.append(saleItem.getZipCode().trim().replace(".", "").replace("/", "").replace("-", ""));                  addressDest.append("</CEP>");
                addressDest.append("<cPais>");            addressDest.append("1058");     addressDest.append("</cPais>");
                addressDest.append("<xPais>");            addressDest.append("Brasil");      addressDest.append("</xPais>");

                addressDest.append("</enderDest>");

                dest.append(addressDest);
            }

            dest.append("</dest>");
        }
        else if ((saleItem.getTaxNumber() != null) && (! saleItem.getTaxNumber().isEmpty()))
        {
            //processando documento do cliente
            dest.append("<dest>");

            if (saleItem.getTaxNumber().trim().length() == 14)
            {
                dest.append("<CNPJ>");   dest.append(saleItem.getTaxNumber().trim().replace(".", "").replace("/", "").replace("-", ""));  dest.append("</CNPJ>");
            }
            else if (saleItem.getTaxNumber().trim().length() == 11)
            {
                dest.append("<CPF>");   dest.append(saleItem.getTaxNumber().trim().replace(".", "").replace("/", "").replace("-", "")); dest.append("</CPF>");
            }

            dest.append("<indIEDest>");               dest.append("9");    dest.append("</indIEDest>");

            dest.append("</dest>");
        }

        //***** PAGAMENTOS *****
        ArrayList<PaymentMethod> paymentTypes = PosSession.getInstance(context).getPaymentConditions();
        Map<Integer, Double> paymentsCollection = new HashMap<>();
        double validPayments = 0.00;

        // Payments are summed per payment id. For example, entries (3, 20.00), (3, 10.00) and (5,
        // 15.00) give {3: 30.00, 5: 15.00} and validPayments 45.00. With one payment entry or
        // none, the sale's own payment id and amount paid are used instead.
        if ((saleItem.getPayments() == null) || (saleItem.getPayments().size() <= 1))
        {
            int paymentId = saleItem.getPayment();

            if (paymentsCollection.containsKey(paymentId))
            {
                paymentsCollection.put(paymentId, paymentsCollection.get(paymentId) + saleItem.getPaid());
            }
            else
            {
                paymentsCollection.put(paymentId, saleItem.getPaid());
            }

            validPayments = saleItem.getPaid();
        }
        else
        {
            for (PosPayment paymentItem : saleItem.getPayments())
            {
                int paymentId = paymentItem.getPayment();

                if (paymentsCollection.containsKey(paymentId))
                {
                    paymentsCollection.put(paymentId, paymentsCollection.get(paymentId) + paymentItem.getValue());
                }
                else
                {
                    paymentsCollection.put(paymentId, paymentItem.getValue());
                }

                validPayments += paymentItem.getValue();
            }
        }

        //***** ITENS *****
        double codItem, numItem, disItem, addItem, vItens, vCustom, vFrete;
        String unitName, eanCode;

        // codItem and numItem hold the sale-level discount and addition totals. disItem and
        // addItem sum what the items actually carry, so the two can be compared after the loop.
        codItem = saleItem.getDiscount();  //totalDesconto
        numItem = saleItem.getAddition();  //totalAcrescimo
        disItem = 0;
        addItem = 0;

        ArrayList<PaymentTransaction> stands = PosSession.getInstance(context).getProducts();
        ArrayList<NfeItem> items = new ArrayList<NfeItem>();
        Metrics metrics = new Metrics();
        int itemCount = 0;

        // Sale items with no matching product are left out of the XML entirely. Item numbers count
        // only matched items, consecutively from 1.
        for (SaleItem items2 : saleItem.getItems())
        {
            //product info
            eanCode = "SEM GTIN";

            for (PaymentTransaction stand : stands)
            {
                if (stand.getTerminalCode().equals(items2.getCode()) && (stand.getAccountType() == invoice.getId()))
                {
                    // For example, quantity 3 at 2.50 gives 7.50. That computed value replaces the
                    // stored total only when a user discount, by amount or by percentage, was
                    // applied.
                    double itemValue = AppUtils.roundHalfUp( (items2.getQuantity() * items2.getUnitPrice()), invoice.getQuantity() );
                    vItens = ((items2.getDiscountUser() > 0) || (items2.getDiscountUserPercentage() > 0) ? itemValue : items2.getTotalPrice());
                    double itemDiscount = AppUtils.roundHalfUp(items2.getDiscount(), invoice.getQuantity());
                    double itemAddition = AppUtils.roundHalfUp(items2.getAddition(), invoice.getQuantity());
                    // The unit value is derived back from vItens, so a zero quantity gives an
                    // infinite or NaN unit value.
                    double unitValue = AppUtils.roundHalfUp(vItens / items2.getQuantity(), invoice.getQuantity());
                    // The item discount is capped at the item value. For example, a discount of
                    // 9.00 on a 7.50 item becomes 7.50.
                    vCustom = (itemDiscount <= vItens ? AppUtils.roundHalfUp(itemDiscount, invoice.getQuantity()) : vItens);         //valor de vDesc
                    vFrete = AppUtils.roundHalfUp(itemAddition, invoice.getQuantity());        //valor de vOutro

                    // A per-product config value of "0" turns off this item's vDesc or vFrete.
                    // vOutro and addItem then both use the zeroed vFrete.
                    if (XmlValueReader.selectValue(context, "XML/DESCONTO", stand.getMerchantName()).equals("0")) { vCustom = 0; }
                    if (XmlValueReader.selectValue(context, "XML/ACRESCIMO", stand.getMerchantName()).equals("0")) { vFrete = 0; }

                    unitName = stand.getCardHolder();

                    if ((unitName == null) || unitName.isEmpty()) { unitName = "UN"; }

                    int[] barCodes = new int[]{ PosConstants.BarcodeType.BARCODE_EAN.getCode(),
                        PosConstants.BarcodeType.BARCODE_EAN_MARGIN.getCode(),
                        PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode(),
                        PosConstants.BarcodeType.BARCODE_GRILL.getCode(),
                        PosConstants.BarcodeType.PRODUCT_OPTION.getCode(),
                        PosConstants.BarcodeType.PRODUCT_SEARCH.getCode(),
                        PosConstants.BarcodeType.PRODUCT_SEARCH_MARGIN.getCode()
                    };

                    // A product description is used as the EAN only for these seven barcode types,
                    // and only when Validators.isValidDocument accepts it. Every other case keeps
                    // "SEM GTIN" in both cEAN and cEANTrib.
                    if ((stand.getResultCode() == barCodes[0]) || (stand.getResultCode() == barCodes[1]) || (stand.getResultCode() == barCodes[2]) || (stand.getResultCode() == barCodes[3]) || (stand.getResultCode() == barCodes[4]) || (stand.getResultCode() == barCodes[5]) || (stand.getResultCode() == barCodes[6]))
                    {
                        //obtem o ean correto
                        if ((stand.getDescription() != null) && (! stand.getDescription().isEmpty()))
                        {
                            String value = stand.getDescription().trim();
                            if (Validators.isValidDocument( value )) { eanCode = value; }
                        }
                    }

                    SignatureInfo item = new SignatureInfo();
                    item.setSignerName(FiscalTextUtils.truncateToFieldLength("cProd", stand.getTerminalCode().trim()));         //<cProd>
                    item.setDocumentPath(eanCode);                              //<cEAN>
                    item.setNamespace(FiscalTextUtils.truncateToFieldLength("xProd", FiscalTextUtils.stripSpecialChars(FiscalTextUtils.removeAccents(stand.getOperatorCode().trim()))));                               //<xProd>

                    item.setSignatureValue(AppUtils.padLeft(String.valueOf(stand.getStatus()), 8));     //<NCM>

                    //find EXTIPI for the product NCM
                    int paid = stand.getStatus();
                    ArrayList<NcmEntry> printers = PosSession.getInstance(context).getNcmCodes();

                    // EXTIPI comes from the first NcmEntry whose product code equals the product's
                    // NCM number and whose code is nonzero. Without one, the EXTIPI tag is
                    // omitted.
                    for (NcmEntry printer : printers)
                    {
                        if ((printer.getProductCode() == paid) && (printer.getCode() != 0))
                        {
                            item.setDigestMethod(AppUtils.padLeft(String.valueOf(printer.getCode()), 3));  //<EXTIPI>
                            break;
                        }
                    }

                    item.setRetryCount(stand.getInstallments());                    //<CFOP>

                    // CEST is set only for a nonzero card type and is padded to width 7.
                    if (stand.getCardType() != 0)
                    {
                        item.setTransformName(AppUtils.padLeft(String.valueOf(stand.getCardType()), 7));  //<CEST>
                    }

                    item.setSubject(FiscalTextUtils.truncateToFieldLength("uCom", unitName));        //<uCom>
                    item.setAmount(AppUtils.roundHalfUp(items2.getQuantity(), invoice.getItemCount()));           //<qCom>
                    item.setRatio(unitValue);                  //<vUnCom>
                    item.setHeight(unitValue);                 //<vUnTrib>
                    item.setOffset(vItens);              //<vProd>
                    item.setOwner(eanCode);            //<cEANTrib>
                    item.setDepth(vCustom);                //<vDesc>
                    item.setScale(vFrete);                //<vOutro>
                    item.setIssuer(FiscalTextUtils.truncateToFieldLength("uTrib", unitName));            //<uTrib>
                    item.setWeight(AppUtils.roundHalfUp(items2.getQuantity(), invoice.getItemCount()));          //<qTrib>
                    item.setCount(1);                //<indTot>

                    itemCount++;

                    //create item
                    NfeItem itemNfe = new NfeItem();
                    itemNfe.setItemNumber(itemCount);
                    itemNfe.setProduct(item);

                    // These sums use the values after the per-product config overrides, so they
                    // match what the item will carry before balancing.
                    disItem += vCustom;
                    addItem += vFrete;

                    items.add(itemNfe);
                    break;
                }
            }
        }

        //check discounts sum
        double tdesc = codItem - disItem;
        if (tdesc != 0) { raiseItemDiscount(items, tdesc); }

        // A positive tacres means the items carry more addition than the sale does, so the excess
        // is subtracted from one item's vOutro. A negative one is added instead, through the same
        // subtraction.
        double tacres = addItem - numItem;
        if (tacres != 0) { reduceItemValue(items, tacres); }

        //finally build xml
        xml.append("<infNFe>");
        // dest is empty when there is neither a client nor a tax number, so no dest element
        // appears.
        xml.append(ide); xml.append(emit); xml.append(dest);

        //build items xml
        xml.append(buildItemsXml(items, metrics));

        //***** TOTAL *****
        metrics.setOffsetX(metrics.getCenterY() - metrics.getStartX() + metrics.getMarginLeft());
        metrics.setOffsetX(metrics.getOffsetX());

        StringBuilder total = new StringBuilder();
        total.append("<total>");
        total.append("<ICMSTot>");
        total.append("<vProd>");     total.append(AppUtils.formatDecimal(metrics.getCenterY(), 2));    total.append("</vProd>");         //totalBruto
        total.append("<vDesc>");     total.append(AppUtils.formatDecimal(metrics.getStartX(), 2));      total.append("</vDesc>");         //totalDescItens
        total.append("<vOutro>");    total.append(AppUtils.formatDecimal(metrics.getMarginLeft(), 2));    total.append("</vOutro>");        //totalAcrescItens
        total.append("<vNF>");       total.append(AppUtils.formatDecimal(metrics.getOffsetX(), 2));        total.append("</vNF>");           //totalItem

        total.append("</ICMSTot>");
        total.append("</total>");

        xml.append(total);

        //***** TRANSPORTE *****
        StringBuilder trans = new StringBuilder();
        trans.append("<transp>");
        trans.append("<modFrete>");      trans.append("9");    trans.append("</modFrete>");
        trans.append("</transp>");

        xml.append(trans);

        //***** PAGAMENTOS *****
        StringBuilder pay = new StringBuilder();
        AppUtils.roundHalfUp(validPayments - metrics.getOffsetX(), 2);

        //cover the invoice total with the first payment
        addPaymentDifference(paymentsCollection, validPayments, metrics.getOffsetX());
        // The sale keeps the sum of recorded payments, not the value after the top-up at the
        // previous step. In the 50.00 and 52.30 case, paid stays 50.00 while the XML shows 52.30.
        saleItem.setPaid(validPayments);

        //generate xml tags for payment methods
        for (Map.Entry<Integer, Double> paymentVal : paymentsCollection.entrySet())
        {
            int pagTag = 1;

            for (PaymentMethod paymentType : paymentTypes)
            {
                if (paymentType.getId() == paymentVal.getKey().intValue())
                {
                    pagTag = paymentType.getType();
                    break;
                }
            }

            pay.append("<pag>");
            pay.append("<tPag>");    pay.append(AppUtils.padLeft(String.valueOf(pagTag), 2));    pay.append("</tPag>");
            pay.append("<vPag>");    pay.append(AppUtils.formatDecimal(paymentVal.getValue(), 2));    pay.append("</vPag>");
            pay.append("</pag>");
        }

        xml.append(pay);

        //***** INFORMAÇÕES COMPLEMENTARES *****
        String infAd = "";

        if ((saleItem.getObservations() != null) && (! saleItem.getObservations().isEmpty()))
        {
            infAd += saleItem.getObservations().trim();
        }

        StringBuilder info = new StringBuilder();
        // Observations are free text, so they are truncated to the infCpl length and then escaped
        // before being placed in the element.
        if (! infAd.isEmpty()) { infAd = FiscalTextUtils.truncateToFieldLength("infCpl", infAd.trim()); info.append("<infAdic>"); info.append("<infCpl>"); info.append(escapeXml(infAd)); info.append("</infCpl>"); info.append("</infAdic>"); }

        xml.append(info);
        xml.append("</infNFe>");

        xml.append("</NFe>");
        //***** END XML *****

        //write xml data to file
        String xmlResult = xml.toString();
        saleItem.setStatus(9000);
        // The stored form comes from ByteUtils.encode over the UTF-8 bytes; buildDemoNfce decodes
        // it with ByteUtils.decodeBase64.
        saleItem.setXml(app.sync.ByteUtils.encode(xmlResult.getBytes("UTF-8")));

        String fileName;
        // Environment 2 adds a "DEMO_" prefix, e.g. code "123" becomes "DEMO_CNF123".
        boolean isDemo = PosSession.getInstance(context).getEnvironment() == 2;
        fileName = (isDemo ? "DEMO_" : "") + String.format("CNF%s", saleItem.getCode());
        XmlFileWriter xmlWriter = new XmlFileWriter(context);
        // The file gets the plain XML string, not the encoded form stored on the sale.
        xmlWriter.saveXml(xmlResult, fileName);

        return saleItem;
    }
}
