package shared;

import android.content.Context;

import app.sync.NetworkUtils;
import tcp.TcpPrinter;

/**
 * A printer shared on the network by another device, known by that device's MAC address: its IP
 * comes from the neighbour table, and it takes raw ESC/POS bytes on port 9100.
 */
public class SharedPrinter extends TcpPrinter {

    public SharedPrinter(Context context, String macAddress, String name) {
        super(NetworkUtils.findIpByMac(context, macAddress), 9100);
    }
}
