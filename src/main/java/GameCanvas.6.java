import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	public static Graphics screenGraphics;
	public static int charInputFlag;
	public static long blinkTimer;
	public static long elapsedTime;
	public static int currencyStyle;
	public static Sprite[] sprites = new Sprite[306];
	public static Actor[] actors = new Actor[64];
	public static byte[] actorTypes = new byte[64];
	public static byte[] actorStates = new byte[64];
	public static byte[][] dataChunks = new byte[2][];
	public static Actor currentMenu = null;
	public static int cameraX2;
	public static int menuDepth;
	public static int redrawFlags;
	public static boolean paused;
	public static int levelIndex;
	public static int chapter;
	public static int bonusTimer;
	public static byte[] buttonCodes = new byte[2];
	public static short[] playerStats = new short[6];
	public static byte[] itemSlots = new byte[20];
	public static int[] itemCounts = new int[20];
	public static int chapter2;
	public static int mapWidth;
	public static Sprite textRenderer;
	public static int hudTimer;
	public static int coinCount;
	public static int hitCount;
	public static byte[] defaultData;
	public static short[][] enemyStats = new short[47][3];
	public static int[][] viewRects = new int[4][4];
	public static byte[][] itemIcons = new byte[3][];
	public static int[] clock = new int[2];
	public static int variant = 0;
	public static byte[] labelBytes = new byte[]
	{
		(byte)33
	};
	public static byte[][] mapTiles;
	public static byte[][] entryTable;
	public static int currentLevel;
	public static int cursorX2;
	public static int cursorY2;
	public static byte hoverIndex;
	public static int clockBaseY;
	public static int dialogOffset;
	public static byte clockMode = 0;
	public static int[][] boxBounds = new int[20][4];
	public static int[] colorTable = new int[4];
	public static int listIndex;
	public static byte[] textLineA;
	public static int textIndexB;
	public static byte[] textLineB;
	public static int bufferSize = 64;
	public static int bufferPos;
	public static int[][] balances = new int[3][2];
	public static int lastPressed = -1;
	public static int keysHeld;
	public static int keysPressed;
	public static int keysReleased;
	public static int busyFlag;
	private static byte[][][] menuFrames;
	public static String appUrl;
	public static int resourceCount;
	public static int resourceCursor;
	public static int[] mixBuffer;
	public static byte[][] currentResources;
	public static InputStream resourceStream;
	public static int[] channelVolumes;
	public static SoundPlayer soundPlayer;
	public static ByteArrayInputStream[] soundStreams;
	public static boolean soundEnabled;
	public static long lastSoundTime;

	private static void drawTextRows(Graphics graphics, int anchor, int rowHeight, int frame, int spriteIndex, int fillWidth, boolean compact, int resourceSet, int textOffset)
	{
		// Bit 8 redraws every row and is cleared at the end; bit 1 alone redraws only the hovered
		// and selected rows and is left set.
		if ((redrawFlags & 8) != 0 || (redrawFlags & 1) != 0)
		{
			int y = cursorY2;
			for (int row = 0; row < entryTable[currentLevel][0]; row++)
			{
				if (row == entryTable[currentLevel][1])
				{
					clockBaseY = y;
					// The selection marker is drawn only while charInputFlag is even.
					if (charInputFlag % 2 == 0)
					{
						if (frame >= 0)
						{
							sprites[spriteIndex].draw(graphics, frame, cursorX2, y, 0, 0, 0);
							sprites[spriteIndex].getBounds(colorTable, frame, 0, 0, 0, -cursorX2, -y);
							System.arraycopy(colorTable, 0, boxBounds[2], 0, colorTable.length);
						}
						else if (fillWidth > 0)
						{
							screenGraphics.setColor(16774570);
							screenGraphics.fillRect(cursorX2 - 7, y - 3, fillWidth, 12);
						}
					}
				}
				if (currentLevel == 0 && (mapTiles[currentLevel][row] & 0xFF) == 16)
				{
					// hidden rows do not advance the row position
					if (!Config.showHints)
					{
						continue;
					}
					if (row != entryTable[currentLevel][1])
					{
						textRenderer.drawHighlightedText(graphics, getResourceBytes(resourceSet, mapTiles[currentLevel][row] & 0xFF), cursorX2 + textOffset, y, anchor);
						screenGraphics.setColor(16320839);
						screenGraphics.fillRect(Sprite.bounds[0] - 2, Sprite.bounds[1] + 2, Sprite.bounds[2] - Sprite.bounds[0] + 3, Sprite.bounds[3] - Sprite.bounds[1] + 1);
					}
					// Shown during the first half of each second of blinkTimer.
					if (clockMode == 0 && blinkTimer % 1000L < 500L)
					{
						sprites[125].draw(screenGraphics, 44, 132, y, 0, 0, 0);
					}
				}
				if ((redrawFlags & 8) != 0 || row == hoverIndex || row == entryTable[currentLevel][1])
				{
					// Enabled rows draw with drawFlag 0; disabled rows, and level-0 rows holding
					// 16, draw with 1.
					if ((entryTable[currentLevel][3] & 1 << row) != 0 && (currentLevel != 0 || (mapTiles[currentLevel][row] & 0xFF) != 16))
					{
						textRenderer.drawFlag = 0;
					}
					else
					{
						textRenderer.drawFlag = 1;
					}
					// This reduces to "row disabled and compact": a disabled row in compact mode
					// takes no space, because subtracting rowHeight cancels the step at the end of
					// the loop.
					if ((entryTable[currentLevel][3] & 1 << row) == 0 && ((entryTable[currentLevel][3] & 1 << row) != 0 || compact))
					{
						y -= rowHeight;
					}
					else
					{
						// These two entries get a suffix chosen by soundEnabled: resource 25 or
						// 182 when enabled, 26 or 183 otherwise.
						if (currentLevel == 11 && (mapTiles[currentLevel][row] & 0xFF) == 24 || currentLevel == 12 && (mapTiles[currentLevel][row] & 0xFF) == 181)
						{
							String base = new String(getResourceBytes(resourceSet, mapTiles[currentLevel][row] & 0xFF));
							String label;
							if (soundEnabled)
							{
								label = new StringBuffer().append(base).append(new String(getResourceBytes(resourceSet, currentLevel == 11 ? 25 : 182))).toString();
							}
							else
							{
								label = new StringBuffer().append(base).append(new String(getResourceBytes(resourceSet, currentLevel == 11 ? 26 : 183))).toString();
							}
							textRenderer.drawText(graphics, label, cursorX2 + textOffset, y, anchor);
						}
						else
						{
							textRenderer.drawText(graphics, getResourceBytes(resourceSet, mapTiles[currentLevel][row] & 0xFF), cursorX2 + textOffset, y, anchor);
						}
						if (row == entryTable[currentLevel][1])
						{
							sprites[125].draw(screenGraphics, 27, Sprite.bounds[0] - 4, Sprite.bounds[1] + rowHeight / 2, 1, 0, 0);
						}
					}
				}
				y += rowHeight;
			}
			redrawFlags &= ~8;
		}
	}

	private static void drawArrows(int x1, int x2, int y)
	{
		if (blinkTimer % 1000L < 500L)
		{
			sprites[125].draw(screenGraphics, 27, x1, y, 0, 0, 0);
			sprites[125].draw(screenGraphics, 27, x2, y, 1, 0, 0);
		}
	}

	private static void drawSideArrows(int x, int y1, int y2)
	{
		if (blinkTimer % 1000L < 500L)
		{
			sprites[125].draw(screenGraphics, 28, x, y1, 0, 0, 0);
			sprites[125].draw(screenGraphics, 29, x, y2, 0, 0, 0);
		}
	}

	// Moves the menu cursor to the next or previous enabled entry (bit mask in entryTable[..][3]).
	private static void moveSelection(int buttons)
	{
		int next;
		// Bit 0 of buttons enables the 2304 (8 and 2048) and 1028 (1024 and 2) pairs, bit 1 the
		// 8256 and 4112 pairs; the first group moves forward, the second back.
		if (((buttons & 0x1) != 0 && (keysHeld & 2304) != 0) || ((buttons & 0x2) != 0 && (keysHeld & 8256) != 0))
		{
			GameCanvas.startTransition(1);
			hoverIndex = entryTable[currentLevel][1];
			redrawFlags |= 1;
			// Needs at least one enabled bit among the first entryTable[..][0] rows, or this scan
			// never ends. Example: count 4, current 3, mask 0101 wraps to 0.
			for (next = (entryTable[currentLevel][1] + 1) % entryTable[currentLevel][0]; (entryTable[currentLevel][3] & 1 << next) == 0; next = (next + 1) % entryTable[currentLevel][0])
			{
			}
			entryTable[currentLevel][1] = (byte)next;
		}
		else if (((buttons & 0x1) != 0 && (keysHeld & 1028) != 0) || ((buttons & 0x2) != 0 && (keysHeld & 4112) != 0))
		{
			GameCanvas.startTransition(1);
			hoverIndex = entryTable[currentLevel][1];
			redrawFlags |= 1;
			// Moving back wraps below zero. Example: count 4, current 0, mask 0101 gives 3, which
			// is disabled, then 2.
			if ((next = entryTable[currentLevel][1] - 1) < 0)
			{
				next += entryTable[currentLevel][0];
			}
			while ((entryTable[currentLevel][3] & 1 << next) == 0)
			{
				if (--next < 0)
				{
					next += entryTable[currentLevel][0];
				}
			}
			entryTable[currentLevel][1] = (byte)next;
		}
	}

	public static void setTextLines(int indexB, int indexA, int resourceSet, int spare)
	{
		// Both lines reload together when either index changes; 0x80000 is set along with the
		// per-line bits that drawTextLines consumes.
		if (listIndex != indexA || textIndexB != indexB)
		{
			listIndex = indexA;
			textLineA = getResourceBytes(resourceSet, indexA);
			redrawFlags |= 2 | 0x80000;
			textIndexB = indexB;
			textLineB = getResourceBytes(resourceSet, indexB);
			redrawFlags |= 4 | 0x80000;
		}
	}

	private static void drawTextLines()
	{
		textRenderer.drawFlag = 0;
		if (textLineA != null && (redrawFlags & 2) != 0)
		{
			// Single-byte lines skip the background sprite.
			if (textLineA.length > 1)
			{
				sprites[125].draw(screenGraphics, 47, 0, 208, 0, 0, 0);
			}
			textRenderer.drawText(screenGraphics, textLineA, 23, 198, 17);
			// Keeps the drawn text bounds in boxBounds[0] and boxBounds[1].
			System.arraycopy(Sprite.bounds, 0, boxBounds[0], 0, Sprite.bounds.length);
			redrawFlags &= ~2;
		}
		if (textLineB != null && (redrawFlags & 4) != 0)
		{
			if (textLineB.length > 1)
			{
				sprites[125].draw(screenGraphics, 48, 176, 208, 0, 0, 0);
			}
			textRenderer.drawText(screenGraphics, textLineB, 153, 198, 17);
			System.arraycopy(Sprite.bounds, 0, boxBounds[1], 0, Sprite.bounds.length);
			redrawFlags &= ~4;
		}
	}

	public static void startTransition(int state)
	{
		busyFlag = state;
		// Clears input so the key that started the transition does not act again.
		keysHeld = 0;
		keysPressed = 0;
	}

	public final void keyPressed(int keyCode)
	{
		if (busyFlag > 0)
		{
			return;
		}
		// Assigns rather than ORs, so only the latest press is kept; presses are dropped while
		// busyFlag is above zero.
		keysPressed = keyToButton(keyCode);
	}

	public final void keyRepeated(int keyCode)
	{
	}

	public final void keyReleased(int keyCode)
	{
		int button = keyToButton(keyCode);
		// A held button is cleared from keysPressed; otherwise the release is recorded.
		if ((keysHeld & button) != 0)
		{
			keysPressed &= ~button;
		}
		else
		{
			keysReleased |= button;
		}
	}

	// Maps a key code (positive or negative form) to its button bit.
	private static int keyToButton(int keyCode)
	{
		// Both signs of each code map to the same bit. 48 to 57 are the MIDP digit keys, 42 is
		// star, and 35 is pound; unknown codes give 0.
		switch (keyCode)
		{
			case -49:
			case 49:
				return 2;

			case -50:
			case 50:
				return 4;

			case -51:
			case 51:
				return 8;

			case -52:
			case 52:
				return 16;

			case -53:
			case 53:
				return 32;

			case -54:
			case 54:
				return 64;

			case -55:
			case 55:
				return 128;

			case -56:
			case 56:
				return 256;

			case -57:
			case 57:
				return 512;

			case -48:
			case 48:
				return 1;

			case -23:
			case 23:
				return 131072;

			case -1:
			case 1:
				return 1024;

			case -2:
			case 2:
				return 2048;

			case -3:
			case 3:
				return 4096;

			case -4:
			case 4:
				return 8192;

			case -5:
			case 5:
				return 16384;

			case -6:
			case 6:
				return 65536;

			case -7:
			case 7:
				return 32768;

			case -42:
			case 42:
				return 262144;

			case -35:
			case 35:
				return 524288;

			default:
				return 0;
		}
	}

	private static void resetGameData()
	{
		for (int i = 0; i < itemSlots.length; i++)
		{
			itemSlots[i] = -1;
		}
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < itemIcons[i].length; j++)
			{
				itemIcons[i][j] = 0;
			}
		}
		for (int i = 0; i < 2; i++)
		{
			clock[i] = 0;
		}
		coinCount = 0;
		hitCount = 0;
		chapter2 = 0;
		for (int i = 0; i < viewRects.length; i++)
		{
			for (int j = 0; j < viewRects[0].length; j++)
			{
				// Each rect becomes {0, 0, 176, 176}.
				viewRects[i][j] = j < 2 ? 0 : 176;
			}
		}
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 2; j++)
			{
				balances[i][j] = 0;
			}
		}
		for (int i = 0; i < 6; i++)
		{
			playerStats[i] = 0;
		}
		for (int i = 0; i < 47; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				enemyStats[i][j] = 0;
			}
		}
		mapWidth = -10080;
		bufferPos = 0;
		bufferSize = 64;
		chapter = 0;
		levelIndex = 0;
		bonusTimer = 0;
		dialogOffset = 0;
		for (int i = 0; i < 20; i++)
		{
			itemCounts[i] = 0;
		}
		clock[0] = 250;
		clock[1] = 540;
		itemIcons[0][0] = (byte)80;
		itemIcons[0][1] = (byte)40;
		itemIcons[0][2] = (byte)40;
		itemIcons[0][3] = (byte)60;
		itemIcons[0][4] = (byte)100;
		// itemIcons[1] must hold at least 33 + variant entries.
		itemIcons[1][32 + variant] = (byte)60;
		for (int i = 0; i < buttonCodes.length; i++)
		{
			buttonCodes[i] = 0;
		}
		// currencyStyle is reset only when cameraX2 is 4.
		if (cameraX2 == 4)
		{
			currencyStyle = -1;
		}
	}

	// Writes (save == true) or reads the single 471-byte save record; without a record the data is reset.
	private static void loadGameState(boolean save)
	{
		// The read branch mirrors the write branch field by field, so any change to one needs the
		// same change, in the same order, in the other.
		byte[] data;
		int i = 0;
		RecordStore store = null;
		try
		{
			RecordEnumeration enumeration = (store = RecordStore.openRecordStore("campus", true)).enumerateRecords(null, null, false);
			if (save)
			{
				(data = new byte[471])[0] = (byte)hudTimer;
				data[1] = (byte)chapter;
				writeInt(data, 2, bonusTimer);
				data[6] = (byte)levelIndex;
				writeInt(data, 7, coinCount);
				writeInt(data, 11, hitCount);
				data[15] = (byte)chapter2;
				data[16] = (byte)variant;
				// lastPressed follows variant on both save and load.
				lastPressed = variant;
				data[17] = (byte)bufferPos;
				data[18] = (byte)bufferSize;
				System.arraycopy(itemSlots, 0, data, 19, itemSlots.length);
				i = 19 + itemSlots.length;
				System.arraycopy(itemIcons[0], 0, data, i, itemIcons[0].length);
				i += itemIcons[0].length;
				for (int j = 0; j < 2; j++)
				{
					writeInt(data, i, clock[j]);
					i += 4;
				}
				System.arraycopy(itemIcons[1], 0, data, i, itemIcons[1].length);
				i += itemIcons[1].length;
				System.arraycopy(itemIcons[2], 0, data, i, itemIcons[2].length);
				i += itemIcons[2].length;
				// Only the 12-byte (six short) slice of defaultData for the current variant is
				// saved, starting at variant * 12; loading writes it back into the slice of the
				// loaded variant.
				System.arraycopy(defaultData, variant * 6 * 2, data, i, 12);
				i += 12;
				data[i++] = (byte)labelBytes.length;
				System.arraycopy(labelBytes, 0, data, i, labelBytes.length);
				// The label takes a fixed 12-byte slot after its length byte, whatever its real
				// length, so the fields after it keep fixed offsets.
				i += 12;
				for (int row = 0; row < 3; row++)
				{
					for (int col = 0; col < 2; col++)
					{
						writeInt(data, i, balances[row][col]);
						i += 4;
					}
				}
				for (int j = 0; j < 6; j++)
				{
					writeShort(data, i, playerStats[j]);
					i += 2;
				}
				for (int row = 0; row < 47; row++)
				{
					for (int col = 0; col < 3; col++)
					{
						writeShort(data, i, enemyStats[row][col]);
						i += 2;
					}
				}
				for (int j = 0; j < 2; j++)
				{
					data[i++] = buttonCodes[j];
				}
				data[i++] = (byte)currencyStyle;
				writeInt(data, i, mapWidth);
				i += 4;
				// Fixed fields take 398 bytes, so the last byte lands at 397 plus the total length
				// of the three itemIcons arrays, which must stay at most 73 to fit 471.
				data[i] = clockMode;
				if (enumeration.hasNextElement())
				{
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				}
				else
				{
					store.addRecord(data, 0, data.length);
				}
			}
			else if (enumeration.hasNextElement())
			{
				// hudTimer, chapter2, variant and the buffer fields are read as signed bytes;
				// chapter and levelIndex are read unsigned.
				hudTimer = (data = store.getRecord(enumeration.nextRecordId()))[0];
				chapter = data[1] & 0xFF;
				bonusTimer = readInt(data, 2);
				levelIndex = data[6] & 0xFF;
				coinCount = readInt(data, 7);
				hitCount = readInt(data, 11);
				chapter2 = data[15];
				variant = data[16];
				lastPressed = variant;
				bufferPos = data[17];
				bufferSize = data[18];
				System.arraycopy(data, 19, itemSlots, 0, itemSlots.length);
				i = 19 + itemSlots.length;
				System.arraycopy(data, i, itemIcons[0], 0, itemIcons[0].length);
				i += itemIcons[0].length;
				for (int j = 0; j < 2; j++)
				{
					clock[j] = readInt(data, i);
					i += 4;
				}
				System.arraycopy(data, i, itemIcons[1], 0, itemIcons[1].length);
				i += itemIcons[1].length;
				System.arraycopy(data, i, itemIcons[2], 0, itemIcons[2].length);
				i += itemIcons[2].length;
				System.arraycopy(data, i, defaultData, variant * 6 * 2, 12);
				i += 12;
				labelBytes = new byte[data[i++]];
				System.arraycopy(data, i, labelBytes, 0, labelBytes.length);
				i += 12;
				for (int row = 0; row < 3; row++)
				{
					for (int col = 0; col < 2; col++)
					{
						balances[row][col] = readInt(data, i);
						i += 4;
					}
				}
				for (int j = 0; j < 6; j++)
				{
					playerStats[j] = readShort(data, i);
					i += 2;
				}
				for (int row = 0; row < 47; row++)
				{
					for (int col = 0; col < 3; col++)
					{
						enemyStats[row][col] = readShort(data, i);
						i += 2;
					}

				}
				for (int j = 0; j < 2; j++)
				{
					buttonCodes[j] = data[i++];
				}
				currencyStyle = data[i++];
				mapWidth = readInt(data, i);
				i += 4;
				clockMode = data[i];
			}
			else
			{
				resetGameData();
			}
			// Any exception ends the transfer silently; the store is still closed below.
			enumeration.destroy();
		}
		catch (Exception ex)
		{
		}
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
		}
		catch (Exception ex)
		{
		}
	}

	// Splits a table of zero-terminated strings, preceded by a 16-bit count, into entries.
	private static void loadResourceTable(int index, byte[] data)
	{
		// A table is split only once; later calls with other data are ignored.
		if (menuFrames[index] != null)
		{
			return;
		}
		int offset = 0;
		short count = readShort(data, 0);
		offset += 2;
		menuFrames[index] = new byte[count][];
		for (int i = 0; i < count; i++)
		{
			int len;
			// Each entry ends at a zero byte, so entries cannot contain zero. Example: 02 00 'A'
			// 'B' 00 'C' 00 gives "AB" and "C".
			for (len = 0; data[offset + len] != 0; len++)
			{
			}
			menuFrames[index][i] = new byte[len];
			System.arraycopy(data, offset, menuFrames[index][i], 0, len);
			offset += len + 1;
		}
	}

	private static String getResourceString(int resourceSet, int index)
	{
		// Out-of-range indices give an empty string; getResourceBytes has no such check.
		if (index >= 0 && index < menuFrames[resourceSet].length)
		{
			return new String(menuFrames[resourceSet][index]);
		}
		return "";
	}

	public static byte[] getResourceBytes(int resourceSet, int index)
	{
		return menuFrames[resourceSet][index];
	}

	// Little-endian helpers for the save record.
	private static int writeShort(byte[] buf, int pos, short value)
	{
		// Returns the next free position, which callers here recompute themselves.
		buf[pos++] = (byte)(value & 0xFF);
		buf[pos++] = (byte)(value >>> 8 & 0xFF);
		return pos;
	}

	public static short readShort(byte[] buf, int pos)
	{
		// Little-endian; the cast sign-extends. Example: 34 12 gives 0x1234.
		return (short)((buf[pos++] & 0xFF) | (buf[pos] & 0xFF) << 8);
	}

	private static int writeInt(byte[] buf, int pos, int value)
	{
		buf[pos++] = (byte)(value & 0xFF);
		buf[pos++] = (byte)(value >>> 8 & 0xFF);
		buf[pos++] = (byte)(value >>> 16 & 0xFF);
		buf[pos++] = (byte)(value >>> 24 & 0xFF);
		return pos;
	}

	public static int readInt(byte[] buf, int pos)
	{
		return (buf[pos++] & 0xFF) | (buf[pos++] & 0xFF) << 8 | (buf[pos++] & 0xFF) << 16 | (buf[pos] & 0xFF) << 24;
	}

	private static long readLong(byte[] buf, int pos)
	{
		long result = 0L;
		for (int i = 0; i < 8; i++)
		{
			result |= (long)(buf[pos++] & 0xFF) << i * 8;
		}
		return result;
	}

	// Opens a packed resource file: a 16-bit entry count, then 32-bit offsets, then the entries.
	// With preload every entry is read at once; otherwise entries are streamed in order.
	public static void loadResourceFile(String name, boolean preload)
	{
		// Reopening the file that is already open does nothing.
		if (name.equals(appUrl))
		{
			return;
		}
		closeResourceFile();
		try
		{
			resourceStream = "a".getClass().getResourceAsStream(name);
			resourceCount = resourceStream.read() & 0xFF;
			resourceCount += (resourceStream.read() & 0xFF) << 8;
			mixBuffer = new int[resourceCount];
			for (int i = 0; i < resourceCount; i++)
			{
				mixBuffer[i] = resourceStream.read() & 0xFF;
				mixBuffer[i] += (resourceStream.read() & 0xFF) << 8;
				mixBuffer[i] += (resourceStream.read() & 0xFF) << 16;
				mixBuffer[i] += (resourceStream.read() & 0xFF) << 24;
			}
			if (preload)
			{
				currentResources = new byte[resourceCount][];
				for (int i = 0; i < resourceCount - 1; i++)
				{
					int size;
					// Entry i spans offset[i] to offset[i+1]; entries are read back to back, so
					// they must follow the offset table in order. Zero-size entries stay null.
					if ((size = mixBuffer[i + 1] - mixBuffer[i]) > 0)
					{
						currentResources[i] = new byte[size];
						resourceStream.read(currentResources[i]);
					}
				}
				resourceStream.close();
				resourceStream = null;
			}
			else
			{
				resourceCursor = 0;
			}
		}
		catch (Exception ex)
		{
		}
		appUrl = name;
		System.gc();
	}

	public static void closeResourceFile()
	{
		if (resourceStream != null)
		{
			try
			{
				resourceStream.close();
				resourceStream = null;
			}
			catch (Exception ex)
			{
			}
		}
		appUrl = null;
		mixBuffer = null;
		currentResources = (byte[][])null;
		resourceCount = 0;
		System.gc();
	}

	public static byte[] getResourceData(int index)
	{
		byte[] data = null;
		// The last offset only marks an end, so valid indices run from 0 to resourceCount - 2.
		if (index >= 0 && index < resourceCount - 1)
		{
			int size;
			if ((size = mixBuffer[index + 1] - mixBuffer[index]) == 0)
			{
				return null;
			}
			if (currentResources == null)
			{
				try
				{
					// streamed entries can only be read forward
					if (index < resourceCursor)
					{
						return null;
					}
					int skip;
					// Streamed entries are reached by skipping from the cursor's offset. Example:
					// offsets {0, 10, 25, 40}, cursor 0, index 2 skips 25 bytes, reads 15, and
					// leaves the cursor at 3.
					if ((skip = mixBuffer[index] - mixBuffer[resourceCursor]) > 0)
					{
						resourceStream.skip(skip);
					}
					data = new byte[size];
					resourceStream.read(data);
					resourceCursor = index + 1;
				}
				catch (Exception ex)
				{
				}
				System.gc();
			}
			else
			{
				return currentResources[index];
			}
		}
		return data;
	}

	public static int abs(int value)
	{
		// abs(Integer.MIN_VALUE) stays negative because its negation overflows.
		if (value >= 0)
		{
			return value;
		}
		return -value;
	}

	public static int sign(int value)
	{
		// Zero counts as positive.
		if (value >= 0)
		{
			return 1;
		}
		return -1;
	}

	private static void prepareSound(int soundId, int volume)
	{
		// Each sound id is prepared once; its volume is only stored then.
		if (soundStreams[soundId] == null)
		{
			try
			{
				channelVolumes[soundId] = volume;
				byte[] data;
				// Reads from currentResources, so the file must have been opened with preload.
				if ((data = currentResources[soundId]) == null)
				{
					soundStreams[soundId] = null;
				}
				else
				{
					soundStreams[soundId] = new ByteArrayInputStream(data);
				}
			}
			catch (Exception ex)
			{
			}
			System.gc();
			// The player thread starts on the first sound prepared and is then reused.
			if (soundPlayer == null)
			{
				soundPlayer = new SoundPlayer();
				new Thread(soundPlayer).start();
			}
		}
	}

	private static boolean isSoundBusy()
	{
		return SoundPlayer.isBusy();
	}

	public static void playSound(int soundId)
	{
		// Only ids 0 to 23 play, and none within 1000 ms of lastSoundTime or while the player is
		// busy.
		if (!soundEnabled || soundId < 0 || soundId >= 24)
		{
			return;
		}
		long elapsed;
		if ((elapsed = System.currentTimeMillis() - lastSoundTime) < 1000L)
		{
			return;
		}
		if (isSoundBusy())
		{
			return;
		}
		if (soundPlayer != null)
		{
			SoundPlayer.play(soundId);
		}
	}

	public static void stopSound()
	{
		if (soundPlayer != null)
		{
			SoundPlayer.stop();
		}
	}

}
