// Java from a script through the bridge ($java): the numbers given as arguments are parsed,
// sorted, squared and summed by Java code.
const ArrayList = $java.use('java.util.ArrayList');
const Arrays = $java.use('java.util.Arrays');
const Collections = $java.use('java.util.Collections');
const Integer = $java.use('java.lang.Integer');
const JavaArray = $java.use('java.lang.reflect.Array');

const list = new ArrayList();
for (const arg of Array.from(argv)) list.add(Integer.parseInt(arg));   // a static method

// a JS object as the java.util.Comparator that Collections.sort calls: largest first
Collections.sort(list, { compare: (a, b) => b - a });
console.log(`sorted by Java, largest first: ${list}`);

// a Java int[] (Integer.TYPE is a static field), filled from JS: each element becomes an int
const squares = JavaArray.newInstance(Integer.TYPE, list.size());
for (let i = 0; i < squares.length; i++) squares[i] = list.get(i) * list.get(i);
console.log(`squares in a Java int[]: ${Arrays.toString(squares)}`);

// a call on the compute dispatcher returns a promise of its result
$java.call(Arrays.stream(squares), 'sum', [], 'compute').then(sum => {
    console.log(`sum of the squares, computed off the script's thread: ${sum}`);
});
