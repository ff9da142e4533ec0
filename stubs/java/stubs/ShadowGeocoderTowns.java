// Stand-in for the Geocoder's backend (a location service that can't be had here): a shadow of
// android.location.Geocoder that names the nearest town of a small table of Calabrian towns.
package stubs;

import android.location.Address;
import android.location.Geocoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocoderTowns {

    private static final Object[][] TOWNS = {
        {"Cosenza", 39.2983, 16.2537},
        {"Catanzaro", 38.9098, 16.5877},
        {"Reggio di Calabria", 38.1113, 15.6473},
        {"Crotone", 39.0808, 17.1271},
        {"Vibo Valentia", 38.6760, 16.1006},
        {"Lamezia Terme", 38.9650, 16.3090},
    };

    /**
     * This ignores maxResults and checks no ranges. Android's Geocoder throws
     * IllegalArgumentException for an out-of-range latitude or longitude. This always returns one
     * address, the nearest table town.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Object[] nearest = TOWNS[0];
        for (Object[] town : TOWNS) {
            if (distance(town, latitude, longitude) < distance(nearest, latitude, longitude)) {
                nearest = town;
            }
        }
        Address address = new Address(Locale.ITALY);
        address.setLocality((String) nearest[0]);
        address.setLatitude((Double) nearest[1]);
        address.setLongitude((Double) nearest[2]);
        return Collections.singletonList(address);
    }

    private static double distance(Object[] town, double latitude, double longitude) {
        return Math.hypot((Double) town[1] - latitude, ((Double) town[2] - longitude) * Math.cos(Math.toRadians(latitude)));
    }
}
