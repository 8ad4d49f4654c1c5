/*
 * A font built on Sprite's frame data. The .bin file starts with the number of glyph rows in the
 * image, followed by the same frame table that loadData() reads for sprites. The constructor then
 * lays the glyphs out itself, left to right and wrapping at the image width, and stores each
 * glyph's x in xOffsets and its row top in lineOffsets. draw() and textWidth() advance one pixel
 * past each glyph's width, wrapText() splits text into lines by that measure, and drawChar() clips
 * each glyph to the rectangle given to setClip().
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Variable-width font sprite sheet: per-glyph offsets/widths come from a .bin
// file, glyphs flow left-to-right in rows, and clip is reapplied per glyph.
public class TextSprite extends Sprite {
    protected short[] lineOffsets;
    public int rowHeight;
    public int width;
    public int maxWidth;
    public int lineCount;
    public boolean dirty;

    private int rows;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;

    TextSprite(String assetBase) {
        int i;
        try {
            image = Image.createImage(assetBase.concat(".png"));
            InputStream is = getClass().getResourceAsStream(assetBase.concat(".bin"));
            rows = is.read();
            loadData(is);
            is.close();
            is = null;
            clipX = 0;
            clipY = 0;
            clipW = 176;
            clipH = 208;
            // All rows have the same height: the image height divided by the row count from the
            // file.
            rowHeight = image.getHeight() / rows;
            width = image.getWidth();
            dirty = false;
            int curY = 0;
            int curX = 0;
            lineOffsets = new short[frameCount];
            lineCount = rowHeight;
            maxWidth = 0;
            i = 0;
            do {
                xOffsets[i] = (short)curX;
                lineOffsets[i] = (short)curY;
                if (maxWidth < widths[i]) {
                    maxWidth = widths[i];
                }
                curX += widths[i];
                // A glyph moves to the next row when it would cross the image width. With width 10
                // and glyph widths 5 and 6, glyph 1 starts at x 0 one row down.
                if (i < frameCount - 1 && widths[i + 1] + curX > width) {
                    curX = 0;
                    curY += rowHeight;
                }
                i++;
            } while (i < frameCount);
        } catch (Exception e) {}
    }

    /**
     * Only drawChar() uses this rectangle; it is intersected with each glyph's box before the
     * Graphics clip is set.
     */
    public void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /**
     * Each glyph advances the pen by its width plus one pixel; y stays fixed.
     */
    void draw(String text) {
        int cx = x;
        int len = text.length();
        int i = 0;
        while (i < len) {
            cx += drawChar(text.charAt(i), cx, y) + 1;
            i++;
        }
    }

    /**
     * charWidth already adds one pixel per glyph, so the total matches the advance used by
     * draw(String).
     */
    int textWidth(String text) {
        int total = 0;
        int i = text.length();
        while (i > 0) {
            i--;
            total += charWidth(text.charAt(i));
        }
        return total;
    }

    // Word-wraps text to the given pixel width; '|' forces a line break and
    // '~' is a space that does not break.
    public String[] wrapText(String src, int maxWidth) {
        // pending collects the current word, line holds the words that fit so far, and lineWidth
        // is the line's width. A space tries to add the word with a leading space. If the word
        // does not fit, the line is emitted and the word starts the next one; a word too wide for
        // an empty line is emitted alone. A '~' becomes a space inside the word, so the words
        // around it never split.
        int i;
        Vector lines = new Vector();
        int lineWidth = 0;
        StringBuffer text = new StringBuffer(src.trim());
        StringBuffer pending = new StringBuffer();
        StringBuffer line = new StringBuffer();
        i = 0;
        do {
            char ch;
            int state;
            if (i >= text.length()) {
                break;
            }
            ch = text.charAt(i);
            switch (ch) {
                case ' ':
                    state = 1;
                    break;

                case '~':
                    state = 2;
                    ch = ' ';
                    break;

                case '|':
                    state = 3;
                    break;

                default:
                    state = 2;
                    break;
            }
            switch (state) {
                case 1:
                    int addWidth;
                    if (line.length() == 0) {
                        addWidth = textWidth(pending.toString());
                    } else {
                        addWidth = textWidth((new StringBuffer()).append(" ").append(pending).toString());
                    }
                    if (lineWidth + addWidth <= maxWidth) {
                        if (line.length() == 0) {
                            line.append(pending);
                        } else {
                            line.append(' ').append(pending);
                        }
                        pending.delete(0, pending.length());
                        lineWidth += addWidth;
                    } else if (line.length() == 0) {
                        lines.addElement(pending.toString());
                        pending.delete(0, pending.length());
                    } else {
                        lines.addElement(line.toString());
                        line.delete(0, line.length());
                        line.append(pending);
                        lineWidth = textWidth(pending.toString());
                        pending.delete(0, pending.length());
                    }
                    break;

                case 2:
                    pending.append(ch);
                    break;

                case 3:
                    // A '|' emits the line with the pending word, on the same line if it fits and
                    // on a line of its own if not. An empty line with no pending word produces an
                    // empty string, so consecutive '|' give blank lines.
                    if (line.length() <= 0) {
                        if (pending.length() > 0) {
                            lines.addElement(pending.toString());
                            pending.delete(0, pending.length());
                        } else {
                            lines.addElement(new String());
                        }
                    } else if (pending.length() > 0) {
                        if (lineWidth + textWidth((new StringBuffer()).append(" ").append(pending).toString()) <= maxWidth) {
                            lines.addElement((new StringBuffer()).append(line).append(" ").append(pending).toString());
                        } else {
                            lines.addElement(line.toString());
                            lines.addElement(pending.toString());
                        }
                        pending.delete(0, pending.length());
                    } else {
                        lines.addElement(line.toString());
                    }
                    line.delete(0, line.length());
                    lineWidth = 0;
                    break;
            }
            i++;
        } while (true);
        // A word left over after the last character is placed by the same fit rule.
        if (pending.length() > 0) {
            int addWidth;
            if (line.length() == 0) {
                addWidth = textWidth(pending.toString());
            } else {
                addWidth = textWidth((new StringBuffer()).append(" ").append(pending).toString());
            }
            if (lineWidth + addWidth <= maxWidth) {
                if (line.length() == 0) {
                    lines.addElement(pending.toString());
                } else {
                    lines.addElement((new StringBuffer()).append(line).append(" ").append(pending).toString());
                }
            } else if (line.length() == 0) {
                lines.addElement(pending.toString());
            } else {
                lines.addElement(line.toString());
                lines.addElement(pending.toString());
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    public int charWidth(char ch) {
        // Glyph index: characters below 256 map to their code minus 32, so 'A' (65) is glyph 33.
        // Other characters map to their low byte plus 80, so U+0101 is glyph 81.
        int idx = ch & 0xFF;
        if (ch >> 8 != 0) {
            idx += 80;
        } else {
            idx -= 32;
        }
        return widths[idx] + 1;
    }

    public int drawChar(char ch, int dx, int dy) {
        int idx = ch & 0xFF;
        if (ch >> 8 != 0) {
            idx += 80;
        } else {
            idx -= 32;
        }
        // The offsets shift where the glyph is drawn but not the width returned for the advance.
        short w = widths[idx];
        dx += offsetX[idx];
        dy += offsetY[idx];
        int clipDX;
        int clipDW;
        // The glyph box is cut to the clip rectangle on each side. With clipX 0, dx -3 and width
        // 8, the clip starts at 0 and is 5 wide.
        if (dx < clipX) {
            clipDX = clipX;
            clipDW = w - (clipX - dx);
        } else {
            clipDX = dx;
            clipDW = w;
        }
        int clipDY;
        int clipDH;
        if (dy < clipY) {
            clipDY = clipY;
            clipDH = heights[idx] - (clipY - dy);
        } else {
            clipDY = dy;
            clipDH = heights[idx];
        }
        if (clipDX + clipDW > clipX + clipW) {
            clipDW = (clipX + clipW) - clipDX;
        }
        if (clipDY + clipDH > clipY + clipH) {
            clipDH = (clipY + clipH) - clipDY;
        }
        GameCanvas.currentGraphics.setClip(clipDX, clipDY, clipDW, clipDH);
        // The image is drawn shifted by the glyph's sheet position and row top, so the glyph lands
        // at dx, dy.
        GameCanvas.currentGraphics.drawImage(image, dx - xOffsets[idx], dy - lineOffsets[idx], 20);
        return w;
    }
}
