import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: sets up the store, music, strings and canvas, then runs the frame loop
 * that hands the screen between the menu and the level.
 */
public final class JupiterLander extends MIDlet implements Runnable {

	public static boolean soundsEnabled = true;
	public static boolean vibraEnabled = false;

	// 1 normal graphics, 2 C64
	public static int GAME_GFX = 1;
	public static int gameLevel;
	public static String ver;

	public static boolean gameRunning = false;
	public static boolean gameResume = false;
	public static boolean gotoHighscore = false;
	public static boolean gotoGetMoreGames = false;

	// More-games links from the app properties, null where none is set
	public static String getMoreGamesUrl;
	public static String engGetMoreGameStr, deuGetMoreGameStr, fraGetMoreGameStr, itaGetMoreGameStr, espGetMoreGameStr, defaultGetMoreGameStr;

	public static String engGetMoreGameCheckString = "English";
	public static String deuGetMoreGameCheckString = "Deutsch";
	public static String fraGetMoreGameCheckString = "Fran\u00e7ais";
	public static String itaGetMoreGameCheckString = "Italiano";
	public static String espGetMoreGameCheckString = "Espa\u00f1ol";

	public static GameCanvas game;

	private static Display display;

	// Frame length in milliseconds
	private static final int frameTime = 40;

	private LanderMenu menu;
	private MinigameScreen level;


	protected void startApp() {
		// startApp runs again after a pause; everything is set up already then.
		if (game != null)
			return;

		ver = getAppProperty("MIDlet-Version");
		engGetMoreGameStr = getAppProperty("More-Games-eng");
		deuGetMoreGameStr = getAppProperty("More-Games-deu");
		fraGetMoreGameStr = getAppProperty("More-Games-fra");
		itaGetMoreGameStr = getAppProperty("More-Games-ita");
		espGetMoreGameStr = getAppProperty("More-Games-esp");
		defaultGetMoreGameStr = getAppProperty("More-Games");

		// This must run before Strings.load below, which reads HighScoreStore.languageIndex.
		HighScoreStore.init();
		try {
			// A failure to set up music is only printed, and the game starts without it.
			new MusicManager();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The language slots: the names the language dialog lists and their string-file ids
		String[] names = { engGetMoreGameCheckString, deuGetMoreGameCheckString, fraGetMoreGameCheckString, itaGetMoreGameCheckString, espGetMoreGameCheckString };
		String[] ids = { "eng", "deu", "fra", "ita", "esp" };
		for (int i = 0; i < names.length; i++) {
			HighScoreStore.languageNames[i] = names[i];
			HighScoreStore.languageIds[i] = ids[i];
		}
		Strings.load(HighScoreStore.languageIds[HighScoreStore.languageIndex]);

		// The canvas sets the screen size that the layers' static fields read.
		display = Display.getDisplay(this);
		game = new GameCanvas();
		display.setCurrent(game);

		LanderMenu.loadResources();
		menu = new LanderMenu();
		level = new MinigameScreen();

		// This is set before the thread starts, or the loop would end at once.
		gameRunning = true;
		new Thread(this).start();
	}


	protected void pauseApp() {
	}


	protected void destroyApp(boolean unconditional) {
		gameRunning = false;
		MusicManager.stop();
	}


	public void run() {
		game.layer = menu;
		menu.running = true;

		while (gameRunning) {
			long frameStart = System.currentTimeMillis();

			// The frame's presses are taken before the update, so the update reads them.
			game.nextFrame();
			game.layer.update();
			game.repaintNow();

			// A layer clears its running flag to hand the screen over.
			if (!game.layer.running && gameRunning) {
				if (game.layer == menu)
					startLevel();
				else
					returnToMenu();
				// The layer that now has the screen is marked running.
				game.layer.running = true;
			}

			// At 40 ms a frame the loop runs about 25 frames a second. A frame that overran still
			// sleeps 1 ms.
			long rest = frameTime - (System.currentTimeMillis() - frameStart);
			try {
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}

		// The menu ended the program at mmState 11.
		if (gotoGetMoreGames) {
			try {
				// The link is requested after the loop ends and before the MIDlet is destroyed.
				platformRequest(getMoreGamesUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		MusicManager.stop();
		notifyDestroyed();
	}


	// The menu reached mmState 10
	private void startLevel() {
		// A resumed game keeps its stored level and score. The flag lasts for one start only.
		if (!gameResume) {
			MinigameScreen.level = 1;
			HighscoreScreen.score = 0;
			HighscoreScreen.fuel = 32000;
			HighscoreScreen.landingsX2 = 0;
			HighscoreScreen.landingsX5 = 0;
			HighscoreScreen.landingsX10 = 0;
		}
		gameResume = false;
		MinigameScreen.setGraphicsSet(GAME_GFX);
		MinigameScreen.state = 1;
		game.layer = level;
	}


	// The level stopped running: game over, last level done or exit from the pause menu
	private void returnToMenu() {
		MusicManager.stop();
		MinigameScreen.releaseSprites();
		if (gotoHighscore) {
			// The menu is told the request comes from state 6. Only a score that makes the table
			// leads to state 5.
			LanderMenu.from = 6;
			if (HighScoreStore.isHighScore(HighscoreScreen.score))
				LanderMenu.goToState(5);
			else
				LanderMenu.goToState(6);
		} else {
			LanderMenu.goToState(0);
		}
		game.layer = menu;
	}


	public static void playVibra(int ms) {
		if (vibraEnabled)
			display.vibrate(ms);
	}
}
