/*
 * Runs a multi-event sports game on a Nokia full-screen canvas: it loads images, strings and tone
 * data through ResourceLoader, then moves through menus, player setup, help panels, the events
 * themselves and result screens. One byte field, gameState, selects what keyPressed and paint do,
 * and panelMode picks the sub-screen inside the panel states 5 and 7. A thread in run() asks for a
 * repaint at a fixed rate. paint() calls updateLogic() before drawing, so the game advances once
 * per frame and drawing code also changes game state. keyPressed records the latest game action
 * and the time between presses, and updateLogic reads them. Results for the current tournament go
 * into levelScores, and the best three per event go into scores and scoreNames, which loadScores
 * and saveScores keep in record 1 of a record store.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import sfwg.SFWG;

/**
 * Holds the whole game as shared fields. Each event (level 0 to 5) reuses the same general-purpose
 * fields, such as lane, frame, timer, power and bobOffset, with its own meaning, so any change to
 * one event's use of a field must be checked against the others.
 */
public class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Indices into texts for the main menu items; the position of each entry is the menuIndex that
	 * the gameState 50 branch of keyPressed switches on. Entry 35 is drawn with the sound on/off
	 * text appended.
	 */
	public static final byte[] MENU_MAIN = {0, 1, 35, 2, 3};
	/**
	 * Pause menu entries as texts indices; position 0 resumes, 1 toggles sound, 2 opens the
	 * scrollable help and 3 returns to the main menu, matching the gameState 0 branch of
	 * keyPressed.
	 */
	public static final byte MENU_PAUSE[] = { 
5, 35, 6, 7 
	};

	/**
	 * Title text index for each event, indexed by level, helpPage or menuIndex. Its length of six
	 * sets the row count of scores and scoreNames, and the event chooser stops at the last entry.
	 */
	public static final byte[] EVENT_NAMES = {
8, 9, 10, 11, 12, 30
	};
	/**
	 * Filled once in the constructor from "/t"; every UI string is looked up by a fixed index into
	 * it.
	 */
	public static String[] texts;
	/**
	 * Static and assigned in the constructor from getWidth/getHeight, so every layout formula
	 * depends on the constructor having run first.
	 */
	public static int screenWidth, screenHeight;
	public RecordStore recordStore;
	/**
	 * Best three results per event, best first. Events 0 and 1 store elapsed milliseconds (lower
	 * is better), the others store points; 0 in a time slot counts as empty in recordScore.
	 */
	public long[][] scores = new long[EVENT_NAMES.length][3];
	public String[][] scoreNames = new String[EVENT_NAMES.length][3];
	/**
	 * Static and saved as the first field of the record, so the sound setting survives restarts.
	 */
	public static boolean soundOn = true;
	/**
	 * run() paces play frames to 1000/15 = 66 ms, about 15 frames per second; the other states use
	 * 50 ms.
	 */
	public static int frameRate = 15;
	
	/**
	 * lastAction and prevAction hold Canvas game actions from the two most recent presses during
	 * play. keyDown is 1 from a press until keyReleased, and updateLogic only reacts while it is
	 * 1.
	 */
	public int lastAction, keyDown, prevAction;
	/**
	 * keyElapsed is the gap in milliseconds between the last two key presses during play; the
	 * running events turn short gaps into power.
	 */
	public long keyElapsed, keyTime;
	/**
	 * running keeps run()'s loop alive; clearing it ends the game. loading is true while
	 * loadLevelAssets has not finished. saveEnabled is true in a tournament and false in practice,
	 * which decides whether results reach levelScores and the high-score table.
	 */
	public boolean running, loading, saveEnabled;
	public boolean inScroll;
	/**
	 * States seen in this code: 99 loading screen, 50 main menu, 3 player count, 4 name entry, 5
	 * tournament panels, 6 practice event chooser, 7 practice panels, 8 high scores, 9 text page,
	 * 1 playing, 0 paused, 2 event result.
	 */
	public byte gameState = 1;
	/**
	 * Index of the current event, 0 to 5; showMainMenu sets it to -1 so no event branch runs on
	 * the menu.
	 */
	public byte level = 0;
	/**
	 * Player names for the tournament, created with four slots when a new game is chosen;
	 * playerCount says how many are used.
	 */
	public String names[];
	/**
	 * Tournament results as [event][player], created as 6 by 4 when a new game starts; paint fills
	 * the current player's entry on the result screen.
	 */
	public long levelScores[][];
	public byte playerCount;
	public byte playerIndex;
	/**
	 * Index of the event whose help and title are shown. loadHelpText advances it by one before
	 * loading, so -1 leads to event 0.
	 */
	public byte helpPage;
	/**
	 * Sub-screen in states 5 and 7: 0 help text, 1 ready screen for the next player, 2 results of
	 * the event just played, 3 overall standings, 4 practice replay prompt.
	 */
	public byte panelMode;
	public String[] helpText;
	/**
	 * maxScroll is recomputed by drawHelpPanel on every draw and caps scrollPos. In name entry,
	 * scrollPos is instead the index of the selected character in the alphabet string.
	 */
	public int maxScroll, scrollPos = 0;
	/**
	 * nameCursor is the slot (0 to 2) being edited in nameChars; "_" marks an empty slot and ends
	 * the name when it is built.
	 */
	public byte nameCursor = 0;
	public String nameChars[] = {"_", "_", "_"};

	public Image imgSky;
	public Image imgHills;
	public Image imgBanner;
	public Image imgClouds;
	public Image imgRoad;
	public Image imgAthlete;
	public Image imgDigits;
	public Image imgSprites;
	public Image imgPlayer;
	public Image imgIcons;
	public Image imgTrack;

	public Random random = new Random();

	//Level 0
	public byte totalRounds = 3;
	/**
	 * Current round of event 0, compared with totalRounds when the athlete leaves the screen.
	 */
	public byte roundNo = 1;
	/**
	 * World scroll in pixels; events 0 and 3 derive it as offsetX / 10, events 2 and 5 add power /
	 * 20 per frame.
	 */
	public int scrollX;
	public int offsetX;
	/**
	 * Speed built up by the player. Events 0 and 3 keep it in 0..50, event 2 rises to 80, event 5
	 * to 120; the top bar fills 30*power/50 pixels.
	 */
	public int power;

	/**
	 * Targets hit in event 0's shooting phases; each target missed adds time to the final result.
	 */
	public byte bonusCount;
	public long score;
	public long pauseStart;
	
	/**
	 * Positions of two background hills; an x of -70 or less marks a slot as free for the spawn
	 * code to reuse.
	 */
	public short hillX[] = {-70, -70};
	public short hillY[] = {2, 6};
	
	/**
	 * Per-target animation frame; in event 0, -100 marks a target whose hit animation has finished
	 * so it is no longer drawn. spriteHit says which targets or barrels were struck.
	 */
	public short spriteFrame[];
	public boolean spriteHit[];
	public boolean started = true, finished, showMessage;
	/**
	 * timer is a frame countdown reused by several events. tempo is event 0's rhythm value;
	 * updateLogic never lets it fall below 600, and paint divides it by 10 for the aim speed and
	 * the blink rate.
	 */
	public int timer = 0, tempo = 600;
	public long blinkTime = System.currentTimeMillis();
	public boolean blinkOn;
	
	/**
	 * Position and animation frame of event 0's shot; both coordinates at 0 means no shot is in
	 * flight.
	 */
	public byte shotX, shotY, shotFrame;

	/**
	 * Field initializers run before the constructor body sets screenHeight, so startY starts from
	 * whatever screenHeight held then; paint reassigns both values on every frame of the shooting
	 * phase before a shot can use them.
	 */
	public byte startX = 21, startY = (byte)(screenHeight-30+10-47);
	
	public int playerX;

	//Level 1
	public int trackOffset;
	/**
	 * Event 1 speed, clamped to 0..60 in paint; at 60 or above the scenery moves at full turn
	 * rate, below it at half.
	 */
	public int speed;
	/**
	 * Set in event 1 when the sled leaves the track sideways; it stops curves pushing the player
	 * and forces the special crash score.
	 */
	public boolean overturned = false;

	public static final Font fontBig = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Small offset for bobbing arrows and blinking prompts; bobDirection is its step, flipped at
	 * the ends of the range. Several screens also use it as a plain frame counter.
	 */
	public short bobOffset;
	public short bobDirection = 1;
	public short frame;

	/**
	 * Reused per event: target index in event 0, speed adjustment per frame in event 1, combo
	 * multiplier in event 2, balance drift in event 5.
	 */
	public short lane = 1;
	public byte menuIndex;

	/**
	 * Row indices into spriteFrames for event 0's runner; nextAnimId is queued by updateLogic and
	 * takes over when the current animation ends.
	 */
	public byte animId = 0, nextAnimId = animId;
	/**
	 * Event 1 map marker coordinates as x,y byte pairs, one pair per four track frames: frame
	 * 1215, the last of 1216, reads bytes 606 and 607 of the 610 loaded.
	 */
	public byte pathPoints[];
	
	/**
	 * Row index into spriteFrames for the current animation in events 2 to 5; each event gives its
	 * rows their own transitions in paint.
	 */
	public byte animState = 12;
	/**
	 * Last trick finished in event 2, or 13 right after take-off; a repeat of the same trick
	 * resets the combo.
	 */
	public byte prevAnimId;

	/**
	 * Vertical position of the athlete; event 3 keeps it in hundredths of a pixel, the others in
	 * pixels.
	 */
	public int yPos;
	public int verticalVel;
	/**
	 * Event 5 posture value, clamped to 0..80 in paint; values near the middle slow the descent
	 * least.
	 */
	public short balance = 0;

	//Level 3
	public byte barrelCount = 3;
	
	//Level 3, 4
	public int posX, posY, velX, velY;

	//Sprites etc
	public static byte[][] spriteFrames;
	/**
	 * Event-specific byte data: road heights per column in event 0, track segment types per frame
	 * in event 1.
	 */
	public byte trackData[];

	/**
	 * Time the event started; resuming from pause adds the pause length so clocks and time scores
	 * leave the pause out.
	 */
	public long startTime = System.currentTimeMillis();

	public SFWG midlet;

	/**
	 * Two tone sequences loaded in loadAssets; playSound treats index 2 as vibration, not as a
	 * slot here.
	 */
	public Sound[] sounds = new Sound[2];

	/**
	 * Sets state 99 before the first repaint so paint shows the loading screen while strings and
	 * the score record load.
	 */
	public GameCanvas(SFWG midlet) {
		// Sets light 0 to level 100; keyPressed repeats this on every key so the backlight stays
		// on.
		DeviceControl.setLights(0, 100);
		this.midlet = midlet;
		gameState = 99;
		System.gc();
		// Screen size must be known before any layout, including the loading screen painted just
		// below.
		screenWidth = getWidth();
		screenHeight = getHeight();
		repaint();
		serviceRepaints();
		try { 
                    // Created if absent; if opening fails recordStore stays null, and loadScores
                    // then falls into its reset branch.
                    recordStore = RecordStore.openRecordStore("highscores", true);
                } catch (Exception e) { }
		// Strings and the animation tables are loaded before the first menu draw, which indexes
		// both.
		texts = ResourceLoader.readStrings("/t");
		spriteFrames = ResourceLoader.readByteArrays("/a");
		// Needs recordStore set above; record 1 holds the sound setting and the high-score table.
		loadScores();
	}

	/**
	 * Loads the shared images, starts the render thread and the tone data, then enters the main
	 * menu; it must run once before play because paint draws imgSky, imgClouds and imgDigits
	 * without null checks outside state 99.
	 */
	public final void loadAssets() {
		running = true;
		System.gc();
		// The sky and clouds come first so the loading screen, which checks both for null, can
		// show them while the rest loads.
		imgSky = ResourceLoader.loadImage(0);

		System.gc();
		// gameState is still 99 here, so this repaint draws the loading screen with the new sky.
		repaint();
		serviceRepaints();


		imgClouds = ResourceLoader.loadImage(5);
		System.gc();
		repaint();
		serviceRepaints();
		System.gc();

		imgHills = ResourceLoader.loadImage(4);
		System.gc();
		imgDigits = ResourceLoader.loadImage(10);
		System.gc();
		imgRoad = ResourceLoader.loadImage(1);
		System.gc();
		imgBanner = ResourceLoader.loadImage(15);
		System.gc();

		// The thread starts while gameState is 99, and run() skips repaint in that state, so
		// nothing else is drawn until showMainMenu sets state 50.
		new Thread(this).start();
		try {
			// Tones are optional: any failure leaves the slot null, and playSound checks for null
			// before playing.
			sounds[0] = new Sound(ResourceLoader.readBytes("/m0", 61)
				, Sound.FORMAT_TONE);
			sounds[1] = new Sound(ResourceLoader.readBytes("/m2", 39)
				, Sound.FORMAT_TONE);
			System.gc();
		} catch (Exception ex) {}

		// false skips the extra loading-screen paint, since the loading screen is already showing.
		showMainMenu(false);
	}

	/**
	 * Reads record 1 in this layout: a boolean for soundOn, then for each event and each of its
	 * three places a long score followed by a UTF name. saveScores writes the same order, so both
	 * must change together.
	 */
	private final void loadScores() {
		//Load saved scores
		try {
			// A missing record, a null store or short data all throw here or below and end in the
			// reset branch.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			// soundOn is set before the table loops, so if reading fails later the sound setting
			// already read stays in place.
			soundOn = in.readBoolean();
			for (int i = 0; i < scores.length; i++) {
				for (int ii = 0; ii < scores[i].length; ii++) {
					scores[i][ii] = in.readLong();
					scoreNames[i][ii] = in.readUTF();
				}
			}
			in.close();
		}
		catch (Exception e) {
			// Clears every slot to 0 and "---" so the high-score screen and recordScore find a
			// complete table.
			for (int i = 0; i < scores.length; i++) {
				for (int ii = 0; ii < scores[i].length; ii++) {
					scores[i][ii] = 0;
					scoreNames[i][ii] = "---";
				}
			}
		}
	}

	/**
	 * Frees event assets and reloads only the menu images, then shows the title screen (state 50
	 * with showMessage false). draw is true when called from a key handler, so the loading screen
	 * is painted at once while memory is released.
	 */
	private final void showMainMenu(boolean draw) {
		gameState = 99;
		saveEnabled = false;
		level = -1;
		menuIndex = 0;

		//Animation
		frame = 0;
		lane = 1;
		bobOffset = 0;
		bobDirection = 1;
		scrollPos = 0;
		timer = 0;
		// Forces the state 99 frame through now, because run() does not repaint in state 99.
		if (draw) {
			repaint();
			serviceRepaints();
		}
		// Clearing every large reference before System.gc gives the loader room for the next
		// images.
		imgRoad = null;
		imgHills = null;
		imgTrack = null;
		imgBanner = null;
		trackData = null;
		pathPoints = null;
		imgAthlete = null;
		imgSprites = null;
		imgPlayer = null;
		pathPoints = null;
		helpText = null;
		imgIcons = null;
		playerIndex = 0;

		//Garbage
		System.gc();

		//Images
		imgRoad = ResourceLoader.loadImage(1);
		// Each load is followed by a collection, as elsewhere, to keep free memory as high as
		// possible between image loads.
		System.gc();
		imgBanner = ResourceLoader.loadImage(15);
		System.gc();
		imgAthlete = ResourceLoader.loadImage(16);
		System.gc();

		// Set last so paint never draws the menu while its images are still null.
		gameState = 50;
		showMessage = false;
	}

	/**
	 * Starts a tournament after names are entered: helpPage -1 makes the first loadHelpText step
	 * land on event 0, and saveEnabled makes results count.
	 */
	private final void beginNewGame() {
		gameState = 99;
		// loadHelpText adds one before loading, so -1 leads to "/h0" and event 0.
		helpPage = -1;
		panelMode = 0;
		playerIndex = 0;
		// The result screen and recordScore only store scores when this is true.
		saveEnabled = true;
		resetLevel();
	}

	/**
	 * Moves to the next event: shows its help and loads its assets. When loadHelpText has run past
	 * the last event it sets panelMode 3, so the overall standings are shown and nothing is
	 * loaded.
	 */
	private final void resetLevel() {
		scrollPos = 0;
		loadHelpText();
		gameState = 5;
		// panelMode is 3 only after the last event's help has been passed; then the standings
		// panel stays and the asset load is skipped.
		if (panelMode != 3) {
			panelMode = 0;
			loading = true;
			repaint(); serviceRepaints();
			// level follows helpPage, which loadHelpText has just advanced; loadLevelAssets reads
			// level to choose the files.
			level = helpPage;
			loadLevelAssets();
		}
	}

	/**
	 * Frees event assets, advances helpPage by one and loads its help strings and icon image. Past
	 * event 5 it sets an empty help text and panelMode 3 so the standings show instead.
	 */
	private final void loadHelpText() {
		gameState = 99;
		repaint(); serviceRepaints();
		imgRoad = null;
		imgHills = null;
		imgTrack = null;
		imgBanner = null;
		trackData = null;
		pathPoints = null;
		imgAthlete = null;
		imgSprites = null;
		imgPlayer = null;
		pathPoints = null;
		helpText = null;
		imgIcons = null;
		System.gc();

		// Retries until helpText is set; an exception in a pass yields the thread before trying
		// again.
		while (helpText == null) {
			try {
				// Each branch moves helpPage forward by one, for example 1 becomes 2 and loads
				// "/h2"; practice mode sets helpPage to the chosen event minus one to land on the
				// chosen event here.
				if (helpPage < 0) {
					helpPage = 0;
					helpText = ResourceLoader.readStrings("/h0");
				} else if (helpPage == 0) {
					helpPage = 1;
					helpText = ResourceLoader.readStrings("/h1");
				} else if (helpPage == 1) {
					helpPage = 2;
					helpText = ResourceLoader.readStrings("/h2");
				} else if (helpPage == 2) {
					helpPage = 3;
					helpText = ResourceLoader.readStrings("/h3");
				} else if (helpPage == 3) {
					helpPage = 4;
					helpText = ResourceLoader.readStrings("/h4");
				} else if (helpPage == 4) {
					helpPage = 5;
					helpText = ResourceLoader.readStrings("/h5");
				} else {
					// A one-element text keeps drawHelpPanel's loop from failing if the help panel
					// is drawn for this state.
					helpText = new String[] {""};
					panelMode = 3;
				}
				System.gc();
				imgIcons = ResourceLoader.loadImage(18);
				System.gc();
			} catch (Exception ext) { Thread.yield(); }
		}
	}

	/**
	 * Called when a player confirms their result: the next player gets the ready screen (panelMode
	 * 1); after the last player, playerIndex wraps to 0 and the event results (panelMode 2) show.
	 * With playerCount 3, indexes 0 and 1 lead to panel 1 and index 2 to panel 2.
	 */
	private final void nextPlayer() {
		// playerCount is at least 1, so for one player this goes straight to the results panel.
		if (playerIndex < playerCount-1) {
			playerIndex++;
			bobOffset = 0;
			bobDirection = 0;
			panelMode = 1;
			gameState = 5;
		} else {
			// Resetting here makes the next event start with the first player.
			playerIndex = 0;
			bobOffset = 0;
			bobDirection = 0;
			panelMode = 2;
			gameState = 5;
		}
	}

	/**
	 * Loads the images and data the current level needs, retrying on any exception until a full
	 * pass sets loading to false. While loading is true, paint shows "<LOADING>" in panel 0 and
	 * keyPressed ignores FIRE there.
	 */
	public final void loadLevelAssets() {

		Thread.yield();

		// loading is set true by the caller before this call; only the end of a pass without
		// exceptions clears it.
		while (loading) {
			try {

			// Each event starts with the first player.
			playerIndex = 0;
		if (level == 0) {
				System.gc();
				imgRoad = ResourceLoader.loadImage(1);
				System.gc();
				imgHills = ResourceLoader.loadImage(4);
				System.gc();
				imgAthlete = ResourceLoader.loadImage(11);
				System.gc();
				imgSprites = ResourceLoader.loadImage(6);
				System.gc();
				imgPlayer = ResourceLoader.loadImage(7);
				System.gc();

				// Road heights, one byte per column; the length 465 is the lap length because
				// event 0 ends a lap when scrollX reaches it.
				trackData = ResourceLoader.readBytes("/b", 465);
				System.gc();

				shotY = 0;
				shotX = 0;
		} else if (level == 1) {
				imgTrack = ResourceLoader.loadImage(9);
				System.gc();
				imgAthlete = ResourceLoader.loadImage(12);
				System.gc();
				imgSprites = ResourceLoader.loadImage(8);
				System.gc();
				// One track segment type per frame of the run; the 1216-byte track and the
				// 610-byte map path are read together because paint indexes both with the same
				// frame counter.
				trackData = ResourceLoader.readBytes("/r", 1216);
				pathPoints = ResourceLoader.readBytes("/bm", 610);
				frame = 0;
				System.gc();
		} else if (level == 2) {
				System.gc();
				imgRoad = ResourceLoader.loadImage(2);
				System.gc();
				imgHills = ResourceLoader.loadImage(4);
				System.gc();
				imgAthlete = ResourceLoader.loadImage(17);
				System.gc();
				imgSprites = ResourceLoader.loadImage(3);
				System.gc();
		} else if (level == 5) {
				System.gc();
				imgRoad = ResourceLoader.loadImage(2);
				System.gc();
				imgHills = ResourceLoader.loadImage(4);
				System.gc();
				imgAthlete = ResourceLoader.loadImage(14);
				System.gc();
				imgSprites = ResourceLoader.loadImage(3);
				System.gc();
				imgTrack = ResourceLoader.loadImage(19);
				System.gc();
		} else if (level == 3) {
				System.gc();
				imgRoad = ResourceLoader.loadImage(1);
				System.gc();
				imgHills = ResourceLoader.loadImage(4);
				System.gc();
				imgAthlete = ResourceLoader.loadImage(11);
				System.gc();
				imgSprites = ResourceLoader.loadImage(6);
				System.gc();
				imgPlayer = ResourceLoader.loadImage(14);
				System.gc();
		} else if (level == 4) {
				System.gc();
				imgRoad = ResourceLoader.loadImage(1);
				System.gc();
				imgHills = ResourceLoader.loadImage(4);
				System.gc();
				imgAthlete = ResourceLoader.loadImage(17);
				System.gc();
				imgSprites = ResourceLoader.loadImage(13);
				System.gc();
				imgPlayer = ResourceLoader.loadImage(7);
				System.gc();
		}
				// Reached only when every load in the chosen branch succeeded.
				loading = false;
			} catch (Exception ext) { Thread.yield(); }
		}
	}

	/**
	 * Resets all per-run state before gameState 1, then applies per-event starting values. Called
	 * when the player starts an event from a panel; it plays tone 1 as a start signal.
	 */
	public final void loadLevel() {

		playSound(1, false);

		spriteFrame = new short[5];
		spriteHit = new boolean[5];

		// A reset below the 600 floor that updateLogic enforces for event 0, so the first event 0
		// update brings it up to 600.
		tempo = 60;

		// Event 2 starts with its platform 100 pixels off the left edge and a power of 20.
		offsetX = level == 2 ? -100 : 0;
		scrollX = 0;
		power = level == 2 ? 20 : 0;
		frame = 0;
		bobOffset = 0;
		bobDirection = 0;
		started = false;
		finished = false;
		showMessage = true;
		roundNo = 1;
		shotY = 0;
		shotX = 0;
		shotFrame = 0;
		timer = 20;
		bonusCount = 0;
		score = 0;
		startTime = System.currentTimeMillis();

		// Starting lateral position for event 1; paint divides playerX by 4 to index the tables in
		// spriteFrames rows 7 to 11.
		playerX = spriteFrames[7].length/2;

		lane = 1;
		speed = 20;
		overturned = false;
		
		// Default height; events 3, 4 and 5 set their own positions below or in paint.
		yPos = screenHeight/2;
		animState = 12;
		prevAnimId = animState;

		trackOffset = 0;

		//Level 5
		if (level == 5) {
			// -1000 keeps the platform off-screen until scrolling passes 400; verticalVel -1000 is
			// the on-ground marker for event 5's physics.
			offsetX = -1000;
			power = 30;
			balance = 0;
			verticalVel = -1000;
		}
		//Level 4
		else if (level == 4) {
			// The ball moves in hundredths of a pixel: it starts 2 px from the left, two-thirds of
			// the way down, moving right and upward.
			playerX = screenWidth/2;
			animState = 22;
			// posY holds the same unit: a screen height of 208 gives (208-69)*100 = 13900.
			posX = 200;
			posY = (screenHeight-screenHeight/3)*100;
			velX = 196;
			velY = -350;

		}
		//Level 3
		else if (level == 3) {
			// In event 3, started true is the barrel-count selection screen, not the run; the
			// first FIRE or UP press ends it.
			started = true;
			// Fifteen slots match the largest barrel count that keyPressed allows.
			spriteFrame = new short[15];
			spriteHit = new boolean[15];
			verticalVel = 0;
			yPos = screenHeight*100;
			posX = 400;
			animState = 0;
		}

		// Three is the smallest choice; keyPressed keeps the count in 3..15.
		barrelCount = 3;
		//Create initial sprites
		for (int i = 0; i < spriteFrame.length; i++) {
			// Slots start at 0 and become 1 here; only a row 2 animation of length 1 or less gives
			// a random start.
			if (++spriteFrame[i] >= spriteFrames[2].length) {
				// random.nextInt() % n lies in -(n-1)..n-1; negating a negative result keeps the
				// index valid, for example -7 % 5 = -2 becomes 2.
				spriteFrame[i] = (short) (random.nextInt() % spriteFrames[2].length);

					if (spriteFrame[i] < 0) {
						spriteFrame[i] *= -1;
					}
				spriteHit[i] = false;
			}
		}
	}

	/**
	 * Dispatches keys by gameState. Soft-key codes -6, -7 and -5 are the FullCanvas soft keys
	 * KEY_SOFTKEY1, 2 and 3. During play it records the action and the time since the previous
	 * press for updateLogic.
	 */
	public final void keyPressed(final int keyCode) {
		final int gameAction = getGameAction(keyCode);
		// The star key toggles sound in any state; playSound(-1) only stops whatever is playing.
		if (keyCode == Canvas.KEY_STAR) {
			soundOn = !soundOn;
			playSound(-1, false);
		}
		DeviceControl.setLights(0, 100);
		//Pause
		if (gameState == 0) {
			// Any key other than 5, FIRE or soft key -6 navigates; those three select the
			// highlighted item.
			if (keyCode != Canvas.KEY_NUM5 && gameAction != FIRE && keyCode != -6) {
				// -7 first leaves the help view, then resumes from the menu.
				if (keyCode == -7) {
					if (inScroll) {
						inScroll = false;
					} else {
						gameState = 1;
						// Adding the pause length to startTime keeps the event clock and
						// time-based scores from counting the pause.
						startTime += System.currentTimeMillis()-pauseStart;
					}
				} else if (keyCode == Canvas.KEY_NUM2 || gameAction == UP) {
					if (inScroll) {
						// Scrolls help text by 6 px; the lower bound is 0 and the upper bound is
						// maxScroll from the last drawHelpPanel call.
						scrollPos -= 6;
						if (scrollPos < 0) {
							scrollPos = 0;
						}
					} else {
						if (menuIndex > 0) {
							--menuIndex;
						}
					}
				} else if (keyCode == Canvas.KEY_NUM8 || gameAction == DOWN) {
					if (inScroll) {
						scrollPos += 6;
						if (scrollPos > maxScroll) {
							scrollPos = maxScroll;
						}
					} else {
						if (menuIndex < MENU_PAUSE.length - 1) {
							++menuIndex;
						}
					}
				}
			} else {
				// menuIndex follows the MENU_PAUSE order: resume, sound, help, main menu.
				if (menuIndex == 0) {
					gameState = 1;
					startTime += System.currentTimeMillis()-pauseStart;
				} else if (menuIndex == 1) {
					soundOn = !soundOn;
				} else if (menuIndex == 2) {
					inScroll = true;
				} else if (menuIndex == 3) {
					showMainMenu(true);
				}
			}
		} else if (gameState == 3) {
			// Player count screen: -6 goes on to name entry for the first player, -7 back to the
			// menu.
			if (keyCode == -6) {
				playerIndex = 0;
				gameState = 4;
			} else if (keyCode == -7) {
				//menu
				menuIndex = 0;
				bobOffset = 0;
				bobDirection = 0;
				gameState = 50;
			} else if (gameAction == UP) {
				// Keeps playerCount within 1..names.length, that is 1..4; paint hides the arrow at
				// each end.
				if (playerCount > 1) {
					--playerCount;
				}
			} else if (gameAction == DOWN) {
				if (playerCount < names.length) {
					++playerCount;
				}
			}
		} else if (gameState == 6 || gameState == 8 || gameState == 9) {
			// In states 8 and 9 only -7 and the arrows do anything; -6 starts the chosen practice
			// event only in state 6.
			if (keyCode == -6) {
				if (gameState == 8 || gameState == 9) {
					return;
				}
				gameState = 99;
				repaint(); serviceRepaints();
				// loadHelpText adds one, so menuIndex 2 sets helpPage 1 and ends on event 2's
				// help.
				helpPage = (byte)(menuIndex-1);
				loadHelpText();
				gameState = 7;	
				panelMode = 0;
				loading = true;
				repaint(); serviceRepaints();
				// Practice uses state 7 panels; level follows the advanced helpPage for the asset
				// load.
				level = helpPage;

				loadLevelAssets();
			} else if (keyCode == -7) {
				menuIndex = 0;
				bobOffset = 0;
				bobDirection = 0;
				gameState = 50;
			} else if (gameAction == UP) {
				if (menuIndex > 0) {
					--menuIndex;
				}
			} else if (gameAction == DOWN) {
				if (menuIndex < EVENT_NAMES.length - 1) {
					++menuIndex;
				}
			}
		} else if (gameState == 4) {
			// Confirms the current player's name: stores the character under the cursor, builds
			// the name from the slots up to the first "_", then moves to the next player. After
			// the last player the tournament starts.
			if (keyCode == -6) {
				// scrollPos indexes the 40-character alphabet, which UP and DOWN keep in 0..39.
				nameChars[nameCursor] = String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ-*.1234567890<".charAt(scrollPos));
				final StringBuffer nameBuf = new StringBuffer();
				// Stops at the first empty slot, so "A","B","_" gives "AB" and an all-empty entry
				// gives "".
				for (int i = 0; i < nameChars.length; i++) {
					if (nameChars[i].equals("_")) {
						break;
					} else {
						nameBuf.append(nameChars[i]);
					}
				}
				names[playerIndex] = nameBuf.toString();

				scrollPos = 0;
				nameChars = new String[] {"_", "_", "_"};
				nameCursor = 0;
				playerIndex++;
				if (playerIndex >= playerCount) {
					beginNewGame();
				}
			} else if (gameAction == LEFT) {
				if (nameCursor > 0) {
					// Clears the slot under the cursor, then moves the cursor back; at slot 0
					// nothing happens.
					nameChars[nameCursor--] = "_";
				}
			} else if (gameAction == UP) {
				if (scrollPos > 0) {
					scrollPos--;
				}
			} else if (gameAction == DOWN) {
				if (scrollPos < "ABCDEFGHIJKLMNOPQRSTUVWXYZ-*.1234567890<".length()-1) {
					++scrollPos;
				}
			} else if (gameAction == FIRE || gameAction == RIGHT) {
				// Writes the current character and advances; at the last slot the cursor stays and
				// later presses overwrite it.
				nameChars[nameCursor] = String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ-*.1234567890<".charAt(scrollPos));
				if (nameCursor < nameChars.length-1) {
					++nameCursor;
				}
			} else if (keyCode == -7 || keyCode == -5) {
				menuIndex = 0;
				bobOffset = 0;
				bobDirection = 0;
				gameState = 50;
			}
		} else if (gameState == 5 || gameState == 7) {
			// Panel keys: -6 continues from results or standings, -7 leaves the practice prompt,
			// FIRE starts play from the help or ready panels, UP and DOWN scroll the help.
			if (keyCode == -6) {
				if (gameState == 5) {
					// Results panel leads to the next event's help; the standings panel (after the
					// last event) goes back to the menu.
					if (panelMode == 2) {
						resetLevel();
					} else if (panelMode == 3) {
						showMainMenu(true);
					}
				} else {
					// Practice replay prompt: -6 plays the same event again.
					if (panelMode == 4) {
						loadLevel();
						gameState = 1;
					}
				}
			}
			else if (keyCode == -7) {
				if (panelMode == 4) {
					showMainMenu(true);
				}
			}
			else if (keyCode == Canvas.KEY_NUM5 || gameAction == FIRE) {
				// The ready panel starts the current player's run.
				if (panelMode == 1) {
					loadLevel();
					gameState = 1;
				} else if (panelMode == 0 && !loading) {
					bobOffset = 0;
					bobDirection = 0;
					if (gameState == 5) {
						panelMode = 1;
					} else {
						loadLevel();
						gameState = 1;
					}
				} else if (panelMode == 3) {
				}
			} else if (keyCode == Canvas.KEY_NUM2 || gameAction == UP) {
				// Scrolling only applies to the help panel; other panels do not scroll.
				if (panelMode == 0) {
					scrollPos -= 6;
					if (scrollPos < 0) {
						scrollPos = 0;
					}
				}
			} else if (keyCode == Canvas.KEY_NUM8 || gameAction == DOWN) {
				if (panelMode == 0) {
					scrollPos += 6;
					if (scrollPos > maxScroll) {
						scrollPos = maxScroll;
					}
				}
			}
			repaint(); serviceRepaints();
		} else if (gameState == 2) {
			// -6 on the result screen: a tournament files the score into the high-score table and
			// moves on; practice shows the replay prompt.
			if (keyCode == -6) {
				// levelScores[level][playerIndex] was filled by paint while this screen was shown,
				// so for event 0 it already includes the miss penalty.
				if (saveEnabled) {
					recordScore(level, levelScores[level][playerIndex], names[playerIndex]);
					nextPlayer();
				} else {
					panelMode = 4;
					gameState = 7;
				}
			}

		} else if (gameState == 50) {
			// Any key other than 5, FIRE or -6 navigates the main menu; those three open the list
			// or select an item.
			if (keyCode != Canvas.KEY_NUM5 && gameAction != FIRE && keyCode != -6) {
				// -7 clears running, which ends run()'s loop and calls destroyApp.
				if (keyCode == -7) {
					running = false;
					showMessage = false;
					menuIndex = 0;
					bobOffset = 0;
					bobDirection = 1;
				} else if (keyCode == Canvas.KEY_NUM2 || gameAction == UP) {
					if (showMessage) {
						if (menuIndex > 0) {
							--menuIndex;
						}
					}
				} else if (keyCode == Canvas.KEY_NUM8 || gameAction == DOWN) {
					if (showMessage) {
						if (menuIndex < MENU_MAIN.length - 1) {
							++menuIndex;
						}
					}
				}
			} else {
				// The first select press on the title screen only reveals the menu list.
				if (!showMessage) {
					showMessage = true;
					bobOffset = 0;
					bobDirection = 1;
				} else {
					// Cases follow MENU_MAIN order.
					switch (menuIndex) {
						case 0: {
							// A new tournament: one player by default, four name slots and six
							// events by four players of results.
							playerCount = 1;
							// Name entry writes into this array; its length also caps the player
							// count.
							names = new String[4];
							levelScores = new long[6][4];
							gameState = 3;
							break;
						}
						case 1:
							gameState = 6;
							saveEnabled = false;
							break;
						case 2:
							// Sound is toggled in place: returning here keeps the menu open and
							// menuIndex unchanged.
							soundOn = !soundOn;
							return;
						case 3:
							gameState = 8;
							break;
						case 4:
							gameState = 9;
							break;
						case 5:
							running = false;
							break;
					}
					showMessage = false;
					menuIndex = 0;
					bobOffset = 0;
					bobDirection = 1;
				}
			}
		} else {
			// Measured on every press during play; the running events reward short gaps.
			keyElapsed = System.currentTimeMillis()-keyTime;
			keyTime = System.currentTimeMillis();
			// Either soft key pauses and records the time so resume can shift startTime.
			if (keyCode == -7 || keyCode == -6) {
				gameState = 0;
				menuIndex = 0;
				pauseStart = System.currentTimeMillis();
			}
			else if (gameAction == FIRE) {
				// Each press shifts the last action into prevAction so updateLogic can spot a LEFT
				// following a RIGHT and the reverse.
				prevAction = lastAction;
				lastAction = FIRE;
				keyDown = 1;
				// FIRE is handled at once as well as on the next frame so a shot starts on the
				// press.
				updateLogic();
			} else if (gameAction == LEFT) {
				prevAction = lastAction;
				lastAction = LEFT;
				keyDown = 1;
			} else if (gameAction == RIGHT) {
				prevAction = lastAction;
				lastAction = RIGHT;
				keyDown = 1;
			} else if (gameAction == UP) {
				prevAction = lastAction;
				lastAction = UP;
				keyDown = 1;
			} else if (gameAction == DOWN) {
				prevAction = lastAction;
				lastAction = DOWN;
				keyDown = 1;
			}

			//Level 3
			if (level == 3) {
				// On the selection screen (started true), LEFT and RIGHT change the barrel count
				// within 3..15.
				if (lastAction == LEFT && keyDown == 1 && barrelCount > 3) {
					if (started) {
						barrelCount--;
					}
				} else if (lastAction == RIGHT && keyDown == 1 && barrelCount < 15) {
					if (started) {
						barrelCount++;
					}
				} else if ((lastAction == FIRE || lastAction == UP) && keyDown == 1) {
					// A jump starts only after the selection screen, before the run has finished
					// and while on the ground (verticalVel 0).
					if (!started && !finished && verticalVel == 0) {
						// verticalVel and yPos are in hundredths: the athlete is lifted 4 px and
						// moves up 2.4 px per frame, and paint adds 9 per frame as gravity.
						verticalVel = -240;
						yPos = yPos-400;
						frame = 0;
						lane = 0;
						bobOffset = 0;
						finished = false;
						animState = 28;
					}
					// Cleared after the jump check, so the press that leaves the selection screen
					// does not also jump.
					started = false;
				}
			}
		}
	}

	/**
	 * Any release ends the held action, whatever key was held before.
	 */
	public final void keyReleased(final int keyCode) {
		keyDown = 0;
	}

	public final void keyRepeated(final int keyCode) {
	}
	
	/**
	 * Turns the current key state into game changes for the events driven by input. paint calls it
	 * every frame and keyPressed calls it on FIRE, so with a key still down the same branch can
	 * run on several frames in a row.
	 */
	private final void updateLogic() {

		//Level 0
		if (gameState == 1 && level == 0) {
			// In event 0, started true is the shooting phase; false is the running phase.
			if (started) {
				// A shot starts only when none is in flight.
				if (lastAction == FIRE && keyDown == 1) {
					if (shotX == 0 && shotY == 0) {
						// Targets sit 18 px apart, so lane picks the target; frame is the
						// athlete's current sway, so the shot's height depends on the timing of
						// the press.
						shotX = (byte)(startX + lane*18 - 6);
						shotY = (byte)(startY + frame - 8);
						shotFrame = 0;
					}
				}
				// Shooting drains power and tempo; tempo is floored at 600 below.
				power = 0;
				tempo -= 2;
			} else {
				//Left after right
				if (lastAction == LEFT && keyDown == 1 && prevAction == RIGHT) {
					// Alternating presses add (1000 - gap) / 150, capped at 5: a 400 ms gap gives
					// 600/150 = 4, a 100 ms gap gives 6 and is capped to 5; gaps of 1000 ms or
					// more cost 2 power instead.
					if (keyElapsed < 1000) {
						int temp = (int) ((1000 - keyElapsed) / 150);
						if (temp > 5) {
							temp = 5;
						}
						power += temp;
						tempo += temp;
					} else {
						power -= 2;
					}
					// Only the LEFT stride restarts the stride animation; the RIGHT stride only
					// adds power.
					if (animId != 1) {
						animId = 1;
						bobOffset = 0;
					}
					nextAnimId = 1;
				} else if (lastAction == RIGHT && keyDown == 1 && prevAction == LEFT) {
					if (keyElapsed < 1000) {
						int temp = (int) ((1000 - keyElapsed) / 150);
						if (temp > 5) {
							temp = 5;
						}
						power += temp;
						tempo += temp;
					} else {
						power -= 2;
					}
				}
				else {
					// Without an alternating press, power and tempo fall each frame.
					power-=2;
					tempo--;
				}
			}
			// 600 is the floor; paint turns tempo/10 = 60 into one blink per second.
			if (tempo <= 600) {
				tempo = 600;
			}
			// Power stays within 0..50.
			if (power < 0) {
				power = 0;
			} else if (power > 50) {
				power = 50;
			}
			// offsetX holds tenths of a pixel: at full power 50 the scene scrolls 5 px per frame.
			offsetX += power;
			scrollX = offsetX/10;
		}
			
		//Level 3
		else if (gameState == 1 && level == 3) {
			// In event 3, started true is the selection screen; power is only built once the run
			// is under way.
			if (!started) {
				if (lastAction == LEFT && keyDown == 1 && prevAction == RIGHT) {
					if (keyElapsed < 1000) {
						int temp = (int) ((1000 - keyElapsed) / 150);
						if (temp > 5) {
							temp = 5;
						}
						if (!finished) {
							power += temp;
						}
					} else {
						// Decay is skipped while airborne, so a jump keeps its speed.
						if (verticalVel == 0) {
						power -= 2;
						}
					}

					if (animState == 0) {
						animState = 1;
						frame = 0;
					}
				} else if (lastAction == RIGHT && keyDown == 1 && prevAction == LEFT) {
					if (keyElapsed < 1000) {
						int temp = (int) ((1000 - keyElapsed) / 150);
						if (temp > 5) {
							temp = 5;
						}
						if (!finished) {
							power += temp;
						}
					} else {
						if (verticalVel == 0) {
							power -= 2;
						}
					}
				}
				else {
					if (verticalVel == 0) {
						power-=2;
					}
				}

				// Animation 31 is set in paint on contact with the barrels, and it drains power
				// faster.
				if (animState == 31) {
					power-=2;
				}

				if (power < 0) {
					power = 0;
				} else if (power > 50) {
					power = 50;
				}
				offsetX += power;
				scrollX = offsetX/10;
			}
		}

		//Level 1
		else if (gameState == 1 && level == 1) {
			// Steering moves 4 units per frame, exactly one column of the lookup tables since
			// paint divides playerX by 4.
			if (lastAction == LEFT && keyDown == 1) {
				playerX -= 4;
			} else if (lastAction == RIGHT && keyDown == 1) {
				playerX += 4;
			}
		}
		//Level 2
		else if (gameState == 1 && level == 2) {
			// Tricks can only start from row 13 or 18, the airborne rows paint sets after
			// take-off.
			if (lastAction == LEFT && keyDown == 1) {
				if (animState == 13 || animState == 18) {
					animState = 16;
					frame = 0;
				}
			} else if (lastAction == RIGHT && keyDown == 1) {
				if (animState == 13 || animState == 18) {
					animState = 17;
					frame = 0;
				}
			} else if (lastAction == UP && keyDown == 1) {
				if (animState == 13 || animState == 18) {
					animState = 15;
					frame = 0;
				}
			} else if (lastAction == DOWN && keyDown == 1) {
				if (animState == 13 || animState == 18) {
					animState = 14;
					frame = 0;
				}
			}
		}
		//Level 5
		else if (gameState == 1 && level == 5) {
			// Balance changes only in row 28, the airborne row; paint clamps it to 0..80.
			if ((lastAction == UP || lastAction == LEFT) && keyDown == 1) {
				if (animState == 28) {
					balance += 6;
				}
			}
			else if ((lastAction == DOWN || lastAction == RIGHT) && keyDown == 1) {
				if (animState == 28) {
					balance -= 6;
				}
			}
		}
		//Level 4
		else if (gameState == 1 && level == 4) {
			// Once time is up no new moves start; the ball is left to land.
			if (finished) {
				return;
			}
			// Moves only start from the idle row 22; paint returns to 22 when a move's animation
			// ends.
			if (lastAction == LEFT && keyDown == 1) {
				if (animState == 22) {
					// Side steps stop 18 px from either edge.
					if (playerX > 18) {
						animState = 26;
						frame = 0;
					}
				}
			} else if (lastAction == RIGHT && keyDown == 1) {
				if (animState == 22) {
					if (playerX < screenWidth-18) {
						animState = 27;
						frame = 0;
					}
				}
			} else if (lastAction == UP && keyDown == 1) {
				if (animState == 22) {
					animState = 24;
					frame = 0;
				}
			} else if (lastAction == DOWN && keyDown == 1) {
				if (animState == 22) {
					animState = 25;
					frame = 0;
				}
			} else if (lastAction == FIRE && keyDown == 1) {
				if (animState == 22) {
					animState = 23;
					frame = 0;
				}
			}
		}
	}

	/**
	 * Draws the screen for the current gameState. Apart from state 99 it first runs updateLogic,
	 * and during play it also moves the game forward. Any exception in a frame is printed and the
	 * rest of that frame is skipped.
	 */
	public final void paint(final Graphics graphics) {

		// The loading screen draws only images it finds non-null, since it appears while they are
		// being loaded.
		if (gameState == 99) {
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (imgSky != null) {graphics.drawImage(imgSky, 0, 0, Graphics.LEFT|Graphics.TOP);}
			if (imgClouds != null) {
				graphics.drawImage(imgClouds, 0, 45, Graphics.LEFT|Graphics.TOP);
				graphics.drawImage(imgClouds, 120, 45, Graphics.LEFT|Graphics.TOP);
			}
			graphics.setColor(0);
			graphics.drawString("<LOADING>", screenWidth/2-graphics.getFont().stringWidth("<LOADING>")/2, screenHeight-graphics.getFont().getHeight()*2, Graphics.TOP|Graphics.LEFT);
			return;
		}
		try {
			// Logic runs before drawing, so each frame shows the state after this frame's update.
			updateLogic();
			int screen = 0;
			// Event 0's shooting phase shifts the sky 25 px up.
			if (level == 0) {
				if (started) {
					screen -= 25;
				}
			}
			// Clouds are a 120 px strip tiled three times and move at a third of scrollX: scrollX
			// 390 gives offset 130, drawn at -10, 110 and 230.
			final int size = 120, offset = scrollX/3, skyY = screen+45;
			// Event 1 draws its own sky inside its right-hand view.
			if (level != 1) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(imgSky, 0, screen, Graphics.LEFT|Graphics.TOP);
				//Clouds
				if (offset >= size) {
					graphics.drawImage(imgClouds, -(offset%size), skyY, Graphics.LEFT|Graphics.TOP);
					graphics.drawImage(imgClouds, -(offset%size)+size, skyY, Graphics.LEFT|Graphics.TOP);
					graphics.drawImage(imgClouds, -(offset%size)+size*2, skyY, Graphics.LEFT|Graphics.TOP);
				}
				else {
					graphics.drawImage(imgClouds, -offset, skyY, Graphics.LEFT|Graphics.TOP);
					graphics.drawImage(imgClouds, -offset+size, skyY, Graphics.LEFT|Graphics.TOP);
					graphics.drawImage(imgClouds, -offset+size*2, skyY, Graphics.LEFT|Graphics.TOP);
				}
			}

			// All non-play states share a white ground and, except for the panel, result and pause
			// screens, the banner and athlete art.
			if (gameState != 1) {
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, skyY+40, screenWidth, screenHeight);
				// The athlete is placed above the banner using the banner's height.
				if (gameState != 5 && gameState != 7 && gameState != 2 && gameState != 0) {
					if (imgBanner != null) {
						graphics.drawImage(imgBanner, screenWidth/2-imgBanner.getWidth()/2, screenHeight-imgBanner.getHeight()-3, Graphics.LEFT|Graphics.TOP);
					}
					if (imgAthlete != null) {
						graphics.drawImage(imgAthlete, screenWidth/2-imgAthlete.getWidth()/2-8, screenHeight - imgBanner.getHeight() - 3 - imgAthlete.getHeight(), Graphics.LEFT|Graphics.TOP);

					}
				}
				// The title screen shows only a bobbing pointer and returns before the panel is
				// drawn.
				if (gameState == 50 && !showMessage) {
					// The clip picks one 7 by 6 glyph out of the imgDigits strip at x offset 124;
					// bobOffset moves it between 0 and 3.
					graphics.setClip(5, screenHeight-9+bobOffset, 7, 6);
					graphics.drawImage(imgDigits, -124, screenHeight-9-5 + bobOffset, Graphics.LEFT|Graphics.TOP);
					bobOffset += bobDirection;
					if (bobOffset >= 3) {
						bobDirection = -1;
					} else if (bobOffset <= 0) {
						bobDirection = 1;
					}
					return;
				} else {
					//Surface
					graphics.setColor(0xFAFAFA);
					graphics.fillRoundRect(6, 5, screenWidth-12, screenHeight-10, 10, 10);
					graphics.setColor(0);
					graphics.drawRoundRect(6, 5, screenWidth-12, screenHeight-10, 10, 10);
				}
			}

			// The main menu and the pause menu share this code; the pause help view reuses
			// drawHelpPanel for the event being played.
			if (gameState == 50 || gameState == 0) {
				int y_ = 7;
				int x = 9;
				if (!inScroll) {
					y_ -= 2;
					graphics.setColor(0);
					graphics.setFont(fontBig);
					byte[] menu;
					if (gameState == 50) {
						y_ += drawTextBlock(graphics, texts[15], x, y_, screenWidth-x*2, true);
						menu = MENU_MAIN;
					} else {
						y_ += drawTextBlock(graphics, texts[20], x, y_, screenWidth-x*2, true)+2;
						menu = MENU_PAUSE;
					}
					graphics.setFont(fontMedium);
					for (int i = 0; i < menu.length; i++) {
						if (i == menuIndex) {
							graphics.setColor(0x4040A0);
							if (imgDigits != null) {
								graphics.setClip(x+bobOffset, y_+3, 5, 8);
								graphics.drawImage(imgDigits, -120+x+bobOffset, -0+y_+3, Graphics.LEFT|Graphics.TOP);
							}
						} else {
							graphics.setColor(0x808090);
						}
						graphics.setClip(0, 0, screenWidth, screenHeight);
						// Item 35 is the sound entry and shows its on or off text; drawTextBlock
						// returns the height used, and -1 tightens the spacing.
						if (menu[i] == 35) {
							y_ += drawTextBlock(graphics, texts[menu[i]] + " " + (soundOn? texts[36]: texts[37]), x+10, y_, screenWidth-x*2-14, false)-1;
						} else {
							y_ += drawTextBlock(graphics, texts[menu[i]], x+10, y_, screenWidth-x*2-14, false)-1;
						}
					}
					bobOffset += bobDirection;
					if (bobOffset >= 3) {
						bobDirection = -1;
					}
					else if (bobOffset <= 0) {
						bobDirection = 1;
					}
				} else {
					// inScroll is only set from the pause menu, so the help shown is for the
					// current helpPage.
					drawHelpPanel(graphics, x, y_);
				}
				graphics.setColor(0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setFont(fontMedium);
				graphics.drawString(texts[38], 10, screenHeight - 6 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);
				if (gameState == 0) {
					graphics.drawString(texts[34], screenWidth-fontMedium.stringWidth(texts[34]) - 10, screenHeight - 6 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);
				} else {
					graphics.drawString(texts[4], screenWidth-fontMedium.stringWidth(texts[4]) - 10, screenHeight - 6 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);
				}
			} else if (gameState == 9) {
				int y_ = 7;
				int x = 11;
				graphics.setColor(0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setFont(fontBig);
				y_ += drawTextBlock(graphics, texts[MENU_MAIN[4]], x, y_, screenWidth-x*2, true)+4;
				graphics.setFont(fontSmall);
				graphics.setColor(0x8080C0);
				y_ += drawTextBlock(graphics, texts[28], x, y_, screenWidth-x*2, false);

				graphics.setColor(0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setFont(fontMedium);
				graphics.drawString(texts[34], screenWidth-fontMedium.stringWidth(texts[34]) - 10, screenHeight - 6 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);

			} else if (gameState == 8) {
				int y_ = 7;
				int x = 9;
				graphics.setColor(0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setFont(fontBig);
				y_ += drawTextBlock(graphics, texts[MENU_MAIN[3]], x, y_, screenWidth-x*2, true)+1;
				graphics.setFont(fontMedium);
				graphics.setColor(0x8080C0);
				// The up arrow appears only when an earlier event exists, the down arrow only when
				// a later one does.
				if (menuIndex > 0) {
					graphics.setClip(screenWidth-x-7, y_-bobOffset, 7, 6);
					graphics.drawImage(imgDigits, screenWidth-x-7-129, -0+y_-bobOffset, Graphics.LEFT|Graphics.TOP);
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// The table title and rows follow the event chosen with UP and DOWN in keyPressed.
				y_ += drawTextBlock(graphics, texts[EVENT_NAMES[menuIndex]], x, y_, screenWidth-x*2, true)+6;
				if (menuIndex < EVENT_NAMES.length-1) {
					graphics.setClip(screenWidth-x-7, screenHeight-7-26+bobOffset, 7, 6);
					graphics.drawImage(imgDigits, screenWidth-x-7-129, -5+screenHeight-7-26+bobOffset, Graphics.LEFT|Graphics.TOP);
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xA0A0A0);
				graphics.setFont(fontSmall);
				// Three rows because scores keeps three places per event; formatScore shows times
				// for events 0 and 1 and plain points for the rest.
				for (int i = 0; i < 3; i++) {
					graphics.drawString((i+1) + ".  " + scoreNames[menuIndex][i] + " \t " + formatScore(menuIndex, scores[menuIndex][i]), x+11, y_, Graphics.TOP|Graphics.LEFT);
					y_ += graphics.getFont().getHeight()+2;
				}
				bobOffset += bobDirection;
				if (bobOffset >= 2) {
					bobDirection = -1;
				}
				else if (bobOffset <= 0) {
					bobDirection = 1;
				}

				graphics.setColor(0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setFont(fontMedium);
				graphics.drawString(texts[34], screenWidth-fontMedium.stringWidth(texts[34]) - 10, screenHeight - 6 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);

			} else if (gameState == 5 || gameState == 7) {
				int y_ = 7;
				int x = 9;

				// Help panel with a blinking prompt under it, or "<LOADING>" while loadLevelAssets
				// is still working.
				if (panelMode == 0) {
					drawHelpPanel(graphics, x, y_);

					// bobOffset counts through 1, 2, 3, 4 and then wraps to 0: the light colour
					// shows at 3 and 4, so the prompt blinks over four frames.
					bobOffset++;
					if (bobOffset > 2) {
						graphics.setColor(0x8080C0);
					} else {
						graphics.setColor(0x404080);
					}
					bobOffset %= 4;
					graphics.setFont(fontMedium);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if (loading) {
						graphics.drawString("<LOADING>", screenWidth/2-graphics.getFont().stringWidth("<LOADING>")/2, screenHeight-5-graphics.getFont().getHeight(), Graphics.TOP|Graphics.LEFT);
					} else {
						graphics.drawString(texts[26], screenWidth/2-graphics.getFont().stringWidth(texts[26])/2, screenHeight-5-graphics.getFont().getHeight(), Graphics.TOP|Graphics.LEFT);
					}
				} else if (panelMode == 1) {
					// Ready screen naming the player whose turn is next.
					graphics.setFont(fontBig);
					graphics.setColor(0);
					y_ += drawTextBlock(graphics, texts[EVENT_NAMES[helpPage]], x, y_, screenWidth-x*2, true)+2;

					graphics.setFont(fontMedium);
					graphics.setColor(0x404040);
					final StringBuffer sb = new StringBuffer();
					sb.append(texts[19]);
					sb.append(": ");
					sb.append(names[playerIndex]);
					y_ += 10;
					y_ += drawTextBlock(graphics, sb.toString(), x, y_, screenWidth-x*2, true);

					bobOffset++;
					if (bobOffset > 2) {
						graphics.setColor(0x8080C0);
					} else {
						graphics.setColor(0x404080);
					}
					bobOffset %= 4;
					graphics.setFont(fontMedium);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.drawString(texts[26], screenWidth/2-graphics.getFont().stringWidth(texts[26])/2, screenHeight-5-graphics.getFont().getHeight(), Graphics.TOP|Graphics.LEFT);
				} else if (panelMode == 2) { //After level screen
					// Row 0 is player indexes in finishing order and row 1 is their ranks, so tied
					// players show the same position.
					final byte[][] sortedScores = sortLevelResults(level);

					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setFont(fontBig);
					y_ += drawTextBlock(graphics, texts[21], x, y_, screenWidth-x*2, true)+2;

					//Level title
					graphics.setFont(fontSmall);
					graphics.setColor(0xA0A0A0);
					y_ += drawTextBlock(graphics, texts[EVENT_NAMES[helpPage]], x+1, y_, screenWidth-x*2, true)+10;

					graphics.setColor(0);
					// Each row shows rank, name and that player's score, formatted for this event.
					for (int i = 0; i < sortedScores[0].length; i++) {
						y_ += drawTextBlock(graphics, sortedScores[1][i] + ". " + names[sortedScores[0][i]] + " \t" + formatScore(level, levelScores[level][sortedScores[0][i]]), x, y_, screenWidth-x*2, false)+1;

					}
					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setFont(fontMedium);
					graphics.drawString(texts[13], 10, screenHeight - 6 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);
				} else if (panelMode == 3) { //Overall standings
					y_ -= 3;
					// Row 0 is player indexes by total medal points, rows 1 to 3 are gold, silver
					// and bronze counts in the same order.
					final byte[][] sortedScores = rankPlayers();

					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setFont(fontBig);
					y_ += drawTextBlock(graphics, texts[27], x, y_, screenWidth-x*2, true)+4;

					graphics.setFont(fontSmall);
					graphics.setColor(0xA0A0A0);
					// The header line lines up with the gold, silver and bronze columns drawn
					// below.
					y_ += drawTextBlock(graphics, texts[17].trim() + "\t\t\t" + "G S B", x+11, y_, screenWidth-x*2, false)+3;

					graphics.setColor(0x606060);
					for (int i = 0; i < sortedScores[0].length; i++) {
						y_ += drawTextBlock(graphics, (i+1) + ". " + names[sortedScores[0][i]] + "\t\t\t" + sortedScores[1][i] + " " + sortedScores[2][i] + " " + sortedScores[3][i], x+11, y_, screenWidth-x*2, false)+1;
					}

					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setFont(fontMedium);
					graphics.drawString(texts[13], 10, screenHeight - 5 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);
				} else if (panelMode == 4) {
					graphics.setFont(fontBig);
					graphics.setColor(0);
					y_ += drawTextBlock(graphics, texts[EVENT_NAMES[helpPage]], x, y_, screenWidth-x*2, true)+12;
					graphics.setFont(fontMedium);
					graphics.setColor(0xA0A0A0);
					y_ += drawTextBlock(graphics, texts[31], x, y_, screenWidth-x*2, true);

					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setFont(fontMedium);
					graphics.drawString(texts[32], 10, screenHeight - 6 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);
					graphics.drawString(texts[33], screenWidth-fontMedium.stringWidth(texts[33]) - 10, screenHeight - 6 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);
				}
			} else if (gameState == 4) {
				final int y_ = 7;
				final int x = 9;
				graphics.setFont(fontMedium);
				graphics.setColor(0);
				int y = y_;
				y += drawTextBlock(graphics, texts[16], x, y, screenWidth-x*2, true);
				y += 2;
				y += drawTextBlock(graphics, texts[17]+(playerIndex+1), x, y, screenWidth-x*2, true);
				y += 17;
				graphics.setColor(0x8080C0);
				graphics.setFont(fontMedium);

				bobOffset += bobDirection;
				if (bobOffset >= 2) {
					bobDirection = -1;
				}
				else if (bobOffset <= 0) {
					bobDirection = 1;
				}
				// Three slots 10 px apart, centred on the screen.
				int x_ = screenWidth/2-15;
				for (int i = 0; i < nameChars.length; i++) {
					if (i == nameCursor) {
						// The up arrow shows once the selection has moved off the first letter.
						if (scrollPos > 0) {
							graphics.setClip(x_+i*10, y-bobOffset-6, 7, 6);
							graphics.drawImage(imgDigits, x_+i*10-129, -0+y-bobOffset-6, Graphics.LEFT|Graphics.TOP);
						}
						graphics.setClip(0, 0, screenWidth, screenHeight);
						// At the last index of the alphabet neither the letter nor the down arrow
						// is drawn.
						if (scrollPos != "ABCDEFGHIJKLMNOPQRSTUVWXYZ-*.1234567890<".length()-1) {
							graphics.setColor(0);
							graphics.drawString("ABCDEFGHIJKLMNOPQRSTUVWXYZ-*.1234567890<".substring(scrollPos, scrollPos+1), x_+i*10, y, Graphics.TOP|Graphics.LEFT);

							final int height = graphics.getFont().getHeight();

							graphics.setClip(x_+i*10, y+height+bobOffset, 7, 6);
							graphics.drawImage(imgDigits, x_+i*10-129, -5+y+height+bobOffset, Graphics.LEFT|Graphics.TOP);
						}
					} else {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(0xC0D0D0);
						graphics.drawString(nameChars[i], x_+i*10, y, Graphics.TOP|Graphics.LEFT);
					}
				}

				graphics.setColor(0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setFont(fontMedium);
				graphics.drawString(texts[13], 10, screenHeight - 6 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);
			} else if (gameState == 3) {
				int x = 9;
				int y_ = 7;
				graphics.setFont(fontMedium);
				graphics.setColor(0);
				y_ += drawTextBlock(graphics, texts[25], x, y_, screenWidth-x*2, true);
				y_ += 10;
				graphics.setColor(0x8080C0);
				graphics.setFont(fontBig);

				bobOffset += bobDirection;
				if (bobOffset >= 2) {
					bobDirection = -1;
				}
				else if (bobOffset <= 0) {
					bobDirection = 1;
				}
				// The up arrow shows above the count when it can go down, the down arrow below it
				// when it can still go up to 4.
				x = screenWidth/2-5;
				if (playerCount > 1) {
					graphics.setClip(x, y_-bobOffset, 7, 6);
					graphics.drawImage(imgDigits, x-129, -0+y_-bobOffset, Graphics.LEFT|Graphics.TOP);
				}
				y_ += 5;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawString(Integer.toString(playerCount), x-2, y_, Graphics.TOP|Graphics.LEFT);
				y_ += graphics.getFont().getHeight()+1;
				if (playerCount < 4) {
					graphics.setClip(x, y_+bobOffset, 7, 6);
					graphics.drawImage(imgDigits, x-129, -5+y_+bobOffset, Graphics.LEFT|Graphics.TOP);
				}

				graphics.setColor(0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setFont(fontMedium);
				graphics.drawString(texts[38], 10, screenHeight - 6 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);
				graphics.drawString(texts[34], screenWidth-fontMedium.stringWidth(texts[34]) - 10, screenHeight - 6 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);
			} else if (gameState == 6) {
				final int y_ = 7;
				final int x = 9;
				graphics.setFont(fontBig);
				graphics.setColor(0);
				int y = y_+drawTextBlock(graphics, texts[MENU_MAIN[1]], x, y_, screenWidth-x*2, true)+16;
				graphics.setColor(0x8080C0);
				graphics.setFont(fontMedium);

				bobOffset += bobDirection;
				if (bobOffset >= 2) {
					bobDirection = -1;
				}
				else if (bobOffset <= 0) {
					bobDirection = 1;
				}
				if (menuIndex > 0) {
					graphics.setClip(screenWidth/2-7, y-bobOffset, 7, 6);
					graphics.drawImage(imgDigits, screenWidth/2-7-129, -0+y-bobOffset, Graphics.LEFT|Graphics.TOP);
				}
				y += 10;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				y += drawTextBlock(graphics, texts[EVENT_NAMES[menuIndex]], x, y, screenWidth-x*2, true)+4;
				if (menuIndex < EVENT_NAMES.length-1) {
					graphics.setClip(screenWidth/2-7, y+bobOffset, 7, 6);
					graphics.drawImage(imgDigits, screenWidth/2-7-129, -5+y+bobOffset, Graphics.LEFT|Graphics.TOP);
				}

				graphics.setColor(0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setFont(fontMedium);
				graphics.drawString(texts[38], 10, screenHeight - 6 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);
				graphics.drawString(texts[34], screenWidth-fontMedium.stringWidth(texts[34]) - 10, screenHeight - 6 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);
			} else if (gameState == 2) {
				// Rewritten on every frame of the result screen so keyPressed files the current
				// score when -6 is pressed.
				if (saveEnabled) {
					levelScores[level][playerIndex] = score;
				}

				if (level == 0 || level == 1) {
					final int x = 9;
					final int y_ = 8;
					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setFont(fontBig);
					final int y = y_+drawTextBlock(graphics, texts[21], x, y_, screenWidth-x*2, true)+4;
					graphics.setFont(fontSmall);
					String text[] = null;

					if (level == 0) {
						// Each missed target costs 5 seconds: with 3 rounds there are (3-1)*5 = 10
						// targets, and 7 hits give (10-7)*5 = 15.
						final int penalty = (((totalRounds-1)*5)-bonusCount)*5;
						// The penalty is in seconds and the score in milliseconds, so 15 adds
						// 15000 ms.
						final long finalScore = score+(penalty*1000);
						if (saveEnabled) {
							levelScores[0][playerIndex] = finalScore;
						}
						text = new String[] {
							texts[22] + ": \t\t" + formatScore(level, score),
							texts[23] + ": \t\t" + bonusCount + "/" + ((totalRounds-1)*5),
							texts[24] + ": \t" + penalty,
							"-------------------",
							texts[22] + ": \t" + formatScore(level, finalScore)
						};
					} else {
						text = new String[] {
							"", texts[22] + ": \t\t" + formatScore(level, score)
						};
					}
					int y_2 = y;
					for (int i = 0; i < text.length; i++) {
						graphics.setColor(0x808090);
						graphics.drawString(text[i], x, y_2, Graphics.TOP|Graphics.LEFT);
						y_2 += graphics.getFont().getHeight()+1;
					}

					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setFont(fontMedium);
					graphics.drawString(texts[13], 10, screenHeight - 6 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);
				}
				else if (level == 2 || level == 5 || level == 4 || level == 3) {
					final int x = 9;
					final int y_ = 8;
					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setFont(fontBig);
					final int y = y_+drawTextBlock(graphics, texts[21], x, y_, screenWidth-x*2, true)+4;
					graphics.setFont(fontSmall);
					final String text[] = new String[] {
						"", texts[29] + ": \t\t" + formatScore(level, score)
					};

					int y_2 = y;
					for (int i = 0; i < text.length; i++) {
						graphics.setColor(0x808090);
						graphics.drawString(text[i], x, y_2, Graphics.TOP|Graphics.LEFT);
						y_2 += graphics.getFont().getHeight()+1;
					}

					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setFont(fontMedium);
					graphics.drawString(texts[13], 10, screenHeight - 6 - fontMedium.getHeight(), Graphics.TOP|Graphics.LEFT);
				}
			} else if (gameState == 1) {
				// Event 4: keep the ball up with the athlete's moves for 60 seconds; the ball uses
				// hundredths of a pixel and falls under gravity.
				if (level == 4) {
					// Height of the ground line that the road, the athlete and the ball's landing
					// test all use.
					final int y_ = screenHeight-7-30+7+10;

					graphics.setColor(0xFFFFFF);
					graphics.fillRect(0, skyY+40, screenWidth, y_-skyY);

					//Road
					graphics.drawImage(imgRoad, -20, y_, Graphics.TOP|Graphics.LEFT);
					graphics.drawImage(imgRoad, 100, y_, Graphics.TOP|Graphics.LEFT);
					// Moves shift the athlete each frame: side steps by 2 px, rows 25 and 24 by 1
					// px right and left.
					if (animState == 26) {
						playerX -= 2;
					} else if (animState == 27) {
						playerX += 2;
					} else if (animState == 25) {
						playerX++;
					} else if (animState == 24) {
						playerX--;
					}

					// The 40 px athlete stands on the ground line; the air-hit test below measures
					// from this top edge.
					yPos = y_-40+1;
					
					graphics.setClip(playerX-19, yPos, 38, 40);
					if (animState == 24 || animState == 25) {
						graphics.drawImage(imgAthlete, (playerX-19)-(spriteFrames[animState][frame]*38), (yPos), Graphics.LEFT|Graphics.TOP);
					} else {
						graphics.drawImage(imgSprites, (playerX-19)-(spriteFrames[animState][frame]*38), (yPos), Graphics.LEFT|Graphics.TOP);
					}
							
					// When a move's animation ends it scores and returns to idle; rows 24 and 25
					// only score while the ball is still moving vertically.
					if (++frame >= spriteFrames[animState].length) {
						if (animState == 26) {
							score += 2;
						} else if (animState == 27) {
							score += 2;
						} else if (animState == 24 && velY != 0) {
							score += 20;
						} else if (animState == 25 && velY != 0) {
							score += 20;
						}
						frame = 0;
						animState = 22;
					}

					// Gravity adds 25 per frame up to 800, that is 8 px per frame at most.
					velY += 25;
					if (velY > 800) {
						velY = 800;
					}

					posX += velX;
					posY += velY;
					// On landing the ball stops; after time is up that landing ends the event, and
					// near the walls it bounces back inward with a vibration.
					if (posY >= y_*100) {
						posY = y_*100;
						velX = 0;
						velY = 0;
							
						// finished is set by the clock below, so the event ends on the first
						// landing after the minute is over.
						if (finished) {
							gameState = 2;
							playSound(0, false);
							return;
						} else if (posX/100 < 18) {
							posX = 0;
							velX = 200;
							velY = -400;
							playSound(2, false);
						} else if (posX/100 > screenWidth-18) {
							posX = screenWidth*100;
							velX = -200;
							velY = -400;
							playSound(2, false);
						}
					}

					final int px = posX/100;
					final int py = posY/100;
					// Only the FIRE move (row 23) can play the ball.
					if (animState == 23 && !finished) {
						//Ground
						if (posY >= y_*100) {
							// On the ground, a ball within 5 px of the athlete is lifted at 6 px
							// per frame.
							if ((posX/100 - playerX) > -5 && (posX/100 - playerX) < 5) {
								velY = -600;
								velX = 0;
							}
						//Air
						}
						else if (velY >= 0) {
								boolean hit = false;
								int ballX, dy, dx;
									// While falling, the ball's past positions from 0.9 to 0.4 of
									// a frame back are checked, so a fast ball cannot pass the
									// athlete's head between frames.
									for (int i = -9; i < -3; i++) {
										ballX = posX + velX * i/10;
										dy = (posY + velY * i/10)/100 - yPos;
										dx = ballX/100 - playerX;
										// A hit needs the ball within 8 px sideways and 0 to 2 px
										// below the athlete's top edge.
										if (dx >= -8 && dx <= 8 && dy >= 0 && dy <= 2) {
											hit = true;
											score += 50;
											break;
										}
									}
									if (hit) {
										velY = -500;
										// An off-centre hit pushes the ball sideways: a ball 4 px
										// right of centre gains 24 in horizontal speed.
										velX += (((posX/100)-playerX)*6);
									}
							}
					}

					graphics.setClip(px-8, py-16, 16, 16);
					graphics.drawImage(imgPlayer, px-8-118, -6+py-16, Graphics.LEFT|Graphics.TOP);
					graphics.setClip(0, 0, screenWidth, screenHeight);

					graphics.drawImage(imgHills, -20, screenHeight-64+10, Graphics.TOP|Graphics.LEFT);
					graphics.drawImage(imgHills, screenWidth-23, screenHeight-64+10, Graphics.TOP|Graphics.LEFT);
	
					drawScore(graphics, (int)score, 2, 1);
					// 60 seconds from startTime; the clock stops at 0 and sets finished.
					long timeLeft = 60000-(System.currentTimeMillis()-startTime);
					if (timeLeft <= 0) {
						finished = true;
						timeLeft = 0;
					}
					drawClock(graphics, timeLeft, screenWidth-37, 1);
				}
				//Level 3
				else if (level == 3) {
					graphics.setColor(0xFFFFFF);
					graphics.fillRect(0, skyY+40, screenWidth, 10);
					// Event 3, the barrel jump: the road line sits 37 px above the bottom.
					int y = screenHeight-7-30;

					// Selection screen: shows the barrel count with arrows and the barrel row, and
					// keeps the athlete on the ground line.
					if (started) {
						final int x = screenWidth/2;
						final int y_ = screenHeight/4-5;
						graphics.setFont(fontBig);
						graphics.setColor(0);
						yPos = (y-1-40)*100;

						bobOffset += bobDirection;
						if (bobOffset >= 2) {
							bobDirection = -1;
						} else if (bobOffset <= 0) {
							bobDirection = 1;
						}

						// The count is drawn four times in white at diagonal 1 px offsets and once
						// in black on top, giving an outline.
						final int width = graphics.getFont().stringWidth(Integer.toString(barrelCount));
						if (barrelCount > 3) {
							graphics.setClip(x - width/2-10- bobOffset, y_+5, 5, 8);
							graphics.drawImage(imgDigits, -124+(x-width/2-10-bobOffset), -0+y_+5, Graphics.LEFT|Graphics.TOP);
						}
						graphics.setClip(0, 0, screenWidth, screenHeight);
						// Arrows appear only when the count can still move within 3..15.
						graphics.setColor(0xFFFFFF);
						final String l = Integer.toString(barrelCount);
						graphics.drawString(l, x-width/2-1, y_-1, Graphics.TOP|Graphics.LEFT);
						graphics.drawString(l, x-width/2-1, y_+1, Graphics.TOP|Graphics.LEFT);
						graphics.drawString(l, x-width/2+1, y_-1, Graphics.TOP|Graphics.LEFT);
						graphics.drawString(l, x-width/2+1, y_+1, Graphics.TOP|Graphics.LEFT);

						graphics.setColor(0);
						graphics.drawString(l, x-width/2, y_, Graphics.TOP|Graphics.LEFT);
						if (barrelCount < 15) {
							graphics.setClip(x+width/2+6+ bobOffset, y_+5, 5, 8);
							graphics.drawImage(imgDigits, -120+(x+width/2+6+bobOffset), -0+y_+5, Graphics.LEFT|Graphics.TOP);
						}
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(0xC6CFDE);
						graphics.fillRect(0, screenHeight-24, screenWidth, 24);
						final int x_ = x%imgRoad.getWidth();

						graphics.drawImage(imgRoad, -x_, y, Graphics.TOP|Graphics.LEFT);
						graphics.drawImage(imgRoad, -x_+imgRoad.getWidth(), y, Graphics.TOP|Graphics.LEFT);
						graphics.drawImage(imgRoad, -x_+imgRoad.getWidth()+imgRoad.getWidth(), y, Graphics.TOP|Graphics.LEFT);
						final int y2 = y-16;

						// Barrels are 18 px apart; each one animates on its own frame counter.
						for (int i = 0; i < barrelCount; i++) {
							graphics.setClip(7+i*18, y2, 17, 16);
							graphics.drawImage(imgSprites, (7+i*18)-(spriteFrames[2][spriteFrame[i]]*17), y2, Graphics.LEFT|Graphics.TOP);
							// A random restart frame below 18 keeps the barrels from animating in
							// step.
							if (++spriteFrame[i] >= spriteFrames[2].length) {
								spriteFrame[i] = (short) (random.nextInt() % 18);
									if (spriteFrame[i] < 0) {
										spriteFrame[i] *= -1;
									}
							}
						}
						if (bobOffset > 1) {
							graphics.setColor(0xA0A0F0);
						} else {
							graphics.setColor(0x404080);
						}
						graphics.setFont(fontMedium);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.drawString(texts[26], screenWidth/2-graphics.getFont().stringWidth(texts[26])/2, screenHeight-2-graphics.getFont().getHeight(), Graphics.TOP|Graphics.LEFT);
					}
					else {
						graphics.setColor(0xC6CFDE);
						graphics.fillRect(0, screenHeight-24, screenWidth, 24);

						// During the run the athlete stays at screen x 39 and the world scrolls
						// under it.
						playerX = 39;
						yPos += verticalVel;
						// Landing test in pixels: a drop onto the ground after a jump sets
						// finished and starts row 30, unless the run has already crashed into row
						// 31.
						if ((yPos/100) >= ((y+1-40)-4)) {
							if (verticalVel != 0) {
								finished = true;
								if (animState != 31) {
									animState = 30;
								}
								frame = 0;
							}
							verticalVel = 0;
							yPos = (y-1-40)*100;
						} else {
							verticalVel += 9;
						}

						// Screen x of the barrel row: world position posX (400) minus the scroll.
						int x = (posX-scrollX);

						final int ya = y-16;

						// The athlete's world x, scrollX + playerX, must be within 8 px of the row
						// span posX..posX+18*barrelCount; with 5 barrels that is 400..490.
						if (scrollX+playerX+8 >= posX && scrollX+playerX-8 <= (posX+18*barrelCount)) {
							if ((yPos/100 + 40) >= ya+4) {
								if (animState != 31) {
									playSound(2, false);
								}
								frame = 0;
								animState = 31;
								verticalVel = 300;
							}
							if (animState == 31) {
								// Barrel under the athlete, 18 px each, wrapped to the array
								// length; it is then drawn knocked over.
								int barrel = (scrollX+playerX-posX)/18 % spriteHit.length;
								spriteHit[barrel] = true;
							}
						}

						for (int i = 0; i < barrelCount; i++) {
							if (spriteHit[i]) {
								graphics.setClip(x+i*18, ya+5, 17, 14);
								graphics.drawImage(imgSprites, (x+i*18)-(spriteFrames[4][0]*17), ya+5, Graphics.LEFT|Graphics.TOP);
							} else {
								graphics.setClip(x+i*18, ya, 17, 16);
								graphics.drawImage(imgSprites, (x+i*18)-(spriteFrames[2][spriteFrame[i]]*17), ya, Graphics.LEFT|Graphics.TOP);
							}

							if (++spriteFrame[i] >= spriteFrames[2].length) {
								spriteFrame[i] = (short) (random.nextInt() % 18);
									if (spriteFrame[i] < 0) {
										spriteFrame[i] *= -1;
									}
							}
						}

						// The event ends once the run is over and power has drained to 0.
						if (finished && power == 0) {
							gameState = 2;

							playSound(0, false);
							score = 0;
							// Points equal the barrel count only if no crash happened and the
							// athlete is past the row's start; otherwise the result is 0.
							if (animState != 31 && scrollX > posX) {
								score = barrelCount;
							}
						}

						graphics.setClip(playerX-19, yPos/100, 38, 39);
						if (animState == 1 || animState == 0) {
						graphics.drawImage(imgAthlete, (playerX-19)-(spriteFrames[animState][frame++]*38), yPos/100, Graphics.LEFT|Graphics.TOP);
						} else {
						graphics.drawImage(imgPlayer, (playerX-19)-(spriteFrames[animState][frame++]*38), yPos/100, Graphics.LEFT|Graphics.TOP);
						}

						// End of an animation: row 1 returns to row 0, a crash (31) marks the run
						// finished, the landing (30) returns to row 0, and a descent switches to
						// row 29.
						if (frame > spriteFrames[animState].length-1) {
							frame = 0;
							if (animState == 1) {
								animState = 0;
							} else if (animState == 31) {
								finished = true;
							} else if (animState == 30) {
								animState = 0;
							}
							else if (verticalVel > 0) {
								animState = 29;
							}
						}

						//Road
						x = scrollX%imgRoad.getWidth();
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.drawImage(imgRoad, -x, y, Graphics.TOP|Graphics.LEFT);
						graphics.drawImage(imgRoad, -x+imgRoad.getWidth(), y, Graphics.TOP|Graphics.LEFT);
						graphics.drawImage(imgRoad, -x+imgRoad.getWidth()+imgRoad.getWidth(), y, Graphics.TOP|Graphics.LEFT);

						// Active hills scroll at a fifth of power; slot 1 is drawn before slot 0.
						for (int i = 1; i >= 0; i--) {
							if (hillX[i] > -70) {
								graphics.setClip(0, 0, screenWidth, screenHeight);
								hillX[i] -= power/5;
								graphics.drawImage(imgHills, hillX[i], screenHeight-64-hillY[i]-2, Graphics.LEFT|Graphics.TOP);
							}
						}
						// random.nextInt() % 1000 lies in -999..999, so values over 600 give
						// roughly a 1-in-5 chance per frame once the timer has run out.
						if (--timer < 0 && (random.nextInt() % 1000) > 600) {
							for (int i = 1; i >= 0; i--) {
								if (hillX[i] <= -70) {
									hillX[i] = (short)(getWidth()+3);
									hillY[i] = (short) (random.nextInt() % 7);
										if (hillY[i] < 0) {
											hillY[i] *= -1;
										}
									timer = random.nextInt() % 30;
										if (timer < 0) {
											timer = -timer;
										}
									break;
								}
							}
						}
					}

					// Power bar: a frame from imgDigits with a green fill of 30*power/50 px; power
					// 25 fills 15 px.
					graphics.setClip(screenWidth-36-1, 1, 36, 9);
					graphics.drawImage(imgDigits, screenWidth-36-1-84, 1, Graphics.LEFT|Graphics.TOP);

					int x = 30*power/50;

					graphics.setColor(0x404070);
					graphics.fillRect(screenWidth-36-1+2+1+x, 4, 30-x, 2);
					graphics.setColor(0x30FF30);
					graphics.fillRect(screenWidth-36-1+2+1, 4, x, 2);
				}
				//Level 5
				else if (level == 5) {
					// Event 5: the athlete stays at the screen centre, set by drawBackdrop, while
					// a platform slides along a slope and lifts the athlete into the air.
					final int horizon = screenHeight/2;
					drawBackdrop(graphics, skyY, horizon);

					//Platform
					int py_ = horizon+playerX/3;
					// spriteFrames row 21 gives the platform's height at each x inside it; outside
					// the platform the athlete follows the 1:3 slope.
					if (playerX >= offsetX && playerX < offsetX + spriteFrames[21].length) {
						py_ -= spriteFrames[21][playerX-offsetX]-3;
					}

					// When the platform raises the athlete more than 14 px above the slope, it
					// takes off: airborne row 28, upward speed 200, score reset and balance 45,
					// the middle of its range.
					if ((py_ - (horizon+playerX/3)) < -(40-26)) {
						lane = 0;
						timer = 5;
						verticalVel = 200;
						yPos = py_-40;
						animState = 28;
						score = 0;
						balance = 45;
					//Ground
					} else if (yPos > py_-40) {
						// Back on the ground: if it was airborne and descending, the landing
						// animation starts and the event is marked finished. -1000 marks being on
						// the ground.
						yPos = py_-40;
						if (verticalVel < 0 && verticalVel > -1000) {
							animState = 30;
							frame = 0;
							finished = true;
						}
						verticalVel = -1000;
					}

					// While airborne the score grows by 2 each frame and the height changes by
					// verticalVel/100.
					if (verticalVel > -1000) {
						score += 2;
						yPos -= verticalVel/100;
						// Gravity depends on balance: 42..48 takes off only 2 per frame, and
						// values further from the centre take off more, up to 10. From 200 at
						// balance 45 that is about 100 frames of rise.
						if (balance < 20) {
							verticalVel -= 8;
						} else if (balance < 32) {
							verticalVel -= 6;
						} else if (balance < 42) {
							verticalVel -= 4;
						} else if (balance < 49) {
							verticalVel -= 2;
						} else if (balance < 55) {
							verticalVel -= 4;
						} else if (balance < 65) {
							verticalVel -= 6;
						} else if (balance < 75) {
							verticalVel -= 8;
						} else {
							verticalVel -= 10;
						}
					}

					// Every 8 to 14 frames a new drift from -3 to 3 is drawn and added to balance
					// each frame, so the player must correct it.
					if (--timer < 0 && verticalVel > -1000)  {
						lane = (short) (random.nextInt()%4);
						timer = random.nextInt() % 15;
						if (timer < 0) {
							timer = -timer;
						}
						if (timer < 8) {
							timer = 8;
						}
					}
					balance += lane;

					if (animState == 12) {
						bobOffset += bobDirection;
						if (bobOffset >= 4) {
							bobDirection = -1;
						}
						else if (bobOffset <= 0) {
							bobDirection = 1;
						}
					}

					// bobOffset moves only while idle (row 12), and quarter steps keep that bob
					// small.
					graphics.setClip(playerX-19, yPos+2+bobOffset/4, 38, 39);
					graphics.drawImage(imgAthlete, (playerX-19)-(spriteFrames[animState][frame++]*38), yPos+2+bobOffset/4, Graphics.LEFT|Graphics.TOP);

					// Balance is clamped to 0..80 before it picks one of six 42 px posture images,
					// 0 to 5.
					if (verticalVel > -1000) {
						if (balance < 0) {
							balance = 0;
						} else if (balance > 80) {
							balance = 80;
						}
						graphics.setClip(playerX-19+4, yPos+2+bobOffset/4 + 40-17, 38, 39);
						graphics.drawImage(imgTrack, (playerX+4-19)-(balance/16*42), yPos+2+bobOffset/4 + 40-17, Graphics.LEFT|Graphics.TOP);
					}
					// When an animation ends the row follows the phase: airborne stays 28,
					// grounded returns to idle 12, and row 31 finishes the event.
					if (frame > spriteFrames[animState].length-1) {
						frame = 0;
						if (animState == 31) {
							finished = true;
						}
						else if (verticalVel > -1000) {
							animState = 28;
						}
						else {
							animState = 12;
						}
					}
					// The slope scrolls and the platform moves left by power/20 px per frame: 6 px
					// at the highest power of 120.
					scrollX += power/20;
					offsetX -= power/20;


					// On the ground power rises by 1 per frame up to 120; row 20 drains it by 8.
					if (animState != 20) {
						if (verticalVel <= -1000) {
							if (++power > 120) {
								power = 120;
							}
						}
					}
					else {
						power -= 8;
						if (power < 0) {
							power = 0;
						}
					}
					// The first time scrollX passes 400 the platform is placed at x 127; once
					// scrollX reaches 1000 the event is marked finished.
					if (!finished && scrollX > 400 && offsetX <= -1000)
					{
						if (scrollX >= 1000)
						{
							finished = true;
						}
						else
						{
							offsetX = 127;
						}
					//Finished
					}
					else if (finished) {
						// After the finish, power runs down by 3 per frame and the result screen
						// follows when it reaches 0.
						power -= 3;
						if (power <= 0) {
							gameState = 2;
							playSound(0, false);
						}
					}
					// Drawing hills here is allowed to fail without dropping the rest of the
					// frame.
					try {
					for (int i = 1; i >= 0; i--) {
						if (hillX[i] > -70) {
							graphics.setClip(0, 0, screenWidth, screenHeight);
							hillX[i] -= power/12;
							graphics.drawImage(imgHills, hillX[i], horizon+hillY[i]+ hillX[i]/3, Graphics.LEFT|Graphics.TOP);
						}
					}
					if (--timer < 0 && (random.nextInt() % 1000) > 600) {
						for (int i = 1; i >= 0; i--) {
							if (hillX[i] <= -70) {
								hillX[i] = (short)(getWidth()+3);
								hillY[i] = (short) (random.nextInt() % 14);
									if (hillY[i] < 0) {
										hillY[i] *= -1;
									}
								timer = random.nextInt() % 30;
									if (timer < 0) {
										timer = -timer;
									}
								break;
							}
						}
					}
					} catch (Exception ex) {}

					drawScore(graphics, (int)score, 2, 1);

					if (verticalVel > -1000) {
						final int x = playerX-19+4;
						final int y_ = yPos+2+bobOffset/4 + 40+5;

						graphics.setClip(x, y_, 36, 9);
						graphics.drawImage(imgDigits, x-84, y_, Graphics.LEFT|Graphics.TOP);
						graphics.setClip(x, y_+5, 36, 7);
						graphics.drawImage(imgDigits, x-84, y_+2, Graphics.LEFT|Graphics.TOP);

						// The balance meter's bar starts at its centre: balance 45 gives
						// 30*45/80-16 = 0, balance 80 gives 14 px to the left, and balance 0 gives
						// 16 px to the right.
						int h = 30*balance/80-16;
						graphics.setClip(x+3, y_, 30, 9);
						graphics.setColor(0xF02020);
						if (h >= 0) {
							graphics.fillRect(x+3+15-h, y_+3, h, 4);
						} else {
							graphics.fillRect(x+3+15, y_+3, -h, 4);
						}
					}
				}
				//Level 2
				else if (level == 2) {
					// Event 2: the same slope, platform and backdrop as event 5, with mid-air
					// tricks scored in combos.
					final int horizon = screenHeight/2;
					drawBackdrop(graphics, skyY, horizon);

					// Platform height and take-off test as in event 5; take-off sets combo
					// multiplier 1 and marks prevAnimId 13 so the first trick starts a new combo.
					int py_ = horizon+playerX/3;
					if (playerX >= offsetX && playerX < offsetX + spriteFrames[21].length) {
						py_ -= spriteFrames[21][playerX-offsetX]-3;
					}

					if ((py_ - (horizon+playerX/3)) < -(40-26)) {
						lane = 1;
						// Launch speed grows with power: power 80 gives 80*7/20 = 28, and anything
						// below 20 is raised to 20.
						verticalVel = (power*7/20);
						if (verticalVel < 20) {
							verticalVel = 20;
						}
						yPos = py_-40;
						prevAnimId = 13;
					//Ground
					} else if (yPos > py_-40) {
						// Landing from mid-trick crashes into row 20 with a vibration and a
						// 30-loop pause; landing from the falling row 18 gives the clean landing
						// row 19.
						yPos = py_-40;
						// The range (-100..0) picks a descent; -100 is event 2's marker for being
						// on the ground.
						if (verticalVel < 0 && verticalVel > -100) {
							if (animState != 18) {
								if (animState != 31) {
									playSound(2, false);
								}
								animState = 20;
								verticalVel = -100;
								frame = 0;
								timer = 30;
							}
							else {
								animState = 19;
								frame = 0;
							}
						}
						verticalVel = -100;
					}

					// Airborne: height changes by verticalVel/10 and gravity takes 2 per frame.
					if (verticalVel > -100) {
						yPos -= verticalVel/10;
						verticalVel -= 2;
					}

					if (animState == 12) {
						bobOffset += bobDirection;
						if (bobOffset >= 4) {
							bobDirection = -1;
						}
						else if (bobOffset <= 0) {
							bobDirection = 1;
						}
					}

					graphics.setClip(playerX-19, yPos+2+bobOffset/4, 38, 39);
					graphics.drawImage(imgAthlete, (playerX-19)-(spriteFrames[animState][frame++]*38), yPos+2+bobOffset/4, Graphics.LEFT|Graphics.TOP);

					// Animation end: crash loops count down timer and then restore idle with power
					// 20; trick rows add their points.
					if (frame > spriteFrames[animState].length-1) {
						frame = 0;
						if (animState == 20) {
							if (--timer < 0) {
								animState = 12;
								verticalVel = -100;
								power = 20;
							}
						}
						else {
								switch(animState) {
									case 16:
									case 17:
										// A repeated trick, or the first after take-off, resets
										// the multiplier to 1; a different trick raises it. LEFT,
										// UP, RIGHT scores 20, 2*30 = 60 and 3*20 = 60, 140 in
										// all.
										if (prevAnimId == 13 || animState == prevAnimId) {
											lane = 1;
										} else {
											++lane;
										}
										score += (20*lane);
										prevAnimId = animState;
										break;
									case 14:
									case 15:
										if (prevAnimId == 13 || animState == prevAnimId) {
											lane = 1;
										} else {
											++lane;
										}
										score += (30*lane);
										prevAnimId = animState;
										break;
								}
							// After a trick the row shows the phase: 13 while rising, 18 while
							// falling, 12 on the ground.
							if (verticalVel > -100) {
								if (verticalVel < 0) {
									animState = 18;
								} else {
									animState = 13;
								}
							} else {
								animState = 12;
							}
						}
					}
					// Scroll and power work as in event 5, but power is capped at 80.
					scrollX += power/20;
					offsetX -= power/20;

					if (animState != 20) {
						if (verticalVel <= -100) {
							if (++power > 80) {
								power = 80;
							}
						}
					}
					else {
						power -= 8;
						if (power < 0) {
							power = 0;
						}
					}
					// A new platform is placed each time scrollX reaches a multiple of 280 and the
					// previous one has left the screen; at 1960, that is 7 stretches, the event
					// finishes.
					if (!finished && (scrollX%280) < 4 && offsetX < -70)
					{
						if (scrollX >= 1960)
						{
							finished = true;
						}
						else
						{
							offsetX = 127;
						}
					//Finished
					}
					else if (finished) {
						// After the finish, power drains by 4 per frame until it is negative, then
						// the result shows.
						power -= 4;
						if (power < 0) {
							gameState = 2;
							playSound(0, false);
						}
					}
					try {
					for (int i = 1; i >= 0; i--) {
						if (hillX[i] > -70) {
							graphics.setClip(0, 0, screenWidth, screenHeight);
							hillX[i] -= power/12;
							graphics.drawImage(imgHills, hillX[i], horizon+hillY[i]+ hillX[i]/3, Graphics.LEFT|Graphics.TOP);
						}
					}
					if (--timer < 0 && (random.nextInt() % 1000) > 600) {
						for (int i = 1; i >= 0; i--) {
							if (hillX[i] <= -70) {
								hillX[i] = (short)(getWidth()+3);
								hillY[i] = (short) (random.nextInt() % 14);
									if (hillY[i] < 0) {
										hillY[i] *= -1;
									}
								timer = random.nextInt() % 30;
									if (timer < 0) {
										timer = -timer;
									}
								break;
							}
						}
					}
					} catch (Exception ex) {}

					drawScore(graphics, (int)score, 2, 1);
				}
				//Level 1
				else if (level == 1) {
					// Event 1: a map on the left with a blinking position marker and a view of the
					// track on the right; frame steps through the track one segment per frame.
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.drawImage(imgSprites, 0, 0, Graphics.LEFT|Graphics.TOP);
					//Path point
                    if (showMessage) {
						// showMessage is reused as a blink flag that flips every frame.
						graphics.setColor(0xE00000);
					} else {
						graphics.setColor(0xFFC0C0);
					}
					showMessage = !showMessage;
                    // One map point per four frames of the track.
                    graphics.fillRect(pathPoints[(frame/4)*2]-1, pathPoints[(frame/4)*2+1]-1, 4, 4);

					// The map image's width divides the screen; everything after it is clipped to
					// the right-hand view.
					final int x_ = imgSprites.getWidth();
					graphics.setClip(x_, 0, screenWidth-x_, screenHeight);
					// Wraps frame so the track lookups below stay in range.
					if (frame > trackData.length-1) {
						frame = 0;
					}

					//Speed
					if (speed < 60) {
						// spriteFrames row 5 gives each segment type's curve; below full speed the
						// scenery turns at half rate.
						trackOffset += spriteFrames[5][trackData[frame]]/2;
					} else {
						trackOffset += spriteFrames[5][trackData[frame]];
					}

					// Curves push the sled sideways until it overturns, and the player steers
					// against them with LEFT and RIGHT.
					if (!overturned) {
						playerX -= spriteFrames[5][trackData[frame]];
					}

					// Row 6 gives each segment's sky offset, shifting the sky and clouds up and
					// down.
					final int y = -8-spriteFrames[6][trackData[frame]];

					final int cloudY_ = y+45;

					// The 1000 offset keeps bx positive for the cloud tiling even when trackOffset
					// goes negative.
					final int bx = trackOffset+1000;

					//Sky
					graphics.drawImage(imgSky, x_-22, y, Graphics.LEFT|Graphics.TOP);
					//Clouds
					if (bx >= size) {
						graphics.drawImage(imgClouds,  x_-(bx%size), cloudY_, Graphics.LEFT|Graphics.TOP);
						graphics.drawImage(imgClouds,  x_-(bx%size)+size, cloudY_, Graphics.LEFT|Graphics.TOP);
					}
					else {
						graphics.drawImage(imgClouds,  x_-bx, cloudY_, Graphics.LEFT|Graphics.TOP);
						graphics.drawImage(imgClouds,  x_-bx+size, cloudY_, Graphics.LEFT|Graphics.TOP);
					}

					//Surface
					final int y2 = cloudY_+40+2;
					graphics.setColor(0xFFFFFF);
					graphics.fillRect(x_, cloudY_+40, screenWidth-x_, 6);
					graphics.setColor(0x99CCEE);
					graphics.fillRect(x_, y2+32, screenWidth-x_, screenHeight-y2-32);
					//Terrain
					graphics.setClip(x_+12, y2, 52, 32);
					// The track image holds 52 px frames, one per segment type; the side pieces
					// come from x offset 520.
					graphics.drawImage(imgTrack, x_+12-(trackData[frame]*52), y2, Graphics.LEFT|Graphics.TOP);
					graphics.setClip(x_, y2, 12, 32);
					graphics.drawImage(imgTrack, x_-520, y2, Graphics.LEFT|Graphics.TOP);
					graphics.setClip(x_+12+52, y2+1, 12, 32);
					graphics.drawImage(imgTrack, x_+12+52-520-12, y2+1, Graphics.LEFT|Graphics.TOP);

					// Four units of playerX per column; leaving the table on either side overturns
					// the sled, sets lane -1 so speed falls each frame, and vibrates.
					int lateralPos = playerX/4;
					if (lateralPos < 0) {
						lateralPos = 0;
						overturned = true;
						lane = -1;
						playSound(2, false);
					} else if (lateralPos > spriteFrames[9].length-1) {
						lateralPos = spriteFrames[9].length-1;
						overturned = true;
						lane = -1;
						playSound(2, false);
					}
					// Each segment group reads speed from its own table by column: types below 3
					// use row 9 and also pull the sled by row 8, types below 12 use row 10, the
					// rest row 11.
					if (trackData[frame] < 3 && !overturned) {
						speed += spriteFrames[9][lateralPos];
						playerX += spriteFrames[8][lateralPos]*2;
					} else if (trackData[frame] < 12) {
						speed += spriteFrames[10][lateralPos];
					} else {
						speed += spriteFrames[11][lateralPos];
					}
					if (overturned) {
						playerX += spriteFrames[8][lateralPos];
					}
					// lane adds to speed each frame: 1 normally, -1 after overturning, -6 near the
					// end of the track.
					speed += lane;
					// Speed is capped at 60 and held at 30 or more while lane is positive; below 0
					// the run ends.
					if (speed > 60) {
						speed = 60;
					} else if (lane > 0 && speed < 30) {
						speed = 30;
					} else if (speed < 0) {
						speed = 0;
						lane = 0;
						frame = 0;
						// An overturned run scores 599000 ms, shown as 9:59.0, and rankPlayers
						// gives it no medal.
						if (overturned) {
							score = 599000;
						}
						gameState = 2;

						playSound(0, false);
					}
					++frame;
					// Twelve frames before the end the time is taken and lane -6 brakes the sled
					// to a stop.
					if (frame >= trackData.length-12 && lane > 0) {
						lane = -6;
						score = System.currentTimeMillis()-startTime;
					}
					
					// Row 7 holds three bytes per column: x offset, y offset and frame; an
					// overturned sled uses the fixed frame at 140 (5 frames of 28 px).
					graphics.setClip(x_+12+spriteFrames[7][lateralPos*3]-14, y2+spriteFrames[7][lateralPos*3+1]-9, 28, 28);
					graphics.drawImage(imgAthlete, overturned?(x_+12+spriteFrames[7][lateralPos*3]-14)-140:(x_+12+spriteFrames[7][lateralPos*3]-14)-(spriteFrames[7][lateralPos*3+2]*28), y2+spriteFrames[7][lateralPos*3+1]-9, Graphics.LEFT|Graphics.TOP);

					// The clock shows elapsed time, the same measure this event scores by.
					drawClock(graphics, System.currentTimeMillis()-startTime, screenWidth-37, 1);
				}
				//Level 0
				else if (level == 0) {
					// Event 0: running laps alternate with shooting phases, and the result is
					// total time plus penalties for missed targets.
					graphics.setColor(0xFFFFFF);
					graphics.fillRect(0, skyY+40, screenWidth, 10);
					int y = screenHeight-7-30;

					// Shooting phase: five targets, a swaying athlete and shots timed by the
					// player.
					if (started) {
						y += 17;
						graphics.setColor(0xFFFFFF);
						graphics.fillRect(0, skyY+40+10, screenWidth, y-skyY+40+10);

						graphics.drawImage(imgRoad, -20, y, Graphics.TOP|Graphics.LEFT);
						graphics.drawImage(imgRoad, 100, y, Graphics.TOP|Graphics.LEFT);
						graphics.drawImage(imgHills, -20, screenHeight-64 + 10, Graphics.LEFT|Graphics.TOP);
						graphics.drawImage(imgHills, screenWidth - 23, screenHeight-64 + 10, Graphics.LEFT|Graphics.TOP);
						int spr;
						startX = 19;
						// Set on every frame of this phase, before the shot test and hit check
						// below use them.
						startY = (byte)(skyY+40+1);

						for (int i = 0; i < 5; i++) {
							// Targets set to -100 after their hit animation are no longer drawn.
							if (spriteFrame[i] > -100) {
								spr = 2;
								if (spriteHit[i]) {
									spr = 4;
								}
								graphics.setClip(startX+i*18, startY, 17, 16);
								graphics.drawImage(imgSprites, (startX+i*18)-(spriteFrames[spr][spriteFrame[i]]*17), startY, Graphics.LEFT|Graphics.TOP);
								// Hit targets play row 4 once and then vanish; others loop row 2
								// from random restart frames.
								if (++spriteFrame[i] >= spriteFrames[spr].length) {
									if (spr == 4) {
										spriteFrame[i] = -100;
									} else {
										spriteFrame[i] = (short) (random.nextInt() % 18);
											if (spriteFrame[i] < 0) {
												spriteFrame[i] *= -1;
											}
									}
								}
							}
						}

						// With no shot in flight, the athlete sways between -20 and 20 at a speed
						// set by tempo: over 1200 steps 4, over 850 steps 3, otherwise 2.
						if (shotX == 0 && shotY == 0 && !finished) {
							graphics.setClip(startX+lane*18-6, startY+frame-8, 28, 27);
							graphics.drawImage(imgPlayer, startX+lane*18-6, startY+frame-8, Graphics.LEFT|Graphics.TOP);
							if (tempo/10 > 120) {
								frame += 4;
							} else if (tempo/10 > 85) {
								frame += 3;
							} else {
								frame += 2;
							}
							// Wraps the sway back to the top.
							if (frame > 20) {
								frame = -20;
							}
						}
						else if (!finished) {

							// Shot animation from spriteFrames row 3; when it ends the shot is
							// judged and the next target becomes current.
							graphics.setClip(shotX, shotY, 28, 27);
							graphics.drawImage(imgPlayer, shotX-(spriteFrames[3][shotFrame]*28), shotY, Graphics.LEFT|Graphics.TOP);
							if (++shotFrame >= spriteFrames[3].length) {
								// The shot was placed at startY + frame - 8, so it hits when the
								// sway frame was 0..4 at the press.
								if (shotY >= (startY-8) && shotY <= startY-4) {
									spriteHit[lane] = true;
									spriteFrame[lane] = 0;
									frame = -20;
									bonusCount++;
								}
								// After the fifth target the phase is marked finished and waits 30
								// frames.
								if (++lane >= 5) {
									finished = true;
									timer = 30;
								}
								shotX = 0;
								shotY = 0;
								shotFrame = 0;
							}
						}

						// Then running resumes: power, scroll and the round message all reset.
						if (finished && --timer < 0) {
							scrollX = 0;
							offsetX = 0;
							power = 0;
							level = 0;
							started = false;
							frame = 0;
							lane = 0;
							bobDirection = 0;
							bobOffset = 0;
							timer = 20;
							finished = false;
							showMessage = true;
						}
					} else {
						// Running phase: the road is drawn one 1 px column at a time, raised by
						// trackData, with the runner placed on it.
						graphics.setColor(0xC6CFDE);
						graphics.fillRect(0, screenHeight-24, screenWidth, 24);

						int xa = screenWidth/2-19;
						int x = scrollX;
						int sb = scrollX;

						// A lap ends when scrollX reaches the track length; timer then serves as a
						// growing push that moves the runner off-screen.
						if (sb >= trackData.length) {
							sb = scrollX%trackData.length;
							if (!finished) {
								finished = true;
								timer = 0;
							}
						}

						// timer grows by 5 each frame, so the runner moves right 0, 5, 10, 15, ...
						// px on successive frames.
						if (finished) {
							xa += timer;
							sb = 0;
							timer += 5;
						}

						// The runner stands on the road height under its x, 36 px above it.
						final int py = y-trackData[(sb+xa)%trackData.length]-36;

						graphics.setClip(xa-19, py, 38, 39);
						graphics.drawImage(imgAthlete, (xa-19)-(spriteFrames[animId][frame++]*38), py, Graphics.LEFT|Graphics.TOP);

						// Each screen column samples the next height byte; x wraps at the 120 px
						// road image width.
						for(int i = 0; i < screenWidth; i++) {
							if (sb >= trackData.length) {
								sb = 0;
							} else if (sb < 0) {
								sb = 0;
							}
							graphics.setClip(i, y-trackData[sb%trackData.length], 1, 30);
							graphics.drawImage(imgRoad, i-x, y-trackData[sb%trackData.length], Graphics.LEFT|Graphics.TOP);
							++sb;
							if (++x >= size) {
								x%=size;
							}
						}
						// When the stride animation ends the queued one takes over and the queue
						// resets to row 0.
						if (frame >= spriteFrames[animId].length) {
							frame = 0;
							animId = nextAnimId;
							nextAnimId = 0;
						}

						for (int i = 1; i >= 0; i--) {
							if (hillX[i] > -70) {
								graphics.setClip(0, 0, screenWidth, screenHeight);
								hillX[i] -= power/5;
								graphics.drawImage(imgHills, hillX[i], screenHeight-64-hillY[i]-2, Graphics.LEFT|Graphics.TOP);
							}
						}

						if (--timer < 0 && (random.nextInt() % 1000) > 600) {
							for (int i = 1; i >= 0; i--) {
								if (hillX[i] <= -70) {
									hillX[i] = (short)(getWidth()+3);
									hillY[i] = (short) (random.nextInt() % 7);
										if (hillY[i] < 0) {
											hillY[i] *= -1;
										}
									timer = random.nextInt() % 30;
										if (timer < 0) {
											timer = -timer;
										}
									break;
								}
							}
						}

						// Once the runner leaves the screen: after the last round the elapsed time
						// becomes the score; otherwise a shooting phase starts with fixed target
						// frames.
						if (xa > screenWidth) {
							++roundNo;
							// With totalRounds 3 there are three laps and two shooting phases in
							// between.
							if (roundNo > totalRounds) {
								gameState = 2;
								score = (System.currentTimeMillis()-startTime);
								playSound(0, false);
							} else {
								lane = 0;
								frame = 0;
								bobOffset = 0;
								bobDirection = 0;
								shotX = 0;
								shotY = 0;
								power = 0;
								spriteHit = new boolean[]{false, false, false, false, false};
								spriteFrame = new short[] {0, 10, 4, 12, 6};
								started = true;
								finished = false;
							}
						}
					}

					// The clock runs through both phases, and the event is cut off at 6:00, 360000
					// ms.
					final long time = System.currentTimeMillis()-startTime;
					drawClock(graphics, time, 2, 1);

					//Max 06:00
					if (time > 360000) {
						gameState = 2;
						score = (System.currentTimeMillis()-startTime);
						playSound(0, false);
					}
					int x = screenWidth-36-4-2-12;
					// The tempo light blinks every 60000/(tempo/10) ms: tempo 600 gives 1000 ms,
					// tempo 1200 gives 500 ms.
					if ((System.currentTimeMillis() - blinkTime) >= (60000 / (tempo/10))) {
						blinkOn = !blinkOn;
						blinkTime = System.currentTimeMillis();
					}
					graphics.setClip(x, 1, 12, 13);
					// Two glyphs at x offsets 72 and 60 in imgDigits show the light on and off.
					graphics.drawImage(imgDigits, x-(blinkOn?72:60), 1, Graphics.LEFT|Graphics.TOP);
					x += 16;
					graphics.setClip(x, 1, 36, 9);
					graphics.drawImage(imgDigits, x-84, 1, Graphics.LEFT|Graphics.TOP);

					// Power bar as in event 3: 30*power/50 px of green.
					final int bar = 30*power/50;
					graphics.setColor(0x404070);
					graphics.fillRect(x+2+1+bar, 4, 30-bar, 2);
					graphics.setColor(0x30FF30);
					graphics.fillRect(x+2+1, 4, bar, 2);

					//Round message
					if (showMessage) {
						// The round message shows for timer frames, set to 20 when a run begins.
						if (--timer < 0) {
							timer = 0;
							showMessage = false;
						}
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setFont(fontMedium);
						// Drawn white 2 px above and below, then black in the middle, so it stands
						// out on any background.
						final String round = texts[18] + roundNo + "/" + totalRounds;
						graphics.setColor(0xFFFFFF);
						graphics.drawString(round, screenWidth/2-graphics.getFont().stringWidth(round)/2, screenHeight/2-graphics.getFont().getHeight()/2-2, Graphics.TOP|Graphics.LEFT);
						graphics.drawString(round, screenWidth/2-graphics.getFont().stringWidth(round)/2, screenHeight/2-graphics.getFont().getHeight()/2+2, Graphics.TOP|Graphics.LEFT);
						graphics.setColor(0);
						graphics.drawString(round, screenWidth/2-graphics.getFont().stringWidth(round)/2, screenHeight/2-graphics.getFont().getHeight()/2, Graphics.TOP|Graphics.LEFT);
					}
				}
			}
		} catch (Exception rx) { rx.printStackTrace(); }
    }

	/**
	 * Draws the sloped ground and platform for events 2 and 5. It also sets playerX to the screen
	 * centre, which both events rely on before their platform tests.
	 */
	private final void drawBackdrop(final Graphics graphics, final int screen, final int horizon) {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, screen+40, screenWidth, 40);

		graphics.setColor(0xC6CFDE);
		graphics.fillRect(0, screenHeight/2+24, screenWidth/2, screenHeight/2-24);
		// The road image repeats, and each tile drops a third of its width, giving a 1:3 slope.
		final int x_ = scrollX%imgRoad.getWidth();
		playerX = screenWidth/2;
		graphics.drawImage(imgRoad, -x_, horizon-x_/3, Graphics.TOP|Graphics.LEFT);
		graphics.drawImage(imgRoad, -x_+imgRoad.getWidth(), horizon-x_/3+imgRoad.getWidth()/3, Graphics.TOP|Graphics.LEFT);
		graphics.drawImage(imgRoad, -x_+imgRoad.getWidth()+imgRoad.getWidth(), horizon-x_/3+imgRoad.getWidth()/3+imgRoad.getWidth()/3, Graphics.TOP|Graphics.LEFT);

		//Platform
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The platform follows the same slope, offsetX/3 below the horizon.
		graphics.drawImage(imgSprites, offsetX, horizon+offsetX/3, Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Draws the event title and a scrolling list of help rows, each an icon with its text.
	 * helpText holds pairs: a digit code, then the text. Sets maxScroll for the scroll keys.
	 */
	private final void drawHelpPanel(final Graphics graphics, final int x, final int y) {
		int y_ = y;
		// A 1 by 1 image stands in so drawImage is never given null when the icons failed to load.
		if (imgIcons == null) {
			imgIcons = Image.createImage(1, 1);
		}
		graphics.setFont(fontBig);
		graphics.setColor(0);
		y_ += drawTextBlock(graphics, texts[EVENT_NAMES[helpPage]], x, y_, screenWidth-x*2, true);

		y_ += 2;
		graphics.setFont(fontSmall);
		graphics.setColor(0x808080);
		int clipY = y_;
		int clipX = x;
		int clipWidth = screenWidth-clipX*2;
		int clipHeight = screenHeight-y_-25;

		// Rows are shifted up by the scroll amount and clipped to the area under the title.
		y_ -= scrollPos;

		for (int i = 0; i < helpText.length; i += 2) {
			int h = 25;
			// Each digit of the code (1 to 5) lights one part of the icon: left, right, top,
			// bottom or centre. "13" lights left and top.
			final int k = Integer.parseInt(helpText[i]);

			graphics.setClip(x, y_, 25, 25);
			graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
			graphics.drawImage(imgIcons, x, y_, Graphics.LEFT|Graphics.TOP);

			// Each part is copied from the highlighted icon 26 px along, inside a small clip that
			// also stays within the panel.
			if (k/10 == 1 || k%10 == 1) {
				graphics.setClip(x, y_+8, 6, 9);
				graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
				graphics.drawImage(imgIcons, x-26, y_, Graphics.LEFT|Graphics.TOP);
			}
			if (k/10 == 2 || k%10 == 2) {
				graphics.setClip(x+19, y_+8, 6, 9);
				graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
				graphics.drawImage(imgIcons, x-26, y_, Graphics.LEFT|Graphics.TOP);
			}
			if (k/10 == 3 || k%10 == 3) {
				graphics.setClip(x+8, y_, 9, 6);
				graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
				graphics.drawImage(imgIcons, x-26, y_, Graphics.LEFT|Graphics.TOP);
			}
			if (k/10 == 4 || k%10 == 4) {
				graphics.setClip(x+8, y_+19, 9, 6);
				graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
				graphics.drawImage(imgIcons, x-26, y_, Graphics.LEFT|Graphics.TOP);
			}
			if (k/10 == 5 || k%10 == 5) {
				graphics.setClip(x+10, y_+10, 7, 7);
				graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
				graphics.drawImage(imgIcons, x-26, y_, Graphics.LEFT|Graphics.TOP);
			}
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			int h2= drawTextBlock(graphics, helpText[i+1], x+29, y_, screenWidth-x*2-29, false);
			// A row is at least as tall as its 25 px icon, with 5 px between rows.
			if (h2 < h) {
				h2 = h;
			}
			y_ += h2+5;
		}
		// Total content height minus the visible height; 0 or less means everything fits.
		maxScroll = y_+scrollPos-clipHeight-clipY;
		if (scrollPos < maxScroll) {
			graphics.setClip(clipX+clipWidth-6, clipY+clipHeight-6+1, 7, 6);
			graphics.drawImage(imgDigits, clipX+clipWidth-6-129, -5+clipY+clipHeight-6+1, Graphics.LEFT|Graphics.TOP);
		}
		if (scrollPos > 0) {
			graphics.setClip(clipX+clipWidth-6, clipY-1, 7, 6);
			graphics.drawImage(imgDigits, clipX+clipWidth-6-129, -0+clipY-1, Graphics.LEFT|Graphics.TOP);
		}
	}
	
	/**
	 * Draws a time in milliseconds as MM:SS, a separator and one more digit, using 5 px glyphs
	 * from imgDigits where glyph n sits at x offset n*5.
	 */
	private final void drawClock(final Graphics graphics, final long time, int x, final int y) {
		// 83456 ms gives minutes 1, seconds 23 and hundredths 45, drawn as 01:23 followed by a
		// separator and 4.
		int minutes = (int) ((time / 1000) / 60);
		long rest = time - ((minutes * 1000) * 60);
		final int seconds = (int) (rest / 1000);
		final int hundredths = (int) ((rest - (seconds * 1000)) / 10);

		graphics.setClip(x, y, 5, 9);
		graphics.drawImage(imgDigits, x-(minutes/10 * 5), y, Graphics.LEFT|Graphics.TOP);
		x +=5;

		graphics.setClip(x, y, 5, 9);
		graphics.drawImage(imgDigits, x-(minutes%10 * 5), y, Graphics.LEFT|Graphics.TOP);
		x +=5;

		graphics.setClip(x, y, 5, 9);
		// Glyphs 10 and 11 are the two separators.
		graphics.drawImage(imgDigits, x-(10 * 5), y, Graphics.LEFT|Graphics.TOP);
		x +=5;
			
		graphics.setClip(x, y, 5, 9);
		graphics.drawImage(imgDigits, x-(seconds/10 * 5), y, Graphics.LEFT|Graphics.TOP);
		x +=5;

		graphics.setClip(x, y, 5, 9);
		graphics.drawImage(imgDigits, x-(seconds%10 * 5), y, Graphics.LEFT|Graphics.TOP);
		x +=5;

		graphics.setClip(x, y, 5, 9);
		graphics.drawImage(imgDigits, x-(11 * 5), y, Graphics.LEFT|Graphics.TOP);
		x +=5;

		graphics.setClip(x, y, 5, 9);
		// Only the tens digit of the hundredths is drawn.
		graphics.drawImage(imgDigits, x-(hundredths/10 * 5), y, Graphics.LEFT|Graphics.TOP);
	}
	
	/**
	 * Draws the last four decimal digits of score with the 5 px glyphs; 12345 shows as 2345.
	 */
	private final void drawScore(final Graphics graphics, final int score, int x, final int y) {
		graphics.setClip(x, y, 5, 9);
		graphics.drawImage(imgDigits, x-((score%10000)/1000 * 5), y, Graphics.LEFT|Graphics.TOP);
		x +=5;

		graphics.setClip(x, y, 5, 9);
		graphics.drawImage(imgDigits, x-((score%1000)/100 * 5), y, Graphics.LEFT|Graphics.TOP);
		x +=5;

		graphics.setClip(x, y, 5, 9);
		graphics.drawImage(imgDigits, x-((score%100)/10 * 5), y, Graphics.LEFT|Graphics.TOP);
		x +=5;
			
		graphics.setClip(x, y, 5, 9);
		graphics.drawImage(imgDigits, x-(score%10 * 5), y, Graphics.LEFT|Graphics.TOP);
	}
	
	/**
	 * Writes soundOn and the high-score table in the order loadScores reads, into record 1, then
	 * closes the store; this class does not reopen it.
	 */
	public final void saveScores() {
		try {
			ByteArrayOutputStream bos = null;
				try { 
					bos = new ByteArrayOutputStream(32);
					DataOutputStream dos = new DataOutputStream( bos );
	
					dos.writeBoolean(soundOn);
					for (int i = 0; i < scores.length; i++) {
						for (int ii = 0; ii < scores[i].length; ii++) {
							dos.writeLong(scores[i][ii]);
	                        dos.writeUTF(scoreNames[i][ii]);
						}
					}

					final byte[] data = bos.toByteArray();
					try {
						// Replaces record 1 if it exists; otherwise adds it, and in a new store
						// the first record gets id 1.
						recordStore.setRecord(1, data, 0, data.length);
					} catch (InvalidRecordIDException ex) {
						recordStore.addRecord(data, 0, data.length);
					} catch (Exception ex) {}
				} catch ( final Exception ex ) { }
				// Closing also runs when writing failed, because only the outer try wraps it.
				recordStore.closeRecordStore();
			} catch (Exception ex) { }
	}
	
	/**
	 * Render loop: asks for a repaint about every 66 ms during play and every 50 ms elsewhere,
	 * subtracting the time already spent since the last wake-up. Ends the MIDlet when running is
	 * cleared.
	 */
	public final void run() {
		System.gc();
		running = true;
		long time = System.currentTimeMillis();
		while (running) {
			serviceRepaints();
			try {
				// Time used since the last wake-up, including serviceRepaints.
				int sleep = (int) (System.currentTimeMillis() - time);

				if (gameState == 1) {
					// If a frame took longer than its slot, the thread only yields and draws again
					// as soon as possible.
					sleep = ((1000/frameRate) - sleep);
				} else {
					sleep = (50 - sleep);
				}
				if (sleep < 0) {
					Thread.yield();
				} else {
					Thread.sleep(sleep);
				}
				time = System.currentTimeMillis();
			}
			catch (final Exception ex) { }

			// Loading screens are painted directly by the loading code, so the loop leaves state
			// 99 alone.
			if (gameState != 99) {
				repaint();
			}
		}
		midlet.destroyApp(true);
	}
	
	/**
	 * Pauses a running event when the canvas is hidden, recording the time so resume can shift
	 * startTime.
	 */
	public final void hideNotify() {
		if (gameState == 1) {
			gameState = 0;
			menuIndex = 0;
			pauseStart = System.currentTimeMillis();
		}
	}
	/**
	 * Splits text into lines narrower than maxWidth, measured with the current font. A "~" word
	 * forces a break followed by a blank line.
	 */
	private final String [] wrapText(final Graphics graphics, final String text, final int maxWidth) {
		final Vector v = new Vector();
		// The added space gives the last word an end for indexOf.
		final String text_ = text + " ";
		// Starts longer than one character so the loop runs at least once; an empty word ends it.
		String word = "   ";
		StringBuffer line = new StringBuffer();
		int i = -1;
		int width = 0;
		final int space = graphics.getFont().stringWidth(" ");
		while (word.length() > 1) {
			// Reads the next space-delimited word; width counts each word plus one space.
			final int lastIndex = text_.indexOf(' ', ++i);
			word = text_.substring(i, lastIndex).trim();
			final int wordWidth = graphics.getFont().stringWidth(word);
			word += " ";
			// The forced break: the line so far is stored, then a blank line.
			if (word.equals("~ ")) {
				v.addElement(line.toString());
				v.addElement(" ");
				line = new StringBuffer();
				width = 0;
				word = "  ";
			} else if (width + wordWidth < maxWidth) {
				line.append(word);
				width += wordWidth + space;
			} else {
				// The word would reach maxWidth, so the line is stored and the word starts the
				// next one.
				v.addElement(line.toString().trim());
				line = new StringBuffer();
				line.append(word);
				width = wordWidth + space;
			}
			i = lastIndex;
			// With no space left after this word the loop stops, and the last line is added after
			// the loop.
			if (text_.indexOf(' ', i + 1) < 0) {
				word = "";
			}
		}
		v.addElement(line.toString());
		final String[] lines = new String[v.size()];
		v.copyInto(lines);
		return lines;
	}

	/**
	 * Draws wrapped text one font height per line and returns the height used, which callers add
	 * to their y. center ignores x and centres each line on the whole screen.
	 */
	private final int drawTextBlock(final Graphics graphics, final String text, final int x, final int y, final int width, final boolean center) {
		final String lines[] = wrapText(graphics, text, width);
		int y2 = y;
		for (int i = 0; i < lines.length; i++) {
			graphics.drawString(lines[i], center?screenWidth/2-graphics.getFont().stringWidth(lines[i])/2:x, y2, Graphics.TOP|Graphics.LEFT);
			y2 += graphics.getFont().getHeight();
		}
		// Lines times font height; three lines of a 14 px font return 42.
		return y2-y;
	}

	/**
	 * Formats an event result: events 0 and 1 store milliseconds and show M:SS.h; the rest show
	 * the number.
	 */
	private final String formatScore(final byte index, final long score) {
		if (index != 0 && index != 1) {
			return Long.toString(score);
		}
		// 83456 ms gives "1:23.45"; the seconds are padded to two digits, the hundredths are not.
		int minutes = (int) ((score / 1000) / 60);
		final long rest = score - ((minutes * 1000) * 60);
		final int seconds = (int) (rest / 1000);
		final int hundredths = (int) ((rest - (seconds * 1000)) / 10);
		return new StringBuffer().append(minutes).append(":").append(seconds<10?"0":"").append(seconds).append(".").append(hundredths).toString();
	}

	/**
	 * Builds the overall standings: each event's ranks give 3, 2 and 1 points for places 1 to 3,
	 * then players are sorted by points, highest first. Returns player indexes and their gold,
	 * silver and bronze counts in that order.
	 */
	private final byte[][] rankPlayers() {
		final byte[] total = new byte[playerCount];
		final byte[] first = new byte[playerCount];
		final byte[] second = new byte[playerCount];
		final byte[] third = new byte[playerCount];
		final byte[] index = new byte[playerCount];

		for (byte i = 0; i < index.length; i++) {
			index[i] = i;
		}

		// Every event row is ranked, using sortLevelResults so tied players share a place and a
		// medal.
		for (byte i = 0; i < levelScores.length; i++) {
			final byte[][] scores = sortLevelResults(i);

			for (byte ii = 0; ii < playerCount; ii++) {
				final byte pos = scores[1][ii];

				//An overturned run in level 1 earns no medal
				if (i == 1 && levelScores[i][scores[0][ii]] == 599000) {
					// 599000 is the score event 1 sets for an overturned run.
					continue;
				}

				// A rank of 1 is worth 3 points and a gold, 2 is 2 points and a silver, 3 is 1
				// point and a bronze.
				if (pos == 1) {
					total[scores[0][ii]] += 3;
					++first[scores[0][ii]];
				} else if (pos == 2) {
					total[scores[0][ii]] += 2;
					++second[scores[0][ii]];
				} else if (pos == 3) {
					++total[scores[0][ii]];
					++third[scores[0][ii]];
				}
			}
		}

		//Sort
		for (int i = 1; i < total.length; i++) {
			// Insertion sort on points, descending; all four arrays move together so each row
			// stays with its player.
			final byte temp = total[i];
			final byte temp2 = index[i];
			final byte temp3 = first[i];
			final byte temp4 = second[i];
			final byte temp5 = third[i];
			int j = i;
			// The strict < keeps players with equal points in player order.
			while (j > 0 && total[j - 1] < temp) {
				total[j] = total[j - 1];
				index[j] = index[j - 1];
				first[j] = first[j - 1];
				second[j] = second[j - 1];
				third[j] = third[j - 1];
				--j;
			}
			total[j] = temp;
			index[j] = temp2;
			first[j] = temp3;
			second[j] = temp4;
			third[j] = temp5;
		}

		// Row 0 maps display order to player, rows 1 to 3 are the medal counts.
		return new byte[][] {index, first, second, third};
	}

	/**
	 * Orders players by their score in one event and gives ranks. Returns two rows: player indexes
	 * in order and the rank at each position.
	 */
	private final byte[][] sortLevelResults(final byte level) {
		final long[] scores = new long[playerCount];
		final byte[] index = new byte[playerCount];
		final byte[] positions = new byte[playerCount];
		// Time events 0 and 1 rank lower first; events 2 to 5 rank higher first.
		boolean lowerIsBetter = true;

		for (byte i = 0; i < index.length; i++) {
			index[i] = i;
			scores[i] = levelScores[level][i];
		}

		//These levels are scored in points = higher is better
		if (level == 2 || level == 3 || level == 5 || level == 4) {
			// These events store points.
			lowerIsBetter = false;
		}

		//Sort
		for (int i = 1; i < scores.length; i++) {
			// Insertion sort that moves the player indexes together with their scores.
			final long temp = scores[i];
			final byte temp2 = index[i];
			int j = i;
			//Lower is better or higher is better
			while ((lowerIsBetter && j > 0 && scores[j - 1] >= temp) ||
			(!lowerIsBetter && j > 0 && scores[j - 1] < temp)) {
				// Shifts a worse score right to make room for the current one.
				scores[j] = scores[j - 1];
				index[j] = index[j - 1];
				--j;
			}
			scores[j] = temp;
			index[j] = temp2;
		}

		// The first player ranks 1; a rank changes only when the score differs from the one
		// before.
		byte value = 1;

        //Assign ranks; equal scores share a rank
        for (byte i = 0; i < index.length; i++) {
            // Equal scores share a rank and the next one skips: points 50, 50, 30 give ranks 1, 1,
            // 3.
            if (i > 0 && levelScores[level][index[i]] != levelScores[level][index[i-1]]) value = (byte) (i + 1);
            positions[i] = value;
        }

		return new byte[][] {index, positions};
	}

	/**
	 * Puts a score into the event's top three if it beats a place, moving lower places down and
	 * dropping the third.
	 */
	private final void recordScore(final byte index, final long score, final String scoreName) {
		boolean lowerIsBetter = false;
		if (index == 0 || index == 1) {
			lowerIsBetter = true;
		}
		// Places are checked best first, so the score takes the first place it beats.
		for (int i = 0; i < 3; i++) {
			// For time events an empty place (0) is beaten by any score; equal scores do not move
			// an existing entry.
			if ((lowerIsBetter && scores[index][i] > score)
			|| (lowerIsBetter && scores[index][i] == 0)
			|| (!lowerIsBetter && scores[index][i] < score)) {
				// Shifts from the bottom up: with points 100, 80, 0, a score of 90 gives 100, 90,
				// 80.
				if (i < 2) {
					//Move all lower down
					for (int ii = 2; ii > i; ii--) {
						scores[index][ii] = scores[index][ii-1];
						this.scoreNames[index][ii] = this.scoreNames[index][ii-1];
					}
				}
				scores[index][i] = score;
				this.scoreNames[index][i] = scoreName;
				break;
			}
		}
	}

	/**
	 * Stops any tone, then plays the requested one once or, if loop is set, repeatedly. -1 only
	 * stops, and 2 vibrates instead of playing.
	 */
	private final void playSound(final int soundId, final boolean loop) {
		// Stopping first keeps two tones from overlapping.
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i] != null) {
				sounds[i].stop();
			}
		}
		// With sound off every request, including vibration, only stops what is playing.
		if (!soundOn || soundId < 0) {
			return;
		}
		//Id 2 vibrates instead of playing a sound
		if (soundId == 2) {
			// Vibration at frequency 1 for 500 ms.
			DeviceControl.startVibra(1, 500);
			return;
		}
		if (sounds[soundId] != null) {
			// Nokia's Sound.play takes a loop count, where 0 repeats without end.
			sounds[soundId].play(loop?0:1);
		}
	}
}
