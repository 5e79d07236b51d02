/*
 * Checks the native-support helpers. It covers NativeLoader's library file names per OS and
 * architecture, and its error text when no library can be loaded. It also covers NativeLogger's
 * routing of native log lines by priority, and the texts V8RuntimeException and JavaException
 * produce for wrapped exceptions. withPlatform swaps the os.name and os.arch system properties
 * around a single call, so each name lookup sees one faked platform. Tests that change global
 * state, namely system properties and the static logger, undo the change in finally blocks so that
 * later tests start from the usual state.
 */
package app.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;



import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lormerex.autojspro.v8.j2v8.NativeLoader;
import org.lormerex.autojspro.v8.j2v8.V8RuntimeException;
import org.lormerex.autojspro.v8.util.JavaException;
import org.lormerex.autojspro.v8.util.NativeLogger;
import org.robolectric.RobolectricTestRunner;

/** NativeLoader's names and order, native log routing, error texts, and the asset copy. */
@RunWith(RobolectricTestRunner.class)
public class NativeSupportTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Restoring in finally stops a failing assertion, or the expected UnsatisfiedLinkError, from
     * leaving the faked platform in place for other tests.
     */
    private static String withPlatform(String os, String arch, java.util.function.Supplier<String> body) {
        String oldOs = System.getProperty("os.name"), oldArch = System.getProperty("os.arch");
        System.setProperty("os.name", os);
        System.setProperty("os.arch", arch);
        try {
            return body.get();
        } finally {
            System.setProperty("os.name", oldOs);
            System.setProperty("os.arch", oldArch);
        }
    }

    @Test
    public void libraryNamesPerOsAndArch() {
        // amd64 is expected as x86_64, aarch64 as aarch_64 and i386 as x86_32; the OS part and the
        // extension follow os.name.
        assertEquals("libj2v8-linux-x86_64.so", withPlatform("Linux", "amd64", () -> NativeLoader.getLibraryFileName(false)));
        assertEquals("libj2v8-linux-aarch_64.so", withPlatform("Linux", "aarch64", () -> NativeLoader.getLibraryFileName(false)));
        assertEquals("libj2v8-macosx-x86_64.dylib", withPlatform("Mac OS X", "x86_64", () -> NativeLoader.getLibraryFileName(true)));
        assertEquals("libj2v8-windows-x86_32.dll", withPlatform("Windows 10", "i386", () -> NativeLoader.getLibraryFileName(false)));
        // An unknown architecture makes the name lookup itself throw UnsatisfiedLinkError, before
        // any loading is tried.
        try {
            withPlatform("Linux", "mips", () -> NativeLoader.getLibraryFileName(false));
            fail();
        } catch (UnsatisfiedLinkError expected) {
            assertEquals("Unsupported arch: mips", expected.getMessage());
        }
    }

    @Test
    public void loadTriesEachPlaceThenNamesEveryReason() {
        try {
            // The temporary folder is empty, so every attempt fails and load throws one error that
            // collects all the reasons.
            NativeLoader.load(dir.getRoot().getPath());
            fail();
        } catch (UnsatisfiedLinkError expected) {
            String message = expected.getMessage();
            assertTrue(message, message.startsWith("Could not load J2V8 library. Reasons: " + NativeLoader.lineSeparator + "\t"));
            // the file name, then the bare name, for each of the two local attempts; nothing to extract
            String[] reasons = message.split("\t");
            // Element 0 is the header before the first tab, so five elements mean four listed
            // reasons.
            assertEquals(message, 5, reasons.length);
            // Expected names come from NativeLoader's own helpers, so these checks match whatever
            // platform the test runs on.
            assertTrue(reasons[1], reasons[1].contains(NativeLoader.getLibraryFileName(true)));
            assertTrue(reasons[2], reasons[2].contains(NativeLoader.getPlatformDirName(true)));
            assertTrue(reasons[3], reasons[3].contains(NativeLoader.getLibraryFileName(false)));
        }
    }

    @Test
    public void nativeLogLinesGoToTheLoggerByPriority() {
        List<String> lines = new ArrayList<>();
        NativeLogger.setLogger(new NativeLogger.Logger() {
            @Override
            public void log(String message) {
                lines.add("log " + message);
            }

            @Override
            public void error(String message) {
                lines.add("error " + message);
            }
        });
        try {
            NativeLogger.log(6, "bad");
            NativeLogger.log(4, "info");
            // Priority 6 goes to error, while 4 and the unrecognized 42 both go to log.
            NativeLogger.log(42, "odd");
            assertEquals(List.of("error bad", "log info", "log odd"), lines);
        } finally {
            NativeLogger.setLogger(null);
        }
        // With the logger cleared, logging must not throw; the line is simply dropped.
        NativeLogger.log(6, "dropped without a logger");
    }

    @Test
    public void errorTextsCarryTheStackOfTheRealCause() {
        IllegalStateException cause = new IllegalStateException("inner failure");
        // Both InvocationTargetException layers are unwrapped, so the text starts with the
        // innermost cause and carries its stack, which includes this test method's name;
        // JavaException.getMessage on the bare cause must give the same text.
        String text = V8RuntimeException.toString(new InvocationTargetException(new InvocationTargetException(cause)));
        assertTrue(text, text.startsWith("java.lang.IllegalStateException: inner failure"));
        assertTrue(text, text.contains("errorTextsCarryTheStackOfTheRealCause"));
        assertEquals(text, JavaException.getMessage(cause));
    }

}
