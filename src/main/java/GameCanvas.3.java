import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	// Back-buffer image and graphics context for double buffering
	public static Graphics       screenGraphics;
	public static Image       	 offscreenImage;
	public static Graphics       offscreenGraphics;
	public static boolean       needsRedraw;
	public static Random         random = new Random();
	public static int          charInputFlag;
	public static int          stage;
	public static long          blinkTimer;
	public static long          elapsedTime;
	public static int          pendingCount;
	public static int          currencyStyle;
	public static Sprite[]     sprites = new Sprite[306];
	public static byte[]       actorFlags = new byte[64];
	public static byte[]       actorStates = new byte[64];
	public static int          energy;
	public static int          coins;
	public static byte[][]     dataChunks = new byte[2][];
	public static Actor              currentMenu = null;
	public static int          cameraX2;
	public static int          cameraY2;
	public static int          gameMode;
	public static int          menuDepth;
	public static boolean             needsUpdate;
	public static boolean             pendingReset;  
	public static int          redrawFlags;
	public static boolean             paused;
	public static int          selectedIndex = -1;
	public static int          cursorPos;  
	public static int          animFrame;  
	public static int          animStep;
	public static int          animId;
	public static int          page;
	public static int          chapter;
	public static int          bonusTimer;
	public static int          cooldown;
	public static byte[]       buttonCodes = new byte[2];        
	public static short[]      playerStats = new short[6];   
	public static short[]      cooldowns = new short[4];       
	public static byte[]       itemSlots = new byte[20];        
	public static int 		   animTick;
	public static int          chapter2;
	public static int          mapOffsetY;
	public static int 		   mapWidth;                        
	public static boolean             soundOn;
	public static int          cameraX;
	public static Sprite         textRenderer;          
	public static int          bonusCount;      
	public static int 		   hudTimer;                        
	public static byte[][]     mapData;
	public static byte[]       highlightSlot = new byte[2];                        
	public static int          coinCount;                        
	public static int          bonus;                    
	public static int          hitCount;
	public static int          animTimer;
	public static byte[]       keyTable;      
	public static Actor[]   actorSlots = new Actor[47];
	public static short[][] enemyStats = new short[47][3];  
	public static boolean             fullscreen;                
	// View region rects
	public static int[][]      viewRects = new int[4][4];
	public static byte[][]     itemIcons = new byte[3][];
	public static int[]        clock = new int[2];
	public static int 		   variant = 0;                	
	public static byte[][]     entryTable;
	public static int          currentLevel;
	public static int 		   dialogOffset;
	public static int 		   clipCount;
	public static Actor 		   hud;
	public static int          balance;          
	public static int 		   extraFlag;
	public static int 		   popupCol;
	public static int 		   popupRow;                       
	public static byte[][]     flyPositions = new byte[8][2];	 
	public static int[]        savedAnim = new int[2];        
	public static int          screenType;  
	public static int          keysHeld;     

	
	/**
	 * Runs one frame: timers first, then actor updates, then drawing. It returns early unless
	 * cameraX2 is 10, so nothing is drawn in other modes.
	 */
	private static void tick() {
		int sceneChanged = 0;
		clipCount = 0;
		if (pendingReset) {
			setScreen(12, 0, 0);
			pendingReset = false;
			return;
		}
		if (gameMode == 12 && (cameraY2 == 1 || cameraY2 == 3)) {
			Actor.player.setPosition(Actor.player.posX[0], Actor.player.posY[0]);
			changeScene(0);
		}
		if (cameraY2 == 0) {
			int deltaTime = 0;
			int timeDiff;
			// Gaps of 1000 ms or more are not added, so a long stall cannot release many seconds
			// at once.
			if ((timeDiff = (int)(blinkTimer - elapsedTime)) < 1000) {
				pendingCount += timeDiff;
			}
			// At most one second is processed per tick. The remainder carries over, so 1250
			// becomes 250.
			if (pendingCount > 1000) {
				if (cooldown > 0) {
					cooldown--;
				}
				if (playerStats[3] > 0) {
					playerStats[3]--;
				}
				if (playerStats[4] > 0) {
					// When playerStats[4] reaches 1, the playerStats[3] countdown starts at 8 and
					// flag 0x20000 is raised. The block near the end of this method consumes both.
					if (playerStats[4] == 1) {
						playerStats[3] = 8;
						redrawFlags |= 0x20000;
					}
					playerStats[4]--;
				}
				pendingCount -= 1000;
				deltaTime = 1;
			}
			if (cameraX == 0) {
				if (deltaTime != 0) {
					hud.onSecond();
					sceneChanged = 1;
				}
				// sceneChanged is 0 here unless a second elapsed this tick, so the second-tick
				// work wins over key 0x10000 in that frame.
				if ((keysHeld & 0x10000) != 0 && coinCount != 0 && sceneChanged == 0) {
					setScreen(9, 0, 0);
					startTransition(1);
				}
			}
		}
		// Checking sceneChanged keeps the back key from acting in the same frame as a second tick.
		if ((keysHeld & 0x8000) != 0 && sceneChanged == 0 && (cameraY2 == 0 || cameraY2 == 4)) {
			stopSound();
			setScreen(12, 0, 0);
			startTransition(1);
		}
		if (sceneChanged != 0 && itemSlots[hudTimer] == -1) {
			activateScripts(3);
			updateDayNightFlags();
		}
		if (cameraX != 0 && cameraY2 != 4) {
			runScriptStep();
		}
		// currentMenu heads a list linked through next. While an overlay is open, only actors
		// whose first part animation is 4, 6, 10 or 12 keep animating.
		Actor actorPtr = currentMenu;
		while (actorPtr != null) {
			if (cameraY2 == 0) {
				actorPtr.update();
			} else if (actorPtr.partAnims[0] == 4 || actorPtr.partAnims[0] == 6 || actorPtr.partAnims[0] == 10 || actorPtr.partAnims[0] == 12) {
				actorPtr.animate(0);
			}
			actorPtr = actorPtr.next;
		}
		if (cameraY2 == 0) {
			easeViewRects();
		}
		scrollView();
		updateActors();
		// matchScript runs only on frames where a second elapsed, with no dialog open, outside
		// screens 12 and 13, and with the player in state 0.
		if (sceneChanged != 0 && dialogOffset == 0) {
			if (screenType != 12 && screenType != 13 && Actor.player.state == 0) {
				matchScript(1);
			}
		}
		if (cameraX2 != 10) {
			return;
		}
		if (extraFlag == 0 || extraFlag == 6) {
			// Blits the part of the back buffer covered by viewRects[1], offset by viewRects[2],
			// to y 16 below the top bar. The clip is then limited to that area.
			drawImageClipped(viewRects[1][0] - viewRects[2][0], viewRects[1][1] - viewRects[2][1], viewRects[1][2] - viewRects[1][0], viewRects[1][3] - viewRects[1][1], 0, 16);
			screenGraphics.setClip(0, 16, viewRects[1][2] - viewRects[1][0], viewRects[1][3] - viewRects[1][1]);
			screenGraphics.clipRect(0, 16, viewRects[1][2] - viewRects[1][0], viewRects[1][3] - viewRects[1][1]);
			if (cameraY2 == 0) {
				// Back layers are drawn before drawActors and front layers after it, so actors
				// appear between them. Keep this order.
				actorPtr = currentMenu;
				while (actorPtr != null) {
					actorPtr.drawLayer(screenGraphics, actorPtr.backLayer, 0 - viewRects[1][0], 16 - viewRects[1][1]);
					actorPtr = actorPtr.next;
				}
			}
			drawActors(screenGraphics, 0, 16);
			if (cameraY2 == 0) {
				actorPtr = currentMenu;
				while (actorPtr != null) {
					actorPtr.drawLayer(screenGraphics, actorPtr.frontLayer, 0 - viewRects[1][0], 16 - viewRects[1][1]);
					actorPtr = actorPtr.next;
				}
			}
			if (highlightSlot[0] == hudTimer && cameraY2 == 0 && cameraX == 0 && Actor.player.state != 2 && screenType != 13 && screenType != 12) {
				int spriteId = 4;
				if (Actor.mapIndex == highlightSlot[1]) {
					spriteId = 5;
				}
				hud.setPartAnimation(hud.partCount - 1, spriteId);
				hud.advancePart(hud.partCount - 1);
				// Bit 4 is cleared only for this draw, and it is left set afterwards whatever its
				// earlier value was.
				hud.partFlags[hud.partCount - 1] &= ~4;
				// Map coordinates are unsigned bytes in half-pixel units. A byte of 0x40 gives x
				// 128 and y 128 + 16.
				hud.drawPart(screenGraphics, hud.partCount - 1, (mapData[highlightSlot[1]][2] & 0xFF) << 1, ((mapData[highlightSlot[1]][3] & 0xFF) << 1) + 16);
				hud.partFlags[hud.partCount - 1] |= 4;
			}
			if (extraFlag == 6) {
				drawPopup();
			}
			updateTransition(0);
			// Restores the full 176x208 clip for the overlay and HUD drawing that follows.
			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.clipRect(0, 0, 176, 208);
		} else {
			drawPopup();
		}
		switch (cameraY2) {
			case 1: {
				if (currentLevel != 2) {
					drawWeekStrip(screenGraphics);
					drawTimeCard(screenGraphics);
					moveSelection(1);
					if ((keysHeld & 0x14020) != 0) {
						startTransition(6);
						charInputFlag = 6;
					}
					if (charInputFlag == 1) {
						// If clock[0] plus balance would go negative, the text at offset 232 is
						// shown instead of travelling.
						if (clock[0] + balance < 0) {
							enterSubMenu(232);
						} else {
							Actor.targetLevel = currentLevel;
							Actor.player.state = 3;
							Actor.player.timer = 10;
							changeScene(0);
						}
					}
					if ((keysHeld & 0x8000) != 0) {
						setPanel(2, 0, 0);
						startTransition(1);
					}
				} else {
					drawWeekStrip(screenGraphics);
					moveSelection(1);
					moveSelection(2);
					if ((keysHeld & 0x14020) != 0) {
						startTransition(6);
						charInputFlag = 6;
					}
					if (charInputFlag == 1) {
						// Only for destination 9, bit 0x10 of entryTable[9][3] is set or cleared
						// before the panel opens. When it is cleared, a value of 4 in
						// entryTable[9][1] is lowered to 3.
						final int dest = 3 + entryTable[currentLevel][1];
						if (dest == 9) {
							if (itemIcons[0][11] != 0 && Actor.target.kind != 12) {
								entryTable[9][3] |= 0x10;
							} else {
								entryTable[9][3] &= ~0x10;
								if (entryTable[9][1] == 4) {
									entryTable[9][1] = 3;
								}
							}
						}
						setPanel(3 + entryTable[currentLevel][1], 79, 46);
					}
					if ((keysHeld & 0x8000) != 0) {
						Actor.player.setPosition(Actor.player.posX[0], Actor.player.posY[0]);
						changeScene(0);
						startTransition(1);
					}
				}
				setTextLines(201, 206, 1, 0);
				break;
			}
			case 2: {
				drawIntro();
				setTextLines(200, 204, 1, 0);
				break;
			}
			case 3: {
				drawStageMenu(screenGraphics);
				moveSelection(1);
				if ((keysHeld & 0x14020) != 0) {
					startTransition(6);
					charInputFlag = 6;
				}
				if (charInputFlag == 1) {
					// The entry byte is read unsigned. The column depends on both Actor.mapColumn
					// and the current level's entry.
					final int entry = mapData[Actor.mapIndex][Actor.mapColumn + 1 + entryTable[currentLevel][1]] & 0xFF;
					changeScene(0);
					Actor.player.activate(entry);
				}
				if ((keysHeld & 0x8000) != 0) {
					Actor.player.setPosition(Actor.player.posX[0], Actor.player.posY[0]);
					changeScene(0);
					startTransition(1);
				}
				setTextLines(201, 206, 1, 0);
				break;
			}
			case 4: {
				// -1 means the menu closes. The choice is applied by cursorPos, and selectedIndex
				// and animId are reset at the end.
				final int inputResult = pollMenuInput();
				if (inputResult == -1) {
					changeScene(0);
					if (cursorPos == 1) {
						resumeGame();
					} else if (cursorPos == 3) {
						if (animId >= 0 && fullscreen) {
							buttonCodes[0] = (byte)selectedIndex;
							buttonCodes[1] = (byte)animId;
							fullscreen = false;
						}
					} else if (cursorPos == 2) {
						executeScript();
						if (animId >= 0) {
							if (cooldowns[3] == 2) {
								enemyStats[animId][0] = (short)selectedIndex;
								enemyStats[animId][1] = cooldowns[1];
								enemyStats[animId][2] = cooldowns[2];
								cooldowns[3] = 0;
								buttonCodes[0] = (byte)selectedIndex;
								buttonCodes[1] = (byte)animId;
								for (int idx = 0; idx < playerStats.length; ++idx) {
									playerStats[idx] = 0;
								}
							} else {
								// The chained assignment zeroes both enemyStats[animId][1] and
								// [2].
								enemyStats[animId][2] = (enemyStats[animId][1] = 0);
							}
							if (playerStats[0] == 2) {
								playerStats[5] = (short)selectedIndex;
								playerStats[0] = 0;
								playerStats[3] = 8;
								playerStats[4] = 2;
							}
							if (fullscreen) {
								buttonCodes[0] = (byte)selectedIndex;
								buttonCodes[1] = (byte)animId;
								fullscreen = false;
							}
						}
					} else if (cursorPos == 5) {
						setTextLines(200, 200, 1, 0);
						changeScene(1);
						setPanel(2, 0, 0);
					}
					selectedIndex = 0;
					animId = 0;
				} else {
					if (cursorPos == 5 || cursorPos == 6) {
						drawResultPanel(2, selectedIndex);
					} else if (cursorPos == 7) {
						drawResultPanel(1, selectedIndex);
					} else {
						drawResultPanel(4 + chapter2, selectedIndex);
					}
					Actor.dialogActive = false;
				}
				// The last argument is 1 unless cameraX and extraFlag are both 0.
				setTextLines(208, 204, 1, cameraX == 0 && extraFlag == 0 ? 0 : 1);
				break;
			}
		}
		if (cameraY2 == 0 && cameraX == 0) {
			if (Actor.target != null && Actor.target.state == 4 && Actor.player.state != 3 && extraFlag == 0) {
				// The card moves to the top (y 58) when the target is more than 110 px down the
				// view, and to the bottom (y 178) otherwise.
				final int statusY = Actor.target.posY[0] - viewRects[1][1] > 110 ? 58 : 178;
				drawStatusCard(Actor.target.kind, 88, statusY, false, true);
			} else if ((redrawFlags & 0x20000) != 0) {
				// playerStats[3] counts down once a second from 8. At 8 and 7 a sound plays, from
				// 6 to 1 the card is shown, and at 0 playerStats[4] is set to 60 and the flag
				// cleared. The cycle then repeats about a minute later.
				if (playerStats[3] >= 7) {
					playSound(16);
				} else if (playerStats[3] == 0) {
					playerStats[4] = 60;
					redrawFlags &= ~0x20000;
				} else {
					sprites[124].drawFrame(screenGraphics, 56, 88, 174, 0, 0, 0);
					textRenderer.textStyle = 0;
					Sprite.setTextArgs(playerStats[1], playerStats[2]);
					textRenderer.drawText(screenGraphics, getResourceBytes(4 + chapter2, playerStats[5]), 88, 174, 17);
				}
			}
		}
		// menuDepth holds the previous cameraY2 from changeScene. A nonzero value forces one full
		// redraw after an overlay closes.
		if (cameraY2 == 0 && menuDepth != 0) {
			setTextLines(200, 200, 1, 0);
			redrawFlags |= 0x180000;
			menuDepth = 0;
		}
		// gameMode keeps the mode before the last setScreen. The first frame in mode 10 sets the
		// redraw flags.
		if (cameraX2 == 10 && gameMode != 10) {
			redrawFlags |= 0xC0000;
			if (cameraY2 == 0) {
				redrawFlags |= 0x100000;
			}
			gameMode = 10;
		}
		if (dialogOffset != 0 && cameraY2 == 0) {
			redrawFlags |= 0x1C0000;
		}
		if (cameraX == 0) {
			if (Actor.busyCount > 0) {
				setTextLines(200, 200, 1, 1);
				redrawFlags |= 0x1C0000;
			} else if (cameraY2 == 0 && (redrawFlags & 0x100000) == 0) {
				redrawFlags |= 0x1000000;
			}
		} else if (Actor.busyCount == 0) {
			if (cameraY2 == 4) {
				setTextLines(208, 204, 1, 1);
			} else {
				setTextLines(208, 200, 1, 1);
			}
		} else {
			redrawFlags |= 0x1C0000;
		}
		if (cameraY2 == 0 && (screenType == 12 || screenType == 13)) {
			redrawFlags |= 0x1C0000;
		}
		if (cameraX != 0 && Actor.busyCount == 0) {
			if (cameraY2 != 4) {
				textRenderer.textStyle = 1;
				textRenderer.drawString(screenGraphics, new StringBuffer().append("0: ").append(getResourceString(1, 205)).toString(), 88, 197, 17);
			} else {
				redrawFlags |= 0x80006;
			}
		}
		hud.update();
		drawTextLines();
		updateTransition(1);
		// Reaching chapter 147 with the cooldown expired switches to screen 18.
		if (cooldown == 0 && chapter == 147) {
			setScreen(18, 0, 0);
		}
	}
	
	public static void enterSubMenu(final int offset) {
		mapOffsetY = offset;
		setTextLines(200, 200, 1, 0);
		changeScene(2);
	}
	
	private static void drawIntro() {
		sprites[124].drawFrame(screenGraphics, 40, 88, 104, 0, 0, 0);
		textRenderer.drawTextBox(screenGraphics, getResourceBytes(1, mapOffsetY), 0, 88, 114, 163, 38, 3);
		// Either confirm key closes the text and returns to overlay 0.
		if ((keysHeld & 0x4020) != 0 || (keysHeld & 0x10000) != 0) {
			startTransition(1);
			changeScene(0);
		}
	}
	
	/**
	 * Returns -1 only when a confirm key is held while animStep is -1. Otherwise the key advances
	 * animFrame to animStep.
	 */
	private static int pollMenuInput() {
		if ((keysHeld & 0x4020) != 0 || (keysHeld & 0x10000) != 0) {
			startTransition(1);
			if (animStep == -1) {
				animStep = 0;
				animFrame = 0;
				return -1;
			}
			animFrame = animStep;
		}
		return 0;
	}
	
	private static void drawResultPanel(final int textGroup, final int textId) {
		sprites[124].drawFrame(screenGraphics, 40, 88, 151, 0, 0, 0);
		textRenderer.textStyle = 0;
		if (cursorPos == 4) {
			Sprite.setTextArgs(cooldowns[1], cooldowns[2]);
		}
		// animStep takes the value returned by drawTextBox, which pollMenuInput then compares with
		// -1.
		animStep = textRenderer.drawTextBox(screenGraphics, getResourceBytes(textGroup, textId), animFrame, 4, 153, 163, 38, 20);
		hud.timer = 15;
		// Alternates frames 169 and 170 every half second. For example, 1700 ms gives 700 / 500 =
		// 1, which selects frame 170.
		sprites[125].drawFrame(screenGraphics, 27, 169 + (int)(blinkTimer % 1000L / 500L), 183, 1, 0, 0);
		drawStatusCard(animId, 88, 151, false, true);
	}
	
	private static int drawStatusCard(final int id, final int x, final int y, final boolean expanded, final boolean showPortrait) {
		int portraitIndex = -1;
		int slotIndex = -1;
		final int offsetX = expanded ? 8 : 0;
		final int portraitShift = expanded ? 15 : 0;
		final int code = remapCode(id);
		int displayCode = code;
		int keyCode = code;
		// Codes 33 and 35 use the keys of 32 and 34, so the variant 1 portrait shifts below also
		// apply to them.
		if (code == 33 || keyCode == 35) {
			--keyCode;
		}
		if (keyCode > 1) {
			// A slot index of 9 or more means no slot. slotIndex is reset so that later checks
			// skip the slot icon.
			if ((slotIndex = countThresholdsBelow(keyCode) - 1) < 9) {
				if (keyCode == keyTable[slotIndex]) {
					portraitIndex = slotIndex;
					if (keyCode == 32 && variant == 1) {
						++portraitIndex;
					}
					if (keyCode == 34 && variant == 1) {
						--portraitIndex;
					}
				}
			} else {
				slotIndex = -1;
			}
		}
		if (displayCode > 1) {
			int flagBit;
			// frame variant per code, packed as bit tables
			if (displayCode < 32) {
				// >> binds tighter than &. Subtracting 32 keeps the shift within 0..31, since Java
				// masks int shift counts to five bits.
				flagBit = -131056574 >> displayCode & 0x1;
			} else {
				flagBit = 22534 >> displayCode - 32 & 0x1;
			}
			sprites[124].drawFrame(screenGraphics, 42 + flagBit, x - offsetX, y, 0, 0, 0);
			Actor.drawIcon(displayCode, x + 80, y - 16, offsetX);
			textRenderer.textStyle = 0;
			// While hud.timer is above 2 the name is static. Below that, the longer text scrolls 6
			// px per step.
			if (hud.timer > 2) {
				if (expanded) {
					final int textOffset = showPortrait && portraitIndex >= 0 ? -25 : -44;
					textRenderer.drawText(screenGraphics, getResourceBytes(2, 0 + displayCode), x + textOffset - offsetX, y - 13, 20);
				} else {
					textRenderer.drawText(screenGraphics, getResourceBytes(2, 0 + displayCode), x + 28, y - 13, 24);
				}
			} else if (Actor.target != null && Actor.target.state == 4) {
				final byte[] resourceBytes = getResourceBytes(2, 48 + displayCode - 2);
				if (hud.timer == 0) {
					hud.scrollPos++;
					// The 10 extra steps leave a blank gap before the text restarts.
					if (hud.scrollPos >= resourceBytes.length + 10) {
						hud.scrollPos = 0;
					}
					hud.timer = 2;
				}
				int extraWidth;
				if (slotIndex >= 0 && slotIndex <= 5) {
					extraWidth = 0;
				} else {
					extraWidth = 10;
				}
				// The scroll window ends at x + 28. It is 64 px wide, or 74 px when no slot icon
				// is drawn.
				screenGraphics.setClip(x + 28 - 64 - extraWidth, y - 13, 64 + extraWidth, 9);
				screenGraphics.clipRect(x + 28 - 64 - extraWidth, y - 13, 64 + extraWidth, 9);
				textRenderer.drawText(screenGraphics, resourceBytes, x + 28 - hud.scrollPos * 6, y - 13, 20);
				screenGraphics.setClip(0, 0, 176, 208);
				screenGraphics.clipRect(0, 0, 176, 208);
			}
			if (slotIndex >= 0 && slotIndex <= 5) {
				if (!expanded) {
					sprites[124].drawFrame(screenGraphics, 34 + slotIndex, x - 52 - offsetX, y - 20, 0, 0, 0);
				} else if (showPortrait && portraitIndex >= 0) {
					sprites[124].drawFrame(screenGraphics, 157, x + 64 - offsetX, y - 37, 0, 0, 0);
					sprites[124].drawFrame(screenGraphics, 34 + slotIndex, x + 64 - offsetX, y - 37, 0, 0, 0);
					textRenderer.textStyle = 0;
					textRenderer.drawText(screenGraphics, getResourceBytes(1, 168 + slotIndex), x + 64 - offsetX, y - 31, 24);
				}
			}
			if (expanded) {
				if (showPortrait && portraitIndex >= 0) {
					sprites[125].drawFrame(screenGraphics, 7 + flagBit, x - 27 - offsetX, y - 37, 0, 0, 0);
				} else {
					sprites[125].drawFrame(screenGraphics, 7 + flagBit, x - 66 - offsetX, y - 19, 0, 0, 0);
				}
			}
		}
		// Portrait sprites may be absent, so a null entry skips the portrait.
		if (showPortrait && portraitIndex >= 0 && sprites[126 + portraitIndex] != null) {
			sprites[124].drawFrame(screenGraphics, 44, x + portraitShift, y, 0, 0, 0);
			sprites[126 + portraitIndex].drawFrame(screenGraphics, 0, x - 83 + portraitShift, y - 34, 0, 0, 0);
		}
		return 0;
	}
	
	public static void setScreen(final int cameraX2, final int stage, final int charInputFlag) {
		// A request for screen 8 from mode 10 while cameraX is 0 opens sub-screen 12 instead. The
		// current mode is left unchanged.
		if (GameCanvas.cameraX2 == 10 && cameraX2 == 8 && cameraX == 0) {
			setSubScreen(12);
			return;
		}
		gameMode = GameCanvas.cameraX2;
		GameCanvas.cameraX2 = cameraX2;
		GameCanvas.stage = stage;
		GameCanvas.charInputFlag = charInputFlag;
	}
	
	/**
	 * menuDepth stores the overlay being left so that tick can react once to the change.
	 */
	public static void changeScene(final int cameraY2) {
		menuDepth = GameCanvas.cameraY2;
		GameCanvas.cameraY2 = cameraY2;
	}
	
	private static void drawRoundedBox(final Graphics graphics, final int color, final int bottomColor, final int x, final int y, final int width, final int height, final int roundHeight) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(bottomColor);
		// The rounded strip is centred on the bottom edge, half of roundHeight below the fill.
		graphics.fillRoundRect(x, y + height - (roundHeight >> 1), width, roundHeight, width, roundHeight);
	}
	
	/**
	 * Saves the player's and slot 39's animations and the player position for resumeGame to
	 * restore. stage 0 makes drawPopup build its background once.
	 */
	private static void initPopup(final int popupType, final int strip, final int line, final int animation) {
		stage = 0;
		extraFlag = popupType;
		popupCol = strip;
		popupRow = line;
		if (animation != -1) {
			startAnimation(animation, -1, 1);
		}
		Actor.savedAnims[0] = Actor.player.partAnims[0];
		if (actorSlots[39] != null) {
			Actor.savedAnims[1] = actorSlots[39].partAnims[0];
		}
		savedAnim[0] = Actor.player.posX[0];
		savedAnim[1] = Actor.player.posY[0];
	}
	
	private static void resumeGame() {
		needsRedraw = true;
		extraFlag = 0;
		for (int i = 0; i < hud.partCount; ++i) {
			hud.partFlags[i] |= 0x4;
		}
		// In mode 8 the player's animation is not restored, but its position always is.
		if (cameraX2 != 8) {
			Actor.player.setAnimation(Actor.savedAnims[0] & 0xFF);
		}
		if (actorSlots[39] != null) {
			actorSlots[39].setAnimation(Actor.savedAnims[1] & 0xFF);
		}
		Actor.player.posX[0] = savedAnim[0];
		Actor.player.posY[0] = savedAnim[1];
	}
	
	/**
	 * layout is a bitmask of the parts to draw. For example, 108 is 64 + 32 + 8 + 4.
	 */
	private static void drawPopup() {
		int layout = 0;
		if (extraFlag == 1) {
			layout = 1;
		} else if (extraFlag == 2) {
			layout = 3;
		} else if (extraFlag == 3) {
			layout = 108;
			playSound(20);
		} else if (extraFlag == 4) {
			layout = 76;
			playSound(20);
		} else if (extraFlag == 5) {
			layout = 124;
			playSound(20);
		} else if (extraFlag == 6) {
			layout = 32;
		}
		// The background is built into the offscreen image only on the first call. stage is then
		// raised, so later frames just blit it.
		if (stage == 0) {
			if ((layout & 0x1) != 0) {
				offscreenGraphics.setColor(0);
				offscreenGraphics.fillRect(0, 0, 176, 176);
			} else if ((layout & 0x4) != 0) {
				sprites[124].drawFrame(offscreenGraphics, 144, 88, 88, 0, 0, 0);
			}
			if ((layout & 0x2) != 0) {
				drawRoundedBox(offscreenGraphics, 8546346, 16445296, 56, 0, 64, 88, 30);
			}
			if ((layout & 0x8) != 0) {
				drawRoundedBox(offscreenGraphics, 8543073, 7505042, 45, 0, 86, 88, 42);
				drawRoundedBox(offscreenGraphics, 16741397, 16772470, 56, 0, 64, 88, 30);
			}
			if ((layout & 0x10) != 0) {
				drawRoundedBox(offscreenGraphics, 3103937, 7319537, 0, 0, 32, 98, 20);
				drawRoundedBox(offscreenGraphics, 3103937, 7319537, 144, 0, 32, 98, 20);
			}
			if ((layout & 0x4) != 0) {
				sprites[124].drawFrame(offscreenGraphics, 145, 88, 88, 0, 0, 0);
				textRenderer.textStyle = 1;
				textRenderer.drawString(offscreenGraphics, getResourceString(1, 220), 88, 10, 17);
			}
			++stage;
		}
		if (extraFlag != 6) {
			drawImageClipped(0, 0, 176, 176, 0, 16);
		}
		if ((layout & 0x1) != 0) {
			Actor.player.stepAnimation();
			Actor.player.drawLayer(screenGraphics, 0, 0, 0);
		} else if ((layout & 0x8) != 0) {
			Actor.player.setAnimation(44);
			Actor.player.stepAnimation();
			Actor.player.drawPart(screenGraphics, 0, 88, 104);
		}
		if ((layout & 0x40) != 0) {
			for (int i = 0; i < 8; ++i) {
				if (hud.partAnims[i] != 19) {
					hud.setPartAnimation(i, 19);
					// x is stored as a signed byte and y is read unsigned. Each pair is drawn
					// twice, at x offsets 5 and 131.
					flyPositions[i][0] = (byte)(10 * (i / 2) - sign(i - 4) * 2 * 10 * (i % 2) + abs(random.nextInt() % 10));
					flyPositions[i][1] = (byte)(5 * (i / 2) + abs(random.nextInt() % 5));
				} else {
					hud.partFlags[i] &= ~4;
					hud.advancePart(i);
					hud.drawPart(screenGraphics, i, 5 + flyPositions[i][0], 135 + (flyPositions[i][1] & 0xFF));
					hud.drawPart(screenGraphics, i, 131 + flyPositions[i][0], 135 + (flyPositions[i][1] & 0xFF));
					if (hud.isPartDone(i)) {
						// Resetting the animation makes the next frame pick a fresh random
						// position for this part.
						hud.partAnims[i] = 0;
					}
				}
			}
		}
		if (popupCol != -1) {
			Actor.drawItem(popupCol, popupRow, 0, 43, 132, itemIcons[popupRow][popupCol], -1, 1);
		}
	}
	
	private static void setSubScreen(final int type) {
		screenType = type;
		// Sub-screens 7 to 10 also start a 15-second cooldown.
		if (screenType == 7 || screenType == 8 || screenType == 9 || screenType == 10) {
			charInputFlag = 15;
			cooldown = 15;
		}
        else if (screenType == 12 || screenType == 13) {
			charInputFlag = 4;
		}
	}
}
