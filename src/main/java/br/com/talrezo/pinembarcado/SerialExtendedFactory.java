/*
 * Returns a new SerialPPComp for the PIN_EMBARCADO serial type and hands every other type to the
 * parent SerialFactory.
 */
package br.com.talrezo.pinembarcado;

import android.content.Context;

import br.com.talrezo.serial.ISerialDevices;
import br.com.talrezo.serial.SerialFactory;
import br.com.talrezo.serial.SerialTypes;

public class SerialExtendedFactory extends SerialFactory {

    @Override
    public ISerialDevices obtemDeviceSerial(SerialTypes serialType, Context contextoAplicacao) {
        return serialType == SerialTypes.PIN_EMBARCADO ? new SerialPPComp() : super.obtemDeviceSerial(serialType, contextoAplicacao);
    }
}
