/*
 * Implements the PGWPinpad operations: abort, typing and display calls go straight to
 * PGWebNativeAccess, while configurePinPad turns a settings map into a ConfigSerial pinpad
 * configuration. The Context from the constructor serves ConfigSerial and the native listener
 * built in display.
 */
package br.com.talrezo.pgweblib.implementacao;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.pgweblib.PGWPinpad;
import br.com.talrezo.pgweblib.entidades.PinpadListener;
import br.com.talrezo.pinembarcado.SerialPPComp;
import br.com.talrezo.serial.ConfigSerial;
import br.com.talrezo.serial.Serial;
import br.com.talrezo.serial.SerialBluetooth;
import br.com.talrezo.serial.SerialTypes;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PGWPinpadImpl implements PGWPinpad {

    private final Context context;

    public PGWPinpadImpl(Context context) {
        this.context = context;
    }

    @Override
    public void abort() {
        PGWebNativeAccess.abort();
    }

    @Override
    public void cancelTyping() {
        PGWebNativeAccess.cancelTyping();
    }

    @Override
    public void configurePinPad(Map<Integer, String> pinpadSettings) {


        // Key 0 holds the connection mode as a decimal string; a null value makes requireNonNull
        // throw, and a non-numeric one makes parseInt throw.
        if (!pinpadSettings.containsKey(0)) {
            throw new IllegalArgumentException("Modo de PIN-Pad é obrigatório!");
        }

        ConfigSerial cs = new ConfigSerial(context);

        final String modoEntradaPinpad = pinpadSettings.get(0);
        switch (Integer.parseInt(Objects.requireNonNull(modoEntradaPinpad))) {
            // Mode 0 clears the stored pinpad type and configures no device.
            case 0 :
                Serial.clearSerialTipoPinpad();
                cs.configurePin(null,null, null);
                break;
            case 1 :
                // Bluetooth reads the MAC from key 1 and the name from key 2, but configurePin
                // receives the name before the MAC.
                String macAddress = pinpadSettings.get(1);
                String deviceName = pinpadSettings.get(2);
                cs.configurePin(SerialTypes.BLUETOOTH, deviceName, macAddress);
                break;
            case 2 :
                cs.configurePin(SerialTypes.USB, null, null);
                break;
            case 3 :
                cs.configurePin(SerialTypes.PIN_EMBARCADO, null, null);
                break;
            case 4 :
                // TCP reads the address from key 3 and the port from key 4, passed in that order.
                String endereco = pinpadSettings.get(3);
                String tcpPort = pinpadSettings.get(4);
                cs.configurePin(SerialTypes.TCP, endereco, tcpPort);
                break;
            default:
                throw new IllegalArgumentException("Tipo incorreto de PIN-Pad configurado!");
        }
    }

    @Override
    public void display(String text, PinpadListener listener) {
        // Each call builds a new native listener that carries only the given PinpadListener and
        // the context.
        PGWebNativeAccess.PGWebNativeListener pGWebNativeListener = new PGWebNativeAccess.PGWebNativeListener(null, context);
        pGWebNativeListener.setPinpadListener(listener);
        PGWebNativeAccess.display(text, pGWebNativeListener);
    }

    @Override
    public List<BluetoothDevice> getBondedBluetoothDevices() {
        return SerialBluetooth.getBondedDevices();
    }

    @Override
    public void setCardNumber(String cardnumber) {
        // Ends the typing session started by typeCardNumber and passes the entered number to the
        // native layer.
        PGWebNativeAccess.finishTyping(cardnumber);
    }

    public void setInterfaceUsuarioPinpad(InterfaceUsuarioPinpad iup){
        // Requires the current serial device to be a SerialPPComp; any other device type makes the
        // cast throw.
        SerialPPComp serialPPComp = (SerialPPComp) Serial.getSerialDevice();
        serialPPComp.setInterfaceUsuarioPinpad(iup);
    }

    @Override
    public void typeCardNumber() {
        PGWebNativeAccess.startTyping();
    }
}
