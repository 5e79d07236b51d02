// Run by examples/rhino_emit.js on the Rhino engine: v8, rhino and other are EngineWrappers.
var point = { label: String(args[0]), x: args[1], y: args[2], tags: ['from', 'rhino'] };
v8.emit('point', point);
rhino.emit('point', point);
try {
    other.emit('point', point);
} catch (e) {
    console.log('emit to another engine type: ' + e.javaException);
}
