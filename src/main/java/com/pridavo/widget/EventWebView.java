package com.pridavo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import promise.Promise;

/**
 * A WebView that carries events both ways: the page calls {@code $events.emit(name, json)} to
 * reach the listeners added with {@link #on}, and {@link #emit} dispatches a DOM CustomEvent whose
 * detail is the parsed JSON to the page's window. Subclasses decide how strings are quoted for
 * the page, which promise type {@link #eval} returns and where listener errors go.
 */
public abstract class EventWebView extends WebView {
    /** Name of the object the page sees. */
    public static final String JS_INTERFACE_NAME = "$events";

    public interface EventListener {
        /** Receives the page's arguments as the JSON text it passed. */
        void onEvent(String json);
    }

    private final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();

    public EventWebView(Context context) {
        super(context);
        init();
    }

    public EventWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public EventWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    public EventWebView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        init();
    }

    @SuppressWarnings("deprecation")
    public EventWebView(Context context, AttributeSet attributeSet, int defStyleAttr, boolean privateBrowsing) {
        super(context, attributeSet, defStyleAttr, privateBrowsing);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new PageInterface(), JS_INTERFACE_NAME);
    }

    /** Quotes str as a script string literal for the page; null stays null. */
    public abstract String escapeToStr(String str);

    /** A new pending promise that eval settles. */
    public abstract Promise newPromise();

    /** Receives errors thrown by listeners and failed evaluations. */
    public abstract void onError(Throwable error);

    public EventWebView on(String event, EventListener listener) {
        List<EventListener> list = listeners.get(event);
        if (list == null) {
            listeners.putIfAbsent(event, new CopyOnWriteArrayList<EventListener>());
            list = listeners.get(event);
        }
        list.add(listener);
        return this;
    }

    public EventWebView off(String event, EventListener listener) {
        List<EventListener> list = listeners.get(event);
        if (list != null) {
            list.remove(listener);
        }
        return this;
    }

    /** Dispatches a CustomEvent named event on the page's window; json becomes its detail. */
    public void emit(String event, String json) {
        String script = "window.dispatchEvent(new CustomEvent(" + escapeToStr(event)
                + ", {detail: JSON.parse(" + escapeToStr(json == null ? "null" : json) + ")}))";
        post(() -> evaluateJavascript(script, null));
    }

    /** Runs script in the page; the promise resolves with the JSON text of its result. */
    public Promise eval(String script) {
        Promise promise = newPromise();
        post(() -> {
            try {
                evaluateJavascript(script, promise::resolve);
            } catch (Throwable e) {
                onError(e);
                promise.reject(e);
            }
        });
        return promise;
    }

    private void dispatch(String event, String json) {
        List<EventListener> list = listeners.get(event);
        if (list == null) {
            return;
        }
        for (EventListener listener : list) {
            try {
                listener.onEvent(json);
            } catch (Throwable e) {
                onError(e);
            }
        }
    }

    public final class PageInterface {
        @JavascriptInterface
        public void emit(String event, String json) {
            dispatch(event, json);
        }
    }
}
