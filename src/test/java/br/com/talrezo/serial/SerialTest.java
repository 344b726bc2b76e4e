/*
 * Checks the serial layer in two ways. First, a TCP pinpad configured through
 * PGWPinpadImpl.configurePinPad is opened by Serial.iniciaModuloSerial, and the bytes it sends are
 * handed out in chunks of the requested size. Second, ConfigSerial moves a Bluetooth pinpad from
 * the old ConfigStorageFile preferences into its own settings.
 */
package br.com.talrezo.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import br.com.talrezo.pgweblib.implementacao.PGWPinpadImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SerialTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aTcpPinpadIsOpenedFromItsSettingsAndItsBytesAreHandedOutInTheSizesAsked() throws Exception {
        // Port 0 lets the system pick a free port on loopback, with a backlog of one pending
        // connection.
        try (ServerSocket pinpad = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Map<Integer, String> settings = new HashMap<>();
            // Keys 0, 3 and 4 carry the type, host and port. The test relies on them making
            // getPinType lead to this socket.
            settings.put(0, "4");
            settings.put(3, "127.0.0.1");
            settings.put(4, String.valueOf(pinpad.getLocalPort()));
            new PGWPinpadImpl(context).configurePinPad(settings);

            // Connects to the listening socket, and accept() below takes that connection.
            Serial.iniciaModuloSerial(new ConfigSerial(context).getPinType(), context, new SerialFactory());
            try (Socket socket = pinpad.accept(); OutputStream out = socket.getOutputStream()) {
                out.write(new byte[]{0x16, 1, 2, 3, 4, 5, 6, 7, 8, 0x17});
                out.flush();

                byte[] data = new byte[4];
                // The ten bytes sent are read in requests of 4, giving 4, 4, then the remaining 2.
                assertEquals(4, Serial.HW_iSerialRxBlk(1000, 4, data));
                assertArrayEquals(new byte[]{0x16, 1, 2, 3}, data);
                assertEquals(4, Serial.HW_iSerialRxBlk(1000, 4, data));
                // The third read fills only data[0] and data[1], so data[1] is the final 0x17.
                assertEquals(2, Serial.HW_iSerialRxBlk(1000, 4, data));
                assertEquals(0x17, data[1]);
            }
            Serial.HW_iSerialClose();
        }
    }

    @Test
    public void aBluetoothPinpadOfTheOldSettingsFileIsMovedToTheNewOne() {
        SharedPreferences old = context.getSharedPreferences("ConfigStorageFile", Context.MODE_PRIVATE);
        // commit writes synchronously, so the old keys are in place before ConfigSerial reads
        // them.
        old.edit().putInt("UTILIZA_PINPAD", 1).putString("ENDERECO_MAC_BT", "00:11:22:33:44:55")
                .putString("NOME_DISPOSITIVO_BT", "PAX D180").commit();
        ConfigSerial config = new ConfigSerial(context);

        // The old UTILIZA_PINPAD, ENDERECO_MAC_BT and NOME_DISPOSITIVO_BT values come back as the
        // Bluetooth type, address and name.
        assertEquals(SerialTypes.BLUETOOTH, config.getPinType());
        assertEquals("00:11:22:33:44:55", config.getPinAddress());
        assertEquals("PAX D180", config.getPinName());
    }
}
