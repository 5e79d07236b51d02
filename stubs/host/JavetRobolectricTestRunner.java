/*
 * Part of the stand-in for the Android host: Robolectric plays Android here. This runner keeps
 * Javet (and OpenCV's core) out of Robolectric's per-configuration sandbox class loader, so their
 * native libraries are loaded once, by the app class loader, and shared by all sandboxes.
 */
package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class JavetRobolectricTestRunner extends RobolectricTestRunner {
    public JavetRobolectricTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.caoccao.javet.")
                .doNotAcquirePackage("org.opencv.core.")
                .doNotAcquirePackage("org.opencv.imgproc.")
                .doNotAcquirePackage("nu.pattern.")
                // The sandbox cache key ignores packages but not classes: one class keeps these
                // sandboxes apart from those of a plain RobolectricTestRunner.
                .doNotAcquireClass("com.caoccao.javet.interop.V8Host")
                .build();
    }
}
