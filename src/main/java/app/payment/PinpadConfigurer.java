package app.payment;

import android.content.Context;

import br.com.talrezo.pgweblib.implementacao.PGWPinpadImpl;
import br.com.talrezo.serial.ConfigSerial;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes a pinpad configuration through the payment library's pinpad implementation and returns a
 * status text for the user. Each method builds an integer-keyed parameter map, calls
 * serialConfig.limpaArquivo, and then calls configurePinPad.
 */
public class PinpadConfigurer {

    private final ConfigSerial serialConfig;
    private final PGWPinpadImpl pinpad;

    public PinpadConfigurer(Context context) {
        serialConfig = new ConfigSerial(context);
        pinpad = new PGWPinpadImpl(context);
    }

    /**
     * The map is sent for any deviceType. Only "3" and "2" get a device-specific text; "5", for
     * example, is still configured but returns the no-device text.
     */
    public String configureDevice(String deviceType) {

        final Map<Integer, String> params = new HashMap<>();

        params.put(0, deviceType);

        serialConfig.limpaArquivo();
        pinpad.configurePinPad(params);

        if (deviceType.equals("3"))
            return "Dispositivo configurado:\nPINPAD EMBARCADO";
        else if (deviceType.equals("2"))
            return "Dispositivo configurado:\nPINPAD USB";
        else
            return "Nenhum dispositivo\n" +
             "est\u00e1 configurado";
    }

    /**
     * Key 0 is fixed to "1", model goes under key 1 and port under key 2. The returned text simply
     * echoes the model.
     */
    public String configureDeviceDetailed(String model, String port) {

        final Map<Integer, String> params = new HashMap<>();

        final String manufacturer = "1";

        params.put(0, manufacturer);
        params.put(1, model);
        params.put(2, port);

        serialConfig.limpaArquivo();
        pinpad.configurePinPad(params);

        return "Dispositivo configurado:\n" + model;
    }
}
