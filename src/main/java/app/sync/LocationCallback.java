/*
 * Callback that receives a Location through onLocation.
 */
package app.sync;

import android.location.Location;

public interface LocationCallback {

    void onLocation(Location location);
}
