package br.com.talrezo.serial;

import android.content.Context;

/**
 * Builds the device for a pinpad type; the embedded pinpad is left to SerialExtendedFactory.
 */
public class SerialFactory {

    public ISerialDevices obtemDeviceSerial(SerialTypes serialType, Context contextoAplicacao) {
        switch (serialType) {
            case BLUETOOTH:
                return new SerialBluetooth(contextoAplicacao);
            case USB:
                return new SerialUSB(contextoAplicacao);
            case TCP:
                return new SerialTcp(contextoAplicacao);
            default:
                return null;
        }
    }
}
