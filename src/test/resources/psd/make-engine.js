// Writes engine.psd (the PSD engine's test fixture) with ag-psd: `npm install ag-psd && node make-engine.js`
const { writePsdBuffer } = require('ag-psd');
const fs = require('fs');
const W = 64, H = 64;
function rect(w, h, [r, g, b]) {
    const data = new Uint8ClampedArray(w * h * 4);
    for (let i = 0; i < w * h; i++) data.set([r, g, b, 255], i * 4);
    return { width: w, height: h, data };
}
const layer = (name, l, t, w, h, rgb, extra) => ({ name, left: l, top: t, right: l + w, bottom: t + h, imageData: rect(w, h, rgb), ...extra });
const inner = writePsdBuffer({ width: 16, height: 16, imageData: rect(16, 16, [255, 255, 0]),
    children: [layer('pic', 0, 0, 16, 16, [255, 255, 0])] });
const composite = rect(W, H, [255, 255, 255]);
const psd = {
    width: W, height: H, imageData: composite,
    children: [
        layer('bg', 0, 0, W, H, [255, 255, 255]),
        layer('red', 8, 8, 16, 16, [255, 0, 0]),
        layer('hidden', 24, 26, 16, 12, [0, 0, 255], { hidden: true }),
        { name: 'grp', opened: true, children: [layer('green', 32, 8, 16, 16, [0, 255, 0])] },
        { name: 'title', left: 4, top: 40, right: 36, bottom: 56, imageData: rect(32, 16, [0, 0, 0]),
          text: { text: 'Hello', transform: [1, 0, 0, 1, 4, 52], style: { font: { name: 'SimHei' }, fontSize: 12, fillColor: { r: 0, g: 0, b: 0 } } } },
        { name: 'so', left: 40, top: 40, right: 56, bottom: 56, imageData: rect(16, 16, [255, 255, 0]),
          placedLayer: { id: '20953ddb-9391-11ec-b4f1-c15674f50bc4', placed: '20953dda-9391-11ec-b4f1-c15674f50bc4', type: 'raster',
              transform: [40, 40, 56, 40, 56, 56, 40, 56], width: 16, height: 16 } },
    ],
    linkedFiles: [{ id: '20953ddb-9391-11ec-b4f1-c15674f50bc4', name: 'pic.psd', data: inner }],
};
fs.writeFileSync(__dirname + '/engine.psd', writePsdBuffer(psd));

// hue.psd: a red and a blue pixel under a Hue/Saturation layer that turns only the blues range by +60°
fs.writeFileSync(__dirname + '/hue.psd', writePsdBuffer({
    width: 2, height: 1, imageData: rect(2, 1, [255, 255, 255]),
    children: [
        { name: 'px', left: 0, top: 0, right: 2, bottom: 1, imageData: { width: 2, height: 1, data: new Uint8ClampedArray([255, 0, 0, 255, 0, 0, 255, 255]) } },
        { name: 'hue', adjustment: { type: 'hue/saturation', master: { hue: 0, saturation: 0, lightness: 0 },
            blues: { a: 195, b: 225, c: 255, d: 285, hue: 60, saturation: 0, lightness: 0 } } },
    ],
}));
