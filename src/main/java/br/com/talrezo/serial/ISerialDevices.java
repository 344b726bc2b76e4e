package br.com.talrezo.serial;

/**
 * One pinpad transport. Each call returns 0 or a byte count on success and a negative code on
 * failure.
 */
public interface ISerialDevices {

    int serialOpen();

    int serialClose();

    int serialListen();

    int serialRx(long timeout, int length, byte[] data);

    int serialTx(byte[] data, int length);
}
