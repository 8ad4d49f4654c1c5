/*
 * Builds and scrolls a tiled background for a map 140 cells wide. The constructor reads the tile
 * sheets and the 2x2 block tables. loadLevelMap expands the map into two-byte cell words. reset
 * paints the starting view into an off-screen buffer, and drawBuffer copies that buffer to the
 * screen. The buffer is a ring of 25 columns by 19 rows of 8-pixel cells. Each scroll call moves
 * the view one pixel and pre-draws a few cells of the column or row about to appear; every 8
 * pixels it moves the map origin and the wrap cursors. All state is static, and drawCell takes its
 * inputs through shared fields rather than parameters, so the constructor must run before
 * loadLevelMap and reset.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Heights in pixels of the two vertical pieces that drawBuffer draws. Every change to one is
     * mirrored on the other, so together they always cover 152 pixels (19 rows).
     */
    private static int sliceHeightA;
    private static int sliceHeightB;

    /**
     * Buffer x pixel shown at the left edge offsetXB. The scroll methods keep fractionX +
     * sliceWidthB equal to 200.
     */
    private static int fractionX;

    /**
     * Widths of the two horizontal pieces. They change in opposite directions and wrap by 200
     * together, so their sum stays 200 (25 columns).
     */
    private static int sliceWidthA;
    private static int sliceWidthB;

    /**
     * Spare buffer row and column that receive the incoming edge row or column. Each is kept one
     * step behind wrapIndexY or wrapIndex, modulo 19 or 25.
     */
    private static int rowCursor;
    private static int colCursor;
    /**
     * Buffer column holding map column mapX, and buffer row holding map row mapY.
     */
    private static int wrapIndex;
    private static int wrapIndexY;
    /**
     * Offsets from mapX and mapY of the cell that drawCell reads. The values -1, 24 and 18 address
     * the column or row just outside the 24x18 view.
     */
    public static byte cellCol, cellRow;

    /**
     * One 16-colour palette per entry. They are filled and dropped inside the constructor.
     */
    private static int[][] palettes = null;

    /**
     * 4-bit pixels, 32 bytes per 8x8 tile, and one palette number per tile. They are only used
     * while the constructor paints the sheets.
     */
    private static byte[] tilePixels;
    private static byte[] tilePalette;

    /**
     * Cell words, two bytes per cell, row-major. Bits 0-1 of the high byte plus the low byte give
     * a 10-bit tile number; higher bits of the high byte hold the type. Widths are 140, 4 and 34
     * cells for layers 0, 1 and 2.
     */
    public static byte[][] layers = new byte[3][];
    /**
     * Block tables read from "/tbg". Each 8-byte entry gives the four cell words of a 2x2 block.
     */
    public static byte[][] rawLayers = new byte[3][];

    /**
     * Count of calls into the current 8-pixel step, used as the index into speedsB (vertical) and
     * speedsA (horizontal).
     */
    private static int stepIndex;
    private static int burstIndex;
    
    /**
     * Cells to pre-draw per pixel. The constructor fills these with 3,3,2,2,3,2,2,2 (sum 19, a
     * full column in 8 pixels) and 4,3,3,3,3,3,3,3 (sum 25).
     */
    private static byte[] speedsA = new byte[8];
    private static byte[] speedsB = new byte[8];

    /**
     * Tile sheets indexed by layer and sheet, 32 tiles of 8x8 per sheet row. drawCell reads only
     * sheet 0.
     */
    static Image[][] tileImages = new Image[3][4];
    static Image tilesImage;
    static Image greenTilesImage;
    static Image bufferImage = null;

    static Image brickImage;

    /**
     * Target of drawing: the tile sheets while the constructor builds them, then the ring buffer.
     */
    static Graphics graphics;

    /**
     * When overrideX is 0 or more, drawCell reads the map at these absolute coordinates and
     * ignores mapX, mapY, cellCol and cellRow.
     */
    static int overrideX = -1, overrideY = -1;

    static int pendingTile, pendingType;
    static long loadTime;
    
    /**
     * Buffer cell to draw. drawCell overwrites both with pixel coordinates.
     */
    static int drawX, drawY;
    /**
     * View position in pixels. reset sets it to 8 times the map cell plus 1, and the scroll
     * methods stop at fixed limits.
     */
    public static int scrollOffsetX;
    public static int scrollOffsetY;
    public static int mapX, mapY;
    /**
     * Cells of the incoming top row (layerA) or bottom row (layerB) already drawn in the current
     * vertical step.
     */
    private static int layerA;
    private static int layerB;
    /**
     * Pixel phase of the current vertical step (scrollStepA) and horizontal step (scrollPhase).
     * Negative values mean up or left, positive mean down or right; at ±8 the map origin moves.
     */
    private static int scrollStepA, scrollStepB;
    /**
     * Rows of the incoming right column already drawn. scrollStepB counts the same for the left
     * column.
     */
    private static int pendingCount;
    private static int scrollPhase;
    /**
     * Screen positions, relative to (0, 40), of the pieces drawBuffer draws. The B offsets stay at
     * -8 and each A offset equals B plus the B slice size.
     */
    private static int offsetYA;
    private static int offsetYB;
    private static int offsetXA;
    private static int offsetXB;
    /**
     * Buffer y pixel shown at the top of the B pieces, times 152. It moves by 152 per pixel and
     * wraps at 23104 = 152*152, so scrollFraction/152 gives the row in pixels.
     */
    private static int scrollFraction;
    private static int rowIndex, tempIndex;

    /**
     * Expands "/map" into layers. For layers 2, 1 and 0 in turn, it reads one byte per 2x2 block,
     * row of blocks by row of blocks, and copies that block's eight bytes from rawLayers: bytes
     * 0-3 go to the top two cells and bytes 4-7 to the bottom two. It then tags every layer-0 cell
     * with a type. A read error is printed, and the type pass still runs on whatever was filled.
     */
    public static final void loadLevelMap()
    {
        int bitShift = 0;
        int h = 0;
        int v = 0;
        int t = 0;
        int layerW = 0;
        int layerH = 3;

        try
        {
            InputStream istream = layers.getClass().getResourceAsStream("/map");
            DataInputStream in = new DataInputStream(istream);

            while (--layerH >= 0)
            {
                // Layer sizes in cells: layer 0 is 140x40, layer 1 is 4x40, layer 2 is 34x14.
                switch (layerH)
                {
                    case 0:
                        layerW = 140;
                        t = 40;
                        break;
                    case 1:
                        layerW = 4;
                        t = 40;
                        break;
                    default:
                        layerW = 34;
                        t = 14;
                        break;
                }

                for (v = 0; v < t; v += 2)
                {
                    for (h = 0; h < layerW; h += 2)
                    {
                        // Byte offset of the block's top-left cell. For layer 0 with h=4 and v=2,
                        // this is (4+280)*2 = 568.
                        bitShift = (h + v * layerW) << 1;

                        // Start of the block entry in rawLayers, 8 bytes per entry. A byte value
                        // of 5 gives 40.
                        int si = GameCanvas.readUnsignedByte(in) << 3;

                        layers[layerH][bitShift] = rawLayers[layerH][si];
                        layers[layerH][++bitShift] = rawLayers[layerH][++si];
                        layers[layerH][++bitShift] = rawLayers[layerH][++si];
                        layers[layerH][++bitShift] = rawLayers[layerH][++si];

                        // Moves from the last byte of the top pair (base+3) to base+2*layerW, the
                        // first cell one row down. With layerW=140: 568+3+277 = 848 = 568+280.
                        bitShift += (layerW << 1) - 3;
                        layers[layerH][bitShift] = rawLayers[layerH][++si];
                        layers[layerH][++bitShift] = rawLayers[layerH][++si];
                        layers[layerH][++bitShift] = rawLayers[layerH][++si];
                        layers[layerH][++bitShift] = rawLayers[layerH][++si];

                        // Returns to base+4, the next block to the right: 848+3+1-280 = 572.
                        bitShift += 1 - (layerW << 1);
                    }

                    bitShift += layerW << 1;
                }
            }

            in = null;

            istream.close();

            istream = null;
        }
        catch (Exception e)
        {
            System.out.println("Error in load LevelMap : " + e + " (layer = " + layerH + ")");
            System.out.println("h=" + h + ", v=" + v);
            e.printStackTrace();
        }

        // Type pass over 11562 bytes, one step per two-byte cell.
        bitShift = 0;

        do
        {
            h = ((layers[0][bitShift] & 3) << 8) + (layers[0][bitShift + 1] & 0xff);
            v = 0;

            // Types by tile number: below 171 is 0, 171-234 is 1, 235-266 is 2, 267-282 is 3,
            // 283-325 is 4, 326-329 is 5, and 330 up is 6. For example, tile 256 passes the first
            // two tests and fails the third, giving 2.
            if (h >= 0xab)
            {
                ++v;
                if (h >= 0xeb)
                {
                    ++v;
                    if (h >= 0x10b)
                    {
                        ++v;
                        if (h >= 0x11b)
                        {
                            if (h >= 0x146)
                            {
                                if (h >= 0x14a)
                                {
                                    ++v;
                                }
                                ++v;
                            }
                            ++v;
                        }
                    }
                }
            }

            // Puts the type in bits 2 and up of the high byte, where getTileType reads it, and
            // leaves the tile bits 0-1 as they are. The OR relies on those upper bits being zero
            // in the block data.
            layers[0][bitShift] |= (v << 2);
            bitShift += 2;
        }
        while (bitShift < 11562);
    }

    /**
     * Places the view at map cell (x, y). It clears every scroll counter and redraws the 24x18
     * visible cells into buffer columns 0-23 and rows 0-17. It then arranges the ring so that
     * buffer pixel 1 lands at screen offset -8 and buffer pixel 0 wraps to a one-pixel piece at
     * 191. That one-pixel shift is why scrollOffsetX and scrollOffsetY start at 8*cell+1.
     */
    public final static void reset(int x, int y)
    {
        rowCursor = 127;

        offsetXB = -8;
        offsetXA = -8;

        offsetYA = -8;
        offsetYB = -8;

        stepIndex = 0;
        burstIndex = 0;
        scrollStepA = 0;
        scrollStepB = 0;
        scrollPhase = 0;
        layerA = 0;
        layerB = 0;
        pendingCount = 0;

        mapX = x;
        mapY = y;

        // The loop counters are the shared cellCol and cellRow that drawCell reads. They only take
        // effect while overrideX is negative.
        for (cellRow = 0; cellRow < 18; cellRow++)
        {
            for (cellCol = 0; cellCol < 24; cellCol++)
            {
                drawX = cellCol;
                drawY = cellRow;
                drawCell();
            }
        }

        // Ring state: sliceWidthA + sliceWidthB = 200 and sliceHeightA + sliceHeightB = 152.
        // offsetXA = -8 + 199 and offsetYA = -8 + 151.
        sliceHeightB = 151;
        sliceWidthB = 199;
        sliceWidthA = 1;
        sliceHeightA = 1;
        offsetYA = 143;
        offsetXA = 191;
        fractionX = 1;
        scrollFraction = 152;
        wrapIndex = 0;
        wrapIndexY = 0;
        // Incoming edges go to buffer column 24 and row 18, the spare ones the loop left
        // unpainted.
        rowCursor = 18;
        colCursor = 24;

        scrollOffsetX = mapX << 3;
        scrollOffsetX++;

        scrollOffsetY = mapY << 3;
        scrollOffsetY++;
    }

    /**
     * Reads "/tbg", which holds three layer records in the order 2, 1, 0. Layer 0 keeps only its
     * block table and takes its tiles from PNG images. Layers 1 and 2 get their tile sheets
     * painted pixel by pixel from palette data. The constructor then allocates the ring buffer and
     * fills the two speed tables.
     */
    public TileMap()
    {
        int colourLookup[][] = null;

        try
        {
            brickImage = Image.createImage("/brick.png");

            InputStream istream = this.getClass().getResourceAsStream("/tbg");
            DataInputStream in = new DataInputStream(istream);

            layers[0] = new byte[11562];
            layers[1] = new byte[410];
            layers[2] = new byte[1050];

            int layerIndex = 3;

            while (--layerIndex >= 0)
            {
                // skip unused byte
                GameCanvas.readUnsignedByte(in);

                // Header fields are big-endian 16-bit values separated by skipped bytes. The block
                // table that follows is mapWidth*mapHeight*2 bytes.
                int mapWidth = GameCanvas.readUnsignedByte(in) << 8;
                mapWidth += GameCanvas.readUnsignedByte(in);

                int mapHeight = GameCanvas.readUnsignedByte(in) << 8;
                mapHeight += GameCanvas.readUnsignedByte(in);

                rawLayers[layerIndex] = new byte[mapWidth * mapHeight * 2];

                // skip unused byte
                GameCanvas.readUnsignedByte(in);

                // This value is used as the number of 16-colour palettes.
                int bitsPerTile = GameCanvas.readUnsignedByte(in) << 8;
                bitsPerTile += GameCanvas.readUnsignedByte(in);

                // skip unused byte
                GameCanvas.readUnsignedByte(in);

                int numberOfTiles = (GameCanvas.readUnsignedByte(in) << 8)+GameCanvas.readUnsignedByte(in);

                GameCanvas.readUnsignedByte(in);                

                if (layerIndex == 0)
                {
                    // Layer 0 keeps only its block table and takes its tile art from tiles.png.
                    GameCanvas.readFully(in, rawLayers[layerIndex], mapWidth * mapHeight * 2);

                    tilesImage = Image.createImage("/tiles.png");
                    greenTilesImage = Image.createImage("/green_tiles.png");

                    tileImages[0][0] = tilesImage;
                }
                else
                {
                    tilePixels = new byte[numberOfTiles << 5];
                    tilePalette = new byte[numberOfTiles];

                    int r, g, b;
                    int colourFile;

                    int iterator, iterator2;
                    int paletteIterator = 0;
                    int colourIterator = 0;
                    int lastIndex = 0;

                    int t = 0;
                    int q = -1;

                    palettes = new int[bitsPerTile][16];

                    while (paletteIterator < bitsPerTile)
                    {
                        colourIterator = 0;

                        while (colourIterator < 16)
                        {
                            // Each 16-bit entry becomes a 0xRRGGBB value: bits 0-3 move to bits
                            // 4-7, bits 4-7 to bits 12-15, and bits 8-11 to bits 20-23; bits 12-15
                            // are dropped. For example, 0x0F80 becomes 0xF08000.
                            colourFile = GameCanvas.readUnsignedByte(in) << 8;
                            colourFile += GameCanvas.readUnsignedByte(in);

                            r = (colourFile & 0xf) << 4;
                            b = (colourFile >> 4);
                            g = (b & 0xf) << 12;
                            b = (b >> 4) & 0xf;
                            b = b << 20;
                            r = r + g + b;
                            palettes[paletteIterator][colourIterator] = r;

                            colourIterator++;
                        }

                        paletteIterator++;
                    }

                    // After the palettes come one palette number per tile, then 32 pixel bytes per
                    // tile, then the block table.
                    GameCanvas.readFully(in, tilePalette, numberOfTiles);
                    GameCanvas.readFully(in, tilePixels, (numberOfTiles << 5));

                    GameCanvas.readFully(in, rawLayers[layerIndex], mapWidth * mapHeight * 2);

                    scrollOffsetX = 0;
                    scrollOffsetY = 0;

                    mapX = 0;
                    mapY = 0;

                    loadTime = System.currentTimeMillis();

                    int color;

                    colourLookup = new int[8][8];

                    for (t = 0; t < numberOfTiles; t++)
                    {
                        // Opens a new sheet every 1000 tiles. Its height covers all tiles in rows
                        // of 32: 100 tiles give (101/32+1)*8 = 32 pixels.
                        if ((t % 1000) == 0)
                        {
                            q++;

                            tileImages[layerIndex][q] = Image.createImage(256, ((numberOfTiles+1)/32+1)*8);
                            graphics = tileImages[layerIndex][q].getGraphics();
                        }

                        // Each tile takes 32 bytes; the high nibble of each byte is the left pixel
                        // of its pair.
                        paletteIterator = t << 5;

                        for (r = 0; r < 8; r++)
                        {
                            colourIterator = 0;
                            for (b = 0; b < 4; b++)
                            {
                                colourFile = tilePixels[paletteIterator++] & 0xff;
                                colourLookup[r][colourIterator++] = colourFile >> 4;
                                colourLookup[r][colourIterator++] = colourFile & 0xf;
                            }
                        }

                        int[] set = palettes[tilePalette[t]];

                        // Sheet position is column t&31 and top (t>>5)*8 while q is 0. For t=37
                        // that is x 40, y 8, which matches how drawCell looks tiles up.
                        iterator = (t - (q << 8)) & 31;
                        iterator2 = ((t - (q << 8)) >> 5) << 3;

                        lastIndex = iterator << 3;

                        // Each pixel is painted as a one-point line in its palette colour.
                        // lastIndex steps back 8 at the end of each row.
                        for (iterator = 0; iterator < 8; iterator++)
                        {
                            for (paletteIterator = 0; paletteIterator < 8; paletteIterator++)
                            {
                                color = set[colourLookup[iterator][paletteIterator]];
                                graphics.setColor(color);
                                graphics.drawLine(lastIndex, iterator2, lastIndex, iterator2);
                                lastIndex++;
                            }

                            lastIndex -= 8;
                            iterator2++;
                        }

                    }

                    loadTime = System.currentTimeMillis() - loadTime;
                }
            }

            in = null;

            istream.close();

            istream = null;

            tilePixels = null;
            tilePalette = null;
            palettes = null;
            
            // 200 pixels gives the ring's 25 columns. The ring uses 152 of the 208 rows.
            bufferImage = Image.createImage(200, 208);

            // From here on, drawCell always paints into the ring buffer.
            graphics = bufferImage.getGraphics();
        }
        catch (Exception e)
        {
            System.out.println("Failed to read TBG!!!!: " + e);
        }

        // Base 2 plus 3 extra cells spread by stepping 4 and wrapping back 7: indexes 0, 4 and 1
        // get 3, giving 3,3,2,2,3,2,2,2.
        tempIndex = 2;
        burstIndex = 3;
        
        for (int i = 0; i < 8; i++)
        {
            speedsA[i] = (byte) tempIndex;
        }

        int index = 0;

        do
        {
            if (burstIndex > 0)
            {
                speedsA[index]++;
                burstIndex--;
            }

            index += 4;

            if (index > 7 && burstIndex > 0)
            {
                index -= 7;
            }
        }
        while (index < 8);

        // Base 3 plus 1 extra at index 0, giving 4,3,3,3,3,3,3,3.
        tempIndex = 3;
        stepIndex = 1;

        for (int i = 0; i < 8; i++)
        {
            speedsB[i] = (byte) tempIndex;
        }

        index = 0;

        do
        {
            if (stepIndex > 0)
            {
                speedsB[index]++;
                stepIndex--;
            }

            index += 4;

            if (index > 7 && stepIndex > 0)
            {
                index -= 7;
            }
        }
        while (index < 8);
    }

    /**
     * Paints one 8x8 buffer cell at cell (drawX, drawY). The map cell is (mapX+cellCol,
     * mapY+cellRow), or the override coordinates when overrideX is 0 or more. Unless altTiles is
     * set, a background pass comes first, then layer 0 is blitted over it.
     */
    public final static void drawCell()
    {
        drawX = drawX << 3;
        drawY = drawY << 3;

        int index = 2;

        int i;
        int world;
        int x, y;
        int width;
        int set;

        if (GameCanvas.altTiles)
        {
            index--;
        }

        while (--index >= 0)
        {
            x = overrideX;
            y = overrideY;
            width = 140;

            if (x < 0)
            {
                x = cellCol + mapX;
                y = cellRow + mapY;
                i = index;
            }
            else
            {
                i = index;
            }

            // Background source by map position. x below 74 uses layer 1, repeating every 4
            // columns. Cells at x 74-107 and y 26 and up use layer 2, shifted by (74, 26): x=80,
            // y=30 reads layer-2 cell (6, 4). Other cells get a solid fill, or the brick image for
            // x 108-137 with y 24 and up.
            if (i > 0)
            {
                if (x >= 74)
                {
                    if (y < 26 || x >= 74+34)
                    {
                        graphics.setColor(0x0060);
                        graphics.setClip(drawX, drawY, 8, 8);

                        if (x >= 74+34 && x < 74 + 34+30
                            && y >= 24)
                        {
                            // Shifts the brick image left by (y%3)*8, so successive rows show
                            // different 8-pixel slices. For y=25 the shift is 8.
                            graphics.drawImage(brickImage, drawX - ((y % 3) << 3), drawY, 0);
                        }
                        else
                        {
                            graphics.fillRect(drawX, drawY, 8, 8);
                        }

                        // Skips only this pass; the layer-0 pass still draws on top.
                        continue;
                    }

                    x -= 74;
                    y -= 26;

                    i = 2;
                }

                width = 34;
                
                if (i == 1)
                {
                    x = x % 4;
                    width = 4;
                }
            }

            set = (((y * width) + x) << 1);

            world = ((layers[i][set] & 3) << 8) + (layers[i][set+1] & 0xff);

            graphics.setClip(drawX, drawY, 8, 8);

            // Sheets hold 32 tiles per row, so tile 70 sits at left 48, top 16. The clip limits
            // the drawn area to that one tile.
            int left = (world & 31) << 3;
            int top = (world >> 5) << 3;

            graphics.drawImage(tileImages[i][0], drawX - left, drawY - top, 0);
        }
    }

    /**
     * Stores pendingTile (10 bits) and pendingType (the type bits) into layer 0 at (overrideX,
     * overrideY). The cell is redrawn if it is currently buffered.
     */
    static void writeTile()
    {
        // Byte offset of the two-byte cell word in the 140-wide layer 0.
        int i = (overrideY * 140) + overrideX;
        i = i << 1;

        // pendingTile above 1023 or a large pendingType would overlap the other field in the high
        // byte.
        layers[0][i] = (byte) ((pendingTile >> 8) | (pendingType << 2));
        layers[0][i + 1] = (byte) (pendingTile  & 0xff);

        // redraw the cell when it lies inside the buffered window
        if (overrideX >= mapX
            && overrideY >= mapY
            && overrideX < mapX + 25
            && overrideY < mapY + 19
            )
        {
            // scrollOffsetX + offsetXA only changes by multiples of 200, so the shift yields the
            // reset column plus 25, modulo 25. For a reset at mapX=12: (97+191+8)>>3 = 37, and
            // overrideX 20 maps to buffer column (20-37+25)%25 = 8. The row calculation works the
            // same way with 19 rows.
            drawX = (overrideX - ((scrollOffsetX + offsetXA + 8) >> 3) + 25) % 25;
            drawY = (overrideY - ((scrollOffsetY + offsetYA + 8) >> 3) + 19) % 19;
            drawCell();
        }
    }

    /**
     * Moves the view one pixel left. While the step is under way, it pre-draws part of map column
     * mapX-1 into the spare buffer column colCursor. After 8 pixels it shifts mapX and the wrap
     * cursors, and it moves the ring pieces every call.
     */
    public final static void scrollLeft()
    {
        if (scrollOffsetX == -8)
        {
            return;
        }

        // scrollPhase below 1 means no rightward step is under way. scrollStepB counts the rows of
        // the incoming column already drawn.
        if (mapX > 0 && scrollPhase < 1 && scrollStepB < 19)
        {
            cellCol = -1;
            rowIndex = mapY + scrollStepB - 1;
            tempIndex = scrollStepB + wrapIndexY;
            cellRow = (byte) scrollStepB;

            // Caps the index at the last of the eight entries in speedsA.
            if (burstIndex > 7)
            {
                burstIndex = 7;
            }

            for (int step = 0; step < speedsA[burstIndex]; step++)
            {
                if (scrollStepB < 19 && rowIndex < 40)
                {
                    // Wraps tempIndex to a buffer row in 0..18.
                    if (tempIndex > 18)
                    {
                        tempIndex -= 19;
                    }

                    drawX = colCursor;
                    drawY = tempIndex;
                    drawCell();

                    scrollStepB++;
                    rowIndex++;
                    tempIndex++;
                    cellRow++;
                }
            }

            burstIndex++;
        }

        scrollOffsetX--;

        scrollPhase--;

        // Reaching phase 0 again ends the step, so progress on both edge columns restarts.
        if (scrollPhase == 0)
        {
            pendingCount = 0;
            scrollStepB = 0;
            burstIndex = 0;
        }

        if (scrollPhase < -7)
        {
            burstIndex = 0;

            mapX--;
            pendingCount = 0;
            scrollStepB = 0;
            scrollPhase = 0;

            // The column just pre-drawn at colCursor becomes the new wrapIndex, and the old
            // rightmost column becomes the spare.
            colCursor--;
            if (colCursor < 0)
            {
                colCursor = 24;
            }

            wrapIndex--;
            if (wrapIndex < 0)
            {
                wrapIndex = 24;
            }

            // If a vertical step is under way, the half-built top or bottom row also needs its
            // cell in the new first column, and its counter grows by one.
            if (scrollStepA != 0)
            {
                if (scrollStepA < 0)
                {
                    layerB = 0;
                    if (mapY > 1)
                    {
                        cellCol = 0;
                        cellRow = -1;
                        drawX = wrapIndex;
                        drawY = rowCursor;
                        layerA++;
                        drawCell();
                    }
                }
                else
                {
                    layerA = 0;
                    if (mapY + 18 < 41)
                    {
                        drawX = wrapIndex;
                        drawY = rowCursor;
                        cellCol = 0;
                        cellRow = 18;
                        layerB++;
                        drawCell();
                    }
                }
            }
        }

        // Shifts the ring one pixel. When fractionX falls to 0 or below, all four values wrap by
        // 200.
        offsetXA++;
        sliceWidthA--;
        sliceWidthB++;
        fractionX--;

        if (fractionX <= 0)
        {
            offsetXA -= 200;
            sliceWidthA += 200;
            sliceWidthB -= 200;
            fractionX += 200;
        }
    }

    /**
     * The mirror of scrollLeft toward higher map x. It stops at 936 = 117*8 and draws the incoming
     * column at cellCol 24.
     */
    public final static void scrollRight()
    {
        if (scrollOffsetX == 936)
        {
            return;
        }
        // The right column is map column mapX+24. scrollPhase above -1 means no leftward step is
        // under way.
        if (mapX < 117
            && scrollPhase > -1
            && pendingCount < 19)
        {
            cellCol = 24;
            rowIndex = mapY + pendingCount - 1;
            tempIndex = pendingCount + wrapIndexY;
            cellRow = (byte) pendingCount;
            if (burstIndex > 7)
            {
                burstIndex = 7;
            }

            for (int step = 0; step < speedsA[burstIndex]; step++)
            {
                if (pendingCount < 19 && rowIndex< 40)
                {
                    if (tempIndex > 18)
                    {
                        tempIndex -= 19;
                    }

                    drawX = colCursor;
                    drawY = tempIndex;
                    drawCell();

                    pendingCount++;
                    rowIndex++;
                    cellRow++;
                    tempIndex++;
                }
            }

            burstIndex++;
        }

        scrollOffsetX++;
        scrollPhase++;

        if (scrollPhase == 0)
        {
            burstIndex = 0;
            pendingCount = 0;
            scrollStepB = 0;
        }

        // Runs before mapX++, so cellCol still refers to the old origin. It draws the next pending
        // cell of a half-built row so that row keeps pace with the column shift.
        if (scrollPhase > 7)
        {
            burstIndex = 0;

            if (scrollStepA != 0)
            {
                if (scrollStepA < 0)
                {
                    layerB = 0;

                    if (mapY > 1)
                    {
                        if (layerA < 24)
                        {
                            tempIndex = layerA + wrapIndex;
                            cellCol = (byte) layerA;
                        }
                        else
                        {
                            tempIndex = 24 + wrapIndex;
                            cellCol = 24;
                        }

                        if (tempIndex > 24)
                        {
                            tempIndex -= 25;
                        }

                        cellRow = -1;

                        drawX = tempIndex;
                        drawY = rowCursor;

                        drawCell();
                    }
                }
                else
                {
                    layerA = 0;

                    if (mapY + 18 < 41)
                    {
                        if (layerB < 24)
                        {
                            tempIndex = layerB + wrapIndex;
                            cellCol = (byte) layerB;
                        }
                        else
                        {
                            tempIndex = 24 + wrapIndex;
                            cellCol = 24;
                        }

                        if (tempIndex > 24)
                        {
                            tempIndex -= 25;
                        }

                        cellRow = 18;

                        drawX = tempIndex;
                        drawY = rowCursor;

                        drawCell();
                    }
                }
            }

            mapX++;
            pendingCount = 0;
            scrollStepB = 0;
            scrollPhase = 0;

            // Both cursors wrap in 0..24 and stay one column apart.
            colCursor++;
            if (colCursor > 24)
            {
                colCursor = 0;
            }

            wrapIndex++;
            if (wrapIndex > 24)
            {
                wrapIndex = 0;
            }
        }

        offsetXA--;
        sliceWidthA++;
        sliceWidthB--;
        fractionX++;

        // Once fractionX reaches 200, the ring values wrap back by 200.
        if (fractionX >= 200)
        {
            offsetXA += 200;
            sliceWidthA -= 200;
            sliceWidthB += 200;
            fractionX -= 200;
        }
    }

    /**
     * Moves the view one pixel up. While the step is under way, it pre-draws cells of map row
     * mapY-1 into the spare buffer row rowCursor: speedsB[stepIndex] cells per call, counted in
     * layerA. After 8 pixels it shifts mapY and the row cursors.
     */
    public final static void scrollUp()
    {
        if (scrollOffsetY == 1)
        {
            return;
        }

        if (mapY > 1
            && scrollStepA < 1
            && layerA < 24)
        {
            cellRow = -1;
            // Buffer column for cellCol layerA is (wrapIndex + layerA) mod 25.
            tempIndex = wrapIndex + layerA;
            cellCol = (byte) layerA;
            for (int step = 0; step < speedsB[stepIndex]; step++)
            {
                if (layerA < 24)
                {
                    if (tempIndex > 24)
                    {
                        tempIndex -= 25;
                    }

                    drawX = tempIndex;
                    drawY = rowCursor;
                    drawCell();

                    layerA++;
                    cellCol++;
                    tempIndex++;
                }
            }

            stepIndex++;
        }

        scrollOffsetY--;
        scrollStepA--;
        if (scrollStepA == 0)
        {
            layerA = 0;
            layerB = 0;
            stepIndex = 0;
        }

        // After 8 pixels, the pre-drawn row becomes the top row. rowCursor and wrapIndexY both
        // wrap in 0..18.
        if (scrollStepA < -7)
        {
            stepIndex = 0;

            mapY--;
            layerA = 0;
            layerB = 0;
            scrollStepA = 0;

            rowCursor--;
            if (rowCursor < 0)
            {
                rowCursor = 18;
            }

            wrapIndexY--;
            if (wrapIndexY < 0)
            {
                wrapIndexY = 18;
            }

            // If a horizontal step is under way, the half-built left or right column gets its cell
            // for the new top row, and its counter grows by one.
            if (scrollPhase != 0)
            {
                if (scrollPhase < 0)
                {
                    pendingCount = 0;

                    if (mapX > 0)
                    {
                        cellRow = 0;
                        cellCol = -1;
                        scrollStepB++;
                        drawX = colCursor;
                        drawY = wrapIndexY;
                        drawCell();
                    }
                }
                else
                {
                    scrollStepB = 0;

                    if (mapX + 24 < 140)
                    {
                        cellRow = 0;
                        cellCol = 24;
                        pendingCount++;
                        drawX = colCursor;
                        drawY = wrapIndexY;
                        drawCell();
                    }
                }
            }
        }

        offsetYA++;
        sliceHeightA--;
        sliceHeightB++;
        // From reset, scrollFraction goes 152 to 0 and wraps to 23104. The B pieces then start at
        // buffer row 152 with height 0, and the A pieces cover all 152 rows.
        scrollFraction -= 152;

        if (scrollFraction <= 0)
        {
            offsetYA -= 152;
            sliceHeightA += 152;
            sliceHeightB -= 152;
            scrollFraction += 23104;
        }
    }

    /**
     * The mirror of scrollUp toward higher map y. It stops at 184 = 23*8 + 1 px and draws at
     * cellRow 18.
     */
    public final static void scrollDown()
    {
        if (scrollOffsetY == 184)
        {
            return;
        }

        // Row 18 of the view is map row mapY+18. scrollStepA above -1 means no upward step is
        // under way.
        if (mapY < 26
            && scrollStepA > -1
            && layerB < 24)
        {
            cellRow = 18;
            tempIndex = layerB + wrapIndex;
            cellCol = (byte) layerB;
            for (int step = 0; step < speedsB[stepIndex]; step++)
            {
                if (layerB < 24)
                {
                    if (tempIndex > 24)
                    {
                        tempIndex -= 25;
                    }

                    drawX = tempIndex;
                    drawY = rowCursor;
                    drawCell();

                    layerB++;
                    cellCol++;
                    tempIndex++;
                }
            }

            stepIndex++;
        }

        scrollOffsetY++;
        scrollStepA++;

        if (scrollStepA == 0)
        {
            stepIndex = 0;
            layerB = 0;
            layerA = 0;
        }

        // Before mapY++, draws the next pending cell of a half-built left or right column, using
        // cellRow relative to the old origin.
        if (scrollStepA > 7)
        {
            if (scrollPhase != 0)
            {
                if (scrollPhase < 0)
                {
                    pendingCount = 0;

                    if (mapX > 0)
                    {
                        if (scrollStepB < 18)
                        {
                            tempIndex = scrollStepB + wrapIndexY;
                            cellRow = (byte) scrollStepB;
                        }
                        else
                        {
                            tempIndex = 18 + wrapIndexY;
                            cellRow = 18;
                        }

                        if (tempIndex > 18)
                        {
                            tempIndex -= 19;
                        }

                        cellCol = -1;

                        drawX = colCursor;
                        drawY = tempIndex;

                        drawCell();
                    }
                }
                else
                {
                    scrollStepB = 0;

                    if (mapX + 24 < 140)
                    {
                        if (pendingCount < 18)
                        {
                            tempIndex = pendingCount + wrapIndexY;
                            cellRow = (byte) pendingCount;
                        }
                        else
                        {
                            tempIndex = 18 + wrapIndexY;
                            cellRow = 18;
                        }

                        if (tempIndex > 18)
                        {
                            tempIndex -= 19;
                        }

                        cellCol = 24;

                        drawX = colCursor;
                        drawY = tempIndex;

                        drawCell();
                    }
                }
            }

            mapY++;
            layerA = 0;
            layerB = 0;
            stepIndex = 0;
            scrollStepA = 0;

            rowCursor++;
            if (rowCursor > 18)
            {
                rowCursor = 0;
            }

            wrapIndexY++;
            if (wrapIndexY > 18)
            {
                wrapIndexY = 0;
            }
        }

        offsetYA--;
        sliceHeightA++;
        sliceHeightB--;
        scrollFraction += 152;

        // Once scrollFraction reaches 23104 (152 rows times 152), the ring values wrap back by 152
        // rows.
        if (scrollFraction >= 23104)
        {
            offsetYA += 152;
            sliceHeightA -= 152;
            sliceHeightB += 152;
            scrollFraction -= 23104;
        }
    }

    /**
     * Copies the ring buffer to GameCanvas.currentGraphics in up to four clipped pieces. The B
     * pieces show the buffer from (fractionX, scrollFraction/152) at screen (offsetXB,
     * 40+offsetYB); the A pieces show it from pixel 0 at (offsetXA, 40+offsetYA). This puts the
     * ring's seam between the pieces. Pieces of zero size are skipped, and the last clip stays
     * set.
     */
    public final static void drawBuffer()
    {
        if (sliceHeightA > 0)
        {
            if (sliceWidthA > 0)
            {
                GameCanvas.currentGraphics.setClip(0 + offsetXA, 40 + offsetYA, sliceWidthA, sliceHeightA);
                GameCanvas.currentGraphics.drawImage(bufferImage, 0 + offsetXA, 40 + offsetYA, 0);
            }

            if (sliceWidthB > 0)
            {
                GameCanvas.currentGraphics.setClip(0 + offsetXB, 40 + offsetYA, sliceWidthB, sliceHeightA);
                GameCanvas.currentGraphics.drawImage(bufferImage, 0 + offsetXB - fractionX, 40 + offsetYA, 0);
            }
        }

        if (sliceHeightB > 0)
        {
            if (sliceWidthA > 0)
            {
                GameCanvas.currentGraphics.setClip(0 + offsetXA, 40 + offsetYB, sliceWidthA, sliceHeightB);
                GameCanvas.currentGraphics.drawImage(bufferImage, 0 + offsetXA, 40 + offsetYB - (scrollFraction / 152), 0);
            }

            if (sliceWidthB > 0)
            {
                GameCanvas.currentGraphics.setClip(0 + offsetXB, 40 + offsetYB, sliceWidthB, sliceHeightB);
                GameCanvas.currentGraphics.drawImage(bufferImage, 0 + offsetXB - fractionX, 40 + offsetYB - (scrollFraction / 152), 0);
            }
        }
    }
    
    /**
     * Returns the 10-bit tile number of the layer-0 cell at (x, y), using the 140-cell row width.
     */
    static int getTileIndex(int x, int y)
    {
        int index=(y*140+x)<<1;
        return((layers[0][index] & 3) << 8) | (layers[0][index+1] & 0xff);
    }

    static int getTileType(int x,int y)
    {
        // Returns the type bits that loadLevelMap or writeTile stored above bit 1 of the high
        // byte.
        return layers[0][(y*140+x)<<1]>>2;
    }
    
    static void restart()
    {
        // Restarts the view at map cell (12, 0).
        reset(12,0);
    }
}
