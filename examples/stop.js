// A long-running script stopped from another thread: the script counts in a timer without end;
// after the given milliseconds (default 500) an io thread calls the engine's forceStop, which
// ends the script through process.exit (exit code -9000).
const ms = Number(Array.from(argv)[0] || 500);
const Thread = $java.use('java.lang.Thread');
const engine = __builtIns.engineService.myEngine();
const started = Date.now();
let ticks = 0;
setInterval(() => ticks++, 10);
process.on('exit', code => console.log(`stopped from another thread after ${ticks} ticks (${Date.now() - started >= ms ? 'at least' : 'less than'} ${ms} ms), exit code ${code}`));
$java.call(Thread, 'sleep', [ms], 'io')
    .then(() => $java.call(engine, 'forceStop', [], 'io'));
