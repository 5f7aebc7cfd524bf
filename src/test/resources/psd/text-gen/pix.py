# 生成 text-*.psd 所需像素：文字层（与 PSD 同字体同字号）、智能对象的 PNG
import sys
from PIL import Image, ImageDraw, ImageFont
font = ImageFont.truetype(sys.argv[1], 24)
out = sys.argv[2]
def text(name, s, x, y, rgb):
    im = Image.new("RGBA", (200, 120), (0, 0, 0, 0))
    ImageDraw.Draw(im).text((x, y), s, font=font, fill=rgb + (255,), anchor="ls")
    box = im.getbbox(); im = im.crop(box)
    open(f"{out}/{name}.raw", "wb").write(im.tobytes())
    open(f"{out}/{name}.box", "w").write("%d %d %d %d" % (box[0], box[1], im.width, im.height))
text("title", "Hello", 20, 50, (200, 30, 30))
text("sign", "Tom", 20, 100, (0, 0, 0))
text("num", "0474", 100, 100, (0, 0, 0))
so = Image.new("RGBA", (40, 30), (220, 40, 40, 255))
ImageDraw.Draw(so).rectangle((20, 0, 39, 29), fill=(40, 40, 220, 255))
so.save(f"{out}/so.png")
