/*
 * Runs a MIDP game on one full-screen canvas. The constructor loads images, help strings and a
 * 300-byte default save, restores the stored scores and settings, and starts a thread that
 * executes run(). run() advances a state machine held in the static field state about every 50 ms
 * and then calls repaint(), so paint() draws whatever the last step left in the shared fields. Key
 * events arrive on the system thread and are latched in keyPending and keyCode for run() to
 * consume. loadStore() moves scores, checkpoints, the inventory bar and level cell values between
 * these fields and a record store.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The system thread calls paint, keyPressed, keyReleased, showNotify and hideNotify, while the
 * thread started in the constructor runs run(); both sides work on the fields declared at the end
 * of the class.
 */
public class GameCanvas
    extends Canvas
    implements Runnable
{

    /**
     * Starting the game thread is the last step, so run() begins with every asset, helper object
     * and restored field below already assigned.
     */
    public GameCanvas()
    {
        setFullScreenMode(true);
        // n starts at 1, so only sfxEnabled[0] is set; the array has a single entry.
        int n = 1;
        while(--n >= 0)
            sfxEnabled[n] = true;

        medium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        try
        {
            bar = Image.createImage("/bar.png");
            spotlightImage = Image.createImage("/spotlight.png");
            TileMap.loadLevelMap();
            backgroundImage = Image.createImage("/eg.png");
            breakImage = Image.createImage("/break.png");
            // The help resource holds one count byte followed by that many strings in the readUTF
            // format; texts is sized from the count, so it holds 0 to 255 entries.
            InputStream inputstream = getClass().getResourceAsStream("/hlp");
            DataInputStream datainputstream = new DataInputStream(inputstream);
            int count = readUnsignedByte(datainputstream) & 0xff;
            texts = new String[count];
            for(int i = 0; i < count; i++)
                texts[i] = datainputstream.readUTF();

            inputstream.close();
            InputStream storeStream = getClass().getResourceAsStream("default_store.bin");
            // The 300-byte default record goes into bufDefaultStore, which seeds a new record
            // store and is the level-state source whenever saveEnabled is false.
            readFully(new DataInputStream(storeStream), bufDefaultStore, 300);
            storeStream.close();
        }
        catch(Exception exception) { }
        sprite = new Sprite("/player_sp2");
        spriteBar = new Sprite("/inventory_sp2");
        actualSprite = sprite;
        // Walking on foot uses animation set 0; set 1 replaces it while inVehicle is true.
        anims = animSets[0];
        animLengths = animLengthSets[0];
        world = new GameLevel();
        menu = new Menu();
        sound = new SoundPlayer();
        // Starts the splash state 6 with a 150-frame countdown, about 7.5 seconds at the 50 ms
        // frame pace.
        timer = 150;
        state = 6;
        keyPending = false;
        world.loadLevel();
        int k = 3;
        while(--k >= 0)
            codeDigits[k] = '\uFFFF';

        // With saveEnabled false, loadStore(true) takes scores and the sound flag from the record
        // but the level state from bufDefaultStore, so the level starts in its default state.
        saveEnabled = false;
        loadStore(true);
        saveEnabled = true;
        (new Thread(this)).start();
    }

    /**
     * Input is latched in keyPending and keyCode and consumed by the game thread. A handler that
     * acts on a key clears keyPending so it is not repeated every frame.
     */
    public void keyPressed(int i)
    {
        keyPending = true;
        keyCode = i;
    }

    /**
     * Releasing any key clears the latch, so a key whose handler leaves keyPending set acts on
     * every frame until release; continued walking, climbing and ducking depend on this.
     */
    public void keyReleased(int i)
    {
        keyPending = false;
    }

    /**
     * Draws one frame for the current state and, in the play and code-entry states, the
     * elapsed-time header. Besides reading fields set by run(), it also counts down messageTimer,
     * clears hitTileIndex and sets msg.
     */
    protected void paint(Graphics g)
    {
        // Nothing is drawn while hideNotify has marked the game suspended.
        if(suspendState > 0)
            return;
        // drawMessage draws through currentGraphics, so it only works inside a paint call after
        // this assignment.
        currentGraphics = g;
        if(suspendState > 0)
            return;
        switch(state)
        {
        case 0:
        case 5:
        {
            // The play and caught states draw nothing until showHeader is set; the reset in states
            // 3 and 4 clears it.
            if(!showHeader)
                break;
            // The world is painted in two passes, startCell..drawEnd before the player and the
            // rest after. Sprites in the second range therefore appear in front of the player.
            TileMap.drawBuffer();
            GameLevel.startCell = GameLevel.startIndex;
            GameLevel.drawEnd = GameLevel.blockEnd;
            // In the duck frames 12 and 13, monsterStart..blockEnd moves into the second pass, so
            // those cells are drawn over the crouching player.
            if(charFrame == 12 || charFrame == 13)
                GameLevel.drawEnd = GameLevel.monsterStart;
            GameLevel.mode = 1;
            // With the alternate tiles active, only the first pass is painted, covering 0..startIndex
            // in mode 0.
            if(altTiles)
            {
                g.setClip(0, 0, 176, 208);
                GameLevel.startCell = 0;
                GameLevel.drawEnd = GameLevel.startIndex;
                GameLevel.mode = 0;
            }
            world.draw();
            // In play the sprite is drawn 2 pixels left of and 1 pixel above charX, charY; the
            // title screen in state 7 draws it without this offset.
            actualSprite.x = charX - 2;
            actualSprite.y = charY - 1;
            actualSprite.frame = actualFrame;
            int boxX = 0;
            int boxY = 0;
            byte boxW = 0;
            byte boxH = 0;
            // A hotspot's tile column and row are multiplied by 8 to give pixels, shifted by the
            // scroll and then by the icon offset. Example: column 20, scrollOffsetX 100 and offset
            // 3 give x = 160 - 100 + 3 = 63.
            if(hotspot >= 0)
            {
                boxX = (hotspotX[hotspot] << 3) - TileMap.scrollOffsetX + iconXoff[hotspot];
                boxY = (hotspotY[hotspot] << 3) - TileMap.scrollOffsetY + iconYoff[hotspot];
                boxW = iconW[hotspot];
                boxH = iconH[hotspot];
            }
            // Every hotspot outline except hotspot 5 is drawn before the player and the second
            // world pass, so scenery can cover it; hotspot 5 is outlined after both passes.
            if(boxW > 0 && hotspot != 5)
            {
                g.setClip(0, 0, 176, 208);
                g.setColor(65280);
                g.drawRect(boxX, boxY, boxW, boxH);
            }
            actualSprite.draw();
            // The break image marks a cell just broken through grabIndex; resetting hitTileIndex
            // here shows it for a single painted frame.
            if(hitTileIndex >= 0)
            {
                g.setClip(0, 0, 208, 176);
                g.drawImage(breakImage, (GameLevel.tileX[hitTileIndex] << 3) - TileMap.scrollOffsetX - 8, (GameLevel.tileY[hitTileIndex] << 3) - TileMap.scrollOffsetY + 24, 0);
                hitTileIndex = -1;
            }
            if(!altTiles)
            {
                GameLevel.startCell = GameLevel.drawEnd;
                GameLevel.drawEnd = GameLevel.cellCount;
                world.draw();
            }
            g.setClip(0, 0, 176, 208);
            if(boxW > 0 && hotspot == 5)
            {
                g.setColor(65280);
                g.drawRect(boxX, boxY, boxW, boxH);
            }
            g.setColor(0);
            // the first nine spotlights circle around the moving centre, the rest patrol horizontally
            int dx = spotPosX;
            int dy = -spotPosY;
            // The offset (dx, dy) turns a quarter turn to (-dy, dx) after each of spotlights 8
            // down to 0, except after spotlight 8, where dx becomes dy instead. Example: spotPos
            // (-32, -4) gives offsets (-32, 4) for 8, (4, -32) for 7, (32, 4) for 6 and (-4, 32)
            // for 5. The collision loop in run() repeats this sequence, so drawn and tested
            // positions match.
            int n = 12;
            while(--n >= 0)
            {
                int sx = spotlightX[n];
                int sy = spotlightY[n];
                if(n < 9)
                {
                    sx += dx;
                    sy += dy;
                    int t = dx;
                    dx = -dy;
                    if(n == 8)
                        dx = dy;
                    dy = t;
                }
                g.drawImage(spotlightImage, sx - TileMap.scrollOffsetX, (sy - TileMap.scrollOffsetY) + 40, 0);
            }
            g.drawImage(Menu.logoImage, 0, 0, 0);
            // The inventory bar image sits at y 168; its five slots start at x 21, 29 pixels
            // apart, at y 176.
            g.drawImage(bar, 0, 168, 0);
            Sprite.useAltLayout = true;
            // Slots are drawn last to first, and a slot's sprite frame is its cell's type minus
            // 17. Example: slot 2 holding a type-27 cell draws frame 10 at x = 21 + 58 = 79.
            int slot = barCount;
            while(--slot >= 0)
            {
                byte cell = itemSlots[slot];
                int frame = GameLevel.tMap[cell] - 17;
                int px = 21 + 29 * slot;
                spriteBar.x = px;
                spriteBar.y = 176;
                // For a used cell (value -1), frame 12 becomes 2 and frame 11 becomes 17; whenever
                // the frame is then 2 or 17, frame 12 or 11 is drawn first and the remapped frame
                // over it.
                if(GameLevel.vals[cell] == -1)
                {
                    if(frame == 12)
                        frame = 2;
                    else
                    if(frame == 11)
                        frame = 17;
                    if(frame == 2 || frame == 17)
                    {
                        spriteBar.frame = 12;
                        if(frame == 17)
                            spriteBar.frame = 11;
                        spriteBar.draw();
                    }
                }
                spriteBar.frame = frame;
                spriteBar.draw();
                // Frames 8 to 10 are the code-digit items of types 25 to 27; each shows its
                // codeDigits character centred over the slot, anchor 17 being HCENTER | TOP.
                if(frame >= 8 && frame <= 10)
                {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    g.setFont(medium);
                    g.drawChar(codeDigits[frame - 8], px + 10, 178, 17);
                }
            }
            Sprite.useAltLayout = false;
            g.setClip(0, 0, 176, 208);
            g.setColor(65280);
            // barPos is -1 when nothing is selected, and then no outline is drawn.
            if(barPos >= 0)
                g.drawRect(21 + 29 * barPos, 176, 19, 19);
            // One message shows per frame, in this priority: a timed message, the text of an item
            // in reach, then the label of a type-12 cell at feedPos. messageTimer counts down once
            // per paint.
            if(messageTimer > 0)
            {
                drawMessage();
                messageTimer--;
            } else
            if(GameLevel.itemInReach >= 0)
            {
                byte type = GameLevel.tMap[GameLevel.itemInReach];
                byte value = GameLevel.vals[GameLevel.itemInReach];
                // Used or consumed items switch to an alternate type so their text comes from
                // another entry.
                if(value == -1 || value == 1)
                    if(type == 12)
                        type = 2;
                    else
                    if(type == 34)
                        type = 19;
                // Item types start at 17, so type - 17 indexes itemTextIndex from zero, and the
                // entry is then offset by 28 into texts. Example: type 19 reads
                // texts[itemTextIndex[2] + 28].
                int text = itemTextIndex[type - 17] + 28;
                msg = texts[text];
                drawMessage();
            } else
            if(feedPos >= 0 && GameLevel.tMap[feedPos] == 12)
            {
                // labels holds one char array per code, so the cell's phase value picks the array
                // shown as text.
                msg = String.valueOf(GameLevel.labels[GameLevel.phase[feedPos]]);
                drawMessage();
            }
            // In the caught state 5 the text blinks, visible while timer % 10 is 5 to 9; four
            // black copies shifted by one pixel outline the red copy drawn last.
            if(state == 5 && timer % 10 >= 5)
            {
                g.setClip(0, 0, 176, 208);
                g.setFont(medium);
                g.setColor(0);
                g.drawString(texts[45], 87, 80, 17);
                g.drawString(texts[45], 89, 80, 17);
                g.drawString(texts[45], 88, 79, 17);
                g.drawString(texts[45], 88, 81, 17);
                g.setColor(0xff0000);
                g.drawString(texts[45], 88, 80, 17);
            }
            break;
        }

        // State 1 adds texts[59] right-aligned at the bottom and then shares the code panel below
        // with state 2.
        case 1:
        {
            String s = texts[59];
            Menu.font.x = 176 - Menu.font.textWidth(s);
            Menu.font.y = 196;
            Menu.font.draw(s);
        }
            // fall through

        case 2:
        {
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 40);
            g.setColor(9474192);
            g.drawRect(0, 0, 175, 39);
            // codeTimer 1 to 15 is the window after a failed check and shows the red result text;
            // 0 or above 15 shows the prompt and the digits entered so far.
            if(codeTimer <= 0 || codeTimer > 15)
            {
                // State 1 shows five entry characters and state 2 three; the loop runs from the
                // last index down, so codeEntry[0] is leftmost. Example: five characters land at x
                // 108, 98, 88, 78 and 68.
                int count = 5;
                int drawX = 108;
                int textIndex = 44;
                if(state == 2)
                {
                    count = 3;
                    drawX = 98;
                    textIndex = 47;
                }
                String s = texts[textIndex];
                Menu.font.x = 88 - (Menu.font.textWidth(s) >> 1);
                Menu.font.y = 3;
                Menu.font.draw(s);
                while(--count >= 0)
                {
                    Menu.font.drawChar(codeEntry[count], drawX, 21);
                    drawX -= 10;
                }
                break;
            }
            g.setColor(0xff0000);
            int textIndex = 46;
            if(state == 2)
                textIndex = 48;
            String s = texts[textIndex];
            Menu.font.x = 88 - (Menu.font.textWidth(s) >> 1);
            Menu.font.y = 3;
            Menu.font.draw(s);
            break;
        }

        // The splash fills the screen with one colour while its countdown runs, then falls through
        // to draw the background image centred, anchor 3 being HCENTER | VCENTER.
        case 6:
            if(timer > 0)
            {
                g.setColor(13372942);
                g.fillRect(0, 0, 176, 208);
            }
            // fall through

        case 8:
            g.drawImage(backgroundImage, 88, 104, 3);
            // After the countdown, timer keeps falling below zero, so timer % 10 ranges over -9 to
            // 0 and the prompt shows for 5 of every 10 frames.
            if(timer <= 0 && timer % 10 > -5)
            {
                String s = texts[60];
                Menu.font.x = 176 - Menu.font.textWidth(s) >> 1;
                Menu.font.y = 192;
                Menu.font.draw(s);
            }
            break;

        // The title screen fills the top 144 rows, draws the map buffer beneath them, then the
        // strolling character, one spotlight and the menu on top.
        case 7:
            g.setClip(0, 0, 176, 208);
            g.setColor(96);
            g.fillRect(0, 0, 208, 144);
            g.drawImage(TileMap.bufferImage, 0, 144, 0);
            actualSprite.x = charX;
            actualSprite.y = charY;
            actualSprite.frame = anims[charFrame][charState];
            actualSprite.draw();
            g.setClip(0, 0, 176, 208);
            g.drawImage(spotlightImage, spotX - TileMap.scrollOffsetX, spotY - TileMap.scrollOffsetY, 0);
            menu.paint(g);
            break;

        case 9:
            g.setClip(0, 0, 176, 208);
            g.setColor(96);
            g.fillRect(0, 0, 176, 208);
            menu.paint(g);
            break;

        // Name entry draws eight places right to left from x 120, so nameEntry[0] is at x 50; an
        // empty place shows '.', and the place at namePos blinks blank for half of each 10-frame
        // cycle.
        case 10:
        {
            g.drawImage(backgroundImage, 0, 0, 0);
            g.setFont(medium);
            g.setColor(0);
            g.fillRect(0, 96, 176, 16);
            g.setColor(9474192);
            g.drawRect(0, 96, 175, 15);
            int drawX = 120;
            int n = 8;
            while(--n >= 0)
            {
                char c = nameEntry[n];
                if(c == '\uFFFF')
                {
                    c = '.';
                    if(n == namePos && blinkTimer % 10 < 5)
                        c = ' ';
                }
                Menu.font.drawChar(c, drawX, 96);
                drawX -= 10;
            }
            Menu.font.y = 196;
            Menu.font.x = 0;
            Menu.font.draw(texts[24]);
            String s = texts[55];
            Menu.font.x = 176 - Menu.font.textWidth(s);
            Menu.font.draw(s);
            break;
        }

        case 11:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 40, 176, 128);
            menu.paint(g);
            break;

        // Both wipe states draw horizontal lines every 4 pixels from row timer; run() counts timer
        // 3, 2, 1, 0, so the four passes together cover every row as long as earlier lines stay on
        // screen.
        case 12:
        case 13:
        {
            g.setColor(0);
            g.setClip(0, 0, 176, 208);
            int lineY = timer;
            do
            {
                g.drawLine(0, lineY, 176, lineY);
                lineY += 4;
            } while(lineY < 208);
            break;
        }

        default:
            break;
        }
        // The clock shows hh:mm:ss from elapsedSeconds at y 164, drawn right to left so timeStr[0]
        // lands at x 56.
        if(showHeader && (state == 5 || state == 0 || state == 2 || state == 1))
        {
            formatTime(elapsedSeconds);
            Menu.font.setClip(0, 0, 176, 208);
            int drawX = 120;
            int n = 8;
            while(--n >= 0)
            {
                drawX -= 8;
                Menu.font.drawChar(timeStr[n], drawX, 164);
            }
        }
    }

    /**
     * Each pass handles suspension, runs one step of the current state, repaints and sleeps out
     * the rest of a 50 ms frame; the loop ends once state reaches 14, which the title menu's
     * choice 999 sets.
     */
    public void run()
    {
        while(state < 14)
        {
            // While suspended the loop only sleeps; the value 1 set by showNotify becomes 0 here,
            // resuming after one more sleep, while the value 2 set by hideNotify keeps it waiting.
            if(suspendState > 0)
            {
                try
                {
                    Thread.sleep(50L);
                }
                catch(Exception exception) { }
                if(suspendState == 1)
                    suspendState = 0;
                continue;
            }
            frameStart = System.currentTimeMillis();
            // The clock shown on screen is derived from gameTime, which only advances in states 0,
            // 1, 2 and 5.
            elapsedSeconds = (int)(gameTime / 1000L);
            switch(state)
            {
            case 0:
            {
                // Running time equals the time saved at pause plus the time since play last
                // resumed (resumeTime). Pausing stores gameTime in heldGameTime.
                gameTime = heldGameTime + frameStart - resumeTime;
                // Key -7 opens pause menu 5, holds the clock in heldGameTime and remembers the
                // playing sound so state 9 can restart it; the star key (42) cycles the selected
                // bar slot and wraps to 0.
                if(keyPending)
                {
                    if(keyCode == -7)
                    {
                        menu.def(5);
                        heldGameTime = gameTime;
                        state = 9;
                        pausedMusic = SoundPlayer.activeSound;
                        sound.stopSound();
                        keyPending = false;
                    } else
                    if(barCount > 0 && keyCode == 42)
                    {
                        barPos++;
                        if(barPos >= barCount)
                            barPos = 0;
                        keyPending = false;
                    }
                }
                // charFrame picks the action and charState the step within it. Most actions come
                // in pairs whose even frame faces left and odd frame faces right, and dropTop is
                // true for the right-facing side so a sequence can return to standing frame 0 or
                // 1.
                switch(charFrame)
                {
                case 0:
                case 1:
                {
                    // Pressing toward the facing side walks (frame 2 or 3) only if that side is
                    // open; pressing the other side starts a turn (28 or 27), which is always
                    // allowed and becomes the opposite standing frame after two steps.
                    boolean allowLeft = canMoveLeft;
                    boolean allowRight = true;
                    int leftFrame = 2;
                    int rightFrame = 28;
                    dropTop = false;
                    if(charFrame == 1)
                    {
                        allowLeft = true;
                        allowRight = canMoveRight;
                        leftFrame = 27;
                        rightFrame = 3;
                        dropTop = true;
                    }
                    if(keyPending)
                        switch(keyCode)
                        {
                        case -5:
                        case 53:
                            useAction();
                            break;

                        case -4:
                        case 54:
                            if(allowRight)
                                charFrame = rightFrame;
                            break;

                        case -3:
                        case 52:
                            if(allowLeft)
                                charFrame = leftFrame;
                            break;

                        // In the vehicle, down only works above a ladder, moving 16 pixels down
                        // onto it; on foot it adds 4, entering the low posture of frame 4 or 5.
                        case -2:
                        case 56:
                            if(inVehicle)
                            {
                                if(canClimbDown)
                                {
                                    charY += 16;
                                    charFrame = 8;
                                }
                                break;
                            }
                            charFrame += 4;
                            break;

                        case -1:
                        case 50:
                            if(canClimbUp)
                                charFrame = 8;
                            break;

                        // The pound key (35) ducks only on foot and with the two middle rows of
                        // the surrounding grid empty, as canDuck records.
                        case 35:
                            if(canDuck)
                                charFrame += 12;
                            break;

                        // Key 0 (48) needs both object probes or both item probes to match;
                        // objects of types 3, 6 and 10 play action animation 24 and hand over any
                        // item they still hold.
                        case 48:
                            if(objLeftUpper && objRightUpper || itemLeft && itemRight)
                            {
                                byte type = GameLevel.tMap[feedPos];
                                byte param = GameLevel.phase[feedPos];
                                if(type == 3 || type == 6 || type == 10)
                                {
                                    charFrame = 24;
                                    // The object parameter picks an item cell: param p maps to
                                    // cell blockEnd + p - 1. actionType 4 and above falls into the
                                    // default branch when the animation ends.
                                    actionType = 4 + param + GameLevel.blockEnd - 1;
                                    // A non-negative object value means the item is still inside.
                                    // Example: blockEnd 40 and param 2 give item cell 41 and
                                    // actionType 45.
                                    if(param > 0 && GameLevel.vals[feedPos] >= 0)
                                    {
                                        GameLevel.itemInReach = param + GameLevel.blockEnd - 1;
                                        byte found = GameLevel.tMap[GameLevel.itemInReach];
                                        byte foundValue = GameLevel.vals[GameLevel.itemInReach];
                                        int text = itemTextIndex[found - 17] + 28;
                                        // For type 34 with value -1 or 1, the text comes from two
                                        // entries further on.
                                        if(found == 34 && (foundValue == -1 || foundValue == 1))
                                            text += 2;
                                        msg = texts[text];
                                        messageTimer = 10;
                                        // Only a successful pickup marks the object as emptied, so
                                        // with a full bar the object keeps its item and can be
                                        // searched again.
                                        if(pickUpItem())
                                        {
                                            GameLevel.vals[feedPos] = -1;
                                            if(type == 10)
                                            {
                                                GameLevel.paintCell(feedPos, false);
                                                inMoveState = false;
                                            }
                                        }
                                        keyPending = false;
                                    } else
                                    {
                                        // An empty object shows texts[50] for 20 frames, and a
                                        // type-10 object is repainted even when empty.
                                        if(type == 10)
                                        {
                                            GameLevel.paintCell(feedPos, false);
                                            inMoveState = false;
                                        }
                                        msg = texts[50];
                                        messageTimer = 20;
                                    }
                                    if(type != 12)
                                        break;
                                }
                            }
                            if(GameLevel.itemInReach >= 0)
                            {
                                // Otherwise, an item lying in reach is picked up (frame 14/15,
                                // pickUpItem at step 2), or else the selected item is dropped (frame
                                // 16/17).
                                charFrame += 14;
                                break;
                            }
                            // Dropping needs a selection, and while the alternate tiles are active
                            // a type-24 item cannot be dropped.
                            if(barPos >= 0 && (!altTiles || GameLevel.tMap[itemSlots[barPos]] != 24))
                            {
                                charFrame += 16;
                                inMoveState = false;
                            }
                            break;

                        default:
                            break;
                        }
                    break;
                }

                // Walking moves 2 pixels per frame, so one 8-pixel cell takes four frames;
                // clearing inMoveState makes the cell-aligned check below rescan the surroundings
                // when the step completes.
                case 2:
                case 6:
                case 22:
                    charX -= 2;
                    charState++;
                    inMoveState = false;
                    break;

                case 3:
                case 7:
                case 23:
                    charX += 2;
                    charState++;
                    inMoveState = false;
                    break;

                // In the low posture, steps 0 and 1 lower the character, step 2 waits for keys,
                // and up (-1 or 50) resumes counting to step 5, where the frame drops back by 4 to
                // standing.
                case 4:
                case 5:
                {
                    boolean allowLeft = canMoveLeft;
                    boolean allowRight = true;
                    int rightFrame = 5;
                    dropTop = false;
                    if(charFrame == 5)
                    {
                        allowLeft = true;
                        allowRight = canMoveRight;
                        rightFrame = 7;
                        dropTop = true;
                    }
                    if(charState < 2)
                    {
                        charState++;
                        break;
                    }
                    if(charState == 2)
                    {
                        if(keyPending)
                            switch(keyCode)
                            {
                            case -4:
                            case 54:
                                if(allowRight)
                                    charFrame = rightFrame;
                                break;

                            case -3:
                            case 52:
                                if(allowLeft)
                                    charFrame = 6;
                                break;

                            case -2:
                            case 56:
                                if(canClimbDown)
                                {
                                    charY += 16;
                                    charFrame = 8;
                                }
                                break;

                            case -1:
                            case 50:
                                charState++;
                                break;

                            // In the low posture key 0 picks up or drops at once, without the
                            // pickup or drop animation.
                            case 48:
                                keyPending = false;
                                if(GameLevel.itemInReach >= 0)
                                {
                                    pickUpItem();
                                    break;
                                }
                                if(barPos >= 0 && GameLevel.itemInReach < 0 && (!altTiles || GameLevel.tMap[itemSlots[barPos]] != 24))
                                    removeItem(true);
                                break;

                            default:
                                break;
                            }
                        break;
                    }
                    if(++charState == 5)
                    {
                        charFrame -= 4;
                        inMoveState = false;
                    }
                    break;
                }

                // Ladder frame 8 waits for up or down and chooses climb frame 9 or 10; each climb
                // step moves 2 pixels.
                case 8:
                    if(keyPending)
                        switch(keyCode)
                        {
                        case -2:
                        case 56:
                            inMoveState = false;
                            charFrame = 10;
                            break;

                        case -1:
                        case 50:
                            inMoveState = false;
                            charFrame = 9;
                            break;

                        default:
                            break;
                        }
                    break;

                case 9:
                    charY -= 2;
                    charState++;
                    inMoveState = false;
                    break;

                case 10:
                    charY += 2;
                    charState++;
                    inMoveState = false;
                    break;

                // Falling drops 8 pixels per frame. Falling while in column 72 at row 26 or below
                // starts the wipe into state 12, which reloads through state 4 the same way being
                // caught does.
                case 11:
                    if(charCol == 72 && charRow >= 26)
                    {
                        timer = 4;
                        state = 12;
                    }
                    charY += 8;
                    inMoveState = false;
                    break;

                // While the pound key stays held charState rises to at most 3; after release it
                // drops by one per frame, and below zero the frame returns to standing.
                case 12:
                case 13:
                    if(keyPending && keyCode == 35)
                    {
                        if(charState < 3)
                            charState++;
                        break;
                    }
                    if(--charState < 0)
                    {
                        charFrame -= 12;
                        charState = 0;
                    }
                    break;

                // Pickup frames 14 and 15 call pickUpItem at step 2 and return to standing at step
                // 5; drop frames 16 and 17 below do the same with removeItem(true).
                case 14:
                case 15:
                    if(++charState == 5)
                    {
                        charFrame -= 14;
                        break;
                    }
                    if(charState == 2)
                        pickUpItem();
                    break;

                case 16:
                case 17:
                    if(++charState == 5)
                    {
                        charFrame -= 16;
                        break;
                    }
                    if(charState == 2)
                        removeItem(true);
                    break;

                // Frames 18 and 19, started from useAction, repaint the blocking cell at step 3,
                // use up the selected item and return to standing.
                case 18:
                case 19:
                    if(++charState == 3)
                    {
                        GameLevel.paintCell(blockingCell, false);
                        removeItem(false);
                        inMoveState = false;
                        charFrame -= 18;
                        charState = 0;
                    }
                    break;

                // On a rope frame 20 faces left and 21 right; pressing the other side turns at
                // once, and pressing the facing side moves along the rope with frame 22 or 23.
                case 20:
                case 21:
                {
                    int leftFrame = 22;
                    int rightFrame = 21;
                    dropTop = false;
                    if(charFrame == 21)
                    {
                        leftFrame = 20;
                        rightFrame = 23;
                        dropTop = true;
                    }
                    if(keyPending)
                        switch(keyCode)
                        {
                        case -5:
                        case 53:
                            // At hotspot 3 with a type-21 item selected, the action key rewrites
                            // the tile column through hideLevelTiles(true), records that in
                            // GameLevel and uses up the item.
                            if(hotspot == 3 && barPos >= 0 && GameLevel.tMap[itemSlots[barPos]] == 21)
                            {
                                hideLevelTiles(true);
                                GameLevel.levelTilesHidden = true;
                                inMoveState = false;
                                removeItem(false);
                            }
                            break;

                        case -4:
                        case 54:
                            charFrame = rightFrame;
                            break;

                        case -3:
                        case 52:
                            charFrame = leftFrame;
                            break;

                        case -2:
                        case 56:
                            if(canClimbDown)
                                charFrame = 8;
                            break;

                        default:
                            break;
                        }
                    break;
                }

                // The action animation runs animLengths[24] steps, then applies actionType and
                // returns to the standing frame that dropTop selects; actionType 3 and above
                // change nothing here.
                case 24:
                    if(++charState >= animLengths[24])
                    {
                        charState = 0;
                        switch(actionType)
                        {
                        case 0:
                            // Action 0 also sets vals[feedPos] to 1 unless feedPos is the cell
                            // activated by a code in state 1.
                            GameLevel.dropped = true;
                            if(feedPos == GameLevel.activeIndex)
                                break;
                            // fall through

                        case 1:
                            GameLevel.vals[feedPos] = 1;
                            break;

                        case 2:
                            hideBgTiles(true);
                            GameLevel.bgTilesHidden = true;
                            break;

                        default:
                            break;
                        }
                        charState = 0;
                        charFrame = 0;
                        if(dropTop)
                            charFrame = 1;
                    }
                    break;

                // At step 3 the grabIndex cell is broken: its value becomes -1, paint shows it
                // once, sound 0 plays and GameLevel.freezeTimer is set to 8; at step 5 the
                // character stands again.
                case 25:
                case 26:
                    if(++charState == 3)
                    {
                        GameLevel.vals[GameLevel.grabIndex] = -1;
                        hitTileIndex = GameLevel.grabIndex;
                        GameLevel.grabIndex = -1;
                        sound.playSound(0);
                        GameLevel.freezeTimer = 8;
                        inMoveState = false;
                        break;
                    }
                    if(charState == 5)
                    {
                        charFrame = 0;
                        if(dropTop)
                            charFrame = 1;
                    }
                    break;

                // Turn frames 27 and 28 last two steps and become standing frames 0 and 1.
                case 27:
                case 28:
                    if(++charState == 2)
                        charFrame -= 27;
                    break;

                default:
                    break;
                }
                // Column and row are pixel positions divided by 8.
                charCol = charX >> 3;
                charRow = charY >> 3;
                // Reaching hotspot 0 or 1 restores the normal tile image and rebuilds the visible
                // map at its current position.
                if(altTiles && (hotspot == 1 || hotspot == 0))
                {
                    TileMap.tileImages[0][0] = TileMap.tilesImage;
                    altTiles = false;
                    TileMap.reset(TileMap.mapX, TileMap.mapY);
                }
                // Movement decisions happen only when the character sits exactly on a cell.
                // inMoveState true means the current cell was already evaluated; actions that
                // change the level clear it to force a new scan.
                if((charX & 7) == 0 && (charY & 7) == 0 && !inMoveState)
                {
                    blockingCell = -1;
                    // On level 0 the 15 tutorial cells are visited in order; stepping on the next
                    // one opens menu 9 + index as state 11 and holds the clock in heldGameTime.
                    if(currentLevel == 0 && tutorialIndex < 15 && charCol == tutorialX[tutorialIndex] && charRow == tutorialY[tutorialIndex])
                    {
                        menu.def(9 + tutorialIndex);
                        state = 11;
                        heldGameTime = gameTime;
                        tutorialIndex++;
                    }
                    // The seven checkpoint cells are searched from 6 down to 0; a newly entered
                    // one saves through loadStore(false), and any checkpoint above 0 marks a saved
                    // game as present.
                    currentCell = 7;
                    while(--currentCell >= 0 && (charCol != (cellX[currentCell] & 0xff) || charRow != (cellY[currentCell] & 0xff))) { }
                    if(currentCell >= 0 && currentCell != lastCell)
                    {
                        savedGameState |= currentCell > 0;
                        loadStore(false);
                        lastCell = currentCell;
                    }
                    // hotspot ends as -1 when no hotspot cell matches. Storing -1 in hotspotX
                    // switches a hotspot off, since the 0xff mask turns it into column 255, far
                    // beyond the 140-column walking limit.
                    hotspot = 7;
                    while(--hotspot >= 0 && (charCol != (hotspotX[hotspot] & 0xff) || charRow != (hotspotY[hotspot] & 0xff))) { }
                    // Hotspot 6 is the level exit. It swaps in the victory image, leaves any
                    // vehicle, and runs the wipe into state 8.
                    if(hotspot == 6)
                    {
                        keyPending = false;
                        try
                        {
                            backgroundImage = Image.createImage("/wd.png");
                        }
                        catch(Exception exception) { }
                        inVehicle = false;
                        actualSprite = sprite;
                        anims = animSets[0];
                        animLengths = animLengthSets[0];
                        timer = 3;
                        state = 13;
                        // continue skips this pass's repaint and frame sleep, so state 13 starts
                        // on the next pass at once.
                        continue;
                    }
                    // TileMap.getTileType returns a collision class: 1 blocks, 2 is a ladder, 4 is an
                    // object, 5 an item, 6 a trap, 7 a rope, and 0 is empty.
                    int floorLeft = TileMap.getTileType(charCol, charRow + 2);
                    // The side probes sit two rows below charRow, one at the character's column
                    // and one three columns to its right.
                    int floorRight = TileMap.getTileType(charCol + 3, charRow + 2);
                    canMoveLeft = charCol >= 0 && floorLeft != 1;
                    // Object cells of type 9 or 11 block the step until their value turns
                    // negative; the blocking cell is kept for the type-20 item in useAction.
                    if(canMoveLeft && floorLeft == 4)
                    {
                        int cell = GameLevel.findCell(charCol, charRow + 2, 1);
                        canMoveLeft = GameLevel.tMap[cell] != 9 && GameLevel.tMap[cell] != 11 || GameLevel.vals[cell] < 0;
                        if(!canMoveLeft)
                            blockingCell = cell;
                    }
                    // Column 140 is the right limit for walking.
                    canMoveRight = charCol < 140 && floorRight != 1;
                    if(canMoveRight && floorRight == 4)
                    {
                        int cell = GameLevel.findCell(charCol + 3, charRow + 2, 1);
                        canMoveRight = GameLevel.tMap[cell] != 9 && GameLevel.tMap[cell] != 11 || GameLevel.vals[cell] < 0;
                        if(!canMoveRight)
                            blockingCell = cell;
                    }
                    // Hotspot 5 blocks walking right until useAction switches it off.
                    canMoveRight &= hotspot != 5;
                    // surroundTiles[col][row] covers columns charCol + 1 and + 2 over rows charRow
                    // + 1 to + 4; row 3 is the cell below the character, which decides ladders and
                    // floor.
                    int baseCol = charCol + 1;
                    int baseRow = charRow + 1;
                    int row = 0;
                    do
                    {
                        int col = 0;
                        do
                        {
                            surroundTiles[col][row] = (byte)TileMap.getTileType(baseCol + col, baseRow + row);
                        } while(++col < 2);
                    } while(++row < 4);
                    onRope = surroundTiles[0][0] == 7 && surroundTiles[1][0] == 7;
                    canClimbUp = charRow >= 1 && surroundTiles[0][0] == 2 && surroundTiles[1][0] == 2;
                    canClimbDown = surroundTiles[0][3] == 2 && surroundTiles[1][3] == 2;
                    // Any class other than solid (1) or ladder (2) under either column counts as
                    // no floor. Example: classes 1 and 5 below give noFloor, and a walk turns into
                    // a fall.
                    noFloor = surroundTiles[0][3] == 0 || surroundTiles[0][3] > 2 || surroundTiles[1][3] == 0 || surroundTiles[1][3] > 2;
                    canDuck = !inVehicle && surroundTiles[0][1] == 0 && surroundTiles[1][1] == 0 && surroundTiles[0][2] == 0 && surroundTiles[1][2] == 0;
                    objLeftUpper = surroundTiles[0][1] == 4;
                    objRightUpper = surroundTiles[1][1] == 4;
                    objLeftLower = surroundTiles[0][2] == 4;
                    objRightLower = surroundTiles[1][2] == 4;
                    itemLeft = surroundTiles[0][1] == 5;
                    itemRight = surroundTiles[1][1] == 5;
                    trapLeft = surroundTiles[0][1] == 6;
                    trapRight = surroundTiles[1][1] == 6;
                    // During a scan, feedPos is re-picked only when no trap countdown runs or the
                    // danger level is zero; the priority is upper object, lower object, item, then
                    // trap, and -1 when none match.
                    if(!inMoveState && (GameLevel.timer == 0 || dangerLevel == 0))
                    {
                        if(objLeftUpper && objRightUpper)
                            feedPos = GameLevel.findCell(charCol + 1, charRow + 2, 1);
                        else
                        if(objLeftLower && objRightLower)
                            feedPos = GameLevel.findCell(charCol + 1, charRow + 3, 1);
                        else
                        if(itemLeft && itemRight)
                            feedPos = GameLevel.findCell(charCol + 1, charRow + 2, 0);
                        else
                        if(!trapLeft && !trapRight)
                            feedPos = -1;
                        else
                            feedPos = GameLevel.findCell(charCol + 1, charRow + 2, 2);
                        // Standing on an active trap (type 0) while not crouching raises the
                        // danger level. With traps on both sides, it also starts
                        // GameLevel.timer, which freezes re-evaluation until the timer clears.
                        if(!inVehicle && feedPos >= 0 && GameLevel.tMap[feedPos] == 0 && charFrame != 4 && charFrame != 5 && charFrame != 6 && charFrame != 7)
                        {
                            dangerLevel = 1;
                            if(trapLeft && trapRight)
                            {
                                dangerLevel = 2;
                                GameLevel.timer = 10;
                            }
                        } else
                        {
                            dangerLevel = 0;
                        }
                    }
                    // After the scan each moving frame continues while its key is held and the way
                    // is open, otherwise stops into its resting frame, catches a rope or starts
                    // fall frame 11; frames not listed mark the cell as evaluated.
                    switch(charFrame)
                    {
                    case 2:
                        if(noFloor)
                        {
                            if(onRope)
                            {
                                charFrame = 20;
                                break;
                            }
                            dropTop = false;
                            charFrame = 11;
                            break;
                        }
                        if(canMoveLeft && keyPending && (keyCode == -3 || keyCode == 52))
                            break;
                        charFrame = 0;
                        break;

                    case 3:
                        if(noFloor)
                        {
                            if(onRope)
                            {
                                charFrame = 21;
                                break;
                            }
                            dropTop = true;
                            charFrame = 11;
                            break;
                        }
                        if(canMoveRight && keyPending && (keyCode == -4 || keyCode == 54))
                            break;
                        charFrame = 1;
                        break;

                    case 6:
                        if(noFloor)
                        {
                            dropTop = false;
                            charFrame = 11;
                            break;
                        }
                        if(canMoveLeft && keyPending && (keyCode == -3 || keyCode == 52))
                            break;
                        charFrame = 4;
                        charState = 2;
                        break;

                    case 7:
                        if(noFloor)
                        {
                            dropTop = true;
                            charFrame = 11;
                            break;
                        }
                        if(canMoveRight && keyPending && (keyCode == -4 || keyCode == 54))
                            break;
                        charFrame = 5;
                        charState = 2;
                        break;

                    case 9:
                        inMoveState = false;
                        if(onRope)
                        {
                            charFrame = 20;
                            if(dropTop)
                                charFrame = 21;
                            break;
                        }
                        // At the top of a ladder the character jumps 16 pixels up onto the floor,
                        // standing if in the vehicle and otherwise entering the low posture at
                        // step 2.
                        if(!canClimbUp)
                        {
                            charY -= 16;
                            if(inVehicle)
                            {
                                charFrame = 1;
                                if(dropTop)
                                    charFrame = 0;
                                break;
                            }
                            charFrame = 5;
                            if(dropTop)
                                charFrame = 4;
                            charState = 2;
                            break;
                        }
                        if(keyPending && (keyCode == -1 || keyCode == 50))
                            break;
                        charFrame = 8;
                        break;

                    case 10:
                        inMoveState = false;
                        // At the bottom of a ladder the character stands, and the latch is cleared
                        // so the held down key does not at once switch to the low posture.
                        if(!canClimbDown)
                        {
                            charFrame = 1;
                            if(dropTop)
                                charFrame = 0;
                            keyPending = false;
                            break;
                        }
                        if(keyPending && (keyCode == -2 || keyCode == 56))
                            break;
                        charFrame = 8;
                        break;

                    // A fall ends on the first aligned cell that has a floor.
                    case 11:
                        if(!noFloor)
                        {
                            charFrame = 0;
                            if(dropTop)
                                charFrame = 1;
                            inMoveState = true;
                        }
                        break;

                    case 22:
                        if(!onRope)
                        {
                            if(noFloor)
                            {
                                charFrame = 11;
                                dropTop = false;
                                break;
                            }
                            charFrame = 0;
                            break;
                        }
                        if(keyPending && (keyCode == -3 || keyCode == 52))
                            break;
                        charFrame = 20;
                        break;

                    case 23:
                        if(!onRope)
                        {
                            if(noFloor)
                            {
                                charFrame = 11;
                                dropTop = true;
                                break;
                            }
                            charFrame = 1;
                            break;
                        }
                        if(keyPending && (keyCode == -4 || keyCode == 54))
                            break;
                        charFrame = 21;
                        break;

                    default:
                        inMoveState = true;
                        break;
                    }
                }
                // charState wraps to 0 at the animation length, and the frame paint will draw is
                // looked up in the active animation set.
                if(charState >= animLengths[charFrame])
                    charState = 0;
                actualFrame = anims[charFrame][charState];
                // The camera aims 80 pixels left of and 52 above the character, clamped to 0 to
                // 936 and 0 to 184. Example: charX 1100 gives 1020, which is clamped to 936.
                int targetX = charX - 80;
                if(targetX < 0)
                    targetX = 0;
                else
                if(targetX > 936)
                    targetX = 936;
                int targetY = charY - 52;
                if(targetY < 0)
                    targetY = 0;
                else
                if(targetY > 184)
                    targetY = 184;
                // scroll the map towards the player by at most two steps per axis
                int dx = TileMap.scrollOffsetX - targetX;
                // dx counts scroll calls, so the view approaches its target by at most two calls
                // per axis each frame.
                if(dx < 0)
                {
                    int steps = 2;
                    do
                    {
                        TileMap.scrollRight();
                        dx++;
                        steps--;
                    } while(dx != 0 && steps != 0);
                } else
                if(dx > 0)
                {
                    int steps = 2;
                    do
                    {
                        TileMap.scrollLeft();
                        dx--;
                        steps--;
                    } while(dx != 0 && steps != 0);
                }
                int dy = TileMap.scrollOffsetY - targetY;
                if(dy < 0)
                {
                    int steps = 2;
                    do
                    {
                        TileMap.scrollDown();
                        dy++;
                        steps--;
                    } while(dy != 0 && steps != 0);
                } else
                if(dy > 0)
                {
                    int steps = 2;
                    do
                    {
                        TileMap.scrollUp();
                        dy--;
                        steps--;
                    } while(dy != 0 && steps != 0);
                }
                GameLevel.update();
                // Spotlights move on even frames only. The velocity runs around a diamond of
                // radius 8, from (0, -8) through (8, 0), (0, 8) and (-8, 0), 32 updates per lap;
                // its components sum to zero over a lap, so spotPos traces a closed loop.
                if((timer & 1) == 0)
                {
                    switch(spotPhase)
                    {
                    case 0:
                        spotVelX++;
                        spotVelY++;
                        if(spotVelY == 0)
                            spotPhase++;
                        break;

                    case 1:
                        spotVelX--;
                        spotVelY++;
                        if(spotVelX == 0)
                            spotPhase++;
                        break;

                    case 2:
                        spotVelX--;
                        spotVelY--;
                        if(spotVelY == 0)
                            spotPhase++;
                        break;

                    default:
                        spotVelX++;
                        spotVelY--;
                        if(spotVelX == 0)
                            spotPhase = 0;
                        break;
                    }
                    spotPosX += spotVelX;
                    spotPosY += spotVelY;
                    int n = 12;
                    int ox = spotPosX;
                    int oy = -spotPosY;
                    // The hit box spans x + 9 to 11 and y + 4 to 22 in world pixels, or x + 5 to
                    // 15 and y + 15 to 22 in the low-posture frames 4 to 7.
                    int left = charX + 9;
                    int right = charX + 11;
                    int top = charY + 4;
                    int bottom = charY + 22;
                    if(charFrame == 4 || charFrame == 5 || charFrame == 6 || charFrame == 7)
                    {
                        left = charX + 5;
                        right = charX + 15;
                        top = charY + 15;
                        bottom = charY + 22;
                    }
                    // Three overlapping rectangles inside each 32-pixel light, offset (1 to 32, 9
                    // to 24), (9 to 24, 0 to 32) and (5 to 29, 4 to 29), are each tested for
                    // strict overlap with the hit box.
                    while(--n >= 0)
                    {
                        int sx = spotlightX[n];
                        int sy = spotlightY[n];
                        if(n < 9)
                        {
                            sx += ox;
                            sy += oy;
                            int t = ox;
                            ox = -oy;
                            if(n == 8)
                                ox = oy;
                            oy = t;
                        } else
                        {
                            // Spotlights 9 to 11 patrol 8 pixels per update, rightward while below
                            // 812 and leftward until below 592. Example: from 800 moving right the
                            // next update reaches 808 and keeps going, and the one after reaches
                            // 816 and turns.
                            if(spotlightMovingRight[n - 9])
                            {
                                sx += 8;
                                spotlightMovingRight[n - 9] = sx < 812;
                            } else
                            {
                                sx -= 8;
                                spotlightMovingRight[n - 9] = sx < 592;
                            }
                            spotlightX[n] = (short)sx;
                        }
                        // a spotlight catching the player ends the game
                        if(left < sx + 32 && sx + 1 < right && top < sy + 24 && sy + 9 < bottom
                                || left < sx + 24 && sx + 9 < right && top < sy + 32 && sy + 0 < bottom
                                || left < sx + 29 && sx + 5 < right && top < sy + 29 && sy + 4 < bottom)
                        {
                            // Being caught starts a 50-frame countdown in state 5; a later
                            // spotlight in the same loop can set it again with the same result.
                            timer = 50;
                            state = 5;
                            sound.playSound(4);
                        }
                    }
                }
                // timer counts play frames and drives the even-frame test above.
                timer++;
                break;
            }

            // Code entry for a type-23 item: key -7 cancels back to play, digits 0 to 9 fill five
            // places, and codeTimer 55 then leaves 40 frames before the check.
            case 1:
                gameTime = heldGameTime + frameStart - resumeTime;
                if(keyPending && keyCode == -7)
                {
                    keyPending = false;
                    state = 0;
                    break;
                }
                if(codeTimer > 0)
                {
                    if(--codeTimer == 15)
                    {
                        // The entry is compared with every label from last to first, and n
                        // reaching -1 means all five characters matched. A match activates the
                        // cell given by labelLength[code], sets moveDelay to 200 and ends the wait
                        // at once.
                        int code = GameLevel.labelCount;
                        while(--code >= 0)
                        {
                            int n = 5;
                            while(--n >= 0 && codeEntry[n] == GameLevel.labels[code][n]) { }
                            if(n < 0)
                                break;
                        }
                        if(code >= 0)
                        {
                            GameLevel.activeIndex = GameLevel.labelLength[code];
                            GameLevel.moveDelay = 200;
                            GameLevel.vals[GameLevel.activeIndex] = 0;
                            codeTimer = 0;
                            sound.playSound(3);
                        }
                    }
                    // After a failed check codeTimer runs on to 0 and play resumes.
                    if(codeTimer == 0)
                        state = 0;
                    break;
                }
                if(keyPending && keyCode >= 48 && keyCode <= 57)
                {
                    // Stores the digit as its character, '0'..'9'.
                    codeEntry[codeIndex++] = (char)keyCode;
                    if(codeIndex >= 5)
                        codeTimer = 55;
                    keyPending = false;
                }
                break;

            // Three-digit lock opened from a type-4 object: the entry must equal codeDigits, and
            // after the third digit codeTimer 35 leaves 20 frames before the check.
            case 2:
                gameTime = heldGameTime + frameStart - resumeTime;
                if(codeTimer > 0)
                {
                    if(--codeTimer == 15)
                    {
                        int n = 3;
                        while(--n >= 0 && codeEntry[n] == codeDigits[n]) { }
                        if(n < 0)
                        {
                            codeTimer = 0;
                            // On success, carried digit items of types 25 to 27 are removed from
                            // the bar last slot first, so removeItem's shifting never moves a slot
                            // still to be checked; digit items left in the level with value 0 are
                            // marked used.
                            int slot = barCount;
                            while(--slot >= 0)
                            {
                                byte type = GameLevel.tMap[itemSlots[slot]];
                                if(type >= 25 && type <= 27)
                                {
                                    barPos = slot;
                                    removeItem(false);
                                }
                            }
                            int cell = GameLevel.cellCount;
                            while(--cell >= 0)
                            {
                                byte type = GameLevel.tMap[cell];
                                if(type >= 25 && type <= 27 && GameLevel.vals[cell] == 0)
                                    GameLevel.vals[cell] = -1;
                            }
                            // The object's phase value names the cell to open; the object is
                            // marked used and the digits go back to unassigned.
                            openedCell = GameLevel.phase[feedPos];
                            GameLevel.paintCell(openedCell, false);
                            GameLevel.vals[feedPos] = -1;
                            int k = 3;
                            while(--k >= 0)
                                codeDigits[k] = '\uFFFF';
                            keyPending = false;
                            state = 0;
                            break;
                        }
                    }
                    if(codeTimer == 0)
                    {
                        // failCount starts at 3 in useAction, so the third failure counts as being
                        // caught. Otherwise the entry is cleared; on level 0 play resumes, while
                        // on other levels the lock screen stays open.
                        if(--failCount <= 0)
                        {
                            timer = 50;
                            state = 5;
                            sound.playSound(4);
                            break;
                        }
                        int n = 3;
                        while(--n >= 0)
                            codeEntry[n] = '.';
                        codeIndex = 0;
                        if(currentLevel == 0)
                            state = 0;
                    }
                    break;
                }
                if(keyPending && keyCode >= 48 && keyCode <= 57)
                {
                    codeEntry[codeIndex++] = (char)keyCode;
                    if(codeIndex >= 3)
                        codeTimer = 35;
                    keyPending = false;
                }
                break;

            // State 3 starts a new game and state 4 reloads from the record store; both first
            // reset the flags, bar and level links so loadStore(true) can rebuild them, and both
            // end in play state 0.
            case 3:
            case 4:
            {
                sound.stopSound();
                canMoveLeft = false;
                canMoveRight = false;
                onRope = false;
                canClimbDown = false;
                canClimbUp = false;
                noFloor = false;
                canDuck = false;
                showHeader = false;
                GameLevel.timer = 0;
                GameLevel.pressIndex = -1;
                GameLevel.itemInReach = -1;
                if(GameLevel.activeIndex >= 0)
                {
                    GameLevel.vals[GameLevel.activeIndex] = -1;
                    GameLevel.activeIndex = -1;
                }
                GameLevel.dropped = false;
                GameLevel.freezeTimer = 0;
                GameLevel.keyHeld = false;
                actualSprite = sprite;
                anims = animSets[0];
                animLengths = animLengthSets[0];
                inVehicle = false;
                inMoveState = false;
                hotspot = -1;
                barPos = -1;
                barCount = 0;
                charState = 0;
                dangerLevel = 0;
                if(altTiles)
                {
                    TileMap.tileImages[0][0] = TileMap.tilesImage;
                    altTiles = false;
                }
                actualFrame = anims[1][0];
                // A new game clears the code digits, turns saving off so the level comes from
                // bufDefaultStore, and restarts the clock from zero.
                if(state == 3)
                {
                    int k = 3;
                    while(--k >= 0)
                        codeDigits[k] = '\uFFFF';
                    saveEnabled = false;
                    lastCell = 0;
                    gameTime = 0L;
                    heldGameTime = 0L;
                    resumeTime = frameStart;
                }
                loadStore(true);
                if(barCount > 0)
                    barPos = 0;
                saveEnabled = true;
                // Continuing from the title menu restarts the clock from the stored seconds; a
                // reload after being caught leaves the running clock as it was.
                if(isNeedLoad)
                {
                    gameTime = 0L;
                    heldGameTime = savedSeconds * 1000;
                    resumeTime = frameStart;
                    isNeedLoad = false;
                }
                // A new game writes a fresh save at checkpoint 0 and clears savedGameState.
                if(state == 3)
                {
                    currentCell = 0;
                    savedGameState = false;
                    loadStore(false);
                }
                // The camera jumps straight to the restored position using the same targets as in
                // play, converted to cells.
                int targetX = charX - 80;
                if(targetX < 0)
                    targetX = 0;
                else
                if(targetX > 936)
                    targetX = 936;
                int targetY = charY - 52;
                if(targetY < 0)
                    targetY = 0;
                else
                if(targetY > 184)
                    targetY = 184;
                TileMap.reset(targetX >> 3, targetY >> 3);
                state = 0;
                break;
            }

            // While caught, the clock and level keep running for 50 frames before the wipe to
            // state 12, which leads to reload state 4.
            case 5:
                gameTime = heldGameTime + frameStart - resumeTime;
                GameLevel.update();
                if(--timer <= 0)
                {
                    timer = 3;
                    state = 12;
                }
                break;

            // The splash counts down, loads the title image on the frame timer reaches 0, and from
            // then on key -5 or 53 opens the title menu.
            case 6:
                timer--;
                if(timer >= 0)
                {
                    try
                    {
                        if(timer == 0)
                            backgroundImage = Image.createImage("/title.png");
                    }
                    catch(Exception exception) { }
                    break;
                }
                if(keyPending && (keyCode == -5 || keyCode == 53))
                {
                    backgroundImage = null;
                    TileMap.restart();
                    menu.def(0);
                    state = 7;
                }
                break;

            // Title screen: the character walks between x 72 and 272 and the spotlight between 64
            // and 272 while the menu handles input.
            case 7:
            {
                if(charFrame == 2)
                {
                    charX -= 2;
                    if(charX < 72)
                        charFrame = 3;
                } else
                {
                    charX += 2;
                    if(charX >= 272)
                        charFrame = 2;
                }
                if(spotDirection == 0)
                {
                    spotX--;
                    if(spotX < 64)
                        spotDirection = 1;
                } else
                {
                    spotX++;
                    if(spotX >= 272)
                        spotDirection = 0;
                }
                charState++;
                if(charState >= animLengths[charFrame])
                    charState = 0;
                int choice = menu.handleInput();
                // Menu choices 10 and 11 start level 0 or 1. Choice 12 continues the saved game, 1
                // opens the submenu held in previousMenuId, and 999 quits.
                if(choice != 10 && choice != 11)
                {
                    if(choice == 12)
                    {
                        // isNeedLoad makes state 4 also restore the stored clock.
                        isNeedLoad = true;
                        state = 4;
                        needsReset = true;
                        break;
                    }
                    if(choice == 1)
                    {
                        menu.def(menu.previousMenuId);
                        break;
                    }
                    if(choice == 999)
                        state = 14;
                    break;
                }
                // Choice 10 or 11 becomes level 0 or 1.
                currentLevel = choice - 10;
                state = 3;
                needsReset = true;
                break;
            }

            // After the exit, once timer has run out, key -5 or 53 continues; a level other than 0
            // finished in a ranking time goes to name entry, and anything else back to the title.
            case 8:
                timer--;
                if(timer > 0 || !keyPending || keyCode != -5 && keyCode != 53)
                    break;
                if(currentLevel != 0)
                {
                    scoreSlot = 6;
                    // scoreTimes is kept in ascending order; the scan from slot 5 stops at the
                    // first time not above elapsedSeconds, and the slot after it is the insert
                    // position, 6 meaning no place. Example: times 100 to 600 in steps of 100 and
                    // 250 seconds stop at slot 1 and insert at 2.
                    while(--scoreSlot >= 0 && elapsedSeconds < scoreTimes[scoreSlot]) { }
                    if(++scoreSlot < 6)
                    {
                        lastKey = -1;
                        tapIndex = 0;
                        namePos = 0;
                        int n = 9;
                        while(--n >= 0)
                            nameEntry[n] = '\uFFFF';
                        state = 10;
                        break;
                    }
                }
                menu.def(0);
                TileMap.restart();
                state = 7;
                break;

            // Pause menu: choice 1 returns to the previous menu, 100 resumes and restarts the
            // clock from now, and 999 leaves for the title.
            case 9:
            {
                int choice = menu.handleInput();
                if(choice == 1)
                {
                    menu.def(menu.previousMenuId);
                    break;
                }
                if(choice == 100)
                {
                    resumeTime = frameStart;
                    state = 0;
                    keyPending = false;
                    // Only sounds 3 and 4 are restarted when play resumes.
                    if(pausedMusic != 3 && pausedMusic != 4)
                        break;
                    sound.playSound(pausedMusic);
                    break;
                }
                if(choice == 999)
                {
                    if(altTiles)
                    {
                        TileMap.tileImages[0][0] = TileMap.tilesImage;
                        altTiles = false;
                    }
                    menu.def(0);
                    TileMap.restart();
                    state = 7;
                }
                break;
            }

            // Name entry: a filled place advances automatically after 20 frames without a key.
            case 10:
                blinkTimer++;
                if(blinkTimer >= 20 && nameEntry[namePos] != '\uFFFF' && namePos < 8)
                {
                    namePos++;
                    tapIndex = 0;
                    blinkTimer = 0;
                }
                if(keyPending)
                {
                    keyPending = false;
                    if(keyCode >= 50 && keyCode <= 57 && namePos < 8)
                    {
                        // multi-tap text entry: each key cycles through its letters
                        int keyIndex = keyCode - 50;
                        // A different key while the current place is filled first moves to the
                        // next place; the first place uses capitals.
                        if(lastKey != keyCode && nameEntry[namePos] != '\uFFFF')
                        {
                            tapIndex = 0;
                            namePos++;
                            if(namePos == 8)
                                break;
                        }
                        nameEntry[namePos] = 'a';
                        if(namePos == 0)
                            nameEntry[namePos] = 'A';
                        for(int i = 0; i < keyIndex; i++)
                            nameEntry[namePos] += keyLetterCounts[i];

                        nameEntry[namePos] += tapIndex;
                        tapIndex++;
                        if(tapIndex >= keyLetterCounts[keyIndex])
                            tapIndex = 0;
                        blinkTimer = 0;
                        lastKey = keyCode;
                        break;
                    }
                    // Key -7 deletes: an empty current place steps back and clears the previous
                    // one, and a filled one is cleared with namePos still stepping back one; at
                    // place 0 the character is just cleared.
                    if(keyCode == -7)
                    {
                        boolean filled = false;
                        if(namePos > 0)
                        {
                            filled = nameEntry[namePos] != '\uFFFF';
                            if(!filled)
                                namePos--;
                        }
                        nameEntry[namePos] = '\uFFFF';
                        if(filled)
                            namePos--;
                        break;
                    }
                    // Key -6 confirms; length counts the places up to the last filled one.
                    if(keyCode == -6)
                    {
                        int length = 8;
                        while(--length >= 0 && nameEntry[length] == '\uFFFF') { }
                        length++;
                        // Lower entries are shifted down one place from slot 5 back to scoreSlot,
                        // and then the new score is written. saveEnabled is switched off so only
                        // the score table part is rewritten.
                        int n = 6;
                        while(true)
                        {
                            n--;
                            if(n <= scoreSlot)
                            {
                                nameLengths[scoreSlot] = (byte)length;
                                scoreTimes[scoreSlot] = (short)elapsedSeconds;
                                int c = 8;
                                while(--c >= 0)
                                    playerNames[scoreSlot][c] = nameEntry[c];
                                saveEnabled = false;
                                loadStore(false);
                                saveEnabled = true;
                                menu.def(0);
                                TileMap.restart();
                                state = 7;
                                break;
                            }
                            // Entries move from n - 1 to n for n from 5 down to scoreSlot + 1, so
                            // the old entry in slot 5 is dropped.
                            nameLengths[n] = nameLengths[n - 1];
                            int c = 8;
                            while(--c >= 0)
                                playerNames[n][c] = playerNames[n - 1][c];
                            scoreTimes[n] = scoreTimes[n - 1];
                        }
                    }
                }
                break;

            // Tutorial and hint menus close on choice 1 and restart the clock from now.
            case 11:
                if(menu.handleInput() == 1)
                {
                    resumeTime = frameStart;
                    keyPending = false;
                    state = 0;
                }
                break;

            // Wipes last four frames, timer 3 down to 0, before the next state.
            case 12:
                if(--timer < 0)
                    state = 4;
                break;

            case 13:
                if(--timer < 0)
                    state = 8;
                break;

            default:
                break;
            }
            repaint();
            // The sleep fills the rest of 50 ms after frameStart. Example: a step and repaint
            // taking 12 ms sleep 38 ms; a frame over 50 ms does not sleep.
            frameDelay = (50L + frameStart) - System.currentTimeMillis();
            if(frameDelay > 0L)
                try
                {
                    Thread.sleep(frameDelay);
                }
                catch(Exception exception) { }
        }
        HinterGittern.quit();
    }

    /**
     * Picks up the item at GameLevel.itemInReach. Returns false only when the bar is full.
     */
    private boolean pickUpItem()
    {
        byte type = GameLevel.tMap[GameLevel.itemInReach];
        // Type 32 is the vehicle: it swaps the sprite and animation set and takes no bar slot.
        if(type == 32)
        {
            actualSprite = GameLevel.charSprites[0];
            anims = animSets[1];
            animLengths = animLengthSets[1];
            inVehicle = true;
            hideLevelTiles(false);
            GameLevel.levelTilesHidden = false;
            return true;
        }
        // Types 19 and 29, and 28 and 34, are partners: if the partner is already carried, both
        // cells are marked used (-1), the partner's slot is selected and no new slot is taken.
        // Example: carrying type 29 and picking up 19 leaves one slot whose value is -1.
        if(type == 19 || type == 29 || type == 28 || type == 34)
        {
            int partner;
            switch(type)
            {
            case 19:
                partner = 29;
                break;

            case 28:
                partner = 34;
                break;

            case 34:
                partner = 28;
                break;

            default:
                partner = 19;
                break;
            }
            int slot = barCount;
            byte cell = 0;
            while(--slot >= 0)
            {
                cell = itemSlots[slot];
                if(GameLevel.tMap[cell] == partner)
                    break;
            }
            if(slot >= 0)
            {
                GameLevel.vals[cell] = -1;
                barPos = slot;
                GameLevel.vals[GameLevel.itemInReach] = -1;
                GameLevel.itemInReach = -1;
                sound.playSound(5);
                return true;
            }
        }
        // The bar holds five items; a full bar shows texts[49] and leaves the item where it is.
        if(barCount >= 5)
        {
            msg = texts[49];
            messageTimer = 10;
            return false;
        }
        // The new item is appended at the end of the bar and selected.
        barPos = barCount;
        itemSlots[barCount++] = (byte)GameLevel.itemInReach;
        int value = GameLevel.vals[GameLevel.itemInReach];
        // The stored value drops by 2 when an item is carried; dropping in removeItem() adds 2 back.
        // A code-digit item first picked up also gets a random digit and one more decrement. The
        // value is clamped to -2.
        value -= 2;
        if(type >= 25 && type <= 27)
        {
            int digit = type - 25;
            if((byte)codeDigits[digit] < 0)
            {
                // The first time an item of a digit type is picked up, its digit is drawn as a
                // character '0' to '9'.
                codeDigits[digit] = (char)(48 + randomInt(10));
                value--;
            }
        }
        if(value < -2)
            value = -2;
        GameLevel.vals[GameLevel.itemInReach] = (byte)value;
        GameLevel.itemInReach = -1;
        sound.playSound(5);
        return true;
    }

    /**
     * Removes the selected slot. With drop true the cell is placed at column charCol + 2, row
     * charRow + 3 and its value raised by 2, undoing the decrement made in pickUpItem.
     */
    private void removeItem(boolean drop)
    {
        if(drop)
        {
            byte cell = itemSlots[barPos];
            GameLevel.tileX[cell] = (byte)(charCol + 2);
            GameLevel.tileY[cell] = (byte)(charRow + 3);
            GameLevel.vals[cell] += 2;
        }
        // Later slots shift down so the bar stays packed, and barPos then names the next item;
        // removing the last slot selects the new last one, or -1 once the bar is empty. Example:
        // three items with barPos 1 leave slot 2 moved to 1, barCount 2 and barPos 1.
        int k = barPos;
        if(barPos < --barCount)
        {
            do
            {
                itemSlots[k] = itemSlots[k + 1];
                k++;
            } while(k < barCount);
        } else
        {
            barPos = barCount - 1;
        }
    }

    /**
     * Handles the action key while standing: hotspot 4 and a type-4 keypad come first, otherwise
     * the selected bar item is tried against feedPos, blockingCell and the hotspots. result 0
     * means used, 1 not usable here, and 2 a pair item whose value is not -1.
     */
    private void useAction()
    {
        // dropTop follows the facing at the moment of use, so the animation returns to the same
        // standing frame.
        dropTop = charFrame == 1;
        if(hotspot == 4)
        {
            // Hotspot 4 clears every type-16 cell from GameLevel.endIndex onward and then disables
            // itself.
            int cell = GameLevel.endIndex;
            do
            {
                if(GameLevel.tMap[cell] == 16)
                    GameLevel.vals[cell] = -1;
                cell++;
            } while(cell < GameLevel.cellCount);
            hotspotX[4] = -1;
            inMoveState = false;
            charFrame = 24;
            actionType = 4;
            msg = texts[56];
            messageTimer = 20;
            return;
        }
        // A type-4 object with a non-negative value opens the three-digit lock screen with three
        // attempts.
        if(feedPos >= 0 && GameLevel.tMap[feedPos] == 4 && GameLevel.vals[feedPos] >= 0)
        {
            int n = 5;
            while(--n >= 0)
                codeEntry[n] = '.';
            failCount = 3;
            codeIndex = 0;
            state = 2;
            keyPending = false;
            return;
        }
        if(barPos >= 0)
        {
            byte cell = itemSlots[barPos];
            int result = 1;
            byte targetType = -1;
            if(feedPos >= 0)
                targetType = GameLevel.tMap[feedPos];
            byte itemType = GameLevel.tMap[cell];
            switch(itemType)
            {
            // A type-18 item breaks the grabIndex cell, at once in the vehicle and otherwise
            // through frames 25 and 26; on level 0 the first use also shows hint menu 7.
            case 18:
                if(GameLevel.grabIndex >= 0)
                {
                    if(inVehicle)
                    {
                        GameLevel.vals[GameLevel.grabIndex] = -1;
                        hitTileIndex = GameLevel.grabIndex;
                        GameLevel.grabIndex = -1;
                        sound.playSound(0);
                        GameLevel.freezeTimer = 8;
                        inMoveState = false;
                    } else
                    {
                        charFrame = 25;
                        if(dropTop)
                            charFrame = 26;
                    }
                    result = 0;
                    if(currentLevel == 0 && !breakHintShown)
                    {
                        menu.def(7);
                        state = 11;
                        heldGameTime = gameTime;
                        breakHintShown = true;
                    }
                }
                break;

            case 19:
            case 29:
                // Pair items work at hotspot 2 only once combined (value -1); then they are used
                // up and action 2 runs hideBgTiles when the animation ends.
                if(hotspot == 2)
                {
                    if(GameLevel.vals[cell] != -1)
                    {
                        result = 2;
                        break;
                    }
                    inMoveState = false;
                    removeItem(false);
                    charFrame = 24;
                    actionType = 2;
                    result = 0;
                }
                break;

            // A type-20 item needs the blocking cell in the facing direction: distance is its
            // column minus charCol + 1, negated when facing left. Example: charCol 10 facing right
            // and a cell at column 14 give 3, so frame 19 starts.
            case 20:
                if(blockingCell >= 0)
                {
                    int distance = GameLevel.tileX[blockingCell] - charCol - 1;
                    if(charFrame == 0)
                        distance = -distance;
                    if(distance < 0)
                        break;
                    charFrame += 18;
                    result = 0;
                }
                break;

            // A type-23 item opens the five-digit code screen unless a code cell is already
            // active.
            case 23:
            {
                if(GameLevel.activeIndex >= 0)
                    break;
                int n = 5;
                while(--n >= 0)
                    codeEntry[n] = '.';
                codeIndex = 0;
                state = 1;
                break;
            }

            case 24:
                // A type-24 item switches to the alternate tiles only on hotspot 0's row, between
                // hotspot 1's column and hotspot 0's column.
                if(!altTiles && charRow == hotspotY[0] && charCol >= hotspotX[1] && charCol < hotspotX[0])
                {
                    altTiles = true;
                    TileMap.tileImages[0][0] = TileMap.greenTilesImage;
                    TileMap.reset(TileMap.mapX, TileMap.mapY);
                    result = 0;
                }
                break;

            case 28:
            case 34:
                // Combined pair items at hotspot 5, facing right, switch hotspot 5 off, which
                // lifts the block on walking right, and run frame 19, which uses up the item.
                if(hotspot == 5 && charFrame == 1)
                {
                    if(GameLevel.vals[cell] != -1)
                    {
                        result = 2;
                        break;
                    }
                    hotspotX[5] = -1;
                    charFrame = 19;
                    actionType = 3;
                    result = 0;
                }
                break;

            // Type 30 is used at the active code cell when both item probes match, or at a type-1
            // upper object.
            case 30:
                if(itemLeft && itemRight && feedPos == GameLevel.activeIndex)
                {
                    removeItem(false);
                    charFrame = 24;
                    actionType = 0;
                    result = 0;
                    break;
                }
                if(objLeftUpper && objRightUpper && targetType == 1)
                {
                    removeItem(false);
                    charFrame = 24;
                    actionType = 0;
                    result = 0;
                }
                break;

            // Type 35 is used at a type-5 lower object.
            case 35:
                if(objLeftLower && objRightLower && targetType == 5)
                {
                    removeItem(false);
                    charFrame = 24;
                    actionType = 1;
                    result = 0;
                }
                break;

            default:
                break;
            }
            // The result text, texts[56] to texts[58], appears at objects of type 1 or 5, at
            // hotspots 2 and 5, or for a failed use near a blocking cell, at a hotspot or with
            // item 24, except for item 23.
            if(targetType == 1 || targetType == 5 || hotspot == 2 || hotspot == 5 || result > 0 && (blockingCell >= 0 || hotspot >= 0 || itemType == 24) && itemType != 23)
            {
                msg = texts[56 + result];
                messageTimer = 20;
            }
        }
        keyPending = false;
    }

    /**
     * Reads until len bytes are stored or the stream ends; any exception stops reading and keeps
     * the bytes read so far.
     */
    public static void readFully(DataInputStream datainputstream, byte dest[], int len)
    {
        try
        {
            int offset = 0;
            int read;
            do
            {
                read = datainputstream.read(dest, offset, len - offset);
                offset += read;
            } while(read != -1 && offset < len);
        }
        catch(Exception exception) { }
    }

    /**
     * Reads one byte through the shared readOneByte buffer and returns it as 0 to 255, or 0 when
     * the stream throws.
     */
    static int readUnsignedByte(DataInputStream datainputstream)
    {
        try
        {
            while(datainputstream.read(readOneByte) <= 0) ;
            return readOneByte[0] & 0xff;
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    /**
     * Centres msg in a box 10 pixels wider than the text at y 30. Example: a 60-pixel text gives
     * width 70, box left (176 - 70) >> 1 = 53 and text x 58.
     */
    private void drawMessage()
    {
        String s = msg;
        Menu.font.x = 88 - (Menu.font.textWidth(s) >> 1);
        Menu.font.y = 30;
        int width = Menu.font.textWidth(s) + 10;
        int left = 176 - width >> 1;
        currentGraphics.setColor(0);
        currentGraphics.fillRect(left, 30, width, 16);
        currentGraphics.setColor(9474192);
        currentGraphics.drawRect(left, 30, width - 1, 15);
        currentGraphics.setColor(16776960);
        currentGraphics.setFont(small);
        Menu.font.draw(s);
    }

    /**
     * Acts only after hideNotify: value 1 lets run() resume, and a game in play state 0 is paused
     * into menu 5 with the clock held.
     */
    public void showNotify()
    {
        if(suspendState == 0)
            return;
        suspendState = 1;
        if(state == 0)
        {
            state = 9;
            menu.def(5);
            heldGameTime = gameTime;
            keyPending = false;
        }
    }

    /**
     * Marks the game suspended with value 2 and remembers the playing sound; run() then only
     * sleeps.
     */
    public void hideNotify()
    {
        if(suspendState > 0)
            return;
        suspendState = 2;
        pausedMusic = SoundPlayer.activeSound;
    }

    /**
     * Reduces a random int modulo i; pickUpItem calls it with 10 for a code digit.
     */
    public static int randomInt(int i)
    {
        return Math.abs(random.nextInt()) % i;
    }

    /**
     * Reads (true) or writes (false) record 1 of the RMS store, which is 300 bytes long. Layout: 6
     * scores of name length, 8 name bytes and a little-endian time; the sound flag; the saved-game
     * flag; then the level state. The field order is the same in both directions.
     */
    static void loadStore(boolean load)
    {
        RecordStore recordstore = null;
        if(load)
        {
            try
            {
                // If opening the store or reading record 1 fails, a store is created with the
                // default record and the defaults are used.
                recordstore = RecordStore.openRecordStore("s8111", false);
                buf = recordstore.getRecord(1);
            }
            catch(Exception exception)
            {
                try
                {
                    recordstore = RecordStore.openRecordStore("s8111", true);
                    recordstore.addRecord(bufDefaultStore, 0, 300);
                }
                catch(Exception exception1) { }
                buf = bufDefaultStore;
            }
            // The header is 6 × (1 + 8 + 2) = 66 score bytes, then the sound byte and the
            // saved-game byte, so level state starts at byte 68.
            int index = 0;
            int slot = 0;
            do
            {
                nameLengths[slot] = buf[index++];
                int c = 0;
                do
                {
                    playerNames[slot][c] = (char)buf[index++];
                } while(++c < 8);
                // Times are little-endian: bytes 0x2C and 0x01 give 300 seconds.
                scoreTimes[slot] = (short)(buf[index++] & 0xff | (buf[index++] & 0xff) << 8);
            } while(++slot < 6);
            int k = 0;
            do
            {
                sfxEnabled[k] = buf[index++] != 0;
            } while(++k < 1);
            savedGameState = buf[index++] != 0;
            int cell = 0;
            // without saving enabled the level state comes from the default store
            byte source[] = buf;
            if(!saveEnabled)
                source = bufDefaultStore;
            // Cells below monsterStart store one value byte each.
            do
            {
                byte value = source[index++];
                byte type = GameLevel.tMap[cell];
                // Doors (types 9, 10 and 11) go through paintCell so their tiles update. For them, 0
                // means open.
                if(type != 9 && type != 11 && type != 10 || GameLevel.vals[cell] == value)
                    GameLevel.vals[cell] = (byte)value;
                else
                    GameLevel.paintCell(cell, value == 0);
                cell++;
            } while(cell < GameLevel.monsterStart);
            // Cells from monsterStart to blockEnd store only x. Type 37 takes value 0 and its y
            // from GameLevel.targetY; others take 28, or 22 for type 38, plus one when x is below
            // the midpoint of phase and jumpTarget. Example: phase 20, jumpTarget 60 and x 30 give
            // 29.
            do
            {
                byte type = GameLevel.tMap[cell];
                int x = source[index++] & 0xff;
                int value;
                if(type == 37)
                {
                    value = 0;
                    GameLevel.tileY[cell] = (byte)GameLevel.targetY;
                } else
                {
                    value = 28;
                    if(type == 38)
                        value = 22;
                    if(x < (GameLevel.phase[cell] & 0xff) + (GameLevel.jumpTarget[cell - GameLevel.monsterStart] & 0xff) >> 1)
                        value++;
                }
                GameLevel.tileX[cell] = (byte)x;
                GameLevel.vals[cell] = (byte)value;
                GameLevel.pathInfo[cell - GameLevel.monsterStart][2] = 0;
                cell++;
            } while(cell < GameLevel.blockEnd);
            // Cells from blockEnd to endIndex store x, y and value; those from endIndex to
            // cellCount store a value only.
            do
            {
                GameLevel.tileX[cell] = source[index++];
                GameLevel.tileY[cell] = source[index++];
                byte value = source[index++];
                GameLevel.vals[cell] = (byte)value;
                cell++;
            } while(cell < GameLevel.endIndex);
            do
            {
                GameLevel.vals[cell] = source[index++];
                cell++;
            } while(cell < GameLevel.cellCount);
            // Bit 0 of the flags byte holds the background tiles and bit 1 the level tiles; each
            // is redrawn only when it differs from the current setting.
            byte flags = source[index++];
            boolean bgHidden = (flags & 1) != 0;
            boolean levelHidden = (flags & 2) != 0;
            if(bgHidden != GameLevel.bgTilesHidden)
            {
                hideBgTiles(bgHidden);
                GameLevel.bgTilesHidden = bgHidden;
            }
            if(levelHidden != GameLevel.levelTilesHidden)
            {
                hideLevelTiles(levelHidden);
                GameLevel.levelTilesHidden = levelHidden;
            }
            // The checkpoint index restores the position from cellX and cellY, in 8-pixel cells,
            // and the frame from cellState.
            lastCell = source[index++];
            charX = (cellX[lastCell] & 0xff) << 3;
            charY = (cellY[lastCell] & 0xff) << 3;
            charFrame = cellState[lastCell];
            inVehicle = source[index++] != 0;
            actualSprite = sprite;
            anims = animSets[0];
            animLengths = animLengthSets[0];
            if(inVehicle)
            {
                actualSprite = GameLevel.charSprites[0];
                anims = animSets[1];
                animLengths = animLengthSets[1];
            }
            // Bar slots, hotspot columns and code digits are stored last index first, the same
            // order on load and save.
            barCount = source[index++];
            int n = 5;
            while(--n >= 0)
                itemSlots[n] = source[index++];
            n = 7;
            while(--n >= 0)
                hotspotX[n] = source[index++];
            n = 3;
            while(--n >= 0)
            {
                if((byte)codeDigits[n] < 0)
                    codeDigits[n] = (char)source[index];
                index++;
            }
            // Seconds take two little-endian bytes; a negative level byte leaves currentLevel as
            // it is.
            savedSeconds = source[index++] & 0xff | (source[index++] & 0xff) << 8;
            byte level = source[index++];
            if(level >= 0)
                currentLevel = level;
            grabHintShown = source[index++] != 0;
            breakHintShown = source[index++] != 0;
            itemHintShown = source[index++] != 0;
            tutorialIndex = source[index++];
        } else
        {
            // Saving rebuilds the same layout in buf; without saveEnabled only the 68-byte header
            // is rewritten, and the rest of buf goes back to the store unchanged.
            int index = 0;
            int slot = 0;
            do
            {
                buf[index++] = nameLengths[slot];
                int c = 0;
                do
                {
                    buf[index++] = (byte)playerNames[slot][c];
                } while(++c < 8);
                short time = scoreTimes[slot];
                buf[index++] = (byte)(time & 0xff);
                buf[index++] = (byte)(time >> 8);
            } while(++slot < 6);
            int k = 0;
            do
            {
                buf[index++] = (byte)(sfxEnabled[k] ? 1 : 0);
            } while(++k < 1);
            buf[index++] = (byte)(savedGameState ? 1 : 0);
            if(saveEnabled)
            {
                int cell = 0;
                do
                {
                    byte value = GameLevel.vals[cell];
                    // The switchIndex cell and the targetIndex cell are always saved as 0, and
                    // type 37 saves targetX as its position.
                    if(cell == GameLevel.switchIndex)
                        value = 0;
                    buf[index++] = (byte)value;
                    cell++;
                } while(cell < GameLevel.monsterStart);
                do
                {
                    int x = GameLevel.tileX[cell];
                    if(GameLevel.tMap[cell] == 37)
                        x = GameLevel.targetX;
                    buf[index++] = (byte)x;
                    cell++;
                } while(cell < GameLevel.blockEnd);
                do
                {
                    buf[index++] = GameLevel.tileX[cell];
                    buf[index++] = GameLevel.tileY[cell];
                    buf[index++] = GameLevel.vals[cell];
                    cell++;
                } while(cell < GameLevel.endIndex);
                do
                {
                    byte value = GameLevel.vals[cell];
                    if(cell == GameLevel.targetIndex)
                        value = 0;
                    buf[index++] = (byte)value;
                    cell++;
                } while(cell < GameLevel.cellCount);
                buf[index++] = (byte)((GameLevel.bgTilesHidden ? 1 : 0) | (GameLevel.levelTilesHidden ? 2 : 0));
                buf[index++] = (byte)currentCell;
                buf[index++] = (byte)(inVehicle ? 1 : 0);
                buf[index++] = (byte)barCount;
                int n = 5;
                while(--n >= 0)
                    buf[index++] = itemSlots[n];
                n = 7;
                while(--n >= 0)
                    buf[index++] = hotspotX[n];
                n = 3;
                while(--n >= 0)
                    buf[index++] = (byte)codeDigits[n];
                buf[index++] = (byte)(elapsedSeconds & 0xff);
                buf[index++] = (byte)(elapsedSeconds >> 8);
                buf[index++] = (byte)currentLevel;
                buf[index++] = (byte)(grabHintShown ? 1 : 0);
                buf[index++] = (byte)(breakHintShown ? 1 : 0);
                buf[index++] = (byte)(itemHintShown ? 1 : 0);
                buf[index++] = (byte)tutorialIndex;
            }
            // setRecord replaces record 1 with all 300 bytes; failures are ignored.
            try
            {
                recordstore = RecordStore.openRecordStore("s8111", true);
                recordstore.setRecord(1, buf, 0, 300);
            }
            catch(Exception exception2) { }
        }
        // The store is closed on both paths; if it never opened, the resulting exception is
        // swallowed.
        try
        {
            recordstore.closeRecordStore();
        }
        catch(Exception exception3) { }
    }

    /**
     * Rewrites a column two cells wide and 36 tall, one column right of hotspot 3, from row
     * hotspotY + 36 up to hotspotY + 1. Flag true writes tiles 378 and 379 of class 2 (ladder),
     * flag false tile 1 of class 0; the top row is class 7 (rope) either way, with tile 376 when
     * flag is false.
     */
    static void hideLevelTiles(boolean flag)
    {
        int x = hotspotX[3] + 1;
        int y = hotspotY[3] + 36 + 1;
        int n = 36;
        while(--n >= 0)
        {
            // TileMap.writeTile is fed one cell at a time through the override position and the
            // pending tile and type.
            TileMap.overrideX = x;
            y--;
            TileMap.overrideY = y;
            TileMap.pendingTile = 1;
            TileMap.pendingType = 0;
            if(flag)
            {
                TileMap.pendingTile = 378;
                TileMap.pendingType = 2;
            }
            if(n == 0)
            {
                TileMap.pendingType = 7;
                if(!flag)
                    TileMap.pendingTile = 376;
            }
            TileMap.writeTile();
            TileMap.overrideX = x + 1;
            TileMap.overrideY = y;
            TileMap.pendingTile = 1;
            TileMap.pendingType = 0;
            if(flag)
            {
                TileMap.pendingTile = 379;
                TileMap.pendingType = 2;
            }
            if(n == 0)
            {
                TileMap.pendingType = 7;
                if(!flag)
                    TileMap.pendingTile = 376;
            }
            TileMap.writeTile();
        }
        TileMap.overrideX = -1;
    }

    /**
     * Rewrites a row 38 cells wide at hotspotY[2] + 1, from column hotspotX[2] + 39 down to
     * hotspotX[2] + 2. Flag true gives the first, rightmost cell tile 377 and the rest 376, all
     * class 7 (rope); flag false makes every cell tile 1, class 0.
     */
    static void hideBgTiles(boolean flag)
    {
        int x = hotspotX[2] + 38 + 2;
        TileMap.overrideY = hotspotY[2] + 1;
        int n = 38;
        TileMap.pendingTile = 1;
        TileMap.pendingType = 0;
        if(flag)
        {
            TileMap.pendingTile = 377;
            TileMap.pendingType = 7;
        }
        while(--n >= 0)
        {
            x--;
            TileMap.overrideX = x;
            TileMap.writeTile();
            TileMap.pendingTile = 1;
            TileMap.pendingType = 0;
            if(flag)
            {
                TileMap.pendingTile = 376;
                TileMap.pendingType = 7;
            }
        }
        TileMap.overrideX = -1;
    }

    /**
     * Formats seconds as hh:mm:ss in timeStr. Example: 3725 seconds give "01:02:05".
     */
    static void formatTime(int i)
    {
        timeStr[0] = (char)(i / 36000 + 48);
        timeStr[1] = (char)(i / 3600 % 10 + 48);
        timeStr[2] = ':';
        timeStr[3] = (char)(i / 600 % 6 + 48);
        timeStr[4] = (char)(i / 60 % 10 + 48);
        timeStr[5] = ':';
        timeStr[6] = (char)(i / 10 % 6 + 48);
        timeStr[7] = (char)(i % 10 + 48);
    }

    /**
     * Sound playing when play was paused or hidden; the pause menu restarts it only if it is 3 or
     * 4.
     */
    static int pausedMusic;
    static Graphics currentGraphics;
    static boolean showHeader;
    static boolean needsReset = false;
    long frameStart;
    long frameDelay;
    /**
     * Play time in milliseconds: heldGameTime plus the time since resumeTime while play runs.
     */
    static long gameTime;
    static long heldGameTime;
    static long resumeTime;
    /**
     * Paints left before msg stops showing.
     */
    static int messageTimer;
    static int scoreSlot;
    static boolean savedGameState = false;
    static boolean isNeedLoad = false;
    /**
     * When false, loadStore reads level state from bufDefaultStore and writes only the score
     * header.
     */
    static boolean saveEnabled = true;
    static int elapsedSeconds;
    static int savedSeconds;
    /**
     * Effect applied when action animation 24 ends: 0, 1 and 2 are handled there; searched objects
     * set 4 plus an item cell index, and values 3 and above do nothing there.
     */
    static int actionType;
    static int currentLevel;
    static boolean grabHintShown;
    static boolean breakHintShown;
    static boolean itemHintShown;
    static int tutorialIndex;
    /**
     * Cell whose break image paint shows once; -1 for none.
     */
    static int hitTileIndex = -1;
    /**
     * Working copy of record 1; bufDefaultStore keeps the default record read from the resource.
     */
    static byte buf[] = new byte[300];
    static byte bufDefaultStore[] = new byte[300];
    /**
     * Seven checkpoints: tile column, tile row and the frame restored there.
     */
    static byte cellX[] = new byte[7];
    static byte cellY[] = new byte[7];
    static byte cellState[] = new byte[7];
    static char timeStr[] = new char[8];
    static int lastCell = 0;
    static int currentCell;
    /**
     * Seven hotspot cells with outline offsets and sizes; -1 in hotspotX switches one off.
     */
    static byte hotspotX[] = new byte[7];
    static byte hotspotY[] = new byte[7];
    static byte iconXoff[] = new byte[7];
    static byte iconYoff[] = new byte[7];
    static byte iconW[] = new byte[7];
    static byte iconH[] = new byte[7];
    /**
     * The 15 tutorial trigger cells, in the order they are visited.
     */
    static byte tutorialX[] = new byte[15];
    static byte tutorialY[] = new byte[15];
    static int hotspot;
    static int openedCell;
    static byte animLengths[];
    /**
     * Set 0 is on foot and set 1 in the vehicle, 29 frames each; anims and animLengths point at
     * the active set.
     */
    static byte animLengthSets[][] = new byte[2][29];
    static byte anims[][];
    static byte animSets[][][] = new byte[2][29][];
    /**
     * 0 play, 1 and 2 code entry, 3 new game, 4 reload, 5 caught, 6 splash, 7 title, 8 exit
     * screen, 9 pause, 10 name entry, 11 hint menu, 12 and 13 wipes, 14 quit.
     */
    static int state;
    /**
     * Current action frame; charState below it is the step within that action.
     */
    static int charFrame;
    static int charState;
    int actualFrame;
    static Sprite actualSprite;
    static Sprite sprite;
    static int charX;
    static int charY;
    static int charCol;
    static int charRow;
    static boolean inVehicle;
    /**
     * True once the current cell's surroundings were scanned; cleared to force a rescan.
     */
    boolean inMoveState = false;
    /**
     * True when the character faces right.
     */
    boolean dropTop = true;
    boolean canMoveLeft = false;
    boolean canMoveRight = false;
    boolean onRope = false;
    boolean canClimbDown = false;
    boolean canClimbUp = false;
    boolean noFloor = false;
    static boolean canDuck = true;
    boolean objLeftUpper = true;
    boolean objRightUpper = true;
    boolean objLeftLower = true;
    boolean objRightLower = true;
    boolean itemLeft = true;
    boolean itemRight = true;
    boolean trapLeft = true;
    boolean trapRight = true;
    int blinkTimer;
    /**
     * Multi-tap state for name entry: last key, tap count within it and current place.
     */
    public static int lastKey = -1;
    public static int tapIndex = 0;
    public static char nameEntry[] = new char[9];
    public static int namePos = 0;
    /**
     * Letters on each of keys 2 to 9; they add up to 26.
     */
    int keyLetterCounts[] = {
        3, 3, 3, 3, 3, 4, 3, 4
    };
    /**
     * Score table of six entries: name lengths, names and times in seconds, fastest first.
     */
    static byte nameLengths[] = new byte[6];
    static char playerNames[][] = new char[6][8];
    static short scoreTimes[] = new short[6];
    static boolean altTiles;
    /**
     * 0 when safe, 1 on a trap, 2 with traps on both sides.
     */
    static int dangerLevel;
    static char codeDigits[] = new char[3];
    /**
     * Tile classes around the character from the last cell-aligned scan.
     */
    byte surroundTiles[][] = new byte[2][4];
    /**
     * Door cell blocking the last step, or -1.
     */
    static int blockingCell;
    TileMap tileMap = new TileMap();
    GameLevel world;
    static Menu menu;
    static SoundPlayer sound;
    Image bar;
    Image spotlightImage;
    Sprite spriteBar;
    /**
     * Selected bar slot, or -1.
     */
    int barPos;
    static int barCount;
    /**
     * Cell indexes of carried items, packed in slots 0 to barCount - 1.
     */
    static byte itemSlots[] = new byte[5];
    static boolean keyPending = false;
    static int keyCode;
    /**
     * Frame counter whose meaning depends on state: countdown in splash, caught, wipe and exit
     * states, and a running count in play.
     */
    static int timer = 0;
    static Font medium;
    static Font small;
    public static Random random = new Random();
    /**
     * Cell the character currently interacts with, or -1.
     */
    static int feedPos = -1;
    static int spareValue;
    /**
     * World positions of the 12 spotlights; the first nine are offset by the rotating spotPos, the
     * last three patrol.
     */
    static short spotlightX[] = new short[12];
    static short spotlightY[] = new short[12];
    /**
     * Spotlight velocity starts at (0, -8), the first corner of its diamond.
     */
    static int spotVelX = 0;
    static int spotVelY = -8;
    static int spotPosX = -32;
    static int spotPosY = -4;
    static boolean spotlightMovingRight[] = new boolean[3];
    static byte spotPhase = 0;
    static byte itemTextIndex[] = new byte[20];
    String msg;
    char codeEntry[] = new char[5];
    int codeIndex;
    /**
     * Countdown after a code is complete: the check runs at 15, and 1 to 15 afterwards shows the
     * failure text.
     */
    int codeTimer = 0;
    /**
     * Lock attempts left.
     */
    int failCount;
    Image backgroundImage;
    Image breakImage;
    static byte readOneByte[] = new byte[1];
    static String texts[];
    static boolean sfxEnabled[] = new boolean[1];
    static int spotX;
    static int spotY;
    static int spotDirection;
    /**
     * 0 running, 2 hidden by hideNotify, 1 shown again and waiting for run() to resume.
     */
    static int suspendState = 0;
}
