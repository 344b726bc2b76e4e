package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Holds the POS session state. Among its duties: POS code initialization, product image
// loading, XML escaping and base group updates, and loading of reference lists such as
// aliquots, CFOPs, CSTs, error codes and group trees.
public class PosSession {

    private Context context;

    private DatabaseHelper database;
    private int enterpriseId;
    private int deviceId;
    private int environment;

    private Invoice enterprise;
    private CompanySettings baseGroupConfig;
    private SaleDocument sale;

    private ArrayList<OperationNature> cashDrawers;
    private ArrayList<TaxRuleEntry> csts;
    private ArrayList<PaymentMethod> banks;
    private ArrayList<AliquotEntry> accounts;
    private ArrayList<BankEntry> accounts2;
    private ArrayList<CategoryTree> groupOrders;

    private ArrayList<ProductOption> cstTaxes;

    private ArrayList<CategoryItem> barcodes;
    private boolean flagO = false;
    private boolean flagP = false;

    private ImageCallback callback;

    private ArrayList<Organization> invoiceTypes;
    private ArrayList<TreeNode> customers;

    private ArrayList<ErrorCodeEntry> errorCodes;
    private ArrayList<FcpUfEntry> cbsRules;
    private ArrayList<AliquotFcpEntry> aliquotsFcp;

    private boolean baseGroupChecked = false;

    /**
     * Picks the sale's code and series. A code stored on the enterprise for the current mode is
     * tried first, else the default. Series defaults to 1 when there is no enterprise.
     */
    private void initPosCode(){
        LogFiles.writeLog(context,"Initilizations","Initializing PosCode...");
        String code = "000000001";
        int dataSize = 1;
        if(enterprise != null) {
            if(deviceId == PosConstants.ServerMode.NORMAL.getCode() && enterprise.getNote() != null){
                code = enterprise.getNote();
            }else if(deviceId == PosConstants.ServerMode.DEMO.getCode() && enterprise.getCancelReason() != null){
                code = enterprise.getCancelReason();
            }
            dataSize = enterprise.getSequence();
        }

        // Single quotes are doubled so the code cannot break out of the SQL literal
        ArrayList<ContentValues> rows = database.queryRows("POS", String.format("WHERE IdEnterprise = %d AND Type = %d AND Status <> 9999 AND Code = '%s' AND Series = %d", enterpriseId, deviceId, code.replace("'", "''"), dataSize));
        // A taken code is cleared so the branches below build a new one. If deviceId matches
        // neither mode, nothing refills it and the sale gets an empty code.
        if(rows.size() > 0) code = "";
        if(code.isEmpty()) {
            if (deviceId == PosConstants.ServerMode.NORMAL.getCode()) {
                int number = 0;
                try {
                    rows = database.queryRows("POS", String.format("WHERE IdEnterprise = %d AND Type = %d AND Status <> 9999 AND Series = %d", enterpriseId, PosConstants.ServerMode.NORMAL.getCode(), dataSize));
                    if (rows.size() > 0) {
                        rows = database.rawQueryRows(String.format("SELECT Code FROM POS WHERE IdEnterprise = %d AND Type = %d AND Status <> 9999 AND Series = %d ORDER BY IdPos DESC LIMIT 1", enterpriseId, PosConstants.ServerMode.NORMAL.getCode(), dataSize));
                        if (rows != null && rows.size() > 0) {
                            // Takes the code of the row with the highest IdPos, not the highest
                            // code. A non-numeric or out-of-int Code throws, is caught, and leaves
                            // number at 0.
                            int posCode = Integer.parseInt(rows.get(0).getAsString("Code"));
                            // Example: a last Code of "000000041" gives 42, stored below as
                            // "000000042".
                            number = ++posCode; // On atualiza o número
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Covers no prior rows and a failed parse, so the first code in a series is always
                // "000000001".
                if (number == 0) number++;

                // Zero-padded to nine digits. A number above 999999999 prints wider.
                code = String.format("%09d", number);
            } else if (deviceId == PosConstants.ServerMode.DEMO.getCode()) {
                int number = 0;
                try {
                    rows = database.queryRows("POS", String.format("WHERE IdEnterprise = %d AND Type = %d AND Status <> 9999 AND Series = %d", enterpriseId, PosConstants.ServerMode.DEMO.getCode(), dataSize));
                    if (rows.size() > 0) {
                        rows = database.rawQueryRows(String.format("SELECT Code FROM POS WHERE IdEnterprise = %d AND Type = %d AND Status <> 9999 AND Series = %d ORDER BY IdPos DESC LIMIT 1", enterpriseId, PosConstants.ServerMode.DEMO.getCode(), dataSize));
                        if (rows != null && rows.size() > 0) {
                            int posCode = Integer.parseInt(rows.get(0).getAsString("Code"));
                            int value = ++posCode; // On atualiza o número
                            number = value;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (number == 0) number++;

                code = String.format("%09d", number);
            }
        }
        LogFiles.writeLog(context,"Initializations",String.format("PosSeries: %s",dataSize));
        LogFiles.writeLog(context,"Initializations",String.format("PosCode: %s",code));
        sale.setCode(code);
        sale.setSeries(dataSize);
    }

    /**
     * Loads each item's stored image bytes in the background. An empty or null list starts no
     * threads.
     */
    private void loadProductImages(ArrayList<TransactionResponse> items){
        LogFiles.writeLog(context,"Initializations","Loading products image...");
        if(items == null || items.isEmpty()) return;
        // Cria um pool de threads (de acordo com a quantidade de núcleos do dispositivo)
        int numThreads = Math.min(4, Runtime.getRuntime().availableProcessors()); // Máximo de 4 threads
        // Tasks run after this method returns, because shutdown does not wait for them. Images
        // therefore reach items and the callback later, on pool threads, not on the caller's
        // thread.
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);
        for (final TransactionResponse item : items) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Images are looked up as files/images/<message>_<enterpriseId>.png. A
                        // missing file is skipped silently.
                        String filePath = context.getFilesDir() + "/images/" + item.getMessage() + "_" + enterpriseId + ".png";
                        File file = new File(filePath);
                        if (!file.exists()) return;
                        byte[] array = readFileBytes(file);
                        if (array != null) {
                            // setSignature and the callback run as one step per item. Code that
                            // reads the signature elsewhere needs the same lock to see a
                            // consistent item.
                            synchronized (item) { // Garante segurança na atualização do item
                                item.setSignature(array);
                                if (callback != null) callback.onImageLoaded(item.getCode(), array);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Encerra o executor após a conclusão das tarefas
        executor.shutdown();
    }

    /**
     * Escapes < and > inside double-quoted values only. Any exception returns the text as far as
     * it got.
     */
    private String escapeXmlInQuotes(String xml) {
        String unescapedValues = xml;
        try {
            // Usando regex para encontrar cada valor entre aspas e escapar < e > dentro dele
            Pattern pattern = Pattern.compile("\"([^\"]*)\"");
            // The matcher scans the original string, so each replacement below does not shift
            // later matches.
            Matcher matcher = pattern.matcher(unescapedValues);
            while (matcher.find()) {
                // group(0) includes the surrounding quotes, so only quoted text is touched.
                // Example: a="x<y" becomes a="x&lt;y".
                String value = matcher.group(0);
                if(value != null && !value.isEmpty()) {
                    String escapedValues = value.replace("<", "&lt;").replace(">", "&gt;");
                    // Replaces every occurrence of the same quoted text at once, not just this
                    // match.
                    unescapedValues = unescapedValues.replace(value, escapedValues);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return unescapedValues;
    }

    /**
     * Reads the whole file into memory. Returns null if the file is missing or a read fails.
     */
    private byte[] readFileBytes(File file) {
        if (file == null || !file.exists()) return null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[8192]; // Buffer maior para eficiência
            int bytesRead;
            while ((bytesRead = bis.read(buffer)) != -1)
                bos.write(buffer, 0, bytesRead);
            return bos.toByteArray();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                if (bis != null) bis.close();
                bos.close();
            } catch (IOException e) { /* Ignorar */ }
        }
        return null;
    }

    /**
     * Appends to the caller's list the CASH-type entries tied to active payment methods of this
     * account, with no duplicate ids. An exception stops the scan but keeps what was already
     * added.
     */
    private void addCashAccounts(int accountId, ArrayList<Product> cashAccounts) {
        try {
            for (PaymentMethod acc : banks) {
                if (acc.isActive() && acc.getAccountId() == accountId) {
                    // A cash id of 0 means no directly linked cash entry.
                    if (acc.getCashId() != 0) {
                        for (BankEntry cash : accounts2) {
                            if (cash.getType() == PosConstants.CashType.CASH.getCode() && cash.getId() == acc.getCashId()) {
                                Product obj = new Product(cash.getId(), cash.getDescription());
                                boolean exists = false;
                                for (Product temp : cashAccounts) {
                                    if (temp.getId() == obj.getId()) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) cashAccounts.add(obj);
                            }
                        }
                    }
                    if (acc.getBankCode() != null && !acc.getBankCode().isEmpty()) {
                        // The XML value is a comma-separated list of cash codes. Blanks and
                        // surrounding spaces are skipped below.
                        String xml = XmlValueReader.selectValue(context, "XML/BANKCODE", acc.getBankCode());
                        if (!xml.isEmpty()) {
                            String[] values = xml.split(",");
                            if (values.length > 0) {
                                for (String value : values) {
                                    value = value.trim();
                                    if (!value.isEmpty()) {
                                        for (BankEntry cash : accounts2) {
                                            if (cash.getType() == PosConstants.CashType.CASH.getCode() && cash.getCode().equals(value)) {
                                                Product obj = new Product(cash.getId(), cash.getDescription());
                                                boolean exists = false;
                                                for (Product temp : cashAccounts) {
                                                    if (temp.getId() == obj.getId()) {
                                                        exists = true;
                                                        break;
                                                    }
                                                }
                                                if (!exists) cashAccounts.add(obj);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadAliquots(){
        ArrayList<AliquotEntry> lst = new ArrayList<>();
        for (ContentValues row : database.queryRows("Aliquots","")) {
            // Arguments follow the constructor's order, which is not alphabetical (MT before MS,
            // RS before RJ). Keep this order when adding or moving columns.
            AliquotEntry obj = new AliquotEntry(row.getAsInteger("IdAliquot"), row.getAsString("Origin"),
                    row.getAsDouble("AC"), row.getAsDouble("AL"),
                    row.getAsDouble("AM"), row.getAsDouble("AP"),
                    row.getAsDouble("BA"), row.getAsDouble("CE"),
                    row.getAsDouble("DF"), row.getAsDouble("ES"),
                    row.getAsDouble("GO"), row.getAsDouble("MA"),
                    row.getAsDouble("MT"), row.getAsDouble("MS"),
                    row.getAsDouble("MG"), row.getAsDouble("PA"),
                    row.getAsDouble("PB"), row.getAsDouble("PR"),
                    row.getAsDouble("PE"), row.getAsDouble("PI"),
                    row.getAsDouble("RN"), row.getAsDouble("RS"),
                    row.getAsDouble("RJ"), row.getAsDouble("RO"),
                    row.getAsDouble("RR"), row.getAsDouble("SC"),
                    row.getAsDouble("SP"), row.getAsDouble("SE"),
                    row.getAsDouble("TO"), row.getAsDouble("EX"));
            lst.add(obj);
        }
        accounts = lst;
    }

    private void loadAliquotsFcp(){
        ArrayList<AliquotFcpEntry> lst = new ArrayList<>();
        for (ContentValues row : database.queryRows("AliquotsFCP","")) {
            // Same column order as loadAliquots, keyed by NCM instead of Origin.
            AliquotFcpEntry obj = new AliquotFcpEntry(row.getAsInteger("IdAliquotFCP"), row.getAsInteger("NCM"),
                    row.getAsDouble("AC"), row.getAsDouble("AL"),
                    row.getAsDouble("AM"), row.getAsDouble("AP"),
                    row.getAsDouble("BA"), row.getAsDouble("CE"),
                    row.getAsDouble("DF"), row.getAsDouble("ES"),
                    row.getAsDouble("GO"), row.getAsDouble("MA"),
                    row.getAsDouble("MT"), row.getAsDouble("MS"),
                    row.getAsDouble("MG"), row.getAsDouble("PA"),
                    row.getAsDouble("PB"), row.getAsDouble("PR"),
                    row.getAsDouble("PE"), row.getAsDouble("PI"),
                    row.getAsDouble("RN"), row.getAsDouble("RS"),
                    row.getAsDouble("RJ"), row.getAsDouble("RO"),
                    row.getAsDouble("RR"), row.getAsDouble("SC"),
                    row.getAsDouble("SP"), row.getAsDouble("SE"),
                    row.getAsDouble("TO"), row.getAsDouble("EX"));
            lst.add(obj);
        }
        aliquotsFcp = lst;
    }

    private void loadFiscalConfig(){
        baseGroupConfig = new CompanySettings();
        SharedPreferences preferences = context.getSharedPreferences("app.config", Context.MODE_PRIVATE);
        if(preferences != null) {
            baseGroupConfig.setName(preferences.getString("Owner", ""));
            baseGroupConfig.setFantasyName(preferences.getString("CupomValorMaximoMensal", ""));
            baseGroupConfig.setTaxId(preferences.getString("CupomValorMaximoAnual", ""));
            baseGroupConfig.setEmail(preferences.getString("VolumeMensal", ""));
            baseGroupConfig.setPhone(preferences.getString("VolumeAnual", ""));
            baseGroupConfig.setAddress(preferences.getString("UFsResponsavelTecnico", ""));
            baseGroupConfig.setRegime(preferences.getInt("TipoAmbiente", 2));
            baseGroupConfig.setCity(preferences.getString("BaseGroupCode", ""));
            baseGroupConfig.setZipCode(preferences.getString("EmailServer", ""));
            baseGroupConfig.setNumberingSeries(preferences.getInt("EmailPort", 587));
            baseGroupConfig.setCertificateKey(preferences.getString("EmailAccount", ""));
            baseGroupConfig.setCertificatePath(preferences.getString("EmailPassword", ""));
            baseGroupConfig.setActive(preferences.getBoolean("EmailSSL", false));
            // environment is read back from the settings object after all setters have run, so it
            // must stay after setZipCode.
            environment = baseGroupConfig.getZipCode();
        }
    }

    private void loadCfops() {
        ArrayList<OperationNature> list = new ArrayList<>();
        ArrayList<ContentValues> rows = database.rawQueryRows(String.format("SELECT Cfop, Resume, Type, indNFe, indStock FROM %s","CFOP"));
        for (ContentValues row : rows) {
            OperationNature item = new OperationNature(row.getAsInteger("Cfop"), row.getAsString("Resume"),
                    row.getAsInteger("Type"), row.getAsInteger("indNFe"),
                    row.getAsInteger("indStock"));
            list.add(item);
        }
        cashDrawers = list;
    }

    private void loadCsts(){
        ArrayList<TaxRuleEntry> list = new ArrayList<>();
        ArrayList<ContentValues> rows = database.rawQueryRows(String.format("SELECT Cst, ICMS, Normal, Simple, FCPXML FROM %s","CST"));
        for (ContentValues row : rows){
            // Flags are stored as integers and only 1 counts as true. A NULL flag column throws
            // when unboxed and aborts the load.
            TaxRuleEntry item = new TaxRuleEntry(row.getAsInteger("Cst"), row.getAsInteger("ICMS") == 1, row.getAsInteger("Normal") == 1, row.getAsInteger("Simple") == 1, row.getAsString("FCPXML"));
            list.add(item);
        }
        csts = list;
    }

    private String updateBaseGroupInXml(String xml, String baseGroupCode) {
        try {
            // An empty code leaves the XML unchanged. A null code throws, is caught, and also
            // returns it unchanged.
            if (!baseGroupCode.isEmpty()) {
                LogFiles.writeLog(context,"Initializations", String.format("Updating base group: %s in XML.", baseGroupCode));
                // Verifica se a tag já existe
                if (xml.contains("<BaseGroupCode>")) {
                    // Substitui o valor existente da tag
                    xml = xml.replaceAll("(<BaseGroupCode>)[^&]*(</BaseGroupCode>)", "$1" + baseGroupCode + "$2");
                } else {
                    // Insere a tag no local correto
                    xml = xml.replace("<ProductWindow>", String.format("<ProductWindow>\n\t\t<BaseGroupCode>%s</BaseGroupCode>", baseGroupCode));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xml;
    }

    private void loadErrorCodes() {
        ArrayList<ErrorCodeEntry> list = new ArrayList<>();
        for (ContentValues row : database.queryRows("ErrorCodes","")) {
            // Offline, like the flags elsewhere, is true only for 1 and must not be NULL.
            ErrorCodeEntry obj = new ErrorCodeEntry(row.getAsInteger("IdErrorCode"),row.getAsInteger("ErrorCode"), row.getAsString("Error"), row.getAsString("Solution"), row.getAsInteger("Offline") == 1, row.getAsInteger("Document"), row.getAsInteger("Action"));
            list.add(obj);
        }
        errorCodes = list;
    }

    private void loadFcpUfs(){
        ArrayList<FcpUfEntry> list = new ArrayList<>();
        for (ContentValues row : database.queryRows("FCPUF","")) {
            // Every flag must be non-null: comparing a null Integer with 1 throws and ends the
            // load.
            FcpUfEntry obj = new FcpUfEntry(row.getAsInteger("IdFcpUf"), row.getAsString("Origin"),
                    row.getAsInteger("vICMS") == 1, row.getAsInteger("vFCP") == 1,
                    row.getAsInteger("AC") == 1, row.getAsInteger("AL") == 1,
                    row.getAsInteger("AM") == 1, row.getAsInteger("AP") == 1,
                    row.getAsInteger("BA") == 1, row.getAsInteger("CE") == 1,
                    row.getAsInteger("DF") == 1, row.getAsInteger("ES") == 1,
                    row.getAsInteger("GO") == 1, row.getAsInteger("MA") == 1,
                    row.getAsInteger("MT") == 1, row.getAsInteger("MS") == 1,
                    row.getAsInteger("MG") == 1, row.getAsInteger("PA") == 1,
                    row.getAsInteger("PB") == 1, row.getAsInteger("PR") == 1,
                    row.getAsInteger("PE") == 1, row.getAsInteger("PI") == 1,
                    row.getAsInteger("RN") == 1, row.getAsInteger("RS") == 1,
                    row.getAsInteger("RJ") == 1, row.getAsInteger("RO") == 1,
                    row.getAsInteger("RR") == 1, row.getAsInteger("SC") == 1,
                    row.getAsInteger("SP") == 1, row.getAsInteger("SE") == 1,
                    row.getAsInteger("TO") == 1, row.getAsInteger("EX") == 1);
            list.add(obj);
        }
        cbsRules = list;
    }

    /**
     * Builds a tree at most six levels deep. Children below level six are dropped. Invalid JSON
     * leaves an empty list, and customers is always replaced.
     */
    private void parseGroupTree(String json) {
        ArrayList<TreeNode> list = new ArrayList<>();
        try {
            JSONArray array1 = new JSONArray(json);
            for (int i = 0; i < array1.length(); i++) {
                // A non-object entry yields null here. The next call then throws, which stops
                // parsing and keeps only the roots already added.
                JSONObject object1 = array1.optJSONObject(i);

                // ## Nível 1: Raiz ##
                int title1 = object1.optInt("id", 0);
                // A node with a missing or zero id is dropped together with its whole subtree. The
                // same rule applies at every level below.
                if (title1 != 0) {

                    // ## Nível 2 ##
                    ArrayList<TreeNode> subTitles1 = new ArrayList<>();
                    JSONArray array2 = object1.optJSONArray("children");
                    if (array2 != null) {
                        for (int j = 0; j < array2.length(); j++) {
                            JSONObject object2 = array2.optJSONObject(j);
                            int title2 = object2.optInt("id", 0);
                            if (title2 != 0) {

                                // ## Nível 3 ##
                                ArrayList<TreeNode> subTitles2 = new ArrayList<>();
                                JSONArray array3 = object2.optJSONArray("children");
                                if (array3 != null) {
                                    for (int k = 0; k < array3.length(); k++) {
                                        JSONObject object3 = array3.optJSONObject(k);
                                        int title3 = object3.optInt("id", 0);
                                        if (title3 != 0) {

                                            // ## Nível 4 ##
                                            ArrayList<TreeNode> subTitles3 = new ArrayList<>();
                                            JSONArray array4 = object3.optJSONArray("children");
                                            if (array4 != null) {
                                                for (int l = 0; l < array4.length(); l++) {
                                                    JSONObject object4 = array4.optJSONObject(l);
                                                    int title4 = object4.optInt("id", 0);
                                                    if (title4 != 0) {

                                                        // ## Nível 5 ##
                                                        ArrayList<TreeNode> subTitles4 = new ArrayList<>();
                                                        JSONArray array5 = object4.optJSONArray("children");
                                                        if (array5 != null) {
                                                            for (int m = 0; m < array5.length(); m++) {
                                                                JSONObject object5 = array5.optJSONObject(m);
                                                                int title5 = object5.optInt("id", 0);
                                                                if (title5 != 0) {

                                                                    // ## Nível 6 ##
                                                                    ArrayList<TreeNode> subTitles5 = new ArrayList<>();
                                                                    JSONArray array6 = object5.optJSONArray("children");
                                                                    if (array6 != null) {
                                                                        for (int n = 0; n < array6.length(); n++) {
                                                                            int title6 = array6.optJSONObject(n).optInt("id", 0);
                                                                            if (title6 != 0) {
                                                                                // Level six nodes are always leaves with an empty
                                                                                // child list.
                                                                                subTitles5.add(new TreeNode(title6, new ArrayList<>()));
                                                                            }
                                                                        }
                                                                    }

                                                                    subTitles4.add(new TreeNode(title5, subTitles5));
                                                                }
                                                            }
                                                        }

                                                        subTitles3.add(new TreeNode(title4, subTitles4));
                                                    }
                                                }
                                            }

                                            subTitles2.add(new TreeNode(title3, subTitles3));
                                        }
                                    }
                                }

                                subTitles1.add(new TreeNode(title2, subTitles2));
                            }
                        }
                    }

                    list.add(new TreeNode(title1, subTitles1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        customers = list;
    }

}
