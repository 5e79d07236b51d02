/*
 * Robolectric tests for helpers that read the app context. They cover the process name, unwrapping
 * ContextWrapper chains down to an Activity, app-op checks, and turning file and content URIs into
 * file paths. Each test sets the shadowed framework state directly, then asserts what the helper
 * returns.
 */
package app.utility

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Process
import app.process.ProcessNames
import com.pridavo.pio.PFiles
import contextutil.getActivity
import contextutil.isOpAllowed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AndroidUtilitiesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun processNameIsTheApps() {
        assertEquals(app.packageName, ProcessNames.getProcessName(app))
    }

    @Test
    fun getActivityUnwrapsContextWrappers() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Two wrapper layers still reach the activity; a wrapper around the application has no
        // activity, so the result is null.
        assertSame(activity, ContextWrapper(ContextWrapper(activity)).getActivity())
        assertNull(ContextWrapper(app).getActivity())
    }

    @Test
    fun isOpAllowedByMode() {
        val ops = shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
        val op = AppOpsManager.OPSTR_GET_USAGE_STATS
        ops.setMode(op, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        assertTrue(app.isOpAllowed(op))
        ops.setMode(op, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        assertFalse(app.isOpAllowed(op))
        // MODE_DEFAULT alone counts as not allowed; granting PACKAGE_USAGE_STATS below makes the
        // same op allowed, so the default mode falls back to the permission.
        ops.setMode(op, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        assertFalse(app.isOpAllowed(op))
        shadowOf(app).grantPermissions(android.Manifest.permission.PACKAGE_USAGE_STATS)
        assertTrue(app.isOpAllowed(op))
    }

    @Test
    fun filePathFromUri() {
        val readable = File.createTempFile("pfiles", ".js")
        try {
            // A file URI gives its path even though no such file exists. A content URI gives the
            // path after the authority, with or without an external_files segment, when that path
            // is the real temp file. A content URI pointing at a missing file gives null.
            assertEquals("/not/there.js", PFiles.getFilePathFromUri(Uri.parse("file:///not/there.js")))
            assertEquals(readable.path,
                PFiles.getFilePathFromUri(Uri.parse("content://provider/external_files" + readable.path)))
            assertEquals(readable.path, PFiles.getFilePathFromUri(Uri.parse("content://provider" + readable.path)))
            assertNull(PFiles.getFilePathFromUri(Uri.parse("content://provider/external_files/not/there.js")))
        } finally {
            readable.delete()
        }
    }
}
