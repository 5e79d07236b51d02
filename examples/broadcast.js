// Registers a BroadcastReceiver, sends it a broadcast carrying the arguments (default "hello"),
// and hands an intent with its id to a NotificationBroadcastReceiver callback.
const context = __builtIns.androidContext;
const Intent = $java.use('android.content.Intent');
const IntentFilter = $java.use('android.content.IntentFilter');
const Context = $java.use('android.content.Context');
const Thread = $java.use('java.lang.Thread');
const BroadcastReceiver = $java.use('org.lormerex.autojspro.v8.api.app.BroadcastReceiver');
const NotificationReceiver = $java.use('org.lormerex.autojspro.v8.api.app.NotificationBroadcastReceiver');
const scriptThread = Thread.currentThread().getName();
const message = Array.from(argv).join(' ') || 'hello';
let pending = 2;
const alive = setInterval(() => {}, 1000);      // until both have been received
const done = () => --pending === 0 && clearInterval(alive);

const receiver = new BroadcastReceiver({
    onReceive(ctx, intent) {
        const words = intent.getStringExtra('message').split(' ');
        console.log(`received ${intent.getAction()}: "${words.join(' ')}" (${words.length} words)` +
            `, on the script's thread: ${Thread.currentThread().getName() === scriptThread}`);
        context.unregisterReceiver(receiver);
        done();
    }
});
context.registerReceiver(receiver, new IntentFilter('examples.BROADCAST'), Context.RECEIVER_NOT_EXPORTED);
context.sendBroadcast(new Intent('examples.BROADCAST').setPackage(context.getPackageName()).putExtra('message', message));

const id = NotificationReceiver.register({
    onReceive(ctx, intent) {
        console.log(`notification receiver called for its id: ${intent.getStringExtra('id') === id}`);
        NotificationReceiver.unregister(id);
        done();
    }
});
// as a notification action's PendingIntent delivers it
new NotificationReceiver().onReceive(context, new Intent().putExtra('id', id));
