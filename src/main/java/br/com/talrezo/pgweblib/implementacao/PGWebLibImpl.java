/*
 * Implements the PGWebLib facade over a native transaction library, forwarding calls to
 * PGWebNativeAccess and passing native callbacks on to the app's TransactionListener. init must
 * run first: it starts the support modules, the native layer and the pinpad serial module, replays
 * saved confirmation data and starts card-event polling for embedded pinpads. Native transaction
 * work is queued on one single-thread executor, so newTransaction, executeTransaction, idle
 * processing and testKey run one at a time in submission order. A successful transaction's fields
 * are kept in the ConfirmationData preferences until confirmation or the next init clears them,
 * and the idle alarm is rescheduled after each native step.
 */
package br.com.talrezo.pgweblib.implementacao;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.files.posplug.File;
import br.com.talrezo.logs.Logs;
import br.com.talrezo.modem.posplug.Modem;
import br.com.talrezo.pgweblib.PGWPinpad;
import br.com.talrezo.pgweblib.PGWebLib;
import br.com.talrezo.pgweblib.entidades.ConfirmationParams;
import br.com.talrezo.pgweblib.entidades.GetData;
import br.com.talrezo.pgweblib.entidades.GraphicReceipts;
import br.com.talrezo.pgweblib.entidades.MerchantInfo;
import br.com.talrezo.pgweblib.entidades.Operation;
import br.com.talrezo.pgweblib.entidades.PinpadListener;
import br.com.talrezo.pgweblib.entidades.TestKeyInput;
import br.com.talrezo.pgweblib.entidades.TransactionListener;
import br.com.talrezo.pgweblib.implementacao.persistencia.ExtracaoLogs;
import br.com.talrezo.pgweblib.task.EventsFuncao;
import br.com.talrezo.pinembarcado.SerialExtendedFactory;
import br.com.talrezo.pinembarcado.SerialPPComp;
import br.com.talrezo.posplug.bas.POSPlugGetInfo;
import br.com.talrezo.serial.ConfigSerial;
import br.com.talrezo.serial.Serial;
import br.com.talrezo.serial.SerialTypes;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import testkey.TestKeyHelper;

/**
 * Acts as its own TransactionListener so native callbacks pass through onTransactionFinished
 * before reaching the app, and as the logger handed to POSPlugGetInfo in init.
 */
public class PGWebLibImpl implements PGWebLib, TransactionListener, POSPlugGetInfo.BasLogger {

    /**
     * Operation and parameter codes exchanged with the native library; newTransaction refuses
     * PWOPER_TSTKEY, which is only used through testKey.
     */
    private static final byte PWOPER_TSTKEY = (byte) 0xf0;
    private static final byte PWOPER_MAINTENANCE = (byte) -2;
    private static final byte PWOPER_INSTALL = (byte) 1;
    private static final short PWINFO_OPERATION = 2;
    private static final short PWINFO_POSID = 17;
    private static final short PWINFO_TSTKEYTYPE = (short) 32560;
    private static final int PWRET_OK = 0;

    static {
        // Runs when the class is first initialised; if the library cannot be loaded, an
        // UnsatisfiedLinkError is thrown before any native method can be reached.
        System.loadLibrary("PGWebLib");
    }

    private final String TAG = "PGWebLibImpl";
    private TransactionListener appTransactionListener;
    private EventsFuncao eventsFuncao;
    private CardEventListener mCardEventListener;
    private Context context;
    private GraphicReceipts graphicReceipts;
    private ConfigSerial configSerial;
    private PGWPinpad.PinpadUserInterface pinpadUserInterface;
    private PGWebNativeAccess.PGWebNativeListener pgWebNativeListener;

    /**
     * Confirmation fields of the last transaction, filled either by onTransactionFinished after a
     * success or from the preferences store by verificaDadosConfirmacao.
     */
    private String reqnum;
    private String autlocref;
    private String autextref;
    private String virtmerch;
    private String authsyst;
    private int ulStatus;
    private ExecutorService executorService;

    private ExtracaoLogs extracaoLogs = null;

    /**
     * Set when a new transaction starts, and cleared when execTransaction or idleProc finishes or
     * when the native side rejects the start.
     */
    private AtomicBoolean transacaoIniciada = new AtomicBoolean(false);

    private AlarmReceiver alarmReceiver;

    private InterfaceUsuario interfaceUsuario;

    /**
     * Construtor
     *
     * @param context application context.
     */
    public PGWebLibImpl(Context context) {
        this.context = context;
        // One worker thread, so queued native calls never overlap and run in the order they were
        // submitted.
        this.executorService = Executors.newSingleThreadExecutor();

        alarmReceiver = new AlarmReceiver(this, context);

        extracaoLogs = new ExtracaoLogs(context);
    }

    /**
     * Rebuilds graphicReceipts from the image files the native side names for each copy; the
     * Receipts value is the sum of the ordinals of the copies found, mapped back by parseReceipts,
     * and it becomes NONE when that sum matches no constant.
     */
    private void TreatGraphicReceipts() {
        int receiptsValue = GraphicReceipts.Receipts.NONE.ordinal();
        graphicReceipts = new GraphicReceipts();

        // obtém o comprovante para o estabelecimento, se este tiver impressão
        Bitmap merchantBmp = getBitmapRcptFile((byte) GraphicReceipts.Receipts.MERCHANT.ordinal());
        if (merchantBmp != null) {
            receiptsValue += GraphicReceipts.Receipts.MERCHANT.ordinal();
            graphicReceipts.setMerchantReceipt(merchantBmp);
        }

        // obtém o comprovante para o cliente, se este tiver impressão
        Bitmap cardholderBmp = getBitmapRcptFile((byte) GraphicReceipts.Receipts.CARDHOLDER.ordinal());
        if (cardholderBmp != null) {
            receiptsValue += GraphicReceipts.Receipts.CARDHOLDER.ordinal();
            graphicReceipts.setCardholderReceipt(cardholderBmp);
        }

        graphicReceipts.setReceipts(parseReceipts(receiptsValue));
    }

    private void abortCheckEvents() {
        if (eventsFuncao != null) {
            eventsFuncao.abort();
        }
    }

    private int callNewTransac(final byte op, PGWPinpad.PinpadUserInterface pinpadUserInterface) {
        // Cleared so that getGraphicReceipts returns null until this transaction finishes
        // successfully.
        graphicReceipts = null;

        // A interface do usuário só é registrada aqui quando o pinpad não é TCP nem PIN embarcado.
        if (configSerial.getPinType() != SerialTypes.TCP
                && configSerial.getPinType() != SerialTypes.PIN_EMBARCADO) {

            InterfaceUsuario.getInstance().setPinpadUserInterface(pinpadUserInterface);
            this.pinpadUserInterface = pinpadUserInterface;
        }

        iniciaModuloPIN();
        removeCheckEvents();

        // Blocks the caller until the native newTransaction returns on the worker thread, so this
        // must not be called from that thread or it would wait forever; any failure, interruption
        // included, is rethrown as a RuntimeException.
        Future<Integer> future =  executorService.submit(new NewTransactionCallable(op));

        try {
            return future.get();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private void finalizaTransacao() {
        Log.d(TAG, "finalizaTransacao");
        transacaoIniciada.set(false);
    }

    /**
     * Returns null when the native side names no file for this copy; otherwise it decodes the
     * named file from the app's private files directory, and that decode also yields null if the
     * file is missing or unreadable.
     */
    private Bitmap getBitmapRcptFile(byte cliVia) {
        String file_name;

        if ((file_name = PGWebNativeAccess.getReceiptFileName(cliVia)) == null) {
            return null;
        }

        return BitmapFactory.decodeFile(context.getFileStreamPath(file_name).getPath());
    }

    private void idleProcConfig() {
        // Parameter 32516 is read from the native results and passed as text to the alarm; nothing
        // is scheduled when it is null.
        String procTime = getResult((short) 32516);

        if (procTime == null) {
            Log.d(TAG, "idleProcConfig: procTime é nulo");
            return;
        }

        alarmReceiver.setAlarm(procTime);
    }

    private void iniciaModuloPIN() {

        // A fresh ConfigSerial on every call, so a change of pinpad type is picked up before each
        // transaction and idle run.
        this.configSerial = new ConfigSerial(this.context);

        if(configSerial.getPinType() != null) {
            Serial.iniciaModuloSerial(configSerial.getPinType(), this.context, new SerialExtendedFactory());
        }

        // Se for PIN embarcado
        if (SerialTypes.PIN_EMBARCADO == configSerial.getPinType()) {

            Log.d(TAG, "PGWPinpadImpl <<<<<<<<<< getInstance >>>>>>>>>>");

            // For the embedded pinpad, the singleton interface gets the current
            // pinpadUserInterface, which is null unless a transaction supplied one, and is
            // attached to the serial device; that device must be a SerialPPComp or the cast
            // throws.
            interfaceUsuario = InterfaceUsuario.getInstance()
                    .setPinpadUserInterface(pinpadUserInterface);

            setInterfaceUsuarioPinpad(interfaceUsuario);
        }
    }

    private String normalizaStringParaASCII(String valor) {
        // NFD splits accented letters into a base letter plus combining marks, and the marks are
        // then removed, so "São Paulo" becomes "Sao Paulo"; other non-ASCII characters are dropped
        // outright, and a null value throws.
        return Normalizer.normalize(valor, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    private GraphicReceipts.Receipts parseReceipts(int value) {
        GraphicReceipts.Receipts receipts = GraphicReceipts.Receipts.NONE;

        for (GraphicReceipts.Receipts valueReceipts : GraphicReceipts.Receipts.values()) {
            if (value == valueReceipts.ordinal()) {
                receipts = valueReceipts;
                break;
            }
        }

        return receipts;
    }

    private void removeCheckEvents() {
        // Card-event polling is paused here before a transaction and resumed by removeCard, and
        // only for an embedded pinpad with a card listener.
        if (eventsFuncao != null && validateCheckEvent()) {
            eventsFuncao.setRemoveEvent();
        }
    }

    private void restartCheckEvents() {
        if (eventsFuncao != null && validateCheckEvent()) {
            eventsFuncao.setRestartEvent();
        }
    }

    @Override
    public void init(CardEventListener listener) {
        // Support modules are set up before the native init, which in turn precedes idleProcConfig
        // and verificaDadosConfirmacao, since both of those call into the native layer.
        POSPlugGetInfo.initGetInfoModule(context, this);
        File.iniciaArquivos(context);
        Modem.inicializaModuloModem(this.context);
        Logs.iniciaLog(this.context);

        Versao.setupAppVersion(context, true);

        PGWebNativeAccess.init();

        iniciaModuloPIN();

        Log.d(TAG, "init success");
        idleProcConfig();
        verificaDadosConfirmacao();

        // A null listener keeps any listener from an earlier init; with none registered,
        // startCheckEvents starts nothing.
        if (listener != null) {
            this.mCardEventListener = listener;
        }

        startCheckEvents();
    }

    @Override
    public synchronized void executeTransaction(final TransactionListener listener) {
        this.appTransactionListener = listener;

        // Returns at once. The native run happens on the worker thread with a fresh native
        // listener that routes callbacks back through this object, and afterwards the idle alarm
        // is rescheduled and the started flag cleared.
        executorService.execute(() -> {
            PGWebNativeAccess.execTransaction(
                    pgWebNativeListener = new PGWebNativeAccess.PGWebNativeListener(
                            this, this.context));

            idleProcConfig();

            finalizaTransacao();
        });
    }

    /**
     * Adiciona os parâmetros informados, interrompendo no primeiro que for rejeitado.
     *
     * @param params identificadores e valores dos parâmetros.
     * @return PWRET_OK ou o código de erro do parâmetro rejeitado.
     */
    @Override
    public int addParameters(Map<Short, String> params) {
        // Entries are sent in map iteration order. On the first nonzero code the rest are skipped,
        // while those already accepted stay added; an empty map returns PWRET_OK.
        for (Map.Entry<Short, String> entry : params.entrySet()) {
            short param = entry.getKey();
            String data = entry.getValue();

            int rc = PGWebNativeAccess.addParam(param, normalizaStringParaASCII(data));

            if (rc != PWRET_OK) {
                return rc;
            }
            Log.d("PGWebLibImpl", "addParameters: " + rc + " for " + param);
        }

        return PWRET_OK;
    }

    @Override
    public void confirmation(ConfirmationParams params) {
        // commit writes synchronously, so stored confirmation data is gone before the native
        // confirmation runs and will not be replayed by the next init.
        context.getSharedPreferences("ConfirmationData", Context.MODE_PRIVATE).edit().clear().commit();
        PGWebNativeAccess.confirmation(params);
        idleProcConfig();
    }

    /**
     * Método responsável por iniciar uma nova transação.
     *
     * @param operation values of the parameter operation containing identification of the operation
     *                  to perform.
     * @return int identifier whether the method was successful.
     */
    private int startNewTransacion(byte operation, PGWPinpad.PinpadUserInterface pinpadUserInterface) {

        // A flag left set from an earlier transaction is simply cleared; the new start is not
        // refused.
        if (transacaoIniciada.get()) {
            finalizaTransacao();
        }

        if (operation == PWOPER_TSTKEY) {
            throw new IllegalArgumentException("Utilizar a funcao testKey para esta finalidade!");
        }

        // Set before the blocking call and reset if the native side rejects the operation.
        transacaoIniciada.set(true);
        int ulRC = callNewTransac(operation, pinpadUserInterface);

        if (ulRC != PWRET_OK) {
            transacaoIniciada.set(false);
        }
        return ulRC;
    }

    @Override
    public void init() {
        init(null);
    }

    private void setInterfaceUsuarioPinpad(InterfaceUsuarioPinpad pinpadUserInterface) {
        SerialPPComp serialDevice = (SerialPPComp) Serial.getSerialDevice();
        serialDevice.setInterfaceUsuarioPinpad(pinpadUserInterface);
    }

    /**
     * Método obsoleto; apenas registra um aviso.
     */
    @Override
    public void endTransaction() {
        Log.d(TAG, "endTransaction está deprecated e pode ser removido!");
    }

    public boolean extractLogs() {
        return extracaoLogs.extraiLogs();
    }

    /**
     * Método utilizado para obter os comprovantes gráficos da última transação.
     *
     * @return {@link GraphicReceipts}
     */
    @Override
    public GraphicReceipts getGraphicReceipts() {
        return graphicReceipts;
    }

    @Override
    public MerchantInfo getMerchantInfo() {
        return PGWebNativeAccess.getMerchantInfo();
    }

    @Override
    public Operation[] getOperations(byte tipo) {
        return PGWebNativeAccess.getOperations(tipo);
    }

    @Override
    public String getResult(Short param) {
        return PGWebNativeAccess.getResult(param);
    }

    /**
     * Queued on the worker thread, so it never overlaps a transaction; it refreshes the pinpad
     * module, runs the native idle step, reschedules the alarm and clears the started flag.
     */
    void idleProc() {
        executorService.execute(() -> {
            Log.d(TAG, "idleProc");
            iniciaModuloPIN();
            PGWebNativeAccess.idleProc();
            idleProcConfig();
            finalizaTransacao();
        });
    }

    @Override
    public void log(String log) {
        Logs.POS_Log(log);
    }

    @Override
    public int newTransaction(byte operation) {

        // Setup da versão da aplicação
        Versao.setupAppVersion(context, false);

        return startNewTransacion(operation, null);
    }

    @Override
    public void onDisplayQRCode(String url, String type) {
        // These callbacks come from the native listener, and they need executeTransaction to have
        // set appTransactionListener first.
        appTransactionListener.onDisplayQRCode(url, type);
    }

    @Override
    public boolean onMoreData(GetData[] getDatas) {
        return appTransactionListener.onMoreData(getDatas);
    }

    @Override
    public PinpadListener onPinpadCommand(int walletType, boolean active, String url) {
        return appTransactionListener.onPinpadCommand(walletType, active, url);
    }

    @Override
    public void onTransactionFinished(int result) {
        Log.d(TAG, "onTransactionFinished");
        SharedPreferences sharedPrefs;

        // On success the current result fields are read and saved under ConfirmationData, so that
        // verificaDadosConfirmacao can replay them at the next init; 0x121 is the status stored
        // with them.
        if (result == 0) {
            sharedPrefs = context.getSharedPreferences("ConfirmationData",
                    Context.MODE_PRIVATE);

            SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
            sharedPrefsEdit.clear();
            reqnum = getResult((short) 50);
            autlocref = getResult((short) 68);
            autextref = getResult((short) 69);
            virtmerch = getResult((short) 54);
            authsyst = getResult((short) 53);

            ulStatus = 0x121;
            // The fields are saved only when all four of these are non-empty strings; reqnum is
            // not part of the check, and apply writes in the background.
            if (!"".equals(autlocref) && !"".equals(autextref) && !"".equals(virtmerch) && !"".equals(authsyst)) {
                sharedPrefsEdit.putString("PWINFO_REQNUM", reqnum);
                sharedPrefsEdit.putString("PWINFO_AUTLOCREF", autlocref);
                sharedPrefsEdit.putString("PWINFO_AUTEXTREF", autextref);
                sharedPrefsEdit.putString("PWINFO_VIRTMERCH", virtmerch);
                sharedPrefsEdit.putString("PWINFO_AUTHSYST", authsyst);
                sharedPrefsEdit.putInt("status", ulStatus);
                sharedPrefsEdit.apply();
            }

            TreatGraphicReceipts();
        }

        // Registra as preferências da conexão efetuada
        String operation = getResult(PWINFO_OPERATION);
        if (operation != null && !Versao.getCliTypeString().equals("EP5855")){
            byte operationInt = (byte)Integer.valueOf(operation).intValue();
            if(operationInt == PWOPER_INSTALL && result == 0) {
                String posid = getResult(PWINFO_POSID);
                extracaoLogs.escrevePreferencias(posid);
            } else if (operationInt == PWOPER_MAINTENANCE) {
                String posid = getResult(PWINFO_POSID);
                if (posid == null || posid.isEmpty()) {
                    extracaoLogs.apagaPreferencias();
                }
            }
        }

        // The app listener is told last, after receipts and preferences are in place.
        appTransactionListener.onTransactionFinished(result);
    }

    /**
     * Método utilizado para remoção do cartão da leitora de smart card.
     *
     * @return int {@link int}
     */
    @Override
    public int removeCard() {
        int rc = PGWebNativeAccess.removeCard();
        restartCheckEvents();

        return rc;
    }

    @Override
    public void testKey(TestKeyInput input, PGWebLib.TestKeyListener listener) {
        TestKeyHelper.execute(this, input, listener);
    }

    @Override
    public void testKey(PGWebLib.TestKeyListener listener) {
        // Goes straight to callNewTransac because startNewTransacion refuses PWOPER_TSTKEY, so the
        // started flag is not touched. On success, the test-key type parameter and the native test
        // run are queued behind the started operation; a rejected start is reported to the
        // listener at once with no data.
        int returnCode = callNewTransac(PWOPER_TSTKEY, null);

        if (returnCode == PWRET_OK) {
            executorService.execute(() -> {

                Map<Short, String> params = new HashMap<Short, String>();
                params.put(PWINFO_TSTKEYTYPE, "27");
                addParameters(params);

                if (this.configSerial.getPinType() != SerialTypes.TCP) {
                    InterfaceUsuario.getInstance().setPinpadUserInterface(listener);
                    PGWebNativeAccess.executeTestKey(listener);
                }
            });
        } else {
            listener.onTestFinished(returnCode, null);
        }
    }

    @Override
    public int newTransaction(byte operation, PGWPinpad.PinpadUserInterface pinpadUserInterface) {

        // Setup da versão da aplicação
        Versao.setupAppVersion(this.context, false);

        return startNewTransacion(operation, pinpadUserInterface);
    }

    /**
     * Carries the operation code to the worker thread, so the native newTransaction runs there in
     * order with the other queued native calls.
     */
    private static class NewTransactionCallable implements Callable<Integer>{

        byte operation;

        NewTransactionCallable(byte operation) {
            this.operation = operation;
        }

        @Override
        public Integer call() {
            return PGWebNativeAccess.newTransaction(this.operation);
        }
    }

    private void startCheckEvents() {
        // Any previous poller is aborted before a new one starts, so at most one EventsFuncao
        // started here is running.
        if (validateCheckEvent()) {
            abortCheckEvents();
            eventsFuncao = new EventsFuncao(mCardEventListener, interfaceUsuario);
            eventsFuncao.execute();
        }
    }

    private boolean validateCheckEvent() {
        // Also gives the singleton a pinpad interface when iniciaModuloPIN has not built one.
        if (mCardEventListener !=  null && configSerial.getPinType() == SerialTypes.PIN_EMBARCADO) {
            if (interfaceUsuario == null) {
                InterfaceUsuario.getInstance().setPinpadUserInterface(pinpadUserInterface);
            }
            return true;
        }
        return false;
    }

    private int verificaDadosConfirmacao() {

        SharedPreferences sharedPrefs = context.getApplicationContext()
                .getSharedPreferences("ConfirmationData",
                        Context.MODE_PRIVATE);
        reqnum = sharedPrefs.getString("PWINFO_REQNUM", "");
        autlocref = sharedPrefs.getString("PWINFO_AUTLOCREF", "");
        autextref = sharedPrefs.getString("PWINFO_AUTEXTREF", "");
        virtmerch = sharedPrefs.getString("PWINFO_VIRTMERCH", "");
        authsyst = sharedPrefs.getString("PWINFO_AUTHSYST", "");
        ulStatus = sharedPrefs.getInt("status", 0);

        // The store is cleared synchronously before the replay, so saved data reaches the native
        // side at most once.
        sharedPrefs.edit().clear().commit();

        // Any non-empty field or a nonzero status counts as pending data to hand to the native
        // side.
        if (!autlocref.equals("") || !autextref.equals("") || !virtmerch.equals("")
                || !authsyst.equals("") || ulStatus != 0) {
            PGWebNativeAccess.fileWrite(reqnum, autlocref, autextref, virtmerch, authsyst, ulStatus);
        }

        return PWRET_OK;
    }

}
