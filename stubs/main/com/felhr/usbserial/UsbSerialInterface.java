package com.felhr.usbserial;

/**
 * Stand-in for the UsbSerial library (felHR85, not served by Maven Central): the read callback
 * that SerialUSB and ScaleManager hand to UsbSerialDevice.read.
 */
public interface UsbSerialInterface {

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
