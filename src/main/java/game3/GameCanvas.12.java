package game3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: per-frame drawing of the in-game screens and overlays.
public final class GameCanvas extends Canvas implements Runnable {
	public static int level;
	public static int bonusTimer2;
	public static long frameTime = 0L;
	private static long lastFrameTime = 0L;
	public static int mode = 1;
	private static int frameTick = 0;
	private static Graphics graphics;
	private static boolean ready;
	private static boolean active;
	public static String[] texts;
	private static int pageIndex;
	private static int[][] grid;
	private static int[] indexBuf;
	private static int stageIndex;
	private static int[] scratch = new int[4];
	public static int frameDelay = 101;
	private static boolean completed;
	private static Image bgImage;
	private static Sprite barSprite;
	private static Image bgImage2;
	private static Image frameImage;
	private static Image bannerImage2;
	private static Graphics timerBuffer;
	public static int flag = 0;
	public static int selectedIndex = -1;
	public static byte[] saveData;
	private static int animFrame2 = 0;
	private static String statusText;
	private static int focusIndex2 = -1;
	private static int textOffset;
	private static boolean dirty;
	private static int frameCount = 0;
	private static boolean firstRun = true;
	private static boolean exiting = false;
	private static int[] animKey = new int[1];
	private static int animStep = 0;
	private static int animDrop = 0;
	private static int animOffsetX = 0;
	private static int blinkTimer;
	public static int statusIndex = 0;
	private static int[][] polyX = new int[3][6];
	private static boolean inBlock;
	private static int[] cardIndexes = new int[2];
	static boolean paused = false;
	public static int cursorX = 5;
	public static int columnsLimit = 5;
	private static boolean busy = false;
	private static boolean isPaused = false;
	private static boolean isActive = false;
	public static int lastLevelCode;
	public static int minutes;
	private static int seconds;
	private static int elapsedMinutes;
	private static int elapsedSeconds;
	private static boolean flagLeft;
	private static boolean busy2;
	private static boolean debugEnabled;
	protected static int cameraX2;
	protected static int cameraY2;
	private static boolean isMuted;
	private static boolean gameOver;
	private static Image overlayImage;
	private static byte[] bufferA = new byte[4784];
	private static byte[] bufferB = new byte[4784];
	private static int[] paletteIndex;
	static int difficulty2 = 3;
	static int difficulty3 = 3;
	static boolean isAltSprite = false;
	private static short[] particleX = new short[60];
	private static boolean hasStarted;
	private static int scrollDirection;
	private static int particleCount;
	private static int scrollSpeed;
	public static boolean isTalking = false;
	private static boolean needRedraw = true;
	public static String errorMessage = null;
	private static int clipX = 13;
	private static int clipY = 294;
	private static int blinkToggle = 0;
	private static StringBuffer timerText = new StringBuffer();
	private static int slideX = 0;
	private static boolean musicOn = true;
	public static boolean hasBonusStarted;
	public static int bonusTimer;
	private static int displayCount;
	private static int displayExtra;
	public static int bonusCount;
	public static int pressedKeys;
	public static int heldKeys;
	public static int gameMode;
	private static byte[] resultTable;
	public static int currentLevel;
	private static int durationMs;
	public static boolean flipped;

	// Draws one frame: weather, power bar, the screen of the current state and the overlays on top.
	private static void updateGame() {
		if (difficulty2 != 0) {
			// Weather only changes on frames where frameTime is a multiple of durationMs / 1800;
			// durationMs under 1800 makes the divisor zero and the modulo throws
			// ArithmeticException.
			if (scrollDirection == -1 && frameTime % (durationMs / 1800) == 0L && randomRange(0, 100) < 15) {
				scrollDirection = 0;
				scrollSpeed = randomRange(40, 60);
			}

			if (scrollDirection == 1 && frameTime % (durationMs / 1800) == 0L && randomRange(0, 100) < 10) {
				scrollDirection = 2;
			}

			if (scrollDirection == 0) {
				// Particle count climbs by one per frame until it reaches the random target of 40
				// to 59 set when the rise began.
				if (particleCount < scrollSpeed) {
					++particleCount;
				} else {
					scrollDirection = 1;
				}
			} else if (scrollDirection == 2) {
				// Falling stops at 2 particles, not 0, before returning to idle.
				if (particleCount > 2) {
					--particleCount;
				} else {
					scrollDirection = -1;
				}
			}

			if (GameState.phase != 11 && GameState.phase != 12 && GameState.phase != 13 && GameState.phase != 14
					&& GameState.phase != 15 && GameState.phase != 16 && GameState.phase != 17 && GameState.phase != 18
					&& (GameState.phase != 1 || GameState.aimMode > 4) && (GameState.phase != 9 || !isRoundOver())) {
				// Particles are re-seeded once, on the first weather frame after hasStarted is
				// set, so they start fresh after a screen where weather was hidden.
				if (hasStarted) {
					initParticles();
					hasStarted = false;
				}

				if (difficulty2 == 1) {
					animateDust();
				} else if (difficulty2 == 2) {
					animateRain();
				}
			}
		}

		// The overlay is skipped on the same screens that hide weather, plus all of state 9 and
		// the 20-pixel-shifted mode 6 layout.
		if (GameState.phase != 11 && GameState.phase != 12 && GameState.phase != 13 && GameState.phase != 14
				&& GameState.phase != 15 && GameState.phase != 17 && GameState.phase != 16 && GameState.phase != 18
				&& GameState.phase != 9 && (GameState.phase != 1 || GameState.aimMode != 0) && gameMode != 6) {
			drawOverlay();
		}

		int yOffset = 0;
		if (gameMode == 6) {
			yOffset = 20;
		}

		// The power bar shows while a kick is charging or running, or until highlightUntil; for
		// actions 3 and 4 only while the controlled unit is short of x 48128 on its attacking
		// side, mirrored teams comparing against -48128.
		if ((Unit.kickState == 5 && Unit.kickPower >= 3 || Unit.kickState == 7 || Unit.kickState == 2
				|| Unit.kickState == 3 || Unit.controlled != null
				&& (Unit.controlled.action == 3 || Unit.controlled.action == 4) || frameTime < Unit.highlightUntil)
				&& (Unit.controlled == null || Unit.controlled.action != 3 && Unit.controlled.action != 4
						|| (!Unit.controlled.team.facingLeft ? Unit.controlled.x < 48128 : Unit.controlled.x > -48128))) {
			byte barFull = barSprite.widths[1];
			// Kick state 7 scales power over 15 steps; every other state, including 2, over 12, so
			// full power 12 in state 7 fills 12/15 of the bar.
			int divisor = Unit.kickState != 2 && Unit.kickState == 7 ? 15 : 12;
			int barWidth = barFull * Unit.kickPower / divisor;
			// The clip width is what makes the bar partial: the sprite is always drawn whole and
			// the clip cuts it to barWidth.
			graphics.setClip(clipX, clipY - yOffset, barWidth, barSprite.heights[1]);
			barSprite.draw(graphics, 1, clipX, clipY - yOffset, 0);
			if (Unit.powerMarker != 0) {
				int fillWidth;
				// The marker is always scaled over 12 and clamped to the bar width, so a marker of
				// 15 still sits at the bar end.
				if ((fillWidth = barFull * Unit.powerMarker / 12) > barFull) {
					fillWidth = barFull;
				}

				int iconX = clipX + fillWidth - 5;
				Sprite.cache[4].drawAnimation(graphics, 42, blinkToggle, iconX, clipY - 7, 0, 0);
				// Flips every drawn frame, so the marker icon alternates between two animation
				// frames.
				blinkToggle = blinkToggle == 0 ? 1 : 0;
			}
		}

		if (gameMode == 6) {
			graphics.setColor(0);
			graphics.setClip(0, 294, 240, 26);
			graphics.fillRect(0, 294, 240, 26);
			drawString(graphics, texts[flag < 2 ? 112 : 113], 232, 313, 2, 12, 0);
			drawString(graphics, texts[282], 8, 313, 2, 9, 0);
			drawProgressBar();
		} else if (gameMode == 2) {
			drawProgressBar();
		} else {
			// needRedraw starts false and each handled state sets it back to true; state 8 never
			// does, which routes it to the later state-8 branch.
			needRedraw = false;
			switch (GameState.phase) {
				case 1:
					if (GameState.aimMode == 2) {
						clearPrompt();
					} else {
						if (GameState.aimMode == 0 && Unit.selectedUnit != null
								&& Unit.selectedUnit.team.id != GameState.currentSide) {
							drawLabel(Unit.selectedUnit, true);
						}

						updateScene();
						if (GameState.aimMode <= 4 && GameState.aimTicks2 > 8) {
							graphics.setClip(0, 0, 240, 320);
							animateSnow();
							drawHud(graphics);
						}

						if (GameState.aimTicks2 <= 85) {
							if (GameState.aimTicks2 == 35) {
								refreshStatusText();
							}

							if (GameState.aimTicks2 < 35) {
								if (GameState.aimTicks2 < 5) {
									// Banner slides in from x 360 to 160 over timer 0..4, holds at
									// the centre 120 until 15, then slides out by 40 per frame
									// until it leaves at 21.
									slideX = 360 - GameState.aimTicks2 * 40;
								} else if (GameState.aimTicks2 < 15) {
									slideX = 120;
								} else if (GameState.aimTicks2 < 21) {
									slideX = 120 - (GameState.aimTicks2 - 15) * 40;
								}

								// Between timer 6 and 14 the banner is drawn only when timer % 4
								// is 2 or 3, giving a blink while it holds.
								if (GameState.aimTicks2 <= 5 || GameState.aimTicks2 >= 15 || GameState.aimTicks2 % 4 >= 2) {
									graphics.setClip(slideX - 41, 80, 82, 35);
									graphics.drawImage(bannerImage2, slideX - 41, 80, 20);
								}
							} else {
								drawHeader();
							}

							// Frame 85 ends the intro: the result text is chosen here and the
							// animation reset, so the text box shown from 86 to 199 uses it.
							if (GameState.aimTicks2 == 85) {
								errorMessage = null;
								statusIndex = 364;
								// Index is (total goals - 1) * 6, so a total of 3 goals reads
								// resultTable[12] and [14]; a total of 0 would give -6 and throw,
								// so this runs only after at least one goal.
								int tableIndex = (GameState.homeTeam.moveCount + GameState.awayTeam.moveCount - 1) * 6;
								// When the two table entries differ, the fixed text 373 is used;
								// otherwise one of the texts 364, 365 or 366 is picked, assuming
								// randomRange's upper bound is exclusive.
								if (resultTable[tableIndex] != resultTable[tableIndex + 2]) {
									statusIndex = 373;
								} else {
									statusIndex += randomRange(0, 3);
								}

								errorMessage = texts[statusIndex];
								resetAnimation();
							}
						} else if (GameState.aimTicks2 < 200) {
							drawProgressBar2(218, blinkTimer + 3, 55, 16739340);
							if (animStep > 6 && animStep < 50) {
								if (animStep < 30) {
									// The clip height follows blinkTimer, so the coloured box
									// grows and shrinks with the animation.
									graphics.setClip(0, 221, 240, blinkTimer - 2);
									graphics.setColor(16739340);
									graphics.fillRect(0, 221, 240, blinkTimer - 2);
									frameCount = 223;
									drawTextBlock(errorMessage, 50, 223, 9, 1, 1, 3);
								} else {
									drawCardImage(focusIndex2, 55, 240, 16);
									drawString(graphics, statusText, 86, 240, 2, 17, 1);
								}

								drawCursor(215 + blinkTimer - textOffset, 0);
							}
						}
					}

					// Sub-state 5 advances the state after this frame is drawn, whichever branch
					// ran above.
					if (GameState.aimMode == 5) {
						GameState.advanceState();
					}

					needRedraw = true;
					break;
				case 2:
					if (GameState.aimMode == 5) {
						drawHeader();
						GameState.advanceState();
					}

					needRedraw = true;
					break;
				case 3:
					if ((GameState.aimMode == 5 || GameState.aimMode == 12) && !GameState.fading) {
						clearPrompt();
					}

					if (GameState.aimMode == 0 && GameState.aimTicks2 > 8) {
						drawSlideMessage(texts[218]);
					}

					needRedraw = true;
					break;
				case 4:
					if (GameState.aimMode == 3 || GameState.aimMode == 5) {
						(new StringBuffer()).append(texts[265]).append(' ').append(texts[266]).toString();
						clearPrompt();
					}

					if (GameState.aimMode == 0 && GameState.aimTicks2 > 8) {
						drawSlideMessage(texts[215]);
					}

					needRedraw = true;
					break;
				case 5:
					if (GameState.aimMode == 3 || GameState.aimMode == 5) {
						clearPrompt();
					}

					if (GameState.aimMode == 0 && GameState.aimTicks2 > 8) {
						drawSlideMessage(texts[216]);
					}

					needRedraw = true;
					drawPopupMenu();
					break;
				case 6:
					if ((GameState.aimMode == 1 || GameState.aimMode == 12) && !GameState.fading) {
						clearPrompt();
					}

					if (GameState.aimMode == 2) {
						clearPrompt();
					}

					drawPopupMenu();
					if (GameState.aimMode == 0 && GameState.aimTicks2 > 8) {
						drawSlideMessage(texts[220]);
					}

					needRedraw = true;
					break;
				case 7:
					if ((GameState.aimMode == 1 || GameState.aimMode == 12 || GameState.aimMode == 2) && !GameState.fading) {
						clearPrompt();
					}

					if (GameState.aimMode == 0 && GameState.aimTicks2 > 8) {
						drawSlideMessage(texts[221]);
					}

					drawPopupMenu();
				// State 7 deliberately falls through into default to set needRedraw.
				default:
					needRedraw = true;
					break;
				case 8:
					if (GameState.aimMode == 0 && GameState.aimTicks2 > 8) {
						graphics.setColor(0);
						drawSlideMessage(texts[219]);
					}

					if (GameState.aimMode == 2 && !GameState.fading) {
						clearPrompt();
					}

					if (GameState.aimMode == 5 && GameState.currentSide == 1) {
						Car target = GameState.homeTeam.units[0];
						if (GameState.direction == -1) {
							drawSprite(target.x - 1280, target.y - 7680, 0);
							if (lastLevelCode != 99 && !GameState.activePlayer.team.facingLeft) {
								drawSprite(target.x + 1280, target.y - 7680, 0);
							}

							Car.effect.screenX = level;
							Car.effect.screenY = bonusTimer2;
							if (Car.effect.animation != 37) {
								Car.effect.setAnimation(37, true);
							}

							Car.effect.draw(graphics, cameraX2, cameraY2);
							Car.effect.update();
						} else if (GameState.direction == 1) {
							drawSprite(target.x - 1280, target.y + 5120, 0);
							if (lastLevelCode != 99 && !GameState.activePlayer.team.facingLeft) {
								drawSprite(target.x + 1280, target.y + 5120, 0);
							}

							Car.effect.screenX = level;
							Car.effect.screenY = bonusTimer2;
							if (Car.effect.animation != 38) {
								Car.effect.setAnimation(38, true);
							}

							Car.effect.draw(graphics, cameraX2, cameraY2);
							Car.effect.update();
						}
					}

					// In level code 99 the penalty board is a 5-column grid of 18-pixel cells, two
					// rows for the two sides, filled by the penalty results.
					if (lastLevelCode == 99 && GameState.penaltyCount != 0 && GameState.aimMode == 0) {
						graphics.setClip(0, 0, 240, 320);
						drawShadowBox(62, 203, 116, 36, 0, 6710886, 1);
						drawShadowBox(62, 239, 116, 20, 0, 0, 1);
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(3355443);
						graphics.drawLine(88, 221, 176, 221);

						for (int i = 0; i < 5; ++i) {
							graphics.drawLine(88 + i * 18, 204, 88 + i * 18, 237);
						}

						drawCardImage(0, 65, 205, 0);
						drawCardBorder(graphics, 65, 205);
						drawCardImage(1, 65, 223, 0);
						drawCardBorder(graphics, 65, 223);
						drawString(graphics, texts[219], 120, 249, 2, 18, 0);

						// Shows up to 10 results: counts 1..10 show 1..10, 11 wraps back to 1, so
						// the board restarts after every ten kicks. A count of 0 is excluded by
						// the check above.
						for (int i = 0; i < (GameState.penaltyCount - 1) % 10 + 1; ++i) {
							Car.effect.setAnimation(GameState.penaltyScored[i] ? 32 : 31, false);
							// Kick i goes to column i / 2 and row i % 2, so kicks alternate
							// between the two rows.
							Car.effect.sprite.drawFrame(graphics, 97 + 18 * (i / 2), 212 + 18 * (i % 2), false, false,
									Car.effect.spriteFrame, 0);
						}
					}
					break;
				case 9:
					if (isRoundOver() && GameState.aimTicks2 > 30) {
						animateSnow();
					}

					if (GameState.aimTicks2 == 1) {
						needRedraw = true;
					}

					if (mode == 5) {
						drawTiles(cameraX2, cameraY2);
						renderWorld();
					}

					if (GameState.aimTicks2 < 77) {
						drawHeader();
					} else if (GameState.aimTicks2 == 77) {
						resetAnimation();
					} else {
						drawProgressBar2(216, blinkTimer + 3, 80, 16739340);
						if (animStep > 6 && animStep < 75) {
							drawTextBlock(errorMessage, 55, 221, 9, 1, 1, -1);
							drawCursor(212 + blinkTimer - textOffset, 0);
						}
					}
					break;
				case 11:
				case 12:
				case 13:
				case 14:
					if (difficulty3 != 0) {
						if (difficulty3 == 1) {
							if (GameState.phase == 13) {
								// processLoadQueue(false) fills bufferA and (true) bufferB; each
								// must run right before the drawTileGrid that reads its buffer.
								processLoadQueue(false);
								drawTileGrid(460 - cameraX2, 448 - cameraY2, 2, bufferA);
								processLoadQueue(true);
								drawTileGrid(688 - cameraX2, 368 - cameraY2, 2, bufferB);
							}
						} else if (difficulty3 == 2) {
							if (GameState.phase == 14) {
								processLoadQueue(false);
								drawTileGrid(2160 - cameraX2, 80 - cameraY2, 3, bufferA);
								processLoadQueue(true);
								drawTileGrid(2400 - cameraX2, 160 - cameraY2, 3, bufferB);
							}
						}
					}

					if (GameState.phase != 12 || difficulty3 != 0) {
						updateScene();
					}

					animateSnow();
					if (GameState.phase == 12 || GameState.phase == 13) {
						Car target = Car.overlay;
						if (GameState.phase == 13 && !hasBonusStarted) {
							target.setAnimation(difficulty2 + 1, true);
							hasBonusStarted = true;
							bonusTimer = 100;
						}

						if (bonusTimer-- > 0) {
							if (target.animation == 0) {
								Sprite.cache[17].drawAnimation(graphics, target.animation, target.frame, 62, 24, 0, 0);
								drawString(graphics, texts[140 + difficulty3 + (isAltSprite ? 1 : 0)], 151, 36, 1, 18, 1);
							} else {
								Sprite.cache[17].drawAnimation(graphics, target.animation, target.frame, 0, 272, 0, 0);
								drawString(graphics, texts[152 + difficulty2], 32, 284, 1, 17, 1);
								drawString(graphics, "" + displayCount, 95, 284, 1, 17, 1);
								drawString(graphics, displayExtra + "", 139 + (displayExtra > 9 ? 0 : 4), 284, 1, 17, 1);
								int textWidth = drawString(graphics, "C", 167, 284, 1, 20, 1);
								graphics.setColor(16777215);
								graphics.fillArc(167 - textWidth - 4, 278, 4, 4, 0, 360);
								graphics.setColor(255, 108, 12);
								graphics.drawLine(167 - textWidth - 3, 280, 167 - textWidth - 2, 280);
							}
						}
					}

					drawSoftKeys(224, true);
					break;
				case 15:
				case 16:
				case 17:
					if (GameState.phase == 15 || GameState.phase == 17) {
						updateScene();
						int threshold = difficulty3 == 0 ? 0 : 80;
						if (GameState.phase == 15 && difficulty3 == 0) {
							processLoadQueue(false);
							drawTileGrid(512 - cameraX2, 448 - cameraY2, 2, bufferA);
							processLoadQueue(true);
							drawTileGrid(752 - cameraX2, 368 - cameraY2, 2, bufferB);
						} else if (GameState.aimTicks2 > threshold && GameState.aimTicks2 < 220) {
							if (flipped) {
								loadTile(1, 2);
							} else {
								loadTile(5, 2);
							}

							drawTileGrid(752 - cameraX2, 790 - cameraY2, 1, bufferA);
							if (flipped) {
								loadTile(5, 2);
							} else {
								loadTile(1, 2);
							}

							drawTileGrid(960 - cameraX2, 720 - cameraY2, 1, bufferA);
						}

						drawSoftKeys(224, true);
						graphics.setClip(0, 24, 240, 272);
						animateSnow();
					}

					drawScreen(GameState.phase - 15);
					break;
				case 18:
					updateScene();
					int tileX;
					int tileY;
					if (difficulty3 == 0) {
						tileX = 512;
						tileY = 448;
					} else if (difficulty3 == 1) {
						tileX = 460;
						tileY = 448;
					} else {
						tileX = 2160;
						tileY = 80;
					}

					int tileIndex;
					// The kicker's side of the pitch, by sign of x, decides which team's tiles and
					// buffer are used.
					if (Car.kicker.x > 0) {
						tileIndex = GameState.kickingSide;
					} else {
						tileIndex = 1 - GameState.kickingSide;
					}

					processLoadQueue(tileIndex != 0);
					drawTileGrid(tileX - cameraX2, tileY - cameraY2, difficulty3 == 2 ? 3 : 2,
							tileIndex == 0 ? bufferA : bufferB);
					graphics.setClip(0, 0, 240, 320);
					animateSnow();
					drawSoftKeys(224, true);
					// The screen stays until 60 frames pass or a key in mask 4352 is held; then
					// the state jumps to state 1, sub-state 4, and returns so the shared overlay
					// below is skipped this frame.
					if (GameState.aimTicks2 < 60 && !isHeld(4352)) {
						break;
					}

					setScreen(2);
					setScreen2(107);
					resetAnimation();
					GameState.phase = 1;
					GameState.aimMode = 4;
					return;
			}

			if (needRedraw) {
				graphics.setClip(0, 0, 240, 320);
				if (lastLevelCode != 99) {
					if ((Car.targetMode == 1 || Car.targetMode == 10) && !Car.targetHidden) {
						drawSprite(Car.targetX, Car.targetY, 0);
						Car.effect.screenX = level;
						Car.effect.screenY = bonusTimer2;
						Car.effect.setAnimation(20, true);
						Car.effect.draw(graphics, cameraX2, cameraY2);
					}

					drawTimer();
					drawHud(graphics);
					drawProgressBar();
					if (musicOn && isTalking) {
						Car.banner.screenX = cameraX2 + 120;
						Car.banner.screenY = 66 + cameraY2;
						Car.banner.update();
						Car.banner.draw(graphics, cameraX2, cameraY2);
						if (Car.banner.finished) {
							isTalking = false;
						}
					}

					if (GameState.isDistanceShown()) {
						// Distance is rounded to the nearest ten units: 47 gives (47 + 5) / 10 = 5
						// m. Two offset copies drawn first give the text an outline.
						drawString(graphics, (GameState.goalDistance() + 5) / 10 + " m", 121, 66, 1, 18, 4);
						drawString(graphics, (GameState.goalDistance() + 5) / 10 + " m", 119, 64, 1, 18, 4);
						drawString(graphics, (GameState.goalDistance() + 5) / 10 + " m", 120, 65, 1, 18, 3);
					}
				} else {
					drawProgressBar();
				}
			} else if (GameState.phase == 8 && GameState.aimMode > 3) {
				graphics.setClip(0, 0, 240, 320);
				if (lastLevelCode != 99) {
					drawTimer();
					drawHud(graphics);
				}

				drawProgressBar();
			} else if ((GameState.phase == 7 || GameState.phase == 3 || GameState.phase == 6 || GameState.phase == 5
					|| GameState.phase == 4) && GameState.aimMode > 5) {
				drawTimer();
				drawHud(graphics);
				drawProgressBar();
			}

			graphics.setClip(0, 0, 240, 320);

		}
	}

	// Pulsing grid of black squares drawn while the state is fading.
	private static void drawTransition() {
		if (GameState.fading) {
			graphics.setColor(0, 0, 0);
			int timer = GameState.fadeTimer;
			int zero = 0;
			if (timer > 0) {
				// Square size rises 0,2,..14 over the first half of each 16-frame cycle and falls
				// from 16 back to 2 over the second; 16x21 cells of 16 pixels cover the 240x320
				// screen.
				int size = timer % 16 < 8 ? timer % 16 << 1 : 32 - (timer % 16 << 1);

				for (int col = 0; col < 16; ++col) {
					for (int row = 0; row < 21; ++row) {
						graphics.fillRect((col << 4) + 8 - (size >> 1), (row << 4) + 8 - (size >> 1), size, size);
					}
				}
			}

			// The fade advances even when fadeTimer is zero or below, so the transition always
			// progresses while fading is set.
			GameState.updateFade();
		}
	}

	// Score boxes at the top of the screen; only drawn in mode 4.
	private static void drawHud(Graphics graphics) {
		if (4 != mode) {
			return;
		}

		graphics.setClip(0, 0, 240, 320);
		// Flipping swaps which team's score is on the left; the icons swap with it through flip
		// and 1 - flip.
		int flip = flipped ? 0 : 1;
		int gap = 0;
		int leftCount;
		int rightCount;
		if (flipped) {
			leftCount = GameState.homeTeam.moveCount;
			rightCount = GameState.awayTeam.moveCount;
		} else {
			rightCount = GameState.homeTeam.moveCount;
			leftCount = GameState.awayTeam.moveCount;
		}

		// Two-digit scores get a 13-pixel box instead of 9, and everything to the right shifts by
		// that width.
		int leftWidth = leftCount > 9 ? 13 : 9;
		int rightWidth = rightCount > 9 ? 13 : 9;
		graphics.setColor(16777215);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(36, 10, 13, 11);
		drawSmallCardIcon(graphics, flip, 36 + 2);
		graphics.setColor(16777215);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(36 + 13, 10, leftWidth, 11);
		drawString(graphics, "" + leftCount, 36 + (leftWidth >> 1) + 13, 15, 2, 18, 4);
		graphics.setColor(16777215);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(36 + 13 + leftWidth, 10, 13, 11);
		drawSmallCardIcon(graphics, 1 - flip, 36 + 13 + leftWidth + 2);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.fillRect(36 + 13 + 13 + leftWidth, 10, rightWidth, 11);
		drawString(graphics, "" + rightCount, 36 + 13 + 13 + leftWidth + (rightWidth >> 1), 15, 2, 18, 4);
	}

	public static void refreshTimer() {
		drawTimerText();
	}

	private static void drawTimerText() {
		// The timer buffer is 32x22: the top 11 rows hold the match clock, the bottom 11 the extra
		// line shown only when flagLeft is set.
		timerBuffer.setClip(0, 0, 32, 22);
		timerBuffer.setColor(43, 62, 77);
		timerBuffer.fillRect(0, 0, 32, 11);
		timerBuffer.setColor(0);
		timerBuffer.drawRect(0, 0, 31, 10);
		if (flagLeft) {
			timerBuffer.setColor(291267);
			timerBuffer.fillRect(0, 11, 32, 11);
			timerBuffer.setColor(0);
			timerBuffer.drawRect(0, 11, 31, 10);
			timerText.delete(0, timerText.length());
			// The extra line shows elapsedMinutes - 1, floored at 0, with one leading zero, so 12
			// minutes and 5 seconds reads "011:05".
			timerText.append('0').append(String.valueOf(elapsedMinutes - 1 < 0 ? 0 : elapsedMinutes - 1)).append(':');
			if (elapsedSeconds < 10) {
				timerText.append('0');
			}

			timerText.append(elapsedSeconds);
			drawString(timerBuffer, timerText.toString(), 16, 16, 2, 18, 0);
		}

		timerText.delete(0, timerText.length());
		// The clock stops at 45:00 for level code 1 and 90:00 otherwise, whatever minutes has
		// grown to.
		if (minutes >= (lastLevelCode == 1 ? 45 : 90)) {
			timerText.append(String.valueOf(lastLevelCode == 1 ? 45 : 90)).append(':').append(String.valueOf(0)).append(String.valueOf(0));
		} else {
			if (minutes < 10) {
				timerText.append('0');
			}

			timerText.append(minutes);
			timerText.append(':');
			if (seconds < 10) {
				timerText.append('0');
			}

			timerText.append(seconds);
		}

		drawString(timerBuffer, timerText.toString(), 16, 5, 2, 18, 0);
	}
}
