package com.talbevan.arca;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host and drives it by keys.
 */
final class Host {

	static DisplayAccess display;

	static synchronized void start() throws Exception {
		if (display != null)
			return;
		Headless.main(new String[] { "--appclassloader", "system", "--device",
				"org/microemu/device/large/device.xml", "com.talbevan.arca.GameMidlet" });
		waitFor("the MIDlet", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && GameMidlet.menuScreen != null);
		display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
		// A key sent before the menu is shown is lost.
		waitFor("the menu canvas", 5000, () -> display.getCurrent() == menu());
		key(-7);
		// The whole splash takes 7 s; the skipped one far less.
		waitMenu(1, 4000);
	}

	static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Presses and releases a key, and waits until the host has handed both on (or has quit). */
	static void key(int code) throws Exception {
		display.keyPressed(code);
		display.keyReleased(code);
		CountDownLatch handled = new CountDownLatch(1);
		GameMidlet.display.callSerially(handled::countDown);
		handled.await(1, TimeUnit.SECONDS);
	}

	static void action(int gameAction) throws Exception {
		key(menu().getKeyCode(gameAction));
	}

	static MenuScreen menu() {
		return GameMidlet.menuScreen;
	}

	static GameScreen game() {
		return GameMidlet.gameScreen;
	}

	static int menuState() {
		return ((Integer) get(menu(), "screenState")).intValue();
	}

	/** Waits until the menu shows the given screen and no slide is pending. */
	static void waitMenu(final int screen, long millis) throws Exception {
		waitFor("menu screen " + screen, millis, () -> display.getCurrent() == menu() && menuState() == screen
						&& ((Integer) get(menu(), "nextScreen")).intValue() == -1);
	}

	static void waitGame(final int state) throws Exception {
		waitFor("game state " + state, 5000, () -> display.getCurrent() == game() && game().state == state);
	}

	static void waitMessage(String message) throws Exception {
		waitFor("the message " + message, 5000, () -> display.getCurrent() == game() && message.equals(game().message));
	}

	static String[] labels() {
		int[] items = ((int[][]) get(menu(), "menuItems"))[((Integer) get(menu(), "menuIndex")).intValue()];
		String[] all = (String[]) get(menu(), "menuLabels");
		String[] shown = new String[items.length];
		for (int i = 0; i < items.length; i++)
			shown[i] = all[items[i]];
		return shown;
	}

	/** Moves the selection to the row as a player does, with the arrow keys. */
	static void select(final int row) throws Exception {
		while (selected() != row) {
			final int from = selected();
			action(from < row ? Canvas.DOWN : Canvas.UP);
			waitFor("row " + row, 2000, () -> selected() != from);
		}
	}

	static int selected() {
		return ((Integer) get(menu(), "selectedIndex")).intValue();
	}

	/** Picks a main menu row by its label. */
	static void choose(String label) throws Exception {
		String[] shown = labels();
		for (int i = 0; i < shown.length; i++)
			if (shown[i].equals(label)) {
				select(i);
				action(Canvas.FIRE);
				return;
			}
		throw new AssertionError(label + " is not on the menu");
	}

	/** Starts a new game from the main menu, as with no level reached, and waits for play. */
	static void newGame() throws Exception {
		set(MenuScreen.class, "maxLevel", Integer.valueOf(0));
		choose("Start");
		waitGame(0);
	}

	/** Ends play with the back key and waits for the main menu. */
	static void backToMenu() throws Exception {
		key(-7);
		waitMenu(1, 3000);
	}

	/** Sends the only ball down beside the paddle, where it is lost. */
	static void dropBall(GameScreen g) throws Exception {
		// A ball not yet launched is placed anew each frame; the launch takes a frame.
		Thread.sleep(100);
		int[] ball = ((int[][]) get(g, "balls"))[0];
		int paddleX = ((Integer) get(g, "paddleX")).intValue();
		ball[0] = paddleX > 120 ? 20 : 200;
		ball[1] = 270;
		ball[2] = 1;
		ball[3] = 5;
	}

	static boolean playing(int track) {
		Player p = (Player) get(SPlayer.class, "player");
		return game().sound.currentTrack == track && p != null && p.getState() == Player.STARTED;
	}

	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.enumerateRecords(null, null, false).nextRecord();
		} finally {
			rs.closeRecordStore();
		}
	}

	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) {
		try {
			Field f = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	private Host() {
	}
}
