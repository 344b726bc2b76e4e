/*
 * Finds customer screens on the local network. fetchDetections serialises this device's detection
 * record to JSON, broadcasts it on UDP port 8886 and parses the collected replies into detection
 * records, retrying until a usable answer arrives. getScreenDevices then turns those records into
 * ScreenDevice objects keyed by a normalised MAC.
 */
package app.screen;

import android.content.Context;
import android.text.TextUtils;

import br.com.torvelio.pdvdroid.screen.client.POSScreenDetection;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.sync.LogFiles;

public class ScreenManager {

    private Context context;
    private String localIp;
    private POSScreenDetection detection;
    private Gson gson;

    public ScreenManager(Context context, String localIp, POSScreenDetection detection)
    {
        this.context = context;
        this.localIp = localIp;
        this.detection = detection;
        gson = new Gson();
    }

    /**
     * True when any reply lacks an IP, which makes fetchDetections try again.
     */
    private boolean hasMissingIp(List<POSScreenDetection> detections) {
        for (POSScreenDetection d : detections) {
            if (TextUtils.isEmpty(d.getAndroidIP())) return true;
        }
        return false;
    }

    public ArrayList<ScreenDevice> getScreenDevices()
    {
        ArrayList<POSScreenDetection> detections = fetchDetections();
        ArrayList<ScreenDevice> screenDevices = new ArrayList<>();
        if (detections == null || detections.isEmpty())
        {
            return screenDevices;
        }
        for (POSScreenDetection device : detections)
        {
            String mac = device.getAndroidMACAddress();
            // Records without a MAC are skipped; the rest have colons removed and letters
            // upper-cased, so "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
            if (!TextUtils.isEmpty(mac))
            {
                mac = mac.replace(":","").toUpperCase();
                screenDevices.add(new ScreenDevice(mac, device.getAndroidDeviceName(), device.getAndroidIP(), device.getAndroidVersion(), device.getSoftwareVersion()));
            }
        }
        return screenDevices;
    }


    public ArrayList<POSScreenDetection> fetchDetections()
    {
        boolean hasDetection = false;
        ArrayList<POSScreenDetection> detections = null;
        int tries = 0;
        String androidScreenDetection;
        // Up to five broadcasts, each listening until three seconds pass without a reply; the loop
        // stops early once a parsed list has an IP in every entry.
        do
        {
            androidScreenDetection = gson.toJson(detection);
            String json = ScreenNetwork.broadcastJson(localIp, 8886, androidScreenDetection);

            if (json != null)  {
                try {
                    Type type = new TypeToken<List<POSScreenDetection>>() {}.getType();

                    detections = gson.fromJson(json, type);
                    hasDetection = detections != null && !hasMissingIp(detections);
                } catch (Exception e) {
                    // A parse failure is logged and the loop goes on, leaving any list parsed on
                    // an earlier try in place.
                    LogFiles.writeCrashLog(context, "ScreenManager", "Error parsing POS screen response", e.getStackTrace());
                }
            }

            tries++;
            if (hasDetection || tries >= 5) break;

        } while (true);
        // After five tries this may be null or a list with missing IPs, so callers must handle
        // both.
        return detections;
    }


   }
