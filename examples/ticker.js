// Prints a tick every 200 ms: "tick i/N: i squared", N from the first argument (default 100).
// Shown with the floating control bar: mvn -q test-compile exec:exec -Dscript="--floating examples/ticker.js 50"
const n = Number(Array.from(argv)[0] || 100);
let i = 0;
const timer = setInterval(() => {
    i++;
    console.log(`tick ${i}/${n}: ${i * i}`);
    if (i === n) clearInterval(timer);
}, 200);
