/*
 * Hosts a screen whose Android callbacks are handled by a JavaScript delegate object that lives in
 * a PlutoJS runtime. ActivityLauncher starts the activity with an id in its intent. onCreate reads
 * that id and takes the runtime from PlutoJS.current, and run asks the script's ui module to build
 * the delegate for that id. After that, most overridden callbacks go through doDelegateMethod,
 * which calls the delegate's "__"-prefixed function when one exists and otherwise runs the
 * superclass version. The public super_ methods run superclass behaviour on request and record its
 * outcome in superResult, so a script failure after such a call does not repeat that work.
 */
package org.lormerex.autojspro.v8.api.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DirectAction;
import android.app.Fragment;
import android.app.PictureInPictureUiState;
import android.app.TaskStackBuilder;
import android.app.assist.AssistContent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.pridavo.lormerex.LormeRex;
import com.pridavo.lormerex.engine.ScriptEngineManager;
import com.pridavo.lormerex.execution.ScriptExecutionTask;


import app.renrenor.JavaBridge;

import java.util.function.Consumer;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;

import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.DeadRuntimeException;
import org.lormerex.autojspro.v8.j2v8.Releasable;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;


import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;


/**
 * MissingSuperCall is suppressed because the overrides reach their superclass method only inside a
 * fallback or through a super_ method, not by a direct call in their own body. Keep stops code
 * shrinking from removing or renaming the class.
 */
@SuppressLint({"MissingSuperCall"})
@TargetApi(21)
@Keep
public final class V8ScriptExecuteActivity extends AppCompatActivity {
    // Intent extra and saved-state key holding the activity id.
    private static final String KEY_ACTIVITY_ID = "lormerex.ACTIVITY_ID";
    // Id that ActivityLauncher always puts in the launch intent. onCreate passes it through run to
    // __newActivity like any other id.
    private static final String MAIN_ACTIVITY_ID = "main";
    // Script object returned by __newActivity. Only run sets it, and only when that result is a
    // defined V8Object. While it is null, doDelegateMethod runs the superclass fallback of every
    // callback.
    private V8Object delegate;
    // Runtime that holds the delegate, set at the start of run. It stays null when onCreate stops
    // before run, for a missing id or a missing PlutoJS.current, and all callbacks then fall back.
    private PlutoJS plutoJs;
    // Outcome of the last super_ call. doDelegateMethod clears it just before entering the script,
    // so a non-null value after a failure means the superclass work for that callback already ran.
    // Wrapping the value in Result lets a super method that returned null still count as having
    // run.
    private Result<? extends Object> superResult;
    private View view;

    // Fallback passed with each callback. It receives its own copy of the callback's argument
    // array and returns the superclass result, or Unit.INSTANCE for void callbacks, so every path
    // yields an Object that the caller casts.
    @Keep
    public interface Function<R> {
        R call(Object... args);
    }

    /**
     * Calls the script delegate's "__" + name method if it has one, else runs the given fallback.
     */
    private final <R> R doDelegateMethod(Function<R> function, String name, Object... args) {
        // Holds either the unwrapped script result or, after a failure, the recorded super result
        // or the fallback result. The unchecked cast at the end turns it into R.
        Object invoke;
        // The fields are read once into locals, so each check and each later use in this call sees
        // the same objects.
        PlutoJS plutoJs = this.plutoJs;
        if (plutoJs == null) {
            // Each fallback call gets Arrays.copyOf of the arguments: a new array with the same
            // elements and the same length.
            return function.call(Arrays.copyOf(args, args.length));
        }
        // A released runtime can no longer run script code, so the callback takes the superclass
        // path, just as it does before run has set plutoJs.
        if (plutoJs.runtime.isReleased()) {
            return function.call(Arrays.copyOf(args, args.length));
        }
        // A null delegate means run did not get an object back from the script, or was never
        // reached.
        V8Object delegate = this.delegate;
        if (delegate == null) {
            return function.call(Arrays.copyOf(args, args.length));
        }
        // The handler is read as a property named "__" plus the given key. For onResume it is
        // "__onResume". Some overloads pass a snake_case key instead of their method name, so
        // their handler names differ.
        Object method = delegate.get("__" + name);
        if (!(method instanceof V8Function)) {
            // A value that is defined but is not a function, a number for example, is closed here
            // because it is not used any further. An absent property that is not Releasable is
            // simply skipped, and the fallback runs.
            if (method instanceof Releasable) {
                ((Releasable) method).close();
            }
            return function.call(Arrays.copyOf(args, args.length));
        }
        // Cleared before the call, so only a super_ method that runs during this call can set it.
        // A record left by an earlier callback would otherwise make the catch below return that
        // callback's value and skip this one's superclass work.
        this.superResult = null;
        try {
            // The converter of the runtime turns the Java arguments into a V8 array and turns the
            // script's return value back into a Java object. Both steps sit inside the try, so a
            // conversion error takes the failure path.
            JavaBridge javaBridge = plutoJs.runtime.converter;
            V8Function methodDelegate = (V8Function) method;
            Object delegateRes;
            // A null args array invokes the function with no V8 argument array. Otherwise the Java
            // values are converted, and the temporary array is released once the call returns or
            // throws.
            if (args == null) {
                delegateRes = methodDelegate.call(delegate, null);
            } else {
                V8Array v8Array = javaBridge.toV8Array(args);
                try {
                    delegateRes = methodDelegate.call(delegate, v8Array);
                } finally {
                    v8Array.release();
                }
            }
            // The return value is unwrapped before the release below, while its V8 handle is still
            // open. Void callbacks discard this value. Boolean callbacks cast it to Boolean, so
            // the handler must return a boolean there.
            invoke = javaBridge.unwrapValue(delegateRes);
            if (delegateRes instanceof Releasable) {
                ((Releasable) delegateRes).release();
            }
            // On success only, the PlutoJS that PlutoJS.current now holds, which need not be the
            // field's instance, has its pendingTask posted to its handler when both are set.
            // Posting queues the task on the handler's looper, so it runs after this callback
            // instead of inside it.
            PlutoJS current = PlutoJS.current.get();
            if (current != null) {
                Runnable pendingTask = current.pendingTask;
                if (pendingTask != null) {
                    Handler handler = current.handler;
                    if (handler != null) {
                        handler.post(pendingTask);
                    }
                }
            }
        } catch (Throwable e) {
            // DeadRuntimeException is not logged. Every other throwable is sent to the global
            // console, including one from the script, from argument conversion or from unwrapping.
            if (!(e instanceof DeadRuntimeException)) {
                LormeRex.getInstance().getGlobalConsole().error(e);
            }
            // Finishing does not end this callback. It still returns the value chosen below, so
            // callers that cast or unbox the result get a value.
            finish();
            // A recorded result means super already ran inside the script before the failure. Its
            // value is returned as it is. With no record, the fallback runs super now, so the
            // callback's superclass work is never skipped.
            Result<? extends Object> superResult = this.superResult;
            if (superResult == null) {
                invoke = function.call(Arrays.copyOf(args, args.length));
            } else {
                invoke = superResult.value;
            }
        }
        // The unchecked cast passes the value on as it is. A mismatch, for example a string from a
        // boolean handler, surfaces only at the caller's cast.
        return (R) invoke;
    }

    // The recorded outcome of a super_ method (kotlin.Result cannot be built from Java).
    private static final class Result<T> {
        final T value;

        Result(T value) {
            this.value = value;
        }
    }

    // Binds this activity to its script delegate. Only onCreate(Bundle) calls it, after it has
    // found both an id and a runtime.
    private final void run(PlutoJS plutoJs, String id) {
        this.plutoJs = plutoJs;
        // The activity is placed in the converter's reference table. The returned index goes into
        // the script source as a plain number, so the activity object itself never passes through
        // the source text.
        int index = plutoJs.runtime.converter.references.store(this);
        // Keep the id inside the single-quoted JavaScript string literal
        String escapedId = id.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        Object result;
        try {
            // With id main and an index of 7, the evaluated source is
            // global.require('ui').__newActivity('main', 7). An id such as it's becomes 'it\'s'
            // inside the literal.
            result = plutoJs.runtime.executeScript("global.require('ui').__newActivity('" + escapedId + "', " + index + ")");
        } catch (Throwable e) {
            // Errors from evaluation are logged and treated like a null result, so they take the
            // same finish path as an undefined return.
            LormeRex.getInstance().getGlobalConsole().error(e);
            result = null;
        }
        // Any non-object result, such as undefined or a thrown error, finishes the activity.
        // delegate then stays null and later callbacks use the superclass.
        if (!(result instanceof V8Object) || ((V8Object) result).isUndefined()) {
            finish();
        } else {
            this.delegate = (V8Object) result;
        }
    }

    // Each super_ method follows this pattern: it calls the superclass method and then records the
    // outcome, Unit.INSTANCE for void methods and the returned value otherwise. The record is
    // written only after super returns, so a super call that throws leaves superResult null and
    // the fallback still runs in doDelegateMethod's catch.
    public final void super_onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    // The null check runs before super. A null fragment throws with superResult unchanged, so
    // doDelegateMethod treats super as not run.
    public final void super_onAttachFragment(Fragment fragment) {
        Objects.requireNonNull(fragment, "fragment");
        super.onAttachFragment(fragment);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onAttachedToWindow() {
        super.onAttachedToWindow();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    // When the delegate defines __onBackPressed, the superclass back handling runs only through
    // this method, or through the fallback if the script throws before calling it.
    public final void super_onBackPressed() {
        super.onBackPressed();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onConfigurationChanged(Configuration newConfig) {
        Objects.requireNonNull(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onContentChanged() {
        super.onContentChanged();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    // The boolean is recorded boxed. After a later script failure, doDelegateMethod returns that
    // Boolean and onContextItemSelected unboxes it.
    public final boolean super_onContextItemSelected(MenuItem item) {
        Objects.requireNonNull(item, "item");
        boolean result = super.onContextItemSelected(item);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final void super_onContextMenuClosed(Menu menu) {
        Objects.requireNonNull(menu, "menu");
        super.onContextMenuClosed(menu);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    // Once a delegate with an __onCreate function exists, super.onCreate runs only through this
    // method, or through the fallback if the script throws first. A handler that returns normally
    // without calling it leaves super.onCreate unrun.
    public final void super_onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    // The description can be null. Result still records the call, so a failure returns null
    // instead of running super again.
    public final CharSequence super_onCreateDescription() {
        CharSequence description = super.onCreateDescription();
        this.superResult = new Result<>(description);
        return description;
    }

    // The dialog is recorded before the null check, so the record holds the value even when the
    // check then throws.
    public final Dialog super_onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        this.superResult = new Result<>(dialog);
        Objects.requireNonNull(dialog, "super.onCreateDialog(id)");
        return dialog;
    }

    // The menu is passed straight to super without a null check, unlike super_onCreatePanelMenu.
    public final boolean super_onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final boolean super_onCreatePanelMenu(int featureId, Menu menu) {
        Objects.requireNonNull(menu, "menu");
        boolean result = super.onCreatePanelMenu(featureId, menu);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final View super_onCreatePanelView(int featureId) {
        View panelView = super.onCreatePanelView(featureId);
        this.superResult = new Result<>(panelView);
        return panelView;
    }

    public final boolean super_onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        boolean result = super.onCreateThumbnail(outBitmap, canvas);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    // All three arguments are checked before super runs. A null one throws and leaves no record.
    public final View super_onCreateView(String name, Context context, AttributeSet attrs) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(attrs, "attrs");
        View createdView = super.onCreateView(name, context, attrs);
        this.superResult = new Result<>(createdView);
        return createdView;
    }

    public final void super_onDestroy() {
        super.onDestroy();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final boolean super_onGenericMotionEvent(MotionEvent event) {
        boolean result = super.onGenericMotionEvent(event);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final boolean super_onKeyDown(int keyCode, KeyEvent event) {
        boolean result = super.onKeyDown(keyCode, event);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final boolean super_onKeyLongPress(int keyCode, KeyEvent event) {
        boolean result = super.onKeyLongPress(keyCode, event);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final boolean super_onKeyShortcut(int keyCode, KeyEvent event) {
        boolean result = super.onKeyShortcut(keyCode, event);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final boolean super_onKeyUp(int keyCode, KeyEvent event) {
        boolean result = super.onKeyUp(keyCode, event);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    // Marked for API 24, matching the superclass method it calls.
    // super_onLocalVoiceInteractionStopped carries the same mark.
    @RequiresApi(24)
    public final void super_onLocalVoiceInteractionStarted() {
        super.onLocalVoiceInteractionStarted();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    @RequiresApi(24)
    public final void super_onLocalVoiceInteractionStopped() {
        super.onLocalVoiceInteractionStopped();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onLowMemory() {
        super.onLowMemory();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final boolean super_onMenuOpened(int featureId, Menu menu) {
        Objects.requireNonNull(menu, "menu");
        boolean result = super.onMenuOpened(featureId, menu);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final boolean super_onNavigateUp() {
        boolean result = super.onNavigateUp();
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final boolean super_onNavigateUpFromChild(Activity child) {
        boolean result = super.onNavigateUpFromChild(child);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final void super_onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final boolean super_onOptionsItemSelected(MenuItem item) {
        Objects.requireNonNull(item, "item");
        boolean result = super.onOptionsItemSelected(item);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final void super_onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onPanelClosed(int featureId, Menu menu) {
        Objects.requireNonNull(menu, "menu");
        super.onPanelClosed(featureId, menu);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onPause() {
        super.onPause();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    // Marked for API 30, matching the superclass method. The boxed result is recorded for
    // onPictureInPictureRequested.
    @RequiresApi(30)
    public final boolean super_onPictureInPictureRequested() {
        boolean result = super.onPictureInPictureRequested();
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final void super_onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onPostResume() {
        super.onPostResume();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final boolean super_onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final boolean super_onPreparePanel(int featureId, View view, Menu menu) {
        Objects.requireNonNull(menu, "menu");
        boolean result = super.onPreparePanel(featureId, view, menu);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    // Marked for API 23. The assist content is filled by super in place, and only Unit is
    // recorded.
    @RequiresApi(23)
    public final void super_onProvideAssistContent(AssistContent outContent) {
        super.onProvideAssistContent(outContent);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onProvideAssistData(Bundle data) {
        super.onProvideAssistData(data);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    @RequiresApi(23)
    public final Uri super_onProvideReferrer() {
        Uri referrer = super.onProvideReferrer();
        this.superResult = new Result<>(referrer);
        return referrer;
    }

    public final void super_onRestart() {
        super.onRestart();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onResume() {
        super.onResume();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onResumeFragments() {
        super.onResumeFragments();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    // The retained object is recorded as returned. A script failure after this call hands that
    // same object back from onRetainCustomNonConfigurationInstance.
    public final Object super_onRetainCustomNonConfigurationInstance() {
        Object instance = super.onRetainCustomNonConfigurationInstance();
        this.superResult = new Result<>(instance);
        return instance;
    }

    // outState is checked before super writes into it, so a null Bundle throws with no record.
    @SuppressLint("MissingSuperCall")
    public final void super_onSaveInstanceState(Bundle outState) {
        Objects.requireNonNull(outState, "outState");
        super.onSaveInstanceState(outState);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final boolean super_onSearchRequested() {
        boolean result = super.onSearchRequested();
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final void super_onStart() {
        super.onStart();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onStateNotSaved() {
        super.onStateNotSaved();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onStop() {
        super.onStop();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    // The appcompat action mode must be non-null before super runs.
    // super_onSupportActionModeStarted below applies the same check.
    public final void super_onSupportActionModeFinished(androidx.appcompat.view.ActionMode mode) {
        Objects.requireNonNull(mode, "mode");
        super.onSupportActionModeFinished(mode);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onSupportActionModeStarted(androidx.appcompat.view.ActionMode mode) {
        Objects.requireNonNull(mode, "mode");
        super.onSupportActionModeStarted(mode);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onSupportContentChanged() {
        super.onSupportContentChanged();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final boolean super_onSupportNavigateUp() {
        boolean result = super.onSupportNavigateUp();
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final boolean super_onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final boolean super_onTrackballEvent(MotionEvent event) {
        boolean result = super.onTrackballEvent(event);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    public final void super_onTrimMemory(int level) {
        super.onTrimMemory(level);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onUserInteraction() {
        super.onUserInteraction();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onUserLeaveHint() {
        super.onUserLeaveHint();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onVisibleBehindCanceled() {
        super.onVisibleBehindCanceled();
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onWindowAttributesChanged(WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final void super_onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    public final ActionMode super_onWindowStartingActionMode(ActionMode.Callback callback) {
        ActionMode mode = super.onWindowStartingActionMode(callback);
        this.superResult = new Result<>(mode);
        return mode;
    }

    // The appcompat callback is checked for null first. The mode that super returns, which may be
    // null, is recorded and returned.
    public final androidx.appcompat.view.ActionMode super_onWindowStartingSupportActionMode(androidx.appcompat.view.ActionMode.Callback callback) {
        Objects.requireNonNull(callback, "callback");
        androidx.appcompat.view.ActionMode mode = super.onWindowStartingSupportActionMode(callback);
        this.superResult = new Result<>(mode);
        return mode;
    }

    // Overload for the androidx Fragment, next to the platform-Fragment form above. Both check the
    // fragment first and record Unit.
    public final void super_onAttachFragment(androidx.fragment.app.Fragment fragment) {
        Objects.requireNonNull(fragment, "fragment");
        super.onAttachFragment(fragment);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    // Two-argument form. Unlike super_onCreateDialog(int), it records and returns a null dialog
    // without any check.
    public final Dialog super_onCreateDialog(int id, Bundle args) {
        Dialog dialog = super.onCreateDialog(id, args);
        this.superResult = new Result<>(dialog);
        return dialog;
    }

    // Marked for API 23. This overload takes the SearchEvent, while super_onSearchRequested()
    // takes no arguments.
    @RequiresApi(23)
    public final boolean super_onSearchRequested(SearchEvent searchEvent) {
        boolean result = super.onSearchRequested(searchEvent);
        this.superResult = new Result<>(Boolean.valueOf(result));
        return result;
    }

    // Marked for API 23. It forwards the action mode type along with the callback.
    @RequiresApi(23)
    public final ActionMode super_onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        ActionMode mode = super.onWindowStartingActionMode(callback, type);
        this.superResult = new Result<>(mode);
        return mode;
    }

    // Every void override is built this way: a fallback that unpacks the arguments and calls
    // super, the key for the "__" lookup, and the arguments themselves. The fallback returns
    // Unit.INSTANCE, and the result of doDelegateMethod is ignored.
    public void onActionModeFinished(final ActionMode mode) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onActionModeFinished((ActionMode) args[0]);
                return Unit.INSTANCE;
            }
        }, "onActionModeFinished", mode);
    }

    public void onActionModeStarted(final ActionMode mode) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onActionModeStarted((ActionMode) args[0]);
                return Unit.INSTANCE;
            }
        }, "onActionModeStarted", mode);
    }

    // The int is boxed as an Integer for the script. The fallback reads it back with
    // Number.intValue.
    public void onActivityReenter(final int requestCode, final Intent intent) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onActivityReenter(((Number) args[0]).intValue(), (Intent) args[1]);
                return Unit.INSTANCE;
            }
        }, "onActivityReenter", Integer.valueOf(requestCode), intent);
    }

    // Both ints are boxed. The handler and the fallback receive requestCode, resultCode and data
    // in that order.
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onActivityResult(((Number) args[0]).intValue(), ((Number) args[1]).intValue(), (Intent) args[2]);
                return Unit.INSTANCE;
            }
        }, "onActivityResult", Integer.valueOf(requestCode), Integer.valueOf(resultCode), data);
    }

    // The boolean first is boxed with the other arguments and unboxed again in the fallback.
    public void onApplyThemeResource(final Resources.Theme theme, final int resid, final boolean first) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onApplyThemeResource((Resources.Theme) args[0], ((Number) args[1]).intValue(), ((Boolean) args[2]).booleanValue());
                return Unit.INSTANCE;
            }
        }, "onApplyThemeResource", theme, Integer.valueOf(resid), Boolean.valueOf(first));
    }

    // The null check runs before any script code, so a null fragment throws to the caller. This
    // overload and the androidx one both use the key onAttachFragment, so a single
    // __onAttachFragment handler receives both kinds of fragment.
    public void onAttachFragment(final Fragment fragment) {
        Objects.requireNonNull(fragment, "fragment");
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onAttachFragment((Fragment) args[0]);
                return Unit.INSTANCE;
            }
        }, "onAttachFragment", fragment);
    }

    public void onAttachFragment(final androidx.fragment.app.Fragment fragment) {
        Objects.requireNonNull(fragment, "fragment");
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onAttachFragment((androidx.fragment.app.Fragment) args[0]);
                return Unit.INSTANCE;
            }
        }, "onAttachFragment", fragment);
    }

    // Callbacks without arguments pass an empty array. The handler is then called with an empty V8
    // array rather than with no array.
    public void onAttachedToWindow() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onAttachedToWindow();
                return Unit.INSTANCE;
            }
        }, "onAttachedToWindow", new Object[0]);
    }

    // A defined __onBackPressed takes over back handling. The superclass default runs only if the
    // script calls super_onBackPressed or throws before recording anything.
    public void onBackPressed() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onBackPressed();
                return Unit.INSTANCE;
            }
        }, "onBackPressed", new Object[0]);
    }

    // It forwards the child activity and its new title. The matching super_onChildTitleChanged
    // follows directly below.
    public void onChildTitleChanged(final Activity childActivity, final CharSequence title) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onChildTitleChanged((Activity) args[0], (CharSequence) args[1]);
                return Unit.INSTANCE;
            }
        }, "onChildTitleChanged", childActivity, title);
    }

    // It records Unit after the superclass call, like the other super_ methods.
    public final void super_onChildTitleChanged(Activity childActivity, CharSequence title) {
        super.onChildTitleChanged(childActivity, title);
        this.superResult = new Result<>(Unit.INSTANCE);
    }

    // newConfig is checked before dispatch, so the handler never sees null.
    public void onConfigurationChanged(final Configuration newConfig) {
        Objects.requireNonNull(newConfig, "newConfig");
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onConfigurationChanged((Configuration) args[0]);
                return Unit.INSTANCE;
            }
        }, "onConfigurationChanged", newConfig);
    }

    public void onContentChanged() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onContentChanged();
                return Unit.INSTANCE;
            }
        }, "onContentChanged", new Object[0]);
    }

    // The handler must return a boolean. A null or non-boolean value makes this cast or the
    // unboxing throw, and that happens outside doDelegateMethod's catch, so it reaches the
    // framework.
    public boolean onContextItemSelected(final MenuItem item) {
        Objects.requireNonNull(item, "item");
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onContextItemSelected((MenuItem) args[0]));
            }
        }, "onContextItemSelected", item)).booleanValue();
    }

    // menu is checked before dispatch.
    public void onContextMenuClosed(final Menu menu) {
        Objects.requireNonNull(menu, "menu");
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onContextMenuClosed((Menu) args[0]);
                return Unit.INSTANCE;
            }
        }, "onContextMenuClosed", menu);
    }

    // This overload does not read the activity id or call run. It only forwards, under the same
    // key as onCreate(Bundle), so __onCreate receives two arguments here and one there.
    public void onCreate(Bundle savedInstanceState, final PersistableBundle persistentState) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onCreate((Bundle) args[0], (PersistableBundle) args[1]);
                return Unit.INSTANCE;
            }
        }, "onCreate", savedInstanceState, persistentState);
    }

    // The activity id comes from the intent extra first. The saved state is read only when the
    // extra is missing.
    public void onCreate(Bundle savedInstanceState) {
        String activityId = getIntent().getStringExtra(KEY_ACTIVITY_ID);
        if (activityId == null && savedInstanceState != null) {
            activityId = savedInstanceState.getString(KEY_ACTIVITY_ID);
        }
        // With no id there is no screen to ask the script for. super.onCreate still runs, since
        // Android throws if an activity's onCreate skips it, and the activity then finishes.
        if (activityId == null) {
            StringBuilder sb = new StringBuilder("no activity id: intent = ");
            sb.append(getIntent());
            sb.append(", extras = ");
            sb.append(getIntent().getExtras());
            sb.append(", savedInstanceState = ");
            sb.append(savedInstanceState);
            LormeRex.getInstance().getGlobalConsole().error(sb.toString());
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        // The runtime is taken from PlutoJS.current at this moment. Without one, the activity runs
        // super.onCreate and finishes, leaving plutoJs and delegate null.
        PlutoJS current = PlutoJS.current.get();
        if (current == null) {
            LormeRex.getInstance().getGlobalConsole().error("no V9 engine running oin main thread");
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        // run must come before the onCreate dispatch because it sets plutoJs and delegate, which
        // doDelegateMethod reads. If run finished the activity, delegate is null and the dispatch
        // falls back to super.onCreate.
        run(current, activityId);
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onCreate((Bundle) args[0]);
                return Unit.INSTANCE;
            }
        }, "onCreate", savedInstanceState);
    }

    // The description may be null, whether it comes from the handler or from super. The cast
    // passes null through.
    public CharSequence onCreateDescription() {
        return (CharSequence) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return V8ScriptExecuteActivity.super.onCreateDescription();
            }
        }, "onCreateDescription", new Object[0]);
    }

    // The dialog, from the handler or from the fallback, must be non-null. A null value throws
    // here, outside doDelegateMethod.
    public Dialog onCreateDialog(int id) {
        Object dialog = doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return V8ScriptExecuteActivity.super.onCreateDialog(((Number) args[0]).intValue());
            }
        }, "onCreateDialog", Integer.valueOf(id));
        return (Dialog) Objects.requireNonNull(dialog, "onCreateDialog(id)");
    }

    // It shares the onCreateDialog key with the one-argument form, so the handler sees one or two
    // arguments. The inner parameter is named args2 because args already names the Bundle.
    public Dialog onCreateDialog(int id, Bundle args) {
        return (Dialog) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args2) {
                return V8ScriptExecuteActivity.super.onCreateDialog(((Number) args2[0]).intValue(), (Bundle) args2[1]);
            }
        }, "onCreateDialog", Integer.valueOf(id), args);
    }

    // It forwards the platform TaskStackBuilder. The appcompat form,
    // onCreateSupportNavigateUpTaskStack, is checked for null first.
    public void onCreateNavigateUpTaskStack(final TaskStackBuilder builder) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onCreateNavigateUpTaskStack((TaskStackBuilder) args[0]);
                return Unit.INSTANCE;
            }
        }, "onCreateNavigateUpTaskStack", builder);
    }

    // The boolean result follows the same rule as onContextItemSelected: the handler must return a
    // boolean.
    public boolean onCreateOptionsMenu(final Menu menu) {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onCreateOptionsMenu((Menu) args[0]));
            }
        }, "onCreateOptionsMenu", menu)).booleanValue();
    }

    // menu is checked first. featureId is boxed for the script and unboxed in the fallback.
    public boolean onCreatePanelMenu(final int featureId, final Menu menu) {
        Objects.requireNonNull(menu, "menu");
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onCreatePanelMenu(((Number) args[0]).intValue(), (Menu) args[1]));
            }
        }, "onCreatePanelMenu", Integer.valueOf(featureId), menu)).booleanValue();
    }

    // The panel view may be null. It is cast without a check.
    public View onCreatePanelView(int featureId) {
        return (View) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return V8ScriptExecuteActivity.super.onCreatePanelView(((Number) args[0]).intValue());
            }
        }, "onCreatePanelView", Integer.valueOf(featureId));
    }

    // The appcompat builder is checked for null before dispatch.
    public void onCreateSupportNavigateUpTaskStack(final androidx.core.app.TaskStackBuilder builder) {
        Objects.requireNonNull(builder, "builder");
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onCreateSupportNavigateUpTaskStack((androidx.core.app.TaskStackBuilder) args[0]);
                return Unit.INSTANCE;
            }
        }, "onCreateSupportNavigateUpTaskStack", builder);
    }

    // The bitmap and canvas go to the handler in that order. The result must unwrap to a Boolean.
    public boolean onCreateThumbnail(final Bitmap outBitmap, final Canvas canvas) {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onCreateThumbnail((Bitmap) args[0], (Canvas) args[1]));
            }
        }, "onCreateThumbnail", outBitmap, canvas)).booleanValue();
    }

    // parent may be null and is passed through unchecked, while the other three must be non-null.
    // This form and the three-argument form share the key onCreateView, so the handler tells them
    // apart by argument count.
    public View onCreateView(final View parent, final String name, final Context context, final AttributeSet attrs) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(attrs, "attrs");
        return (View) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return V8ScriptExecuteActivity.super.onCreateView((View) args[0], (String) args[1], (Context) args[2], (AttributeSet) args[3]);
            }
        }, "onCreateView", parent, name, context, attrs);
    }

    // The three-argument form. name, context and attrs are checked before dispatch.
    public View onCreateView(final String name, final Context context, final AttributeSet attrs) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(attrs, "attrs");
        return (View) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return V8ScriptExecuteActivity.super.onCreateView((String) args[0], (Context) args[1], (AttributeSet) args[2]);
            }
        }, "onCreateView", name, context, attrs);
    }

    // When __onDestroy is defined, the superclass teardown runs only if the handler calls
    // super_onDestroy or the script fails first.
    public void onDestroy() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onDestroy();
                return Unit.INSTANCE;
            }
        }, "onDestroy", new Object[0]);
    }

    // No arguments. It dispatches under the key onDetachedFromWindow.
    public void onDetachedFromWindow() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onDetachedFromWindow();
                return Unit.INSTANCE;
            }
        }, "onDetachedFromWindow", new Object[0]);
    }

    public void onEnterAnimationComplete() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onEnterAnimationComplete();
                return Unit.INSTANCE;
            }
        }, "onEnterAnimationComplete", new Object[0]);
    }

    // The MotionEvent goes to the script, and the handler must return a boolean.
    public boolean onGenericMotionEvent(final MotionEvent event) {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onGenericMotionEvent((MotionEvent) args[0]));
            }
        }, "onGenericMotionEvent", event)).booleanValue();
    }

    // The script receives the callback as passed. The fallback hands it to super as a raw
    // Consumer.
    public void onGetDirectActions(final CancellationSignal cancellationSignal, final Consumer<List<DirectAction>> callback) {
        // Both arguments are checked before dispatch.
        Objects.requireNonNull(cancellationSignal, "cancellationSignal");
        Objects.requireNonNull(callback, "callback");
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onGetDirectActions((CancellationSignal) args[0], (Consumer) args[1]);
                return Unit.INSTANCE;
            }
        }, "onGetDirectActions", cancellationSignal, callback);
    }

    // keyCode is boxed. The returned Boolean is what the framework receives for the key press.
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onKeyDown(((Number) args[0]).intValue(), (KeyEvent) args[1]));
            }
        }, "onKeyDown", Integer.valueOf(keyCode), event)).booleanValue();
    }

    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onKeyLongPress(((Number) args[0]).intValue(), (KeyEvent) args[1]));
            }
        }, "onKeyLongPress", Integer.valueOf(keyCode), event)).booleanValue();
    }

    // Both ints are boxed, and the fallback reads them back through Number in the same order.
    public boolean onKeyMultiple(final int keyCode, final int repeatCount, final KeyEvent event) {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onKeyMultiple(((Number) args[0]).intValue(), ((Number) args[1]).intValue(), (KeyEvent) args[2]));
            }
        }, "onKeyMultiple", Integer.valueOf(keyCode), Integer.valueOf(repeatCount), event)).booleanValue();
    }

    public boolean onKeyShortcut(final int keyCode, final KeyEvent event) {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onKeyShortcut(((Number) args[0]).intValue(), (KeyEvent) args[1]));
            }
        }, "onKeyShortcut", Integer.valueOf(keyCode), event)).booleanValue();
    }

    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onKeyUp(((Number) args[0]).intValue(), (KeyEvent) args[1]));
            }
        }, "onKeyUp", Integer.valueOf(keyCode), event)).booleanValue();
    }

    // No annotation here, unlike super_onLocalVoiceInteractionStarted. The fallback calls the same
    // superclass method.
    public void onLocalVoiceInteractionStarted() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onLocalVoiceInteractionStarted();
                return Unit.INSTANCE;
            }
        }, "onLocalVoiceInteractionStarted", new Object[0]);
    }

    public void onLocalVoiceInteractionStopped() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onLocalVoiceInteractionStopped();
                return Unit.INSTANCE;
            }
        }, "onLocalVoiceInteractionStopped", new Object[0]);
    }

    // No arguments. The handler is __onLowMemory.
    public void onLowMemory() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onLowMemory();
                return Unit.INSTANCE;
            }
        }, "onLowMemory", new Object[0]);
    }

    // menu is checked first. featureId is boxed.
    public boolean onMenuOpened(final int featureId, final Menu menu) {
        Objects.requireNonNull(menu, "menu");
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onMenuOpened(((Number) args[0]).intValue(), (Menu) args[1]));
            }
        }, "onMenuOpened", Integer.valueOf(featureId), menu)).booleanValue();
    }

    // The one-argument form is looked up under the key onMultiWindowModeChanged.
    public void onMultiWindowModeChanged(final boolean isInMultiWindowMode) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onMultiWindowModeChanged(((Boolean) args[0]).booleanValue());
                return Unit.INSTANCE;
            }
        }, "onMultiWindowModeChanged", Boolean.valueOf(isInMultiWindowMode));
    }

    // This form is looked up as __multi_window_mode_changed, not __onMultiWindowModeChanged, so it
    // does not share a handler with the one-argument form.
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onMultiWindowModeChanged(((Boolean) args[0]).booleanValue(), (Configuration) args[1]);
                return Unit.INSTANCE;
            }
        }, "multi_window_mode_changed", Boolean.valueOf(isInMultiWindowMode), newConfig);
    }

    public boolean onNavigateUp() {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onNavigateUp());
            }
        }, "onNavigateUp", new Object[0])).booleanValue();
    }

    public boolean onNavigateUpFromChild(final Activity child) {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onNavigateUpFromChild((Activity) args[0]));
            }
        }, "onNavigateUpFromChild", child)).booleanValue();
    }

    // The new intent goes to the handler. Only super, through super_onNewIntent or the fallback,
    // passes it on to the superclass.
    public void onNewIntent(final Intent intent) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onNewIntent((Intent) args[0]);
                return Unit.INSTANCE;
            }
        }, "onNewIntent", intent);
    }

    // item is checked first. The result must unwrap to a Boolean.
    public boolean onOptionsItemSelected(final MenuItem item) {
        Objects.requireNonNull(item, "item");
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onOptionsItemSelected((MenuItem) args[0]));
            }
        }, "onOptionsItemSelected", item)).booleanValue();
    }

    public void onOptionsMenuClosed(final Menu menu) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onOptionsMenuClosed((Menu) args[0]);
                return Unit.INSTANCE;
            }
        }, "onOptionsMenuClosed", menu);
    }

    // menu is checked first. featureId is boxed and unboxed like in the other panel callbacks.
    public void onPanelClosed(final int featureId, final Menu menu) {
        Objects.requireNonNull(menu, "menu");
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onPanelClosed(((Number) args[0]).intValue(), (Menu) args[1]);
                return Unit.INSTANCE;
            }
        }, "onPanelClosed", Integer.valueOf(featureId), menu);
    }

    // No arguments. When __onPause is defined, super.onPause runs only if the handler calls
    // super_onPause or fails first.
    public void onPause() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onPause();
                return Unit.INSTANCE;
            }
        }, "onPause", new Object[0]);
    }

    // This callback is not dispatched to the script. After the null checks it always calls super
    // directly, so no __onPerformDirectAction handler is consulted.
    public void onPerformDirectAction(final String actionId, final Bundle arguments, final CancellationSignal cancellationSignal, final Consumer<Bundle> resultListener) {
        Objects.requireNonNull(actionId, "actionId");
        Objects.requireNonNull(arguments, "arguments");
        Objects.requireNonNull(cancellationSignal, "cancellationSignal");
        Objects.requireNonNull(resultListener, "resultListener");
        super.onPerformDirectAction(actionId, arguments, cancellationSignal, resultListener);
    }

    // Both picture-in-picture overloads use the key picture_in_picture_mode_changed, so one
    // __picture_in_picture_mode_changed handler gets one or two arguments.
    public void onPictureInPictureModeChanged(final boolean isInPictureInPictureMode) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onPictureInPictureModeChanged(((Boolean) args[0]).booleanValue());
                return Unit.INSTANCE;
            }
        }, "picture_in_picture_mode_changed", Boolean.valueOf(isInPictureInPictureMode));
    }

    // The second argument, newConfig, is passed unchecked.
    public void onPictureInPictureModeChanged(final boolean isInPictureInPictureMode, final Configuration newConfig) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onPictureInPictureModeChanged(((Boolean) args[0]).booleanValue(), (Configuration) args[1]);
                return Unit.INSTANCE;
            }
        }, "picture_in_picture_mode_changed", Boolean.valueOf(isInPictureInPictureMode), newConfig);
    }

    // The handler must return a boolean. The fallback calls the API 30 superclass method.
    public boolean onPictureInPictureRequested() {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onPictureInPictureRequested());
            }
        }, "onPictureInPictureRequested", new Object[0])).booleanValue();
    }

    // Marked for API 31. pipState is checked before dispatch.
    @RequiresApi(31)
    public void onPictureInPictureUiStateChanged(final PictureInPictureUiState pipState) {
        Objects.requireNonNull(pipState, "pipState");
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onPictureInPictureUiStateChanged((PictureInPictureUiState) args[0]);
                return Unit.INSTANCE;
            }
        }, "onPictureInPictureUiStateChanged", pipState);
    }

    // It shares the onPostCreate key with the two-argument form below.
    public void onPostCreate(final Bundle savedInstanceState) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onPostCreate((Bundle) args[0]);
                return Unit.INSTANCE;
            }
        }, "onPostCreate", savedInstanceState);
    }

    // It passes the saved and persistent bundles, either of which may be null, with no check.
    public void onPostCreate(final Bundle savedInstanceState, final PersistableBundle persistentState) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onPostCreate((Bundle) args[0], (PersistableBundle) args[1]);
                return Unit.INSTANCE;
            }
        }, "onPostCreate", savedInstanceState, persistentState);
    }

    public void onPostResume() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onPostResume();
                return Unit.INSTANCE;
            }
        }, "onPostResume", new Object[0]);
    }

    // It shares the onPrepareDialog key with the three-argument form, so the handler sees two or
    // three arguments.
    public void onPrepareDialog(final int id, final Dialog dialog) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onPrepareDialog(((Number) args[0]).intValue(), (Dialog) args[1]);
                return Unit.INSTANCE;
            }
        }, "onPrepareDialog", Integer.valueOf(id), dialog);
    }

    // As in onCreateDialog(int, Bundle), the inner parameter is named args2 because args names the
    // Bundle.
    public void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args2) {
                V8ScriptExecuteActivity.super.onPrepareDialog(((Number) args2[0]).intValue(), (Dialog) args2[1], (Bundle) args2[2]);
                return Unit.INSTANCE;
            }
        }, "onPrepareDialog", Integer.valueOf(id), dialog, args);
    }

    public void onPrepareNavigateUpTaskStack(final TaskStackBuilder builder) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onPrepareNavigateUpTaskStack((TaskStackBuilder) args[0]);
                return Unit.INSTANCE;
            }
        }, "onPrepareNavigateUpTaskStack", builder);
    }

    // The menu is unchecked here, unlike in onPreparePanel.
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onPrepareOptionsMenu((Menu) args[0]));
            }
        }, "onPrepareOptionsMenu", menu)).booleanValue();
    }

    // view may be null. Only menu is checked.
    public boolean onPreparePanel(int featureId, View view, final Menu menu) {
        Objects.requireNonNull(menu, "menu");
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onPreparePanel(((Number) args[0]).intValue(), (View) args[1], (Menu) args[2]));
            }
        }, "onPreparePanel", Integer.valueOf(featureId), view, menu)).booleanValue();
    }

    // The assist content is filled in place. A handler that does not call
    // super_onProvideAssistContent leaves only what the script adds.
    public void onProvideAssistContent(final AssistContent outContent) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onProvideAssistContent((AssistContent) args[0]);
                return Unit.INSTANCE;
            }
        }, "onProvideAssistContent", outContent);
    }

    public void onProvideAssistData(final Bundle data) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onProvideAssistData((Bundle) args[0]);
                return Unit.INSTANCE;
            }
        }, "onProvideAssistData", data);
    }

    // The list is handed to the script as given. The fallback casts it back to a raw List and
    // unboxes deviceId.
    public void onProvideKeyboardShortcuts(final List<KeyboardShortcutGroup> data, final Menu menu, final int deviceId) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onProvideKeyboardShortcuts((List) args[0], (Menu) args[1], ((Number) args[2]).intValue());
                return Unit.INSTANCE;
            }
        }, "onProvideKeyboardShortcuts", data, menu, Integer.valueOf(deviceId));
    }

    // The referrer may be null, whether it comes from the handler or from super.
    public Uri onProvideReferrer() {
        return (Uri) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return V8ScriptExecuteActivity.super.onProvideReferrer();
            }
        }, "onProvideReferrer", new Object[0]);
    }

    // It is dispatched under request_permissions_result, so the handler is
    // __request_permissions_result. The String and int arrays are checked for null and handed to
    // the converter.
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        Objects.requireNonNull(permissions, "permissions");
        Objects.requireNonNull(grantResults, "grantResults");
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onRequestPermissionsResult(((Number) args[0]).intValue(), (String[]) args[1], (int[]) args[2]);
                return Unit.INSTANCE;
            }
        }, "request_permissions_result", Integer.valueOf(requestCode), permissions, grantResults);
    }

    public void onRestart() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onRestart();
                return Unit.INSTANCE;
            }
        }, "onRestart", new Object[0]);
    }

    // savedInstanceState is checked before dispatch. This form uses the key
    // onRestoreInstanceState.
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        Objects.requireNonNull(savedInstanceState, "savedInstanceState");
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onRestoreInstanceState((Bundle) args[0]);
                return Unit.INSTANCE;
            }
        }, "onRestoreInstanceState", savedInstanceState);
    }

    // It is looked up as restore_instance_state, separate from the key of the one-argument form,
    // and neither bundle is checked.
    public void onRestoreInstanceState(final Bundle savedInstanceState, final PersistableBundle persistentState) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onRestoreInstanceState((Bundle) args[0], (PersistableBundle) args[1]);
                return Unit.INSTANCE;
            }
        }, "restore_instance_state", savedInstanceState, persistentState);
    }

    // No arguments. The superclass onResume runs only through super_onResume or the fallback once
    // a handler exists.
    public void onResume() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onResume();
                return Unit.INSTANCE;
            }
        }, "onResume", new Object[0]);
    }

    public void onResumeFragments() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onResumeFragments();
                return Unit.INSTANCE;
            }
        }, "onResumeFragments", new Object[0]);
    }

    // Whatever the handler or super returns is passed on uncast, null included.
    public Object onRetainCustomNonConfigurationInstance() {
        return doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return V8ScriptExecuteActivity.super.onRetainCustomNonConfigurationInstance();
            }
        }, "onRetainCustomNonConfigurationInstance", new Object[0]);
    }

    // The handler receives the Bundle that the framework saves. It shares the onSaveInstanceState
    // key with the two-argument form.
    public void onSaveInstanceState(final Bundle outState) {
        Objects.requireNonNull(outState, "outState");
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onSaveInstanceState((Bundle) args[0]);
                return Unit.INSTANCE;
            }
        }, "onSaveInstanceState", outState);
    }

    // Both bundles are checked before dispatch.
    public void onSaveInstanceState(final Bundle outState, final PersistableBundle outPersistentState) {
        Objects.requireNonNull(outState, "outState");
        Objects.requireNonNull(outPersistentState, "outPersistentState");
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onSaveInstanceState((Bundle) args[0], (PersistableBundle) args[1]);
                return Unit.INSTANCE;
            }
        }, "onSaveInstanceState", outState, outPersistentState);
    }

    // It shares the onSearchRequested key with the SearchEvent form, so the handler sees zero or
    // one argument.
    public boolean onSearchRequested() {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onSearchRequested());
            }
        }, "onSearchRequested", new Object[0])).booleanValue();
    }

    // searchEvent is passed unchecked, and the result must unwrap to a Boolean.
    public boolean onSearchRequested(final SearchEvent searchEvent) {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onSearchRequested((SearchEvent) args[0]));
            }
        }, "onSearchRequested", searchEvent)).booleanValue();
    }

    // No arguments. The handler is __onStart.
    public void onStart() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onStart();
                return Unit.INSTANCE;
            }
        }, "onStart", new Object[0]);
    }

    public void onStateNotSaved() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onStateNotSaved();
                return Unit.INSTANCE;
            }
        }, "onStateNotSaved", new Object[0]);
    }

    public void onStop() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onStop();
                return Unit.INSTANCE;
            }
        }, "onStop", new Object[0]);
    }

    // The appcompat mode is checked for null before dispatch, as in onSupportActionModeStarted
    // below.
    public void onSupportActionModeFinished(final androidx.appcompat.view.ActionMode mode) {
        Objects.requireNonNull(mode, "mode");
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onSupportActionModeFinished((androidx.appcompat.view.ActionMode) args[0]);
                return Unit.INSTANCE;
            }
        }, "onSupportActionModeFinished", mode);
    }

    public void onSupportActionModeStarted(final androidx.appcompat.view.ActionMode mode) {
        Objects.requireNonNull(mode, "mode");
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onSupportActionModeStarted((androidx.appcompat.view.ActionMode) args[0]);
                return Unit.INSTANCE;
            }
        }, "onSupportActionModeStarted", mode);
    }

    public void onSupportContentChanged() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onSupportContentChanged();
                return Unit.INSTANCE;
            }
        }, "onSupportContentChanged", new Object[0]);
    }

    // The handler must return a boolean, as in the other navigate-up callbacks.
    public boolean onSupportNavigateUp() {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onSupportNavigateUp());
            }
        }, "onSupportNavigateUp", new Object[0])).booleanValue();
    }

    // The boolean is boxed for the script and unboxed in the fallback.
    public void onTopResumedActivityChanged(final boolean isTopResumedActivity) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onTopResumedActivityChanged(((Boolean) args[0]).booleanValue());
                return Unit.INSTANCE;
            }
        }, "onTopResumedActivityChanged", Boolean.valueOf(isTopResumedActivity));
    }

    // Touch events reach the script one by one, and each must get a boolean back.
    public boolean onTouchEvent(final MotionEvent event) {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onTouchEvent((MotionEvent) args[0]));
            }
        }, "onTouchEvent", event)).booleanValue();
    }

    public boolean onTrackballEvent(final MotionEvent event) {
        return ((Boolean) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return Boolean.valueOf(V8ScriptExecuteActivity.super.onTrackballEvent((MotionEvent) args[0]));
            }
        }, "onTrackballEvent", event)).booleanValue();
    }

    // The memory level is boxed as an Integer.
    public void onTrimMemory(final int level) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onTrimMemory(((Number) args[0]).intValue());
                return Unit.INSTANCE;
            }
        }, "onTrimMemory", Integer.valueOf(level));
    }

    public void onUserInteraction() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onUserInteraction();
                return Unit.INSTANCE;
            }
        }, "onUserInteraction", new Object[0]);
    }

    public void onUserLeaveHint() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onUserLeaveHint();
                return Unit.INSTANCE;
            }
        }, "onUserLeaveHint", new Object[0]);
    }

    public void onVisibleBehindCanceled() {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onVisibleBehindCanceled();
                return Unit.INSTANCE;
            }
        }, "onVisibleBehindCanceled", new Object[0]);
    }

    // params is passed unchecked.
    public void onWindowAttributesChanged(final WindowManager.LayoutParams params) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onWindowAttributesChanged((WindowManager.LayoutParams) args[0]);
                return Unit.INSTANCE;
            }
        }, "onWindowAttributesChanged", params);
    }

    // hasFocus is boxed, so the handler receives a boolean.
    public void onWindowFocusChanged(final boolean hasFocus) {
        doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                V8ScriptExecuteActivity.super.onWindowFocusChanged(((Boolean) args[0]).booleanValue());
                return Unit.INSTANCE;
            }
        }, "onWindowFocusChanged", Boolean.valueOf(hasFocus));
    }

    // It shares the onWindowStartingActionMode key with the two-argument form. The mode may be
    // null.
    public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback) {
        return (ActionMode) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return V8ScriptExecuteActivity.super.onWindowStartingActionMode((ActionMode.Callback) args[0]);
            }
        }, "onWindowStartingActionMode", callback);
    }

    // type is boxed as an Integer and read back through Number in the fallback.
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return (ActionMode) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return V8ScriptExecuteActivity.super.onWindowStartingActionMode((ActionMode.Callback) args[0], ((Number) args[1]).intValue());
            }
        }, "onWindowStartingActionMode", callback, Integer.valueOf(type));
    }

    // The appcompat callback is checked for null before dispatch.
    public androidx.appcompat.view.ActionMode onWindowStartingSupportActionMode(final androidx.appcompat.view.ActionMode.Callback callback) {
        Objects.requireNonNull(callback, "callback");
        return (androidx.appcompat.view.ActionMode) doDelegateMethod(new Function() {
            @Override
            public Object call(Object... args) {
                return V8ScriptExecuteActivity.super.onWindowStartingSupportActionMode((androidx.appcompat.view.ActionMode.Callback) args[0]);
            }
        }, "onWindowStartingSupportActionMode", callback);
    }

    // Adapters from the Kotlin function types to Function, keyed by name like the overrides above.
    // This form ignores the argument array.
    private final <R> R delegateMethod(final Function0<? extends R> function0, String name) {
        // Zero-argument form: the handler is called with an empty V8 array.
        return doDelegateMethod(new Function<R>() {
            @Override
            public R call(Object... args) {
                return function0.invoke();
            }
        }, name, new Object[0]);
    }

    // The single argument travels in slot 0 of the array, both to the handler and, on fallback, to
    // function1.
    private final <R, T1> R delegateMethod(final Function1<? super T1, ? extends R> function1, String name, T1 _arg1) {
        return doDelegateMethod(new Function<R>() {
            @Override
            public R call(Object... args) {
                return function1.invoke((T1) args[0]);
            }
        }, name, _arg1);
    }

    // Two arguments, in slots 0 and 1. The fallback reads the copy made by doDelegateMethod, which
    // holds the same values.
    private final <R, T1, T2> R delegateMethod(final Function2<? super T1, ? super T2, ? extends R> function2, String name, T1 _arg1, T2 _arg2) {
        return doDelegateMethod(new Function<R>() {
            @Override
            public R call(Object... args) {
                return function2.invoke((T1) args[0], (T2) args[1]);
            }
        }, name, _arg1, _arg2);
    }

    // Three arguments, passed in order.
    private final <R, T1, T2, T3> R delegateMethod(final Function3<? super T1, ? super T2, ? super T3, ? extends R> function3, String name, T1 _arg1, T2 _arg2, T3 _arg3) {
        return doDelegateMethod(new Function<R>() {
            @Override
            public R call(Object... args) {
                return function3.invoke((T1) args[0], (T2) args[1], (T3) args[2]);
            }
        }, name, _arg1, _arg2, _arg3);
    }

    // Four arguments, passed in order, the most that these adapters take.
    private final <R, T1, T2, T3, T4> R delegateMethod(final Function4<? super T1, ? super T2, ? super T3, ? super T4, ? extends R> function4, String name, T1 _arg1, T2 _arg2, T3 _arg3, T4 _arg4) {
        return doDelegateMethod(new Function<R>() {
            @Override
            public R call(Object... args) {
                return function4.invoke((T1) args[0], (T2) args[1], (T3) args[2], (T4) args[3]);
            }
        }, name, _arg1, _arg2, _arg3, _arg4);
    }

    // Launch side of a UI script. It is built with the main looper, and once started it sends the
    // intent that opens the host activity.
    public static final class ActivityLauncher extends v8engine.LooperScriptExecution {
        /**
         * Used to start the activity. Whether it is an Activity decides whether start adds
         * FLAG_ACTIVITY_NEW_TASK.
         */
        public final Context context;

        public ActivityLauncher(Context context, ScriptExecutionTask task, ScriptEngineManager engineManager) {
            super(engineManager, Looper.getMainLooper(), task);
            this.context = context;
        }

        @Override
        public void start() {
            // The inherited start runs first, so whatever it sets up is done before the activity
            // intent is sent.
            super.start();
            // A configured activity class replaces this class when one is set; null selects
            // V8ScriptExecuteActivity. The extra is always the main id, and the configured flags
            // are added to the intent.
            Class<?> uiScriptActivity = getTask().getConfig().getUiScriptActivity();
            Intent intent = new Intent(context, uiScriptActivity == null ? V8ScriptExecuteActivity.class : uiScriptActivity).putExtra(KEY_ACTIVITY_ID, MAIN_ACTIVITY_ID).addFlags(getTask().getConfig().getIntentFlags());
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity, such as an application or service context.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
