// A Rhino script emits events through EngineWrapper: to this running V8 script (as JSON), to a
// listening Rhino engine (the objects as they are) and to an engine of another type (throws).
// Arguments: a label and two numbers (default "p" 3 4), sent in the event's object.
const path = require('path');
const EngineWrapper = $java.use('com.pridavo.lormerex.runtime.api.EngineWrapper');
const FileSource = $java.use('com.pridavo.lormerex.script.JavaScriptFileSource');
const registry = $java.use('execution.ExecutionManager').getInstance().getEngineRegistry();
const [label, x, y] = Array.from(argv).concat(['p', '3', '4'].slice(argv.length));

const received = new Promise(resolve => events.once('point', point => {
    console.log(`V8 received point ${point.label}: (${point.x}, ${point.y}), x + y = ${point.x + point.y}, tags ${point.tags.join('/')}`);
    resolve();
}));
function rhino(file) {
    const engine = registry.createEngine('rhino');
    engine.init();
    return { engine, run: () => $java.dispatch(engine, 'io').execute(new FileSource(path.join(__dirname, 'rhino', file))) };
}
(async () => {
    const listener = rhino('listener.js');
    const listening = listener.run();
    const emitter = rhino('emitter.js');
    const me = __builtIns.engineService.myEngine();
    emitter.engine.put('args', [label, Number(x), Number(y)]);
    emitter.engine.put('v8', new EngineWrapper(emitter.engine, me));
    emitter.engine.put('rhino', new EngineWrapper(emitter.engine, listener.engine));
    // an EngineWrapper is a ScriptEngine but no JavaScriptEngine
    emitter.engine.put('other', new EngineWrapper(emitter.engine, new EngineWrapper(emitter.engine, me)));
    await emitter.run();
    await Promise.all([listening, received]);
    emitter.engine.destroy();
    listener.engine.destroy();
})().catch(e => console.error(e.message));
