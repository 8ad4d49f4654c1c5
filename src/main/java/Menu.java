/*
 * Keeps the state of one menu screen at a time and drives it through three entry points. def()
 * fills labels either from the high-score arrays (menu 24) or by parsing the menu's
 * GameCanvas.texts entry, and it resets selection and scroll when the menu number changes.
 * handleInput() counts down its two key timers on each call, reads GameCanvas.keyPending and
 * keyCode, and returns 0 or a code for the caller (1 back, 100 back from menu 5, 12, 999, or
 * selected + 10 on menu 4). paint() eases scroll toward targetScroll and draws the logo, soft-key
 * texts and items through the shared font.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu screens built from entries of the text table and drawn with the
// variable-width TextSprite font.
public class Menu {
    /**
     * Menu currently shown. After def() it equals the argument, so texts[menuId] is the entry of
     * the requested menu.
     */
    int menuId;
    int previousMenuId;
    /**
     * Vertical offset in pixels applied to drawn rows. paint() moves it 4 px per call toward
     * targetScroll, and handleInput() changes targetScroll one row height at a time.
     */
    int scroll;
    int targetScroll;
    int selected;
    int scrollOffset;
    int pending;
    /**
     * Layout type taken from the first character of the text entry. Type 2 is a plain list: it has
     * no cursor, confirm keys are ignored on it, and up/down scroll it instead of wrapping. Type 4
     * word-wraps its second entry and then becomes type 2.
     */
    int screenType;
    int itemCount;
    /**
     * Index into topMargins and rowHeights, so only 0 and 1 are usable.
     */
    int sizeIndex;
    /**
     * Frames left before up or down is accepted again; each accepted move sets it to 3.
     */
    int blinkTimer;
    /**
     * Frames left before back or confirm is accepted again; each such key and each completed def()
     * sets it to 5.
     */
    int keyDelay;
    /**
     * Colour for rows that are not selected; paint() sets it before drawItems.
     */
    int color;

    /**
     * Row texts. For parsed menus labels[0] holds the first entry, which drawItems never draws;
     * the shown items are labels[1] to labels[itemCount].
     */
    String[] labels = new String[80];

    Image cursorImage;
    static Image logoImage;
    static boolean enabled = true;
    /**
     * Set by def() when menu 0 dropped its third entry. handleInput uses it to map selections back
     * to the full item list.
     */
    static boolean ignoreFirst = false;
    /**
     * Indexed by sizeIndex: the gap above the first row and the height of each row, in pixels.
     */
    private final int[] topMargins = {16, 12};
    private final int[] rowHeights = {16, 12};
    boolean drawing;
    /**
     * One-character scratch for the character after the first item-count digit, checked for '/'.
     */
    byte[] charBuf = new byte[1];
    byte[] codeBuf = new byte[2];
    /**
     * Holds the characters of one entry while it is parsed. An entry longer than 1000 characters
     * throws, which def() catches, and parsing stops there.
     */
    char[] textBuffer = new char[1000];
    static TextSprite font;

    /**
     * Starting menuId at 10 means the first def() with any other number clears the labels and the
     * scroll state. If an image fails to load, the exception is swallowed and the field stays
     * null.
     */
    public Menu() {
        drawing = false;
        menuId = 10;
        font.dirty = false;
        try {
            cursorImage = Image.createImage("/flashlight.png");
            logoImage = Image.createImage("/logo.png");
        } catch (Exception e) {}
    }

    // Switches to the given menu. Menu 24 lists the high scores; other menus are
    // parsed from their text-table entry: layout type, item count, size index,
    // then the '/'-separated item texts.
    public synchronized void def(int menuNum) {
        // Cleared on every call, so each parse of menu 0 decides afresh whether its third entry is
        // dropped.
        ignoreFirst = false;
        // def() and paint() hold the menu's lock, so the labels are not cleared in the middle of a
        // frame.
        if (menuNum != menuId) {
            previousMenuId = menuId;
            menuId = menuNum;
            scroll = 0;
            targetScroll = 0;
            selected = 0;
            for (int i = 0; i < 80; i++) {
                labels[i] = null;
            }
        }
        switch (menuNum) {
            // Entering menu 0 puts the GameCanvas character and spot back at fixed start positions
            // and states.
            case 0:
                GameCanvas.charX = 72;
                GameCanvas.charY = 128;
                GameCanvas.charFrame = 3;
                GameCanvas.charState = 0;
                GameCanvas.spotX = 272;
                GameCanvas.spotY = 164;
                GameCanvas.spotDirection = 0;
                break;
        }
        int idx = 0;
        if (menuNum == 24) {
            screenType = 2;
            sizeIndex = 0;
            int rank = 6;
            do {
                if (--rank < 0) {
                    break;
                }
                // Labels 1 to 6 hold the high-score names; nameLengths holds the length of
                // each name.
                labels[1 + rank] = String.valueOf(GameCanvas.playerNames[rank], 0, GameCanvas.nameLengths[rank]);
            } while (true);
            // Six fixed rows. keyDelay and blinkTimer make a key still held from the previous
            // screen wait a few frames.
            itemCount = 6;
            keyDelay = 5;
            blinkTimer = 3;
        } else {
            // Example: the entry "1/3/0/Head/Yes/No/" gives screenType 1, itemCount 3 and
            // sizeIndex 0, then labels[0] "Head", labels[1] "Yes" and labels[2] "No"; the final
            // itemCount-- leaves 2 drawn items. A two-digit count such as "12/" becomes 1 * 10 +
            // 2, and idx skips the '/' after it.
            try {
                char ch;
                screenType = GameCanvas.texts[menuId].charAt(idx++) - 48;
                if (GameCanvas.texts[menuId].charAt(idx++) == '/') {
                    itemCount = GameCanvas.texts[menuId].charAt(idx++) - 48;
                    charBuf[0] = (byte)GameCanvas.texts[menuId].charAt(idx++);
                    if (charBuf[0] != '/') {
                        itemCount *= 10;
                        itemCount += charBuf[0] - 48;
                        idx++;
                    }
                    sizeIndex = GameCanvas.texts[menuId].charAt(idx++) - 48;
                    charBuf[0] = (byte)GameCanvas.texts[menuId].charAt(idx++);
                    if (charBuf[0] == '/') {
                        int i = 0;
                        do {
                            if (i >= itemCount) {
                                break;
                            }
                            // Copies characters up to the next '/' into textBuffer; len ends as
                            // the entry's length.
                            int len = 0;
                            ch = GameCanvas.texts[menuId].charAt(idx++);
                            while (ch != '/') {
                                textBuffer[len] = ch;
                                ch = GameCanvas.texts[menuId].charAt(idx++);
                                len++;
                            }
                            // Every entry except the second one of a type-4 screen is stored as a
                            // single label.
                            if (screenType != 4 || i != 1) {
                                // On menu 0 the third entry is dropped unless savedGameState is set.
                                // handleInput then moves later selections up by one.
                                if (GameCanvas.savedGameState || ignoreFirst || menuId != 0 || i != 2) {
                                    labels[i] = new String(textBuffer, 0, len);
                                } else {
                                    ignoreFirst = true;
                                    i--;
                                    itemCount--;
                                }
                                i++;
                                continue;
                            }
                            // Word-wrap the second entry into several labels at 176 px;
                            // '|' ends a line and '^' ends a line followed by an empty one.
                            // Word-wraps the second item of a type-4 screen into labels 1, 2 and
                            // so on, and turns the screen into a type-2 list.
                            boolean wrapping = true;
                            // tokenStart is where the current output line begins in textBuffer.
                            // tokenLen is the length scanned so far, including the separator just
                            // found. lastLen is the longest length that still fit. lineAcc is the
                            // pending break: 0 for none, 1 for a break, 2 for a break plus an
                            // empty label.
                            int tokenStart = 0;
                            int tokenLen = 1;
                            int lastLen = 0;
                            int labelIdx = 1;
                            int lineAcc = 0;
                            while (wrapping) {
                                char tc = '\uFFFF';
                                // Scans forward to the next space, '|' or '^'. Reading starts one
                                // past the scanned length, because a word has at least one
                                // character.
                                while (!(tc == ' ' || tc == '|')) {
                                    if (tc == '^') break;
                                    tc = textBuffer[tokenStart + tokenLen++];
                                }
                                // A candidate line wider than 176 px forces a break at the last
                                // length that fit.
                                if (font.textWidth(new String(textBuffer, tokenStart, tokenLen)) > 176) {
                                    lineAcc = 1;
                                }
                                // The line still fits, so it is remembered and the scan steps past
                                // the separator. A '|' or '^' marks a break that is emitted on the
                                // next pass, after one more word has been scanned.
                                if (lineAcc == 0) {
                                    lastLen = tokenLen;
                                    tokenLen++;
                                    if (tc == '|') {
                                        lineAcc = 1;
                                    } else if (tc == '^') {
                                        lineAcc = 2;
                                    }
                                } else {
                                    // The emitted label stops one character before tokenStart +
                                    // lastLen, dropping the separator that ended it; the next line
                                    // starts right after that separator.
                                    int end = tokenStart + lastLen;
                                    if (lineAcc > 0) {
                                        end -= 1;
                                    }
                                    labels[labelIdx] = new String(textBuffer, tokenStart, end - tokenStart);
                                    tokenLen = 1;
                                    tokenStart += lastLen;
                                    lastLen = 0;
                                    labelIdx++;
                                    if (lineAcc == 2) {
                                        labels[labelIdx] = "";
                                        labelIdx++;
                                    }
                                    lineAcc = 0;
                                }
                                // Once the scan reaches len, the rest becomes the last label.
                                // itemCount is set one past the last label and i past itemCount so
                                // the outer loop ends; the decrement after the loop then makes
                                // itemCount the number of labels from 1 on.
                                if (tokenStart + tokenLen >= len) {
                                    labels[labelIdx] = new String(textBuffer, tokenStart, tokenLen - 1);
                                    labelIdx++;
                                    wrapping = false;
                                    itemCount = labelIdx;
                                    i = labelIdx + 2;
                                    screenType = 2;
                                }
                            }
                        } while (true);
                        // The first parsed entry sits in labels[0] and is not drawn, so the drawn
                        // count is one less than the parsed count.
                        itemCount--;
                    } else {
                        // A format mismatch returns at once, so keyDelay, blinkTimer and the menu
                        // 3 version text are left unchanged.
                        return;
                    }
                } else {
                    return;
                }
            } catch (Exception exception1) {}
            // Menu 3 appends the application version to its last drawn item.
            if (menuId == 3) {
                labels[itemCount] = labels[itemCount].concat(HinterGittern.appVersion);
            }
            keyDelay = 5;
            blinkTimer = 3;
        }
    }

    /**
     * Only back and confirm return codes other than 0; moves within a menu return 0.
     */
    public int handleInput() {
        // Both timers count down on every call, whether or not a key is pending.
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        if (keyDelay > 0) {
            keyDelay--;
        }
        if (GameCanvas.keyPending) {
            // Key -7 goes back, but only after keyDelay has run out. It returns 100 from menu 5
            // and 1 otherwise. Leaving menu 1 first saves the settings with saveEnabled briefly
            // false.
            if (GameCanvas.keyCode == -7 && menuId != 0 && keyDelay == 0) {
                keyDelay = 5;
                if (menuId == 5) {
                    return 100;
                }
                if (menuId == 1) {
                    GameCanvas.saveEnabled = false;
                    GameCanvas.loadStore(false);
                    GameCanvas.saveEnabled = true;
                }
                return 1;
            }
            // Confirm keys work only on screens that are not plain lists.
            if ((GameCanvas.keyCode == 53 || GameCanvas.keyCode == -5 || GameCanvas.keyCode == -6)
                    && screenType != 2 && keyDelay == 0) {
                keyDelay = 5;
                // On menu 1, confirm flips the selected setting. Switching index 0, which gates
                // playSound, first stops the sound now playing.
                if (menuId == 1) {
                    boolean val = !GameCanvas.sfxEnabled[selected];
                    if (selected == 0) {
                        GameCanvas.sound.stopSound();
                    }
                    GameCanvas.sfxEnabled[selected] = val;
                }
                // Menus 0 and 5 share one action table. Menu 5 starts at entry 2, so its rows 0 to
                // 4 open menu 24, open menus 1 to 3, and return 999. On menu 0 with its third
                // entry dropped, rows from 1 up shift by one: row 1 becomes 2 and opens menu 24
                // instead of returning 12.
                if (menuId == 5 || menuId == 0) {
                    int sel = selected;
                    if (menuId == 5) {
                        sel += 2;
                    } else if (ignoreFirst && sel > 0) {
                        sel++;
                    }
                    if (sel == 0) {
                        def(4);
                    } else if (sel == 1) {
                        return 12;
                    } else if (sel == 2) {
                        def(24);
                    } else if (sel < 6) {
                        def(sel - 2);
                    } else if (sel == 6) {
                        return 999;
                    }
                } else if (menuId == 4) {
                    // Menu 4 hands its row back as 10 plus the row index.
                    return selected + 10;
                }
            }
            // Down is ignored on the high-score list (menu 24).
            if ((GameCanvas.keyCode == -2 || GameCanvas.keyCode == 56) && blinkTimer == 0
                    && menuId != 24) {
                blinkTimer = 3;
                // On a list screen, one press moves selected on until the row after it would reach
                // past y 170, then scrolls one row. With sizeIndex 0 and targetScroll 0, 40 + 16 +
                // 7 * 16 + 8 = 176 first exceeds 170 at selected 6, so the first press jumps to 6
                // and sets targetScroll to -16. Later presses scroll one row each and stop at the
                // last item.
                if (screenType == 2) {
                    boolean search = true;
                    while (search) {
                        if (selected >= itemCount - 1) {
                            search = false;
                            continue;
                        }
                        selected++;
                        if (40 + topMargins[sizeIndex]
                                + (selected + 1) * rowHeights[sizeIndex]
                                + targetScroll + (rowHeights[sizeIndex] >> 1) > 170) {
                            targetScroll -= rowHeights[sizeIndex];
                            search = false;
                        }
                    }
                } else {
                    // Other screens wrap from the last item to the first, which resets the scroll,
                    // and scroll one row when the selected row passes y 170. Menus 0 and 5 never
                    // scroll.
                    selected++;
                    selected %= itemCount;
                    if (selected == 0) {
                        targetScroll = 0;
                    }
                    if (menuId != 0 && menuId != 5 && 40 + topMargins[sizeIndex]
                            + (selected + 1) * rowHeights[sizeIndex]
                            + targetScroll + (rowHeights[sizeIndex] >> 1) > 170) {
                        targetScroll -= rowHeights[sizeIndex];
                    }
                }
            }
            if ((GameCanvas.keyCode == -1 || GameCanvas.keyCode == 50) && blinkTimer == 0) {
                blinkTimer = 3;
                // On a list screen, up walks back until the row before the selected one would
                // start above y 40, then scrolls up one row.
                if (screenType == 2) {
                    boolean search = true;
                    while (search) {
                        if (selected > 0) {
                            selected--;
                            if (40 + topMargins[sizeIndex]
                                    + (selected - 1) * rowHeights[sizeIndex]
                                    + targetScroll + (rowHeights[sizeIndex] >> 1) < 40) {
                                targetScroll += rowHeights[sizeIndex];
                                search = false;
                            }
                        } else {
                            search = false;
                        }
                    }
                } else {
                    // Other screens move up one row with wrap-around. The check below scrolls up
                    // when the row before the selected one lies above y 40.
                    selected--;
                    if (selected < 0) {
                        selected = itemCount - 1;
                        // Scrolls down until the last item is in the list area.
                        while (menuId != 0 && menuId != 5 && 40 + topMargins[sizeIndex]
                                + (selected + 1) * rowHeights[sizeIndex]
                                + targetScroll + (rowHeights[sizeIndex] >> 1) > 170) {
                            targetScroll -= rowHeights[sizeIndex];
                        }
                    }
                    if (menuId != 0 && menuId != 5 && 40 + topMargins[sizeIndex]
                            + (selected - 1) * rowHeights[sizeIndex]
                            + targetScroll + (rowHeights[sizeIndex] >> 1) < 40) {
                        targetScroll += rowHeights[sizeIndex];
                    }
                }
            }
        }
        return 0;
    }

    public synchronized void paint(Graphics g) {
        g.setFont(GameCanvas.medium);
        // Re-entrant paints return at once.
        if (drawing) {
            return;
        }
        drawing = true;
        // Scroll eases toward its target by 4 px per paint and is clamped so it never overshoots:
        // going from 0 to -16 takes four paints, through -4, -8, -12 and -16.
        if (targetScroll > scroll) {
            scroll += 4;
            if (targetScroll < scroll) {
                scroll = targetScroll;
            }
        } else if (targetScroll < scroll) {
            scroll -= 4;
            if (targetScroll > scroll) {
                scroll = targetScroll;
            }
        }
        font.setClip(0, 0, 176, 208);
        g.setColor(0xffff00);
        // The left soft-key text texts[24] appears on every screen except plain lists. The right
        // one, texts[25], is right-aligned and appears on any menu number above 0.
        if (screenType != 2) {
            font.x = 2;
            font.y = 196;
            font.draw(GameCanvas.texts[24]);
        }
        if (menuId > 0) {
            font.x = 176 - font.textWidth(GameCanvas.texts[25]);
            font.y = 196;
            font.draw(GameCanvas.texts[25]);
        }
        // The clip is reset for the logo; drawItems then sets the narrower font clip for the item
        // area.
        g.setClip(0, 0, 176, 208);
        g.drawImage(logoImage, 0, 0, 0);
        color = 0xffff00;
        drawItems(g);
        drawing = false;
    }

    /**
     * Draws up to itemCount rows starting at y 40 + top margin + scroll, and stops once a row
     * starts below 170. Rows at or above 40 minus the top margin are skipped but still advance y,
     * so scrolled-off rows keep their place. Menu 4 starts at fixed y 88 and ignores scroll.
     */
    private void drawItems(Graphics g) {
        int maxY = 170;
        font.setClip(0, 40, 176, 130);
        int y = 40 + topMargins[sizeIndex] + scroll;
        if (menuId == 4) {
            y = 88;
        }
        int minY = 40 - topMargins[sizeIndex];
        int i = 0;
        do {
            if (i >= itemCount || y > maxY) {
                break;
            }
            String label = labels[i + 1];
            // Menu 1 appends an on/off text to each row: texts[26] when the setting is on and
            // texts[27] when it is off.
            if (menuId == 1) {
                byte onOff = 27;
                if (GameCanvas.sfxEnabled[i]) {
                    onOff--;
                }
                label = label.concat(GameCanvas.texts[onOff]);
            }
            if (y > minY) {
                int itemColor;
                // On non-list screens the selected row gets the cursor image, right-aligned at the
                // screen edge (anchor 24 is TOP|RIGHT) and two pixels above the row.
                if (i == selected && screenType != 2) {
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(cursorImage, 176, y - 2, 24);
                    itemColor = 0;
                    g.setColor(0);
                } else {
                    itemColor = color;
                }
                g.setColor(itemColor);
                font.x = 16;
                // Centred rows start at (176 - width) >> 1, because >> binds more loosely than -;
                // a 100 px label starts at x 38. High scores are instead left-aligned at x 8.
                if (screenType == 2 || screenType == 4 || menuId == 4) {
                    font.x = 176 - font.textWidth(label) >> 1;
                    if (menuId == 24) {
                        font.x = 8;
                    }
                }
                font.y = y;
                font.draw(label);
                // The score time goes on the same row, right-aligned to end at x 168. formatTime
                // fills GameCanvas.timeStr, which is then read here.
                if (menuId == 24) {
                    GameCanvas.formatTime(GameCanvas.scoreTimes[i]);
                    String timeStr = String.valueOf(GameCanvas.timeStr);
                    font.x = 168 - font.textWidth(timeStr);
                    font.draw(timeStr);
                }
            }
            y += rowHeights[sizeIndex];
            i++;
        } while (true);
    }

    static {
        // One font instance is loaded when the class initialises and is shared by all menus; the
        // constructor relies on it already existing.
        font = new TextSprite("/font_sp2");
    }
}
