/*
 * Builds TLS client sockets that trust a set of X.509 certificates read from assets or private app
 * files, optionally presenting a client certificate with its RSA private key. initSSL must succeed
 * first: it loads each valid trusted certificate into an empty in-memory key store, prepares the
 * optional client key material through the inner MutualAuthentication, and stores a socket factory
 * built from both. Each sslConnect call then creates a fresh socket from that factory, enables the
 * supported cipher suites and the protocols chosen by a bit mask, connects with a timeout, logs
 * the peer chain and optionally checks the host name. The socket from the latest attempt is kept
 * in a field and exposed by getSocket.
 */
package br.com.talrezo.modem.implementation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import br.com.talrezo.logs.Logs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.cert.X509Certificate;

class CommSSL {
    /**
     * Replaced on each sslConnect call by setupSSLConnection; null until the first socket is
     * created.
     */
    private SSLSocket sslSocket;
    /**
     * Set by initSSL; createSSLSocket dereferences it, so sslConnect needs a successful initSSL
     * first.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * A listener is added on every connection attempt because each attempt uses a new socket; it
     * is registered before connect, so it is in place when getSession in sslConnect runs the
     * handshake.
     */
    private void addHandshakeListener() {
        this.sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
            @Override
            public void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {
                Logs.POS_Log("[CommSSL] Cipher: " + handshakeCompletedEvent.getCipherSuite() + "Protocol: " + handshakeCompletedEvent.getSession().getProtocol());
            }
        });
    }

    /**
     * Despite the name, returns the certificate itself when it is currently valid, and null when
     * it is expired, not yet valid or cannot be re-encoded. Re-encoding through the
     * javax.security.cert X509Certificate is what makes checkValidity available on a generic
     * Certificate. Callers treat null as a certificate to leave out.
     */
    private Certificate certificateIsExpired(Certificate certificate) {
        try {
            X509Certificate.getInstance(certificate.getEncoded()).checkValidity();
            return certificate;
        } catch (Exception e) {
            Logs.POS_Log("[CommSSL] Invalid Certificate: " + e.getMessage());
            return null;
        }
    }

    // Bit mask: 1 = TLSv1, 2 = TLSv1.1, 4 = TLSv1.2, 0x20 = SSLv3
    private ArrayList<String> configureSupportedProtocols(long j) {
        // Walks the socket's supported protocols, so a bit for a protocol the platform lacks adds
        // nothing and the result keeps the platform's order. Example: j = 6 on a socket supporting
        // TLSv1, TLSv1.1 and TLSv1.2 yields [TLSv1.1, TLSv1.2]. Names other than the four in the
        // switch are never added.
        String[] supportedProtocols = this.sslSocket.getSupportedProtocols();
        ArrayList<String> arrayList = new ArrayList<>();
        int length = supportedProtocols.length;
        for (int i = 0; i < length; i++) {
            String str = supportedProtocols[i];
            switch (str) {
                case "TLSv1.1":
                    if ((j & 2) != 0) {
                        arrayList.add(str);
                    }
                    break;
                case "TLSv1.2":
                    if ((4 & j) != 0) {
                        arrayList.add(str);
                    }
                    break;
                case "SSLv3":
                    if ((j & 32) != 0) {
                        arrayList.add(str);
                    }
                    break;
                case "TLSv1":
                    if ((j & 1) != 0) {
                        arrayList.add(str);
                    }
                    break;
                default:
                    break;
            }
        }
        return arrayList;
    }

    /**
     * Loading with a null stream is what initialises the store as empty so entries can be added;
     * used both for trusted certificates and for the client key entry.
     */
    private KeyStore createKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore instance = KeyStore.getInstance(KeyStore.getDefaultType());
        instance.load(null, null);
        return instance;
    }

    private SSLContext createSSLContext(TrustManagerFactory trustManagerFactory, KeyManagerFactory keyManagerFactory) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext instance = SSLContext.getInstance("TLS");
        // Null key managers when no client certificate was configured, and a null SecureRandom,
        // leave those choices to the provider defaults.
        instance.init(keyManagerFactory != null ? keyManagerFactory.getKeyManagers() : null, trustManagerFactory.getTrustManagers(), null);
        return instance;
    }

    private boolean createSSLSocket() {
        try {
            // Creates an unconnected socket so protocols and suites can be set before connect; if
            // creation fails, the field keeps the previous socket.
            this.sslSocket = (SSLSocket) this.sslSocketFactory.createSocket();
            return true;
        } catch (IOException e) {
            Logs.POS_Log("[CommSSL] Error on creating SSL Socket: " + e.getMessage());
            return false;
        }
    }

    private boolean createSSLSocketFactory(KeyStore keyStore, MutualAuthentication mutualAuthentication) {
        try {
            // The trust managers come only from keyStore, which holds the certificates installed
            // by initSSL.
            this.sslSocketFactory = createSSLContext(createTrustManagerFactory(keyStore), mutualAuthentication.getKeyManagerFactory()).getSocketFactory();
            return true;
        } catch (Exception e) {
            Logs.POS_Log("[CommSSL] Error on creating SSL Socket Factory: " + e.getMessage());
            return false;
        }
    }

    private TrustManagerFactory createTrustManagerFactory(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory instance = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        instance.init(keyStore);
        return instance;
    }

    @SuppressLint({"DefaultLocale"})
    private void dumpCertificateChain(SSLSession sSLSession) throws SSLPeerUnverifiedException {
        // Index 0 is the peer's own certificate. Throws when the peer is not verified; because
        // SSLPeerUnverifiedException is an IOException, sslConnect treats that as a failed
        // connection.
        X509Certificate[] peerCertificateChain = sSLSession.getPeerCertificateChain();
        for (int i = 0; i < peerCertificateChain.length; i++) {
            Logs.POS_Log(String.format("[CommSSL] Subject[%d]: %s", Integer.valueOf(i), peerCertificateChain[i].getSubjectDN()));
            Logs.POS_Log(String.format("[CommSSL] Emissor[%d]: %s", Integer.valueOf(i), peerCertificateChain[i].getIssuerDN()));
        }
    }

    private Certificate generateCertificate(Context context, String str) throws IOException, CertificateException {
        Logs.POS_Log("[CommSSL] Generate Certificate: " + str);
        // Parse and read errors propagate to the caller, while an expired or not-yet-valid
        // certificate comes back as null.
        return certificateIsExpired(CertificateFactory.getInstance("X.509").generateCertificate(getCertificate(context, str)));
    }

    // Paths containing "internal/" are read from the app's private files, others from assets
    private InputStream getCertificate(Context context, String str) throws IOException {
        // For an internal path, only the text after the first character with code 47 is used as
        // the private file name.
        return str.contains("internal/") ? context.openFileInput(str.substring(str.indexOf(47) + 1)) : context.getAssets().open(str);
    }

    /**
     * Turns any key store error into null so initSSL can stop with false instead of throwing.
     */
    private KeyStore getKeyStore() {
        try {
            return createKeyStore();
        } catch (Exception e) {
            Logs.POS_Log("[CommSSL] Error on Key Store Creation: " + e.getMessage());
            return null;
        }
    }

    /**
     * Host name checking runs only when z is true and the platform supplies a default verifier; in
     * every other case the method reports success. The name checked comes from getHostName, which
     * may need a reverse lookup when the address was built from an IP.
     */
    private boolean performHostNameValidation(InetSocketAddress inetSocketAddress, boolean z, SSLSession sSLSession) throws SSLPeerUnverifiedException {
        if (z) {
            HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            if (defaultHostnameVerifier != null) {
                Logs.POS_Log("[CommSSL] Validando o nome...");
                if (!defaultHostnameVerifier.verify(inetSocketAddress.getHostName(), sSLSession)) {
                    Logs.POS_Log("[CommSSL] Erro na validacao do Host! [" + sSLSession.getPeerPrincipal() + "]");
                    return false;
                }
            }
        }
        return true;
    }

    private void setCertificateEntry(KeyStore keyStore, int i, Certificate certificate) throws KeyStoreException {
        // Aliases are numbered by the count of certificates already stored, so they stay
        // contiguous (certif0, certif1, ...) even when some paths were skipped.
        String str = "certif" + i;
        keyStore.setCertificateEntry(str, certificate);
        Logs.POS_Log("[CommSSL] Certificate Alias: " + str);
    }

    /**
     * A mask of 0 enables every protocol the socket supports. A non-zero mask that matches no
     * supported protocol fails before any connection is made; for example, j = 0x20 on a platform
     * without SSLv3 returns false.
     */
    private boolean setProtocols(long j) {
        String[] strArr;
        if (j == 0) {
            strArr = this.sslSocket.getSupportedProtocols();
        } else {
            ArrayList<String> configureSupportedProtocols = configureSupportedProtocols(j);
            if (configureSupportedProtocols.size() == 0) {
                Logs.POS_Log("[CommSSL] No SSL Supported Protocols!");
                return false;
            }
            strArr = configureSupportedProtocols.toArray(new String[0]);
        }
        this.sslSocket.setEnabledProtocols(strArr);
        return true;
    }

    /**
     * Prepares the fresh socket for one attempt: create it, enable all supported cipher suites,
     * then apply the protocol mask. Any failing step ends the attempt before connecting.
     */
    private boolean setupSSLConnection(long j) {
        if (!createSSLSocket()) {
            return false;
        }
        SSLSocket sSLSocket = this.sslSocket;
        sSLSocket.setEnabledCipherSuites(sSLSocket.getSupportedCipherSuites());
        return setProtocols(j);
    }

    /**
     * Returns 8 only after connect, handshake, chain logging and the optional host check all
     * succeed, otherwise -17. Only an IOException closes the socket here; a failed host check
     * returns -17 and leaves the connected socket in the field.
     */
    private int sslConnect(InetSocketAddress inetSocketAddress, int i, boolean z) {
        try {
            startSSLConnection(inetSocketAddress, i);
            // getSession runs the handshake if it has not happened yet. On handshake failure it
            // returns an invalid session, so the following getPeerCertificateChain throws
            // SSLPeerUnverifiedException, which is caught below.
            SSLSession session = this.sslSocket.getSession();
            dumpCertificateChain(session);
            if (performHostNameValidation(inetSocketAddress, z, session)) {
                Logs.POS_Log("[CommSSL] Conexão SSL OK!");
                return 8;
            }
            return -17;
        } catch (IOException e) {
            Logs.POS_Log("[CommSSL] FALHA na conexão SSL:" + e.getMessage());
            try {
                // Close errors are ignored so the failure code is still returned.
                this.sslSocket.close();
            } catch (Exception unused) {
            }
            return -17;
        }
    }

    @SuppressLint({"DefaultLocale"})
    private void startSSLConnection(InetSocketAddress inetSocketAddress, int i) throws IOException {
        // getAddress is non-null here because the public sslConnect has already rejected
        // unresolved addresses.
        Logs.POS_Log(String.format("[CommSSL] Conectando com o host (%s), IP (%s:%d)", inetSocketAddress.getHostName(), inetSocketAddress.getAddress().getHostAddress(), Integer.valueOf(inetSocketAddress.getPort())));
        addHandshakeListener();
        // i is the connect timeout in milliseconds, where 0 waits without limit; it bounds only
        // the TCP connect, not the handshake.
        this.sslSocket.connect(inetSocketAddress, i);
    }

    /**
     * May return null, an unconnected socket, or the socket from an earlier attempt when creating
     * a new one failed.
     */
    SSLSocket getSocket() {
        return this.sslSocket;
    }

    /**
     * list holds trusted certificate paths, and at least one must load. str and str2 are the
     * client certificate and private key paths; mutual authentication is set up only when both are
     * non-empty, and a missing one is not an error. The stored factory is replaced only when every
     * step succeeds.
     */
    boolean initSSL(Context context, List<String> list, String str, String str2) {
        if (list == null) {
            return false;
        }
        KeyStore keyStore = getKeyStore();
        if (keyStore == null) {
            return false;
        }
        if (!installCertificates(context, list, keyStore)) {
            return false;
        }
        MutualAuthentication mutualAuthentication = new MutualAuthentication(context, str, str2);
        if (!mutualAuthentication.configMutualAuthentication()) {
            return false;
        }
        return createSSLSocketFactory(keyStore, mutualAuthentication);
    }

    /**
     * Every failure before the connection attempt also returns -17. Unresolved addresses are
     * rejected early because startSSLConnection reads their IP.
     */
    int sslConnect(long j, InetSocketAddress inetSocketAddress, int i, boolean z) {
        if (inetSocketAddress.isUnresolved()) {
            return -17;
        }
        if (!setupSSLConnection(j)) {
            return -17;
        }
        return sslConnect(inetSocketAddress, i, z);
    }

    /**
     * Holds the client certificate and key paths and, after configMutualAuthentication, the key
     * manager factory that presents them; that factory stays null when either path is empty.
     */
    private class MutualAuthentication {
        private final Context context;
        private final String ssl_certCliPath;
        private KeyManagerFactory keyManagerFactory = null;
        private final String ssl_priKeyCliPath;

        MutualAuthentication(Context context, String str, String str2) {
            this.context = context;
            this.ssl_certCliPath = str;
            this.ssl_priKeyCliPath = str2;
        }

        private void dumpMutualAuth(String str, String str2) {
            Logs.POS_Log("[CommSSL] Mutual Authentication!");
            Logs.POS_Log("[CommSSL] SSL_CertCliPath =[" + str + "]");
            Logs.POS_Log("[CommSSL] SSL_PriKeyCliPath =[" + str2 + "]");
        }

        private RSAPrivateKey generatePrivateKey(byte[] bArr) throws NoSuchAlgorithmException, InvalidKeySpecException {
            return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bArr));
        }

        private boolean isMutualAuthentication() {
            String str = this.ssl_certCliPath;
            // True only when both paths are non-null and non-empty; the reused local only chains
            // the two checks.
            return (str == null || str.isEmpty() || (str = this.ssl_priKeyCliPath) == null || str.isEmpty()) ? false : true;
        }

        private byte[] readCertificateKey(Context context, String str) throws IOException {
            InputStream certificate = CommSSL.this.getCertificate(context, str);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads the whole stream in 2048-byte chunks; for example, a 5000-byte key takes reads
            // of 2048, 2048 and 904 before -1 ends the loop.
            byte[] bArr = new byte[2048];
            int read;
            while ((read = certificate.read(bArr)) != -1) {
                byteArrayOutputStream.write(bArr, 0, read);
            }
            Log.d("CommSSL", "Cert bytes " + byteArrayOutputStream.size());
            certificate.close();
            return byteArrayOutputStream.toByteArray();
        }

        boolean configMutualAuthentication() {
            if (isMutualAuthentication()) {
                dumpMutualAuth(this.ssl_certCliPath, this.ssl_priKeyCliPath);
                try {
                    // The key file must hold a PKCS#8-encoded RSA key in binary form; PEM text or
                    // another key type throws here, and the catch then fails the whole setup.
                    RSAPrivateKey generatePrivateKey = generatePrivateKey(readCertificateKey(this.context, this.ssl_priKeyCliPath));
                    // The chain has one element, the client certificate. An expired or
                    // not-yet-valid one fails the setup rather than being skipped.
                    Certificate[] certificateArr = {null};
                    certificateArr[0] = CommSSL.this.generateCertificate(this.context, this.ssl_certCliPath);
                    if (certificateArr[0] == null) {
                        return false;
                    }
                    this.keyManagerFactory = getKeyManagerFactory(generatePrivateKey, certificateArr);
                    Logs.POS_Log("[CommSSL] Mutual Authentication enabled");
                } catch (Exception e) {
                    Logs.POS_Log("[CommSSL] Error on Cli Certificate[" + this.ssl_certCliPath + "] Generation: " + e.getMessage());
                    return false;
                }
            }
            return true;
        }

        KeyManagerFactory getKeyManagerFactory() {
            return this.keyManagerFactory;
        }

        private KeyManagerFactory getKeyManagerFactory(RSAPrivateKey rSAPrivateKey, Certificate[] certificateArr) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
            KeyStore createKeyStore = CommSSL.this.createKeyStore();
            // The key entry is stored without a password, and the factory is initialised with a
            // null password too, so the two match.
            createKeyStore.setKeyEntry("CliCert", rSAPrivateKey, null, certificateArr);
            KeyManagerFactory instance = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            instance.init(createKeyStore, null);
            return instance;
        }
    }

    /**
     * A path that throws or yields no valid certificate does not stop the loop. The method fails
     * only when no certificate was stored at all, which includes an empty list.
     */
    private boolean installCertificates(Context context, List<String> list, KeyStore keyStore) {
        int i = 0;
        for (String str : list) {
            try {
                Certificate generateCertificate = generateCertificate(context, str);
                if (generateCertificate == null) {
                    continue;
                } else {
                    setCertificateEntry(keyStore, i, generateCertificate);
                    i++;
                }
            } catch (Exception e) {
                Logs.POS_Log("[CommSSL] Error on Certificate[" + str + "] Generation: " + e.getMessage());
            }
        }
        return i != 0;
    }
}
