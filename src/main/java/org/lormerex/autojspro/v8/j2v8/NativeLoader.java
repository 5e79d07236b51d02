/*
 * Finds and loads the native J2V8 library. On Android, load calls loadLibrary("v8") and does
 * nothing else. On other platforms it tries local names with and then without the Linux variant,
 * and then extracts the bundled classpath resource into a temporary directory, again with and then
 * without the variant. Each failed System.load or loadLibrary call appends its message to one
 * shared StringBuffer, which forms the text of the final error if nothing loads. File names come
 * from getPlatformDirName, which turns the OS and the normalized architecture into a j2v8-os-arch
 * name.
 */
package org.lormerex.autojspro.v8.j2v8;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NativeLoader {
    public static final String lineSeparator = System.getProperty("line.separator");
    public static final String fileSeparator = System.getProperty("file.separator");

    /**
     * If the OS name is linux and the arch maps to x86_64, this yields libj2v8-linux-x86_64.so.
     * The Linux test precedes the Android test, but both give the same extension.
     */
    public static String getLibraryFileName(boolean withVariant) {
        // The platform name is resolved before the extension, so an unsupported arch is reported first.
        String prefix = "lib" + getPlatformDirName(withVariant) + ".";
        String osExtension;
        if (PlatformDetector.OS.isWindows()) {
            osExtension = "dll";
        } else if (PlatformDetector.OS.getName().equals("macosx")) {
            osExtension = "dylib";
        } else if (PlatformDetector.OS.isLinux()) {
            osExtension = "so";
        } else if (PlatformDetector.OS.isAndroid()) {
            osExtension = "so";
        } else if (PlatformDetector.OS.getName().equals("nacl")) {
            osExtension = "so";
        } else {
            throw new UnsatisfiedLinkError("Unsupported platform library-extension for: " + PlatformDetector.OS.getName());
        }

        return prefix + osExtension;
    }

    /**
     * The result has the form j2v8[-variant]-os-arch. A variant is added only when it is requested
     * and the OS is Linux.
     */
    public static String getPlatformDirName(boolean withVariant) {
        String variant = null;
        if (withVariant && PlatformDetector.OS.isLinux()) {
            variant = PlatformDetector.Variant.getName();
        }
        String os = PlatformDetector.OS.getName();
        String origArch = System.getProperty("os.arch");
        String normalizedArch = PlatformDetector.normalizeArch(origArch);
        String arch;
        // Exact patterns are tested first. Only a normalized value that matches none of them falls
        // through to the armv7 and armv8 prefix tests, e.g. armv7l becomes arm_32.
        if (normalizedArch.matches("^(x8664|amd64|ia32e|em64t|x64)$")) {
            arch = "x86_64";
        } else if (normalizedArch.matches("^(x8632|x86|i[3-6]86|ia32|x32)$")) {
            arch = "x86_32";
        } else if (normalizedArch.matches("^(ia64|itanium64)$")) {
            arch = "itanium_64";
        } else if (normalizedArch.matches("^(sparc|sparc32)$")) {
            arch = "sparc_32";
        } else if (normalizedArch.matches("^(sparcv9|sparc64)$")) {
            arch = "sparc_64";
        } else if (normalizedArch.matches("^(arm|arm32)$")) {
            arch = "arm_32";
        } else if ("aarch64".equals(normalizedArch)) {
            arch = "aarch_64";
        } else if (normalizedArch.matches("^(ppc|ppc32)$")) {
            arch = "ppc_32";
        } else if ("ppc64".equals(normalizedArch)) {
            arch = "ppc_64";
        } else if ("ppc64le".equals(normalizedArch)) {
            arch = "ppcle_64";
        } else if ("s390".equals(normalizedArch)) {
            arch = "s390_32";
        } else if ("s390x".equals(normalizedArch)) {
            arch = "s390_64";
        } else if (normalizedArch.startsWith("armv7")) {
            arch = "arm_32";
        } else if (normalizedArch.startsWith("armv8")) {
            arch = "aarch_64";
        } else {
            arch = "unknown";
        }
        if (arch.equals("unknown")) {
            // The message contains the raw os.arch value, not the normalized one.
            throw new UnsatisfiedLinkError("Unsupported arch: " + origArch);
        }

        // With os linux, arch x86_64 and no variant, this gives j2v8-linux-x86_64. With variant v
        // it gives j2v8-v-linux-x86_64.
        return "j2v8" + (variant != null ? "-" + variant : "") + "-" + os + "-" + arch;
    }

    /**
     * Copies the classpath resource named by getLibraryFileName into destinationPath, makes it
     * executable outside Windows, and then loads it through tryLoad. The method returns false when
     * the resource is missing or the copy fails; in those cases nothing is appended to errors.
     */
    public static boolean extractLibrary(final String destinationPath, final boolean appendArchitecture, final StringBuffer errors) {
        String filename = getLibraryFileName(appendArchitecture);
        String libPath = destinationPath + fileSeparator + filename;
        File libFile = new File(libPath);
        InputStream inputStream;
        FileOutputStream outputStream = null;
        try {
            if (libFile.exists()) {
                // Any existing file at the target path is removed before copying, and the result
                // of the delete is not checked.
                libFile.delete();
            }
            // The leading slash makes the lookup relative to the classpath root rather than to
            // this class's package.
            inputStream = NativeLoader.class.getResourceAsStream("/" + filename);
            // No bundled library to extract.
            if (inputStream == null) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
        try {
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[4096];
            int read;
            outputStream = new FileOutputStream(libPath);
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            // Both streams are closed before chmod and loading, so the file is complete on disk
            // when it is loaded.
            outputStream.close();
            inputStream.close();

            if (!PlatformDetector.OS.isWindows()) {
                try {
                    // A chmod failure is ignored, and any resulting load problem is reported by
                    // tryLoad instead.
                    Runtime.getRuntime().exec(new String[]{"chmod", "755", libPath}).waitFor();
                } catch (Throwable ignored) {
                }
            }

            return tryLoad(libPath, errors);
        } catch (Throwable e) {
            // Extraction failed: close the streams and remove the partial file.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            // inputStream cannot be null here, because the first block returns when the lookup
            // yields null or throws.
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            if (libFile.exists()) {
                libFile.delete();
            }
            return false;
        }
    }

    public static boolean tryLoadLocal(final boolean appendArchitecture, final StringBuffer errors) {
        String arch = getPlatformDirName(appendArchitecture);
        String filename = getLibraryFileName(appendArchitecture);
        // This path contains the file separator, so tryLoad hands it to System.load as an absolute
        // file.
        String path = System.getProperty("user.dir") + "" + fileSeparator + "jni" + fileSeparator + filename;

        if (tryLoad(filename, errors)) {
            return true;
        }

        if (tryLoad(arch, errors)) {
            return true;
        }
        File file = new File(path);
        if (file.exists()) {
            if (tryLoad(path, errors)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A path that contains the file separator is loaded as a file with System.load, and anything
     * else is treated as a library name for System.loadLibrary. Only UnsatisfiedLinkError is
     * caught, so other errors propagate. Each caught message becomes a tab-indented line, and a
     * line separator is added before the first entry so the list starts on its own line after the
     * prefix in load.
     */
    public static boolean tryLoad(final String path, final StringBuffer errors) {
        try {
            if (path.indexOf(fileSeparator) != -1) {
                System.load(path);
            } else {
                System.loadLibrary(path);
            }
            return true;
        } catch (UnsatisfiedLinkError e) {
            if (errors.length() == 0)
                errors.append(lineSeparator);
            errors.append('\t');
            errors.append(e.getMessage());
            errors.append(lineSeparator);
        }
        return false;
    }

    /**
     * When jniTemp is null, extraction uses the system temporary directory.
     */
    public static void load(String jniTemp) {
        if (PlatformDetector.OS.isAndroid()) {
            // Android skips the search and error collection, so a failure here throws directly
            // from loadLibrary.
            System.loadLibrary("v8");
            return;
        }
        StringBuffer errors = new StringBuffer();
        if (tryLoadLocal(true, errors)) {
            return;
        }
        if (tryLoadLocal(false, errors)) {
            return;
        }
        if (jniTemp == null) {
            jniTemp = System.getProperty("java.io.tmpdir");
        }
        if (extractLibrary(jniTemp, true, errors)) {
            return;
        }
        if (!extractLibrary(jniTemp, false, errors)) {
            // Reached only after all four attempts fail. The message lists every reason that
            // tryLoad collected.
            throw new UnsatisfiedLinkError("Could not load J2V8 library. Reasons: " + errors.toString());
        }
    }
}
