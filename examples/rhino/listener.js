// Run by examples/rhino_emit.js on a Rhino engine: waits for one 'point' event.
events.once('point', function (point) {
    console.log('Rhino received point ' + point.label + ': (' + point.x + ', ' + point.y + '), x * y = ' + point.x * point.y
        + ', tags ' + point.tags.join('/'));
});
