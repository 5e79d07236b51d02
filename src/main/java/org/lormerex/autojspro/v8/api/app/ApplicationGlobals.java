/*
 * Exposes app-level helpers to scripts: a toast shown on the UI thread and the current top
 * activity.
 */
package org.lormerex.autojspro.v8.api.app;

import android.app.Activity;

import androidx.annotation.Keep;

import kotlin.Unit;

import com.pridavo.lormerex.LormeRex;

import contextutil.AppHolder;

import kotlin.jvm.functions.Function0;

import org.lormerex.autojspro.v8.PlutoJS;

import widget.ToastHolderKt;

import widget.ToastHolder;

@Keep
public final class ApplicationGlobals  {
    private final PlutoJS plutoJS;

    public ApplicationGlobals(PlutoJS plutoJS) {
        this.plutoJS = plutoJS;
    }

    public void toast(String message, int duration){
        // The toast is built and shown inside the UI-thread block, because toasts need a looper
        // thread and the caller runs on the script's thread.
        AppHolder.Companion.runOnUiThread(new Function0<Unit>(){
            @Override
            public Unit invoke() {
                // duration is passed to makeToast as given.
                final ToastHolder toast = ToastHolderKt.makeToast(AppHolder.Companion.getContext(), message, duration);
                toast.toast.show();
                return Unit.INSTANCE;
            }
        });
    }

    public Activity topActivity(){
        // Reads the top activity from the app utilities.
        return LormeRex.getInstance().getAppUtils().getTopActivity();
    }

}
