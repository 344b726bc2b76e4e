/*
 * Holds one process-wide pinpad device behind static entry points and picks a Bluetooth, USB or
 * TCP implementation through a factory. iniciaModuloSerial must run first to set the device; the
 * HW_ methods then pass each call to it. Reads go through a 2048-byte buffer, so a caller that
 * asks for fewer bytes than the device delivered gets the rest on later calls without a new device
 * read.
 */
package br.com.talrezo.serial;

import android.content.Context;

public class Serial {

    private static SerialTypes serialTipoPinpad;
    private static ISerialDevices mSerialDevice;
    private static RxBuffer buffer;

    /**
     * Tracks one block read from the device. bytesRemain is how many bytes data holds, and
     * bytesRead is how many of them have already been handed out.
     */
    private static class RxBuffer
    {
        final int size;
        byte[] data;
        int bytesRead;
        int bytesRemain;

        RxBuffer(int _size)
        {
            this.bytesRead   = 0;
            this.bytesRemain = 0;
            this.size        = _size;
            data             = new byte[size];
        }
    }

    public static int HW_iSerialClose(){
        // Drops any unread buffered bytes so they cannot be returned after a later reopen.
        buffer = null;
        return mSerialDevice != null ? mSerialDevice.serialClose() : 0;
    }

    public static int HW_iSerialListen(){
        return mSerialDevice.serialListen();
    }

    public static int HW_iSerialOpen(){
        buffer = new RxBuffer(2048);
        return mSerialDevice.serialOpen();
    }

    /**
     * Reads from the device again only when every buffered byte has been handed out. A zero or
     * negative device result is returned unchanged. For example, if the device returns 10 bytes
     * and the caller asks for 4 each time, the calls return 4, 4 and 2, and only the fourth call
     * reads the device again. Bytes are always copied to offset 0 of the caller's array.
     */
    public static int HW_iSerialRxBlk(final long timeout, final int length, final byte[] data){
        if (buffer == null)
        {
            buffer = new RxBuffer(2048);
        }
        if (buffer.bytesRead >= buffer.bytesRemain)
        {
            final int readLength = mSerialDevice.serialRx(timeout, buffer.size, buffer.data);
            if (readLength <= 0)
            {
                return readLength;
            }

            buffer.bytesRead = 0;
            buffer.bytesRemain = readLength;
        }
// -----------------------------------------------------------------------------------
//        Início do buffer temporário
// -----------------------------------------------------------------------------------

        int rv = Math.min(length, buffer.bytesRemain - buffer.bytesRead);

        System.arraycopy(buffer.data, buffer.bytesRead, data, 0, rv);
        buffer.bytesRead += rv;
// Fim do buffer temporário

        return rv;
    }

    public static int HW_iSerialTxBlk(byte[] data, int length){
        return mSerialDevice.serialTx(data, length);
    }

    public static void iniciaModuloSerial(SerialTypes tipoPinpad, Context context, SerialFactory serialFactory){

        // Keeps the current device when its class already matches the requested type, so an open
        // connection survives a repeated call. Otherwise the factory builds a new one.
        if (mSerialDevice == null
                || (tipoPinpad == SerialTypes.BLUETOOTH && !(mSerialDevice instanceof SerialBluetooth))
                || (tipoPinpad == SerialTypes.USB && !(mSerialDevice instanceof SerialUSB))
                || (tipoPinpad == SerialTypes.TCP && !(mSerialDevice instanceof SerialTcp))) {
            mSerialDevice = serialFactory.obtemDeviceSerial(tipoPinpad, context);
        }

        Serial.serialTipoPinpad = tipoPinpad;

        // Only the TCP device is opened here. The other types need an explicit HW_iSerialOpen.
        if (tipoPinpad == SerialTypes.TCP) {
            HW_iSerialOpen();
        }
    }

    public static ISerialDevices getSerialDevice(){
        return mSerialDevice;
    }

    public static SerialTypes getSerialTipoPinpad() {
        return serialTipoPinpad;
    }

    public static void clearSerialTipoPinpad() {
        Serial.serialTipoPinpad = null;
    }

}
