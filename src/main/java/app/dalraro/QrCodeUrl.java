package app.dalraro;

/**
 * One address of NfceUrls.listQrCodeUrls; type is a UrlType code.
 */
public class QrCodeUrl {

    private final int type;
    private final String url;

    public QrCodeUrl(int type, String url) {
        this.type = type;
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
