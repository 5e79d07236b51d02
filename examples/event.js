// An event received with its data: the script listens on `events`, then sends itself a Broadcast
// from an io thread; the arguments (an item and a Java map) arrive as JSON values.
// Arguments: item count price (default: apple 3 0.5).
const Broadcast = $java.use('com.pridavo.lormerex.core.boardcast.Broadcast');
const HashMap = $java.use('java.util.HashMap');
const [item = 'apple', count = '3', price = '0.5'] = Array.from(argv);

events.on('order', (name, details) => {
    console.log(`event 'order' received: ${details.count} x ${name} at ${details.price} = ${details.count * details.price}`);
});

const details = new HashMap();
details.put('count', Number(count));
details.put('price', Number(price));
$java.call(Broadcast, 'send', ['order', item, details], 'io')
    .then(engines => console.log(`the broadcast reached ${engines} engine(s)`));
