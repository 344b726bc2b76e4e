package br.com.talrezo.modem.implementation;

import android.content.Context;

import br.com.talrezo.logs.Logs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class Comm {

    //Buffer para leitura
    private static class RxBuffer {
        /**
         * data[bytesRead..bytesRemain) holds received bytes not yet given to the caller;
         * bytesRemain is the end index of valid data, not a count left.
         */
        private final byte[] data;
        private final int size;
        private int bytesRead;
        private int bytesRemain;

        RxBuffer() {
            size = 4096;
            data = new byte[size];
            bytesRead = 0;
            bytesRemain = 0;
        }
    }

    private final Context context;

    // Configurações da conexão
    private int mRetry = 1;
    private int mMode;
    private int mConnToutMS;
    private int mAttemptNro = 0;
    private String mHostName = null;

    private volatile int mStatus = 0;
    private int mPrevStatus = 0;
    private boolean errorCertifSSL = false;
    private boolean mValidateHostName = true;

    private volatile Socket mSocket = null;
    private Thread mConnectionThread = null;
    private InetSocketAddress mHostAddress = null;

    private DataOutputStream dataOutStream = null;
    private DataInputStream dataInStream = null;

    private CommSSL commSSL = null;
    // Certificados SSL
    private long mSSL_ProtVersion;
    private List<String> certPath = null;
    private String mSSL_CertCli = null;
    private String mSSL_PKCertCli = null;
    // Valor parseado da porta digitada
    private int mTCP_Port;
    private volatile RxBuffer rxBuffer = null;

    public Comm(Context context) {
        this.context = context;
    }

    private int adicionaCertificadoIndividual(String param) {
        certPath.add(param);
        return 0;
    }

    private int adicionaCertificadosAssets() {
        try {
            String[] listdir = context.getAssets().list("certif");

            // Every file in the "certif" assets folder is added; an empty or missing folder gives
            // -8.
            if (listdir != null && listdir.length > 0) {
                for (String s : listdir) {
                    certPath.add("certif/" + s);
                }
            } else {
                Logs.POS_Log("[Comm] Certificado não encontrado!");
                return -8;
            }

        } catch (IOException e) {
            Logs.POS_Log("[Comm] Erro acessando lista de certificados: " + e.getMessage());
            return -8;
        }

        return 0;
    }

    private Integer adicionaCertificadosLista(String param) {

        // Files under "internal/" give -9; a path in neither location gives -8.
        if (param.contains("internal/")) {
            // Lista de certificados em arquivo interno não suportada
            return -9;
        } else if (param.contains("certif/")) {
            return adicionaCertificadosAssets();
        }

        return -8;

    }

    private void clearVars() {
        mAttemptNro = 0;
        mStatus = 0;
        mPrevStatus = 0;
        errorCertifSSL = false;
        commSSL = null;
        dataOutStream = null;
        dataInStream = null;
        mSocket = null;
    }

    private int closeSocket() {
        try {
            if (mSocket != null && !mSocket.isClosed()) {
                mSocket.close();
            }

    } catch (IOException e) {
        Logs.POS_Log("[Comm] Erro na desconexão do Socket: " + e.getMessage());
            return -213;
        }

        return 0;

}

    private void closeStream(Closeable stream) {
        if (stream == null) {
            return;
        }

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean commAcceptedModes(int mode) {
        // Valida o mode
        return (mode == 6 || mode == 4 || mode == 8 || isSSL(mode));
    }

    private boolean connectInputValidation(int mode, int timeout) {
        return commAcceptedModes(mode) && timeout > 0;
    }

    private int copyToOutputBuffer(int quantity, byte[] buffer) {
        //Copia dados do buffer interno(class) para buffer externo(responsabilidade da th)
        int dataAmount = Math.min(quantity, rxBuffer.bytesRemain - rxBuffer.bytesRead);
        System.arraycopy(rxBuffer.data, rxBuffer.bytesRead, buffer, 0, dataAmount);

        rxBuffer.bytesRead += dataAmount;

        return dataAmount;
    }

    private int createSocketAddress(String hostName, int tcpPort) {
        try {
            mHostAddress = new InetSocketAddress(hostName, tcpPort);
        } catch (Exception e) {
            Logs.POS_Log("[Comm] Erro ao criar o endereço TCP/IP: " + e.getMessage());
            return -7;
        }

        return 0;
    }

    private int initializeParameters(int mode, int timeout) {
        // Inicializa Parametros
        mMode = mode;
        mConnToutMS = timeout * 1000;

        return setupHostAddress();
    }

    private boolean isSSL(int mode) {
        // Verifica se mode é SSL
        return mode == 5 || mode == 7 || mode == 9;
    }

    private int modemDisconnect() {
        // Encerra a conexão atual
        shutdownConnectionThread();

        closeStream(dataOutStream);
        closeStream(dataInStream);

        int ret = closeSocket();

        clearVars();

        return ret;
    }

    private int readFromSocket() {
        //copia dados do socket para o buffer interno(class)

        int bytesReceived = 0;

        // Unread data is the range bytesRead..bytesRemain, so the socket is read only once
        // everything buffered has been handed out; otherwise this returns 0 and receive copies
        // from the buffer.
        if (rxBuffer.bytesRead >= rxBuffer.bytesRemain) { //Se lido >= faltante | (0 >= 0)
            // Recebe dados do socket e armazena no buffer interno
            bytesReceived = readInputStream(rxBuffer.size, rxBuffer.data); //Lê e armazena no buffer interno
            if (bytesReceived > 0) {
                rxBuffer.bytesRead = 0; //Bytes lidos do buffer é zerado
                rxBuffer.bytesRemain = bytesReceived; //Atualiza bytes restantes para leitura no buffer
            }
        }

        return bytesReceived;
    }

    private int readInputStream(int sizeToBeRead, byte[] buffer) {
        int received = -213;

        try {
            // DataInputStream adds no buffer of its own, so wrapping the socket stream again on
            // each call loses no bytes.
            dataInStream = new DataInputStream(mSocket.getInputStream());

            received = dataInStream.read(buffer, 0, sizeToBeRead);

            // End of stream means the peer closed; it is reported with the same -213 as other read
            // errors, while a timeout gives -209.
            if (received == -1) {
                Logs.POS_Log("[Comm] POS_iModemRxBlk - Conexao derrubada!");
                received = -213;
            }

        } catch (SocketTimeoutException e) {
            Logs.POS_Log("[Comm] POS_iModemRxBlk - TIMEOUT!");
            received = -209;

        } catch (IOException e) {

            Logs.POS_Log("[Comm] POS_iModemRxBlk - ERRO: " + e.getMessage());

        }

        return received;
    }

    private int receive(int quantity, byte buffer[]) {

        int result = readFromSocket(); //Retorna a quantidade de bytes lidos (success) ou código de erro (failure)

        if (result < 0) return result; //Falha ao ler do soket

        return (copyToOutputBuffer(quantity, buffer)); //Copia de internal para external buffer
    }

    private void resetDefaults() {

        mHostName = null;
        mValidateHostName = true;
        mHostAddress = null;

        mSSL_ProtVersion = 0;
        mSSL_CertCli = null;
        mSSL_PKCertCli = null;

        certPath = null;

        mRetry = 1;

    }

    private int send(byte[] buffer, int quantity) {

        try {
            // Each send writes the first quantity bytes of buffer and flushes them at once; 0
            // means success.
            dataOutStream = new DataOutputStream(mSocket.getOutputStream());
            dataOutStream.write(buffer, 0, quantity); //Escreve no buffer de saída do socket
            dataOutStream.flush(); //Enviar os dados do Fluxo de Saída de Dados: Definir no buffer
        } catch (IOException e) {
            Logs.POS_Log("[Comm] POS_iModemTxBlk - ERRO: " + e.getMessage());
            return -213;
        }

        return 0;
    }

    private Integer setIntValue(String value) {
        Integer mInteger = null;

        try{
            // Converte para inteiro
            mInteger = Integer.parseInt(value);
        }catch(NumberFormatException e){

            return null;
        }

        return mInteger;
    }

    private int setIpAddr(String param) {

        int ret = 0;

        //Valida o formato do endereço
        if(validateIpAddrInput(param)){
            return -8;
        }

        //Divide a String original em String[] entre os :
        String[] substring;
        substring = param.split(":");

        //Creates a new InetSocketAddress object
        ret = createSocketAddress(substring[0], Integer.parseInt(substring[1]));

        return ret;
    }

    /**
     * Returns true on failure, the opposite of the other boolean helpers' sense of success.
     */
    private boolean setReceiveTimeout(int timeoutMS) {
        // Seta timeOut de leitura
        try {
            // A timeout of 0 becomes 1 ms because setSoTimeout(0) means wait forever; a zero
            // timeout here means poll briefly.
            int timeoutParam = (timeoutMS == 0) ? 1 : timeoutMS; //Condição ternária

            mSocket.setSoTimeout(timeoutParam); //Setando timeout de recepção
        }catch(SocketException e){
            Logs.POS_Log("[Comm] Erro ao setar timeout: " + e.getMessage());

            return true;
        }

        return false;
    }

    private int setRetry(String param) {
        Integer valReturn = setIntValue(param);

        // Se o número digitado for nulo ou menor que 1
        if (valReturn == null || valReturn < 1) return -8;

        mRetry = valReturn;
        return 0; //OK
    }

    private int setSSLNameCheck(String param) {
        Integer valReturn = setIntValue(param);

        // Se o número digitado for nulo
        if (valReturn == null) return -8;

        // Any nonzero number turns host name checking on; 0 turns it off.
        mValidateHostName = valReturn != 0;
        return 0;
    }

    private int setSSLVersion(String param) {
        Integer valReturn = setIntValue(param);

        // Se o número digitado for nulo ou menor que 1
        if (valReturn == null || valReturn < 1) return -8;

        mSSL_ProtVersion = valReturn;
        return 0; //OK
    }

    private int setTcpPort(String param) {
        Integer valReturn = setIntValue(param);

        // Se a porta estiver fora do escopo
        if (valReturn == null || valReturn < 1 || valReturn > 0xFFFF) return -8;

        mTCP_Port = valReturn;
        return 0;
    }

    private int setupHostAddress() {
        // Verifica endereço do host
        if (mHostAddress == null) {
            boolean emptyHostName = mHostName == null || mHostName.isEmpty();

            if (validateInput(emptyHostName, "HostName is Empty!")) {
                return -5;
            }

            return createSocketAddress(mHostName, mTCP_Port);
        }

        return 0;
    }

    private void shutdownConnectionThread() {
        // Finaliza a Thread de conexão
        if (mConnectionThread != null) {
            if (mConnectionThread.isAlive()) {
                mConnectionThread.interrupt();
                // The thread sees the interrupt only at the top of its loop, so this wait can last
                // until a connect in progress returns or times out.
                waitConnectionThreadInterruption();
            }
            mConnectionThread = null;
        }
    }

    private void startConnectionThread() {
        // Prepara e Executa a Thread de conexão
        mStatus = 7;
        mConnectionThread = new Thread(new ConnectionThread());
        mConnectionThread.start();
    }

    private int trataCertificados(String param) {

        if (certPath == null) {
            certPath = new ArrayList<>();
        }

        // A name containing "*.crt" asks for a whole folder; anything else is added as one path.
        // Paths build up across calls until commDisconnect.
        if (param.contains("*.crt")) {
            return adicionaCertificadosLista(param);
        }

        return adicionaCertificadoIndividual(param);

    }

    /**
     * Returns value unchanged, so true always means the input was rejected; the message is logged
     * only in that case.
     */
    private boolean validateInput(boolean value, String message) {
        // Validador de entrada do usuário
        if (value && message != null) {
            Logs.POS_Log("[Comm] " + message);
        }
        return value;
    }

    /**
     * Returns true when the input is invalid. The pattern checks digit counts only, so a port
     * above 65535 passes, and InetSocketAddress then throws, giving -7.
     */
    private boolean validateIpAddrInput(String hostWithPort) {
        // Validador de entrada do IP e Porta como parâmetro
        String ipPortRegExp = "(\\d{1,3}\\.){3}\\d{1,3}:\\d{1,5}";

        boolean isEmpty = hostWithPort == null;

        // Valida se o campo está vazio
        if (validateInput(isEmpty, "ENDEREÇO VAZIO!!!")) {
            return true;
        }

        // Valida o formato do endereço
        boolean isValid = hostWithPort != null && hostWithPort.matches(ipPortRegExp);

        return validateInput(!isValid, "ENDEREÇO INVALIDO: " + hostWithPort);

    }

    /**
     * Returns null when the socket is usable, or the error code to pass on.
     */
    private Integer verifyIfSocketIsConnected(String msg) {
        // Verifica se o socket está conectado

        int valRet;

        valRet = verifySocketState(); //Retorna 0, -10 ou -213

        if (valRet != 0) { //Socket não conectado
            Logs.POS_Log(msg + valRet);
            return valRet;
        } else return null;

    }

    private int verifySocketState() {
        // Valida se o Socket está nulo
        if (mSocket == null) {
            return -10;
        }

        if (mSocket.isConnected()) return 0;

        // A lost connection that was marked connected is reported once as -213; mStatus then
        // becomes 0, so later calls give -10.
        if (mStatus == 8) {//Status conectado
            mStatus = 0;
            return -213;
        } else return -10;
    }

    private void waitConnectionThreadInterruption() {
        // Polls every 200 ms; if the calling thread is itself interrupted, it stops waiting.
        while (mConnectionThread.isAlive()) {
            try {
                // Aguarda interrupção da Thread de conexão
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * timeout is in seconds; 30 becomes a 30000 ms connect timeout. Returns 0 once the thread
     * starts; the result of the attempt comes through commStatus.
     */
    public int commConnect(int mode, int timeout) {

        int valRet;

        // Encerra conexao atual e vars
        modemDisconnect();

        // Valida os parâmetros de entrada
        if (!connectInputValidation(mode, timeout)) {
            return -8;
        }

        // Inicializa parâmetros
        valRet = initializeParameters(mode, timeout);

        // Valida o resultado
        if (valRet != 0) {
            return valRet;
        }

        // Inicia Thread de conexão
        startConnectionThread();

        return 0;
    }

    /**
     * Also resets the commSet values, so they must be set again before the next commConnect.
     */
    public int commDisconnect() {
        // Desconecta o Modem
        int ret = modemDisconnect();

        //Reseta valores padrão
        resetDefaults();

        return ret;
    }

    public int commReceive(int timeout, int quantity, byte[] buffer) {
        Integer valReturn;

        valReturn = (verifyIfSocketIsConnected("[Comm] POS_iModemRxBlk - ERRO: "));

        if (valReturn != null) { //Socket não conectado
            return valReturn;
        }

        //Falha ao setar o timeout de recepção
        if (setReceiveTimeout(timeout)) {
            return -213;
        }

        return receive(quantity, buffer);

    }

    public int commSend(byte[] buffer, int quantity) {
        Integer valReturn;

        //Verifica se o socket está conectado
        valReturn = verifyIfSocketIsConnected("[Comm] POS_iModemTxBlk - ERRO - verifySocketState: ");
        if (valReturn != null) { //Socket não conectado
            return valReturn;
        }

        return send(buffer, quantity);

    }

    /**
     * Unknown parameter numbers give -9. The host name (15) is stored without checks.
     */
    public int commSet(int param, String value) {
        //seta os valores na memória
        switch (param) {
            case 9:
                return setRetry(value);
            case 15:
                mHostName = value;
                return 0;
            case 12:
                return setIpAddr(value);
            case 16:
                return setTcpPort(value);
            case 13:
                return trataCertificados(value);
            case 20:
                return setSSLVersion(value);
            case 21:
                return setSSLNameCheck(value);
            case 24:
                mSSL_CertCli = value;
                return 0;
            case 25:
                mSSL_PKCertCli = value;
                return 0;
            default:
                return -9;
        }
    }

    /**
     * status_tab needs at least 3 entries: status, retries made, previous status. Codes: 7 in
     * progress, 8 connected, -13 connect error, -16 SSL certificate error.
     */
    public int commStatus(int[] status_tab) { //Retorna o status da conexão

        // Verifica erro de certificados SSL
        if (isSSL(mMode) && errorCertifSSL) {
            errorCertifSSL = false;
            status_tab[0] = -16;
            status_tab[1] = 0;
            status_tab[2] = 0;
            return 0;
        }

        // Verifica se Socket é NULL
        if (!isSSL(mMode) && mSocket == null && mStatus != 7) {
            Logs.POS_Log("[Comm] Socket Null!");

            status_tab[0] = 0;        // Socket indefinido (NULL)
            status_tab[1] = 0;
            status_tab[2] = 0;
            return 0;
        }

        status_tab[1] = mAttemptNro; // Valor a ser escrito caso ~Connected
        status_tab[2] = mPrevStatus;    // Indefinido ou Ultimo status

        if (mStatus == 7) status_tab[0] = mStatus;   // Em Progresso
        else if (mStatus == 8) {      // Status conectado

            // Verifica se ainda está conectado
            if (mSocket.isConnected()) {
                status_tab[0] = 8;       // Conectado
            } else {
                status_tab[0] = -13;    // ERROR - CONECTANDO
                status_tab[2] = 8;
                mStatus = 0;
            }
        } else {        // Erro ou Socket indefinido (NULL)
            status_tab[0] = mStatus; // Resultado a ser escrito
            // Limpa status e resultados
            mStatus = 0;
            mPrevStatus = 0;
            mAttemptNro = 0;
        }
        return 0;
    }

    private class ConnectionThread implements Runnable {
        // Classe principal thread de conexão
        @Override
        public void run() {
            connectionLoop();
        }

        private void connectionLoop() {
            // Tenta a conexão até N vezes (N = mRetry)

            for (int i = 0; i < mRetry; i++) { //Numeros de tentativas de conexão
                mPrevStatus = mStatus; //Armazena o Status anterior
                mStatus = 7; // Status Em Progresso

                // Cancela se a conexão fora abortada pelo usuário
                if (mConnectionThread == null || mConnectionThread.isInterrupted()) return;

                if (i > 0) mAttemptNro++;

                // Realiza a conexão atual
                mStatus = doConnection(); //Conexão

                // Continua tentando?
                if (!treatStatus(mStatus)) return;
            }

            Logs.POS_Log("[Comm] Esgotadas tentativas de conexão!");
        }

        private int doConnection() {
            // A fresh buffer per connection keeps unread bytes from an earlier connection
            // from being returned; it exists before the socket can report connected.
            rxBuffer = new RxBuffer();
            // Verifica qual modo de conexão
            if (isSSL(mMode)) {
                return sslConnect();
            } else {
                return tcpConnect();
            }
        }

        private int sslConnect() {
            // Cria o socket SSL
            commSSL = new CommSSL();
            // On certificate setup failure the flag lets commStatus report -16, even with no
            // socket.
            if (!commSSL.initSSL(context, certPath, mSSL_CertCli, mSSL_PKCertCli)) {
                errorCertifSSL = true;
                return -16; // Erro Certificados SSL
            }
            int ret = commSSL.sslConnect(mSSL_ProtVersion, mHostAddress, mConnToutMS, mValidateHostName);
            // mSocket is replaced only on success, so a failed SSL attempt leaves it unchanged.
            if (ret == 8) {
                mSocket = commSSL.getSocket();
            }
            return ret;
        }

        private int tcpConnect() {
            try {
                // A new socket each attempt; a failed one is closed before the next try.
                mSocket = new Socket();

                Logs.POS_Log("[Comm] Iniciando conexao do socket -> Addr: " +
                        mHostAddress.getAddress().toString() + " Tout: " + mConnToutMS);

                mSocket.connect(mHostAddress, mConnToutMS); //Tenta conectar no socket

                Logs.POS_Log("[Comm] Socket Conectado!");
                return 8; // Sucesso na conexão

            } catch (Exception e) {
                Logs.POS_Log("[Comm] FALHA na conexão TCP/IP:" + e.getMessage());

                try {
                    mSocket.close(); //Tenta fechar socket
                } catch (Exception val) {
                    e.printStackTrace();
                }

                return -13; //Erro de conexão
            }
        }

        private boolean treatStatus(int status) {
            // Trata o resultado da conexão
            switch (status) {
                case 8://Sucesso
                    return false;
                // Only -13 and -17 lead to another attempt; success, -16 and any other code end
                // the loop.
                case -13://Erro Conexão Generico
                case -17:
                    return true;
                default:
                    // Erro critico
                    return false;
            }
        }
    }
}
