/*
 * Writes the three coordinates of a class_243 into an action-details map under loc_x, loc_y and
 * loc_z, as strings with exactly three decimals; a null map or location writes nothing.
 */
package JP.BrileTec.BlockRollback.fabric.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_243;

public final class EntityLocationData {
    /**
     * Root-locale symbols keep the decimal point a dot on any server locale, so 12.3456 becomes
     * "12.346" and 5 becomes "5.000".
     */
    private static final DecimalFormat THREE_DECIMALS = new DecimalFormat(
        "0.000",
        DecimalFormatSymbols.getInstance(Locale.ROOT)
    );

    private EntityLocationData() {
    }

    public static void put(Map<String, String> details, class_243 location) {
        if (details == null || location == null) {
            return;
        }
        ActionDetails.put(details, "loc_x", THREE_DECIMALS.format(location.field_1352));
        ActionDetails.put(details, "loc_y", THREE_DECIMALS.format(location.field_1351));
        ActionDetails.put(details, "loc_z", THREE_DECIMALS.format(location.field_1350));
    }
}
