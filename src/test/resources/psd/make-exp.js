// Writes exp-big.psd (2200×1100, over the 长边 1080 cap; transparent, one hidden layer) and exp-anim.psd (400×200, 3-frame animation):
//   npm install ag-psd && node make-exp.js   (in a folder outside the repo, with this file copied there)
const { writePsdBuffer } = require('ag-psd');
const fs = require('fs');
const zlib = require('zlib');
const out = process.argv[2] || __dirname;
function rect(w, h, [r, g, b]) {
    const data = new Uint8ClampedArray(w * h * 4);
    for (let i = 0; i < w * h; i++) data.set([r, g, b, 255], i * 4);
    return { width: w, height: h, data };
}
// 合成图改存 ZIP（压缩方式 2）：RLE 下 2200 宽每行也要几十字节，ZIP 只要几百字节
function zipComposite(buf) {
    let p = 26;
    for (let i = 0; i < 3; i++) p += 4 + buf.readUInt32BE(p);   // 颜色表、图像资源、图层与蒙版
    const w = buf.readUInt32BE(18), h = buf.readUInt32BE(14), n = buf.readUInt16BE(12);
    return Buffer.concat([buf.subarray(0, p), Buffer.from([0, 2]), zlib.deflateSync(Buffer.alloc(w * h * n, 255))]);
}
const layer = (name, l, t, w, h, rgb, extra) => ({ name, left: l, top: t, right: l + w, bottom: t + h, imageData: rect(w, h, rgb), ...extra });
fs.writeFileSync(out + '/exp-big.psd', zipComposite(writePsdBuffer({ width: 2200, height: 1100,
    children: [
        layer('红块', 200, 200, 600, 400, [230, 20, 20]),
        layer('隐藏', 900, 300, 300, 300, [20, 200, 20], { hidden: true }),
        layer('蓝块', 1500, 500, 500, 500, [20, 20, 230]),
    ] }, { compress: true })));
// 方块每帧右移 100 像素；帧 1 是激活帧，存的图层就在它的位置
fs.writeFileSync(out + '/exp-anim.psd', zipComposite(writePsdBuffer({ width: 400, height: 200, imageData: rect(400, 200, [255, 255, 255]),
    imageResources: { animations: { frames: [1, 2, 3].map(id => ({ id, delay: 0.2, dispose: 'auto' })),
        animations: [{ id: 7, frames: [1, 2, 3], repeats: 0, activeFrame: 0 }] } },
    children: [
        layer('背景', 0, 0, 400, 200, [255, 255, 255], { animationFrames: [{ frames: [1, 2, 3], enable: true }] }),
        layer('方块', 20, 50, 100, 100, [230, 20, 20], { animationFrames: [
            { frames: [1], enable: true, offset: { x: 0, y: 0 } },
            { frames: [2], enable: true, offset: { x: 100, y: 0 } },
            { frames: [3], enable: true, offset: { x: 200, y: 0 } }] }),
    ] }, { compress: true })));
