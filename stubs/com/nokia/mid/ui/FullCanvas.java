/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves:
 * a Canvas in full-screen mode, so that the soft keys reach keyPressed as -6 and -7,
 * and whose number keys 2, 4, 6, 8 and 5 are the game actions up, left, right, down and
 * fire, as on a Nokia phone.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}

	public int getGameAction(int keyCode) {
		switch (keyCode) {
			case KEY_NUM2: return UP;
			case KEY_NUM4: return LEFT;
			case KEY_NUM5: return FIRE;
			case KEY_NUM6: return RIGHT;
			case KEY_NUM8: return DOWN;
		}
		return super.getGameAction(keyCode);
	}
}
