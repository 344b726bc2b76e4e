package app.registration;

/**
 * Stand-in for the registration client library's RegistrationInfo (the library can't be had): the
 * sync configuration the registration server holds for a device, as ConfigFetcher reads it.
 */
public class RegistrationInfo {
    public int mode;
    public String server;
    public String taxNumber;
    public Integer posSeries;
    public String schedule;
    public int timeout;
    public String baseGroup;
    public String xmlLayout;
}
