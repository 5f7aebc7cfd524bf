// 生成 text-basic.psd（三个文字层、一个智能对象）：在装了 ag-psd（npm install ag-psd）的目录里
//   python3 pix.py ../../text-fonts/text-DejaVuSans.ttf pix && node gen.js pix text-basic.psd
const fs = require('fs');
const { writePsd } = require('ag-psd');
const [dir, outFile] = process.argv.slice(2);
const W = 200, H = 120;
function img(name) {
    const [left, top, width, height] = fs.readFileSync(`${dir}/${name}.box`, 'utf8').split(' ').map(Number);
    return { left, top, imageData: { width, height, data: new Uint8ClampedArray(fs.readFileSync(`${dir}/${name}.raw`)) } };
}
function textLayer(name, pix, s, x, y, rgb) {
    return { name, ...img(pix), text: { text: s, transform: [1, 0, 0, 1, x, y],
        style: { font: { name: 'DejaVuSans' }, fontSize: 24, fillColor: { r: rgb[0], g: rgb[1], b: rgb[2] } } } };
}
const bg = new Uint8ClampedArray(W * H * 4).fill(255);
const so = new Uint8ClampedArray(40 * 30 * 4);
for (let y = 0; y < 30; y++) for (let x = 0; x < 40; x++) {
    const i = (y * 40 + x) * 4; const red = x < 20;
    so[i] = red ? 220 : 40; so[i + 1] = 40; so[i + 2] = red ? 40 : 220; so[i + 3] = 255;
}
const id = '20953ddb-9391-11ec-b4f1-c15674f50bc4';
const psd = { width: W, height: H, imageData: { width: W, height: H, data: bg },
    linkedFiles: [{ id, name: 'so.png', data: fs.readFileSync(`${dir}/so.png`) }],
    children: [
        { name: '背景', left: 0, top: 0, imageData: { width: W, height: H, data: bg } },
        { name: '照片', left: 140, top: 60, imageData: { width: 40, height: 30, data: so },
          placedLayer: { id, placed: '20953dda-9391-11ec-b4f1-c15674f50bc4', type: 'raster',
              transform: [140, 60, 180, 60, 180, 90, 140, 90], width: 40, height: 30 } },
        textLayer('标题', 'title', 'Hello', 20, 50, [200, 30, 30]),
        textLayer('署名', 'sign', 'Tom', 20, 100, [0, 0, 0]),
        textLayer('Layer 4', 'num', '0474', 100, 100, [0, 0, 0]),
    ] };
fs.writeFileSync(outFile, Buffer.from(writePsd(psd)));
