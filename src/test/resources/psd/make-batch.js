// Writes batch-sign.psd (batch and queue fixture: a 署名 text layer in DejaVuSansIcons, which also has U+F000, and a
// 数字 text layer in DejaVuSans) with ag-psd:
// `npm install ag-psd && node make-batch.js`
const { writePsdBuffer } = require('ag-psd');
const fs = require('fs');
const W = 160, H = 80;
function rect(w, h, [r, g, b], a = 255) {
    const data = new Uint8ClampedArray(w * h * 4);
    for (let i = 0; i < w * h; i++) data.set([r, g, b, a], i * 4);
    return { width: w, height: h, data };
}
const text = (name, t, l, top, w, h, font) => ({ name, left: l, top, right: l + w, bottom: top + h, imageData: rect(w, h, [0, 0, 0], 0),
    text: { text: t, transform: [1, 0, 0, 1, l, top + h - 4], style: { font: { name: font }, fontSize: 16, fillColor: { r: 0, g: 0, b: 0 } } } });
const psd = {
    width: W, height: H, imageData: rect(W, H, [255, 255, 255]),
    children: [
        { name: 'bg', left: 0, top: 0, right: W, bottom: H, imageData: rect(W, H, [255, 255, 255]) },
        text('署名', '签名', 8, 8, 64, 24, 'DejaVuSansIcons'),
        text('数字', '0000', 8, 44, 64, 24, 'DejaVuSans'),
    ],
};
fs.writeFileSync(__dirname + '/batch-sign.psd', writePsdBuffer(psd));
