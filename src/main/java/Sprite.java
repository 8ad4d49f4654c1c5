/*
 * Draws one frame at a time from a sprite sheet. The constructor loads the .png and reads the .nfo
 * through loadData(): a frame count, then for each frame a two-byte x position in the sheet, a
 * signed x and y offset, a width and a height. draw() clips to the frame's rectangle and draws the
 * whole sheet shifted left by that x position, so only the frame shows. In the normal layout,
 * coordinates are world positions shifted by TileMap's scroll into a 176×128 view that starts at y
 * 40; with useAltLayout they are screen positions over 176×208.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Frame-based sprite sheet loaded from a .png image and a companion .nfo file;
// optionally draws two red guide lines over the current frame.
public class Sprite {
    public int frame;
    public int frameCount;
    public int x;
    public int y;
    public boolean loaded;

    protected Image image;
    protected short[] xOffsets;
    protected byte[] offsetX;
    protected byte[] offsetY;
    protected short[] widths;
    protected short[] heights;

    static int highlightStyle = 0;
    static boolean useAltLayout = false;

    public Sprite() {}

    public Sprite(String assetBase) {
        try {
            image = Image.createImage(assetBase.concat(".png"));
            InputStream is = getClass().getResourceAsStream(assetBase.concat(".nfo"));
            loadData(is);
            is.close();
            is = null;
            loaded = true;
        } catch (Exception e) {}
    }

    protected void loadData(InputStream is) throws Exception {
        int i = 0;
        DataInputStream dis = new DataInputStream(is);
        frameCount = GameCanvas.readUnsignedByte(dis);
        xOffsets = new short[frameCount];
        widths = new short[frameCount];
        heights = new short[frameCount];
        offsetX = new byte[frameCount];
        offsetY = new byte[frameCount];
        do {
            // The two bytes are little-endian: 0x10 followed by 0x01 gives 16 + 256 = 272.
            xOffsets[i] = (short)(GameCanvas.readUnsignedByte(dis) + (GameCanvas.readUnsignedByte(dis) << 8));
            i++;
        } while (i < frameCount);
        // The offsets are read into byte arrays, so each is a signed value from -128 to 127.
        GameCanvas.readFully(dis, offsetX, offsetX.length);
        GameCanvas.readFully(dis, offsetY, offsetY.length);
        i = 0;
        do {
            widths[i] = (short)GameCanvas.readUnsignedByte(dis);
            i++;
        } while (i < frameCount);
        i = 0;
        do {
            heights[i] = (short)GameCanvas.readUnsignedByte(dis);
            i++;
        } while (i < frameCount);
        dis = null;
    }

    public void draw() {
        if (frame < 0) {
            return;
        }
        if (!loaded) {
            return;
        }
        int baseX = x;
        int baseY = y;
        int clipEndX = 176;
        int clipEndY = 208;
        int topY = 0;
        if (!useAltLayout) {
            baseX -= TileMap.scrollOffsetX;
            baseY -= TileMap.scrollOffsetY;
            topY = 40;
            clipEndX = 176;
            clipEndY = 128;
        }
        // Frames that start right of or below the view are skipped before the offsets are applied;
        // frames that end left of or above it are skipped after.
        if (baseX >= clipEndX) {
            return;
        }
        if (baseY >= clipEndY) {
            return;
        }
        baseX += offsetX[frame];
        baseY += offsetY[frame];
        int w = widths[frame];
        int h = heights[frame];
        if (baseX < -w) {
            return;
        }
        if (baseY < -h) {
            return;
        }
        if (!useAltLayout) {
            baseY += 40;
        }
        GameCanvas.currentGraphics.setClip(baseX, baseY, w, h);
        // Anchor 20 is TOP|LEFT.
        GameCanvas.currentGraphics.drawImage(image, baseX - xOffsets[frame], baseY, 20);
        // highlightStyle picks one of three pairs of red lines, each running from 48 px below the
        // frame's top to 5 px below it. The clip width shrinks so the lines stop at world x 572,
        // or at 1096 for sprites at x 572 or beyond. With scroll 420, 176 + 420 - 572 = 24 px is
        // cut, leaving 152.
        if (highlightStyle > 0) {
            int clipWidth = clipEndX;
            int centerX = 572;
            if (x >= 572) {
                centerX = 1096;
            }
            int overshoot = (clipWidth + TileMap.scrollOffsetX) - centerX;
            if (overshoot > 0) {
                clipWidth -= overshoot;
            }
            GameCanvas.currentGraphics.setClip(0, topY, clipWidth, clipEndY);
            int bottomRefY = 48;
            int topRefY = 5;
            int leftX1;
            int rightX1;
            int leftX2;
            int rightX2;
            switch (highlightStyle) {
                case 1:
                    leftX1 = -48;
                    rightX1 = 0;
                    leftX2 = -32;
                    rightX2 = 2;
                    bottomRefY = 48;
                    topRefY = 5;
                    break;
                case 2:
                    leftX1 = -3;
                    rightX1 = 3;
                    leftX2 = 10;
                    rightX2 = 5;
                    bottomRefY = 48;
                    topRefY = 5;
                    break;
                default:
                    leftX1 = 43;
                    rightX1 = 9;
                    leftX2 = 59;
                    rightX2 = 11;
                    bottomRefY = 48;
                    topRefY = 5;
                    break;
            }
            GameCanvas.currentGraphics.setColor(0xFF0000);
            GameCanvas.currentGraphics.drawLine(baseX + leftX1, baseY + bottomRefY, baseX + rightX1, baseY + topRefY);
            GameCanvas.currentGraphics.drawLine(baseX + leftX2, baseY + bottomRefY, baseX + rightX2, baseY + topRefY);
        }
    }
}
