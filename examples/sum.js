// Sums the numbers given as arguments, or with "-f FILE" the numbers in that file.
// The launcher hands the arguments to the engine as `argv` (a Java String[]).
const fs = require('fs');
let args = Array.from(argv);
if (args[0] === '-f') {
    args = fs.readFileSync(args[1], 'utf8').split(/\s+/).filter(s => s.length > 0);
}
const numbers = args.map(Number);
const total = numbers.reduce((a, b) => a + b, 0);
console.log(`sum of ${numbers.length} numbers: ${total}`);
