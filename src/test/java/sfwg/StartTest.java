/*
 * Checks the start: the title screen comes up with its images, texts and sprite frames loaded and
 * nothing printed about an exception. It also checks that an image still loads when its stream
 * hands out a few bytes at a time.
 */
package sfwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sfwg.Phone.tap;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.GameCanvas;

public class StartTest {

	@Test
	public void loadsThenShowsTheTitleScreenAndFireOpensTheMainMenu() {
		// Phone copies System.err into errors; clearing it first limits the final check to this
		// start.
		Phone.errors.reset();
		final GameCanvas c = Phone.start("memory");
		assertFalse("title screen", c.showMessage);
		assertTrue(c.imgSky.getWidth() >= GameCanvas.screenWidth + 22);
		assertEquals(120, c.imgClouds.getWidth());
		assertTrue(c.imgBanner.getHeight() > 0 && c.imgAthlete.getHeight() > 0 && c.imgDigits.getWidth() >= 136);

		tap("SELECT", "the main menu", () -> c.showMessage);
		// The menu's title is texts[15], and its items are the texts that MENU_MAIN indexes, in
		// order.
		final StringBuilder menu = new StringBuilder(GameCanvas.texts[15]);
		for (int i = 0; i < GameCanvas.MENU_MAIN.length; i++) {
			menu.append('|').append(GameCanvas.texts[GameCanvas.MENU_MAIN[i]]);
		}
		assertEquals("Winter Games|New game|Practice|Sound|High scores|About", menu.toString());
		assertEquals("Select Exit", GameCanvas.texts[38] + " " + GameCanvas.texts[4]);
		assertEquals(32, GameCanvas.spriteFrames.length);
		assertFalse(Phone.errors.toString(), Phone.errors.toString().contains("Exception"));
	}

	@Test
	public void imagesLoadWhenTheStreamDeliversTheirDataInParts() throws Exception {
		final GameCanvas c = Phone.start("memory");
		// Defines unnamed.ResourceLoader afresh in this loader, so its resource reads come through
		// getResourceAsStream below. Every other class comes from the parent and is shared with
		// the running game.
		final ClassLoader parts = new ClassLoader(StartTest.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals("unnamed.ResourceLoader")) {
					return super.loadClass(name, resolve);
				}
				try {
					final byte[] code = Files.readAllBytes(Paths.get(getParent().getResource("unnamed/ResourceLoader.class").toURI()));
					return defineClass(name, code, 0, code.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String name) {
				// Each read hands out at most 7 bytes and each skip at most 7, so the image loads
				// only if the loader keeps reading until it has its data.
				return new FilterInputStream(getParent().getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 7));
					}

					public long skip(long n) throws IOException {
						return super.skip(Math.min(n, 7));
					}
				};
			}
		};
		final Image clouds = (Image) parts.loadClass("unnamed.ResourceLoader").getMethod("loadImage", int.class).invoke(null, 5);
		assertEquals(c.imgClouds.getWidth() + "x" + c.imgClouds.getHeight(), clouds.getWidth() + "x" + clouds.getHeight());
	}
}
