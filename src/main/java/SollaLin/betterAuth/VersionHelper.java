/*
 * Reads the server's Minecraft version once, in a static initializer, and answers every comparison
 * from the cached major and minor numbers. Parsing first tries Bukkit.getBukkitVersion, then the
 * text after 'MC: ' in Bukkit.getVersion, and falls back to 1.8 if neither yields numbers. The
 * isPost and has methods are fixed thresholds over isAtLeast.
 */
package SollaLin.betterAuth;

import org.bukkit.Bukkit;

public class VersionHelper {

    private static final int MAJOR;
    private static final int MINOR;

    static {
        String bukkitVersion = Bukkit.getBukkitVersion();
        // These defaults remain only if neither parse assigns a value.
        int major = 1, minor = 8;

        try {
            // For example, '1.20.4-R0.1-SNAPSHOT' gives '1.20.4' before the dash, then parts 1, 20
            // and 4, so MAJOR is 1 and MINOR is 20.
            String[] dashParts = bukkitVersion.split("-");
            String mainVersion = dashParts[0];
            String[] versionParts = mainVersion.split("\\.");
            major = Integer.parseInt(versionParts[0]);
            minor = Integer.parseInt(versionParts[1]);
        } catch (Exception e) {
            try {
                String version = Bukkit.getVersion();
                // For example, a version string ending in '(MC: 1.20.4)' leaves '1.20.4)', and
                // stripping non-digits turns the parts '1' and '20' into 1 and 20.
                if (version.contains("MC: ")) {
                    version = version.substring(version.indexOf("MC: ") + 4);
                    String[] parts = version.split("\\.");
                    major = Integer.parseInt(parts[0].replaceAll("[^0-9]", ""));
                    minor = Integer.parseInt(parts[1].replaceAll("[^0-9]", ""));
                }
            } catch (Exception ignored) {}
        }

        MAJOR = major;
        MINOR = minor;
    }

    public static boolean isAtLeast(int major, int minor) {
        // Major versions 26 and up count as newer than any requested version
        if (MAJOR >= 26) return true;

        // With 1.20 cached, isAtLeast(1, 16) is true and isAtLeast(1, 21) is false.
        if (MAJOR > major) return true;
        if (MAJOR == major && MINOR >= minor) return true;
        return false;
    }

    /**
     * Because isBelow negates isAtLeast, it is always false once MAJOR is 26 or more.
     */
    public static boolean isBelow(int major, int minor) {
        return !isAtLeast(major, minor);
    }

    public static int getMajor() {
        return MAJOR;
    }

    public static int getMinor() {
        return MINOR;
    }

    public static boolean isPost1_9() {
        return isAtLeast(1, 9);
    }

    public static boolean isPost1_14() {
        return isAtLeast(1, 14);
    }

    public static boolean isPost1_16() {
        return isAtLeast(1, 16);
    }

    public static boolean isPost1_19() {
        return isAtLeast(1, 19);
    }

    public static boolean isPost1_20() {
        return isAtLeast(1, 20);
    }

    public static boolean isPost1_21() {
        return isAtLeast(1, 21);
    }

    /**
     * Each feature check simply maps to one version threshold; changing a threshold means changing
     * the isPost method it calls.
     */
    public static boolean hasDarkness() {
        return isPost1_19();
    }

    public static boolean hasBrush() {
        return isPost1_20();
    }

    public static boolean hasNewParticles() {
        return isPost1_21();
    }

    public static boolean hasInvulnerable() {
        return isPost1_16();
    }

    public static boolean hasPlayerLocale() {
        return isPost1_14();
    }

    public static boolean hasWaterBreathing() {
        return isPost1_9();
    }
}
