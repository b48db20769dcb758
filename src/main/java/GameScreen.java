/*
 * Runs the game's non-gameplay screens: logo and splash animations, the main menu, options, help
 * and text pages, game-over and continue prompts, stage, name and character selection, quit and
 * more-games confirmations, scrolling credit texts and the high-score table. The integer state,
 * fixed at construction, picks which screen this instance is; onEvent builds that screen's frame
 * boxes and labels, draw paints it, update drives timers and scrolling, and handleKey turns keys
 * into changes of choice or cursor, saves, or requests to switch screens through game.showMessage.
 * Keys arrive through handleKeyDown, are parked in pendingCommand and are applied at the start of
 * the next update. Scores, the player name and preferences move through the shared SaveGame and
 * SavePrefs resources and records 0 and 1.
 */
import javax.microedition.lcdui.Graphics;

final class GameScreen implements Scene, BattleHandler {

	/**
	 * Row count of the main menu; handleKey drops it to 6 when no more-games entry exists, and
	 * being static the change stays for later instances.
	 */
	public static int itemCount = 7;
	/**
	 * Main menu row that opens the more-games confirmation; only acted on when
	 * GameCanvas.moreGamesAvailable is set.
	 */
	public static int moreGamesIndex = 5;
	/**
	 * Main menu row that asks to quit; moves from 6 to 5 together with itemCount when there is no
	 * more-games entry.
	 */
	public static int quitIndex = 6;
	public int state;
	private FrameBox focusFrame;
	private int variant;
	private FrameImage logoSprite;
	private BitmapFont font;	
	/**
	 * Current selection for the prompt screens: a 0/1 toggle in states 4, 5 and 19, 0 to 2 in
	 * state 16, and 4 in state 19 marks a message with no selectable answer.
	 */
	private byte choice;
	private long startTime;
	private ScrollText textBox;
	private String[] musicOptions = { "OFF", "MUSIC" };
	private String[] moreGamesOptions = { "NO", "YES", "VIEW MORE GAMES" };
	private String[] yesNoOptions = { "NO", "YES" };
	/**
	 * Progress through cheatSequence; static, so it survives screen changes and is reset only when
	 * the main menu (state 0) is set up.
	 */
	private static int cheatIndex;
	/**
	 * Key codes that must be released in exactly this order for handleKeyUp to raise the lives
	 * count.
	 */
	private int[] cheatSequence = { 0, 0, 1, 1, 2, 3, 2, 3, 12, 14, 10 };

	/**
	 * visibleRows is how many main menu rows fit on screen at once, scrollTop the first row shown
	 * and cursor the selected row; cursor also picks the row on the options screen.
	 */
	private int visibleRows, scrollTop, cursor;
	/**
	 * True when the canvas is tall enough to show the logo above the dialog; several screens then
	 * move their box down to two thirds of the height.
	 */
	private boolean titleAbove;

	/**
	 * Set on the state 5 screen when the save is in mode 1, choosing both the heading text and the
	 * second block of five high-score slots.
	 */
	private boolean secondPlayer;
	private ScrollText mainLabel;
	private ScrollText secondLabel;
	/**
	 * Pixel y of mainLabel on the scrolling screens 8 and 9, but on the stage selection screen it
	 * holds the selected stage index instead.
	 */
	private int scrollOffset;
	/**
	 * Pixel y of secondLabel on screen 9; starts 50 pixels below the first label and only moves
	 * once the first has risen to half the screen.
	 */
	private int secondOffset;
	private boolean timeoutFlag;
	
	private TextEntry nameEntry;
	
	AnimationSet playerLeft;
	AnimationSet playerLeftAlt;
	AnimationSet playerRight;
	AnimationSet playerRightAlt;
	
	protected TextHost game;
	/**
	 * The value -0x45 marks that no key is waiting; handleKeyDown overwrites it, so only the last
	 * key pressed between two updates is handled.
	 */
	private int pendingCommand = -0x45;

	// for highscores
	private void buildScoreText(boolean twoPlayer, ScrollText label) {
		// Fills label with the five-row table of either the one-player slots 0 to 4 or the
		// two-player slots 5 to 9, merging in the current run's score when its mode matches and it
		// is above zero. The merge works on copies in tmpSlots, so the stored table is left as it
		// is; saveScore does the real insertion.
		String name;
		long score;
		int slot, rank, row;

		GameSave save = (GameSave) game.getResource("SaveGame");
		SaveData2 prefs = (SaveData2) game.getResource("SavePrefs");
		SaveRecord tmpSlots[] = new SaveRecord[5];

		// The second block of five slots in prefs.slots belongs to two-player mode, so the table
		// reads slots 5 to 9 there.
		int offset = 0;
		if (twoPlayer) {
			offset = 5;
		}

		// initialize local scores
		for (slot = offset; slot < offset + 5; slot++) {
			tmpSlots[slot - offset] = new SaveRecord(prefs.slots[slot]);
		}

		SaveRecord displaced;

		// The live score is shown only in the table of the mode it was earned in, and a score of
		// zero is never ranked.
		if ((save.mode == 1 && twoPlayer || save.mode == 0 && !twoPlayer) && save.stats.score > 0) {
			name = save.playerName;
			score = save.stats.score;
			// Scans from the top for the first entry the score equals or beats, so a tie ranks
			// above the older entry, unlike saveScore which needs a strictly higher score.
			for (rank = 0; rank < 5; rank++) {
				if (score >= tmpSlots[rank].score) {
					displaced = new SaveRecord(tmpSlots[rank]);
					tmpSlots[rank].name = name;
					tmpSlots[rank].score = score;
					// The entry at rank has already been overwritten, so the shift copies only
					// from rank+1 downward and the old entry is put back from displaced. Example:
					// scores 500, 400, 300, 200, 100 with a new 350 give rank 2; slot 4 takes 200,
					// slot 3 takes the displaced 300, ending 500, 400, 350, 300, 200.
					for (slot = 5 - 1; slot > rank + 1; slot--) {
						tmpSlots[slot] = new SaveRecord(tmpSlots[slot - 1]);
					}
					// When the new score lands in the last row there is no row below to receive
					// the displaced entry, so it simply drops out.
					if (rank + 1 < 5) {
						tmpSlots[rank + 1] = new SaveRecord(displaced);
					}
					break;
				}
			}
		}

		String text = "";
		// Each pass builds line from the text gathered so far plus one new row, then makes that
		// the new text, so after five passes text holds every row.
		for (row = 0; row < 5; row++) {
			String line = "";
			line = text + (row + 1) + ". ";
			line += tmpSlots[row].name;
			// Names are padded with spaces to three characters so the score column lines up; a
			// name of three or more characters gets no padding.
			for (slot = 0; slot < 0x3 - tmpSlots[row].name.length(); slot++) {
				line += " ";
			}

			String scoreText = String.valueOf(tmpSlots[row].score);
			// Scores above 9999 are shown in thousands with a K suffix, truncating: 12345 becomes
			// 12 and then "12K". The change is made to the local copy in tmpSlots.
			if (tmpSlots[row].score > 9999) {
				tmpSlots[row].score = tmpSlots[row].score / 1000;
				scoreText = tmpSlots[row].score + "K";
			}
			// Left-pads the score to six characters, so "12K" becomes three spaces then "12K" and
			// all rows end in the same column.
			for (; scoreText.length() < 6;) {
				scoreText = " " + scoreText;
			}
			line += scoreText;
			text = line;
			text += "\n";
			// On canvases taller than 146 pixels an empty line follows each row, spacing the table
			// out vertically.
			if (GameHelper.getCanvasHeight() > 146) {
				text += "\n";
			}
		}
		label.setText(text);
	}

	// add highscore entry
	private void saveScore() {
		// Puts the current run's score into the stored high-score table of its mode, then clears
		// the run's score and name and writes the save to record 0. An insertion needs a strictly
		// higher score than an existing entry; if the score beats none of the five, the table is
		// left unchanged. The SavePrefs object is changed in memory here; this method writes only
		// record 0.
		int rank;

		GameSave save = (GameSave) game.getResource("SaveGame");
		SaveData2 prefs = (SaveData2) game.getResource("SavePrefs");
		// Mode 1 uses the second block of five slots, every other mode the first.
		int offset = (save.mode == 1) ? 5 : 0;
		for (rank = offset; rank < offset + 5; rank++) {
			if (save.stats.score > prefs.slots[rank].score) {
				// Shifts every lower entry down by one, from the bottom up so no entry is
				// overwritten before it is copied; the old last entry is dropped.
				for (int slot = offset + 5 - 1; slot > rank; slot--) {
					prefs.slots[slot].score = prefs.slots[slot - 1].score;
					prefs.slots[slot].name = prefs.slots[slot - 1].name;
				}

				prefs.slots[rank].score = save.stats.score;
				prefs.slots[rank].name = save.playerName;
				break;
			}
		}

		// clear score and name
		save.stats.score = 0;
		save.playerName = "KDE";

		// A failed write is only logged, so the in-memory score and name are cleared even if the
		// record was not stored.
		try {
			RecordIO.saveRecord(0, save.serialize());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Because game is still null in a new instance, host is always stored, and onEvent then builds
	 * the layout for stateId straight away.
	 */
	public GameScreen(TextHost host, int stateId, int variantId) {
		if (game == null) {
			game = host;
		}
		state = stateId;
		variant = variantId;
		onEvent(host);
	}

	/**
	 * Sets up fields for the current state: loads the shared font and logo, clears leftovers from
	 * an earlier setup, then builds the frame boxes, labels and starting selections the chosen
	 * screen needs, and finally sets the hint and status texts and the sound flag. It reads the
	 * game field rather than its parameter, so game must be set first, as the constructor does.
	 */
	public final void onEvent(TextHost c) {
		font = GameHelper.loadFont(1);
		ResourceStore.setRecordEnabled(1, false);
		logoSprite = GameHelper.loadFrameImage(3);

		focusFrame = null;
		textBox = null;
		startTime = 0;
		timeoutFlag = false;
		// Rows of the main menu that fit in the top two thirds of the canvas after room for the
		// two frame 79 markers, each row being a frame box of font height plus padding and
		// borders. Example with a 208 pixel canvas, frame 79 height 8, frame 47 height 4 and font
		// height 10: (138 - 20) / (10 + 5 + 8 + 2) = 4 rows.
		visibleRows = (GameHelper.getCanvasHeight()*(2)/3 - (GameHelper.loadFrameImage(79).getImageHeight()+2)*2 ) / ( font.getHeight() + 6 - 1 + GameHelper.loadFrameImage(47).getImageHeight()*2 + 2);
		// At least one row must be shown; draw then switches the main menu to a single row that
		// shows only the selected item.
		if (visibleRows == 0) {
			visibleRows = 1;
		}
		// The logo goes above the dialog only when the canvas can hold the frame borders, the top
		// third and fourteen font lines together.
		titleAbove = (GameHelper.getCanvasHeight() >= GameHelper.loadFrameImage(47).getImageHeight()*2 + GameHelper.getCanvasHeight()/3 + font.getHeight()*14);
		
		// Only the character selection screen creates these animations; the others leave them
		// null.
		playerLeft = playerLeftAlt = playerRight = playerRightAlt = null;

		if (state == 12) {
			// highscores
			game.getResource("SaveGame");
			GameSave loaded = new GameSave();
			try {
				loaded.deserialize(RecordIO.loadRecord(0));
			} catch (Exception e) {
				System.out.println("Could not load savegame in init highscores: " + e);
			}
		    // tb is the same object as bounds; the viewport is inset by one frame 47 border on
		    // each side, and because x and y are moved first, width and height shrink by twice the
		    // new x and y.
		    Rect bounds = new Rect(GameHelper.createViewport());
		    Rect tb = bounds;
			tb.x += GameHelper.loadFrameImage(47).getFrameWidth();
			tb.y += GameHelper.loadFrameImage(47).getImageHeight();
			tb.width -= tb.x * 2;
			tb.height -= tb.y * 2;
			focusFrame = new FrameBox(tb, 47, 48, 49, false, 0);
			// The high-score label is given room for sixteen font characters, enough for a rank, a
			// padded name and a six-character score.
			mainLabel = new ScrollText(null, (15+1)*(GameHelper.loadFont(1).getCharWidth()), GameHelper.loadFont(1));
			buildScoreText(false, mainLabel);
		} else if (state == 18) {
			Rect rect = new Rect();
			rect.width = 15 * font.getCharWidth();
			rect.height = 3*font.getHeight() + 9;
			rect.x = GameHelper.getCanvasWidth() / 2 - rect.width / 2;
			rect.y = GameHelper.getCanvasHeight() / 2 - rect.height / 2;
			focusFrame = new FrameBox(rect, 47, 48, 49, false, 0);
		} else if (state == 0) {
			// Entering the main menu restarts cheat detection and resets the lives of the shared
			// save to 6, so a cheat entered earlier stops counting.
			cheatIndex = 0;
			GameSave save = ((GameApp)game).gameSave;
			
			save.stats.lives = 6;
						
			Rect rect = null;
			rect = new Rect();

			rect.width = 15 * font.getCharWidth();
			rect.height = font.getHeight() + 6 - 1;
			// The menu box sits around three quarters of the canvas height but is pushed down to
			// stay at least 25 pixels below the logo.
			rect.y = (GameHelper.getCanvasHeight() * 3 / 4) - rect.height / 2;
			if (rect.y < logoSprite.getImageHeight() + 25) {
				rect.y = logoSprite.getImageHeight() + 25;
			}
			rect.x = GameHelper.getCanvasWidth() / 2 - rect.width / 2;
			focusFrame = new FrameBox(rect, 47, 48, 49, false, 0);
			cursor = 0;
			scrollTop = 0;
			
		} else if (state == 1 || state == 2 || state == 15) {
		    Rect rect = new Rect(GameHelper.createViewport());
			Rect tb = rect;
			tb.x += GameHelper.loadFrameImage(47).getFrameWidth();
			tb.y += GameHelper.loadFrameImage(47).getImageHeight();
			tb.width -= tb.x * 2;
			tb.height -= tb.y * 2;
			focusFrame = new FrameBox(tb, 47, 48, 49, false, 0);
			textBox = new ScrollText(tb, 16777215, 0, GameHelper.loadFont(1));
			
			// State 1 shows buy or about text, state 15 a single string, and state 2 the help page
			// headed by the game title and version.
			if (state == 1) {
				if(GameApp.buyOption) {
					textBox.setText(LocalStrings.getInstance().getWords(22));
				} else {
					textBox.setText(LocalStrings.getInstance().getWords(1) + LocalStrings.getInstance().getLabel(0, GameApp.buyOption) + LocalStrings.getInstance().getWords(2));
				}
			} else if (state == 15) {
				textBox.setText(LocalStrings.getInstance().getWords(0));
			} else {			
				String help = GameCanvas.gameTitle + "\n" + LocalStrings.getInstance().getWords(7) + " " + GameCanvas.gameVersion + "\n\n" + LocalStrings.getInstance().getWords(3);
				textBox.setText(help);
			}
		} else if (state == 3) {
			Rect rect = new Rect();
			rect.width = 15 * font.getCharWidth();
			rect.height = 3*font.getHeight() + 9;
			rect.x = GameHelper.getCanvasWidth() / 2 - rect.width / 2;
			rect.y = GameHelper.getCanvasHeight() / 2 - rect.height / 2;
			focusFrame = new FrameBox(rect, 47, 48, 49, false, 0);
		} else if (state == 4) {
			Rect rect = new Rect();
			rect.width = 11 * font.getCharWidth();
			rect.height = 9 * font.getHeight();
			rect.y = GameHelper.getCanvasHeight() / 2 - rect.height / 2;
			rect.x = GameHelper.getCanvasWidth() / 2 - rect.width / 2;
			focusFrame = new FrameBox(rect, 47, 48, 49, false, 0);
			// This screen records when it opened; the timer is not read by update for this state.
			startTime = GameHelper.getElapsed();
			choice = 1;
		} else if (state == 5) {
			// Mode 1 saves belong to the second player table, which changes the heading and which
			// slots are written on confirm.
			secondPlayer = (((GameApp)game).gameSave.mode == 1);
			Rect rect = new Rect();
			rect.width = 11 * font.getCharWidth();
			rect.height = 7 * font.getHeight();
			rect.y = GameHelper.getCanvasHeight() / 2 - rect.height / 2;
			rect.x = GameHelper.getCanvasWidth() / 2 - rect.width / 2;
			focusFrame = new FrameBox(rect, 47, 48, 49, false, 0);
			choice = 1;
		} else if (state == 6) {
			// On stage selection variant is replaced by the highest stage reached, which becomes
			// the top of the selectable range, and selection starts at index 0.
			variant = ((GameApp)game).gameSave.maxStage;
			scrollOffset = 0;
			Rect rect = new Rect();
			rect.width = GameHelper.loadFont(0).stringWidth(LocalStrings.getInstance().getWords(55)) + 12;
			rect.height = font.getHeight() * 8;
			rect.y = titleAbove ? (GameHelper.getCanvasHeight()*(2)/3 - rect.height / 2) : (GameHelper.getCanvasHeight() / 2 - rect.height / 2);
			rect.x = GameHelper.getCanvasWidth() / 2 - rect.width / 2;
			focusFrame = new FrameBox(rect, 47, 48, 49, false, 0);
		} else if (state == 13) { // name entry
		    Rect rect = new Rect();
			rect.width = 15 * font.getCharWidth();
			rect.height = font.getHeight() * 11;
			rect.y = titleAbove ? (GameHelper.getCanvasHeight()*(2)/3 - rect.height / 2) : (GameHelper.getCanvasHeight() / 2 - rect.height / 2);
			rect.x = GameHelper.getCanvasWidth() / 2 - rect.width / 2;
			
			// The name field is a three-character TextEntry centred horizontally, six font lines
			// below the top of the dialog and four characters wide.
			Rect textRect = new Rect(rect);
			textRect.height = 12;
			textRect.y += font.getHeight()*6;
			textRect.width = 4 * font.getCharWidth();
			textRect.x = rect.x + rect.width/2 - textRect.width/2;			
			
			focusFrame = new FrameBox(rect, 47, 48, 49, false, 0);
			nameEntry = new TextEntry(textRect, 3, 0, 79); 
			cursor = 0;
		} else if (state == 14) { // character select
			
			// Both left sets share animation 0xa and both right sets 0xb; draw shows one pair
			// depending on variant.
			playerLeft = new AnimationSet();
			playerLeft.setAnimation(0xa);
			playerLeftAlt = new AnimationSet();
			playerLeftAlt.setAnimation(0xa);
			playerRight = new AnimationSet();
			playerRight.setAnimation(0xb);
			playerRightAlt = new AnimationSet();
			playerRightAlt.setAnimation(0xb);
		    Rect rect = new Rect();
			rect.width = 15 * font.getCharWidth();
			// Canvases under 128 pixels high get a dialog two font lines shorter.
			if (GameHelper.getCanvasHeight() < 128) {
				rect.height = font.getHeight() * 12;
			} else {
				rect.height = font.getHeight() * 14;
			}
			rect.y = titleAbove ? (GameHelper.getCanvasHeight()*(2)/3 - rect.height / 2) : (GameHelper.getCanvasHeight() / 2 - rect.height / 2);
			rect.x = GameHelper.getCanvasWidth() / 2 - rect.width / 2;
			focusFrame = new FrameBox(rect, 47, 48, 49, false, 0);
		} else if (state == 7) {
			startTime = GameHelper.getElapsed();
		} else if (state == 10) {
			startTime = GameHelper.getElapsed();
		} else if (state == 16) {
			Rect rect = new Rect();
			rect.width = 15 * font.getCharWidth();
			rect.height = font.getHeight() * 7;
			rect.y = GameHelper.getCanvasHeight() / 2 - rect.height / 2;
			rect.x = GameHelper.getCanvasWidth() / 2 - rect.width / 2;
			focusFrame = new FrameBox(rect, 47, 48, 49, false, 0);
			// The pre-selected answer is 1 unless this is the variant 0 prompt with exit allowed
			// and no buy option, where the third answer, 2, is pre-selected.
			choice = 1;
			if (GameApp.buyOption || !GameCanvas.exitAllowed) {
				if (!GameCanvas.exitAllowed) {
					choice = 1;
				}
			} else {
				if (variant == 0) {
					choice = 2;
				}
			}
			String msg;
			if(variant == 0) {
				msg = LocalStrings.getInstance().getWords(32);
				
			} else {
				msg = LocalStrings.getInstance().getWords(33);
			}
			
			mainLabel = new ScrollText(msg, focusFrame.getBounds().width, font);
		} else if (state == 19) {
			Rect rect = new Rect();
			
			// The dialog spans the canvas less ten pixels each side; its height is fixed below
			// once the message label has wrapped to this width.
			rect.width = GameHelper.getCanvasWidth() - 20;
			choice = 1;
			
			// With the buy option but no more-games link, both answers show the same text and
			// choice 4 turns off answer selection, leaving only the back key.
			if (GameApp.buyOption) {
				if (!GameCanvas.moreGamesAvailable || GameCanvas.moreGamesUrl == null) {
					mainLabel = new ScrollText(LocalStrings.getInstance().getWords(16), rect.width, font);
					yesNoOptions[0] = LocalStrings.getInstance().getWords(14);
					yesNoOptions[1] = LocalStrings.getInstance().getWords(14);
					choice = 4;
				} else {
					if (GameApp.trialOver) {
						mainLabel = new ScrollText(LocalStrings.getInstance().getWords(20), rect.width, font);
						yesNoOptions[0] = LocalStrings.getInstance().getWords(14);
						yesNoOptions[1] = LocalStrings.getInstance().getWords(18);
					} else {
						mainLabel = new ScrollText(LocalStrings.getInstance().getWords(17), rect.width, font);
						yesNoOptions[0] = LocalStrings.getInstance().getWords(21);
						yesNoOptions[1] = LocalStrings.getInstance().getWords(18);
					}
				}
			} else {
				mainLabel = new ScrollText(LocalStrings.getInstance().getWords(34), rect.width, font);
			}
			
			// Height fits the wrapped message plus two font lines, the last of which holds the
			// answer drawn by draw.
			rect.height = mainLabel.contentHeight + 2*font.getHeight();
			rect.y = GameHelper.getCanvasHeight() / 2 - rect.height / 2;
			rect.x = GameHelper.getCanvasWidth() / 2 - rect.width / 2;
			focusFrame = new FrameBox(rect, 47, 48, 49, false, 0);

		} else if (state == 8) {
			GameHelper.createViewport();
			mainLabel = new ScrollText(LocalStrings.getInstance().getWords(5), GameHelper.getCanvasWidth(), GameHelper.loadFont(0));
			// The scrolling text starts just below the bottom edge and update moves it up one
			// pixel per tick.
			scrollOffset = GameHelper.getCanvasHeight();
		} else if (state == 9) {
			// Entering this screen stores the run's score first, which also clears the run's score
			// and name.
			saveScore();

			GameHelper.createViewport();
			mainLabel = new ScrollText(LocalStrings.getInstance().getWords(4), GameHelper.getCanvasWidth(), GameHelper.loadFont(1));
			secondLabel = new ScrollText(LocalStrings.getInstance().getWords(0), GameHelper.getCanvasWidth(), GameHelper.loadFont(1));
			scrollOffset = GameHelper.getCanvasHeight();
			secondOffset = scrollOffset + 50;
		}

		// Chooses the softkey hint and status texts per screen, and whether GameCanvas.soundOn is
		// set; the menu and the sound prompt turn it off, screen 9 turns it on.
		if (state == 0) {
		    GameHelper.showHint(LocalStrings.getInstance().getWords(14));
			
			GameHelper.showStatus(null);
			GameCanvas.soundOn = false;
		} else if (state == 9) {
			GameHelper.showHint(null);
			GameHelper.showStatus(LocalStrings.getInstance().getWords(35));
			GameCanvas.soundOn = true;
		} else if (state == 18) {
			GameHelper.showHint(null);
			GameHelper.showStatus(LocalStrings.getInstance().getWords(35));
			GameCanvas.soundOn = false;
		} else if (state == 7 || state == 10 || state == 8) {
			GameHelper.showHint(null);
			GameHelper.showStatus(null);
		} else if (state == 19) {
			if (GameApp.buyOption && GameApp.trialOver) {
				GameHelper.showHint(LocalStrings.getInstance().getWords(14));
				GameHelper.showStatus(null);
			} else {
				GameHelper.showHint(LocalStrings.getInstance().getWords(36));
				GameHelper.showStatus(null);
			}
		} else {
			GameHelper.showHint(LocalStrings.getInstance().getWords(36));
			GameHelper.showStatus(null);
		}
	}
	
	
	
	public final void draw(Graphics g) {
		// Every screen starts from a black full-canvas clear, so nothing from the previous frame
		// remains.
		g.setColor(0);
		g.fillRect(0, 0, GameHelper.getCanvasWidth(), GameHelper.getCanvasHeight());
		if (state == 12) {
			// highscores
			if (titleAbove) {
				// The logo is drawn so its bottom sits at the top third of the canvas, the same
				// spot used by the menu and the other dialogs.
				logoSprite.drawFrame(g, GameHelper.getCanvasWidth() / 2, GameHelper.getCanvasHeight() / 3 - logoSprite.getImageHeight(), 0, Graphics.TOP | Graphics.HCENTER);
			}
			
			int th = GameHelper.loadFont(1).getHeight();

			Rect rect = new Rect(GameHelper.createViewport());
			Rect tb = rect;
			tb.x += GameHelper.loadFrameImage(47).getFrameWidth();
			tb.y += GameHelper.loadFrameImage(47).getImageHeight();
			tb.width -= tb.x * 2;
			tb.height -= tb.y * 2;
			focusFrame.paint(g, false);
			
			Rect mocktb = new Rect();
			mocktb.y = tb.y;
			mocktb.height = th + 4;
			mocktb.width = GameHelper.loadFont(1).getCharWidth() * (5 + 1);
			mocktb.x = GameHelper.getCanvasWidth() / 2 - mocktb.width;
			
			g.setColor(13158400);
			GameHelper.loadFont(0).drawString(g, LocalStrings.getInstance().getWords(37), GameHelper.getCanvasWidth() / 2, mocktb.y + 2, Graphics.TOP | Graphics.HCENTER);
			
			// The table text starts three font lines below the top of the frame, leaving room for
			// the heading drawn just above.
			mainLabel.drawText(g, GameHelper.getCanvasWidth() / 2, tb.y + th * 3, Graphics.TOP | Graphics.HCENTER);
		} else if (state == 18) {
			focusFrame.paint(g, false);
			int th = font.getHeight();
			font.drawString(g, focusFrame.getBounds().width, LocalStrings.getInstance().getWords(38), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + 5, Graphics.VCENTER | Graphics.HCENTER);
			
			// Markers from frame 79 flank the sound value only while cursor is 0; the sound text
			// shows for values 0 and 1 only.
			if (cursor == 0) {
				GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x, focusFrame.getBounds().y + 5 + 10 + th, 2, Graphics.VCENTER | Graphics.HCENTER);
				GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x + focusFrame.getBounds().width, focusFrame.getBounds().y + 5 + 10 + th, 3, Graphics.VCENTER | Graphics.HCENTER);
			}

			if (GameHelper.getSoundEnabled() == 0) {
				font.drawString(g, focusFrame.getBounds().width - GameHelper.loadFrameImage(79).getFrameWidth() * 2, LocalStrings.getInstance().getWords(26), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + 5 + 5 + th, Graphics.TOP | Graphics.HCENTER);
			} else if (GameHelper.getSoundEnabled() == 1) {
				font.drawString(g, focusFrame.getBounds().width - GameHelper.loadFrameImage(79).getFrameWidth() * 2, LocalStrings.getInstance().getWords(28), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + 5 + 5 + th, Graphics.TOP | Graphics.HCENTER);
			}
		} else if (state == 0) {
			if(GameApp.buyOption) {
				String ver = LocalStrings.getInstance().getWords(23);
				font.drawString(g, ver, 2, 2, Graphics.TOP);
			}
			// The array holds seven entries when more games are offered and six otherwise,
			// matching itemCount after handleKey has adjusted it.
			String options[] = new String[GameCanvas.moreGamesAvailable ? 7 : 6];
			int ii = 0;
			options[ii++] = LocalStrings.getInstance().getWords(8);
			options[ii++] = LocalStrings.getInstance().getWords(9);
			options[ii++] = LocalStrings.getInstance().getWords(10);
			options[ii++] = LocalStrings.getInstance().getWords(11);
			options[ii++] = LocalStrings.getInstance().getWords(13);
			
			// The more-games entry takes index 5 only when a link exists; ii then points at the
			// last index, where the quit entry goes, matching quitIndex.
			if(GameCanvas.moreGamesAvailable && GameCanvas.moreGamesUrl != null) {
				ii++;
				options[5] = LocalStrings.getInstance().getLabel(0, GameApp.buyOption);
			}
			
			options[ii] = LocalStrings.getInstance().getWords(14);

			int y;
			// With more than one visible row the menu is a column of rows between two frame 79
			// markers, and with exactly one row it shows just the selected item between side
			// markers.
			if (visibleRows > 1) {
				logoSprite.drawFrame(g, GameHelper.getCanvasWidth() / 2, GameHelper.getCanvasHeight() / 3 - logoSprite.getImageHeight(), 0, Graphics.TOP | Graphics.HCENTER);

				// The first row starts below the top third, leaving space for a border and the
				// upper marker, which is drawn above it.
				y = GameHelper.getCanvasHeight() / 3 + GameHelper.loadFrameImage(47).getImageHeight() + 2 + GameHelper.loadFrameImage(79).getImageHeight();
				int x = focusFrame.getBounds().x;
				GameHelper.loadFrameImage(79).drawFrame(g, GameHelper.getCanvasWidth() / 2, y - (GameHelper.loadFrameImage(79).getImageHeight() + GameHelper.loadFrameImage(47).getImageHeight()), 0, Graphics.VCENTER | Graphics.HCENTER);
				// The one frame box is moved to each row in turn and painted highlighted only on
				// the cursor row, so its position after drawing is that of the last row.
				for (int i = scrollTop; i < scrollTop + visibleRows; i++) {
					focusFrame.setPosition(x, y);
					focusFrame.paint(g, i == cursor);
					font.drawString(g, options[i], focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2, Graphics.VCENTER | Graphics.HCENTER);
					// Each row step is the box height plus both borders and a two pixel gap.
					y += focusFrame.getBounds().height + 2 * GameHelper.loadFrameImage(47).getImageHeight() + 2;
				}
				GameHelper.loadFrameImage(79).drawFrame(g, GameHelper.getCanvasWidth() / 2, y - 2, 1, Graphics.VCENTER | Graphics.HCENTER);
	
			} else {
				logoSprite.drawFrame(g, GameHelper.getCanvasWidth() / 2, GameHelper.getCanvasHeight() / 3 - logoSprite.getImageHeight() / 2, 0, Graphics.TOP | Graphics.HCENTER);
				focusFrame.paint(g, false);
				GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x, focusFrame.getBounds().y + focusFrame.getBounds().height / 2, 2, Graphics.VCENTER | Graphics.HCENTER);
				GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x + focusFrame.getBounds().width, focusFrame.getBounds().y + focusFrame.getBounds().height / 2, 3, Graphics.VCENTER | Graphics.HCENTER);
				font.drawString(g, focusFrame.getBounds().width - 20, options[cursor], focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2, Graphics.VCENTER | Graphics.HCENTER);
			}

		} else if (state == 1 || state == 2 || state == 15) {
			focusFrame.paint(g, false);
			textBox.paint(g);
		} else if (state == 3) {
			focusFrame.paint(g, false);
			Rect rect = null;
			rect = new Rect();
			rect.width = GameHelper.getCanvasWidth() - 20;
			int ch = font.getHeight();
			font.drawString(g, LocalStrings.getInstance().getWords(39), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y - 3, Graphics.TOP | Graphics.HCENTER);
			// On the options screen markers show next to the sound value only when row 0 is
			// selected; markers next to the lower row appear only when prefs.level is above 1 and
			// row 1 is selected.
			if (cursor == 0) {
				GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x, focusFrame.getBounds().y + 5 + ch, 2, Graphics.TOP | Graphics.HCENTER);
				GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x + focusFrame.getBounds().width, focusFrame.getBounds().y + 5 + ch, 3, Graphics.TOP | Graphics.HCENTER);
			}
			if (GameHelper.getSoundEnabled() == 0) {
				font.drawString(g, focusFrame.getBounds().width - GameHelper.loadFrameImage(79).getFrameWidth() * 2, LocalStrings.getInstance().getWords(26), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + 5 + ch, Graphics.TOP | Graphics.HCENTER);
			} else if (GameHelper.getSoundEnabled() == 1) {
				font.drawString(g, focusFrame.getBounds().width - GameHelper.loadFrameImage(79).getFrameWidth() * 2, LocalStrings.getInstance().getWords(28), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + 5 + ch, Graphics.TOP | Graphics.HCENTER);
			}
			if (((SaveData2)game.getResource("SavePrefs")).level > 1 && cursor != 0) {
				GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x, focusFrame.getBounds().y + 6 + ch * 3 + ch / 2, 2, Graphics.VCENTER | Graphics.HCENTER);
				GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x + focusFrame.getBounds().width, focusFrame.getBounds().y + 6 + ch * 3 + ch / 2, 3, Graphics.VCENTER | Graphics.HCENTER);
				
			}
		} else if (state == 4) {
			focusFrame.paint(g, false);
			font.drawString(g, focusFrame.getBounds().width, LocalStrings.getInstance().getWords(40), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 - (font.getHeight()*3-2), Graphics.VCENTER | Graphics.HCENTER);
			font.drawString(g, focusFrame.getBounds().width, LocalStrings.getInstance().getWords(41), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2, Graphics.VCENTER | Graphics.HCENTER);
			GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 + (font.getHeight()*3-2), 2, Graphics.VCENTER | Graphics.HCENTER);
			GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x + focusFrame.getBounds().width, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 + (font.getHeight()*3-2), 3, Graphics.VCENTER | Graphics.HCENTER);
			// The answer under the question switches between string 30 for choice 1 and string 29
			// for choice 0.
			font.drawString(g, choice == 1 ? LocalStrings.getInstance().getWords(30) : LocalStrings.getInstance().getWords(29), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 + (font.getHeight()*3-2), Graphics.VCENTER | Graphics.HCENTER);
		}
		else if (state == 14) {
			if (titleAbove) {
				logoSprite.drawFrame(g, GameHelper.getCanvasWidth() / 2, GameHelper.getCanvasHeight() / 3 - logoSprite.getImageHeight(), 0, Graphics.TOP | Graphics.HCENTER);
			}
			focusFrame.paint(g, false);
			font.drawString(g, focusFrame.getBounds().width, LocalStrings.getInstance().getWords(43), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 - (font.getHeight()*4-4), Graphics.VCENTER | Graphics.HCENTER);
			
			// Variant 0 draws the left pair and variant 1 the right pair, both stacked at the same
			// spot, centred on the width of playerLeft's first frame.
			if (variant == 0) {
				playerLeft.draw(g, 0,
						focusFrame.getBounds().x + focusFrame.getBounds().width / 2 - playerLeft.getFrame(0).width / 2,
						focusFrame.getBounds().y + focusFrame.getBounds().height / 2 - (font.getHeight()*2-4),
						true);
				
				
				playerLeftAlt.draw(g, 0,
						focusFrame.getBounds().x + focusFrame.getBounds().width / 2 - playerLeft.getFrame(0).width / 2,
						focusFrame.getBounds().y + focusFrame.getBounds().height / 2 - (font.getHeight()*2-4),
						true);
				
			} else {
				playerRight.draw(g, 0,
						focusFrame.getBounds().x + focusFrame.getBounds().width / 2 - playerLeft.getFrame(0).width / 2,
						focusFrame.getBounds().y + focusFrame.getBounds().height / 2 - (font.getHeight()*2-4),
						true);
				
				
				playerRightAlt.draw(g, 0,
						focusFrame.getBounds().x + focusFrame.getBounds().width / 2 - playerLeft.getFrame(0).width / 2,
						focusFrame.getBounds().y + focusFrame.getBounds().height / 2 - (font.getHeight()*2-4),
						true);
				
			}
			// Markers are placed halfway down the character sprite on both edges of the box.
			GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x, focusFrame.getBounds().y + focusFrame.getBounds().height / 2  - (font.getHeight()*2-4) + playerLeft.getFrame(0).height / 2, 2, Graphics.VCENTER | Graphics.LEFT);
			GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x + focusFrame.getBounds().width, focusFrame.getBounds().y + focusFrame.getBounds().height / 2  - (font.getHeight()*2-4) + playerLeft.getFrame(0).height / 2, 3, Graphics.VCENTER | Graphics.RIGHT);
			final String characterName = ((variant == 0) ? "BILL RIZER" : "SOLOMON CAESAR" );
			
			font.drawString(g, characterName, focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height - font.getHeight() - 2, Graphics.VCENTER | Graphics.HCENTER);

		}
		else if (state == 13) {
			if (titleAbove) {
				logoSprite.drawFrame(g, GameHelper.getCanvasWidth() / 2, GameHelper.getCanvasHeight() / 3 - logoSprite.getImageHeight(), 0, Graphics.TOP | Graphics.HCENTER);
			}
			focusFrame.paint(g, false);
			nameEntry.paint(g);
			font.drawString(g, focusFrame.getBounds().width, LocalStrings.getInstance().getWords(42), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 - (font.getHeight()*4-4), Graphics.VCENTER | Graphics.HCENTER);
			
		}
		else if (state == 16) {
			focusFrame.paint(g, false);
			mainLabel.drawText(g, GameHelper.getCanvasWidth() / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 - 15, Graphics.TOP | Graphics.HCENTER);
			
			GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 + (font.getHeight()*3-2), 2, Graphics.VCENTER | Graphics.HCENTER);
			GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x + focusFrame.getBounds().width, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 + (font.getHeight()*3-2), 3, Graphics.VCENTER | Graphics.HCENTER);
			// The answer line shows string 30, string 29 or the more-games label for choices 1, 0
			// and 2.
			if (choice == 1) {
				font.drawString(g, LocalStrings.getInstance().getWords(30), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 + (font.getHeight()*3-2), Graphics.VCENTER | Graphics.HCENTER);
			}
			else if (choice == 0) {
				font.drawString(g, LocalStrings.getInstance().getWords(29), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 + (font.getHeight()*3-2), Graphics.VCENTER | Graphics.HCENTER);
			} else if (choice == 2) {
				font.drawString(g, focusFrame.getBounds().width - GameHelper.loadFrameImage(79).getFrameWidth() * 2, LocalStrings.getInstance().getLabel(0, GameApp.buyOption), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 + (font.getHeight()*3-2), Graphics.VCENTER | Graphics.HCENTER);				
			}
		} else if (state == 19) {
			focusFrame.paint(g, false);
			mainLabel.drawText(g, GameHelper.getCanvasWidth() / 2, focusFrame.getBounds().y, Graphics.TOP | Graphics.HCENTER);
			// With choice 4 the message alone is shown; otherwise the answer and its markers are
			// drawn on the last line of the box.
			if (choice != 4) {
				GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x, focusFrame.getBounds().y + focusFrame.getBounds().height - font.getHeight(), 2, Graphics.VCENTER | Graphics.HCENTER);
				GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x + focusFrame.getBounds().width, focusFrame.getBounds().y + focusFrame.getBounds().height - font.getHeight(), 3, Graphics.VCENTER | Graphics.HCENTER);
				if (choice == 1) {
					if (GameApp.buyOption) {
						font.drawString(g, LocalStrings.getInstance().getWords(18), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height - font.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
					} else {
						font.drawString(g, LocalStrings.getInstance().getWords(30), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height - font.getHeight(), Graphics.VCENTER | Graphics.HCENTER);					
					}
				} else if (choice == 0) {
					font.drawString(g, LocalStrings.getInstance().getWords(29), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height - font.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
				}
			}

		} else if (state == 5) {
			focusFrame.paint(g, false);
			// The heading depends on whether the run was in the second player table; the answer
			// below shows string 35 for choice 1 and string 48 for choice 0.
			if (!secondPlayer) {
				font.drawString(g, LocalStrings.getInstance().getWords(44), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 - (font.getHeight()*3-2), Graphics.VCENTER | Graphics.HCENTER);
			} else {
				font.drawString(g, LocalStrings.getInstance().getWords(45), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 - (font.getHeight()*3-2), Graphics.VCENTER | Graphics.HCENTER);
			}
			font.drawString(g, LocalStrings.getInstance().getWords(46), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 - 5, Graphics.VCENTER | Graphics.HCENTER);
			font.drawString(g, LocalStrings.getInstance().getWords(47), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 - 5 + font.getHeight() + 2, Graphics.VCENTER | Graphics.HCENTER);
			GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 + (font.getHeight()*3-2), 2, Graphics.VCENTER | Graphics.HCENTER);
			GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x + focusFrame.getBounds().width, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 + (font.getHeight()*3-2), 3, Graphics.VCENTER | Graphics.HCENTER);
			font.drawString(g, choice == 1 ? LocalStrings.getInstance().getWords(35) : LocalStrings.getInstance().getWords(48), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + focusFrame.getBounds().height / 2 + (font.getHeight()*3-2), Graphics.VCENTER | Graphics.HCENTER);
		} else if (state == 6) {
			if (titleAbove) {
				logoSprite.drawFrame(g, GameHelper.getCanvasWidth() / 2, GameHelper.getCanvasHeight() / 3 - logoSprite.getImageHeight(), 0, Graphics.TOP | Graphics.HCENTER);
			}
			focusFrame.paint(g, false);
			String[] levels = new String[] {"JUNGLE", "LAB", "WATERFALL", "HARBOR", "MISSILE", "CITY", "BLACK VIPER"};
			levels = null;
			font.drawString(g, focusFrame.getBounds().width, LocalStrings.getInstance().getWords(56), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + font.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
			// Text is drawn only for stage indices 0 and 1, between markers four font lines below
			// the top of the box.
			if (scrollOffset == 0) {
				font.drawString(g, focusFrame.getBounds().width - 20, LocalStrings.getInstance().getWords(49), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + font.getHeight()*4, Graphics.VCENTER | Graphics.HCENTER);
			} else if (scrollOffset == 1) {
				font.drawString(g, focusFrame.getBounds().width - 20, LocalStrings.getInstance().getWords(55), focusFrame.getBounds().x + focusFrame.getBounds().width / 2, focusFrame.getBounds().y + font.getHeight()*4, Graphics.VCENTER | Graphics.HCENTER);
			}
			GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x, focusFrame.getBounds().y + font.getHeight()*4, 2, Graphics.VCENTER | Graphics.HCENTER);
			GameHelper.loadFrameImage(79).drawFrame(g, focusFrame.getBounds().x + focusFrame.getBounds().width, focusFrame.getBounds().y + font.getHeight()*4 , 3, Graphics.VCENTER | Graphics.HCENTER);
			
		} else if (state == 7) {
			// White screen for two seconds with logo frame 78 shown from 200 to 2000 milliseconds;
			// after that the screen is only black until update moves on.
			final long deltaTime = GameHelper.getElapsed() - startTime;			
			if (deltaTime < 2000) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, GameHelper.getCanvasWidth(), GameHelper.getCanvasHeight());
			}
			if (deltaTime < 200) {	// wait before showing logo
				return;
			}

			if (deltaTime < 2000) {
				GameHelper.loadFrameImage(78).drawFrame(g, GameHelper.getCanvasWidth() / 2, GameHelper.getCanvasHeight() / 2, 0, Graphics.VCENTER | Graphics.HCENTER);
			}
		} else if (state == 10) {

			try {
				final long deltaTime = GameHelper.getElapsed() - startTime;
				// logoYOffset is where the main menu later draws the logo, using the same two
				// cases as draw state 0, so the slide ends exactly there.
				int logoYOffset = (visibleRows > 1) ? (GameHelper.getCanvasHeight() / 3 - logoSprite.getImageHeight()) : (GameHelper.getCanvasHeight() / 3 - logoSprite.getImageHeight() / 2);
				// logoYOffsetFinal is the extra drop from the menu position down to the centre of
				// the canvas, capped so the logo never passes the bottom edge.
				int logoYOffsetFinal = (GameHelper.getCanvasHeight() / 2 - logoSprite.getImageHeight() / 2) - logoYOffset;
				if (logoYOffsetFinal > GameHelper.getCanvasHeight() - logoSprite.getImageHeight()) {
					logoYOffsetFinal = GameHelper.getCanvasHeight() - logoSprite.getImageHeight();
				}

				// the logo holds for this long, then slides up over the same time
				final int logoPhaseTime = 3000;
				// For the first three seconds the logo stays centred, at logoYOffset plus the full
				// drop.
				if (deltaTime < logoPhaseTime) {
					logoSprite.drawFrame(g, GameHelper.getCanvasWidth() / 2, logoYOffset + logoYOffsetFinal, 0, Graphics.TOP | Graphics.HCENTER);
				} else {
					// For the next three seconds the drop shrinks linearly to zero. Example:
					// canvas 208, logo 60 and several rows give logoYOffset 9 and drop 65; at 4500
					// ms the offset is 1500 * 65 / 3000 = 32, so the logo is at 41. At 6000 ms it
					// reaches 9, and update switches to the menu.
					int ofs = (int) ((logoPhaseTime - (deltaTime - logoPhaseTime)) * logoYOffsetFinal / logoPhaseTime);
					logoSprite.drawFrame(g, GameHelper.getCanvasWidth() / 2, logoYOffset + ofs, 0, Graphics.TOP | Graphics.HCENTER);

				}
			} catch (Exception e) {
				System.out.println("splash error "+e);
			}
		} else if (state == 8) {
			mainLabel.drawText(g, GameHelper.getCanvasWidth() / 2, scrollOffset, Graphics.TOP | Graphics.HCENTER);
		} else if (state == 9) {
			mainLabel.drawText(g, GameHelper.getCanvasWidth() / 2, scrollOffset, Graphics.TOP | Graphics.HCENTER);
			GameHelper.getCanvasHeight();
			secondLabel.drawText(g, GameHelper.getCanvasWidth() / 2, secondOffset, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final void update() {
		// A key parked by handleKeyDown is processed here, once, before the state's timers run,
		// and the slot is then cleared.
		if (pendingCommand != -0x45) {
			handleKey(pendingCommand);
			pendingCommand = -0x45;
		}
		switch (state) {
		case 0: {
			// The menu restarts its 500 ms timer each time it runs out; nothing else depends on it
			// here.
			if (GameHelper.getElapsed() - startTime > 500) {
				startTime = GameHelper.getElapsed();
				return;
			}
			break;
		}
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 13:
		case 14:
		case 15:
		case 17:
		case 18:
			// These screens only react to keys, so update has nothing to advance for them.
			return;
		case 7: {
			long deltaTime = GameHelper.getElapsed() - startTime;
			// After two seconds the logo screen moves on to language selection when no language is
			// set yet, otherwise to the sound prompt.
			if (deltaTime > 2000) {
				if (GameCanvas.languageIndex < 0) {
					game.showMessage("gs_LangSelect");
				} else {
					game.showMessage("gs_Sound");
				}
				return;
			}
			break;
		}
		case 8: {
			// Scrolls up one pixel per tick and leaves for the splash once the label's bottom has
			// passed the top of the canvas.
			scrollOffset--;
			if (scrollOffset + mainLabel.contentHeight < 0) {
				game.showMessage("gs_Splash");
				return;
			}
			break;
		}
		case 9: {
			final int h = GameHelper.getCanvasHeight();
			final int h1 = mainLabel.contentHeight;
			// The first label rises alone until its bottom reaches half the canvas; only then does
			// the second label start rising.
			if ((scrollOffset + h1) > GameHelper.getCanvasHeight() / 2) {
				scrollOffset--;
			} else {
				if (!timeoutFlag) {
					timeoutFlag = true;
				}
				// The first label keeps rising until it is fully off screen, then stops while the
				// second continues.
				if (scrollOffset + h1 > 0) {
					scrollOffset--;
				}
				secondOffset--;
			}
			// Once the second label is fully above the top, the screen returns to the splash.
			if (secondOffset + secondLabel.contentHeight < 0) {
				game.getResource("SavePrefs");
				game.showMessage("gs_Splash");
			}
			break;
		}
		case 10: {
			final long deltaTime = GameHelper.getElapsed() - startTime;
			// The splash lasts six seconds, the three-second hold plus the three-second slide
			// drawn by draw.
			if (deltaTime > 6000) {
				game.showMessage("gs_Menu");
				return;
			}
			break;
		}
		default:
			break;
		} // switch
	}

	public final void onExit() {
	}
	
	public final void onEnter() {
	}

	public final boolean handleKeyDown(int key) {
		// Only stores the key; the real handling waits for update, so key handling and drawing
		// never overlap. Always reports the key as used.
		pendingCommand = key;
		return true;
	}

	/**
	 * Applies one key to the current screen. The back key 7 is handled first for every screen
	 * except name entry; keys 2 and 11 step a choice backward, 3 and 13 forward, and 4 or 12
	 * confirm, with 5 also confirming on some screens. The result is true when the key changed
	 * something or switched screen, false otherwise; callers shown here ignore it.
	 */
	private boolean handleKey(int key) {
		String menu = "gs_Menu";
		String splash = "gs_Splash";
		SaveData2 prefs = (SaveData2) game.getResource("SavePrefs");
		// Name entry is excluded so the text field can handle key 7 itself.
		if (key == 7 && state != 13) {
			// The logo, scrolling credits, splash, sound prompt and state 17 ignore the back key;
			// the other screens pick their back target, with the menu as default.
			if (state != 7 && state != 8 && state != 10 && state != 18 && state != 17) {
				if (state == 0) {
					game.showMessage("gs_QuitConfirm");
				} else if (state == 9) {
					game.showMessage(splash);
				} else if (state == 16 && variant != 0) {
					game.showMessage("ss_PauseMenu");
				} else if (state == 19) {
					if (GameApp.buyOption && GameApp.trialOver) {
						game.close();
					} else {
						game.showMessage(menu);
					}
				} else if (state == 4) {
					game.showMessage(splash);
				} else {
					game.showMessage(menu);
				}
			}
			return true;
		}
		
		switch (state) {
		case 0:
			if(!GameCanvas.moreGamesAvailable) {
				quitIndex = 5;
				itemCount= 6;
			}
			// Confirm plays sound 0x4d and opens the screen for the selected row; rows 0 to 4 are
			// fixed, and the quit row is checked before the more-games row.
			if (key == 4 || key == 12) {
				GameHelper.playSound(0x4d, 1, true);
				// New game: record 0 is read into a fresh GameSave and reset, the object is then
				// dropped, and name entry opens next.
				if (cursor == 0) {
					GameSave save;
					save = new GameSave();
					try {
						save.deserialize(RecordIO.loadRecord(0));						
						save.reset();		
					} catch (Exception e) {
						System.out.println("error clearing save data");
					}
					game.showMessage("gs_InputName");
					return true;
				} else if (cursor == 1) {
					game.showMessage("gs_Options");
					return true;
				} else if (cursor == 2) {
					game.showMessage("gs_Help");
					return true;
				} else if (cursor == 3) {
					game.showMessage("gs_About");
					return true;
				} else if (cursor == 4) {
					game.showMessage("gs_Highscores");
					return true;
				} else if (cursor == GameScreen.quitIndex) {
					game.showMessage("gs_QuitConfirm");
					return true;
				} else if (GameCanvas.moreGamesAvailable && cursor == moreGamesIndex) {
					game.showMessage("gs_MoreGamesQuitConfirm");
					return true;
				}
				
			} else if (key == 2 || key == 11) {
				// Moving above the first shown row scrolls the window up by one; going above row 0
				// wraps to the last item and puts it in the bottom visible row. Example with 3
				// visible rows and 7 items: up from row 0 gives cursor 6 and scrollTop 4.
				cursor--;
				if (cursor < scrollTop) {
					scrollTop--;
				}
				if (cursor < 0) {
					cursor = itemCount - 1;
					scrollTop = cursor - (visibleRows - 1);
				}
			} else if (key == 3 || key == 13) {
				// Moving past the last shown row scrolls the window down; moving past the last
				// item wraps to row 0 with the window at the top.
				cursor++;
				if (cursor >= scrollTop + visibleRows) {
					scrollTop++;
				}
				if (cursor == itemCount) {
					cursor = 0;
					scrollTop = 0;
				}
			}
			return false;
		case 1:
			textBox.scroll(key);
			return false;
		case 2:
			textBox.scroll(key);
			return false;
		case 3:
			// On the sound row, back and forward cycle the sound setting through the two values of
			// musicOptions, wrapping at both ends, and each change is written to record 1 at once.
			if (cursor == 0) {
				if (key == 2 || key == 11) {
					GameHelper.setSoundEnabled((GameHelper.getSoundEnabled() == 0) ? musicOptions.length - 1 : GameHelper.getSoundEnabled() - 1);
				} else if (key == 3 || key == 13) {
					GameHelper.setSoundEnabled((GameHelper.getSoundEnabled() + 1) % musicOptions.length);
				}
				if (key == 2 || key == 3 || key == 11 || key == 13) {
					boolean magic = ((Boolean)game.getResource("dushEngineSuxx0rz")).booleanValue();
					SaveData2 save = (SaveData2) game.getResource("SavePrefs");
					save.soundEnabled = GameHelper.getSoundEnabled();

					try {
						RecordIO.saveRecord(1, save.serialize());
					} catch (Exception e2) {
						System.out.println("Error saving preferences");
					}
					return true;
				}
				
			} else {
				// On the second row these keys write the preferences to record 1 without changing
				// a value.
				if (key == 2 || key == 3 || key == 11 || key == 13) {
					boolean magic = ((Boolean)game.getResource("dushEngineSuxx0rz")).booleanValue();

					SaveData2 save = (SaveData2) game.getResource("SavePrefs");
					try {
						RecordIO.saveRecord(1, save.serialize());
					} catch (Exception e2) {
						System.out.println("Error saving prefs: " + e2);
					}
				}
				
			}
			// Keys 0, 1, 9 and 15 switch between the two rows, but only when prefs.level is above
			// 1; otherwise the cursor stays on the sound row.
			if (key == 0 || key == 1 || key == 9 || key == 15) {
				if (prefs.level > 1) {
					if (cursor == 0)
					{
						cursor = 1;						
					}
					else
					{
						cursor = 0;
					}
				}
			}
			return false;
		case 4:
			if (key == 2 || key == 3 || key == 11 || key == 13) {
				// Both direction keys toggle, since there are only two answers.
				choice = (choice == 1) ? (byte) 0 : (byte) 1;
				return true;
			} else if (key == 4 || key == 12) {
				GameSave save = ((GameApp)game).gameSave;
				// The name is read before saveScore, which replaces playerName, so it can be
				// restored for the retry.
				String name = save.playerName;
				saveScore();
				if (choice == 0) {
					game.showMessage(splash);
					return true;
				}
				// A retry returns to the previous level, resets the run and puts back the player's
				// name before loading the level.
				save.stats.level = save.stats.previousLevel;
				save.reset();
				save.playerName = name;
				game.showMessage("level");
			}
			return false;
		case 5:
			if (key == 2 || key == 3 || key == 11 || key == 13) {
				choice = (choice == 1) ? (byte) 0 : (byte) 1;
				return true;
			} else if (key == 4 || key == 12) {
				// Choice 0 returns to the menu without touching the tables; choice 1 stores the
				// score, clears the run and starts a new one.
				if (choice == 0) {
					game.showMessage(menu);
					return true;
				}
				GameSave save = ((GameApp)game).gameSave;
				prefs = (SaveData2) game.getResource("SavePrefs");
								
				// Same insertion as saveScore: the first entry the score strictly beats is
				// replaced and the entries below move down one.
				final int sloffset = 5;
				int offset = 0;
				if (secondPlayer) {
					offset = 5;
				}
				for (int i2 = offset; i2 < offset+sloffset; i2++) {
					if (save.stats.score > prefs.slots[i2].score) {
						for (int i3 = offset+sloffset-1; i3 > i2; i3--) {
							prefs.slots[i3].score = prefs.slots[i3 - 1].score;
							prefs.slots[i3].name = prefs.slots[i3 - 1].name;
						}

						prefs.slots[i2].score = save.stats.score;
						prefs.slots[i2].name = save.playerName;
						break;
					}
				}
				
				// Progress is cleared and the mode and a default name set before the save goes to
				// record 0, so the next run starts fresh.
				save.clearProgress();
				save.mode = ((GameApp)game).mode;
				save.playerName = "A  ";

				try {
					RecordIO.saveRecord(0, save.serialize());
				} catch (Exception e) {
					System.out.println("Error storing save data: "+e);
				}
				
				// With prefs.level above 2 the unlock screen comes first; otherwise the flow goes
				// straight to name entry.
				if (prefs.level > 2) {
					game.showMessage("gs_Unlockitems");
				} else {
					game.showMessage("gs_InputName");
				}
				return true;
			}
			return false;
		case 6:
			if (key == 2 || key == 3 || key == 11 || key == 13) {
				// The stage index wraps within 0 to variant, the highest stage reached: stepping
				// below 0 jumps to variant and above it back to 0.
				int inc = (key == 2 || key == 11) ? -1 : 1;
				scrollOffset += inc;
				if (scrollOffset < 0) {
					scrollOffset = variant;
				} else if (scrollOffset > variant) {
					scrollOffset = 0;
				}
				return true;
			} if (key == 4 || key == 12) {
			    ((Boolean)game.getResource("JUSTWARPED")).booleanValue();
			    
			    // Maps the selected index to the stage number the save starts at; the table has
			    // seven entries, covering indices 0 to 6.
			    int[] warp = new int[] {1, 6, 7, 10, 12, 14, 17};
				GameSave save = ((GameApp)game).gameSave;
				save.stage = warp[scrollOffset];

			    save.stats.weapon = 0;			    
			    save.stats.altWeapon = 0;
			    
				save.stats.shotDelay = 250;
				game.showMessage("level");
				return true;
			} else {
				return false;
			}
		case 7:
			// Any key except 7 ends the logo screen early, going the same way update does after
			// two seconds.
			if (GameCanvas.languageIndex < 0) {
				game.showMessage("gs_LangSelect");
				break;
			}
			game.showMessage("gs_Sound");
			break;
		case 8:
			if (key == 12 || key == 4) {
				game.showMessage(splash);
			}
			break;
		case 9:
			if (key == 4 || key == 12 || key == 5) {
				game.showMessage(splash);
			}
			break;
		case 10:
			if (key == 4 || key == 12) {
				game.showMessage(menu);
			}
			break;
		case 13: {
			if (key == 4 || key == 12) {
				// Confirm stores the typed name in the shared save and opens character selection.
				String name = nameEntry.getText();
				GameSave save = (GameSave) game.getResource("SaveGame");
				save.playerName = name;
				game.showMessage("gs_SelectCharacter");
				return true;
			}
			else if (key == 7) {
				// Key 7 leaves to the menu only when fewer than two characters are typed;
				// otherwise it is passed on to the text field like any other key.
				if (nameEntry.getText().length() < 2) {
					game.showMessage("gs_Menu");
					break;
				}
			}
			boolean result = nameEntry.handleKey(key);
			// The hint text depends on whether exactly one character has been typed.
			if (nameEntry.getText().length() == 1) {
			    GameHelper.showHint(LocalStrings.getInstance().getWords(36));	
			} else {
			    GameHelper.showHint(LocalStrings.getInstance().getWords(57));				
			}
			return result;
		}
		case 14:
			if (key == 4 || key == 12) {
				GameSave save;
				save = (GameSave) game.getResource("SaveGame");
				save.character = variant;
				game.showMessage("gs_LevelSelect");
				return true;
			}
			else if (key == 7) {
				game.showMessage("gs_Menu");
			}
			else if (key == 2 || key == 3 || key == 11 || key == 13) {
				// Characters 0 and 1 toggle on either direction key; confirm stores the current
				// one as save.character.
				variant = (variant == 0) ? 1 : 0;
			}
			break;
		case 15:
			textBox.scroll(key);
			return false;
		case 16:
			if (key == 2 || key == 11) {
				// Answer 2 is offered only on the variant 0 prompt with no buy option and exit
				// allowed. Stepping back from 0 wraps to 2, or to 1 when 2 is not offered.
				choice--;
				if (choice < 0) {
					choice = (byte) (moreGamesOptions.length-1);
					if (variant != 0 || GameApp.buyOption || !GameCanvas.exitAllowed) {
						choice--;
					}
				}
				return true;
			} else if (key == 3 || key == 13) {
				// Stepping forward wraps modulo three and skips answer 2 when it is not offered,
				// landing on 0.
				choice = (byte) ((choice + 1) % moreGamesOptions.length);
				
				if ((variant != 0 || GameApp.buyOption || !GameCanvas.exitAllowed) && choice == moreGamesOptions.length - 1) {
					choice = 0;
				}
				return true;
				
			} else if (key == 4 || key == 12) {
				// Answer 0 cancels back to the menu or the pause menu; answer 1 quits, opens the
				// more-games prompt with the buy option, or in game stores the score and returns
				// to the splash.
				if (choice == 0) {
					if (variant == 0) {
						game.showMessage(menu);
					} else {
						game.showMessage("ss_PauseMenu");
					}
					return true;
				} else if (choice == 1) {
					if (variant == 0) {
						if (GameApp.buyOption) {
							GameApp.trialOver = true;
							game.showMessage("gs_MoreGamesQuitConfirm");
						} else {
							game.close();
						}
					} else {
						saveScore();
						game.showMessage(splash);
					}
					return true;
				} else if (choice == 2) {
					// The link is requested from the platform and the game closes whether or not
					// the request throws.
					try {
						Contra4.instance.platformRequest(GameCanvas.moreGamesUrl);
						game.close();
					} catch (Exception e) {
						game.close();
					}
				}
			}
			return false;
		case 18:
			if (key == 2 || key == 3 || key == 11 || key == 13) {
				if (key == 2 || key == 11) {
					// Direction keys cycle the sound setting with wrap-around; the setting is
					// saved only on confirm.
					GameHelper.setSoundEnabled((GameHelper.getSoundEnabled() == 0) ? musicOptions.length - 1 : GameHelper.getSoundEnabled() - 1);
				} else if (key == 3 || key == 13) {
					GameHelper.setSoundEnabled((GameHelper.getSoundEnabled() + 1) % musicOptions.length);
				}
			}
			// Confirm stores the sound setting in the preferences, writes record 1 and moves on to
			// the prologue; a failed write is only logged.
			if (key == 4 || key == 12 || key == 5) {
				SaveData2 save = (SaveData2) game.getResource("SavePrefs");
				save.soundEnabled = GameHelper.getSoundEnabled();
				try {
					RecordIO.saveRecord(1, save.serialize());
				} catch (Exception e2) {
					System.out.println("Error saving preferences");
				}
				game.showMessage("gs_Prologue");
			}
			break;
		case 19:
			// With choice 4 no key does anything here; only the back key, handled above, leaves
			// the screen.
			if (choice != 4) {
				if (key == 2 || key == 11) {
					choice--;
					if (choice < 0) {
						choice = 1;
					}
					return true;
				} else if (key == 3 || key == 13) {
					// The modulo three result is clamped to 0 when above 1, so the forward key
					// just toggles between the two answers.
					choice = (byte) ((choice + 1) % moreGamesOptions.length);
					if (choice > 1) {
						choice = 0;
					}
					return true;					
				} else if (key == 4 || key == 12) {
					// Answer 0 closes the game when the trial is over with the buy option,
					// otherwise returns to the menu; answer 1 opens the more-games link and then
					// closes.
					if (choice == 0) {
						if (GameApp.buyOption && GameApp.trialOver) {
							game.close();
						} else {
							game.showMessage(menu);
						}
						return true;
					} else if (choice == 1) {
						try {
							Contra4.instance.platformRequest(GameCanvas.moreGamesUrl);
							game.close();
						} catch (Exception e) {
							game.close();
						}
					}
				}
			}
			return false;
		default:
			break;
		} // switch
		// Screens that do not return earlier count the key as handled.
		return true;
	}

	public final boolean handleKeyUp(int key) {
		// Each release must match the next code in the sequence; once all have matched, the index
		// stays at the end and later releases are ignored until the main menu resets it.
		if (cheatIndex < cheatSequence.length) {
			if (key == cheatSequence[cheatIndex]) {
				cheatIndex++;
			} else {
				// A wrong key restarts from the first code, even when that key equals the first
				// code, so it does not itself count as the first match.
				cheatIndex = 0;
			}

			// Completing the sequence sets the shared save's lives to 30.
			if (cheatIndex >= cheatSequence.length) {
				((GameSave)game.getResource("SaveGame")).stats.lives = 30;
			}
		}
		return false;
	}

}
