package com.pridavo.lormerex.core.timing;

import com.pridavo.lormerex.runtime.api.Console;

import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.api.global.V8LormeRexGlobal;
import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;

import app.js.PlutoV8Runtime;
import v8engine.RenreNorScriptEngine;

/**
 * Called by startNodeJS. Before the main script: keeps process and require on the PlutoJS (which
 * releases them), makes the engine the runtime's message and error listener, attaches the engine
 * and runs the bootstrap (v8autojs.js) with the built-in objects, the engine's console and the
 * Java bridge, keeping the emitter it returns. After the main script has loaded: detaches.
 */
public final class NodeStartCallback implements V8.StartCallback {
    public final RenreNorScriptEngine engine;
    public final PlutoJS js;
    public final PlutoV8Runtime runtime;

    public NodeStartCallback(RenreNorScriptEngine engine, PlutoJS js, PlutoV8Runtime runtime) {
        this.engine = engine;
        this.js = js;
        this.runtime = runtime;
    }

    @Override
    public void onStart(V8Object process, V8Function require) {
        js.process = process;
        js.requireFunction = require;
        runtime.setMessageListener(engine);
        runtime.setErrorListener(engine);
        V8LormeRexGlobal global = js.lormeRexGlobal;
        global.setCurrentEngine(engine);
        engine.onAttach(js, runtime, process, require);
        V8Object bootstrap = runtime.executeObjectScript(V8LormeRexGlobal.Companion.getAssetScript(), "lormerex:internal/v8autojs", 0);
        V8Function print = new V8Function(runtime, this::print);
        V8Array args = new V8Array(runtime);
        Object builtIns = null;
        try {
            builtIns = runtime.converter.toV8Object(global.new BuiltInObjects(js));
            args.push(builtIns).push(print).push(runtime.converter.scriptObject);
            V8Object host = (V8Object) ((V8Function) bootstrap).call(runtime, args);
            global.setGlobalObject(host);
            global.setV8Function((V8Function) host.getObject("emit"));
        } finally {
            js.releaseResource(args);
            js.releaseResource(print);
            js.releaseResource(bootstrap);
            if (builtIns instanceof V8Object) {
                ((V8Object) builtIns).release();
            }
        }
    }

    @Override
    public void onLoaded(V8Object process, V8Function require) {
        engine.onDetach(js, runtime, process, require);
    }

    /** console.* of the script: (level, text) to the engine's console. */
    private Object print(V8Object receiver, V8Array parameters) {
        String text = parameters.getString(1);
        Console console = engine.getConsole();
        switch (parameters.getString(0)) {
            case "error":
                console.error(text);
                break;
            case "warn":
                console.warn(text);
                break;
            case "info":
                console.info(text);
                break;
            default:
                console.log(text);
        }
        return null;
    }
}
