import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas holding all shared state as statics and driving the intro, key-binding and setup screens.
 * Bits of redrawFlags pick what a screen repaints; -1 means repaint everything.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static Graphics screenGraphics;
	public static Image offscreenImage;
	public static Graphics offscreenGraphics;
	public static boolean needsRedraw;
	public static Random random = new Random();
	public static int charInputFlag;
	public static int stage;
	public static long blinkTimer;
	public static int currencyStyle;

	public static Sprite[] sprites;
	static{
		sprites = new Sprite[306];
	}
	public static Actor[] actors;
	static{
		actors = new Actor[64];
	}
	public static byte[] actorStates;
	static{
		actorStates = new byte[64];
	}

	public static byte[][] dataChunks;
	static{
		dataChunks = new byte[2][];
	}

	public static int previousMode;
	public static int selectedIndex;
	public static int gameMode;
	public static boolean pendingReset;
	public static int redrawFlags;
	public static boolean paused;
	public static int pendingIndex;
	static {
		pendingIndex = -1;
	}

	public static int cursorPos;
	public static int animFrame;
	public static int levelIndex;
	public static int page;
	public static int chapter;

	public static byte[] buttonCodes = new byte[2];

	public static int mapOffsetY;
	public static Sprite textRenderer;
	/**
	 * Indexed in parallel with sprites, so frameFlags, frameCounts and sprites must keep the same
	 * length of 306.
	 */
	public static byte[] frameFlags = new byte[306];
	public static short[] frameCounts = new short[306];
	public static int bonusCount;
	public static int coinCount;
	public static Actor confirmMenu;
	public static long activeMask2;

	public static byte[] actorParams;
	public static byte[] defaultData;
	public static Actor[] actorSlots;
	static{
		actorSlots = new Actor[47];
	}
	public static int variant;
	static{
		variant = 0;
	}
	public static byte[] labelBytes;
	static {
		// The single byte 33 marks a name that was never entered; the confirm handler swaps it for
		// the default name of the chosen variant.
		labelBytes = new byte[]{(byte) 33};
	}
	public static int currentLevel;

	public static Actor hud;

	public static byte[][] bankA = new byte[2][];
	public static byte[][] bankB = new byte[2][];
	public static byte[][] bankC = new byte[2][];
	public static int bufferSize = 64;
	public static int bufferPos;
	public static int bufferLength;
	public static int bufferLimit;
	public static int bitPos;
	public static int loadStep;
	public static boolean debugMode = false;
	public static int hintCounter;
	public static byte[][][] dataBanks = new byte[3][][];
	public static int keysHeld;
	public static int busyFlag;
	public static byte[][] currentBank;

	/**
	 * Intro pages: bitPos is the page number. Page 8 uses a different set of soft-key labels, and
	 * advancing past page 8 leaves the intro.
	 */
	private static void updateIntro() {
		int x = 88;
		int y = 104;
		String version = "";
		if (stage == 0 || pendingReset) {
			if (stage == 0) {
				bitPos = 0;
				stage++;
			}
			version = "V." + ((MIDlet) GloftCANI.instance).getAppProperty("MIDlet-Version");
			textRenderer.reset();
			if (bitPos == 8) {
				setTextLines(4, 3, 0, 1);
			} else {
				setTextLines(4, 5, 0, 1);
			}
			// 65542 is 0x10006; its 0x10000 bit forces the full repaint below on the same call.
			redrawFlags = 65542;
			pendingReset = false;
		}
		if ((redrawFlags & 0x10000) != 0) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 208);
			textRenderer.colorIndex = 1;
			textRenderer.drawText(screenGraphics, getResourceBytes(0, 28 + bitPos), x, y, 3);
			if (bitPos == 0) {
				textRenderer.drawText(screenGraphics, version, x, 64, 3);
			}
			drawTextLines();
			redrawFlags &= ~0x10000;
		}
		// Any key in 0x14020 advances one page, while 0x8000 below skips the intro entirely.
		if ((keysHeld & 0x14020) != 0) {
			startTransition(1);
			bitPos++;
			redrawFlags = 65542;
			if (bitPos == 8) {
				redrawFlags = 65542;
				setTextLines(4, 3, 0, 1);
			}
			if (bitPos == 9) {
				textRenderer.cursor = 0;
				setScreen(6, gameMode == 6 ? 1 : 0, 0);
			}
		}
		if ((keysHeld & 0x8000) != 0) {
			startTransition(1);
			textRenderer.cursor = 0;
			setScreen(6, gameMode == 6 ? 1 : 0, 0);
		}
	}

	/**
	 * Key-binding screen: the first key bit found, in the order tested, decides which code is
	 * passed to Config.isKeyPressed.
	 */
	private static void handleKeys() {
		if (stage == 0) {
			if (Config.ready) {
				Config.showMessage(getResourceString(0, 187));
				stage++;
				return;
			}
		} else {
			int pressedKey = 0;
			if ((keysHeld & 0x400) != 0) {
				pressedKey = 21;
				startTransition(1);
			} else if ((keysHeld & 0x800) != 0) {
				pressedKey = 32;
				startTransition(1);
			} else if ((keysHeld & 0x1000) != 0) {
				pressedKey = 23;
				startTransition(1);
			} else if ((keysHeld & 0x2000) != 0) {
				pressedKey = 24;
				startTransition(1);
			} else if ((keysHeld & 0x14000) != 0) {
				pressedKey = 25;
				startTransition(1);
			} else if ((keysHeld & 0x8000) != 0) {
				pressedKey = 26;
				startTransition(1);
			} else if ((keysHeld & 1) != 0) {
				pressedKey = 1;
				startTransition(1);
			} else if ((keysHeld & 2) != 0) {
				pressedKey = 2;
				startTransition(1);
			} else if ((keysHeld & 4) != 0) {
				pressedKey = 3;
				startTransition(1);
			} else if ((keysHeld & 8) != 0) {
				pressedKey = 4;
				startTransition(1);
			} else if ((keysHeld & 0x10) != 0) {
				pressedKey = 5;
				startTransition(1);
			} else if ((keysHeld & 0x20) != 0) {
				pressedKey = 6;
				startTransition(1);
			} else if ((keysHeld & 0x40) != 0) {
				pressedKey = 7;
				startTransition(1);
			} else if ((keysHeld & 0x80) != 0) {
				pressedKey = 8;
				startTransition(1);
			} else if ((keysHeld & 0x100) != 0) {
				pressedKey = 9;
				startTransition(1);
			} else if ((keysHeld & 0x200) != 0) {
				pressedKey = 10;
				startTransition(1);
			}
			if (Config.isKeyPressed(pressedKey)) {
				startTransition(1);
				redrawFlags = 14;
				setScreen(6, 0, 0);
			}
			if (Config.message != null) {
				setScreen(0, 0, 0);
			}
			Config.draw(screenGraphics);
		}
	}


	/**
	 * Setup screen built in stages: stage 0 draws the press-start text, stage 1 loads data, stage
	 * 2 draws the background. After that, each call repaints and handles keys. bitPos is the page:
	 * 0 model, 1 parts, 2 name entry.
	 */
	private static void renderScreen() {
		int n = 0;
		int r = 0;
		if (pendingReset) {
			pendingReset = false;
		}
		// hintCounter is cleared on every call except while the loading message is pending. That
		// lets a step stored on the previous call be applied on this one.
		if (!debugMode) {
			hintCounter = 0;
		}
		if (stage == 0) {
			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.clipRect(0, 0, 176, 208);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 208);
			textRenderer.colorIndex = 1;
			String text_press_start;
			if (gameMode != 10) {
				text_press_start = getResourceString(0, 187);
			} else {
				text_press_start = getResourceString(1, 219);
			}
			textRenderer.drawText(screenGraphics, text_press_start, 88, 183, 17);
			stage++;
			return;
		}
		if (stage == 1) {
			currentBank = dataBanks[1];
			actorParams = currentBank[16];
			if (gameMode != 10) {
				initGameData();
				activeMask2 = 1L;
				variant = 0;
				resetActors();
				actorSlots[1] = actorSlots[0];
				hud = new Actor(currentBank[17]);
				bankB[0] = currentBank[18];
				bankB[1] = currentBank[19];
			} else {
				initChallengeData();
				activeMask2 = 1L;
				resetActors();
				bankB[0] = bankC[0];
				bankB[1] = bankC[1];
			}
			confirmMenu = new Actor(currentBank[9]);
			bankA[0] = currentBank[10];
			bankA[1] = currentBank[11];
			if (gameMode == 10) {
				System.gc();
				offscreenGraphics = offscreenImage.getGraphics();
				offscreenGraphics.setClip(0, 0, 176, 208);
				offscreenGraphics.clipRect(0, 0, 176, 208);
				offscreenGraphics.setColor(16777215);
				offscreenGraphics.fillRect(0, 0, 176, 208);
				bitPos = 1;
				// Maps bufferPos to a preset: 0 means preset 6, n means preset n-1. Lines 642-646
				// apply the inverse.
				if (bufferPos == 0) {
					bufferLength = 6;
				} else {
					bufferLength = bufferPos - 1;
				}
			} else {
				flushFrameRefs();
				bitPos = 0;
				bufferLength = -1;
			}
			changeScene(0);
			stage++;
		}
		if (stage == 2) {
			offscreenGraphics.setColor(0);
			offscreenGraphics.fillRect(0, 192, 176, 16);
			sprites[125].draw(offscreenGraphics, 2, 88, 104, 0, 0, 0);
			textRenderer.colorIndex = 1;
			int text_index_street = 41;
			if (gameMode == 10) {
				text_index_street = 42;
			}
			textRenderer.drawText(offscreenGraphics, getResourceBytes(0, text_index_street), 3, 16, 20);
			sprites[125].draw(offscreenGraphics, gameMode == 10 ? 43 : 3 + bitPos, 88, 104, 0, 0, 0);
			stage++;
		}
		// Nothing is drawn on the call that shows LOADING, so that message stays on screen.
		if (!debugMode) {
			redrawFlags = -1;
			drawImageClipped(0, 0, 176, 208, 0, 0);
			if ((bitPos == 0 || bitPos == 1) && gameMode != 10) {
				confirmMenu.update();
				confirmMenu.draw(screenGraphics, 0, 142, 46);
			}
			if (bitPos == 0) {
				if (redrawFlags == -1 || (redrawFlags & 0x20000) != 0) {
					sprites[125].draw(screenGraphics, 6, 26 + selectedIndex * 54, 38, 0, 0, 0);
					textRenderer.colorIndex = 1;
					textRenderer.drawText(screenGraphics, getResourceBytes(0, 51), 56, 44, 17);
					textRenderer.drawText(screenGraphics, getResourceBytes(0, 52), 108, 44, 17);
				}
				if (selectedIndex == 0) {
					drawArrows(70, 108, 82);
					if (redrawFlags == -1 || (redrawFlags & 0x40000) != 0) {
						for (int k = 0; k < 2; k++) {
							if (k == variant) {
								sprites[125].draw(screenGraphics, 32, 72 + variant * 17, 73, 0, 0, 0);
							}
							sprites[125].draw(screenGraphics, 7 + k, 72 + k * 17, 73, 0, 0, 0);
						}
						textRenderer.colorIndex = 0;
						textRenderer.drawText(screenGraphics, getResourceBytes(0, 39 + variant), 88, 95, 17);
					}
				} else {
					if (redrawFlags == -1 || (redrawFlags & 0x80000) != 0) {
						// Each variant owns 12 bytes of defaultData, as 6 pairs of label byte and
						// option byte. Bits 4-6 of an option byte hold a 0..4 index and bits 0-3
						// hold a 0..15 shade. Example: variant 1 starts at byte 12.
						int idx = (defaultData[(variant * 6 << 1) + 1] & 0x70) >> 4;
						if (sprites[4].frames == null) {
							frameCounts[3] = previousMode != 7 ? (short) 0 : (short) -1;
							frameCounts[4] = previousMode != 7 ? (short) 0 : (short) 63;
							flushFrameRefs();
						}
						for (int k = 0; k < 5; k++) {
							sprites[4].colorIndex = k;
							sprites[4].draw(screenGraphics, 0, 71 + k * 8, 81, 0, 0, 0);
						}
						sprites[125].draw(screenGraphics, 16, 71 + idx * 8, 81, 0, 0, 0);
						textRenderer.colorIndex = 0;
						textRenderer.drawText(screenGraphics, getResourceBytes(0, 54 + idx), 88, 95, 17);
					}
					drawArrows(67, 113, 80);
				}
			} else if (bitPos == 1) {
				if (redrawFlags == -1 || (redrawFlags & 0x20000) != 0) {
					sprites[125].draw(screenGraphics, 33, 28 + selectedIndex * 17, 38, 0, 0, 0);
					sprites[125].draw(screenGraphics, 9 + selectedIndex, 28 + selectedIndex * 17, 38, 0, 0, 0);
				}
				if (selectedIndex == 0) {
					if (gameMode != 10) {
						n = 59 + 5 * variant + bufferLength;
					} else if (bufferLength == 6) {
						n = 43;
					} else if (bufferLength == 0) {
						n = 44 + variant;
					} else {
						n = 45 + bufferLength;
					}
					textRenderer.colorIndex = 0;
					textRenderer.drawText(screenGraphics, getResourceBytes(0, n), 38, 76, 20);
				} else {
					if (redrawFlags == -1 || (redrawFlags & 0x40000) != 0) {
						int k = defaultData[(variant * 6 << 1) + (selectedIndex << 1)] & 0xff;
						int text_offset = (variant == 0) ? 69 : 134;
						// The string index is the offset for the variant plus the label, minus the
						// first label of that variant (bankA[variant][1]).
						n = text_offset + k - (bankA[variant][1] & 0xff);
						textRenderer.colorIndex = 0;
						textRenderer.drawText(screenGraphics, getResourceBytes(0, n), 38, 76, 20);
					}
					if (redrawFlags == -1 || (redrawFlags & 0x80000) != 0) {
						for (int k = 0; k < 16; k++) {
							sprites[3].colorIndex = k;
							sprites[3].draw(screenGraphics, 0, 33 + k * 7, 109, 0, 0, 0);
						}
						int shade = defaultData[(variant * 6 << 1) + (selectedIndex << 1) + 1] & 0xf;
						sprites[125].draw(screenGraphics, 16, 33 + shade * 7, 109, 0, 0, 0);
					}
					drawArrows(31, 146, 108);
				}
				if (selectedIndex != 5) {
					drawVerticalArrows(88, 71, 87);
				}
			} else if (bitPos == 2) {
				if (redrawFlags == -1 || (redrawFlags & 0x20000) != 0) {
					textRenderer.drawText(screenGraphics, getResourceBytes(0, 53), 56, 44, 17);
				}
				if (redrawFlags == -1 || (redrawFlags & 0x100000) != 0) {
					if (selectedIndex == 0) {
						screenGraphics.setColor(153);
						screenGraphics.fillRect(37, 86, bufferLimit * 7 + 1, 9);
						textRenderer.colorIndex = 1;
					} else {
						textRenderer.colorIndex = 0;
					}
					for (int k = 0; k <= bufferLimit; k++) {
						Sprite.setLimits(k, k + 1);
						textRenderer.drawText(screenGraphics, labelBytes, 41 + k * 7, 87, 17);
					}
					// The cursor shows for the first 500 ms of every second.
					if (((blinkTimer % 1000L) < 500L) && selectedIndex != 2) {
						textRenderer.colorIndex = 0;
						textRenderer.drawText(screenGraphics, "_", 41 + bufferLimit * 7, 90, 17);
					}
				}
			}
			if (redrawFlags == -1 || (redrawFlags & 0x10000) != 0) {
				n = 182 + bitPos;
				if (bitPos == 2 && selectedIndex == 2) {
					n++;
				}
				if (gameMode == 10) {
					n = 186;
				}
				textRenderer.colorIndex = 0;
				textRenderer.drawText(screenGraphics, getResourceBytes(0, n), 0, 63, 160, 94, 38, 6);
			}
			drawTextLines();
			Actor.menu.setFrame(0);
			if (Actor.menu.isDone()) {
				// nextInt() % 4 can be -3..3, so the sign must be dropped to keep the animation
				// within 27..30.
				Actor.menu.setAnimation(27 + abs(random.nextInt() % 4));
			}
			try {
				Actor.menu.draw(screenGraphics, 0, 24, 181);
			} catch (Exception localException963) {
			}
			// The next call repaints only the parts whose bits get set.
			redrawFlags = 1;
		}

		if (bitPos == 2 && selectedIndex != 2) {
			n = 3;
			r = 1;
		} else {
			if (gameMode != 10) {
				n = 6;
				r = 4;
			} else {
				n = 7;
				r = 0;
			}
		}
		setTextLines(r, n, 0, 1);
		if (bitPos == 1) {
			if ((keysHeld & 0x404) != 0) {
				hintCounter = -2;
			}
			if ((keysHeld & 0x900) != 0) {
				hintCounter = 2;
			}
		}
		if (bitPos == 0 || bitPos == 1) {
			if ((keysHeld & 0x1010) != 0) {
				hintCounter = -1;
			}
			if ((keysHeld & 0x2040) != 0) {
				hintCounter = 1;
			}
		}
		if ((keysHeld & 0x10000) != 0) {
			startTransition(1);
			if (gameMode == 10) {
				setScreen(8, 0, 0);
			} else if (bitPos == 2 && selectedIndex != 2) {
				changeScene(2);
			} else {
				// Pages 0 and 1, an empty name and the 33 marker all fall back to the default name
				// for the variant.
				if (labelBytes == null || labelBytes.length == 0 || (labelBytes[0] == 0) || (labelBytes[0] == 33) || bitPos == 0 || bitPos == 1) {
					labelBytes = getResourceBytes(0, 37 + variant);
				} else {
					// Counts the character under the cursor only when it is filled, then trims
					// labelBytes to exactly the entered length.
					if (labelBytes[bufferLimit] != 0) {
						bufferLimit++;
					}
					byte[] newStr = new byte[bufferLimit];
					System.arraycopy(labelBytes, 0, newStr, 0, bufferLimit);
					labelBytes = newStr;
				}
				loadActors();
				confirmMenu = null;
				bankB[0] = null;
				bankB[1] = null;
				bankA[0] = null;
				bankA[1] = null;
				changeScene(0);
				stopSound();
				resetGameData();
				loadGameState(true);
				busyFlag = 1;
				startScene(1);
				setScreen(10, 0, 0);
				runScriptStep();
				busyFlag = 0;
			}
		}
		if ((keysHeld & 0x8000) != 0) {
			startTransition(1);
			if (gameMode != 10) {
				if (bitPos == 0 && selectedIndex == 0) {
					setScreen(6, 0, 0);
					variant = loadStep;
				} else if (bitPos == 2 && selectedIndex == 0) {
					bufferLimit = 0;
					labelBytes[bufferLimit] = 0;
					changeScene(1);
				} else if (bitPos == 2 && selectedIndex == 1) {
					if (bufferLimit > 0) {
						// At the last slot (11), a filled character is cleared without moving the
						// cursor back.
						if (charInputFlag == 0 && (bufferLimit != 11 || labelBytes[bufferLimit] == 0)) {
							bufferLimit--;
						} else {
							charInputFlag = 0;
						}
						labelBytes[bufferLimit] = 0;
					}
				} else {
					if (bitPos != 0 && bitPos != 1) {
						changeScene(-1);
					} else {
						changeScene(selectedIndex - 1);
					}
					if (selectedIndex == -1) {
						bitPos--;
						changeScene(2 + 4 * bitPos - 1);
						stage = 2;
					}
				}
			}
		}
		// Only the value 1 advances the cursor here. This method itself only ever sets 25 or 0.
		if (charInputFlag == 1 && bufferLimit < 11) {
			bufferLimit++;
			labelBytes[bufferLimit] = 0;
		}
		if (bitPos == 2 && (keysHeld & 0x3fc) != 0 && selectedIndex != 2) {
			if (selectedIndex == 0) {
				bufferLimit = 0;
				labelBytes[bufferLimit] = 0;
				changeScene(1);
			}
			// Multi-tap entry: each number key cycles through its group of letters starting at 'A'
			byte base_str = 65;
			int mapLength = 0;
			// Key bits 2..9 map to letter groups of 3, except groups 5 and 7 which hold 4.
			// Example: j=5 gives 65+15=80 ('P'), spanning P-S.
			for (int j = 0; j < 8; j++) {
				mapLength = (j == 5 || j == 7) ? 4 : 3;
				if ((keysHeld & (1 << j + 2)) != 0) {
					break;
				}
				base_str += mapLength;
			}
			// An empty slot takes the group's first letter. The same group cycles within itself.
			// Another group moves to the next slot, up to index 11 of the 12-byte buffer.
			if (labelBytes[bufferLimit] == 0) {
				labelBytes[bufferLimit] = base_str;
			} else if (labelBytes[bufferLimit] >= base_str && (labelBytes[bufferLimit] < base_str + mapLength)) {
				labelBytes[bufferLimit]++;
				if (labelBytes[bufferLimit] >= base_str + mapLength) {
					labelBytes[bufferLimit] = (base_str);
				}
			} else if (bufferLimit < 11) {
				bufferLimit++;
				labelBytes[bufferLimit] = base_str;
			}
			charInputFlag = 25;
			startTransition(1);
		} else if ((keysHeld & 0x4020) != 0 && gameMode != 10) {
			startTransition(1);
			if (bitPos == 0 || bitPos == 1) {
				changeScene(selectedIndex + 1);
				// Leaving the last row (2 on page 0, 6 on page 1) moves to the next page.
				if (selectedIndex == 2 + (bitPos * 4)) {
					bitPos++;
					if (bitPos == 2) {
						byte[] str = getResourceBytes(0, 37 + variant);
						bufferLimit = str.length;
						// 12 bytes give slots 0..11, the limit used by the cursor checks.
						labelBytes = new byte[12];
						System.arraycopy(str, 0, labelBytes, 0, str.length);
					}
					// The first visit to the parts page starts on preset 4.
					if (bitPos == 1 && bufferLength == -1) {
						bufferLength = 4;
						hintCounter = -2;
					}
					changeScene(0);
					stage = 2;
				}
			}
		} else if (((keysHeld & 0x4020) != 0) && (gameMode == 10)) {
			startTransition(1);
			setScreen(8, 0, 0);
		}
		if (hintCounter != 0) {

			startTransition(1);
			if (bitPos == 0) {
				// Show the loading text first; the change itself is applied on the next call
				if ((!debugMode) && (selectedIndex == 0)) {
					debugMode = true;
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 176, 208);
					textRenderer.colorIndex = 1;
					textRenderer.drawText(screenGraphics, "LOADING...", 88, 183, 17);
					return;
				}
				debugMode = false;
				if (selectedIndex == 0) {
					// Toggles variant between 0 and 1.
					variant = variant + 1 & 1;
					Actor.menu.index = variant;
					for (int k = 0; k < 8; k++) {
						int changed_label = variant != 0 ? 0x4a : 6;
						if (k == 0) {
							frameFlags[changed_label] = 2;
							frameCounts[changed_label] = 1;
						} else {
							int slot = k;
							if (k == 7) {
								slot = 1;
								changed_label = Actor.menu.slots[k];
							} else {
								changed_label = defaultData[((variant * 6) << 1) + ((slot - 1) << 1)] & 255;
							}
							byte opt = defaultData[((variant * 6) << 1) + ((slot - 1) << 1) + 1];
							Actor.menu.values[k] = (byte) resolvePalette(changed_label, opt);
						}
						Actor.menu.slots[k] = (short) changed_label;
					}
					bufferLength = -1;
				} else if (selectedIndex == 1) {
					for (int k = 0; k < 7; k++) {
						frameFlags[Actor.menu.slots[k + 1]] = 2;
						if (k != 6) {
							int value = ((defaultData[(((variant * 6) << 1) + (k << 1) + 1)] & 0x70) >> 4);
							// Wraps the 0..4 index; the +5 keeps a step of -1 from going negative.
							// Example: 0 + (-1) + 5 = 4.
							value = (value + hintCounter + 5) % 5;
							defaultData[(variant * 6 << 1) + (k << 1) + 1] &= ~0x70;
							defaultData[(variant * 6 << 1) + (k << 1) + 1] |= value << 4;
						} else {
							// The last slot copies the option byte of the first pair.
							defaultData[(variant * 6 << 1) + (k << 1) + 1] = defaultData[(variant * 6 << 1) + 1];
						}
						byte vals = defaultData[((variant * 6) << 1) + (k << 1) + 1];
						Actor.menu.values[k] = (byte) resolvePalette(Actor.menu.slots[k + 1], vals);
					}
				}
			} else if (bitPos == 1) {
				if ((selectedIndex == 0) && (hintCounter / 2 != 0)) {
					// bankB rows are 10 bytes, i.e. 5 label/option pairs, so count is the number
					// of presets.
					int count = bankB[0].length / 10;
					if (gameMode == 10) {
						count++;
						do {
							// hintCounter is ±2 here, so the step is ±1. Adding count twice keeps
							// the sum non-negative even from -1. Example: count 6, index 0, step
							// -1 gives (6+5)%6 = 5. The loop stops only at an index whose bit is
							// set in bufferSize, so at least one such bit must lie below count.
							bufferLength = (count + (bufferLength + (hintCounter / 2) + count)) % count;
						} while ((bufferSize & 1 << bufferLength) == 0);
						if (bufferLength == 6) {
							bufferPos = 0;
						} else {
							bufferPos = bufferLength + 1;
						}
					} else {
						bufferLength = (count + (bufferLength + (hintCounter / 2) + count)) % count;
					}
					// Preset 5 is stepped over for variant 1.
					if ((variant == 1) && (bufferLength == 5)) {
						bufferLength = (count + (bufferLength + (hintCounter / 2) + count)) % count;
					}
					for (int k = 2; k < 7; k++) {
						frameFlags[Actor.menu.slots[k]] = 7;
					}
					for (int k = 0; k < 5; k++) {
						int changed_label;
						int v;
						if ((gameMode == 10) && (bufferLength == 6)) {
							int entry = ((variant * 6 << 1) + ((k + 1) << 1));
							changed_label = defaultData[entry] & 0xff;
							v = defaultData[(entry + 1)] & 15;
						} else {
							// Row bufferLength, pair k: offset bufferLength*10 + k*2.
							int entry = bufferLength * 5 * 2 + k * 2;
							changed_label = bankB[variant][entry] & 0xff;
							v = bankB[variant][(entry + 1)] & 15;
						}
						frameFlags[changed_label] = 2;
						Actor.menu.slots[k + 2] = (short) changed_label;
						int opt;
						if (gameMode != 10) {
							defaultData[(variant * 6 << 1) + ((k + 1) << 1) + 1] &= ~0xf;
							defaultData[(variant * 6 << 1) + ((k + 1) << 1) + 1] |= v;
							defaultData[(variant * 6 << 1) + ((k + 1) << 1)] = (byte) changed_label;
							opt = defaultData[(variant * 6 << 1) + ((k + 1) << 1) + 1];
						} else {
							// In mode 10 the chosen shade is used for display only and is not
							// written back to defaultData.
							opt = defaultData[(variant * 6 << 1) + ((k + 1) << 1) + 1] & ~0xf;
							opt |= v;
						}
						Actor.menu.values[(k + 2)] = (byte) resolvePalette(changed_label, opt);
					}

				} else if (selectedIndex > 0) {
					int k = (variant * 6 << 1) + (selectedIndex << 1);
					int changed_label;
					if (hintCounter / 2 != 0) {
						frameFlags[Actor.menu.slots[selectedIndex + 1]] = 7;
						changed_label = defaultData[k] & 0xff;
						byte opt = defaultData[(k + 1)];
						int list_start = bankA[variant][selectedIndex] & 0xff;
						int list_end = bankA[variant][(selectedIndex + 1)] & 0xff;
						int random_sponsor;
						// Skip entries whose name string is empty
						do {
							int str_offset = variant == 0 ? 69 : 134;
							// Wraps within [list_start, list_end). Example: start 10, end 14,
							// label 10, step -1 gives 10 + (10-1-10+14-10)%4 = 13.
							changed_label = list_start + (changed_label + hintCounter / 2 - list_start + list_end - list_start) % (list_end - list_start);
							random_sponsor = getResourceBytes(0, str_offset + changed_label - (bankA[variant][1] & 0xff)).length;
						} while (random_sponsor < 1);
						defaultData[k] = (byte) changed_label;
						Actor.menu.slots[(selectedIndex + 1)] = (short) changed_label;
						Actor.menu.values[(selectedIndex + 1)] = (byte) resolvePalette(changed_label, opt);
					} else {
						changed_label = defaultData[k] & 255;
						int index = defaultData[(k + 1)] & 15;
						// Wraps the 0..15 shade; the +16 handles a step of -1. Example: 0 - 1 + 16
						// = 15.
						int changedPlaceholder = (index + hintCounter + 16) % 16;
						defaultData[(k + 1)] &= ~0xf;
						defaultData[(k + 1)] |= changedPlaceholder;
						Actor.menu.values[(selectedIndex + 1)] = (byte) resolvePalette(changed_label, defaultData[(((variant * 6) << 1) + (selectedIndex << 1) + 1)]);
					}
				}
			}
			flushFrameRefs();
		}
	}

	/**
	 * Fills width/height of a 166-pixel bar; height must not be 0. Example: 1 of 2 gives 83
	 * pixels.
	 */
	private static void drawProgressBar(int width, int height) {
		screenGraphics.setColor(16711680);
		screenGraphics.fillRect(5, 200, width * 166 / height, 1);
	}
}
