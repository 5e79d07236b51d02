// The JS half of the Java bridge. JavaBridge evaluates this once per runtime; the object it
// evaluates to is the bridge's scriptObject. Java registers its callbacks on it (getClassInfo,
// __callMethod, getField, setField, __createJavaObject, __makeReference, __anyThreadWrapper,
// __createValueHolder, __setArrayElement) and calls findClass(name) and _construct(name).
// Everything else on it is the surface scripts use (through the bootstrap, as $java).
(function () {
    'use strict';

    const bridge = {};
    const classes = new Map();              // Java class name -> JS class
    const promises = new WeakMap();         // V8Promise wrapper -> JS Promise
    const PROMISE_CLASS = 'org.lormerex.autojspro.v8.util.V8Promise';
    const DISPATCHERS = ['current', 'ui', 'ui-sync', 'io', 'compute'];

    function define(target, name, descriptor) {
        Object.defineProperty(target, name, Object.assign({ configurable: true, enumerable: false }, descriptor));
    }

    function checkDispatcher(label) {
        if (!DISPATCHERS.includes(label)) {
            throw new TypeError('unknown dispatcher "' + label + '", expected one of ' + DISPATCHERS.join(', '));
        }
        return label;
    }

    // Root of every wrapper: `x instanceof JavaObject` tells Java objects from JS values.
    function JavaObject() {
        throw new TypeError('JavaObject can not be constructed');
    }

    function isJavaObject(value) {
        return value instanceof JavaObject;
    }

    // A Java result as __callMethod and getField return it: {value, javaClass}; a non-null
    // javaClass means value is an id to attach to a new wrapper of that class.
    function fromJava(result) {
        if (result === null || typeof result !== 'object') return result;
        return result.javaClass == null ? result.value : reference(result.javaClass, result.value);
    }

    function reference(className, id) {
        const wrapper = Object.create(findClass(className).prototype);
        bridge.__makeReference(wrapper, id);
        return className === PROMISE_CLASS ? toPromise(wrapper) : wrapper;
    }

    function invoke(self, id, dispatcher, args) {
        return fromJava(bridge.__callMethod(self, id, checkDispatcher(dispatcher), args));
    }

    function construct(cls, args, dispatcher) {
        const name = findClass(cls).$javaClassName;
        const result = bridge.__createJavaObject(name, Array.from(args || []), checkDispatcher(dispatcher || 'current'));
        if (typeof result === 'number') return reference(name, result);
        // ui: a V8Promise that resolves with the id
        return toPromise(result).then(id => reference(name, id));
    }

    // A V8Promise wrapper as a JS Promise; the runtime is kept alive until it settles.
    function toPromise(javaPromise) {
        let promise = promises.get(javaPromise);
        if (promise === undefined) {
            promise = new Promise((resolve, reject) => {
                const keepAlive = typeof setInterval === 'function' ? setInterval(() => {}, 1 << 30) : null;
                const settle = () => keepAlive !== null && clearInterval(keepAlive);
                javaPromise.onResolve(value => { settle(); resolve(value); });
                javaPromise.onReject(error => { settle(); reject(toError(error)); });
            });
            promises.set(javaPromise, promise);
        }
        return promise;
    }

    // A Java Throwable as a JS Error whose message names the causes too.
    function toError(error) {
        if (!isJavaObject(error)) return error;
        let message = String(error);
        let cause = typeof error.getCause === 'function' ? error.getCause() : null;
        for (let depth = 0; cause != null && depth < 8; depth++) {
            message += '\nCaused by: ' + String(cause);
            cause = cause.getCause();
        }
        const result = new Error(message);
        result.javaException = error;
        return result;
    }

    // A V8EventSource's listeners (on, once, off, as events has them): the first one registers an
    // EventCallback whose onEvent(name, args), from any thread, emits on the script's thread.
    const sources = new WeakMap();          // event source wrapper -> EventEmitter
    function listeners(source) {
        let emitter = sources.get(source);
        if (emitter === undefined) {
            emitter = new (require('events'))();
            sources.set(source, emitter);
            source.addEventCallback(bridge.anyThread((name, args) => emitter.emit(name, ...Array.from(args))));
        }
        return emitter;
    }

    let reflectArray = null;
    function arrays() {
        return reflectArray || (reflectArray = findClass('java.lang.reflect.Array'));
    }

    function isIndex(key) {
        return typeof key === 'string' && /^(0|[1-9][0-9]*)$/.test(key);
    }

    // Java arrays: length, [i] reads and writes (through the prototype, so the wrapper itself
    // stays a plain object), iteration and toArray().
    function arrayPrototype(base) {
        define(base, 'length', { get() { return arrays().getLength(this); } });
        define(base, 'toArray', { value() { return Array.from(this); }, writable: true });
        define(base, Symbol.iterator, {
            value: function* () {
                const length = this.length;
                for (let i = 0; i < length; i++) yield arrays().get(this, i);
            }
        });
        return new Proxy(base, {
            get(target, key, receiver) {
                if (!isIndex(key)) return Reflect.get(target, key, receiver);
                const index = Number(key);
                return index < arrays().getLength(receiver) ? arrays().get(receiver, index) : undefined;
            },
            set(target, key, value, receiver) {
                if (!isIndex(key)) return Reflect.set(target, key, value, receiver);
                bridge.__setArrayElement(receiver, Number(key), value);
                return true;
            }
        });
    }

    function defineFields(target, fields, className, owner) {
        for (const field of fields) {
            const { name, id, mutable } = field;
            if (typeof target === 'function' && name === 'prototype') continue;
            define(target, name, {
                get() { return fromJava(bridge.getField(owner || this, id)); },
                set(value) {
                    if (!mutable) throw new TypeError('final field ' + className + '.' + name + ' can not be written');
                    bridge.setField(owner || this, id, value);
                }
            });
        }
    }

    function defineMethods(target, methods, owner, ids) {
        for (const { name, id } of methods) {
            if (typeof target === 'function' && name === 'prototype') continue;
            if (ids.get(name) === id && Object.prototype.hasOwnProperty.call(target, name)) continue;
            ids.set(name, id);
            // a field of the same name stays reachable as $name
            const field = Object.getOwnPropertyDescriptor(target, name);
            if (field && field.get) define(target, '$' + name, field);
            const method = { [name](...args) { return invoke(owner || this, id, 'current', args); } }[name];
            define(target, name, { value: method, writable: true });
        }
    }

    function buildClass(name, info) {
        const superclass = info.superclass != null ? classes.get(info.superclass) : undefined;
        const cls = function (...args) {
            if (!new.target) throw new TypeError('Java class ' + name + ' must be called with new');
            return construct(cls, args, 'current');
        };
        define(cls, 'name', { value: name.replace(/^.*[.$]/, '') });
        define(cls, '$javaClassName', { value: name });
        Object.setPrototypeOf(cls, superclass || JavaObject);
        const proto = Object.create(superclass ? superclass.prototype : JavaObject.prototype);
        define(proto, 'constructor', { value: cls, writable: true });
        cls.prototype = info.isArray ? arrayPrototype(proto) : proto;
        classes.set(name, cls);

        for (const inner of info.declaredClasses) {
            define(cls, inner.substring(inner.lastIndexOf('$') + 1), { get: () => findClass(inner) });
        }
        // one table of method ids by name (static and instance share ids), the superclass's first
        const ids = new Map(superclass ? superclass.$methodIds : []);
        define(cls, '$methodIds', { value: ids });
        defineFields(cls, info.staticFields, name, cls);
        defineFields(proto, info.fields, name, null);
        defineMethods(cls, info.staticMethods, cls, ids);
        defineMethods(proto, info.methods, null, ids);
        if (info.isEventSource) {
            for (const method of ['on', 'once', 'off']) {
                define(proto, method, {
                    value(event, listener) {
                        listeners(this)[method](event, listener);
                        return this;
                    },
                    writable: true
                });
            }
        }
        if (name === PROMISE_CLASS) {
            define(proto, 'then', { value(onResolve, onReject) { return toPromise(this).then(onResolve, onReject); } });
            define(proto, 'catch', { value(onReject) { return toPromise(this).catch(onReject); } });
        }
        return cls;
    }

    // The JS class of a Java class (a JS class is passed through). Superclasses come first, so
    // overloads inherited from them are known to the subclass's methods.
    function findClass(name) {
        if (typeof name === 'function' && name.$javaClassName !== undefined) return name;
        let cls = classes.get(name);
        if (cls !== undefined) return cls;
        let info = bridge.getClassInfo(String(name));
        if (info == null) throw new Error('Java class not found: ' + name);
        if (info.superclass != null && !classes.has(info.superclass)) {
            findClass(info.superclass);
            info = bridge.getClassInfo(String(name));
        }
        return classes.get(name) || buildClass(name, info);
    }

    function methodId(target, name) {
        const cls = typeof target === 'function' ? findClass(target) : target.constructor;
        const id = cls && cls.$methodIds && cls.$methodIds.get(name);
        if (id === undefined) throw new TypeError('no Java method ' + name + ' on ' + target);
        return id;
    }

    // Called by Java: registers the JS class (superclasses were registered before).
    bridge.findClass = findClass;
    // Called by Java: a new wrapper for a Java object of the class, tracked by Java afterwards.
    bridge._construct = className => Object.create(findClass(className).prototype);

    bridge.use = findClass;
    bridge.create = (cls, args, dispatcher) => construct(cls, args, dispatcher);
    bridge.call = (target, name, args, dispatcher) =>
        invoke(target, methodId(target, name), dispatcher || 'current', Array.from(args || []));
    // target's methods (static ones for a class) called through the dispatcher
    bridge.dispatch = (target, dispatcher) => {
        checkDispatcher(dispatcher);
        return new Proxy(target, {
            get(t, key) {
                const cls = typeof t === 'function' ? t : t.constructor;
                const id = typeof key === 'string' && cls.$methodIds ? cls.$methodIds.get(key) : undefined;
                if (id === undefined) return Reflect.get(t, key, t);
                return (...args) => invoke(t, id, dispatcher, args);
            }
        });
    };
    // A Java object for fn, usable wherever an interface is expected, from any thread; with
    // wait the Java caller blocks for fn's result, else the call is queued.
    bridge.anyThread = (fn, wait) => bridge.__anyThreadWrapper(fn, !!wait);
    bridge.valueHolder = value => bridge.__createValueHolder(value);
    bridge.reference = (cls, id) => reference(findClass(cls).$javaClassName, id);
    return bridge;
})()
