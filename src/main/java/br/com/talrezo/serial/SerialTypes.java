package br.com.talrezo.serial;

/**
 * Pinpad transports. ConfigSerial stores the ordinal, so the order must not change; it follows
 * PGWPinpadImpl's pinpad modes 1 to 4.
 */
public enum SerialTypes {
    BLUETOOTH,
    USB,
    PIN_EMBARCADO,
    TCP
}
