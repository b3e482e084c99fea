/*
 * Checks, one rule per test, what the jobs in GameMidletTest rest on: highscore order and storage,
 * the progress record's bytes, text wrapping, multi-tap entry, brick hits, bonuses, lasers and
 * generated levels. All tests share the host that start() brings up. Some use its menu and game
 * screen; others build a GameScreen of their own, set its private fields by reflection and read
 * back the result. Tests that start play on such a screen set state 5, the paused state, at their
 * end.
 */
package com.talbevan.arca;

import static com.talbevan.arca.Host.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, in the host the MIDlet runs in. */
public class RulesTest {

	@BeforeClass
	public static void startHost() throws Exception {
		start();
	}

	@Test
	public void highscoresStayInOrder() {
		try {
			// Deleting the store first gives an empty table; the exception thrown when the store
			// does not exist is ignored.
			RecordStore.deleteRecordStore("emxescore");
		} catch (Exception e) {
		}
		Highscore h = new Highscore();
		h.addScore("A", 50);
		h.addScore("B", 40);
		h.addScore("C", 30);
		h.addScore("D", 35);
		h.addScore("E", 40);
		// Equal scores keep their entry order, so E's 40 ranks below B's 40.
		assertEquals("Highscores:\n 1. A - 50\n 2. B - 40\n 3. E - 40\n 4. D - 35\n 5. C - 30\n", h.describe());
		h.addScore("C", 60);
		h.addScore("D", 40);
		h.addScore("A", 10);
		h.addScore("B", 40);
		// A name holds one row at its best score. C rises to 60, A keeps 50 over 10, and B keeps
		// its place at an equal 40. D, raised to 40, goes below the 40s already there.
		assertEquals("Highscores:\n 1. C - 60\n 2. A - 50\n 3. B - 40\n 4. E - 40\n 5. D - 40\n", h.describe());
		// F0 to F4 score 20 down to 16 and fill all ten rows. G's 15 is therefore not kept, while
		// H's 18 goes after F2's 18 and pushes F4 out.
		for (int i = 0; i < 5; i++)
			h.addScore("F" + i, 20 - i);
		h.addScore("G", 15);
		assertFalse(h.describe().contains("G"));
		h.addScore("H", 18);
		assertTrue(h.describe().endsWith(" 8. F2 - 18\n 9. H - 18\n 10. F3 - 17\n"));
	}

	@Test
	public void highscoresSurviveTheStore() {
		Highscore h = new Highscore();
		h.addScore("Ann", 300);
		h.addScore("Bob", 200);
		h.save();
		// A new Highscore reads the saved store back.
		assertEquals(h.describe(), new Highscore().describe());
	}

	@Test
	public void progressIsSavedInTwoScoreBytes() throws Exception {
		MenuScreen.saveProgress(3, 2, 1000);
		// Bytes 1 to 5 hold the level, lives, score high byte, score low byte and highest level:
		// 1000 = 3*256 + 232, and 232 as a signed byte is -24.
		assertArrayEquals(new byte[] { 3, 2, 3, -24, 3 }, Arrays.copyOfRange(record("ballnrolldb"), 1, 6));
		MenuScreen.saveProgress(1, 4, 65535);
		// 65535 fills both score bytes with -1, and byte 5 stays 3 because level 1 is below it.
		assertArrayEquals("the highest level only grows", new byte[] { 1, 4, -1, -1, 3 },
				Arrays.copyOfRange(record("ballnrolldb"), 1, 6));
		menu().loadRecords();
		menu().applyRecords();
		// Read back, the two bytes give 65535, not a negative number.
		assertEquals(65535, get(MenuScreen.class, "score"));
		MenuScreen.saveProgress(1, 4, 65536);
		// 65536 / 256 = 256 does not fit in a byte, which leaves 0 in the high score byte.
		assertEquals(0, record("ballnrolldb")[3]);
		RecordStore.deleteRecordStore("ballnrolldb");
		menu().loadRecords();
		// With no store, loadRecords falls back to ten default bytes, with 1 in bytes 6 to 8.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 1, 1, 1, 0 }, (byte[]) get(MenuScreen.class, "recordData"));
	}

	@Test
	public void textWrapsAtBreaksWithinThePanel() throws Exception {
		// wrapText is private, so it is called by reflection, and its lines land in wrappedLines.
		Method wrap = MenuScreen.class.getDeclaredMethod("wrapText", String.class);
		wrap.setAccessible(true);
		Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		String text = "Move the platform, break the wall; catch bonuses! Who wins? You do, with a longer platform and guns.";
		wrap.invoke(menu(), text);
		Vector lines = (Vector) get(menu(), "wrappedLines");
		assertTrue(lines.size() > 2);
		String joined = "";
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			// 172 px in the bold small system font is the widest line allowed.
			assertTrue(line, bold.stringWidth(line) <= 172);
			// Every line but the last ends at a space or at one of , ; ! ?.
			if (i < lines.size() - 1)
				assertTrue(line, " ,;!?".indexOf(line.charAt(line.length() - 1)) >= 0);
			joined += line;
		}
		// The joined lines give back the text, so wrapping drops and adds nothing.
		assertEquals(text, joined);
		String word = "Unbreakablebrickwallsofsteelandstonestandingtall";
		wrap.invoke(menu(), "One " + word + "\nend");
		// The newline breaks the line and is dropped, and a word wider than 172 px gets a line of
		// its own.
		assertEquals("a wide word stands alone, unsplit", "[One , " + word + ", end]", get(menu(), "wrappedLines").toString());
	}

	@Test
	public void multiTapCyclesCommitsAndStopsAtTwelve() throws Exception {
		game().score = 10;
		// A score above 0 makes the result screen open nickname entry (screen 6).
		menu().showResult(true);
		waitMenu(6, 3000);
		// Key 2 cycles through a, b, c and the digit, then back to a.
		String[] cycle = { "a", "b", "c", "2", "a" };
		for (int i = 0; i < cycle.length; i++) {
			key('2');
			assertEquals(cycle[i], get(menu(), "nickname"));
		}
		key('3');
		assertEquals("another key commits", "ad", get(menu(), "nickname"));
		// 1.3 s without a key commits the letter, so a second '3' adds a new "d".
		Thread.sleep(1300);
		key('3');
		assertEquals("the pause commits", "add", get(menu(), "nickname"));
		// Twenty presses of 4 and 5 add only nine letters, because the nickname stops at twelve.
		for (int i = 0; i < 20; i++)
			key('4' + i % 2);
		assertEquals("addgjgjgjgjg", get(menu(), "nickname"));
		// Twelve -6 presses clear the name, and the thirteenth leaves for the main menu.
		for (int i = 0; i < 13; i++)
			key(-6);
		waitMenu(1, 3000);
	}

	@Test
	public void bricksBreakByHealth() {
		GameScreen g = new GameScreen();
		g.resetLevel();
		// The grids are indexed [column][row], 8 by 19; the ball at (36, 78) moving up hits tile 2
		// at column 1, row 4 from below.
		byte[][] tiles = new byte[8][19], health = new byte[8][19];
		set(g, "tileGrid", tiles);
		set(g, "brickHealth", health);
		set(g, "bricksLeft", Integer.valueOf(3));
		int[] ball = ((int[][]) get(g, "balls"))[0];
		byte[] healths = { 2, 1, 0 };
		// For health 2, a hit clears the brick and counts it (3 to 2). For health 1, the brick
		// stays and its health becomes 2. For health 0, the brick stays and the count is
		// unchanged.
		int[] left = { 2, 2, 2 };
		for (int i = 0; i < 3; i++) {
			tiles[1][4] = 2;
			health[1][4] = healths[i];
			setBall(ball, 36, 78, 4, -5);
			// hitBrick returns the type of the tile hit and turns dy from -5 to 5.
			assertEquals(2, g.hitBrick(0, 0));
			assertEquals("the ball turns back", 5, ball[3]);
			assertEquals(left[i], get(g, "bricksLeft"));
			assertEquals(i > 0 ? 2 : 0, tiles[1][4]);
			assertEquals(i == 1 ? 2 : healths[i], health[1][4]);
		}
		tiles[1][4] = 0;
		tiles[2][8] = 7;
		health[2][8] = 5;
		// The ball at (50, 130) moving right meets column 2, row 8 on its side: dx turns, dy
		// stays, and the brick goes.
		setBall(ball, 50, 130, 8, 2);
		assertEquals(7, g.hitBrick(0, 0));
		assertEquals("a side hit turns it sideways", -8, ball[2]);
		assertEquals(2, ball[3]);
		assertEquals(0, tiles[2][8]);
		// With nothing left to hit, hitBrick returns 0.
		assertEquals(0, g.hitBrick(0, 0));
	}

	@Test
	public void caughtBonusesTakeEffect() throws Exception {
		GameScreen g = playingGame();
		// Bonus 3 widens the paddle from 60 to 67, and bonus 8 narrows it, never below 60. At a
		// width of 95, past 90, bonus 3 has no effect.
		assertEquals("grow", 67, catchBonus(g, 3, "paddleWidth"));
		assertEquals("shrink", 60, catchBonus(g, 8, "paddleWidth"));
		assertEquals("no narrower than 60", 60, catchBonus(g, 8, "paddleWidth"));
		set(g, "paddleWidth", Integer.valueOf(95));
		assertEquals("no wider past 90", 95, catchBonus(g, 3, "paddleWidth"));
		set(g, "paddleWidth", Integer.valueOf(60));
		// Each bonus 4 adds a ball, up to five balls in all.
		for (int balls = 2; balls <= 6; balls++)
			assertEquals("extra balls, five at most", Math.min(balls, 5), ((int[][]) catchBonus(g, 4, "balls")).length);
		set(g, "balls", new int[][] { { 100, 200, 2, 0 } });
		assertEquals(Boolean.TRUE, catchBonus(g, 5, "sticky"));
		// Sticky and the guns exclude each other: bonus 6 clears sticky, and bonus 7 clears the
		// double gun.
		assertEquals(Boolean.TRUE, catchBonus(g, 6, "doubleGun"));
		assertEquals(Boolean.FALSE, get(g, "sticky"));
		assertEquals(Boolean.TRUE, catchBonus(g, 7, "superGun"));
		assertEquals(Boolean.FALSE, get(g, "doubleGun"));
		int y = ((Integer) get(g, "paddleY")).intValue();
		assertEquals(Boolean.TRUE, catchBonus(g, 10, "cannons"));
		// Bonus 10 lifts the paddle by 4 and lets UP move it further, even at the right wall (x =
		// 240 - 60).
		assertEquals(y - 4, get(g, "paddleY"));
		set(g, "paddleX", Integer.valueOf(240 - 60));
		g.keyPressed(g.getKeyCode(Canvas.UP));
		waitFor("the paddle at the right wall to move up", 3000, () -> ((Integer) get(g, "paddleY")).intValue() < y - 4);
		g.keyReleased(g.getKeyCode(Canvas.UP));
		// Bonus 11 adds a life (4 to 5), and bonus 9 takes one away.
		catchBonus(g, 11, "lives");
		assertEquals(5, g.lives);
		catchBonus(g, 9, "lives");
		assertEquals(4, g.lives);
		g.state = 5;
	}

	@Test
	public void lasersClearTheCellsTheyReach() throws Exception {
		GameScreen g = playingGame();
		byte[][] tiles = (byte[][]) get(g, "tileGrid");
		((byte[][]) get(g, "brickHealth"))[3][5] = 0;
		set(g, "paddleY", Integer.valueOf(100));
		set(g, "gunTimer", Integer.valueOf(4));
		set(g, "doubleGun", Boolean.TRUE);
		set(g, "fire", Boolean.TRUE);
		// Health 0 makes column 3, row 5 unbreakable; the double gun's two lasers still clear it
		// and column 4, row 5.
		waitFor("the double gun's volley", 3000, () -> ((int[][]) get(g, "lasers")).length == 0 && tiles[3][5] == 0);
		// Each narrow laser stops at the first brick it meets, so row 4 above stays.
		assertEquals("a narrow laser stops at the first brick", 2, tiles[3][4] & tiles[4][4]);
		assertEquals(0, tiles[4][5]);
		// The count goes from 32 to 31, because only the breakable cell at column 4, row 5 counts.
		assertEquals("an unbreakable cell is cleared uncounted", 31, get(g, "bricksLeft"));
		set(g, "superGun", Boolean.TRUE);
		waitFor("the super gun's shot", 3000, () -> ((int[][]) get(g, "lasers")).length == 0 && tiles[3][2] == 0);
		for (int row = 2; row <= 5; row++) {
			// The super gun clears columns 3 and 4 in rows 2 to 5 and leaves columns 2 and 5: that
			// is eight cells less the two already cleared, so 31 drops to 25.
			assertEquals(0, tiles[3][row] | tiles[4][row]);
			assertEquals(2, tiles[2][row] & tiles[5][row]);
		}
		assertEquals(25, get(g, "bricksLeft"));
		g.state = 5;
	}

	@Test
	public void generatedLevelsAreMirroredAndOpenBelow() {
		GameScreen g = new GameScreen();
		// Level indexes 18 to 29 are generated. Each must mirror column c onto column 7 - c in
		// both health and filled cells, and must leave rows 11 to 18 empty. bricksLeft must count
		// only cells with a tile and non-zero health.
		for (g.level = 18; g.level < 30; g.level++) {
			g.loadLevel();
			byte[][] tiles = (byte[][]) get(g, "tileGrid"), health = (byte[][]) get(g, "brickHealth");
			int bricks = 0;
			for (int c = 0; c < 8; c++)
				for (int j = 0; j < 19; j++) {
					assertEquals(health[c][j], health[7 - c][j]);
					assertEquals(tiles[c][j] == 0, tiles[7 - c][j] == 0);
					assertTrue("rows from 11 on are open", j <= 10 || tiles[c][j] == 0);
					bricks += tiles[c][j] != 0 && health[c][j] != 0 ? 1 : 0;
				}
			assertEquals(bricks, get(g, "bricksLeft"));
		}
	}

	private static void setBall(int[] ball, int x, int y, int dx, int dy) {
		ball[0] = x;
		ball[1] = y;
		ball[2] = dx;
		ball[3] = dy;
	}

	/** A game of its own on level 2, in play, its one ball rolling sideways where it is safe. */
	private static GameScreen playingGame() throws Exception {
		GameScreen g = new GameScreen();
		// Level index 1 with 4 lives and a score of 0; this screen runs on its own, so the test
		// waits until it reaches state 0.
		g.startGame(1, 4, 0);
		waitFor("play", 5000, () -> g.state == 0);
		// The ball is set twice, 100 ms apart, with launched true, so a frame that ran in between
		// cannot leave it somewhere else.
		for (int i = 0; i < 2; i++) {
			set(g, "balls", new int[][] { { 100, 200, 2, 0 } });
			set(g, "launched", Boolean.TRUE);
			Thread.sleep(100);
		}
		return g;
	}

	/** Drops a bonus onto the paddle and returns the field it changes once it has settled. */
	private static Object catchBonus(GameScreen g, int type, String field) throws Exception {
		// The bonus starts 20 px right of paddleX and 20 px above paddleY, so it falls onto the
		// paddle.
		int x = ((Integer) get(g, "paddleX")).intValue(), y = ((Integer) get(g, "paddleY")).intValue();
		set(g, "fallingBonuses", new int[][] { { type, x + 20, y - 20, 1 } });
		waitFor("the bonus to be caught", 3000, () -> ((int[][]) get(g, "fallingBonuses")).length == 0);
		Thread.sleep(120);
		// The 120 ms gives the catch time to start any grow or shrink, which must finish before
		// the field is read.
		waitFor("the paddle to settle", 3000, () -> get(g, "batGrows") == Boolean.FALSE && get(g, "batShrinks") == Boolean.FALSE);
		return get(g, field);
	}
}
