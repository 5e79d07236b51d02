// Bootstrap of every script (run by NodeStartCallback before the main module).
// Called with the built-in objects (a Java object through the bridge), print(level, text),
// which writes to the engine's console, and the Java bridge (renrenor.js's object). It sets the globals that scripts and built-in modules use:
//   events      an EventEmitter; engine events (emitJson, Broadcast) are emitted on it
//   $java       the Java bridge: $java.use(className), $java.call(...), ...
//   __builtIns  V8LormeRexGlobal.BuiltInObjects (ui, engineService, applicationGlobals, ...)
// and returns the host { events, builtIns, emit }; the runtime calls emit with (eventName,
// ...parsed JSON arguments).
(function (builtIns, print, java) {
    'use strict';
    const EventEmitter = require('events');
    const util = require('util');
    const levels = { log: 'log', debug: 'log', info: 'info', warn: 'warn', error: 'error' };
    for (const name of Object.keys(levels)) {
        console[name] = function (...args) {
            print(levels[name], util.format(...args));
        };
    }
    console.trace = function (...args) {
        const stack = new Error().stack.split('\n').slice(2).join('\n');
        print('error', 'Trace: ' + util.format(...args) + '\n' + stack);
    };
    const events = new EventEmitter();
    const host = {
        events,
        builtIns,
        emit(eventName, ...args) {
            return events.emit(eventName, ...args);
        },
    };
    const define = (name, value) => Object.defineProperty(globalThis, name, { value, writable: true, configurable: true });
    define('$java', java);
    define('events', events);
    define('__builtIns', builtIns);
    return host;
})
