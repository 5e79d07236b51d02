/*
 * Turns system properties and the file system into short platform labels. OS.getName() normalizes
 * os.name and maps known prefixes to fixed names after an Android check, and Variant.getName()
 * looks for an Alpine marker file. The OS helpers recompute the name on each call.
 */
package org.lormerex.autojspro.v8.j2v8;

import java.io.File;
import java.util.Locale;

/**
 * Names the running OS, Linux variant and CPU architecture as NativeLoader builds library names.
 */
public class PlatformDetector {

    /**
     * Lower case with everything but letters and digits dropped: "x86_64" becomes "x8664".
     */
    public static String normalizeArch(String value) {
        // A null property gives an empty string, so OS.getName() then matches no prefix and
        // returns "".
        return value == null ? "" : value.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "");
    }

    public static class OS {
        public static String getName() {
            String os = normalizeArch(System.getProperty("os.name"));
            String vendor = String.valueOf(System.getProperty("java.vendor")).toLowerCase(Locale.US);
            // Android is checked before os.name, which reads as Linux there; a missing java.vendor
            // becomes the text "null", which matches nothing.
            if (vendor.contains("android") || System.getProperty("java.vm.name", "").equalsIgnoreCase("dalvik")) {
                return "android";
            }
            if (os.startsWith("windows")) {
                return "windows";
            }
            // Normalizing first lets "Mac OS X" ("macosx") and "Darwin" map alike.
            if (os.startsWith("macosx") || os.startsWith("osx") || os.startsWith("darwin")) {
                return "macosx";
            }
            if (os.startsWith("linux")) {
                return "linux";
            }
            if (os.startsWith("nacl")) {
                return "nacl";
            }
            if (os.startsWith("freebsd")) {
                return "freebsd";
            }
            if (os.startsWith("sunos") || os.startsWith("solaris")) {
                return "sunos";
            }
            // Unknown systems return the normalized os.name itself, so "AIX" gives "aix".
            return os;
        }

        public static boolean isWindows() {
            return getName().equals("windows");
        }

        public static boolean isLinux() {
            return getName().equals("linux");
        }

        public static boolean isAndroid() {
            return getName().equals("android");
        }
    }

    public static class Variant {
        /**
         * "alpine" on musl-based Linux, otherwise null (glibc builds carry no variant).
         */
        public static String getName() {
            if (new File("/etc/alpine-release").exists()) {
                return "alpine";
            }
            return null;
        }
    }
}
