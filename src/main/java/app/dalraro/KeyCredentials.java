package app.dalraro;

import app.fiscal.CertificateType;

/**
 * The signing certificate: for A1, the PKCS12 file's bytes and its password, which unlocks both
 * the file and the key.
 */
public class KeyCredentials {

    private final byte[] certificateData;
    private final String password;

    public KeyCredentials(CertificateType type, byte[] certificateData, String password) {
        this.certificateData = certificateData;
        this.password = password;
    }

    public byte[] getCertificateData() {
        return certificateData;
    }

    public String getPassword() {
        return password;
    }
}
