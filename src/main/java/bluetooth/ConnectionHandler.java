package bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands a BluetoothConnection's events, by message, to its listener on the main thread.
 */
public class ConnectionHandler extends Handler {
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;
    static final int UNABLE_TO_CONNECT = 3;
    static final int CONNECTION_LOST = 4;

    private final Listener listener;

    public interface Listener {
        void onDeviceConnecting();

        void onDeviceConnectionLost();

        void onDeviceUnableToConnect();

        void onDeviceConnected();
    }

    public ConnectionHandler(Listener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CONNECTING:
                listener.onDeviceConnecting();
                break;
            case CONNECTED:
                listener.onDeviceConnected();
                break;
            case UNABLE_TO_CONNECT:
                listener.onDeviceUnableToConnect();
                break;
            case CONNECTION_LOST:
                listener.onDeviceConnectionLost();
                break;
        }
    }
}
