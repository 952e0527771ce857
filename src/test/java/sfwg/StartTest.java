package sfwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sfwg.Phone.tap;

import org.junit.Test;

import unnamed.GameCanvas;

public class StartTest {

	@Test
	public void loadsThenShowsTheTitleScreenAndFireOpensTheMainMenu() {
		Phone.errors.reset();
		final GameCanvas c = Phone.start("memory");
		assertFalse("title screen", c.showMessage);
		assertTrue(c.imgSky.getWidth() >= GameCanvas.screenWidth + 22);
		assertEquals(120, c.imgClouds.getWidth());
		assertTrue(c.imgBanner.getHeight() > 0 && c.imgSprites2.getHeight() > 0 && c.imgDigits.getWidth() >= 136);

		tap("SELECT", "the main menu", () -> c.showMessage);
		final StringBuilder menu = new StringBuilder(GameCanvas.texts[15]);
		for (int i = 0; i < GameCanvas.MENU_MAIN.length; i++) {
			menu.append('|').append(GameCanvas.texts[GameCanvas.MENU_MAIN[i]]);
		}
		assertEquals("Winter Games|New game|Practice|Sound|High scores|About", menu.toString());
		assertEquals("Select Exit", GameCanvas.texts[38] + " " + GameCanvas.texts[4]);
		assertEquals(32, GameCanvas.spriteFrames.length);
		assertFalse(Phone.errors.toString(), Phone.errors.toString().contains("Exception"));
	}
}
