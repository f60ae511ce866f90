/*
 * Runs a MIDP game canvas as a numbered state machine. The constructor starts a thread whose run
 * method initialises everything once, then loops at a fixed frame delay. Each pass consumes at
 * most one pending key through processKey, which hands it to a per-state handler, and then calls
 * paint, which draws according to the current state. State lives in static fields shared by both
 * threads. Entry into each state goes through setState, which rebuilds the soft commands.
 * Persisted settings use a fixed byte and int layout that loadSettings and saveSettings must keep
 * in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {

	/**
	 * Refreshed at the start and end of each paint, and run calls paint on every pass, so the 6000
	 * ms check in run only fires when one key step or frame stalls that long.
	 */
	private static long lastActivity;

	public static Init midlet;

	public static InvaderGame view;

	/**
	 * Holds only the latest non-zero key from keyPressed; a second press before processKey runs
	 * overwrites the first, and processKey resets it to 0 once consumed.
	 */
	private static int pendingKey;

	public static Thread thread;

	private static Font font;

	public static Font labelFont;

	public static int labelFontHeight;

	public static int pauseWidth;

	public static int returnWidth;

	public static int titleWidth;

	public static KeyInput keyHandler;

	public static Notifier notifier;

	public static SoundPlayer sound;

	public static LevelList levelList;

	private static Display display;

	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Target milliseconds per loop pass: 40 in every state except 5, where setState and drawGame
	 * copy InvaderGame.frameDelay.
	 */
	private static int frameDelay;

	/**
	 * Splash progress percentage, 0 to 100; setProgress only lets it rise.
	 */
	private static int loadProgress;

	public static int selectedLanguage;

	/**
	 * Last index the language list was drawn for; a mismatch with selectedLanguage forces a
	 * redraw.
	 */
	private static int lastSelected;

	private static int listTop;

	/**
	 * Starts at -1 so drawLanguageList computes it, and listTop, once on first use and then reuses
	 * both.
	 */
	private static int lineSpacing;

	public static String pauseLabel;

	public static String exitLabel;

	public static String returnLabel;

	public static String titleLabel;

	public static String menuLabel;

	public static String backLabel;

	public static String startLabel;

	public static String retryLabel;

	private static Command pauseCommand;

	private static Command exitCommand;

	private static Command returnCommand;

	private static Command menuCommand;

	private static Command titleCommand;

	private static Command backCommand;

	private static Command startCommand;

	private static Command retryCommand;
	
	private static Command emptyCommand;

	/**
	 * 0 splash, 1 intro, 2 language list, 3 drawAttract screen, 4 help, 5 game, 8 exit, 10
	 * options, 11 pause, 12 menu, 13 info, matching the cases in paint and processKey.
	 */
	public static int state;

	private static byte initialized;

	private static byte painting;

	private static byte gameSuspended;

	private static byte hasSave;

	private static byte savedFlag;

	private static byte needsRedraw;

	private static byte loadRequested;

	/**
	 * Starts true so paint draws nothing until run has read the screen size; processKey later
	 * holds it for the length of a key step so paint skips that frame.
	 */
	public static boolean busy;

	/**
	 * Asks the next draw call to repaint the whole screen; each state's drawing resets it after
	 * using it.
	 */
	public static boolean dirty;

	private static Image logoImage;

	private static Image barImage;

	private static long splashStart;

	/**
	 * Starts at -1; when non-negative, endSplash passes it to sound.release.
	 */
	private static int pendingSlot;

	private static Image introImage;

	private static long introStart;

	public static int labelX;

	public static int labelY;

	public static boolean introSkipped;

	private static Graphics screenGraphics;

	private static byte exitRequested;

	public static byte pausedFlag;

	private static Graphics currentGraphics;

	/**
	 * State that the language list moves to after a choice: 3 at start, switched to 12 by setState
	 * once the title state is first reached from state 0, 1 or 2.
	 */
	private static byte nextState;

	
	private static byte saving;
	
	static {
		frameDelay = 40;
		lineSpacing = -1;
		state = 0;
		busy = true;
		dirty = true;
		pendingSlot = -1;
		nextState = 3;
	}

	/**
	 * Makes the canvas full screen and current, loads the two splash images and starts the loop
	 * thread before returning; all other set-up waits for initGame on that thread.
	 */
	public MainCanvas(Init init, Display display) {
		super(false);
		setFullScreenMode(true);
		MainCanvas.midlet = init;
		MainCanvas.display = display;
		MainCanvas.display.setCurrent(this);
		MainCanvas.logoImage = ResourceLoader.loadImage("/de1.png");
		MainCanvas.barImage = ResourceLoader.loadImage("/de2.png");
		MainCanvas.view = new InvaderGame(this, 0, 0);
		System.gc();
		MainCanvas.thread = new Thread(this);
		MainCanvas.thread.start();
	}

	public final void run() {
		if (screenGraphics == null)
			screenGraphics = this.getGraphics();
		// paint returns at once here because busy is still true.
		this.repaint();
		this.serviceRepaints();
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		InvaderGame.setScreenSize(screenWidth, screenHeight);
		// Cleared here so the repaints in setProgress during initGame can draw the splash.
		MainCanvas.busy = false;
		labelX = screenWidth;
		labelY = screenHeight;
		// initGame runs on this thread before the loop, so no key is handled until it sets
		// initialized.
		initGame();
		pausedFlag = 0;
		lastActivity = System.currentTimeMillis();
		while (exitRequested == 0) {
			long frameStart = System.currentTimeMillis();
			processKey();
			if (lastActivity < System.currentTimeMillis() - 6000L)
				sound.stop();
			this.paint(screenGraphics);
			// Sleeps out the rest of the frame: with frameDelay 40 and a pass taking 15 ms it
			// sleeps 25 ms, and a pass of 40 ms or more skips the sleep.
			long elapsed;
			if ((elapsed = System.currentTimeMillis()
					- frameStart) < frameDelay)
				try {
					Thread.sleep(frameDelay - elapsed);
				} catch (Exception ex) {
					;
				}
		}
		// Reached once state 8 sets exitRequested; sound stops before the MIDlet is destroyed.
		if (sound != null)
			sound.stop();
		midlet.destroyApp(false);
	}

	/**
	 * Runs once, guarded by initialized. Font size depends on both screen sides: 240x320 gets
	 * large bold, 176x208 medium bold, 128x128 still medium since both exceed 120, and 120x160
	 * small plain. The progress steps repaint the splash between stages.
	 */
	private void initGame() {
		if (initialized == 1)
			return;
		if (screenHeight > 120 && screenWidth > 120) {
			if (screenHeight > 230 && screenWidth > 230) {
				font = ResourceLoader.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			} else {
				font = ResourceLoader.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			}
		} else {
			font = ResourceLoader.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		setProgress(0);
		// 1 only when a stored settings record was read with a non-zero first byte.
		savedFlag = loadSettings();
		setProgress(5);
		sound = new SoundPlayer(19);
		sound.setVolume(20);
		if (savedFlag == 1 && hasSave == 1)
			sound.setMuted(true);
		setProgress(10);
		setProgress(10);
		notifier = new Notifier(display);
		setProgress(14);
		setProgress(17);
		keyHandler = new KeyInput(this);
		setProgress(42);
		levelList = new LevelList("t");
		setProgress(49);
		// The saved language is applied only when its index still fits the current list count.
		if (savedFlag == 1 && selectedLanguage < LevelList.count())
			LevelList.load((String) LevelList.names().elementAt(selectedLanguage));
		setProgress(56);
		setProgress(63);
		setProgress(70);
		// An exception from InvaderGame.start is swallowed so loading still reaches 100 percent.
		try {
			InvaderGame.start();
		} catch (Exception ex) {
			;
		}
		loadLabels();
		this.setCommandListener(this);
		setProgress(100);
		System.gc();
		// Marks the end of loading; drawSplash ends the splash 1000 ms after this.
		splashStart = System.currentTimeMillis();
		initialized = 1;
	}

	/**
	 * Reads the record as: flag byte, language int, colour byte, move-sound byte, extend int,
	 * music byte, stock byte, 13 bytes in all. A missing record or zero flag returns 0. On a short
	 * record, fields read before the exception keep their new values while the result stays 0.
	 */
	private static byte loadSettings() {
		byte loaded = 0;
		byte[] readRecord;
		if ((readRecord = ResourceLoader.readRecord("Cfg")) == null)
			return loaded;
		ByteArrayInputStream in = new ByteArrayInputStream(readRecord);
		DataInputStream src = new DataInputStream(in);
		try {
			if (src.readByte() != 0) {
				selectedLanguage = src.readInt();
				InvaderGame.loadedColorMode = src.readByte();
				InvaderGame.loadedMoveSound = src.readByte();
				InvaderGame.loadedExtend = src.readInt();
				InvaderGame.loadedMusic = src.readByte();
				InvaderGame.loadedStock = src.readByte();
				loaded = 1;
			}
		} catch (Exception ex) {
			;
		}
		try {
			src.close();
		} catch (Exception ex2) {
			;
		}
		try {
			in.close();
		} catch (Exception ex3) {
			;
		}
		return loaded;
	}

	/**
	 * Writes the same 13-byte layout as loadSettings, in the same order. It stores the live
	 * colorMode, which loadSettings reads back into loadedColorMode. savedFlag becomes 1 only if
	 * writeRecord does not throw.
	 */
	private static void saveSettings() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dst = new DataOutputStream(bytes);
		try {
			dst.writeByte(1);
			dst.writeInt(selectedLanguage);
			dst.writeByte(InvaderGame.colorMode);
			dst.writeByte(InvaderGame.moveSoundSetting);
			dst.writeInt(InvaderGame.extendScore);
			dst.writeByte(InvaderGame.musicChoice);
			dst.writeByte(InvaderGame.stockSetting);
			ResourceLoader.writeRecord("Cfg", bytes.toByteArray());
			savedFlag = 1;
		} catch (Exception ex) {
			;
		}
		try {
			dst.close();
		} catch (Exception ex2) {
			;
		}
		try {
			bytes.close();
		} catch (Exception ex3) {
			;
		}
	}

	/**
	 * Ignores any value not above the current progress, so the back-to-back calls with 10 repaint
	 * only once. Values over 100 are clamped. serviceRepaints makes paint draw the splash before
	 * initGame continues.
	 */
	public final void setProgress(int progress) {
		if (progress <= loadProgress)
			return;
		loadProgress = ((progress > 100) ? 100 : progress);
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Updates the game's size before the stored size, and sets dirty so the next frame redraws
	 * fully.
	 */
	public final void sizeChanged(int width, int height) {
		if (view != null)
			InvaderGame.setScreenSize(width, height);
		screenWidth = width;
		screenHeight = height;
		dirty = true;
	}

	/**
	 * Translates soft commands into state changes or into synthetic presses through keyPressed, so
	 * those go through the same pending-key path as real keys. The pause command is ignored until
	 * 2000 ms after InvaderGame.musicStart.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == pauseCommand
				&& InvaderGame.musicStart < System.currentTimeMillis() - 2000L)
			setState(11);
		else if (command == returnCommand)
			this.keyPressed(KeyInput.selectKey);
		else if (command == menuCommand) {
			// From pause or play, the menu command goes straight to state 3 on screen 1; only from
			// pause is highScore restored from bestScore.
			if (state == 11 || state == 5) {
				if (InvaderGame.dying == 1 || InvaderGame.gameEnded == 1)
					InvaderGame.dying = 0;
				if (state == 11)
					InvaderGame.highScore = InvaderGame.bestScore;
				InvaderGame.setScreen(1);
				setState(3);
				return;
			}
			if (state == 3)
				this.keyPressed(KeyInput.cancelKey);
		} else if (command == startCommand)
			this.keyPressed(KeyInput.startKey);
		else if (command == titleCommand)
			setState(12);
		else if (command == backCommand) {
			if (state == 13) {
				setState(12);
				InvaderGame.subScreen = 0;
			} else if (state == 4) {
				setState(13);
				InvaderGame.helpRedraw = 1;
			} else if (state == 10) {
				// Back is ignored while options are being saved.
				if (saving == 1)
					return;
				this.keyPressed(KeyInput.selectKey);
			}
		} else if (command == retryCommand) {
			this.restartLevel();
			this.updateCommands(5);
			dirty = true;
		} else if (command == exitCommand)
			setState(8);
	}

	/**
	 * Resets the game before setState(5), which also clears gameSuspended and pausedFlag.
	 */
	private void restartLevel() {
		InvaderGame.resetGame();
		setState(5);
		gameSuspended = 0;
	}

	/**
	 * For the given state, removes the commands that state does not use, then creates fresh ones
	 * from the current labels, so text reloaded by loadLabels shows up. State 5 has two sets
	 * depending on gameEnded. Several sets add a command with an empty label beside the real ones.
	 * Mode 2 only removes commands.
	 */
	private void updateCommands(int mode) {
		if (mode == 5) {
			if (InvaderGame.gameEnded == 1) {
				if (pauseCommand != null)
					this.removeCommand(pauseCommand);
				if (emptyCommand != null)
					this.removeCommand(emptyCommand);
				menuCommand = new Command(titleLabel, Command.BACK, 1);
				retryCommand = new Command(retryLabel, Command.EXIT, 1);
				this.addCommand(menuCommand);
				this.addCommand(retryCommand);
			} else {
				if (menuCommand != null)
					this.removeCommand(menuCommand);
				if (returnCommand != null)
					this.removeCommand(returnCommand);
				if (retryCommand != null)
					this.removeCommand(retryCommand);
				if (exitCommand != null)
					this.removeCommand(exitCommand);
				if (titleCommand != null)
					this.removeCommand(titleCommand);
				if (startCommand != null)
					this.removeCommand(startCommand);
				emptyCommand = new Command("", Command.BACK, 1);
				this.addCommand(emptyCommand);
				pauseCommand = new Command(pauseLabel, Command.EXIT, 1);
				this.addCommand(pauseCommand);
			}
		}
		if (mode == 11) {
			if (pauseCommand != null)
				this.removeCommand(pauseCommand);
			if (emptyCommand != null)
				this.removeCommand(emptyCommand);
			menuCommand = new Command(titleLabel, Command.BACK, 1);
			returnCommand = new Command(returnLabel, Command.EXIT, 1);
			this.addCommand(menuCommand);
			this.addCommand(returnCommand);
		}
		if (mode == 3) {
			if (menuCommand != null)
				this.removeCommand(menuCommand);
			if (returnCommand != null)
				this.removeCommand(returnCommand);
			if (startCommand != null)
				this.removeCommand(startCommand);
			if (retryCommand != null)
				this.removeCommand(retryCommand);
			if (exitCommand != null)
				this.removeCommand(exitCommand);
			if (titleCommand != null)
				this.removeCommand(titleCommand);
			if (emptyCommand != null)
				this.removeCommand(emptyCommand);
			if (InvaderGame.screen == 1) {
				exitCommand = new Command(exitLabel, Command.BACK, 1);
				titleCommand = new Command(menuLabel, Command.EXIT, 1);
				this.addCommand(exitCommand);
				this.addCommand(titleCommand);
			} else {
				menuCommand = new Command(titleLabel, Command.BACK, 1);
				startCommand = new Command(startLabel, Command.EXIT, 1);
				this.addCommand(menuCommand);
				this.addCommand(startCommand);
			}
		}
		if (mode == 12) {
			if (exitCommand != null)
				this.removeCommand(exitCommand);
			if (titleCommand != null)
				this.removeCommand(titleCommand);
			if (backCommand != null)
				this.removeCommand(backCommand);
			if (emptyCommand != null)
				this.removeCommand(emptyCommand);
			emptyCommand = new Command("", Command.BACK, 1);
			this.addCommand(emptyCommand);
			exitCommand = new Command(exitLabel, Command.BACK, 1);
			this.addCommand(exitCommand);
		}
		if (mode == 13 || mode == 10 || mode == 4) {
			if (backCommand != null)
				this.removeCommand(backCommand);
			if (exitCommand != null)
				this.removeCommand(exitCommand);
			if (emptyCommand != null)
				this.removeCommand(emptyCommand);
			backCommand = new Command(backLabel, Command.BACK, 1);
			emptyCommand = new Command("", Command.BACK, 1);
			this.addCommand(emptyCommand);
			this.addCommand(backCommand);
		}
		if (mode == 2) {
			if (exitCommand != null)
				this.removeCommand(exitCommand);
			if (emptyCommand != null)
				this.removeCommand(emptyCommand);
		}
	}

	/**
	 * Does nothing if the state is unchanged. Commands are rebuilt before the state switch, unless
	 * KeyInput.isActive() is true. Entering 11 suspends the game only when it is not already
	 * suspended. The message flags are reset so the next screen lays its message out again.
	 */
	private void setState(int next) {
		if (state == next)
			return;
		if (next == 5) {
			gameSuspended = 0;
			pausedFlag = 0;
		}
		if (!KeyInput.isActive())
			this.updateCommands(next);
		// Once the title is first reached from start-up states, later language choices return to
		// the menu instead.
		if (next == 3 && (state == 0 || state == 2 || state == 1))
			nextState = 12;
		if (next == 11 && gameSuspended == 0) {
			InvaderGame.suspend();
			gameSuspended = 1;
		}
		if (next == 2)
			loadRequested = 0;
		if (next == 10)
			saving = 0;
		InvaderGame.messageSized = 0;
		InvaderGame.messageShown = 0;
		state = next;
		dirty = true;
		frameDelay = ((state == 5) ? InvaderGame.frameDelay : 40);
		System.gc();
	}

	/**
	 * Marks a pause in play or pause states and suspends a running game once; gameSuspended stops
	 * a second suspend. Clearing heldCount drops keys held when the canvas was hidden.
	 */
	public final void hideNotify() {
		dirty = true;
		if (state == 5 || state == 11)
			pausedFlag = 1;
		if (state == 5 && gameSuspended == 0) {
			if (view != null)
				InvaderGame.suspend();
			gameSuspended = 1;
		}
		if (keyHandler != null)
			KeyInput.heldCount = 0;
		if (state == 3 && view != null)
			InvaderGame.firstDraw = 1;
	}

	/**
	 * A game in progress comes back in the pause state, or at the title if it had ended, so play
	 * never resumes without input.
	 */
	public final void showNotify() {
		dirty = true;
		if (state == 11 || state == 5)
			pausedFlag = 1;
		if (state == 5) {
			if (gameSuspended == 0) {
				if (view != null)
					InvaderGame.suspend();
				gameSuspended = 1;
			}
			this.setState((InvaderGame.gameEnded == 0) ? 11 : 3);
		}
		if (state == 3 && view != null)
			InvaderGame.firstDraw = 1;
		if (keyHandler != null)
			KeyInput.heldCount = 0;
	}

	/**
	 * Always draws into the canvas's own graphics instead of the one passed in, so run and the
	 * platform draw to the same buffer. The class lock with painting and busy keeps paint from
	 * overlapping itself or a key step.
	 */
	public final void paint(Graphics currentGraphics) {
		lastActivity = System.currentTimeMillis();
		synchronized (MainCanvas.class) {
			// Returns before setting painting, so a skipped frame leaves the flags untouched.
			if (painting == 1 || MainCanvas.busy)
				return;
			painting = 1;
		}
		if (screenGraphics == null)
			screenGraphics = this.getGraphics();
		MainCanvas.currentGraphics = screenGraphics;
		if (font != null)
			ResourceLoader.setFont(MainCanvas.currentGraphics, font);
		MainCanvas.currentGraphics.setClip(0, 0, screenWidth, screenHeight);
		switch (state) {
		case 0: {
			this.drawSplash(MainCanvas.currentGraphics);
			break;
		}
		case 1: {
			this.drawIntro(MainCanvas.currentGraphics);
			break;
		}
		case 2: {
			this.drawLanguageList(MainCanvas.currentGraphics);
			break;
		}
		case 4: {
			InvaderGame.drawHelp(MainCanvas.currentGraphics, dirty);
			dirty = false;
			break;
		}
		case 13: {
			InvaderGame.drawInfoScreen(MainCanvas.currentGraphics, dirty);
			dirty = false;
			break;
		}
		case 3: {
			InvaderGame.drawAttract(MainCanvas.currentGraphics, dirty);
			dirty = false;
			break;
		}
		case 12: {
			InvaderGame.drawMenu(MainCanvas.currentGraphics, dirty);
			dirty = false;
			break;
		}
		case 10: {
			InvaderGame.drawOptions(MainCanvas.currentGraphics, dirty);
			dirty = false;
			break;
		}
		case 5: {
			if (gameSuspended == 0)
				drawGame(MainCanvas.currentGraphics);
			break;
		}
		case 6: {
			drawPauseLabels(MainCanvas.currentGraphics);
			break;
		}
		case 11: {
			InvaderGame.drawPause(MainCanvas.currentGraphics, dirty);
			drawPauseLabels(MainCanvas.currentGraphics);
			dirty = false;
			break;
		}
		case 8: {
			if (dirty) {
				ResourceLoader.setColor(MainCanvas.currentGraphics, 0);
				MainCanvas.currentGraphics.fillRect(0, 0, screenWidth,
						screenHeight);
			}
			// The screen is cleared once if dirty, then the flag ends the loop in run.
			exitRequested = 1;
			break;
		}
		}
		this.flushGraphics();
		lastActivity = System.currentTimeMillis();
		// Reset outside the lock; only paint sets it to 1, and that happens inside the lock.
		painting = 0;
	}

	/**
	 * Draws boxed labels in both bottom corners, each box x + 10 wide, where x is the wider label.
	 * With a 240 px screen, titleWidth 40 and returnWidth 35, the right box starts at 190 and the
	 * return text at 195 + 5/2 = 197. The left box starts at -1, which puts its left border just
	 * off screen.
	 */
	private static void drawPauseLabels(Graphics graphics) {
		if (state != 11)
			return;
		int x = ((titleWidth > returnWidth) ? titleWidth : returnWidth);
		ResourceLoader.setColor(graphics, 0);
		graphics.fillRect(screenWidth - x - 10, screenHeight - 8 - 2
				* InvaderGame.charGap, x + 10, 8 + 2
				* InvaderGame.charGap);
		ResourceLoader.setColor(graphics, 0xFFFFFF);
		graphics.drawRect(screenWidth - x - 10, screenHeight - 8 - 2
				* InvaderGame.charGap, x + 10, 8 + 2
				* InvaderGame.charGap);
		ResourceLoader.setColor(graphics, 0xFFFFFF);
		InvaderGame.textStart = 1;
		InvaderGame.drawText(graphics, returnLabel, screenWidth - x - 5
				+ (x - returnWidth) / 2, screenHeight - 8, 0xFFFF, 0, false);
		ResourceLoader.setColor(graphics, 0);
		graphics.fillRect(-1, screenHeight - 8 - 2 * InvaderGame.charGap, x
				+ 10, 8 + 2 * InvaderGame.charGap);
		ResourceLoader.setColor(graphics, 0xFFFFFF);
		graphics.drawRect(-1, screenHeight - 8 - 2 * InvaderGame.charGap, x
				+ 10, 8 + 2 * InvaderGame.charGap);
		ResourceLoader.setColor(graphics, 0xFFFFFF);
		InvaderGame.textStart = 1;
		InvaderGame.drawText(graphics, titleLabel, 5 + (x - titleWidth) / 2,
				screenHeight - 8, 0xFFFF, 0, false);
	}

	/**
	 * frameDelay is refreshed from the game each frame, so speed changes inside the game take
	 * effect at once.
	 */
	private static void drawGame(Graphics gfx) {
		InvaderGame.frame(gfx, dirty);
		if (state == 5) {
			dirty = false;
			frameDelay = InvaderGame.frameDelay;
		}
	}

	/**
	 * Fills the screen white, centres logo and bar as one block with a 3 px gap, and reveals the
	 * bar from the middle outwards. With a 100 px bar at 40 percent, coverWidth is (100 - 40) / 2
	 * = 30, so 30 px are painted over at each end and 40 px show. Ends 1000 ms after loading
	 * finishes.
	 */
	private final void drawSplash(Graphics graphics) {
		ResourceLoader.setFont(graphics, ResourceLoader.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		ResourceLoader.setColor(graphics, 0xFFFFFF);
		int width = this.getWidth();
		int height = this.getHeight();
		if (splashStart != 0L
				&& splashStart + 1000L < System.currentTimeMillis()) {
			endSplash();
		} else {
			graphics.fillRect(0, 0, width, height);
			if (logoImage != null)
				ResourceLoader.drawImage(graphics, logoImage, 0, (height
						- (logoImage.getHeight() + barImage.getHeight() + 3)) / 2,
						Graphics.HCENTER);
			if (barImage != null && loadProgress != 0) {
				int coverWidth = (barImage.getWidth() - barImage.getWidth()
						* loadProgress / 100) / 2;
				int barY = (height - (logoImage.getHeight()
						+ barImage.getHeight() + 3))
						/ 2
						+ logoImage.getHeight() + 3;
				int barX = (width - barImage.getWidth()) / 2;
				ResourceLoader.drawImage(graphics, barImage, barX, barY, 0);
				if (loadProgress < 100) {
					// cover the unfilled ends of the progress bar
					ResourceLoader.setColor(graphics, 0xFFFFFF);
					graphics.fillRect(barX, barY, coverWidth, barImage.getHeight());
					ResourceLoader.setColor(graphics, 0xFFFFFF);
					graphics.fillRect(barX + barImage.getWidth() - coverWidth, barY, coverWidth,
							barImage.getHeight());
				}
			}
		}
	}

	/**
	 * The timer starts on the first draw unless introSkipped is set; a missing image or 3000 ms
	 * elapsed ends the intro.
	 */
	private void drawIntro(Graphics gfx) {
		if (introStart == 0L && !introSkipped)
			introStart = System.currentTimeMillis();
		if (introImage == null || !introSkipped
				&& introStart != 0L
				&& (introStart + 3000L < System.currentTimeMillis())) {
			this.endIntro();
		} else {
			if (dirty) {
				dirty = false;
				ResourceLoader.setColor(gfx, 0);
				gfx.fillRect(0, 0, screenWidth, screenHeight);
			}
			ResourceLoader.drawImage(gfx, introImage, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * Three paths. While needsRedraw is set, it shows only the chosen name centred. On a later
	 * frame with loadRequested set, it loads, saves, relabels and leaves. Otherwise it redraws the
	 * list on change and blinks the cursor. Layout example: height 160 and 4 entries give (160 -
	 * 32) / 3 = 42, capped to 8, and listTop (160 - 32 - 24) / 2 = 52, so rows sit at 52, 68, 84
	 * and 100.
	 */
	private void drawLanguageList(Graphics graphics) {
		Font font = ResourceLoader.getFont(graphics);
		if (needsRedraw == 1) {
			needsRedraw = 0;
			ResourceLoader.setColor(graphics, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			ResourceLoader.setColor(graphics, -1);
			String name;
			if ((name = LevelList.nameAt(selectedLanguage)) == null)
				name = "...";
			ResourceLoader.drawString(graphics, name, (screenWidth - font.stringWidth(name)) / 2,
					(screenHeight - font.getHeight()) / 2, 0);
		} else {
			// saveSettings stores the new index so the next start can skip this screen; loadLabels
			// must run before setState so the new commands use the new text.
			if (loadRequested == 1) {
				loadRequested = 0;
				LevelList.load((String) LevelList.names().elementAt(
						selectedLanguage));
				saveSettings();
				loadLabels();
				this.setState(nextState);
				return;
			}
			if (dirty || selectedLanguage != lastSelected) {
				int count = LevelList.count();
				Vector names = LevelList.names();
				lastSelected = selectedLanguage;
				dirty = false;
				if (lineSpacing < 0) {
					if ((lineSpacing = (screenHeight - 8 * count) / (count - 1)) > 8)
						lineSpacing = 8;
					else if (lineSpacing < 0)
						lineSpacing = 0;
					listTop = (screenHeight - 8 * count - (count - 1)
							* lineSpacing) / 2;
					if (listTop < 0)
						listTop = 0;
				}
				ResourceLoader.setColor(graphics, 0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				ResourceLoader.setColor(graphics, -1);
				for (int index = 0; index < count; ++index) {
					String s = (String) names.elementAt(index);
					if (index == selectedLanguage) {
						// The cursor is centred from the entry's length at 5 + charGap px per
						// character; the entry's text itself is drawn just after, as for every
						// row.
						InvaderGame
								.placeCursor(
										screenWidth
												/ 2
												- s.length()
												* (5 + InvaderGame.charGap)
												/ 2,
										listTop + index * (8 + lineSpacing));
					} else {
						ResourceLoader.setColor(graphics, -1);
						InvaderGame.drawText(graphics, s, -1, listTop + index
								* (8 + lineSpacing), 0xFF00, 0, false);
					}
					ResourceLoader.setColor(graphics, -1);
					InvaderGame.drawText(graphics, s, -1, listTop + index
							* (8 + lineSpacing), 0xFF00, 0, false);
				}
			}
			// Called every frame, even when the list itself was not redrawn.
			InvaderGame.drawCursorBlink(graphics);
		}
	}

	public final void showInfo() {
		this.setState(13);
	}

	/**
	 * Also called by commandAction with KeyInput codes; zero codes are passed to KeyInput but
	 * never queued.
	 */
	public final void keyPressed(int keyCode) {
		if (keyHandler != null)
			KeyInput.onPress(keyCode);
		if (keyCode != 0)
			pendingKey = keyCode;
	}

	public final void keyReleased(int keyCode) {
		if (keyHandler != null)
			KeyInput.onRelease(keyCode);
	}

	/**
	 * Takes the queued key under the class lock and holds busy so paint skips any frame during the
	 * handler. When it returns early the key stays queued, so presses made during loading are
	 * handled once initialized is set.
	 */
	private void processKey() {
		synchronized (MainCanvas.class) {
			if (pendingKey == 0 || initialized == 0 || painting == 1 || MainCanvas.busy)
				return;
			MainCanvas.busy = true;
		}
		int pendingKey = MainCanvas.pendingKey;
		MainCanvas.pendingKey = 0;
		switch (state) {
		// Any key ends the splash, but only after initGame has finished.
		case 0: {
			this.updateSplash();
			break;
		}
		case 1: {
			this.updateIntro();
			break;
		}
		case 2: {
			this.handleLanguageList(pendingKey);
			break;
		}
		case 3: {
			this.handleTitle(pendingKey);
			break;
		}
		case 4: {
			InvaderGame.handleHelpKey(pendingKey);
			break;
		}
		case 5: {
			this.handleGameKey(pendingKey);
			break;
		}
		case 11: {
			this.handlePauseMenu(pendingKey);
			break;
		}
		case 12: {
			this.handleMenu(pendingKey);
			break;
		}
		case 8: {
			exitRequested = 1;
			break;
		}
		case 10: {
			this.handleOptions(pendingKey);
			break;
		}
		case 13: {
			this.handleInfo(pendingKey);
			break;
		}
		}
		MainCanvas.busy = false;
	}

	/**
	 * Goes to the intro if it has an image. Otherwise it shows the language list when more than
	 * one exists and no valid saved choice does, and shows the title in all other cases. The
	 * splash images are dropped for collection.
	 */
	private void endSplash() {
		if (introImage != null) {
			introStart = 0L;
			this.setState(1);
		} else if (LevelList.count() > 1
				&& (savedFlag != 1 || selectedLanguage >= LevelList.count())) {
			selectedLanguage = 0;
			this.setState(2);
		} else
			this.setState(3);
		logoImage = null;
		barImage = null;
		if (pendingSlot >= 0)
			sound.release(pendingSlot);
		System.gc();
	}

	private void updateSplash() {
		if (initialized == 1)
			this.endSplash();
	}

	private void endIntro() {
		if (LevelList.count() > 1
				&& (savedFlag != 1 || selectedLanguage >= LevelList.count())) {
			selectedLanguage = 0;
			this.setState(2);
		} else
			this.setState(3);
		introImage = null;
		System.gc();
	}

	private void updateIntro() {
		this.endIntro();
	}

	/**
	 * Left and right keep the index within 0 to count - 1. Choosing the list already loaded moves
	 * on at once. Any other choice loads it and sets the flags that drawLanguageList finishes on a
	 * later frame. Keys are ignored while that load is pending.
	 */
	private void handleLanguageList(int keyCode) {
		if (loadRequested == 1)
			return;
		if (KeyInput.isLeft(keyCode)) {
			if (selectedLanguage > 0) {
				--selectedLanguage;
			}
		} else if (KeyInput.isRight(keyCode)) {
			if (++selectedLanguage >= LevelList.count()) {
				selectedLanguage = LevelList.count() - 1;
			}
		} else if (KeyInput.isSelect(keyCode)
				|| KeyInput.isAction(keyCode)) {
			if (LevelList.current() != null
					&& LevelList.current().compareTo(
							(String) LevelList.names().elementAt(selectedLanguage)) == 0) {
				this.setState(nextState);
			} else {
				LevelList.load((String) LevelList.names().elementAt(
						selectedLanguage));
				needsRedraw = 1;
				loadRequested = 1;
				// Draws and flushes here, on the loop thread while busy is set, so the chosen name
				// appears before the next frame.
				drawLanguageList(this.getGraphics());
				this.flushGraphics();
			}
			loadLabels();
		}
	}

	/**
	 * On screen 1, cancel or the 2 key opens the menu and select leads to exit. On any other
	 * screen, select switches to screen 1, while cancel or 2 falls through with action to
	 * restartLevel.
	 */
	private void handleTitle(int key) {
		if (KeyInput.isCancel(key) || KEY_NUM2 == key) {
			if (InvaderGame.screen == 1) {
				this.setState(12);
				return;
			}
		} else {
			if (KeyInput.isSelect(key)) {
				if (InvaderGame.screen != 1) {
					InvaderGame.setScreen(1);
					InvaderGame.messageShown = 0;
					InvaderGame.messageSized = 0;
					dirty = true;
					return;
				}
				this.setState(8);
				return;
			}
			if (!KeyInput.isAction(key))
				return;
		}
		restartLevel();
	}

	/**
	 * After the game ends, cancel restarts and select returns to the title. During play, cancel
	 * pauses only 3500 ms after musicStart, a longer wait than the 2000 ms of the pause command.
	 * Select is swapped for the held key if there is one.
	 */
	private void handleGameKey(int key) {
		if (InvaderGame.gameEnded == 1) {
			if (KeyInput.isCancel(key)) {
				this.restartLevel();
				this.updateCommands(5);
				dirty = true;
				return;
			}
			if (KeyInput.isSelect(key)) {
				this.setState(3);
				return;
			}
		}
		if (KeyInput.isCancel(key)
				&& InvaderGame.musicStart < System.currentTimeMillis() - 3500L) {
			this.setState(11);
			return;
		}
		if (KeyInput.isSelect(key) && KeyInput.hasHeldKey())
			key = KeyInput.heldKey();
		InvaderGame.handleKey(key);
	}

	/**
	 * Cancel resumes play; select abandons the game for the title, restoring highScore from
	 * bestScore.
	 */
	private void handlePauseMenu(int key) {
		if (KeyInput.isCancel(key)) {
			InvaderGame.resume();
			this.setState(5);
		} else {
			if (!KeyInput.isSelect(key)) {
				return;
			}
			if (InvaderGame.dying == 1 || InvaderGame.gameEnded == 1)
				InvaderGame.dying = 0;
			InvaderGame.highScore = InvaderGame.bestScore;
			this.setState(3);
		}
	}

	/**
	 * Keys other than cancel and action adjust options. On leaving, each setting is compared with
	 * its loaded copy, and any difference triggers a save. Images reload only on a colour change,
	 * and the loaded copies are synced so the next comparison is against saved values.
	 */
	private void handleOptions(int key) {
		if (saving == 1)
			return;
		if (!KeyInput.isCancel(key) && !KeyInput.isAction(key)) {
			InvaderGame.handleOptionKey(key);
			return;
		}
		// Must run before loadedMusic is overwritten below, since this comparison reads it.
		if (InvaderGame.musicChoice != InvaderGame.loadedMusic) {
			releaseSounds();
		}
		if (InvaderGame.moveSoundSetting != InvaderGame.loadedMoveSound
				|| InvaderGame.extendScore != InvaderGame.loadedExtend
				|| InvaderGame.musicChoice != InvaderGame.loadedMusic
				|| InvaderGame.stockSetting != InvaderGame.loadedStock
				|| InvaderGame.colorOption != InvaderGame.loadedColorMode) {
			// Set while saving so handleOptions and the back command ignore input meanwhile.
			saving = 1;
			InvaderGame.colorMode = InvaderGame.colorOption;
			MainCanvas.saveSettings();
			if (InvaderGame.loadedColorMode != InvaderGame.colorMode)
				InvaderGame.loadImages();
			InvaderGame.loadedColorMode = InvaderGame.colorMode;
			InvaderGame.loadedMoveSound = InvaderGame.moveSoundSetting;
			InvaderGame.loadedExtend = InvaderGame.extendScore;
			InvaderGame.loadedMusic = InvaderGame.musicChoice;
			InvaderGame.loadedStock = InvaderGame.stockSetting;
			saving = 0;
		}
		this.setState(12);
	}

	/**
	 * Passes -1 to sound.release, clears both music-loaded flags, then collects garbage and waits
	 * 100 ms before returning.
	 */
	private static final void releaseSounds() {
		sound.release(-1);
		InvaderGame.gameMusicLoaded = 0;
		InvaderGame.invaderMusicLoaded = 0;
		System.gc();
		try {
			Thread.sleep(100L);
		} catch (Exception ex) {
			;
		}
	}

	/**
	 * Action opens the entry under menuCursor: 0 options, 1 info, 2 language list, 3 title, which
	 * also resets the cursor. Cancel exits, and other keys move the cursor.
	 */
	private void handleMenu(int key) {
		if (KeyInput.isAction(key)) {
			if (InvaderGame.menuCursor == 0)
				this.setState(10);
			else if (InvaderGame.menuCursor == 1)
				this.setState(13);
			else if (InvaderGame.menuCursor == 2)
				this.setState(2);
			else if (InvaderGame.menuCursor == 3) {
				InvaderGame.menuCursor = 0;
				this.setState(3);
			}
		} else {
			if (KeyInput.isCancel(key)) {
				this.setState(8);
				return;
			}
			InvaderGame.handleMenuKey(key);
		}
	}

	private void handleInfo(int key) {
		if (KeyInput.isAction(key)) {
			this.setState(4);
		} else if (KeyInput.isCancel(key)) {
			// subScreen is reset so the info screen opens at its start next time.
			this.setState(12);
			InvaderGame.subScreen = 0;
		} else
			InvaderGame.handleInfoKey(key);
	}

	/**
	 * Reloads every command label from the current list and measures labels in fixed cells of 5 +
	 * charGap px, less one trailing gap. A 5-character label with charGap 1 measures 5 * 6 - 1 =
	 * 29 px, so labelX is screenWidth - 39. Resetting messageSized makes the game lay its message
	 * out again with the new text.
	 */
	private static void loadLabels() {
		exitLabel = LevelList.getText("exit");
		returnLabel = LevelList.getText("return");
		pauseLabel = LevelList.getText("pause");
		titleLabel = LevelList.getText("title");
		menuLabel = LevelList.getText("menu");
		backLabel = LevelList.getText("back");
		startLabel = LevelList.getText("start");
		retryLabel = LevelList.getText("retry");
		labelFont = ResourceLoader.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		labelFontHeight = labelFont.getHeight();
		returnWidth = returnLabel.length()
				* (5 + InvaderGame.charGap) - InvaderGame.charGap;
		titleWidth = titleLabel.length()
				* (5 + InvaderGame.charGap) - InvaderGame.charGap;
		pauseWidth = pauseLabel.length()
				* (5 + InvaderGame.charGap) - InvaderGame.charGap;
		labelX = screenWidth - pauseWidth - 10;
		labelY = screenHeight - 8;
		InvaderGame.messageSized = 0;
	}
}
