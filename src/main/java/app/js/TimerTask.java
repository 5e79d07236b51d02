/*
 * Starts or clears one placeholder interval in a V8 runtime, keeping its numeric id in the shared
 * HandleRegistry between runs.
 */
package app.js;

import android.util.Log;

import org.lormerex.autojspro.v8.j2v8.V8Value;

public final class TimerTask implements Runnable {
    public final PlutoV8Runtime.HandleRegistry timer;
    public final PlutoV8Runtime host;
    public final int kind;

    @Override
    public final void run() {
        // Kind 0 clears the interval; any other kind starts a long no-op interval.
        switch (this.kind) {
            case 0: {
                PlutoV8Runtime.HandleRegistry timer = this.timer;
                V8Value hostValue = this.host;
                Number timeoutId = timer.lastId;
                if (timeoutId != null) {
                    int intervalId = timeoutId.intValue();
                    ThreadLocal<PlutoV8Runtime> currentHost = PlutoV8Runtime.currentRuntime;
                    // The id is written into the script text, so an id of 7 runs clearInterval(7).
                    hostValue.v8.executeVoidScript("clearInterval(" + intervalId + ')');
                }

                // lastId is cleared even when no id was stored, so a later start never sees a
                // stale id.
                timer.lastId = null;
                break;
            }
            default: {
                PlutoV8Runtime.HandleRegistry it = this.timer;
                V8Value host1 = this.host;
                if (it.lastId != null) {
                    // A second start without a clear only logs; the earlier interval keeps running
                    // and its id is overwritten below.
                    Log.e("PlutoV8", "timeoutId not null: " + it.lastId);
                }

                ThreadLocal<PlutoV8Runtime> currentHost = PlutoV8Runtime.currentRuntime;
                // The callback is empty and the delay is 1 << 30 ms, 1073741824 ms or about 12.4
                // days; Symbol.toPrimitive turns the returned timer into its integer id for
                // executeIntegerScript.
                it.lastId = host1.v8.executeIntegerScript("(setInterval(() => { }, 1 << 30))[Symbol.toPrimitive]()");
            }
        }
    }

    public TimerTask(PlutoV8Runtime.HandleRegistry timer, PlutoV8Runtime host, int kind) {
        this.kind = kind;
        this.timer = timer;
        this.host = host;
    }
}
