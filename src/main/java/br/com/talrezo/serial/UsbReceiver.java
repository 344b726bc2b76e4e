/*
 * Handles the permission broadcast for the USB permission action and passes the result to the
 * owning SerialUSB, which releases that object's waiting serialOpen.
 */
package br.com.talrezo.serial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbReceiver extends BroadcastReceiver {

    /**
     * Must match SerialUSB's action string.
     */
    private static final String ACTION_USB_PERMISSION = "br.com.talrezo.Aplicacao.USB_PERMISSION";
    private SerialUSB mSerialUsb;

    public UsbReceiver(SerialUSB mSerialUsb) {
        this.mSerialUsb = mSerialUsb;
    }

    private UsbReceiver() {
    }

    /**
     * On denial, validaPinpad still runs so serialOpen stops waiting: OpenUsb then fails its
     * permission check and the result becomes -82, or -205 with no device.
     */
    private void validaPinpadReceiver(Intent intent, Context context) {
        UsbDevice usbDevice = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
        boolean status = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

        if (status) {
            if (null != usbDevice) {
                if (null == mSerialUsb.mDevice) {
                    mSerialUsb.mDevice = usbDevice;
                }
                if (null == mSerialUsb.mManager) {
                    mSerialUsb.mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                }
                this.mSerialUsb.validaPinpad();
            }
        }else{
            this.mSerialUsb.validaPinpad();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Device-attached broadcasts also pass the filter but are ignored here.
        if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
            this.validaPinpadReceiver(intent, context);
        }
    }

}
