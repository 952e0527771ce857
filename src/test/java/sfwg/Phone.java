package sfwg;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.GameCanvas;

/** SFWG started by MicroEmulator (headless, in-process), and the phone's keys pressed as a player does. */
final class Phone {

	/**
	 * Each wait fails after 90 seconds, and steer allows four times that.
	 */
	static final long TIMEOUT = 90000;
	static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

	static {
		final PrintStream err = System.err;
		System.setErr(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				errors.write(b);
				err.write(b);
			}
		}, true));
	}

	/** Starts SFWG with the given record store (memory or file) and waits for its title screen. */
	static GameCanvas start(String rms) {
		// With the system class loader, the MIDlet runs on the classes this test sees. The casts
		// to SFWG and the reads of GameCanvas's fields and statics rely on that.
		Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "sfwg.SFWG"});
		// canvas() is checked for null first, because the field may still be unset while the
		// MIDlet starts.
		waitFor("the title screen", () -> MIDletBridge.getCurrentMIDlet() instanceof SFWG
				&& canvas() != null && canvas().gameState == 50);
		return canvas();
	}

	/** Starts SFWG and practises the event. */
	static GameCanvas practice(int event) {
		return practice(start("memory"), event);
	}

	/** From the title screen: Practice, the event picked with down, Select, then 5 on its help page. */
	static GameCanvas practice(GameCanvas c, int event) {
		tap("SELECT", "the main menu", () -> c.showMessage);
		tap("DOWN", "Practice", () -> c.menuIndex == 1);
		tap("SELECT", "the event picker", () -> c.gameState == 6);
		for (int i = 1; i <= event; i++) {
			final int n = i;
			tap("DOWN", "event " + n, () -> c.menuIndex == n);
		}
		tap("SOFT1", "the help page", () -> c.gameState == 7 && c.panelMode == 0 && !c.loading);
		tap("5", "the play", () -> c.gameState == 1);
		return c;
	}

	/** From the title screen: New game, the number of players, each name from the letter picker. */
	static GameCanvas newGame(GameCanvas c, String... names) {
		tap("SELECT", "the main menu", () -> c.showMessage);
		tap("SELECT", "the number of players", () -> c.gameState == 3);
		// The picker starts at one player, so each further name takes one DOWN.
		for (int i = 2; i <= names.length; i++) {
			final int n = i;
			tap("DOWN", n + " players", () -> c.playerCount == n);
		}
		tap("SOFT1", "the name entry", () -> c.gameState == 4);
		for (int i = 0; i < names.length; i++) {
			final int player = i;
			for (int j = 0; j < names[i].length(); j++) {
				// Names may use only characters from LETTERS, whose order must match the game's
				// letter picker.
				final int letter = LETTERS.indexOf(names[i].charAt(j));
				while (c.scrollPos != letter) {
					final int from = c.scrollPos;
					tap(from < letter ? "DOWN" : "UP", "the next letter", () -> c.scrollPos != from);
				}
				// There is no move to the right after a name's last letter.
				if (j < names[i].length() - 1) {
					final int cursor = c.nameCursor;
					tap("RIGHT", "the next place", () -> c.nameCursor > cursor);
				}
			}
			// After the last name, the game goes to the help page instead of the next player.
			tap("SOFT1", "the name's end", () -> c.playerIndex > player || c.gameState == 5);
		}
		waitFor("the first help page", () -> c.gameState == 5 && c.panelMode == 0 && !c.loading);
		return c;
	}

	static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-*.1234567890<";

	/** Presses left and right in turn, each held until the power grows, until the condition holds. */
	static void skate(GameCanvas c, BooleanSupplier until) {
		tap("LEFT", "a first stride", () -> c.lastAction == GameCanvas.LEFT);
		String key = "LEFT";
		while (!until.getAsBoolean()) {
			key = key.equals("LEFT") ? "RIGHT" : "LEFT";
			final int before = c.power;
			// A power of 50 also ends the hold, so a power that grows no further there cannot
			// stall until the timeout.
			hold(key, "more power", () -> c.power > before || c.power >= 50 || until.getAsBoolean());
		}
	}

	/** Calls one of the game's own private methods. */
	static Object call(GameCanvas c, String name, Object... args) {
		try {
			// The first declared method with that name is called, so overloads are not told apart.
			// Arguments must box to the exact parameter types, such as (byte) level, because
			// reflection won't narrow an Integer to a byte.
			for (Method m : GameCanvas.class.getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					m.setAccessible(true);
					return m.invoke(c, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static GameCanvas canvas() {
		return ((SFWG) MIDletBridge.getCurrentMIDlet()).canvas;
	}

	static void press(String key) {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(key), '\0');
	}

	static void release(String key) {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(key), '\0');
	}

	/** Presses and releases the key, then waits until the game shows the expected state. */
	static void tap(String key, String what, BooleanSupplier until) {
		press(key);
		release(key);
		waitFor(what, until);
		released();
	}

	/** Holds the key down until the game shows the expected state. */
	static void hold(String key, String what, BooleanSupplier until) {
		press(key);
		try {
			waitFor(what, until);
		} finally {
			// The key is released even when the wait fails, so no key stays down into the next
			// test.
			release(key);
		}
		released();
	}

	/** MicroEmulator passes a key's release on 50 ms late, from its own timer; the next key waits until that timer has run it. */
	static void released() {
		final CountDownLatch done = new CountDownLatch(1);
		try {
			final Field field = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
			field.setAccessible(true);
			((Timer) field.get(DeviceFactory.getDevice().getInputMethod())).schedule(new TimerTask() {
				public void run() {
					done.countDown();
				}
			}, 51);
			done.await();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** While the condition holds, keeps down the key that the game's state asks for, or none. */
	static void steer(BooleanSupplier during, Supplier<String> wanted) {
		final long end = System.currentTimeMillis() + 4 * TIMEOUT;
		String key = null;
		while (during.getAsBoolean()) {
			final String want = wanted.get();
			// A change of key takes two rounds: the old key is released in one round and the new
			// key is pressed in the next.
			if (key != null && !key.equals(want)) {
				release(key);
				released();
				key = null;
			} else if (want != null && key == null) {
				press(want);
				key = want;
			}
			// This acts as a deadline check. It passes at once until the end, then fails with this
			// message.
			waitFor("the play's end", () -> System.currentTimeMillis() < end);
			poll();
		}
		if (key != null) {
			release(key);
			released();
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			poll();
		}
	}

	private static void poll() {
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static J2SEButton button(String name) {
		for (Object o : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) o).getName().equals(name)) {
				return (J2SEButton) o;
			}
		}
		throw new IllegalArgumentException(name);
	}
}
