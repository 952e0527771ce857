/*
 * MIDlet entry point: startApp creates one GameCanvas on its first call, makes it current and then
 * loads its assets, while later calls just show it again; destroyApp saves scores before releasing
 * the display.
 */
package sfwg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class SFWG extends MIDlet {

	public SFWG(){
		System.gc();
		unnamed.ResourceLoader.loadImage(0);			// preload the logo image
		System.gc();
	}

	public GameCanvas canvas = null;

	//--------------------------------------------------------------------------------

	public final void showCanvas(){
		if(canvas == null){
			canvas=new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			// Assets load only after the canvas is current, so the canvas is already on screen
			// while they load.
			canvas.loadAssets();
		}else{
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	//================================================================================

	public final void destroyApp(boolean unconditional){
		// Scores are saved before notifyDestroyed ends the MIDlet.
		this.canvas.saveScores();

		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	public final void pauseApp(){
		notifyPaused();
	}

	public final void startApp(){
		System.gc();
		this.showCanvas();
	}
}
