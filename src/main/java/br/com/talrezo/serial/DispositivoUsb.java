package br.com.talrezo.serial;

/**
 * USB vendor ids of pinpad makers (from usb.ids): Sagem Monetel, Ingenico (two ids), Castles, VeriFone
 * and Gertec. SerialUSB only asks permission for, and probes, devices of these vendors.
 */
class DispositivoUsb {
    private static final int[] VENDORS = {0x0780, 0x0B00, 0x0F14, 0x0CA6, 0x11CA, 0x1753};

    static boolean isPinpad(int vendorId) {
        for (int vendor : VENDORS) {
            if (vendor == vendorId) {
                return true;
            }
        }
        return false;
    }
}
