// A promise the script awaits: each file named in the arguments (default examples/numbers.txt)
// is read by Java on an io thread; the script awaits the text and prints its word count and
// the sum of its numbers, or the reason a file cannot be read (a rejected promise).
const Files = $java.use('java.nio.file.Files');
const File = $java.use('java.io.File');
const names = Array.from(argv);

(async () => {
    for (const name of names.length ? names : ['examples/numbers.txt']) {
        try {
            const text = await $java.call(Files, 'readString', [new File(name).toPath()], 'io');
            const words = text.split(/\s+/).filter(w => w.length > 0);
            const sum = words.map(Number).filter(n => !isNaN(n)).reduce((a, b) => a + b, 0);
            console.log(`${name}: ${words.length} words, numbers sum to ${sum}`);
        } catch (e) {
            console.log(`${name}: cannot be read (${e.message.trim().split('\n').pop()})`);
        }
    }
})();
