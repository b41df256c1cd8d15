/*
 * Translates lozenge colors into AUI CSS class suffixes. GREY, GREEN and RED map to fixed
 * suffixes, while ORANGE and BLUE depend on the AUI generation inferred by getAuiVersion from the
 * running Bamboo version.
 */
package io.raldavio.ksb.utils.aui;

import io.raldavio.ksb.utils.Utils;
import io.raldavio.ksb.utils.Version;

public class AuiUtils {

    public static String getLozengeSuffix(AuiLozengeColor color) {
        switch (color) {
            case GREY:
                return "default";
            case ORANGE: {
                // The same color needs a different suffix per AUI generation, e.g. ORANGE is
                // "current" under VERSION1 but "moved" otherwise.
                switch (getAuiVersion()) {
                    case VERSION1:
                        return "current";
                    default:
                        return "moved";
                }
            }
            case BLUE: {
                switch (getAuiVersion()) {
                    case VERSION1:
                        return "complete";
                    default:
                        return "current";
                }
            }
            case GREEN:
                return "success";
            case RED:
                return "error";
            default:
                return "default";
        }
    }

    public static AuiVersion getAuiVersion() {
        Version bambooVersion = Utils.getBambooVersion();
        // An unknown Bamboo version falls back to VERSION1.
        if(bambooVersion == null)
            return AuiVersion.VERSION1;

        Version bambooVersion610 = Version.parseVersion("6.1.0");
        Version bambooVersion673 = Version.parseVersion("6.7.3");
        Version bambooVersion680 = Version.parseVersion("6.8.0");
        Version bambooVersion692 = Version.parseVersion("6.9.2");

        if (bambooVersion.isGreaterThanOrEqualTo(bambooVersion610) && bambooVersion.isLowerThanOrEqualTo(bambooVersion673))
            return AuiVersion.VERSION1;

        if (bambooVersion.isGreaterThanOrEqualTo(bambooVersion680) && bambooVersion.isLowerThanOrEqualTo(bambooVersion692))
            return AuiVersion.VERSION2;

        // Both range bounds are inclusive; e.g. 6.8.1 gives VERSION2, while versions below 6.1.0,
        // between 6.7.3 and 6.8.0, or above 6.9.2 all give VERSION3.
        return AuiVersion.VERSION3;
    }
}
