/*
 * Lists the library's int return codes, each read through getCode. PinpadListenerImpl compares
 * results against PWRET_OK and PWRET_PPABORT, and ReturnMessages keys its texts by these codes.
 */
package app.pinpad.callbacks;

public enum ReturnCode {
    /**
     * Zero is the only success value; every other code is negative.
     */
    PWRET_OK(0),
    /**
     * Codes -2599 to -2575 run without gaps, one per constant, as do -2499 to -2482 from
     * PWRET_INVPARAM on; PWRET_PPABORT at -2423 sits apart from both runs.
     */
    PWRET_FROMHOSTPENDTRN(-2599),
    PWRET_FROMHOSTPOSAUTHERR(-2598),
    PWRET_FROMHOSTUSRAUTHERR(-2597),
    PWRET_FROMHOST(-2596),
    PWRET_TLVERR(-2595),
    PWRET_SRVINVPARAM(-2594),
    PWRET_REQPARAM(-2593),
    PWRET_HOSTCONNUNK(-2592),
    PWRET_INTERNALERR(-2591),
    PWRET_BLOCKED(-2590),
    PWRET_FROMHOSTTRNNFOUND(-2589),
    PWRET_PARAMSFILEERR(-2588),
    PWRET_NOCARDENTMODE(-2587),
    PWRET_INVALIDVIRTMERCH(-2586),
    PWRET_HOSTTIMEOUT(-2585),
    PWRET_CONFIGREQUIRED(-2584),
    PWRET_HOSTCONNERR(-2583),
    PWRET_HOSTCONNLOST(-2582),
    PWRET_FILEERR(-2581),
    PWRET_PINPADERR(-2580),
    PWRET_MAGSTRIPEERR(-2579),
    PWRET_PPCRYPTERR(-2578),
    PWRET_SSLCERTERR(-2577),
    PWRET_SSLNCONN(-2576),
    PWRET_GPRSATTACHFAILED(-2575),
    PWRET_INVPARAM(-2499),
    PWRET_NOTINST(-2498),
    PWRET_MOREDATA(-2497),
    PWRET_NODATA(-2496),
    PWRET_DISPLAY(-2495),
    PWRET_INVCALL(-2494),
    PWRET_NOTHING(-2493),
    PWRET_BUFOVFLW(-2492),
    PWRET_CANCEL(-2491),
    PWRET_TIMEOUT(-2490),
    PWRET_PPNOTFOUND(-2489),
    PWRET_TRNNOTINIT(-2488),
    PWRET_DLLNOTINIT(-2487),
    PWRET_FALLBACK(-2486),
    PWRET_WRITERR(-2485),
    PWRET_PPCOMERR(-2484),
    PWRET_NOMANDATORY(-2483),
    PWRET_INVALIDTRN(-2482),
    PWRET_PPABORT(-2423);

    private final int code;

    ReturnCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
