// Starts a second script through __builtIns.engineService: examples/sum.js with this script's
// arguments, waits for it to end and reports what the engine service saw.
const path = require('path');
const engineService = __builtIns.engineService;
const Task = $java.use('com.pridavo.lormerex.execution.ScriptExecutionTask');
const FileSource = $java.use('com.pridavo.lormerex.script.JavaScriptFileSource');
const config = engineService.newExecutionConfig();
config.setArgument('argv', argv);
console.log(`engines running: ${engineService.getRunningEngines().size()} (this one: ${engineService.myEngine().getId()})`);
const execution = engineService.execute(new Task(new FileSource(path.join(__dirname, 'sum.js')), config));
const ended = execution.join(30000);
console.log(`second script ended: ${ended}, error: ${execution.getError()}, printed: ${execution.getEngine().getConsole().getLog().get(0)}`);
const thread = () => $java.use('java.lang.Thread').currentThread().getName();
const scriptThread = thread();
engineService.handler().post($java.anyThread(() => console.log(`handler task on this script's thread: ${thread() === scriptThread}`)));
engineService.executor().execute($java.anyThread(() => console.log(`executor task on this script's thread: ${thread() === scriptThread}`)));
