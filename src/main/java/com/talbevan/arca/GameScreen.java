/*
 * Runs a brick-breaker game on a 240x320 canvas. A background thread in run() advances the paddle,
 * balls, falling bonuses and laser shots about every 50 ms, and paint() draws them over an
 * off-screen buffer that holds the bricks and the top bar. The key handlers only set movement and
 * fire flags or change the state value the loop switches on: 0 is play, 1, 2, 3, 4 and 6 slide a
 * message across the screen, and 5 leaves the loop idle. The level is stored in two [column][row]
 * byte grids, tileGrid and brickHealth, which moveBalls, hitBrick and the laser code change in
 * place while erasing the matching cell on the buffer. Balls, bonuses and lasers are int-array
 * rows that the add and remove helpers replace with resized copies, so every caller must store the
 * returned array.
 */
package com.talbevan.arca;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the canvas itself is the body of the game thread that startGame creates.
 */
public class GameScreen extends Canvas implements Runnable {

	/**
	 * Each row is {bonus type, x, y, fall speed}, built with addBall, so x and y are the ball's
	 * position when it hit the bonus tile.
	 */
	private int[][] fallingBonuses = null;
	/**
	 * Each row is {x, y, dx, dy} in pixels; y is measured from the top of the playfield, and
	 * drawing adds 16 for the top bar.
	 */
	private int[][] balls = null;
	/**
	 * Each row is {x, y, type}: type 1 is a double-gun laser that stops at the first tile it
	 * clears, type 0 is a super-gun shot that clears the cells under x and x+16 and keeps flying.
	 */
	private int[][] lasers = null;
	/**
	 * Refers to the same row object as the glued ball in balls, so == comparisons find it; null
	 * when no ball is held.
	 */
	private int[] stuckBall = null;
	/**
	 * Timestamps in milliseconds; when play resumes, run() moves glueStart, levelStart and
	 * lastHitTime forward by the time since pausedAt, and pausedAt 0 means there is no pause to
	 * account for.
	 */
	private long glueStart, levelStart, lastHitTime, pausedAt;
	/**
	 * Cells are 30x16 pixels. tileGrid 0 is empty and values 3..11 carry the bonus of that type;
	 * brickHealth picks the sprite cell and durability: 0 is never broken by a ball, 1 turns into
	 * 2 on the first hit, and any other value breaks at once.
	 */
	private byte[][] tileGrid = null, brickHealth = null;
	private byte hitTile;
	/**
	 * resizeStep counts 7-pixel resize steps and decides when a resize stops; speedLevel sets the
	 * launch velocity (speedLevel+1, -(speedLevel+2)); frame counts loop passes while a ball is
	 * launched.
	 */
	private int columns = 0, rows = 0, paddleX, paddleY, paddleWidth, paddleHeight, frame = 0, ballSize, resizeStep, speedLevel;
	/**
	 * Power-ups caught as bonuses: sticky, doubleGun and superGun clear each other when caught,
	 * while cannons combines with any of them; canStick is false while a ball is glued.
	 */
	private boolean moveRight, moveLeft, moveUp, moveDown, launched, sticky, fire, canStick, doubleGun, superGun, cannons, batGrows, batShrinks;
	/**
	 * ballOffset is the glued ball's x relative to the paddle; gunTimer counts double-gun volleys;
	 * bricksLeft counts tiles with non-zero health and ends the level at zero; the SheetCols
	 * values are how many cells fit across each sprite sheet.
	 */
	private int ballOffset, gunTimer, bricksLeft, brickSheetCols, bonusSheetCols;
	private Random random = new Random();
	private Image brickImage, ballImage, batImage, bonusImage, glueImage, doubleGunImage, superGunImage, laserImage, barImage, iconImage;
	private Image messageImage;
	public String message = "";
	/**
	 * Offsets subtracted from the centred x, one per frame: the panel enters from the left, stops
	 * where the entry is 0, then leaves to the right.
	 */
	private byte[] msgPositions = new byte[] { 75, 55, 40, 30, 20, 15, 10, 8, 6, 3, 2, 1, 0, -1, -2, -3, -6, -8, -25, -20, -30, -40, -55, -75 };
	private int msgStep, messageX;
	/**
	 * Holds the background, bricks, top bar and lives icon; it is updated cell by cell when a tile
	 * breaks, so paint only copies it instead of redrawing every brick.
	 */
	private Image backBuffer;
	private Graphics backBufferGraphics;
	public SPlayer sound = new SPlayer();

	/**
	 * Draws in layers: the buffer, lives and score, bonuses, lasers, the paddle and its add-ons,
	 * balls, then the message panel when state is not 0. Sprites come from sheets: the clip is set
	 * to the target cell and the whole sheet is drawn shifted, so only the wanted cell shows.
	 */
	public final void paint(Graphics g) {
		// (240 - columns*30)/2 centres the field horizontally; with 8 columns it is 0.
		g.drawImage(backBuffer, (240 - (columns * 30)) / 2, 0, 0);
		drawText(g, "x" + lives, 9 + iconImage.getWidth(), (barImage.getHeight() - 12) / 2);
		drawText(g, "" + score, 160, (barImage.getHeight() - 12) / 2);
		// Animation advances one frame every three loop passes.
		int animCounter = frame / 3;

		// ------------------ BONUSES -------------------------------
		for (int c = 0; c < fallingBonuses.length; c++) {
			// Bonus cells are 20x20; the type minus 3 selects a pair in bonusFrames, and
			// animCounter alternates within it. Cell n sits at column n % bonusSheetCols and row n
			// / bonusSheetCols, so with 10 columns cell 12 is drawn shifted 40 left and 20 up.
			g.setClip(fallingBonuses[c][1], fallingBonuses[c][2] + 16, 20, 20);
			g.drawImage(
					bonusImage,
					fallingBonuses[c][1]
							- ((bonusFrames[fallingBonuses[c][0] - 3][animCounter % bonusFrames[fallingBonuses[c][0] - 3].length])
									% bonusSheetCols * 20),
					fallingBonuses[c][2]
							- ((bonusFrames[fallingBonuses[c][0] - 3][animCounter % bonusFrames[fallingBonuses[c][0] - 3].length])
									/ bonusSheetCols * 20) + 16, 0);
		}
		// ------------------ LASERS ------------------------------
		for (int c = 0; c < lasers.length; c++) {
			// Type 1 shots use the laser image as is; type 0 shots alternate bonus-sheet cells 10
			// and 11.
			if (lasers[c][2] != 0) {
				g.setClip(lasers[c][0], lasers[c][1] + 16, laserImage.getWidth(), laserImage.getHeight());
				g.drawImage(laserImage, lasers[c][0], lasers[c][1] + 16, 0);
			} else {
				g.setClip(lasers[c][0], lasers[c][1] + 16, 20, 20);
				g.drawImage(bonusImage, lasers[c][0]
						- ((10 + animCounter % 2) % bonusSheetCols * 20), lasers[c][1]
						- ((10 + animCounter % 2) / bonusSheetCols * 20) + 16, 0);
			}
		}
		// ------------------- PADDLE ---------------------------------
		g.setClip(paddleX, paddleY + 16, 30, 16);
		// The paddle is stretched from one image: a 30-pixel left cap, (paddleWidth-60)/7 middle
		// slices of 7 pixels and a right cap aligned to the right edge, so a width of 60 has no
		// slices and 74 has two.
		g.drawImage(batImage, paddleX, paddleY + 16, 0);
		for (int c = 0; c < ((paddleWidth - 60) / 7); c++) {
			g.setClip(paddleX + 30 + (c * 7), paddleY + 16, 7, 16);
			// The image is placed 7 pixels left of the clip, so every slice repeats image columns
			// 7..13.
			g.drawImage(batImage, paddleX + 30 + ((c - 1) * 7), paddleY + 16, 0);
		}
		g.setClip(paddleX + paddleWidth - 30, paddleY + 16, 30, 16);
		g.drawImage(batImage, paddleX + paddleWidth - batImage.getWidth(), paddleY + 16, 0);

		// Glue tiles the whole paddle; otherwise two guns sit at a quarter and three quarters of
		// the width, or one super gun at the centre, each bottom-aligned with the paddle.
		if (sticky) {
			for (int i = 0; i < (paddleWidth / glueImage.getWidth()); i++) {
				g.setClip(paddleX + i * glueImage.getWidth(), paddleY + 16, glueImage.getWidth(), glueImage.getHeight());
				g.drawImage(glueImage, paddleX + i * glueImage.getWidth(), paddleY + 16, 0);
			}
		} else if (doubleGun) {
			g.setClip(paddleX + paddleWidth / 4 - doubleGunImage.getWidth() / 2, paddleY + paddleHeight - doubleGunImage.getHeight() + 16,
					doubleGunImage.getWidth(), doubleGunImage.getHeight());
			g.drawImage(doubleGunImage, paddleX + paddleWidth / 4 - doubleGunImage.getWidth() / 2, paddleY + paddleHeight
					- doubleGunImage.getHeight() + 16, 0);
			g.setClip(paddleX + (paddleWidth / 4) * 3 - doubleGunImage.getWidth() / 2, paddleY + paddleHeight - doubleGunImage.getHeight()
					+ 16, doubleGunImage.getWidth(), doubleGunImage.getHeight());
			g.drawImage(doubleGunImage, paddleX + (paddleWidth / 4) * 3 - doubleGunImage.getWidth() / 2, paddleY + paddleHeight
					- doubleGunImage.getHeight() + 16, 0);
		} else if (superGun) {
			g.setClip(paddleX + (paddleWidth - superGunImage.getWidth()) / 2, paddleY + paddleHeight - superGunImage.getHeight() + 16,
					superGunImage.getWidth(), superGunImage.getHeight());
			g.drawImage(superGunImage, paddleX + (paddleWidth - superGunImage.getWidth()) / 2, paddleY + paddleHeight
					- superGunImage.getHeight() + 16, 0);
		}
		// Cannons hang below the paddle from bonus-sheet cells 8 and 9; the right one counts the
		// other way, so the two alternate out of step.
		if (cannons) {
			g.setClip(paddleX + paddleWidth / 4 - 10, paddleY + paddleHeight + 16, 20, 20);
			g.drawImage(bonusImage, paddleX + paddleWidth / 4 - 10
					- ((8 + animCounter % 2) % bonusSheetCols * 20), paddleY + paddleHeight
					- ((8 + animCounter % 2) / bonusSheetCols * 20) + 16, 0);
			g.setClip(paddleX + (paddleWidth / 4) * 3 - 10, paddleY + paddleHeight + 16, 20, 20);
			g.drawImage(bonusImage, paddleX + (paddleWidth / 4) * 3 - 10 - ((9 - animCounter % 2) % bonusSheetCols * 20), paddleY
					+ paddleHeight - ((9 - animCounter % 2) / bonusSheetCols * 20) + 16, 0);
		}
		// -------------------- BALL --------------------------
		for (int c = 0; c < balls.length; c++) {
			g.setClip(balls[c][0], balls[c][1] + 16, ballSize, ballSize);
			// A glued ball keeps the first column of the ball strip; free balls cycle through four
			// ballSize-wide frames.
			if (stuckBall == balls[c])
				g.drawImage(ballImage, balls[c][0], balls[c][1] + 16, 0);
			else
				g.drawImage(ballImage, balls[c][0] - (ballSize * (animCounter % 4)), balls[c][1] + 16, 0);
		}
		// -------------- MESSAGE ---------------------------
		if (state != 0) {
			// The panel is centred vertically on the 320-pixel screen, and the text is centred on
			// it at 16 pixels per character, the width drawText uses.
			g.setClip(messageX, (320 - messageImage.getHeight()) / 2, messageImage.getWidth(), messageImage.getHeight());
			g.drawImage(messageImage, messageX, (320 - messageImage.getHeight()) / 2, 0);

			drawText(g, message, messageX + (messageImage.getWidth() - message.length() * 16) / 2, 154);
		}
	}

	/**
	 * Game loop for the thread started in startGame; each pass handles one state, repaints, then
	 * sleeps out the rest of a 50 ms frame.
	 */
	public final void run() {
		while (true) {
			frameStart = System.currentTimeMillis();
			if (state == 0) {
				// After a message or pause, timers move forward by the stopped time, so glue, the
				// launch delay and the idle timeout don't expire while play is stopped. Glue taken
				// at 1000, paused at 4000, resumed at 9000: glueStart becomes 6000, keeping the
				// 3000 ms already used.
				if (pausedAt != 0) {
					glueStart = System.currentTimeMillis() - (pausedAt - glueStart);
					levelStart = System.currentTimeMillis() - (pausedAt - levelStart);
					lastHitTime = System.currentTimeMillis() - (pausedAt - lastHitTime);
					pausedAt = 0;
				}
				// Moves 6 pixels right only if the paddle stays inside the field and the column
				// just past its right edge has no tile at its top or bottom row.
				if (moveRight
						&& paddleX + paddleWidth + 6 < (columns * 30) + ((240 - (columns * 30)) / 2)
						&& tileGrid[(paddleX + paddleWidth - (240 - (columns * 30)) / 2) / 30][(paddleY + paddleHeight - 1) / 16] == 0
						&& tileGrid[(paddleX + paddleWidth - (240 - (columns * 30)) / 2) / 30][(paddleY) / 16] == 0) {
					paddleX += 6;
				}
				if (moveLeft
						&& paddleX - 6 > (240 - (columns * 30)) / 2
						&& tileGrid[(paddleX - 6 - (240 - (columns * 30)) / 2) / 30][(paddleY + paddleHeight - 1) / 16] == 0
						&& tileGrid[(paddleX - 6 - (240 - (columns * 30)) / 2) / 30][(paddleY) / 16] == 0) {
					paddleX -= 6;
				}
				// Vertical moves of 4 pixels need the cannons bonus (see keyPressed) and test the
				// left edge, right edge and centre of the paddle in the row being entered; moving
				// down also keeps 4 pixels below the paddle inside the field.
				if (moveUp && paddleY - 4 >= 0
						&& tileGrid[(paddleX - (240 - (columns * 30)) / 2) / 30][(paddleY - 4) / 16] == 0
						&& tileGrid[(paddleX + paddleWidth - 1 - (240 - (columns * 30)) / 2) / 30][(paddleY - 4) / 16] == 0
						&& tileGrid[(paddleX + paddleWidth / 2 - (240 - (columns * 30)) / 2) / 30][(paddleY - 4) / 16] == 0) {
					paddleY -= 4;
				}
				if (moveDown
						&& paddleY + paddleHeight + 4 + 4 <= (rows * 16)
						&& tileGrid[(paddleX - (240 - (columns * 30)) / 2) / 30][(paddleY + paddleHeight + 4) / 16] == 0
						&& tileGrid[(paddleX + paddleWidth - 1 - (240 - (columns * 30)) / 2) / 30][(paddleY + paddleHeight + 4) / 16] == 0
						&& tileGrid[(paddleX + paddleWidth / 2 - (240 - (columns * 30)) / 2) / 30][(paddleY + paddleHeight + 4) / 16] == 0) {
					paddleY += 4;
				}
				// With fire held, a double gun fires a pair of type 1 shots per frame for five
				// frames and then switches off; a super gun fires one type 0 shot and is used up.
				if (fire) {
					if (doubleGun) {
						if (gunTimer <= 5) {
							lasers = addLaser((paddleX + (paddleWidth / 4)), paddleY, 1);
							lasers = addLaser((paddleX + (paddleWidth / 4) * 3), paddleY, 1);
							gunTimer++;
						}
						if (gunTimer == 5) {
							doubleGun = false;
							gunTimer = 0;
						}
					} else if (superGun) {
						lasers = addLaser(paddleX + ((paddleWidth - 20) / 2), paddleY, 0);
						superGun = false;
					}
				}
				// Before launch, resetLevel keeps the ball on the paddle and counts down to the
				// automatic launch.
				if (!launched) {
					resetLevel();
				} else {
					moveBalls();
				}
				// Resizes run every other frame in 7-pixel steps. Growth overshoots to at least
				// 97, then shrinks until resizeStep is back to 1: from width 60 and step 0 the
				// widths run 67..102, then 95 down to 67, a net gain of one step. Shrinking
				// mirrors this, bottoming at 53 and growing back until the step is -1.
				if (batGrows) {
					if (frame % 2 == 0) {
						if (paddleWidth >= 97) {
							batGrows = false;
							batShrinks = true;
						} else if (resizeStep == -1) {
							batGrows = false;
						} else {
							paddleWidth += 7;
							// While growing, the paddle extends to the left; the field edges only
							// clamp it, but a blocking tile snaps it against that tile and turns
							// the resize into a shrink.
							if (paddleX - 3 < 0) {
								paddleX = 0;
							} else if (tileGrid[(paddleX - 3) / 30][(paddleY) / 16] == 0) {
								if (paddleX + paddleWidth >= ((columns * 30))) {
									paddleX = ((columns * 30)) - paddleWidth;
								} else if (tileGrid[(paddleX - (240 - (columns * 30)) / 2 + paddleWidth) / 30][(paddleY) / 16] == 0) {
									paddleX -= 7;
								} else {
									paddleX = ((paddleX + paddleWidth) / 30) * 30 - paddleWidth;
									batGrows = false;
									batShrinks = true;
								}
							} else {
								paddleX = (((paddleX - 3) / 30) + 1) * 30;
								batGrows = false;
								batShrinks = true;
							}
							resizeStep++;
						}
					}
				} else if (batShrinks) {
					if (frame % 2 == 0) {
						if (paddleWidth <= 53) {
							batGrows = true;
							batShrinks = false;
						} else if (resizeStep == 1) {
							batShrinks = false;
						} else {
							paddleWidth -= 7;
							// Moving 3 pixels right for every 7 removed keeps the shrink roughly
							// centred.
							paddleX += 3;
							resizeStep--;
						}
					}
				}
				// A bonus is dropped once its next step would reach the bottom; it is caught when
				// its bottom edge (y+20) is within the paddle's height and its centre x is within
				// the paddle.
				for (int c = 0; c < fallingBonuses.length; c++) {
					if (fallingBonuses[c][2] + fallingBonuses[c][3] >= (rows * 16)) {
						fallingBonuses = removeRow(c, fallingBonuses);
					} else if (fallingBonuses[c][2] + 20 >= paddleY && fallingBonuses[c][2] + 20 < paddleY + paddleHeight
							&& fallingBonuses[c][1] + 10 >= paddleX && fallingBonuses[c][1] + 10 <= paddleX + paddleWidth) {
						// Grow is refused above 90 or during a shrink; starting the step at 1 for
						// width 90 makes the overshoot settle back at 90.
						if (fallingBonuses[c][0] == 3 && paddleWidth <= 90 && !batShrinks) {
							if (paddleWidth == 90)
								resizeStep = 1;
							else
								resizeStep = 0;
							batGrows = true;
						}
						// New balls start above the paddle centre with dy -2 and dx from
						// randomNonZero(2), one of -2, -1, 1 or 2; at most five balls exist at
						// once.
						if (fallingBonuses[c][0] == 4 && balls.length < 5) {
							balls = addBall(paddleX + (paddleWidth - ballSize) / 2, paddleY - ballSize, randomNonZero(2), -2, balls);
						}
						if (fallingBonuses[c][0] == 5) {
							sticky = true;
							superGun = false;
							doubleGun = false;
							glueStart = System.currentTimeMillis();
						}
						if (fallingBonuses[c][0] == 6) {
							superGun = false;
							sticky = false;
							gunTimer = 0;
							doubleGun = true;
						}
						if (fallingBonuses[c][0] == 7) {
							sticky = false;
							doubleGun = false;
							superGun = true;
						}
						// Shrink mirrors grow: it is refused below 60 or during growth, and a
						// start step of -1 at width 60 makes the paddle dip and return to 60.
						if (fallingBonuses[c][0] == 8 && paddleWidth >= 60 && !batGrows) {
							if (paddleWidth == 60)
								resizeStep = -1;
							else
								resizeStep = 0;
							batShrinks = true;
						}
						if (fallingBonuses[c][0] == 9) {
							loseLife();
						}
						// Cannons lift the paddle 4 pixels; their sprites are drawn just under it,
						// and the paddle can then also move up and down.
						if (fallingBonuses[c][0] == 10 && !cannons) { // cannons
							cannons = true;
							paddleY -= 4;
						}
						if (fallingBonuses[c][0] == 11) {
							lives++;
						}
						fallingBonuses = removeRow(c, fallingBonuses);
					} else {
						fallingBonuses[c][2] += fallingBonuses[c][3];
					}
				}
				// Shots rise 3 pixels per frame and are dropped near the top; a removal breaks out
				// of the loop, so later shots wait until the next frame.
				for (int c = 0; c < lasers.length; c++) {
					if (lasers[c][1] - 3 < 0) {
						lasers = removeLaser(c);
						break;
					}
					// A laser clears any tile it reaches, including tiles a ball cannot break, but
					// only tiles with non-zero health count against bricksLeft; the cell is
					// painted over with the background colour on the buffer.
					if (tileGrid[(lasers[c][0]) / 30][(lasers[c][1]) / 16] != 0) {
						tileGrid[(lasers[c][0]) / 30][(lasers[c][1]) / 16] = 0;
						if (brickHealth[(lasers[c][0]) / 30][(lasers[c][1]) / 16] != 0)
							bricksLeft--;
						backBufferGraphics.setColor(0x1133);
						backBufferGraphics.setClip((lasers[c][0]) / 30 * 30, (lasers[c][1]) / 16 * 16 + 16, 30, 16);
						backBufferGraphics.fillRect((lasers[c][0]) / 30 * 30, (lasers[c][1]) / 16 * 16 + 16, 30, 16);
						if (lasers[c][2] != 0) {
							lasers = removeLaser(c);
							break;
						}
					}
					// Type 0 shots are wider, so the cell under x+16 is cleared too.
					if (lasers[c][2] == 0) {
						if (tileGrid[(lasers[c][0] + 16) / 30][(lasers[c][1]) / 16] != 0) {
							tileGrid[(lasers[c][0] + 16) / 30][(lasers[c][1]) / 16] = 0;
							if (brickHealth[(lasers[c][0] + 16) / 30][(lasers[c][1]) / 16] != 0)
								bricksLeft--;
							backBufferGraphics.setColor(0x1133);
							backBufferGraphics.setClip((lasers[c][0] + 16) / 30 * 30, (lasers[c][1]) / 16 * 16 + 16, 30, 16);
							backBufferGraphics.fillRect((lasers[c][0] + 16) / 30 * 30, (lasers[c][1]) / 16 * 16 + 16, 31, 17);
						}
					}
					lasers[c][1] -= 3;
				}
				// Glue lasts 10 seconds from the catch, extended by any pauses through the shift
				// above.
				if (sticky && System.currentTimeMillis() >= glueStart + 10000) {
					sticky = false;
					glueStart = 0;
				}
				// The level also ends after 75 seconds without a ball breaking or cracking a tile,
				// and progress is saved with the next level number.
				if (bricksLeft == 0 || System.currentTimeMillis() - lastHitTime >= 75000) {
					state = 6; // level done
					level++;
					sound.playTrack(0);
					MenuScreen.saveProgress(level, lives, score);
				}
				repaint();
				this.serviceRepaints();
			} else if (state != 5) {
				// level is 0-based, so the first level shows as "level 1".
				if (state == 1)
					message = "level " + (level + 1);
				else if (state == 3)
					message = "game over";
				else if (state == 6)
					message = "level done";
				if (state == 2 || state == 4)
					message = "pause";

				// msgStep 0 marks the start of a message, so pausedAt records when play stopped.
				if (msgStep == 0) {
					pausedAt = System.currentTimeMillis();
				}
				if (msgStep < msgPositions.length) {
					messageX = (240 - messageImage.getWidth()) / 2 - msgPositions[msgStep];
					// At the centre the panel holds for half a second. A pause request (2) becomes
					// 5 here, freezing the slide halfway; pressing pause again sets 4, which
					// finishes the slide and then resumes play.
					if (messageX == (240 - messageImage.getWidth()) / 2) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						if (state == 2)
							state = 5;
					}
					// next step
					msgStep++;
				} else {
					// Slide finished: level start and resume go to play, level done loads the next
					// level (which sets state 1 and shows its banner), and game over hands control
					// to the menu.
					msgStep = 0;
					if (state == 1 || state == 4)
						state = 0;
					else if (state == 6) {
						levelStart = 0;
						launched = false;
						resetLevel();
						loadLevel();
					} else if (state == 3) {
						state = 5;
						lives = 0;
						GameMidlet.menuScreen.showResult(true);
					}
				}
				repaint();
				this.serviceRepaints();
			}
			if (launched)
				frame++;
			// frameStart now holds how long this pass took; a 20 ms pass sleeps 30 ms and a pass
			// over 50 ms doesn't sleep, so there are at most 20 passes a second.
			try {
				frameStart = System.currentTimeMillis() - frameStart;
				if (frameStart < 50)
					Thread.sleep(50 - frameStart);
			} catch (InterruptedException e) {
				System.out.println("GS run: " + e);
			}
		}
	}

	/**
	 * Runs on the event thread and only sets flags and state for the loop to act on; branches are
	 * tested in order, so the first match wins.
	 */
	protected final void keyPressed(int keyCode) {
		if (keyCode == -7) { // soft key: back to the menu
			state = 5;
			pausedAt = System.currentTimeMillis();
			GameMidlet.menuScreen.showMenu(true);
		} else if (keyCode == -6) { // soft key: pause
			// From play this asks the loop to slide in the pause banner (2); from idle it asks for
			// a resume (4).
			if (state == 0) {
				state = 2;
			} else if (state == 5)
				state = 4;
		} else if (getGameAction(keyCode) == RIGHT) {
			moveRight = true;
		} else if (getGameAction(keyCode) == LEFT) {
			moveLeft = true;
		} else if (cannons && getGameAction(keyCode) == UP) {
			moveUp = true;
		} else if (cannons && getGameAction(keyCode) == DOWN) {
			moveDown = true;
		} else if (cannons && keyCode == Canvas.KEY_NUM1) {
			moveLeft = moveUp = true;
		} else if (cannons && keyCode == Canvas.KEY_NUM3) {
			moveRight = moveUp = true;
		} else if (cannons && keyCode == Canvas.KEY_NUM7) {
			moveLeft = moveDown = true;
		} else if (cannons && keyCode == Canvas.KEY_NUM9) {
			moveRight = moveDown = true;
		} else if ((getGameAction(keyCode) == FIRE || keyCode == Canvas.KEY_NUM5) && state == 0) {
			fire = true;
			launched = true;
		}
	}

	/**
	 * Release clears flags whether or not cannons are active; a diagonal key clears both of its
	 * directions.
	 */
	protected final void keyReleased(int keyCode) {
		if (getGameAction(keyCode) == RIGHT) {
			moveRight = false;
		} else if (getGameAction(keyCode) == LEFT) {
			moveLeft = false;
		} else if (getGameAction(keyCode) == UP) {
			moveUp = false;
		} else if (getGameAction(keyCode) == DOWN) {
			moveDown = false;
		} else if (keyCode == Canvas.KEY_NUM1) {
			moveLeft = moveUp = false;
		} else if (keyCode == Canvas.KEY_NUM3) {
			moveRight = moveUp = false;
		} else if (keyCode == Canvas.KEY_NUM7) {
			moveLeft = moveDown = false;
		} else if (keyCode == Canvas.KEY_NUM9) {
			moveRight = moveDown = false;
		} else if (getGameAction(keyCode) == FIRE) {
			fire = false;
		}
	}

	private long frameStart = 0;

	// --------------------- RESET --------------------------------
	protected final void resetLevel() {
		// levelStart 0 means a fresh start after a new level or a lost life: paddle, power-ups and
		// lists are reset and one ball is placed on the paddle. Otherwise the ball is rebuilt
		// above the paddle centre each frame until fire launches it or 7 seconds pass, and
		// lastHitTime is refreshed so the idle timeout can't run out before launch.
		if (levelStart == 0) {
			paddleWidth = 60;
			paddleHeight = 16;
			ballSize = 16;
			resizeStep = 0;
			pausedAt = 0;
			speedLevel = 3;
			// The paddle starts centred on the bottom row of the field; with 8 columns and 19 rows
			// that is (90, 288).
			paddleX = (((columns * 30)) - paddleWidth) / 2;
			paddleY = rows * 16 - paddleHeight;
			batGrows = false;
			batShrinks = false;
			moveRight = false;
			moveLeft = false;
			fire = false;
			moveDown = false;
			moveUp = false;
			cannons = false;
			sticky = false;
			superGun = false;
			doubleGun = false;
			canStick = true;
			fallingBonuses = new int[0][0];
			lasers = new int[0][0];
			balls = new int[0][0];
			// With speedLevel 3 the launch velocity is (4, -5), up and to the right.
			balls = addBall(paddleX + (paddleWidth - ballSize) / 2, paddleY - ballSize, speedLevel + 1, -(speedLevel + 2), balls);
			levelStart = System.currentTimeMillis();
			lastHitTime = System.currentTimeMillis();
			System.gc();
		} else if (System.currentTimeMillis() >= levelStart + 7000) {
			// Automatic launch after 7 seconds on the paddle.
			levelStart = 0;
			launched = true;
			balls = new int[0][0];
			balls = addBall(paddleX + (paddleWidth - ballSize) / 2, paddleY - ballSize, speedLevel + 1, -(speedLevel + 2), balls);
			lastHitTime = System.currentTimeMillis();
		} else {
			balls = new int[0][0];
			balls = addBall(paddleX + (paddleWidth - ballSize) / 2, paddleY - ballSize, speedLevel + 1, -(speedLevel + 2), balls);
			lastHitTime = System.currentTimeMillis();
		}
	}

	// ---------------------- LOAD LEVEL --------------------
	protected final void loadLevel() {
		// Sets the level-start banner and rebuilds both grids, bricksLeft and the whole back
		// buffer; levels 0..17 come from resources, later ones are generated.
		state = 1; // 1 - level starts
		bricksLeft = 0;
		msgStep = 0;
		// brickHealth is filled for rows 0..rows/2+1 with values -3..18, mirrored left to right; a
		// negative value leaves the cell empty and 0 gives a type 1 tile that balls can't break.
		if (level > 17) {
			tileGrid = new byte[columns][rows];
			brickHealth = new byte[columns][rows];
			// The seed mixes the level with the runtime's total memory, so layouts differ between
			// runs.
			Random r = new Random(level ^ Runtime.getRuntime().totalMemory());
			int type11Count = 0, type9Count = 0;
			for (int c = 0; c <= columns / 2; c++) {
				for (int j = 0; j <= (rows / 2 + 1); j++) {
					brickHealth[c][j] = brickHealth[columns - c - 1][j] = (byte) (randomInt(22, r) - 3);
				}
			}
			for (int c = 0; c < columns; c++) {
				for (int d = 0; d <= (rows / 2 + 1); d++) {
					if (brickHealth[c][d] == 0) {
						tileGrid[c][d] = 1;
					} else if (brickHealth[c][d] < 0) {
						tileGrid[c][d] = 0;
					} else {
						// Other cells get a type 1..13, and 12 or 13 become plain type 2. At most
						// 3 extra-life tiles (11) and 6 lose-life tiles (9) are kept; the rest are
						// re-rolled from 1..10, avoiding the capped type.
						while (tileGrid[c][d] == 0)
							tileGrid[c][d] = (byte) this.randomInt(14, r);
					}
					if (tileGrid[c][d] > 11)
						tileGrid[c][d] = 2;
					else if (tileGrid[c][d] == 11) {
						if (type11Count >= 3) {
							while (tileGrid[c][d] == 11 || tileGrid[c][d] == 0)
								tileGrid[c][d] = (byte) this.randomInt(12, r);
						} else
							type11Count++;
					} else if (tileGrid[c][d] == 9) {
						if (type9Count >= 6) {
							while (tileGrid[c][d] == 9 || tileGrid[c][d] == 0 || tileGrid[c][d] == 11)
								tileGrid[c][d] = (byte) this.randomInt(12, r);
						} else
							type9Count++;
					}
					if (tileGrid[c][d] != 0 && brickHealth[c][d] != 0)
						bricksLeft++;
				}
			}
			// Rows from rows/2+2 down are left empty, which is 11..18 with 19 rows.
			for (int c = 0; c < columns; c++) {
				for (int j = rows / 2 + 2; j < rows; j++) {
					tileGrid[c][j] = 0;
				}
			}
		} else {
			InputStream is = null;
			try {
				tileGrid = new byte[columns][rows];
				brickHealth = new byte[columns][rows];
				is = getClass().getResourceAsStream("/l/l" + (level + 1));
				for (int c = 0; c < columns; c++) {
					is.read(tileGrid[c]);
				}
				for (int c = 0; c < columns; c++) {
					is.read(brickHealth[c]);
				}
				// The first level also gets 15 random bonus tiles (types 3..11) on cells with
				// positive health; the loop keeps drawing random cells until 15 are placed.
				if (level == 0) {
					Random r = new Random(level ^ Runtime.getRuntime().totalMemory());
					int col = 0, row = 0;
					for (int k = 15; k > 0;) {
						col = randomInt(columns, r);
						row = randomInt(rows, r);
						if (brickHealth[col][row] > 0) {
							tileGrid[col][row] = (byte) (randomInt(9, r) + 3);
							k--;
						}
					}

				}
				// Only tiles with non-zero health count toward finishing the level.
				for (int c = 0; c < columns; c++) {
					for (int j = 0; j < brickHealth[c].length; j++) {
						if (tileGrid[c][j] != 0 && brickHealth[c][j] != 0)
							bricksLeft++;
					}
				}
			} catch (Exception e) {
				System.out.println(" loadLevel: " + e);
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (Exception e) {
				}
			}
		}
		// The buffer is repainted from scratch: background, bricks, then the bar and icon.
		backBufferGraphics.setColor(0x1133);
		backBufferGraphics.setClip(0, 0, (columns * 30), rows * 16 + 16);
		backBufferGraphics.fillRect(0, 0, (columns * 30), rows * 16 + 16);
		for (int c = 0; c < columns; c++) {
			for (int j = 0; j < rows; j++) {
				if (tileGrid[c][j] != 0) {
					backBufferGraphics.setClip(c * 30, j * 16 + 16, 30, 16);
					// The sprite cell comes from brickHealth: column health % brickSheetCols and
					// row health / brickSheetCols, so 7 on a 4-column sheet is column 3, row 1.
					backBufferGraphics.drawImage(brickImage, (c - (brickHealth[c][j] % brickSheetCols)) * 30, (j - (brickHealth[c][j] / brickSheetCols)) * 16 + 16, 0);
				}
			}
		}

		// The bar is stretched like the paddle: a left cap of width-3 pixels, middle slices of
		// width-6 pixels that each show image columns 3..width-4, and a right cap aligned to the
		// right edge.
		backBufferGraphics.setClip(0, 0, barImage.getWidth() - 3, barImage.getHeight());
		backBufferGraphics.drawImage(barImage, 0, 0, 0);

		for (int c = 0; c <= (columns * 30 - 2 * (barImage.getWidth() - 3)) / (barImage.getWidth() - 6); c++) {
			backBufferGraphics.setClip(barImage.getWidth() - 3 + c * (barImage.getWidth() - 6), 0, barImage.getWidth() - 6, barImage.getHeight());
			backBufferGraphics.drawImage(barImage, (c + 1) * (barImage.getWidth() - 6), 0, 0);
		}

		backBufferGraphics.setClip((columns * 30) - (barImage.getWidth() - 3), 0, barImage.getWidth() - 3, barImage.getHeight());
		backBufferGraphics.drawImage(barImage, (columns * 30) - barImage.getWidth(), 0, 0);
		backBufferGraphics.setClip(3, (barImage.getHeight() - iconImage.getHeight()) / 2, iconImage.getWidth(), iconImage.getHeight());
		backBufferGraphics.drawImage(iconImage, 3, (barImage.getHeight() - iconImage.getHeight()) / 2, 0);
	}

	// --------------------- HIT BRICK -----------------------
	// returns the tile type that was hit, 0 if none
	protected final byte hitBrick(int ball, int corner) {
		// Tests one probe point a quarter of the ball in from the chosen corner: bit 0 of corner
		// picks the right side, bit 1 the lower side. With ballSize 16 at (50, 100), corner 3
		// probes (62, 112), and dy -5 checks cell (2, 6).
		int probeX = 0, probeY = 0;
		byte gift = 0;
		int ballX = balls[ball][0] - ((240 - (columns * 30)) / 2);
		int ballY = balls[ball][1];
		if (corner % 2 == 1)
			probeX = ballX + 3 * ballSize / 4;
		else
			probeX = ballX + ballSize / 4;
		if (corner / 2 == 1)
			probeY = ballY + 3 * ballSize / 4;
		else
			probeY = ballY + ballSize / 4;
		// The cell one dy ahead is checked first and flips dy; only if it is empty is the cell one
		// dx ahead checked, flipping dx. The tile type is returned for any tile the ball bounces
		// off, whether it breaks, cracks or stays.
		if (tileGrid[probeX / 30][(probeY + balls[ball][3]) / 16] != 0) { // vertical hit
			byte health = brickHealth[probeX / 30][(probeY + balls[ball][3]) / 16];
			gift = tileGrid[probeX / 30][(probeY + balls[ball][3]) / 16];
			// Health 0 only bounces the ball; 1 cracks to 2 and redraws the new cell; any other
			// value removes the tile and erases its cell.
			if (health != 1 && health != 0) {
				tileGrid[probeX / 30][(probeY + balls[ball][3]) / 16] = 0;
				bricksLeft--;
				lastHitTime = System.currentTimeMillis();
				backBufferGraphics.setColor(0x1133);
				backBufferGraphics.setClip(probeX / 30 * 30, (probeY + balls[ball][3]) / 16 * 16 + 16, 30, 16);
				backBufferGraphics.fillRect(probeX / 30 * 30, (probeY + balls[ball][3]) / 16 * 16 + 16, 30, 16);
			} else if (health == 1) {
				brickHealth[probeX / 30][(probeY + balls[ball][3]) / 16] = 2;
				lastHitTime = System.currentTimeMillis();
				backBufferGraphics.setColor(0x1133);
				backBufferGraphics.setClip(probeX / 30 * 30, (probeY + balls[ball][3]) / 16 * 16 + 16, 30, 16);
				backBufferGraphics.fillRect(probeX / 30 * 30, (probeY + balls[ball][3]) / 16 * 16 + 16, 30, 16);
				backBufferGraphics.drawImage(brickImage, ((probeX / 30) - (brickHealth[probeX / 30][(probeY + balls[ball][3]) / 16] % 4)) * 30, ((probeY + balls[ball][3])/16 - (brickHealth[probeX / 30][(probeY + balls[ball][3]) / 16]) / 4) * 16 + 16, 0);
			}
			balls[ball][3] = -(balls[ball][3]);
		} else if (tileGrid[(probeX + balls[ball][2]) / 30][probeY / 16] != 0) { // horizontal hit
			byte health = brickHealth[(probeX + balls[ball][2]) / 30][probeY / 16];
			gift = tileGrid[(probeX + balls[ball][2]) / 30][probeY / 16];
			if (health != 1 && health != 0) {
				tileGrid[(probeX + balls[ball][2]) / 30][probeY / 16] = 0;
				bricksLeft--;
				lastHitTime = System.currentTimeMillis();
				backBufferGraphics.setColor(0x1133);
				backBufferGraphics.setClip((probeX + balls[ball][2]) / 30 * 30, probeY / 16 * 16 + 16, 30, 16);
				backBufferGraphics.fillRect((probeX + balls[ball][2]) / 30 * 30, probeY / 16 * 16 + 16, 30, 16);
			} else if (health == 1) {
				brickHealth[(probeX + balls[ball][2]) / 30][probeY / 16] = 2;
				lastHitTime = System.currentTimeMillis();
				backBufferGraphics.setColor(0x1133);
				backBufferGraphics.setClip((probeX + balls[ball][2]) / 30 * 30, probeY / 16 * 16 + 16, 30, 16);
				backBufferGraphics.fillRect((probeX + balls[ball][2]) / 30 * 30, probeY / 16 * 16 + 16, 30, 16);
				backBufferGraphics.drawImage(brickImage, ((probeX + balls[ball][2])/30 - (brickHealth[(probeX + balls[ball][2]) / 30][probeY / 16] % 4)) * 30, (probeY/16 - (brickHealth[(probeX + balls[ball][2]) / 30][probeY / 16]) / 4) * 16 + 16, 0);
			}
			balls[ball][2] = -(balls[ball][2]);
		}

		return gift;
	}

	// ----------------- ADD BALL ----------------------------
	protected final int[][] addBall(int x, int y, int dx, int dy, int[][] table) {
		// Appends a 4-int row to a copy of table; the existing row objects are shared, so
		// references such as stuckBall stay valid. Also used for bonus rows, with the type in the
		// x slot.
		int[][] copy = new int[table.length + 1][4];
		for (int c = 0; c < table.length; c++) {
			copy[c] = table[c];
		}
		copy[table.length][0] = x;
		copy[table.length][1] = y;
		copy[table.length][2] = dx;
		copy[table.length][3] = dy;
		return copy;
	}

	// ---------------------- REMOVE ROW -------------------
	protected final int[][] removeRow(int row, int[][] table) {
		// Requires a non-empty array and 0 <= row < length.
		int[][] copy = new int[table.length - 1][4];
		// Rows before the index keep their slot and later ones move down by one; the removed row
		// object is dropped.
		for (int c = 0; c < row; c++) {
			copy[c] = table[c];
		}
		for (int c = row; c < copy.length; c++) {
			copy[c] = table[c + 1];
		}
		return copy;
	}

	// --------------------- MOVE BALLS --------------------
	protected final void moveBalls() {
		// Each ball tests its next position (x+dx, y+dy) against the side walls, floor, ceiling,
		// paddle and bricks in that order, takes the first that applies, then moves by its
		// velocity.
		for (int c = 0; c < balls.length; c++) { // all the balls
			if (!(balls[c][0] + balls[c][2] <= 0 || balls[c][0] + balls[c][2] >= columns * 30 - ballSize)) { // ball stays between the side walls
				if (balls[c][1] + balls[c][3] + ballSize > (rows * 16)) {
					// Losing the last ball costs a life and vibrates when
					// MenuScreen.soundSettings[1] is set; an extra ball is removed instead, and
					// the loop stops for this frame.
					if (balls.length <= 1) {
						if (MenuScreen.soundSettings[1])
							GameMidlet.display.vibrate(300);
						loseLife();
					} else {
						balls = removeRow(c, balls);
						break;
					}
				} else if (balls[c][1] + balls[c][3] <= 0) { // ball on the ceil
					balls[c][3] = -(balls[c][3]);
				} else if (balls[c][1] + balls[c][3] + ballSize > paddleY
						&& balls[c][1] + balls[c][3] <= paddleY
						&& balls[c][0] + balls[c][2] + ballSize / 2 > paddleX && balls[c][0] + balls[c][2] + ballSize / 2 < paddleX + paddleWidth) {
					// While glue lasts and fire is up, the ball is held at its offset from the
					// paddle. canStick lets only one ball be held at a time.
					if (sticky && !fire && (canStick || stuckBall == balls[c])) {
						// The first hold records the offset, so the ball then rides along with the
						// paddle at that spot.
						if (stuckBall == null)
							ballOffset = balls[c][0] - paddleX;
						balls[c][1] = paddleY - ballSize;
						balls[c][0] = paddleX + ballOffset;
						stuckBall = balls[c];
						canStick = false;
					} else {
						if (stuckBall == balls[c]) {
							stuckBall = null;
							canStick = true;
						}
						// Speed comes from the ball's own |dx|: above 2 is level 4, otherwise 3;
						// moving the paddle along with the ball raises it to 4, moving against it
						// lowers it to 3.
						if (Math.abs(balls[c][2]) > 2)
							speedLevel = 4;
						else
							speedLevel = 3;
						if (balls[c][2] > 0) {
							if (moveRight && speedLevel == 3)
								speedLevel++;

							if (moveLeft && speedLevel == 4)
								speedLevel--;

							// Zones are chosen by the ball centre: the outer 15 pixels on the side
							// the ball comes from send it straight back, then a steep zone up to
							// 15 pixels past the middle, a 45-degree zone, and a flatter last 15
							// pixels. Moving right with speedLevel 3 these give (4, -5), (5, -5)
							// and (5, -4).
							if (balls[c][0] + balls[c][2] + ballSize / 2 < paddleX + 15) {
								balls[c][2] = -(balls[c][2]);
								balls[c][3] = -(balls[c][3]);
							} else {
								if (balls[c][0] + balls[c][2] + ballSize / 2 < paddleX + 15 + paddleWidth / 2) {
									balls[c][2] = speedLevel + 1;
									balls[c][3] = -(speedLevel + 2);
								} else if (balls[c][0] + balls[c][2] + ballSize / 2 < paddleX + paddleWidth - 15) {
									balls[c][2] = speedLevel + 2;
									balls[c][3] = -(speedLevel + 2);
								} else {
									balls[c][2] = speedLevel + 2;
									balls[c][3] = -(speedLevel + 1);
								}
							}
						} else {
							if (moveLeft && speedLevel == 3)
								speedLevel++;

							if (moveRight && speedLevel == 4)
								speedLevel--;

							// Mirror image for a ball moving left: with speedLevel 3 the left 15
							// pixels give (-5, -4), then (-5, -5) and (-4, -5), and the right 15
							// pixels send it straight back.
							if (balls[c][0] + balls[c][2] + ballSize / 2 < paddleX + 15) {
								balls[c][2] = -(speedLevel + 2);
								balls[c][3] = -(speedLevel + 1);
							} else {
								if (balls[c][0] + balls[c][2] + ballSize / 2 < paddleX + 15 + paddleWidth / 2) {
									balls[c][2] = -(speedLevel + 2);
									balls[c][3] = -(speedLevel + 2);
								} else if (balls[c][0] + balls[c][2] + ballSize / 2 < paddleX + paddleWidth - 15) {
									balls[c][2] = -(speedLevel + 1);
									balls[c][3] = -(speedLevel + 2);
								} else {
									balls[c][2] = -(balls[c][2]);
									balls[c][3] = -(balls[c][3]);
								}
							}
						}
					}
				} else {
					// a marks the trailing corner, opposite the direction of travel (bit 0 for
					// moving left, bit 1 for moving up); the other three corners are probed in
					// turn, so one step can flip both dx and dy.
					byte a = 0;
					if (balls[c][2] < 0)
						a++;
					if (balls[c][3] < 0)
						a += 2;
					for (byte b = 0; b < 4; b++) {
						if (b != a && (hitTile = hitBrick(c, b)) != 0) {
							if (hitTile >= 3 && hitTile <= 11) {
								// A bonus tile spawns a falling bonus at the ball's position with
								// speed 1..3 and scores 15; type 2 scores 25.
								fallingBonuses = addBall(hitTile, balls[c][0], balls[c][1], randomInt(3, random) + 1, fallingBonuses);
								score += 15;
							} else if (hitTile == 2) {
								score += 25;
							}
						}
					}
				}
			} else {
				balls[c][2] = -(balls[c][2]);
			}
			// The ball moves even on the frame a life is lost; launched is then false, so the next
			// frame resets.
			balls[c][0] += balls[c][2];
			balls[c][1] += balls[c][3];
		}
	}

	// ------------------------ ADD LASER --------------------
	protected final int[][] addLaser(int x, int y, int type) {
		// Works on the lasers field rather than a parameter; the caller must assign the result
		// back, as the fire code does twice in a row for a pair.
		int[][] copy = new int[lasers.length + 1][3];
		for (int c = 0; c < lasers.length; c++) {
			copy[c] = lasers[c];
		}
		copy[lasers.length][0] = x;
		copy[lasers.length][1] = y;
		copy[lasers.length][2] = type;
		return copy;
	}

	// --------------------- REMOVE LASER --------------------
	protected final int[][] removeLaser(int row) {
		// Same shifting as removeRow, applied to the lasers field.
		int[][] copy = new int[lasers.length - 1][3];
		for (int c = 0; c < row; c++) {
			copy[c] = lasers[c];
		}
		for (int c = row; c < copy.length; c++) {
			copy[c] = lasers[c + 1];
		}
		return copy;
	}

	/**
	 * Load failures are swallowed; the sheet column counts below assume 20-pixel bonus cells and
	 * 30-pixel brick cells.
	 */
	public final void loadImages() {
		try {
			brickImage = Image.createImage("/img/bricks.png");
			ballImage = Image.createImage("/img/ball.png");
			batImage = Image.createImage("/img/bat.png");
			bonusImage = Image.createImage("/img/bonuses.png");
			glueImage = Image.createImage("/img/glue.png");
			doubleGunImage = Image.createImage("/img/double_gun.png");
			superGunImage = Image.createImage("/img/super_gun.png");
			laserImage = Image.createImage("/img/lazer.png");
			barImage = Image.createImage("/img/bar.png");
			iconImage = Image.createImage("/img/icon.png");
			fontImage = Image.createImage("/img/arc-font.png");
			messageImage = Image.createImage("/img/msg.png");
		} catch (Exception e) {
		}
		bonusSheetCols = bonusImage.getWidth() / 20;
		brickSheetCols = brickImage.getWidth() / 30;
	}

	public static Image fontImage;

	/**
	 * Bitmap font with 16x12 glyphs: a..z run row by row from the top at fontImage width/16 per
	 * row, and the digits sit on the row at y 24. Other characters draw nothing but still take 16
	 * pixels, so a space leaves a gap.
	 */
	public static final void drawText(Graphics g, String s, int x, int y) {
		char[] text = s.toCharArray();
		for (int i = 0; i < text.length; i++) {
			if (text[i] >= 'a' && text[i] <= 'z') {
				g.setClip(x + i * 16, y, 16, 12);
				g.drawImage(fontImage, (x + i * 16) - (text[i] - 'a') % (fontImage.getWidth() / 16) * 16, y - (text[i] - 'a')
						/ (fontImage.getWidth() / 16) * 12, 0);
			} else if (text[i] >= '0' && text[i] <= '9') {
				g.setClip(x + i * 16, y, 16, 12);
				g.drawImage(fontImage, (x + i * 16) - (text[i] - '0') % (fontImage.getWidth() / 16) * 16, y - 24, 0);
			}
		}
	}

	/**
	 * One pair of bonus-sheet cells per bonus type, indexed by type - 3 and alternated by paint.
	 */
	private static final int[][] bonusFrames = { { 0, 1 }, { 12, 13 }, { 14, 15 }, { 16, 17 }, { 18, 19 }, { 2, 3 }, { 4, 5 }, { 20, 21 },
			{ 6, 7 } };

	/**
	 * Returns 0..bound-1; Math.abs folds negative remainders.
	 */
	public final int randomInt(int bound, Random r) {
		return Math.abs(r.nextInt() % bound);
	}

	/**
	 * Returns a value in -max..max other than 0, since the remainder keeps the sign of nextInt();
	 * with 2 that is -2, -1, 1 or 2.
	 */
	public final int randomNonZero(int max) {
		int k = random.nextInt() % (max + 1);
		while (k == 0)
			k = random.nextInt() % (max + 1);
		return k;
	}

	/**
	 * With lives left, the next frame does a full reset because launched is false and levelStart
	 * is 0; on the last life zeros are saved as progress and game over is set, and run() then
	 * zeroes lives.
	 */
	protected final void loseLife() {
		if (lives > 1) {
			lives--;
			launched = false;
			levelStart = 0;
			sound.playTrack(3);
		} else {
			MenuScreen.saveProgress(0, 0, 0);
			state = 3;
		}
	}

	// --------------------- START ------------------------
	public final void startGame(int level, int lives, int currentScore) {
		// Ignored unless the game is idle (5); loadLevel sets state 1, and the loop thread is
		// created only once and reused for later games.
		if (state == 5) {
			this.level = level;
			this.lives = lives;
			this.score = currentScore;
			launched = false;
			levelStart = 0;
			resetLevel();
			loadLevel();
			if (gameThread == null) {
				gameThread = new Thread(this);
				gameThread.start();
			}
		}
	}

	public int score, state, level, lives;
	private Thread gameThread;

	/**
	 * 8 columns of 30 and 19 rows of 16, plus the 16-pixel bar, give a 240x320 buffer to match the
	 * 240 and 320 used in drawing; state 5 keeps the loop idle until startGame.
	 */
	public GameScreen() {
		try {
			setFullScreenMode(true);
			columns = 8;
			rows = 19;
			loadImages();
			backBuffer = Image.createImage(columns * 30, rows * 16 + 16);
			backBufferGraphics = backBuffer.getGraphics();
			state = 5;
		} catch (Throwable t) {
			System.out.println(" GSC: " + t);
		}
	}

}
