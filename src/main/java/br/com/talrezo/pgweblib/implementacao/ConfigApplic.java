package br.com.talrezo.pgweblib.implementacao;

import br.com.talrezo.serial.Serial;

public class ConfigApplic {

    /**
     * Informa se é ou não possivel fazer uso do pinpad
     *
     * @return possibilidade de uso do pinpad
     */
    public static boolean isPINpadAvailable() {
        if (Serial.getSerialTipoPinpad() == null) {
            return false;
        } else {
            return true;
        }
    }
}
