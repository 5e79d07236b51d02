// The `ui` built-in module: a UI script (first line "ui";) defines here the delegate of its
// activity. V8ScriptExecuteActivity calls __newActivity(id, index) from its onCreate; the object
// returned is the delegate, whose "__" + callback methods (__onCreate, __onResume, ...) replace
// the activity's callbacks. Inside them `this.activity` is the activity (a Java object: call
// setContentView, findViewById, super_onCreate, finish, ... on it). A callback without a
// handler runs the AppCompatActivity implementation; a handler that wants it calls
// this.activity.super_<name>(...).
//
//   'ui';
//   const ui = require('ui');
//   ui.setMainActivity({
//       __onCreate(savedInstanceState) {
//           this.activity.super_onCreate(savedInstanceState);
//           this.activity.setContentView(someView);
//       },
//   });
//
// A definition is an object (each activity gets a delegate inheriting from it) or a class
// (constructed with the activity). It must be made while the script's first turn runs, before
// the activity is created. From the first definition until the last activity is destroyed the
// module keeps the script running (its event loop alive).
'use strict';

const ACTIVITY_CLASS = 'org.lormerex.autojspro.v8.api.ui.V8ScriptExecuteActivity';
const definitions = new Map();
let keepAlive = null;
let live = 0;

function defineActivity(id, definition) {
    if (typeof id !== 'string') {
        throw new TypeError('activity id must be a string: ' + id);
    }
    if (definition === null || (typeof definition !== 'object' && typeof definition !== 'function')) {
        throw new TypeError('activity definition must be an object or a class: ' + definition);
    }
    definitions.set(id, definition);
    if (keepAlive === null) {
        keepAlive = setInterval(() => {}, 1 << 30);
    }
}

function setMainActivity(definition) {
    defineActivity('main', definition);
}

function __newActivity(id, index) {
    const definition = definitions.get(id);
    if (definition === undefined) {
        console.error(`ui: no activity defined for id "${id}"`);
        return undefined;
    }
    const activity = javaObjectOf(index, ACTIVITY_CLASS);
    let delegate;
    if (typeof definition === 'function') {
        delegate = new definition(activity);
    } else {
        delegate = Object.create(definition);
    }
    Object.defineProperty(delegate, 'activity', { value: activity, enumerable: false });
    live++;
    // Count the activity out once it is destroyed, after the script's own handler.
    const onDestroy = delegate.__onDestroy;
    delegate.__onDestroy = function (...args) {
        try {
            if (typeof onDestroy === 'function') {
                return onDestroy.apply(this, args);
            }
            return activity.super_onDestroy();
        } finally {
            if (--live === 0 && keepAlive !== null) {
                clearInterval(keepAlive);
                keepAlive = null;
            }
        }
    };
    return delegate;
}

// The Java object registered under index in the bridge's reference table (the bootstrap exposes
// the bridge to scripts as $java).
function javaObjectOf(index, className) {
    const java = globalThis.$java;
    if (java === undefined || typeof java.reference !== 'function') {
        throw new Error('ui: the Java bridge ($java) is not available');
    }
    return java.reference(className, index);
}

module.exports = { defineActivity, setMainActivity, __newActivity };
