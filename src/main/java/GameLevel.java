import java.io.DataInputStream;
import java.io.InputStream;

public class GameLevel {
	/**
	 * Tile numbers that paintCell writes when it opens a switch cell, one row per switch kind
	 * (cell type minus 9); each is read from the resource as a low byte followed by a high byte.
	 */
	static short[][] openTiles = new short[3][];
	/**
	 * Tile types paired index-for-index with openTiles. Rows of 8, 8 and 6 entries match
	 * paintCell's blocks: 4 rows by 2 columns for kinds 0 and 1, and 3 rows by 2 columns
	 * otherwise.
	 */
	static byte[][] openTypes = { { 0, 0, 4, 0, 4, 0, 4, 0 }, { 4, 4, 4, 4, 4, 4, 4, 4 }, { 4, 0, 4, 0, 4, 0 } };
	/**
	 * Ticks left before the cell at activeIndex is hidden; update decrements it each tick while
	 * that cell is visible.
	 */
	static int moveDelay;
	/**
	 * Cell coordinates are stored as bytes and read back with & 255, so each holds 0..255; they
	 * are 1-based tile units, and draw subtracts one before multiplying by 8.
	 */
	static byte[] tileX = new byte[300];
	static byte[] tileY = new byte[300];
	static byte[] tMap = new byte[300];
	static byte[] phase = new byte[300];
	/**
	 * Per-cell state: -1 means hidden or not drawn. For monsters it is the current animTable
	 * script index, and for other cells it is the sprite frame or toggle value.
	 */
	static byte[] vals = new byte[300];
	static byte[] jumpTarget = new byte[50];
	/**
	 * Sub-tile pixel offset of each monster along x and y, stepped by 2 and kept within -4..2
	 * before update moves the monster to the next tile.
	 */
	static byte[][] offsets = new byte[50][2];
	/**
	 * Per-monster slots: [0] frame to draw, [1] index into the frame sequence, [2] status text
	 * entry, [3] wait ticks, [4] frame delay, [5] redirect counter, [6] 1-based number of the
	 * carried item (0 for none).
	 */
	static byte[][] pathInfo = new byte[50][7];
	static char[][] labels = new char[15][5];
	/**
	 * Holds the cell index (region) of each type-12 cell whose random digits are in labels.
	 */
	static byte[] labelLength = new byte[15];
	/**
	 * Total cell count. loadLevel adds one for every generated item cell so that the loop still
	 * reads every record in the file.
	 */
	static int cellCount;
	/**
	 * Per-type tables indexed by cell type 0..16: draw offset, outline size, and the initial state
	 * given to types 12..16.
	 */
	static byte[] dx = new byte[17];
	static byte[] dy = new byte[17];
	static byte[] spriteWidth = new byte[17];
	static byte[] spriteHeight = new byte[17];
	static byte[] kind = new byte[17];
	/**
	 * Cell indexes where -1 means none: the cell that last caught the player, the item under the
	 * player, the timed cell that is counting down, and the grab cell found this tick.
	 */
	static int pressIndex;
	static int itemInReach;
	static int activeIndex;
	static int grabIndex;
	static int entryCount;
	/**
	 * Frame sequences for each monster action, in two sets: index 1 holds 14 actions and index 0
	 * holds 20. nextLimits gives each sequence's length and nextDelays its ticks per frame.
	 */
	static byte[][] nextLimits = new byte[2][];
	static byte[][] nextDelays = new byte[2][];
	static byte[][][] nextTable = new byte[2][][];
	/**
	 * Behaviour scripts for the three monster kinds. Entries below animCount are full condition
	 * scripts; the remaining entries are 4-byte redirects.
	 */
	static byte[][][] animTable = new byte[3][][];
	static byte[] animCount = new byte[3];
	Sprite[] sprites = new Sprite[5];
	Sprite itemSprite;
	static Sprite[] charSprites = new Sprite[3];
	/**
	 * Section boundaries in cell order: [0,startIndex) holds types below 12,
	 * [startIndex,monsterStart) holds types 12..35, [monsterStart,blockEnd) holds monsters, and
	 * [blockEnd,endIndex) holds items, with the inserted generated items first.
	 */
	static int startIndex;
	static int endIndex;
	static int blockEnd;
	static int monsterStart;
	static int labelCount;
	/**
	 * Countdown for a delayed catch: when update brings it from 1 to 0, the same catch state 5 is
	 * triggered as for an immediate hit.
	 */
	static int timer;
	/**
	 * Range and starting section for draw: cells startCell up to drawEnd-1 are drawn, and mode
	 * must match the section that startCell lies in.
	 */
	static int startCell;
	static int drawEnd;
	static int mode;
	/**
	 * One-tick flags: update clears dropped on even ticks and keyHeld on odd ticks.
	 */
	static boolean dropped;
	static boolean keyHeld;
	static int freezeTimer;
	static boolean levelTilesHidden;
	static boolean bgTilesHidden;
	/**
	 * Switch cell that script condition 13 last closed; condition 14 reopens this same cell.
	 */
	static int switchIndex = -1;
	/**
	 * Cell whose state conditions 19 and case-0 action 19 read and write, plus the tile where the
	 * type-37 cell was placed.
	 */
	static int targetIndex;
	static int targetX;
	static int targetY;

	/**
	 * Reads the "/m" resource strictly in this order, so the sizes and loop counts below must
	 * match the file byte for byte. Any exception ends reading silently, and the sprites are still
	 * created after the try.
	 */
	public GameLevel() {
		DataInputStream dataInputStream;
		try {
			InputStream inputStream = getClass().getResourceAsStream("/m");
			dataInputStream = new DataInputStream(inputStream);
			int i = 0;
			// 17 records of five bytes, one per cell type.
			do {
				dx[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
				dy[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
				spriteWidth[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
				spriteHeight[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
				kind[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
			} while (++i < 17);
			// Set 1 is read first with 14 actions, then i2 becomes 20 for set 0.
			i = 2;
			int i2 = 14;
			while (--i >= 0) {
				int j = 0;
				nextTable[i] = new byte[i2][];
				nextDelays[i] = new byte[i2];
				nextLimits[i] = new byte[i2];
				do {
					// Each action holds a count, a delay, then count frame bytes. The inner loop
					// stores a byte before testing, so every count must be at least one.
					int nextCount = GameCanvas.readUnsignedByte(dataInputStream);
					nextLimits[i][j] = (byte) nextCount;
					nextDelays[i][j] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
					nextTable[i][j] = new byte[nextCount];
					int iNext = 0;
					do {
						nextTable[i][j][iNext] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
					} while (++iNext < nextCount);
				} while (++j < i2);
				i2 = 20;
			}
			// Monster kinds are read as 2, 1, 0. actionCount is the number of full scripts and
			// action2 the total number of entries, including redirects.
			i = 3;
			while (--i >= 0) {
				int actionCount = GameCanvas.readUnsignedByte(dataInputStream);
				int action2 = GameCanvas.readUnsignedByte(dataInputStream);
				animCount[i] = (byte) actionCount;
				animTable[i] = new byte[action2][];
				int frameEnd = 0;
				do {
					int frameId = GameCanvas.readUnsignedByte(dataInputStream);
					// The stored length is 4 bytes per condition plus a 2-byte header holding id
					// and length; for example, 3 conditions give 14 bytes.
					int frameLen = (GameCanvas.readUnsignedByte(dataInputStream) << 2) + 2;
					animTable[i][frameEnd] = new byte[frameLen];
					animTable[i][frameEnd][0] = (byte) frameId;
					animTable[i][frameEnd][1] = (byte) frameLen;
					int fs = 2;
					if (frameLen > 2) {
						do {
							animTable[i][frameEnd][fs] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
						} while (++fs < frameLen);
					}
				} while (++frameEnd < actionCount);
				// The remaining entries are raw 4-byte redirects, which update reads as (action,
				// counter delta) pairs.
				if (frameEnd < action2) {
					do {
						animTable[i][frameEnd] = new byte[4];
						GameCanvas.readFully(dataInputStream, animTable[i][frameEnd], 4);
					} while (++frameEnd < action2);
				}
			}
			// Two sets of 29 animation sequences for GameCanvas; a zero length gives an empty
			// array and reads nothing.
			i = 2;
			while (--i >= 0) {
				int j = 0;
				do {
					int animationFrame = GameCanvas.readUnsignedByte(dataInputStream);
					GameCanvas.animLengthSets[i][j] = (byte) animationFrame;
					GameCanvas.animSets[i][j] = new byte[animationFrame];
					if (animationFrame > 0) {
						int k = 0;
						do {
							GameCanvas.animSets[i][j][k] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
						} while (++k < animationFrame);
					}
				} while (++j < 29);
			}
			i = 7;
			while (--i >= 0) {
				GameCanvas.cellX[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
				GameCanvas.cellY[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
				GameCanvas.cellState[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
			}
			i = 7;
			while (--i >= 0) {
				GameCanvas.hotspotY[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
				GameCanvas.iconXoff[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
				GameCanvas.iconYoff[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
				GameCanvas.iconW[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
				GameCanvas.iconH[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
			}
			i = 15;
			while (--i >= 0) {
				GameCanvas.tutorialX[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
				GameCanvas.tutorialY[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
			}
			// Each row holds a count followed by that many little-endian shorts, filled from the
			// last slot to the first.
			i = 3;
			while (--i >= 0) {
				int k = GameCanvas.readUnsignedByte(dataInputStream);
				openTiles[i] = new short[k];
				while (--k >= 0) {
					openTiles[i][k] = (short) (GameCanvas.readUnsignedByte(dataInputStream) | GameCanvas.readUnsignedByte(dataInputStream) << 8);
				}
			}
			i = 12;
			while (--i >= 0) {
				GameCanvas.spotlightX[i] = (short) (GameCanvas.readUnsignedByte(dataInputStream) | GameCanvas.readUnsignedByte(dataInputStream) << 8);
				GameCanvas.spotlightY[i] = (short) (GameCanvas.readUnsignedByte(dataInputStream) | GameCanvas.readUnsignedByte(dataInputStream) << 8);
			}
			i = 20;
			while (--i >= 0) {
				GameCanvas.itemTextIndex[i] = (byte) GameCanvas.readUnsignedByte(dataInputStream);
			}
			dataInputStream = null;
			inputStream.close();
			inputStream = null;
		} catch (Exception e) {
		}
		// Sprite slots 0..4 are drawn for cell types 12..16 as sprites[tt - 12].
		sprites[0] = new Sprite("/phone");
		sprites[1] = new Sprite("/camera");
		sprites[2] = new Sprite("/hothouse");
		sprites[3] = new Sprite("/light");
		sprites[4] = new Sprite("/biglight");
		itemSprite = new Sprite("/items");
		// Slot 1 is left empty because draw maps type 37 onto slot 0.
		charSprites[0] = new Sprite("/cop_sp2");
		charSprites[2] = new Sprite("/Dog_sp2");
	}

	/**
	 * Rebuilds every per-cell array from "/1.lvl". The boundaries start at -1 and are set as the
	 * type order moves from one section to the next; generated item cells are inserted where the
	 * monster section ends.
	 */
	public void loadLevel() {
		startIndex = -1;
		endIndex = -1;
		blockEnd = -1;
		monsterStart = -1;
		labelCount = 0;
		DataInputStream dataInputStream;
		try {
			InputStream inputStream = getClass().getResourceAsStream("/1.lvl");
			dataInputStream = new DataInputStream(inputStream);
			int region = 0;
			int i = 0;
			entryCount = 0;
			byte[] tempType = new byte[50];
			// The cell count is a little-endian 32-bit value; each record after it is 4 bytes: x,
			// y, type, phase.
			cellCount = GameCanvas.readUnsignedByte(dataInputStream) | GameCanvas.readUnsignedByte(dataInputStream) << 8 | GameCanvas.readUnsignedByte(dataInputStream) << 16 | GameCanvas.readUnsignedByte(dataInputStream) << 24;
			do {
				int tx = GameCanvas.readUnsignedByte(dataInputStream);
				int ty = GameCanvas.readUnsignedByte(dataInputStream);
				int tt = GameCanvas.readUnsignedByte(dataInputStream);
				int state = 0;
				if (tt >= 12 && tt < 17) {
					state = kind[tt];
				}
				int phaseDelay = GameCanvas.readUnsignedByte(dataInputStream);
				// the cells are stored in sections; each section falls through to the next once its range ends
				switch (i) {
					case 0:
						if (tt < 12) {
							if (tt == 7 || tt == 8) {
								// Gives each type 7 or 8 cell its own phase in the 50-tick blink
								// cycle, so draw and update switch these cells on and off at
								// different times.
								phaseDelay = GameCanvas.randomInt(50);
							} else if ((tt == 3 || tt == 6 || tt == 10) && phaseDelay > 0) {
								// A container with a positive phase queues an item of type phase +
								// 16 (phase 3 gives type 19) and keeps its 1-based item number in
								// phase. The cellCount increase offsets the later insertion, which
								// advances region without reading a record.
								tempType[entryCount] = (byte) (phaseDelay + 17 - 1);
								phaseDelay = ++entryCount;
								cellCount++;
							}
							break;
						}
						// The first cell of type 12 or above ends section 0 and falls into case 1
						// in the same iteration.
						startIndex = region;
						i++;
					case 1:
						if (tt < 36) {
							// Type 12 gets five random digit characters, and its label number is
							// stored in phase.
							if (tt == 12) {
								phaseDelay = labelCount;
								int k = 5;
								while (--k >= 0) {
									labels[labelCount][k] = (char) (48 + GameCanvas.randomInt(10));
								}
								labelLength[labelCount++] = (byte) region;
							}
							break;
						}
						monsterStart = region;
						i++;
					case 2: {
						if (tt >= 36) {
							int mIdx = region - monsterStart;
							pathInfo[mIdx][2] = 0;
							if (tt == 36) {
								// A type-36 monster carries a generated type-20 item, whose
								// 1-based number goes into pathInfo[mIdx][6].
								tempType[entryCount] = 20;
								pathInfo[mIdx][6] = (byte) ++entryCount;
								cellCount++;
							}
							// The phase byte is read back as signed here, giving -128..127.
							if (phaseDelay >= 128) {
								phaseDelay -= 256;
							}
							// The initial state is a script index; it gains one when the patrol
							// range extends to the right.
							switch (tt) {
								case 36:
									state = 28;
									break;
								case 38:
									state = 22;
									break;
								default:
									state = 0;
									break;
							}
							if (tt == 37) {
								targetX = tx;
								targetY = ty;
								targetIndex = phaseDelay;
							} else {
								// phase keeps the left end of the patrol range and jumpTarget the
								// right end. With tx 20 and phase 5 the range is 20..26; with
								// phase -4 it is 16..20.
								if (phaseDelay >= 0) {
									state++;
									phaseDelay++;
									jumpTarget[mIdx] = (byte) (tx + phaseDelay);
									phaseDelay = tx;
								} else {
									jumpTarget[mIdx] = (byte) tx;
									phaseDelay = tx + phaseDelay;
								}
								pathInfo[mIdx][5] = 2;
							}
							offsets[mIdx][0] = 0;
							offsets[mIdx][1] = 0;
							break;
						}
						// The first cell after the monsters: the queued items are written here
						// with state -1, and they get coordinates only when a monster releases
						// them. The current record then lands after them.
						blockEnd = region;
						// insert the generated item cells collected so far
						int k = 0;
						do {
							tMap[region] = tempType[k];
							vals[region++] = -1;
						} while (++k < entryCount);
						state = -1;
						i++;
					}
					// Item cells from the file start visible (state 0); the first cell below type
					// 17 ends the item section.
					case 3:
						if (tt < 17) {
							endIndex = region;
							i++;
						} else {
							state = 0;
						}
						break;
					default:
						break;
				}
				// region may have been moved past the inserted items, so the record is stored
				// after them.
				tileX[region] = (byte) tx;
				tileY[region] = (byte) ty;
				tMap[region] = (byte) tt;
				vals[region] = (byte) state;
				phase[region] = (byte) phaseDelay;
			} while (++region < cellCount);
			dataInputStream = null;
			inputStream.close();
			inputStream = null;
		} catch (Exception e) {
		}
		dataInputStream = null;
		// The file's target index does not count the inserted item cells, so it is shifted by
		// their number.
		targetIndex += entryCount;
	}

	/**
	 * Renders cells startCell..drawEnd-1 and then the overlays. mode falls through to the next
	 * section as k crosses each section's first cell, so it must start at the section that holds
	 * startCell.
	 */
	public void draw() {
		int k = startCell;
		do {
			byte tt = tMap[k];
			byte ts = vals[k];
			// Converts the 1-based tile to pixels: tile 5 gives (5 - 1) << 3 = 32.
			int i = (tileX[k] & 255) - 1 << 3;
			int j = (tileY[k] & 255) - 1 << 3;
			cell: {
				Sprite sprite;
				int frame;
				// mode advances as drawing passes from one section of the cell list to the next
				switch (mode) {
					case 0: {
						// Only types 7 and 8 are drawn in section 0, as a line shown while (timer
						// + phase) % 50 is below 25; this is the same half-cycle in which update
						// tests for hits.
						if ((tt != 7 && tt != 8) || (GameCanvas.timer + phase[k]) % 50 >= 25) {
							break cell;
						}
						// The line is 50 pixels long; for type 7 it starts 48 pixels above the
						// cell's row.
						int lx = i + 3;
						int ly = j + 7;
						if (tt == 7) {
							lx += 1;
							ly = j - 48;
						}
						lx -= TileMap.scrollOffsetX;
						// Screen y is shifted down by 40 below the scrolled map.
						ly -= TileMap.scrollOffsetY - 40;
						GameCanvas.currentGraphics.setColor(16711680);
						GameCanvas.currentGraphics.drawLine(lx, ly, lx, ly + 50);
						break cell;
					}
					case 1:
						if (tt < 36) {
							if (ts < 0) {
								break cell;
							}
							sprite = sprites[tt - 12];
							i += dx[tt];
							j += dy[tt];
							frame = ts;
							// Frame 3 of type 13 is drawn as frame 1. highlightStyle applies to
							// this draw only and is reset right after it.
							if (tt == 13) {
								if (frame == 3) {
									frame = 1;
								}
								Sprite.highlightStyle = frame + 1;
							}
							break;
						}
						mode++;
					case 2:
						if (tt >= 36) {
							int item = k - monsterStart;
							int ordinal = tt;
							if (ordinal == 37) {
								ordinal = 36;
							}
							sprite = charSprites[ordinal - 36];
							// The frame comes from update's frame-sequence stepping, not from
							// vals.
							frame = pathInfo[item][0];
							int biasX = -2;
							int biasY = -1;
							if (ordinal == 38) {
								biasX = -4;
								biasY = 7;
							}
							i += biasX + offsets[item][0];
							j += biasY + offsets[item][1];
							break;
						}
						mode++;
					case 3:
						if (tt >= 17) {
							if (ts < 0) {
								break cell;
							}
							// A nonzero state changes how items 29 and 28 look, by drawing the
							// sprite frames of types 19 and 34.
							if (ts > 0) {
								if (tt == 29) {
									tt = 19;
								} else if (tt == 28) {
									tt = 34;
								}
							}
							sprite = itemSprite;
							frame = tt - 17;
							i -= 3;
							j += 3;
							break;
						}
						mode++;
					// Cells past endIndex are drawn from the fixed sprite slots.
					default:
						sprite = sprites[tt - 12];
						i += dx[tt];
						j += dy[tt];
						frame = ts;
						break;
				}
				sprite.x = i;
				sprite.y = j;
				sprite.frame = frame;
				sprite.draw();
				Sprite.highlightStyle = 0;
				// pressIndex and activeIndex blink: during 10 of every 20 ticks a "!" is drawn in
				// place of the status text.
				if ((k != pressIndex && k != activeIndex) || GameCanvas.timer % 20 >= 10) {
					if ((k >= monsterStart && k < blockEnd) || (k == GameCanvas.feedPos && tt == 0)) {
						// Status entries 1..3 show texts[51..53]. Entry 4 is drawn 8 pixels lower
						// and revealed character by character. Entries 5 and above blink and are
						// drawn lower, with two subtracted: 5 gives texts[54].
						int hitEntry = pathInfo[k - monsterStart][2];
						boolean isJumpEvent = false;
						if (hitEntry > 0) {
							if (hitEntry >= 4) {
								j += 8;
								isJumpEvent = hitEntry == 4;
								if (!isJumpEvent) {
									// blinking status text
									if (GameCanvas.timer % 10 < 5) {
										break cell;
									}
									hitEntry--;
								}
							}
							hitEntry--;
							GameCanvas.currentGraphics.setClip(0, 0, 176, 208);
							GameCanvas.currentGraphics.setColor(16711680);
							GameCanvas.currentGraphics.setFont(GameCanvas.medium);
							String status = GameCanvas.texts[51 + hitEntry];
							if (isJumpEvent) {
								// reveal the text a few characters at a time
								int chars = (GameCanvas.timer >> 2) % 5;
								if (chars >= 0 && status.length() >= chars) {
									status = status.substring(0, chars);
								}
							}
							GameCanvas.currentGraphics.drawString(status, i - TileMap.scrollOffsetX + 8, j - TileMap.scrollOffsetY + 40 - 12, 0);
						}
					}
				} else {
					GameCanvas.currentGraphics.setClip(0, 0, 176, 208);
					GameCanvas.currentGraphics.setColor(16711680);
					GameCanvas.currentGraphics.setFont(GameCanvas.medium);
					GameCanvas.currentGraphics.drawString("!", i - TileMap.scrollOffsetX + 8, j - TileMap.scrollOffsetY + 40 - 12, 0);
				}
			}
		} while (++k < drawEnd);
		// Marker above feedPos: "?" for any danger level other than 2, and "!" for level 2.
		if (GameCanvas.dangerLevel > 0) {
			int gId = GameCanvas.dangerLevel;
			String icon = "?";
			if (gId == 2) {
				icon = "!";
			}
			GameCanvas.currentGraphics.setClip(0, 0, 176, 128);
			GameCanvas.currentGraphics.setColor(16711680);
			GameCanvas.currentGraphics.setFont(GameCanvas.medium);
			GameCanvas.currentGraphics.drawString(icon, (tileX[GameCanvas.feedPos] << 3) - TileMap.scrollOffsetX + 8, (tileY[GameCanvas.feedPos] << 3) - TileMap.scrollOffsetY + 40 - 12, 0);
		}
		// Outline around blockingCell, else feedPos, else grabIndex. A grab cell uses a fixed 16x8
		// box placed 8 pixels up. Container types 3, 6 and 10 get the second colour, and types 0
		// and 12 are never outlined.
		if ((GameCanvas.feedPos >= 0 || GameCanvas.blockingCell >= 0 || grabIndex >= 0) && (GameCanvas.altTiles || startCell < monsterStart)) {
			int df = grabIndex;
			byte tt = 15;
			int iPush = 65280;
			byte groundOffX = 0;
			byte groundOffY = -8;
			byte groundW = 16;
			byte groundH = 8;
			if (GameCanvas.feedPos >= 0 || GameCanvas.blockingCell >= 0) {
				df = GameCanvas.feedPos;
				if (GameCanvas.blockingCell >= 0) {
					df = GameCanvas.blockingCell;
					iPush = 65280;
				}
				tt = tMap[df];
				groundOffX = dx[tt];
				groundOffY = dy[tt];
				groundW = spriteWidth[tt];
				groundH = spriteHeight[tt];
			}
			if (tt != 3 && tt != 10 && tt != 6) {
				// A type-4 feedPos cell that is hidden gets no outline.
				if (tt == 4 && vals[GameCanvas.feedPos] < 0) {
					return;
				}
			} else {
				iPush = 65535;
			}
			if (tt != 0 && tt != 12) {
				GameCanvas.currentGraphics.setClip(0, 0, 176, 208);
				GameCanvas.currentGraphics.setColor(iPush);
				GameCanvas.currentGraphics.drawRect(((tileX[df] & 255) - 1 << 3) + groundOffX - TileMap.scrollOffsetX, ((tileY[df] & 255) - 1 << 3) + groundOffY - TileMap.scrollOffsetY + 40, groundW, groundH);
			}
		}
	}

	/**
	 * One game tick. It walks every cell with section tracking like draw: monsters run their
	 * scripts, items are checked for pickup, and hazards are checked for hits. It then updates the
	 * one-tick flags and timers.
	 */
	static void update() {
		if (activeIndex >= 0 && vals[activeIndex] >= 0 && --moveDelay < 0) {
			vals[activeIndex] = -1;
			activeIndex = -1;
			GameCanvas.sound.stopSound();
		}
		// The player's tile uses the centre of the 8-pixel cell plus one, to match the 1-based
		// cell coordinates: charX 36 gives (40 >> 3) + 1 = 6.
		int px = (GameCanvas.charX + 4 >> 3) + 1;
		int py = (GameCanvas.charY + 4 >> 3) + 1;
		int idx = 0;
		int section = 0;
		grabIndex = -1;
		do {
			byte tt = tMap[idx];
			int lx = tileX[idx] & 255;
			int ly = tileY[idx] & 255;
			int ts = vals[idx];
			int phaseDelay = phase[idx] & 255;
			// on a section change the same cell is handled again by the next section
			switch (section) {
				case 0:
					if (idx >= monsterStart) {
						section++;
						// continue in a do-while goes straight to the loop test, so idx is not
						// advanced and the same cell is handled again by the next section.
						continue;
					}
					break;
				case 1: {
					if (idx >= blockEnd) {
						section++;
						continue;
					}
					int animSet = tt - 36;
					// Monsters act only on even ticks.
					if ((GameCanvas.timer & 1) == 0) {
						byte[] script = animTable[animSet][ts];
						int mid = idx - monsterStart;
						// A redirect entry picks its first pair while the counter is positive and
						// its second pair otherwise, adding that pair's delta. With counter 2 and
						// entry {5,-1,7,0}, it moves to script 5 with counter 1.
						if (ts >= animCount[animSet]) {
							byte specAnim = pathInfo[mid][5];
							int seqIdx = 0;
							if (specAnim <= 0) {
								seqIdx += 2;
							}
							ts = script[seqIdx++];
							int nextSpec = specAnim + script[seqIdx];
							script = animTable[animSet][ts];
							pathInfo[mid][5] = (byte) nextSpec;
						}
						int offsetX = offsets[mid][0];
						int offsetY = offsets[mid][1];
						int rangeEnd = jumpTarget[mid] & 255;
						int frameIndex = pathInfo[mid][1];
						int frameDelay = pathInfo[mid][4];
						int waitTicks = pathInfo[mid][3] & 255;
						byte action = script[0];
						// The carried item's number is 1-based, as in the containers; 0 means none.
						int attachedIdx = pathInfo[mid][6] - 1;
						if (attachedIdx >= 0) {
							attachedIdx += blockEnd;
						}
						// Type 38 rides; it checks tiles from a different spot and never releases
						// its item.
						boolean isRiding = tt == 38;
						if (waitTicks > 0) {
							waitTicks--;
						}
						// Each move is 2 pixels. The offset cycles 2, 0, -2, -4, then wraps to 2
						// as the tile changes, so four moves cover one 8-pixel tile.
						switch (action) {
							case 0:
								offsetX -= 2;
								if (offsetX < -4) {
									offsetX = 2;
									lx--;
								}
								break;
							case 1:
								offsetX += 2;
								if (offsetX >= 4) {
									offsetX = -4;
									lx++;
								}
								break;
							case 4:
							case 5:
								// The carried item is released only after the wait has run out,
								// and it appears one tile right and two rows down.
								if (!isRiding && waitTicks == 0 && attachedIdx >= 0 && vals[attachedIdx] != -2) {
									vals[attachedIdx] = 0;
									tileX[attachedIdx] = (byte) (lx + 1);
									tileY[attachedIdx] = (byte) (ly + 2);
								}
								break;
							case 15:
								offsetY -= 2;
								if (offsetY < -4) {
									offsetY = 2;
									ly--;
								}
								break;
							case 16:
								offsetY += 2;
								if (offsetY >= 4) {
									offsetY = -4;
									ly++;
								}
								break;
							default:
								break;
						}
						// A delay of 0 steps the sequence, wrapping at its length. A delay of -1,
						// set after a state change, reloads frame 0 without stepping.
						if (frameDelay <= 0) {
							// Kinds 0 and 1 share frame set 0 (20 actions); kind 2 uses set 1 (14
							// actions).
							int tableSet = animSet;
							if (tableSet > 0) {
								tableSet--;
							}
							if (frameDelay == 0) {
								frameIndex++;
								if (frameIndex >= nextLimits[tableSet][action]) {
									frameIndex = 0;
								}
							}
							pathInfo[mid][0] = nextTable[tableSet][action][frameIndex];
							frameDelay = nextDelays[tableSet][action];
						}
						frameDelay--;
						byte scriptEnd = script[1];
						int cursor = 2;
						// Checks the row under the monster. Riders look one row lower and start
						// one column left, or one column right when the action number is odd.
						int checkX = lx;
						int checkY = ly + 1;
						int relX = px - lx;
						int relY = py - ly;
						int movementKind = 1;
						if (isRiding) {
							checkY++;
							checkX--;
							if ((action & 1) != 0) {
								checkX += 2;
							}
							movementKind = 5;
						}
						// The player counts as seen only outside a vehicle, within two rows, and
						// not when the player is left of column 74 while the monster is at or past
						// it.
						boolean inPerspective = !GameCanvas.inVehicle && relY > -3 && relY < 3 && (px >= 74 || lx < 74);
						// Player frames 12 and 13 hide the player from sight checks; for riders
						// this holds only when the player is more than one column away.
						boolean blocked = inPerspective && (GameCanvas.charFrame == 12 || GameCanvas.charFrame == 13) && (!isRiding || relX < -1 || relX > 1);
						int tileA = TileMap.getTileType(checkX, checkY);
						int tileB = TileMap.getTileType(checkX + 1, checkY);
						int tileC = 0;
						if (tt == 37) {
							tileC = TileMap.getTileType(checkX + 2, checkY);
						}
						// each script entry is 4 bytes: condition, next action, status, wait
						if (offsetX == 0 && scriptEnd > 2) {
							do {
								int dropX = -1;
								int dropY = -1;
								if (activeIndex >= 0) {
									dropX = tileX[activeIndex] & 255;
									dropY = tileY[activeIndex] & 255;
								}
								// Midpoint of the patrol range: ends 16 and 26 give 21.
								int midpoint = phaseDelay + rangeEnd >> 1;
								boolean merged = false;
								switch (script[cursor]) {
									case 0:
										// Apart from frame 24 and the level-0 exception, this
										// matches once the wait is over. Its side effect depends
										// on the current action: 11 frees activeIndex, 8 or 9
										// hides the carried item, and 19 shows the target.
										if (GameCanvas.charFrame != 24 && (GameCanvas.currentLevel != 0 || action != 6 && action != 7)) {
											merged = waitTicks <= 0;
											if (merged) {
												if (!isRiding && action == 11) {
													activeIndex = -1;
													break;
												}
												if (attachedIdx >= 0 && (action == 8 || action == 9) && vals[attachedIdx] != -2) {
													vals[attachedIdx] = -1;
													break;
												}
												if (!isRiding && action == 19) {
													vals[targetIndex] = 0;
												}
											}
										}
										break;
									case 1:
										merged = lx == phaseDelay;
										break;
									case 2:
										merged = lx == rangeEnd;
										break;
									case 3:
										merged = inPerspective && !blocked && relX <= 0 && relX >= -8;
										break;
									case 4:
										merged = inPerspective && !blocked && relX >= 0 && relX <= 8;
										break;
									case 5:
										merged = inPerspective && !blocked && relX <= 0 && relX >= -6;
										if (merged && GameCanvas.state != 5) {
											timer = 10;
										}
										break;
									case 6:
										merged = inPerspective && !blocked && relX >= 0 && relX <= 6;
										if (merged && GameCanvas.state != 5) {
											timer = 10;
										}
										break;
									case 7:
										merged = tileA == 4 && tileB == 4 && tMap[findCell(checkX, checkY, 1)] == movementKind;
										break;
									case 8:
										merged = activeIndex >= 0 && ly == dropY && dropX >= phaseDelay && dropX < lx;
										break;
									case 9:
										merged = activeIndex >= 0 && ly == dropY && dropX > lx && dropX < rangeEnd;
										break;
									case 10:
										// Matches over a type-12 cell and hides the activeIndex
										// cell.
										merged = tileA == 5 && tileB == 5 && tMap[findCell(checkX, checkY, 0)] == 12;
										if (merged) {
											vals[activeIndex] = -1;
											GameCanvas.sound.stopSound();
										}
										break;
									case 11:
										// Matches when the player stands exactly on the monster's
										// tile on a tick when dropped is set; this hands the key
										// to the player.
										merged = dropped && relX == 0 && relY == 0;
										if (merged) {
											activeIndex = -1;
											keyHeld = true;
											GameCanvas.messageTimer = 0;
											GameCanvas.sound.playSound(2);
										}
										break;
									case 12:
										if (waitTicks == 0) {
											int found = findCell(checkX, checkY, 1);
											merged = vals[found] > 0;
										}
										break;
									case 13:
										// Closes the switch cell two columns ahead and remembers
										// it in switchIndex for condition 14.
										if (tileC == 4) {
											int found = findCell(checkX + 2, checkY, 1);
											if (tMap[found] == 9) {
												switchIndex = found;
												paintCell(found, false);
												merged = true;
											}
										}
										break;
									case 14:
										merged = tileA == 2 && tileC == 3;
										if (merged) {
											paintCell(switchIndex, true);
											merged = true;
										}
										break;
									case 15:
										merged = tileA == 2 && tileB == 2;
										break;
									case 16:
										// Matches only at relX -1, and only when the player frame
										// is outside 4..7.
										merged = inPerspective && relX >= -1 && relX <= -1 && GameCanvas.charFrame != 4 && GameCanvas.charFrame != 5 && GameCanvas.charFrame != 6 && GameCanvas.charFrame != 7;
										if (merged && GameCanvas.state != 5 && timer == 0) {
											timer = 10;
										}
										break;
									case 17:
										merged = waitTicks == 0 && lx >= midpoint;
										break;
									case 18:
										merged = waitTicks == 0 && lx < midpoint;
										break;
									case 19:
										merged = vals[targetIndex] < 0;
										break;
									case 20:
										// Chase ranges reach 6 tiles beyond the patrol ends and
										// need freezeTimer or keyHeld.
										merged = inPerspective && (freezeTimer > 0 || keyHeld) && px >= phaseDelay - 6 && px < lx;
										break;
									case 21:
										merged = inPerspective && (freezeTimer > 0 || keyHeld) && px >= lx && px <= rangeEnd + 6;
										break;
									default:
										break;
								}
								if (merged) {
									byte nextAction = script[cursor + 1];
									pathInfo[mid][2] = script[cursor + 2];
									if (nextAction >= 0) {
										waitTicks = script[cursor + 3];
										ts = nextAction;
										frameIndex = 0;
										frameDelay = -1;
										break;
									}
								}
								cursor += 4;
							} while (cursor < scriptEnd);
						}
						// Writes back the working copies, since the locals above were changed in
						// place of the arrays.
						offsets[mid][0] = (byte) offsetX;
						offsets[mid][1] = (byte) offsetY;
						jumpTarget[mid] = (byte) rangeEnd;
						pathInfo[mid][1] = (byte) frameIndex;
						pathInfo[mid][4] = (byte) frameDelay;
						pathInfo[mid][3] = (byte) waitTicks;
					}
					break;
				}
				case 2:
					if (idx >= endIndex) {
						itemInReach = -1;
						section++;
						continue;
					}
					// An item counts as in reach at one column right and two rows below the player
					// tile. On level 0 the hint is shown once.
					if (ts >= 0 && ly == py + 2 && lx == px + 1) {
						itemInReach = idx;
						if (GameCanvas.currentLevel == 0 && !GameCanvas.itemHintShown) {
							GameCanvas.heldGameTime = GameCanvas.gameTime;
							GameCanvas.menu.def(8);
							GameCanvas.state = 11;
							GameCanvas.itemHintShown = true;
						}
						// stop scanning the remaining cells
						idx = cellCount;
						continue;
					}
					break;
				default:
					break;
			}
			switch (tt) {
				case 0: {
					if (!keyHeld) {
						break;
					}
					int relX = px - lx;
					// A type-0 cell with keyHeld marks feedPos with danger 2 and arms the delayed
					// catch.
					if (py - ly == 2 && ((relX < 0 && relX >= phaseDelay) || (relX >= 0 && relX < phaseDelay))) {
						GameCanvas.feedPos = idx;
						GameCanvas.dangerLevel = 2;
						if (timer == 0 && GameCanvas.state != 5) {
							timer = 10;
						}
					}
					break;
				}
				case 7:
				case 8:
					// Hits are checked only in the visible half of the blink cycle. Type 7 is hit
					// on row ly - 2 and type 8 on row ly + 4, in the cell's column or the one to
					// its left.
					if ((GameCanvas.timer + phaseDelay) % 50 < 25) {
						int py2 = ly + 4;
						if (tt == 7) {
							py2 -= 6;
						}
						int hx = lx - px;
						if (py2 == py && 0 <= hx && hx < 2 && GameCanvas.state != 5) {
							pressIndex = idx;
							GameCanvas.timer = 50;
							GameCanvas.state = 5;
							GameCanvas.sound.playSound(4);
						}
					}
					break;
				case 12:
					if (ts >= 0) {
						// While visible, type 12 flips between 0 and 1 every tick.
						ts = 1 - ts;
					}
					break;
				case 13: {
					if (idx == pressIndex) {
						pressIndex = -1;
					}
					int relX = px - lx;
					int relY = py - ly;
					if (!GameCanvas.inVehicle && (relY == 4 || relY == 3)) {
						int minX;
						int maxX;
						// The state picks the catch window in columns: 0 gives -6..-3, 1 or 3 give
						// -1..1, and 2 gives 3..6.
						switch (ts) {
							case 0:
								minX = -6;
								maxX = -3;
								break;
							case 1:
							case 3:
								minX = -1;
								maxX = 1;
								break;
							default:
								minX = 3;
								maxX = 6;
								break;
						}
						if (relX >= minX && relX <= maxX && GameCanvas.state != 5) {
							GameCanvas.timer = 50;
							GameCanvas.state = 5;
							GameCanvas.sound.playSound(4);
							pressIndex = -1;
						}
					}
					// When GameCanvas.timer is a multiple of 40 and state is not 5, the state
					// advances through 0..3 and wraps.
					if (GameCanvas.state != 5 && GameCanvas.timer % 40 == 0) {
						ts++;
						ts &= 3;
					}
					break;
				}
				case 15: {
					// Only the first type-15 cell found in a tick can be grabbed.
					if (grabIndex >= 0) {
						break;
					}
					int relX = px - lx;
					if (ts >= 0 && py - ly == 2 && relX >= -1 && relX <= 1) {
						// Within one column the player cannot duck; only the exact column sets
						// grabIndex.
						GameCanvas.canDuck = false;
						if (relX == 0) {
							grabIndex = idx;
							if (GameCanvas.currentLevel == 0 && !GameCanvas.grabHintShown) {
								GameCanvas.heldGameTime = GameCanvas.gameTime;
								GameCanvas.menu.def(6);
								GameCanvas.state = 11;
								GameCanvas.grabHintShown = true;
							}
						}
					}
					break;
				}
				case 16:
					if (!GameCanvas.inVehicle && ts >= 0) {
						int relX = px - lx;
						if (py - ly == 12 && relX >= 0 && relX <= 4 && GameCanvas.state != 5) {
							GameCanvas.timer = 50;
							GameCanvas.state = 5;
							GameCanvas.sound.playSound(4);
							// Skips the write-back for this cell, which is fine because nothing
							// was changed.
							idx++;
							continue;
						}
					}
					break;
				default:
					break;
			}
			tileX[idx] = (byte) lx;
			tileY[idx] = (byte) ly;
			vals[idx] = (byte) ts;
			phase[idx] = (byte) phaseDelay;
			idx++;
		} while (idx < cellCount);
		if ((GameCanvas.timer & 1) == 0) {
			dropped = false;
		} else {
			keyHeld = false;
		}
		if (freezeTimer > 0) {
			freezeTimer--;
		}
		// The delayed catch set by sight conditions fires 10 ticks after being armed.
		if (timer > 0 && --timer == 0) {
			GameCanvas.timer = 50;
			GameCanvas.state = 5;
			GameCanvas.sound.playSound(4);
		}
		if (GameCanvas.needsReset) {
			GameCanvas.resumeTime = System.currentTimeMillis();
			GameCanvas.gameTime = GameCanvas.heldGameTime;
			GameCanvas.elapsedSeconds = (int) (GameCanvas.heldGameTime / 1000L);
			GameCanvas.needsReset = false;
		}
		GameCanvas.showHeader = true;
	}

	/**
	 * Finds the cell that owns a tile block. mode 0 searches [startIndex, monsterStart) for tile
	 * 5; other modes search [0, startIndex) for tile 4, or tile 3 for mode 3 and tile 6 for mode
	 * 2. It returns the last probed index when there is no exact match.
	 */
	static int findCell(int lx, int ly, int mode) {
		int olx = lx;
		int oly = ly;
		int low = 0;
		int high = 0;
		int tileMatch = 4;
		if (mode == 0) {
			low = startIndex;
			high = monsterStart;
			tileMatch = 5;
		} else {
			low = 0;
			high = startIndex;
			if (mode == 3) {
				tileMatch = 3;
			} else if (mode == 2) {
				tileMatch = 6;
				// Mode 2 also walks left to the block's first column.
				while (TileMap.getTileType(olx, oly) == tileMatch) {
					olx--;
				}
				olx++;
			}
		}
		// Walks up to the block's top row and rounds both coordinates down to even: start y 9 with
		// matches at rows 7..9 gives 7, then 6.
		while (TileMap.getTileType(olx, oly) == tileMatch) {
			oly--;
		}
		oly++;
		int mx = olx & 254;
		int my = oly & 254;
		int guard = 300;
		int index = 0;
		// binary search over cells sorted by row, then column
		while (--guard >= 0) {
			index = low + high >> 1;
			int dirY = (tileY[index] & 255) - my;
			if (dirY < 0) {
				low = index;
			} else if (dirY > 0) {
				high = index;
			} else {
				int dirX = (tileX[index] & 255) - mx;
				if (dirX < 0) {
					low = index;
				} else if (dirX > 0) {
					high = index;
				} else {
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Rewrites the map tiles covered by a switch-like cell, either with the open tables (open) or
	 * with a computed closed tile run. It then marks the cell 0 (open) or -1.
	 */
	static void paintCell(int idx, boolean open) {
		// When spareValue is 5, nothing changes, neither tiles nor state.
		if (GameCanvas.spareValue == 5) {
			return;
		}
		int lx = tileX[idx] & 255;
		int ly = tileY[idx] & 255;
		// Types 9, 10 and 11 select rows 0, 1 and 2.
		int tt = tMap[idx] - 9;
		int i = 7;
		if (!open) {
			// Closed tiles count down from 361 + 8 * kind: kind 1 writes tiles 369 down to 362,
			// and kind 2 writes 375 down to 370.
			i += 354 + (tt << 3);
		}
		int k = 4;
		switch (tt) {
			case 0:
				ly--;
				break;
			case 1:
				ly++;
				break;
			default:
				i -= 2;
				k--;
				break;
		}
		// Writes from the bottom row up and from the right column to the left, one tile per step,
		// so i walks each table backward.
		while (--k >= 0) {
			int j = 2;
			while (--j >= 0) {
				TileMap.overrideX = lx + j;
				TileMap.overrideY = ly + k;
				TileMap.pendingTile = i;
				TileMap.pendingType = 3;
				if (open) {
					TileMap.pendingTile = openTiles[tt][i];
					TileMap.pendingType = openTypes[tt][i];
				}
				TileMap.writeTile();
				i--;
			}
		}
		// Ends the single-tile override so that later writeTile calls behave normally.
		TileMap.overrideX = -1;
		int ts = -1;
		if (open) {
			ts = 0;
		}
		vals[idx] = (byte) ts;
		// Kind 1 plays no sound, and sounds play only in states 0 or 2.
		if ((GameCanvas.state == 0 || GameCanvas.state == 2) && tt != 1) {
			GameCanvas.sound.playSound(1);
		}
	}
}
