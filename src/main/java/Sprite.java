import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Vector;

/**
 * One sprite slot: frames, palettes, animations, and (for sprites[1]) the text renderer. There is
 * no art, so every frame is a placeholder: a flat rectangle in one palette colour, or a block of
 * indexed pixels that a palette change recolours.
 *
 * Entry format (one entry of a /s0../s13 bank; u8 unsigned, s16 little endian):
 *   u8 F                      frame count
 *   runs until F frames:      u8 n, u8 w, u8 h, s16 hx, s16 hy, u8 kind   (n frames alike)
 *     (hx, hy)                hotspot: the pixel placed at the draw position
 *     kind 0..15              flat rectangle in colour `kind` of the palette
 *     kind 16..31             indexed pixels, all of index kind - 16
 *     kind 32                 indexed pixels follow: w * h u8, row by row; index 0 is transparent
 *     kind 33                 the kind and pixels of the run before (same w, h)
 *     w or h 0                blank frame (draws nothing)
 *   u8 P, P x 16 x (u8 r, u8 g, u8 b)          palettes, kept as RGB 565 shorts
 *   u8 A, A x (u8 len, len x u8 frame)         animations: the frame of each step (len 0 = none)
 *
 * Text: bytes are ASCII, 0x0A breaks a line, 0x00 ends the text. "%0" and "%1" show the two
 * numbers of setTextArgs. colorIndex 0 draws dark text, any other value light text; `flash`
 * overrides both. Text bounds are {left, top, right, bottom} with right and bottom the last pixel
 * (callers add 1 for a width); frame bounds (getBounds) are {left, top, right, bottom} with right
 * and bottom exclusive.
 */
public class Sprite {
    // Rectangle of the last text drawn or measured.
    public static int[] bounds = new int[4];
    public static boolean flash;
    public static boolean dirty;

    // Palette of the frames; text style of the font sprite.
    public int colorIndex;
    public int cursor;
    // The font's table from /d0 entry 0 (unused: text uses the phone font).
    public byte[] data;
    // Per frame {w, h, hx, hy, kind, offset in imageData}; frames of one run share their array.
    public int[][] frames;
    public byte[] imageData;
    public short[][] palettes;
    public int paletteCount;
    short[][] anims;

    // Built frame images per (frame, palette), and a hash of the palette each was built with, so
    // that flushFrameRefs rewriting a palette in place rebuilds the image.
    private Image[][] images;
    private int[][] stamps;

    private static int limitFrom;
    private static int limitTo = -1;
    private static int argA;
    private static int argB;
    private static Font font;
    // A text line is 11 px high with its baseline 8 px below its top: its glyphs fill the 10 px that
    // the screens clear for one line.
    private static final int LINE = 11;
    private static Vector lines = new Vector();

    /**
     * Parses one entry (format at the top). The flag is not used by the placeholders.
     */
    public void load(byte[] d, int o, int flag) {
        frames = new int[d[o++] & 255][];
        int total = 0;
        for (int f = 0; f < frames.length;) {
            int n = d[o++] & 255;
            int[] frame = new int[6];
            frame[0] = d[o++] & 255;
            frame[1] = d[o++] & 255;
            frame[2] = (short) ((d[o++] & 255) | d[o++] << 8);
            frame[3] = (short) ((d[o++] & 255) | d[o++] << 8);
            frame[4] = d[o++] & 255;
            if (frame[4] >= 16 && frame[4] < 33) {
                // Until the pixel block is built, the offset holds the raw pixels' position in d.
                frame[5] = o;
                total += frame[0] * frame[1];
                if (frame[4] == 32) {
                    o += frame[0] * frame[1];
                }
            }
            while (n-- > 0) {
                frames[f++] = frame;
            }
        }

        imageData = total > 0 ? new byte[total] : null;
        int pos = 0;
        int[] prev = null;
        for (int f = 0; f < frames.length; f++) {
            int[] frame = frames[f];
            if (frame != prev) {
                if (frame[4] == 33) {
                    frame[4] = prev[4];
                    frame[5] = prev[5];
                } else if (frame[4] >= 16) {
                    int size = frame[0] * frame[1];
                    for (int i = 0; i < size; i++) {
                        imageData[pos + i] = frame[4] == 32 ? d[frame[5] + i] : (byte) (frame[4] - 16);
                    }
                    frame[5] = pos;
                    pos += size;
                }
                prev = frame;
            }
        }

        // At least 16 slots, so that flushFrameRefs can add palettes for extra options.
        paletteCount = d[o++] & 255;
        palettes = new short[paletteCount < 16 ? 16 : paletteCount][];
        for (int p = 0; p < paletteCount; p++) {
            palettes[p] = new short[16];
            for (int c = 0; c < 16; c++) {
                palettes[p][c] = (short) ((d[o++] & 0xF8) << 8 | (d[o++] & 0xFC) << 3 | (d[o++] & 255) >> 3);
            }
        }

        anims = new short[d[o++] & 255][];
        for (int a = 0; a < anims.length; a++) {
            int len = d[o++] & 255;
            if (len > 0) {
                anims[a] = new short[len];
                for (int s = 0; s < len; s++) {
                    anims[a][s] = (short) (d[o++] & 255);
                }
            }
        }
        images = null;
    }

    /**
     * Draws a frame with its hotspot at (x - ox, y - oy); flags bit 0 mirrors it about that point.
     * The palette is colorIndex (palette 0 when that slot is empty).
     */
    public void draw(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
        if (frames == null || frame < 0 || frame >= frames.length || frames[frame][0] == 0 || frames[frame][1] == 0) {
            return;
        }
        int[] f = frames[frame];
        int p = colorIndex >= 0 && colorIndex < palettes.length && palettes[colorIndex] != null ? colorIndex : 0;
        short[] pal = palettes[p];
        int stamp = 1;
        for (int c = 0; c < pal.length; c++) {
            stamp = stamp * 31 + pal[c];
        }

        if (images == null) {
            images = new Image[frames.length][];
            stamps = new int[frames.length][];
        }
        if (images[frame] == null) {
            images[frame] = new Image[palettes.length];
            stamps[frame] = new int[palettes.length];
        }
        if (images[frame][p] == null || stamps[frame][p] != stamp) {
            int[] rgb = new int[f[0] * f[1]];
            for (int i = 0; i < rgb.length; i++) {
                int c = f[4] < 16 ? f[4] : imageData[f[5] + i];
                rgb[i] = f[4] >= 16 && c == 0 ? 0 : toRgb(pal[c & 15]);
            }
            images[frame][p] = Image.createRGBImage(rgb, f[0], f[1], true);
            stamps[frame][p] = stamp;
        }

        int left = (flags & 1) != 0 ? x - ox - (f[0] - f[2]) : x - ox - f[2];
        if ((flags & 1) != 0) {
            g.drawRegion(images[frame][p], 0, 0, f[0], f[1], javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                         left, y - oy - f[3], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(images[frame][p], left, y - oy - f[3], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws step `step` of animation `anim`. An animation the sprite lacks shows frame
     * (anim mod frame count).
     */
    public void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags, int ox, int oy) {
        draw(g, frameOf(anim, step), x, y, flags, ox, oy);
    }

    // The steps of animation `anim`, or null when the sprite lacks it.
    short[] steps(int anim) {
        return anims != null && anim >= 0 && anim < anims.length ? anims[anim] : null;
    }

    // The frame shown at step `step` of animation `anim`: an animation the sprite lacks shows
    // frame (anim mod frame count); -1 when there is neither.
    int frameOf(int anim, int step) {
        short[] s = steps(anim);
        if (s != null) {
            return s[step % s.length];
        }
        return frames != null && frames.length > 0 ? anim % frames.length : -1;
    }

    /**
     * out = {left, top, right, bottom} (right and bottom exclusive) of the frame as draw would
     * place it. A blank or missing frame gives an empty rectangle at the hotspot.
     */
    public void getBounds(int[] out, int frame, int x, int y, int flags, int ox, int oy) {
        int w = 0;
        int h = 0;
        int hx = 0;
        int hy = 0;
        if (frames != null && frame >= 0 && frame < frames.length) {
            w = frames[frame][0];
            h = frames[frame][1];
            hx = (flags & 1) != 0 ? w - frames[frame][2] : frames[frame][2];
            hy = frames[frame][3];
        }
        out[0] = x - ox - hx;
        out[1] = y - oy - hy;
        out[2] = out[0] + w;
        out[3] = out[1] + h;
    }

    private static int toRgb(short c) {
        return 0xFF000000 | (c & 0xF800) << 8 | (c & 0xE000) << 3 | (c & 0x07E0) << 5 | (c & 0x0600) >> 1
                | (c & 0x001F) << 3 | (c & 0x001C) >> 2;
    }

    // ---- Text ----

    public static void setLimits(int from, int to) {
        limitFrom = from;
        limitTo = to;
    }

    public static void setTextArgs(int a, int b) {
        argA = a;
        argB = b;
    }

    public void reset() {
        cursor = 0;
        limitTo = -1;
    }

    /**
     * One block of text, lines split at 0x0A, placed by a MIDP anchor (0 = TOP | LEFT). Sets bounds.
     */
    public void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        splitLines(expand(text));
        place(g, x, y, anchor, true);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text.getBytes(), x, y, anchor);
    }

    /**
     * Measures like drawText without drawing: sets bounds only.
     */
    public void layoutText(Graphics g, byte[] text, int x, int y, int anchor) {
        splitLines(expand(text));
        place(g, x, y, anchor, false);
    }

    /**
     * Word-wraps the text from offset start to width w and draws the lines that fit in height h,
     * placed by the anchor in the w x h box at (x, y). Returns where the next page starts, or -1
     * when the text has ended.
     */
    public int drawTextBox(Graphics g, byte[] text, int start, int x, int y, int w, int h, int anchor) {
        String t = expand(text);
        Font f = font();
        int max = h / LINE > 0 ? h / LINE : 1;
        int n = t.length();
        int p = start;
        lines.removeAllElements();
        while (p < n && lines.size() < max) {
            // Adds words while the line still fits; a word wider than w alone is cut.
            int end = p;
            int q = p;
            while (true) {
                int r = q;
                while (r < n && t.charAt(r) != ' ' && t.charAt(r) != '\n') {
                    r++;
                }
                if (f.substringWidth(t, p, r - p) > w) {
                    if (end == p) {
                        for (end = r; end > p + 1 && f.substringWidth(t, p, end - p) > w; end--) {
                        }
                    }
                    break;
                }
                end = r;
                if (r >= n || t.charAt(r) == '\n') {
                    break;
                }
                q = r + 1;
            }
            lines.addElement(t.substring(p, end));
            p = end;
            if (p < n && (t.charAt(p) == ' ' || t.charAt(p) == '\n')) {
                p++;
            }
        }
        place(g, x, y, anchor, true);
        return p < n ? p : -1;
    }

    private static Font font() {
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return font;
    }

    // Applies and clears the limits, stops at 0x00 and fills in the placeholders.
    private static String expand(byte[] text) {
        int i = 0;
        int end = text.length;
        if (limitTo >= 0) {
            i = limitFrom;
            end = limitTo < end ? limitTo : end;
            limitTo = -1;
        }
        StringBuffer sb = new StringBuffer();
        for (; i < end && text[i] != 0; i++) {
            if (text[i] == '%' && i + 1 < end && (text[i + 1] == '0' || text[i + 1] == '1')) {
                sb.append(text[++i] == '0' ? argA : argB);
            } else {
                sb.append((char) (text[i] & 255));
            }
        }
        return sb.toString();
    }

    private static void splitLines(String t) {
        lines.removeAllElements();
        int s = 0;
        for (int e; (e = t.indexOf('\n', s)) >= 0; s = e + 1) {
            lines.addElement(t.substring(s, e));
        }
        lines.addElement(t.substring(s));
    }

    // Places the collected lines as one block at (x, y) by the anchor, draws them if asked and
    // sets bounds.
    private void place(Graphics g, int x, int y, int anchor, boolean draw) {
        Font f = font();
        int w = 0;
        for (int i = 0; i < lines.size(); i++) {
            w = Math.max(w, f.stringWidth((String) lines.elementAt(i)));
        }
        int h = lines.size() * LINE;
        int top = (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
        bounds[0] = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
        bounds[1] = top;
        bounds[2] = bounds[0] + w - 1;
        bounds[3] = top + h - 1;
        if (!draw) {
            return;
        }
        int color = g.getColor();
        Font old = g.getFont();
        g.setColor(flash ? 0xFFFF40 : colorIndex == 0 ? 0x181818 : 0xFFFFFF);
        g.setFont(f);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int lw = f.stringWidth(line);
            int lx = (anchor & Graphics.HCENTER) != 0 ? x - lw / 2 : (anchor & Graphics.RIGHT) != 0 ? x - lw : x;
            g.drawString(line, lx, top + i * LINE + 8, Graphics.BASELINE | Graphics.LEFT);
        }
        g.setColor(color);
        g.setFont(old);
    }
}
