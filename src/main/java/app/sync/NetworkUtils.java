/*
 * Looks up local network identities: it reads the kernel neighbour table to map a MAC to an IPv4
 * address and back, finds this device's own IPv4 address, derives a 12-character id from the
 * Android ID, and finds peers by UDP broadcast. On Android Q and later the table comes from the
 * output of "ip neigh show", and on older versions from /proc/net/arp; each reader and process is
 * released through closeQuietly. findIpByMac falls back on the device list PosSession keeps, and
 * discoverDevices ignores replies from the address getLocalIpAddress returns. Failures are printed
 * and turned into empty or default results rather than thrown.
 */
package app.sync;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkUtils {

    /**
     * Matches a dotted IPv4 address with each octet limited to 0–255; find() returns the first
     * such address on a table line or in a reply.
     */
    private static final Pattern IP_PATTERN = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
    /**
     * Matches six hex pairs joined by colons; dash-separated or bare forms are not found.
     */
    private static final Pattern MAC_PATTERN = Pattern.compile("([0-9a-fA-F]{2}[:]){5}([0-9a-fA-F]{2})");

    /**
     * Ends the neighbour-table process, if any, and closes its reader.
     */
    private static void closeQuietly(BufferedReader br, Process process) {
        // Destroying the process first lets the later waitFor return instead of blocking on it;
        // before Q the process is null and only the file reader is closed.
        if (process != null)
            process.destroy();
        try {
            if (br != null)
                br.close();
            // waitFor reaps the destroyed process, after its output reader is closed.
            if (process != null)
                process.waitFor();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the host name InetAddress resolves for address, which can involve a reverse DNS
     * lookup and so can block; any failure gives an empty string.
     */
    public static String resolveHostName(String address) {
        try {
            return InetAddress.getByName(address).getHostName();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Walks every interface and its addresses in enumeration order and returns the first
     * non-loopback address whose text has no ':', which is the first IPv4 one; returns "" if there
     * is none or enumeration fails.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        String ipAddr = address.getHostAddress();
                        if(ipAddr.indexOf(':') < 0)
                            return ipAddr;
                    }
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static String findIpByMac(Context ctx, String mac) {
        String returnValue = "";

        try {
            if(mac != null && !mac.isEmpty()) {
                BufferedReader br = null;
                Process process = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        process = Runtime.getRuntime().exec("ip neigh show");
                        // The output is read while the process runs; it is reaped afterwards.
                        br = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                    } else {
                        // Before Q the ARP file is read directly; each of its lines holds the IP
                        // first and the MAC further along.
                        br = new BufferedReader(new FileReader(new File("/proc/net/arp")));
                    }
                    String line;
                    while ((line = br.readLine()) != null) {
                        // contains is used because the MAC sits mid-line; the IP is then taken
                        // from the unmodified line, so a matching line with no IPv4 address is
                        // passed over and reading continues.
                        if (line.replace(":", "").toUpperCase().contains(mac)) {
                            Matcher matcher = IP_PATTERN.matcher(line);
                            if (matcher.find()) {
                                returnValue = matcher.group();
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    closeQuietly(br, process);
                }

                // When the first pass found nothing, the table is read once more in the same way
                // before the device list is tried.
                if(returnValue.isEmpty()) {
                    br = null;
                    process = null;
                    try {
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            process = Runtime.getRuntime().exec("ip neigh show");
                            br = new BufferedReader(new InputStreamReader(process.getInputStream(),"UTF-8"));
                        }
                        else {
                            br = new BufferedReader(new FileReader(new File("/proc/net/arp")));
                        }
                        String line;
                        while ((line = br.readLine()) != null) {
                            if(line.replace(":", "").toUpperCase().contains(mac)) {
                                Matcher matcher = IP_PATTERN.matcher(line);
                                if (matcher.find()) {
                                    returnValue = matcher.group();
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        closeQuietly(br, process);
                    }
                }

                if(returnValue.isEmpty()) {
                    // Here the MAC is compared with equals, so it must be in exactly the form the
                    // stored devices hold.
                    for (DiscoveredDevice device : PosSession.getInstance(ctx).getDiscoveredServices()) {
                        if (device.getMac().equals(mac)) {
                            returnValue = device.getIp();
                            break;
                        }
                    }
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        // A miss, a null or empty mac and an exception all end here with the loopback address, so
        // the result is never empty.
        if(returnValue.isEmpty())
            returnValue = "127.0.0.1";

        return returnValue;
    }

    /**
     * Takes ANDROID_ID, keeps at most its first 12 characters and upper-cases them, so a
     * 16-character id abcdef0123456789 becomes ABCDEF012345, while shorter ids are kept whole. A
     * null or empty id, or an exception, gives twelve zeros.
     */
    public static String getDeviceId(Context context) {
        String returnValue = "";

        try {
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (androidId != null && !androidId.isEmpty()) {
                if (androidId.length() > 12)
                    androidId = androidId.substring(0, 12);
                returnValue = androidId.toUpperCase();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(returnValue.isEmpty())
            returnValue = "000000000000";

        return returnValue;
    }

    /**
     * Returns the MAC from the first table line whose address is ip, upper-cased and without colons.
     * Unlike findIpByMac, this returns "" when nothing is found.
     */
    public static String findMacByIp(String ip) {
        String returnValue = "";
        try {

            // A null or empty ip skips all reading and returns "".
            if(ip != null && !ip.isEmpty()) {
                BufferedReader br = null;
                Process process = null;
                try {
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        process = Runtime.getRuntime().exec("ip neigh show");
                        br = new BufferedReader(new InputStreamReader(process.getInputStream(),"UTF-8"));
                    }
                    else {
                        br = new BufferedReader(new FileReader(new File("/proc/net/arp")));
                    }
                    String line;
                    while ((line = br.readLine()) != null) {
                        // The trailing space keeps an ip ending in .1 from matching a line whose
                        // address is the same prefix followed by .10.
                        if(line.startsWith(ip + " ")) {
                            Matcher matcher = MAC_PATTERN.matcher(line);
                            if(matcher.find()) {
                                // Normalised to the form findIpByMac expects: colons removed and
                                // upper-cased.
                                returnValue = matcher.group().replace(":", "").toUpperCase();
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    closeQuietly(br, process);
                }

                // Second pass, identical to the first, when no MAC was found.
                if(returnValue.isEmpty()) {
                    br = null;
                    process = null;
                    try {
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            process = Runtime.getRuntime().exec("ip neigh show");
                            br = new BufferedReader(new InputStreamReader(process.getInputStream(),"UTF-8"));
                        }
                        else {
                            br = new BufferedReader(new FileReader(new File("/proc/net/arp")));
                        }
                        String line;
                        while ((line = br.readLine()) != null) {
                            if(line.startsWith(ip + " ")) {
                                Matcher matcher = MAC_PATTERN.matcher(line);
                                if(matcher.find()) {
                                    returnValue = matcher.group().replace(":", "").toUpperCase();
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        closeQuietly(br, process);
                    }
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Sends one broadcast and collects replies until no datagram arrives for three seconds, so the
     * call always blocks at least that long. Each reply is text split on '=': the first field must
     * contain an IPv4 address, the second becomes the device's second constructor argument and an
     * optional third its name. Whatever was collected is returned even if an error cuts the loop
     * short.
     */
    public static ArrayList<DiscoveredDevice> discoverDevices(Context context) {
        ArrayList<DiscoveredDevice> deviceList = new ArrayList<>();

        // Relaxes StrictMode for the calling thread so network access is allowed on it; the
        // relaxed policy stays on that thread after return.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        DatagramSocket socket = null;
        try {
            String thisIp = getLocalIpAddress();
            LogFiles.writeLog(context, "Broadcast", "Sending broadcast...");

            //Open a random port to send the package
            socket = new DatagramSocket();
            socket.setBroadcast(true);

            // The 3000 ms timeout applies to each receive call and is the only way out of the loop
            // below.
            socket.setSoTimeout(3000);

            byte[] sendData = "ANDROID".getBytes();
            // Broadcast to the whole local network
            InetAddress broadcast = InetAddress.getByName("255.255.255.255");

            // Sent to the limited broadcast address on port 8889 from this socket's random local
            // port, where the replies are then received.
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcast, 8889);
            socket.send(sendPacket);

            try {
                // One 1024-byte buffer and packet are reused for every reply; getLength gives each
                // reply's size, and longer datagrams are cut to the buffer.
                byte[] recvBuf = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                while(true) {
                    socket.receive(receivePacket);

                    // Packets from this device's own IPv4 address, such as its own broadcast if
                    // received, are ignored.
                    if(receivePacket.getAddress().getHostAddress().equals(thisIp))
                        continue;

                    if (receivePacket.getData() != null) {
                        String response = new String(receivePacket.getData(), 0, receivePacket.getLength());

                        LogFiles.writeLog(context, "Broadcast", String.format("Received: %s.", response));

                        // Limit -1 keeps empty fields, so "ip=" still gives two fields with an
                        // empty second; a reply without '=' has one field and is dropped. For
                        // "<ip>=X=Front" the device gets address <ip>, second argument X and name
                        // Front.
                        String[] responseData = response.split("=", -1);
                        if (responseData.length > 1) {
                            Matcher matcher = IP_PATTERN.matcher(responseData[0]);
                            if (matcher.find()) {
                                DiscoveredDevice dev = new DiscoveredDevice(matcher.group().trim(), responseData[1], "");
                                if (responseData.length > 2)
                                    dev.setName(responseData[2]);
                                deviceList.add(dev);
                                LogFiles.writeLog(context, "Broadcast", String.format("Response: %s", matcher.group().trim()));
                            }
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                // A receive timeout is the normal end of discovery; the socket is closed here and
                // again in finally, where the second close does nothing.
                socket.close();
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (socket != null)
                socket.close();
        }

        return deviceList;
    }
}
