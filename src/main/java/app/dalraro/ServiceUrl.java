/*
 * Pairs a web service type with its address; RequestCallback.post keeps the address whose type
 * matches the service it calls.
 */
package app.dalraro;

/**
 * One web service address of NfceUrls.listServiceUrls.
 */
public class ServiceUrl {

    private final Logger type;
    private final String url;

    public ServiceUrl(Logger type, String url) {
        this.type = type;
        this.url = url;
    }

    public Logger getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
