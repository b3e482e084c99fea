/*
 * Drives the running MIDlet through the Host helpers, by keys and by reflection, and checks each
 * player-facing job from the menu into the game and back. NAME_ASCENDING makes the jobNN prefixes
 * the run order. All tests share the one emulator, game screen and music player, and the
 * "ballnrolldb" record store. Saved progress, options and highscores carry over from test to test,
 * and job11 ends the MIDlet, so a new job must sort before it.
 */
package com.talbevan.arca;

import static com.talbevan.arca.Host.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test a job, each from the main menu back to it. The last one quits the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMidletTest {

	@BeforeClass
	public static void startHost() throws Exception {
		// start returns at once when the host is already up in this JVM, so this class may find a
		// MIDlet that other tests have used.
		start();
	}

	@Test
	public void job01StartShowsSplashThenMenu() throws Exception {
		assertSame(menu(), display.getCurrent());
		assertNotNull(game());
		assertArrayEquals(new String[] { "Start", "Options", "Highscores", "Instructions", "About", "Quit" }, labels());
		// playing(6) holds only when track 6 is current and the shared player has started.
		waitFor("the title track", 3000, () -> playing(6));
	}

	@Test
	public void job02NewGameOpensLevelOne() throws Exception {
		set(MenuScreen.class, "maxLevel", Integer.valueOf(0));
		// The Player object is kept so the last check can tell a rewound track from a newly built
		// one.
		Object title = get(SPlayer.class, "player");
		// With maxLevel at 0, Start goes straight into level 1 rather than to the levels screen
		// that job10 reaches.
		choose("Start");
		waitMessage("level 1");
		// Levels count from 0, so index 0 is shown as "level 1".
		assertEquals(0, game().level);
		assertEquals(4, game().lives);
		// State 0 is play, which the game reaches once the level message is gone.
		waitGame(0);
		backToMenu();
		waitFor("the title track", 2000, () -> playing(6));
		assertSame("the title track is rewound, not rebuilt", title, get(SPlayer.class, "player"));
	}

	@Test
	public void job03PlayBreaksBricksAndLosesLives() throws Exception {
		newGame();
		GameScreen g = game();
		int bricks = ((Integer) get(g, "bricksLeft")).intValue();
		// FIRE launches the ball, and the level must stay at index 0 after it.
		action(Canvas.FIRE);
		waitFor("a broken brick", 5000, () -> g.score > 0);
		assertEquals("fire as play begins keeps level 1", 0, g.level);
		assertTrue(((Integer) get(g, "bricksLeft")).intValue() < bricks);
		int lives = g.lives;
		// dropBall sends the ball past the paddle, so a life is lost and track 3 plays.
		dropBall(g);
		waitFor("a lost life", 2000, () -> g.lives == lives - 1);
		waitFor("the lost-life track", 2000, () -> playing(3));
		// The second drop starts only after the lost-life track has ended, so the next check sees
		// that track play again.
		waitFor("its end", 3000, () -> !playing(3));
		action(Canvas.FIRE);
		dropBall(g);
		waitFor("another lost life", 2000, () -> g.lives == lives - 2);
		waitFor("the lost-life track again", 2000, () -> playing(3));
		backToMenu();
	}

	@Test
	public void job04LevelDoneSavesAndLoadsTheNext() throws Exception {
		newGame();
		GameScreen g = game();
		action(Canvas.FIRE);
		// A score of 300 with no bricks left makes the game finish the level and enter state 6.
		g.score = 300;
		set(g, "bricksLeft", Integer.valueOf(0));
		waitGame(6);
		assertEquals(1, g.level);
		waitFor("the level-done track", 2000, () -> playing(0));
		// Record bytes as checked here: 1 is the level index, 2 the lives, 3 and 4 the score's
		// high and low byte (300 = 1*256 + 44), and 5 the highest level.
		byte[] saved = record("ballnrolldb");
		assertEquals(1, saved[1]);
		assertEquals(g.lives, saved[2]);
		assertEquals(300, (saved[3] & 0xff) * 256 + (saved[4] & 0xff));
		assertEquals(1, saved[5]);
		waitMessage("level 2");
		// Level 2 starts with 32 bricks.
		assertEquals(32, ((Integer) get(g, "bricksLeft")).intValue());
		backToMenu();
	}

	@Test
	public void job05GameOverShowsResult() throws Exception {
		// A score of 120 leads to nickname entry (screen 6); with a score of 0 the result goes
		// straight to the highscores screen (4).
		loseLastLife(120);
		waitMenu(6, 5000);
		assertEquals(0, game().lives);
		// Game over clears the level, lives and score bytes.
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, Arrays.copyOfRange(record("ballnrolldb"), 1, 5));
		// From the nickname screen, -6 returns to the main menu.
		key(-6);
		waitMenu(1, 3000);
		loseLastLife(0);
		waitMenu(4, 5000);
		action(Canvas.FIRE);
		waitMenu(1, 3000);
	}

	@Test
	public void job06NicknameIsEnteredAndSaved() throws Exception {
		loseLastLife(470);
		waitMenu(6, 5000);
		key(-7);
		Thread.sleep(300);
		// -7 with no letters entered leaves screen 6 as it is.
		assertEquals("an empty nickname is refused", 6, menuState());
		key('2');
		key('2');
		// '#' makes the following letters upper case, so '3' gives "D" and later '6' gives "M"; -6
		// removes the last letter.
		key('#');
		key('3');
		assertEquals("bD", get(menu(), "nickname"));
		key(-6);
		key('6');
		assertEquals("bM", get(menu(), "nickname"));
		key(-7);
		waitMenu(4, 3000);
		// The entry is stored in Highscore and shown, ranked first, in the wrapped highscore
		// lines.
		assertTrue(new Highscore().describe().contains(" bM - 470\n"));
		assertTrue(((Vector) get(menu(), "wrappedLines")).contains(" 1. bM - 470"));
		key(-12);
		waitMenu(1, 3000);
	}

	@Test
	public void job07PauseAndContinue() throws Exception {
		newGame();
		GameScreen g = game();
		action(Canvas.FIRE);
		// -6 in play pauses the game (state 5), and a second -6 resumes it.
		key(-6);
		waitGame(5);
		int[] ball = ((int[][]) get(g, "balls"))[0].clone();
		Thread.sleep(200);
		assertArrayEquals("paused play is frozen", ball, ((int[][]) get(g, "balls"))[0]);
		key(-6);
		waitGame(0);
		waitFor("the ball to move", 1000, () -> ((int[][]) get(g, "balls"))[0][1] != ball[1]);
		backToMenu();
		// Leaving a game in progress turns the first main menu row into Continue, which resumes
		// with the score and level kept.
		assertEquals("Continue", labels()[0]);
		int score = g.score;
		select(0);
		action(Canvas.FIRE);
		waitGame(0);
		assertEquals(score, g.score);
		assertEquals(0, g.level);
		backToMenu();
	}

	@Test
	public void job08OptionsToggleAndSave() throws Exception {
		choose("Options");
		waitMenu(2, 3000);
		// The first row toggles sound, and its label and the music follow at once.
		action(Canvas.FIRE);
		assertEquals("Sounds Off", labels()[0]);
		waitFor("the music to stop", 1000, () -> !playing(6));
		action(Canvas.FIRE);
		waitFor("the music to start", 1000, () -> playing(6));
		select(1);
		action(Canvas.FIRE);
		assertEquals("Vibration Off", labels()[1]);
		// Leaving options with -6 saves them: byte 6 holds sound (on) and byte 7 vibration (off).
		key(-6);
		waitMenu(1, 3000);
		byte[] saved = record("ballnrolldb");
		assertEquals(1, saved[6]);
		assertEquals(0, saved[7]);
		choose("Options");
		waitMenu(2, 3000);
		// Vibration is toggled back on before leaving with -12, so later tests find it on as
		// before.
		select(1);
		action(Canvas.FIRE);
		key(-12);
		waitMenu(1, 3000);
	}

	@Test
	public void job09TextScreensScrollAndGoBack() throws Exception {
		choose("Instructions");
		waitMenu(3, 3000);
		assertEquals("Instructions", ((Vector) get(menu(), "wrappedLines")).elementAt(0));
		// DOWN scrolls the text, making textScroll negative; UP brings it back to 0.
		action(Canvas.DOWN);
		assertTrue(((Integer) get(menu(), "textScroll")).intValue() < 0);
		action(Canvas.UP);
		assertEquals(0, ((Integer) get(menu(), "textScroll")).intValue());
		// Each text screen is left here with a different key: FIRE, -7 and -12.
		action(Canvas.FIRE);
		waitMenu(1, 3000);
		choose("About");
		waitMenu(8, 3000);
		assertEquals("About", ((Vector) get(menu(), "wrappedLines")).elementAt(0));
		key(-7);
		waitMenu(1, 3000);
		choose("Highscores");
		waitMenu(4, 3000);
		assertEquals("Highscores:", ((Vector) get(menu(), "wrappedLines")).elementAt(0));
		key(-12);
		waitMenu(1, 3000);
	}

	@Test
	public void job10LevelsMenuStartsTheChosenLevel() throws Exception {
		set(MenuScreen.class, "maxLevel", Integer.valueOf(2));
		choose("Start");
		waitMenu(5, 3000);
		// Row 6 of menuItems holds the label indexes that the levels screen shows for maxLevel 2.
		assertArrayEquals(new int[] { 15, 16, 17, 11 }, ((int[][]) get(menu(), "menuItems"))[6]);
		// Row 1 starts level 2 with the full 4 lives.
		select(1);
		action(Canvas.FIRE);
		waitMessage("level 2");
		assertEquals(4, game().lives);
		backToMenu();
	}

	@Test
	public void job11BackKeyAsksBeforeQuitting() throws Exception {
		// -12 on the main menu opens the quit question (screen 11); -7 declines it and -6 accepts
		// it.
		key(-12);
		waitMenu(11, 3000);
		key(-7);
		waitMenu(1, 3000);
		key(-12);
		waitMenu(11, 3000);
		key(-6);
		waitFor("the MIDlet to quit", 3000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
	}

	/** Plays a new game down to its last life with the given score. */
	private static void loseLastLife(int score) throws Exception {
		newGame();
		GameScreen g = game();
		action(Canvas.FIRE);
		// With one life left, the dropped ball ends the game with the given score.
		g.lives = 1;
		g.score = score;
		dropBall(g);
		waitMessage("game over");
	}
}
