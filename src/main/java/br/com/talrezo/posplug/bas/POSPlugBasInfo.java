/*
 * Reads the sticky ACTION_BATTERY_CHANGED broadcast and derives a charge percentage and a status
 * bit mask from it. Calling registerReceiver with a null receiver returns the last sticky intent
 * without registering anything. The bit values match the POSINF_BAT_ flags in GetInfoDefs. When no
 * intent is available, cargaBateria returns -1 and statusBateria returns 0.
 */
package br.com.talrezo.posplug.bas;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class POSPlugBasInfo {

    public static int cargaBateria(Context context) {
        IntentFilter bateriaInfo = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        Intent bateria = context.registerReceiver(null, bateriaInfo);

        return percentagemCargaBateria(bateria);
    }

    private static int percentagemCargaBateria(final Intent bateria) {
        int percentagemCargaBateria = -1;

        if (bateria != null) {
            int level = bateria.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = bateria.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // The result is level divided by scale times 100, truncated; for example level 37 with
            // scale 50 gives 74.
            percentagemCargaBateria = (int) (level / (float) scale * 100);
        }

        return percentagemCargaBateria;
    }

    public static long statusBateria(Context context) {
        IntentFilter bateriaInfo = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        Intent bateria = context.registerReceiver(null, bateriaInfo);

        long statusBateria = 0;

        if (bateria != null) {
            int status = bateria.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            switch (status) {
                case BatteryManager.BATTERY_STATUS_FULL:
                    // 1 is POSINF_BAT_FULLCHARGE and 32 is POSINF_BAT_RECHARGING; this switch
                    // assigns rather than ORs, so it must run before the other bits are added.
                    statusBateria = 1;
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    statusBateria = 32;
                    break;
            }

            int plugged = bateria.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                case BatteryManager.BATTERY_PLUGGED_USB:
                    // 16 is POSINF_BAT_ONMAINS, set for AC or USB power; other plug values add
                    // nothing.
                    statusBateria |= 16;
                    break;
            }

            int percentagemCargaBateria = percentagemCargaBateria(bateria);

            // A level of 0 adds 8 (NOBATTERY), 1 to 15 adds 4 (VERYLOWCHARGE), 16 to 25 adds 2
            // (LOWCHARGE), and anything else adds nothing; for example charging on USB at 12%
            // gives 32|16|4 = 52.
            if (percentagemCargaBateria == 0) {
                statusBateria |= 8;
            } else if (percentagemCargaBateria >= 1 && percentagemCargaBateria <= 15) {
                statusBateria |= 4;
            } else if (percentagemCargaBateria >= 16 && percentagemCargaBateria <= 25) {
                statusBateria |= 2;
            }
        }

        return statusBateria;
    }
}
