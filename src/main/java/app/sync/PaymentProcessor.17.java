package app.sync;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.content.FileProvider;

import br.com.torvelio.pdvdroid.R;

import app.nfe.DemoNfeManager;
import app.nfe.NfeManager;
import app.printing.BitmapRenderer;
import app.printing.PrintConfig;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Cancels PIX charges and shares the current sale document as a PDF or XML file through the system
 * chooser.
 */
public class PaymentProcessor {

    Context context;
    private DatabaseHelper database;
    private int copies;

    /**
     * Does nothing unless the session is loaded and a PIX payment method has this id. Only the
     * first matching method is handled. Both task calls block the caller until they finish.
     */
    public void cancelPixPayment(int paymentMethodId, int pixTransactionId) throws InterruptedException, ExecutionException {
        if (PosSession.getInstance(this.context).isLoaded()) {
            for (PaymentMethod paymentMethod : PosSession.getInstance(this.context).getBranches()) {
                if (paymentMethod.getId() == paymentMethodId && paymentMethod.getType() == PosConstants.PaymentMethod.PX.b()) {
                    ContentValues pixTransaction = this.database.queryFirstRow("PixTransactions", String.format("WHERE %s = %d", "IdPixTransaction", Integer.valueOf(pixTransactionId)));
                    if (pixTransaction != null) {
                        PixCharge pixCharge = (PixCharge) new PixPaymentTask(this.context, paymentMethod.getEnterpriseId(), pixTransaction.getAsInteger("IdPixTransaction").intValue(), pixTransaction.getAsString("ChargeId")).execute(new String[]{"PIXPAYMENTCHECK"}).get();
                        // A cancel request is sent only while the remote charge is still Active. A
                        // null check result or any other status leaves the local row unchanged.
                        if (pixCharge != null && pixCharge.getStatus() == PixCharge.ChargeStatus.Active.b()) {
                            PixCharge cancelledCharge = (PixCharge) new PixPaymentTask(this.context, paymentMethod.getEnterpriseId(), pixTransaction.getAsInteger("IdPixTransaction").intValue(), pixTransaction.getAsString("ChargeId")).execute(new String[]{"PIXPAYMENTCANCEL"}).get();
                            if (cancelledCharge != null) {
                                ArrayList<ColumnValue> columns = new ArrayList<>();
                                // The stored status is the one the cancel call returns, not a
                                // fixed value.
                                columns.add(new ColumnValue("Status", String.valueOf(cancelledCharge.getStatus())));
                                this.database.updateById(pixTransaction.getAsInteger("IdPixTransaction"), columns, "PixTransactions", "IdPixTransaction", true);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                }
            }
        }
    }



    /**
     * shareType "0" shares a PDF, "1" the XML and "2" both. Any other value shares nothing. Throws
     * when the session is not loaded or no document is found, but returns quietly when the
     * document has no XML.
     */
    public void shareDocument(String shareType) throws Exception {
        if (!PosSession.getInstance(this.context).isLoaded()) {
            ViewUtils.showMessage(this.context, this.context.getString(R.string.error_partner), 0);
            throw new Exception(this.context.getString(R.string.error_partner));
        }
        SaleDocument document = loadPos(this.copies);
        if (document == null) {
            ViewUtils.showMessage(this.context, this.context.getResources().getString(R.string.stNoDocumentsFound), 0);
            throw new Exception(this.context.getResources().getString(R.string.stNoDocumentsFound));
        } else if (document.getXml() != null && !document.getXml().isEmpty()) {
            String posKey = document.getPosKey();
            String code = document.getCode();
            // Scale mode 2 prefixes the name with "DEMO_". A document of neither type gets only
            // that prefix as its base name.
            String baseName = PosSession.getInstance(this.context).getScaleMode() == 2 ? "DEMO_" : "";
            if (document.getType() == PosConstants.ServerMode.NORMAL.b()) {
                baseName = baseName + String.format("NFCe%s", posKey);
            } else if (document.getType() == PosConstants.ServerMode.DEMO.b()) {
                baseName = baseName + String.format("CNF%s", code);
            }
            if (shareType.equals("0") || shareType.equals("2")) {
                String pdfFileName = baseName + ".pdf";
                try {
                    String directoryPath = this.context.getExternalFilesDir("/").getParent() + "/files/";
                    File directory = new File(directoryPath);
                    if (!directory.exists()) {
                        // mkdir creates only the last path level, and its result is not checked.
                        directory.mkdir();
                    }
                    File pdfFile = new File(directoryPath + pdfFileName);
                    Invoice enterprise = PosSession.getInstance(this.context).getEnterprise();
                    PrintConfig printConfig = null;
                    if (enterprise != null) {
                        if (document.getType() == PosConstants.ServerMode.NORMAL.b()) {
                            printConfig = new NfeManager(this.context).buildInvoice(enterprise, document, false, "0");
                        } else if (document.getType() == PosConstants.ServerMode.DEMO.b()) {
                            printConfig = new DemoNfeManager(this.context).buildDemoNfce(enterprise, document, false);
                        }
                    }
                    if (printConfig != null) {
                        printConfig.setMargin(384);
                        printConfig.setHeight(0);
                        printConfig.setWidth(0);
                        printConfig.setDensity(100);
                        Bitmap bitmap = new BitmapRenderer().render(printConfig);
                        new BitmapPdfWriter(bitmap, pdfFile).writePdf();
                        // The bitmap is no longer needed once the PDF is written, because the
                        // share intent points at the file.
                        bitmap.recycle();
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("application/pdf");
                        // The authority must match the FileProvider declared for this package, or
                        // getUriForFile throws and the error is only logged below.
                        intent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider", pdfFile));
                        this.context.startActivity(Intent.createChooser(intent, ""));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (shareType.equals("1") || shareType.equals("2")) {
                String xmlFileName = baseName + ".xml";
                try {
                    String xmlDirectoryPath = this.context.getExternalFilesDir("/").getParent() + "/files/";
                    File xmlDirectory = new File(xmlDirectoryPath);
                    if (!xmlDirectory.exists()) {
                        xmlDirectory.mkdir();
                    }
                    File xmlFile = new File(xmlDirectoryPath + xmlFileName);
                    FileWriter fileWriter = new FileWriter(xmlFile);
                    fileWriter.write(ByteUtils.formatXml(document.getXml()));
                    fileWriter.close();
                    Intent xmlIntent = new Intent("android.intent.action.SEND");
                    xmlIntent.setType("text/xml");
                    xmlIntent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider", xmlFile));
                    this.context.startActivity(Intent.createChooser(xmlIntent, ""));
                } catch (Exception xmlException) {
                    xmlException.printStackTrace();
                }
            }
        }
    }

}
