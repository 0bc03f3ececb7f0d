/*
 * Runs the in-level screen of a lander game: update advances a numbered state machine once per
 * frame, and paint draws that frame from the same static fields. State 1 loads the level, sprites
 * and strings, then opens either the minigame panel (16) or a camera fly-by (2) over three landing
 * pads, followed by the intro (3) and free flight (4). States 5, 6 and 7 show crash or landing
 * results, 14 and 12 animate the speed gauge and tally the landing bonus, 8 advances the level and
 * 10 ends the game, while 11 and 15 are the pause and exit-confirm panels. World and camera
 * coordinates carry 8 fractional bits, and zoom 1 draws everything at half scale.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so the level, camera, flags and loaded sprite arrays outlive any one
 * instance; only levelLoader belongs to an instance. Apart from fuelLabelOffset, which
 * drawStatusBar steps, paint only reads the state that update writes.
 */
public final class MinigameScreen extends GameLayer {
   /**
    * Second HighscoreScreen instance, used only by the minigame panel: state 16 calls its
    * updateMinigame each frame, and paint and drawMenuScreen call its drawLander. The flight
    * itself runs on lander.
    */
   public static HighscoreScreen minigame = new HighscoreScreen();
   /**
    * Inset of the minigame panel from each screen edge: a 320 px tall screen gives 320 / 15 = 21
    * px. It also narrows the wrapped minigame text in state 1.
    */
   public static final int margin = GameCanvas.screenHeight / 15;
   /**
    * margin shifted into 8-bit fixed point, for example 21 << 8 = 5376.
    */
   public static final int marginFixed = margin << 8;
   public static String[] minigameText = new String[1];
   /**
    * Set once the current state has started its one-shot track (or would have, with sounds off),
    * so the track is not restarted every frame. The exits from states 3, 6, 11, 12 and 13 clear it
    * again so that a later state can start its own.
    */
   public static boolean soundStarted = false;
   /**
    * Stays true once the intro of state 3 has been handled, so a retry that goes back to state 3
    * after a crash does not replay it. Only the fly-by branch of state 1 clears it.
    */
   public static boolean introSoundPlayed = false;
   /**
    * Set by the pause menu's Exit item. Once the pause panel has closed, state 11 consumes it and
    * opens the exit confirmation (state 15) instead of resuming.
    */
   private static boolean exitRequested = false;
   /**
    * Choice made in the confirmation panel. It is read only after that panel has finished closing:
    * true ends the screen, false returns to the pause menu.
    */
   private static boolean exitConfirmed = false;
   /**
    * Fly-by leg: 1 to 3 head for the three landing pads in landingPadIndices order, and 4 returns
    * to the level start and then hands over to state 3.
    */
   public static int routeStep = 1;
   /**
    * Current case of the update switch; values with no case, such as the initial 0, do nothing in
    * the switch itself.
    */
   public static int state = 0;
   /**
    * 1 draws the world at half scale with the small sprite arrays, 2 at full scale with the large
    * ones. startGame resets it to 1, and no method in this class sets 2.
    */
   public static int zoom = 1;
   /**
    * Top-left corner of the view in 8-bit fixed point, in the scale of the current zoom. At zoom 1
    * it is half the world coordinate, so drawing subtracts cameraX >> 8 from positions already
    * shifted by 9.
    */
   public static int cameraX = 0;
   public static int cameraY = 0;
   /**
    * Where the camera is heading. updateCamera moves the camera halfway to the target computed on
    * the previous call before it recomputes the target, so the camera trails the followed point by
    * a frame.
    */
   public static int targetX = 0;
   public static int targetY = 0;
   public static int skyColor = 5585798;
   /**
    * Small arrays serve zoom 1 and large ones zoom 2, indexed by the level type code minus an
    * offset: 0 for cliffs, 40 for plates, 30 for background and 60 for platforms. A non-null
    * cliffsSmall[0] is the flag loadSprites uses to skip loading.
    */
   public static Sprite[] cliffsSmall = new Sprite[25];
   public static Sprite[] cliffsLarge = new Sprite[25];
   public static Sprite[] platesSmall = new Sprite[12];
   public static Sprite[] platesLarge = new Sprite[12];
   public static Sprite[] backgroundSmall = new Sprite[10];
   public static Sprite[] backgroundLarge = new Sprite[10];
   public static Sprite[] platformsSmall = new Sprite[6];
   public static Sprite[] platformsLarge = new Sprite[6];
   /**
    * Strips pre-rendered by buildBackgrounds from background tiles 7 (ground) and 6 (horizon).
    * They are wider than the screen, so drawBackground can shift them left by up to one tile and
    * still cover it.
    */
   public static Image groundSmall;
   public static Image groundLarge;
   public static Image horizonSmall;
   public static Image horizonLarge;
   public LevelLoader levelLoader = new LevelLoader();
   /**
    * HighscoreScreen instance that runs the flight: update calls its updateFlight in states 4 to 7
    * and 12, and paint calls its render outside state 16.
    */
   public static HighscoreScreen lander = new HighscoreScreen();
   /**
    * Incremented at the end of every update and used for blinking: the low-fuel bar tests it
    * modulo 4 and the gauge marker modulo 8.
    */
   public static int frameCounter = 0;
   /**
    * Current level, starting at 1. State 8 increments it and ends the run once it passes 10, and
    * state 10 resets it to 1.
    */
   public static int level = 1;
   /**
    * 1 selects the full sprite set with backgrounds, and any other value the C64 set. It also
    * picks which tracks play and whether paint draws the sky background.
    */
   public static int graphicsSet = 1;
   /**
    * Point the fly-by camera follows in state 2, in full-scale fixed point.
    */
   public static int flyX = 0;
   public static int flyY = 0;
   public static String fuelLabel = "";
   public static String message = "";
   /**
    * Slot 0 holds the title, 1 Resume, 2 and 3 the two sound labels (only the one matching
    * soundsEnabled is drawn) and 4 Exit. Menu selections 0, 1 and 2 map to slot 1, slot 2 or 3,
    * and slot 4.
    */
   public static String[] pauseItems = new String[5];
   public static String[] confirmItems = new String[2];
   public static String[] confirmText = new String[1];
   public static String scoreLabel = "";
   public static String[] unlockText;
   public static String[] outOfFuelText;
   public static boolean showMessage = false;
   public static boolean showUnlock = false;
   public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
   /**
    * Target half height of the pause panel: the title plus three items makes four font lines, plus
    * 12 px of padding, halved. A 12 px font gives (48 + 12) >> 1 = 30.
    */
   private static final int pauseHalfHeight = font.getHeight() * 4 + 12 >> 1;
   /**
    * Target half height of the exit panel, set in state 11 from the wrapped question's line count
    * when that panel opens.
    */
   private static int confirmHalfHeight = 0;
   /**
    * Current half height, shared by both panels. It grows or shrinks by 2 px per frame, and a
    * panel counts as closed only when this is back to 0 or below.
    */
   private static int menuHalfHeight = 0;
   /**
    * True while a panel should grow towards its target half height, false while it should shrink
    * and then act on the choice.
    */
   public static boolean menuOpening = false;
   /**
    * Highlighted item. Both panels reset it to 0 on every growing frame, so a move made while a
    * panel is still growing is undone on the next frame.
    */
   private static int menuSelection = 0;
   /**
    * State saved when the pause panel opens and restored when it closes without Exit.
    */
   public static int pausedState = 0;
   /**
    * Soft key icon sheet loaded from entry 4 of menu.pak. paint draws frame 3 at bottom left and
    * frames 1 and 2 at bottom right.
    */
   private static Sprite softKeyIcons;
   // bit mask of the soft key icons drawn in the bottom corners
   private static int softKeys = 0;
   /**
    * Vertical hop of the bottom-left icon in fixed point. From offset 0 with velocity -238 and
    * gravity 36, the offsets run -202, -368, -498, -592, -650, -672 and then climb back; -672 >> 8
    * lifts the icon 3 px.
    */
   private static int bounceOffset = 0;
   /**
    * Reset to -238 whenever bounceOffset reaches 0 or more, which starts the next hop; the initial
    * -239 affects only the first hop.
    */
   private static int bounceVelocity = -239;
   private static int softKeyOffset = 0;
   /**
    * Moves the fuel label down 1 px per drawn frame while soft key bit 1 is set, until the label
    * is below the screen, and back up 1 px per frame once the bit clears.
    */
   private static int fuelLabelOffset = 0;
   /**
    * Step of the gauge-growing animation. State 14 counts it from 0 to 15, drawStatusBar draws the
    * enlarged gauge while it is above 0, and it stays at 15 through the bonus tally until the
    * tally is confirmed.
    */
   private static int gaugeAnimFrame = 0;

   public static void setGraphicsSet(int value) {
      graphicsSet = value;
   }

   /**
    * Loads what a level needs in order: soft key icons, level data, sprites for the chosen mode,
    * lander level state, then strings. loadTotal and loadProgress are set before any loading so
    * GameCanvas has a count for the steps that follow; loadProgress is cleared again at the end.
    */
   private void startGame(int levelNumber, int mode) {
      GameCanvas.loadProgress = 0;
      GameCanvas.loadPhase = 0;
      boolean needSprites = cliffsSmall[0] == null;
      boolean needLander = HighscoreScreen.landerLarge == null;
      // One step for the level plus one batch per sprite group still missing. A first start in
      // mode 1 gives 1 + 7 + 7 = 15, and a later level with everything already loaded gives 1.
      GameCanvas.loadTotal = 1 + (needSprites ? (mode == 1 ? 7 : 5) : 0) + (needLander ? 7 : 0);

      try {
         GameCanvas.pakLoader.open("/menu.pak", levelNumber == 0);
         softKeyIcons = new Sprite(GameCanvas.pakLoader.load(4));
         GameCanvas.pakLoader.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      // After this call, the draw methods, camera clamps and fly-by read LevelLoader's static
      // tables for the new level.
      this.levelLoader.loadLevel(levelNumber);
      // Does nothing once sprites are loaded, so a later level in a different graphicsSet keeps
      // the first set's sprites unless releaseSprites ran in between.
      this.loadSprites(mode);
      lander.initLevel();
      HighscoreScreen.setGraphicsSet(graphicsSet);
      zoom = 1;
      fuelLabel = Strings.get("Lander_FUEL");
      scoreLabel = Strings.get("Lander_Score");
      // Wrapped to 80% of the screen width: on a 240 px screen that is 240 - 48 = 192 px.
      outOfFuelText = GameCanvas.canvas().wrapText(Strings.get("OutOfFuel"), font, GameCanvas.screenWidth - GameCanvas.screenWidth * 20 / 100);

      GameCanvas.loadProgress = 0;
   }

   /**
    * Each pack is opened, every array slot is filled from the entry with the same index, and the
    * pack is closed before the next one opens. Any exception stops the remaining packs and is only
    * printed, leaving the later arrays null.
    */
   private void loadSprites(int mode) {
      try {
         // cliffsSmall is filled first in both modes, so its first slot stands for the whole set.
         if (cliffsSmall[0] != null) {
            return;
         }

         if (mode == 1) {
            GameCanvas.pakLoader.open("/cliff_S.pak", true);

            int index;
            for(index = 0; index < cliffsSmall.length; ++index) {
               cliffsSmall[index] = new Sprite(GameCanvas.pakLoader.load(index));
            }

            GameCanvas.pakLoader.close();
            GameCanvas.pakLoader.open("/cliff_L.pak", true);

            for(index = 0; index < cliffsLarge.length; ++index) {
               cliffsLarge[index] = new Sprite(GameCanvas.pakLoader.load(index));
            }

            GameCanvas.pakLoader.close();
            GameCanvas.pakLoader.open("/plates_S.pak", true);

            for(index = 0; index < platesSmall.length; ++index) {
               platesSmall[index] = new Sprite(GameCanvas.pakLoader.load(index));
            }

            GameCanvas.pakLoader.close();
            GameCanvas.pakLoader.open("/plates_L.pak", true);

            for(index = 0; index < platesLarge.length; ++index) {
               platesLarge[index] = new Sprite(GameCanvas.pakLoader.load(index));
            }

            GameCanvas.pakLoader.close();
            GameCanvas.pakLoader.open("/background_S.pak", true);

            for(index = 0; index < backgroundSmall.length; ++index) {
               backgroundSmall[index] = new Sprite(GameCanvas.pakLoader.load(index));
            }

            GameCanvas.pakLoader.close();
            GameCanvas.pakLoader.open("/background_L.pak", true);

            for(index = 0; index < backgroundLarge.length; ++index) {
               backgroundLarge[index] = new Sprite(GameCanvas.pakLoader.load(index));
            }

            GameCanvas.pakLoader.close();
            GameCanvas.pakLoader.open("/platform_S.pak", true);

            for(index = 0; index < platformsSmall.length; ++index) {
               platformsSmall[index] = new Sprite(GameCanvas.pakLoader.load(index));
            }

            GameCanvas.pakLoader.close();
            GameCanvas.pakLoader.open("/platform_L.pak", true);

            for(index = 0; index < platformsLarge.length; ++index) {
               platformsLarge[index] = new Sprite(GameCanvas.pakLoader.load(index));
            }

            GameCanvas.pakLoader.close();
            // Needs entries 6 and 7 of both background arrays, so it runs after both background
            // packs have been read.
            buildBackgrounds();
         } else {
            // The C64 set has no background sprites and does not run buildBackgrounds, so
            // drawBackground must not be reached in this mode. paint draws it only when graphicsSet
            // is 1, the value startGame passes here as mode.
            int index;
            GameCanvas.pakLoader.open("/cliff_C64_S.pak", true);

            for(index = 0; index < cliffsSmall.length; ++index) {
               cliffsSmall[index] = new Sprite(GameCanvas.pakLoader.load(index));
            }

            GameCanvas.pakLoader.close();
            GameCanvas.pakLoader.open("/cliff_C64_L.pak", true);

            for(index = 0; index < cliffsLarge.length; ++index) {
               cliffsLarge[index] = new Sprite(GameCanvas.pakLoader.load(index));
            }

            GameCanvas.pakLoader.close();
            GameCanvas.pakLoader.open("/plates_C64_S.pak", true);

            // Only plate 11 is read, because in this set drawPlates draws a plate only for wall
            // type 51 and uses cliff 24 for every other wall.
            platesSmall[11] = new Sprite(GameCanvas.pakLoader.load(11));

            GameCanvas.pakLoader.close();
            GameCanvas.pakLoader.open("/plates_C64_L.pak", true);

            platesLarge[11] = new Sprite(GameCanvas.pakLoader.load(11));

            GameCanvas.pakLoader.close();
            GameCanvas.pakLoader.open("/platform_C64_S.pak", true);

            for(index = 0; index < platformsSmall.length; ++index) {
               platformsSmall[index] = new Sprite(GameCanvas.pakLoader.load(index));
            }

            GameCanvas.pakLoader.close();
            GameCanvas.pakLoader.open("/platform_C64_L.pak", true);

            for(index = 0; index < platformsLarge.length; ++index) {
               platformsLarge[index] = new Sprite(GameCanvas.pakLoader.load(index));
            }

            GameCanvas.pakLoader.close();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   // pre-renders the tiled ground and horizon strips for both zoom levels
   private static void buildBackgrounds() {
      // Screen width plus two 16 px tiles, so shifting the strip left by up to 15 px (the ground
      // scroll modulus) still covers the screen.
      groundSmall = Image.createImage(GameCanvas.screenWidth + 32, 16);
      Graphics groundSmallGraphics = groundSmall.getGraphics();

      for(int x = 0; x < groundSmall.getWidth(); x += 16) {
         backgroundSmall[7].draw(groundSmallGraphics, x, 0, 1, false);
      }

      // Width rounded down to whole 32 px tiles, plus two more tiles: a 240 px screen gives 224 +
      // 64 = 288.
      groundLarge = Image.createImage(GameCanvas.screenWidth / 32 * 32 + 64, 32);
      Graphics groundLargeGraphics = groundLarge.getGraphics();

      for(int x = 0; x < groundLarge.getWidth(); x += 32) {
         backgroundLarge[7].draw(groundLargeGraphics, x, 0, 1, false);
      }

      // drawBackground uses the small horizon tile width as the zoom 1 scroll modulus, so this
      // must run before any zoom 1 background is drawn.
      LevelLoader.horizonWidthSmall = backgroundSmall[6].width();
      // Same pattern with the horizon tile width w: whole tiles across the screen plus two more.
      // With w = 48 on a 240 px screen the strip is 240 + 96 = 336 px.
      horizonSmall = Image.createImage(GameCanvas.screenWidth / LevelLoader.horizonWidthSmall * LevelLoader.horizonWidthSmall + LevelLoader.horizonWidthSmall * 2, backgroundSmall[6].height());
      Graphics horizonSmallGraphics = horizonSmall.getGraphics();

      for(int x = 0; x < horizonSmall.getWidth(); x += backgroundSmall[6].width()) {
         backgroundSmall[6].draw(horizonSmallGraphics, x, 0, 1, false);
      }

      // The large horizon tile width serves as the zoom 2 scroll modulus in drawBackground.
      LevelLoader.horizonWidthLarge = backgroundLarge[6].width();
      horizonLarge = Image.createImage(GameCanvas.screenWidth / LevelLoader.horizonWidthLarge * LevelLoader.horizonWidthLarge + LevelLoader.horizonWidthLarge * 2, backgroundLarge[6].height());
      Graphics horizonLargeGraphics = horizonLarge.getGraphics();

      for(int x = 0; x < horizonLarge.getWidth(); x += backgroundLarge[6].width()) {
         backgroundLarge[6].draw(horizonLargeGraphics, x, 0, 1, false);
      }
   }

   /**
    * Each call first eases the camera halfway towards the target from the previous call, then
    * recomputes the target from the fly-by point or the lander, and finally clamps the camera
    * inside the level. At zoom 1 the level bounds are halved to match the half-scale camera.
    * GameCanvas.viewWidth and viewHeight are compared directly with the fixed-point camera.
    */
   private static void updateCamera(boolean followFlyBy) {
      switch (zoom) {
         case 1:
            // Arithmetic shift of the difference: with a fixed target of 1000, a camera at 0 moves
            // to 500, then 750, then 875 on the following calls.
            cameraX += targetX - cameraX >> 1;
            cameraY += targetY - cameraY >> 1;
            if (followFlyBy) {
               // Zoom 1 is half scale, so the followed position is halved and half of
               // landerWidthFixed is added. Half the screen in fixed point is then subtracted: a 240
               // px wide screen subtracts 120 << 8 = 30720.
               targetX = (flyX >> 1) + (HighscoreScreen.landerWidthFixed >> 1) - (GameCanvas.screenWidth >> 1 << 8);
               targetY = (flyY >> 1) + (HighscoreScreen.landerWidthFixed >> 1) - (GameCanvas.screenHeight >> 1 << 8);
            } else {
               targetX = (HighscoreScreen.posX >> 1) + (HighscoreScreen.landerWidthFixed >> 1) - (GameCanvas.screenWidth >> 1 << 8);
               targetY = (HighscoreScreen.posY >> 1) + (HighscoreScreen.landerWidthFixed >> 1) - (GameCanvas.screenHeight >> 1 << 8);
            }

            // The far-edge clamp comes first and the zero clamp last, so in a level narrower than
            // the view the camera ends at 0.
            if (cameraX + GameCanvas.viewWidth > LevelLoader.width >> 1) {
               cameraX = (LevelLoader.width >> 1) - GameCanvas.viewWidth;
            }

            if (cameraX < 0) {
               cameraX = 0;
            }

            if (cameraY + GameCanvas.viewHeight > LevelLoader.height >> 1) {
               cameraY = (LevelLoader.height >> 1) - GameCanvas.viewHeight;
            }

            if (cameraY < 0) {
               cameraY = 0;
            }
            break;
         case 2:
            cameraX += targetX - cameraX >> 1;
            cameraY += targetY - cameraY >> 1;
            if (followFlyBy) {
               // At full scale the fly-by point and the lander position are used unhalved and
               // offset by half of landerHeightFixed.
               targetX = flyX + (HighscoreScreen.landerHeightFixed >> 1) - (GameCanvas.screenWidth >> 1 << 8);
               targetY = flyY + (HighscoreScreen.landerHeightFixed >> 1) - (GameCanvas.screenHeight >> 1 << 8);
            } else {
               targetX = HighscoreScreen.posX + (HighscoreScreen.landerHeightFixed >> 1) - (GameCanvas.screenWidth >> 1 << 8);
               targetY = HighscoreScreen.posY + (HighscoreScreen.landerHeightFixed >> 1) - (GameCanvas.screenHeight >> 1 << 8);
            }

            if (cameraX + GameCanvas.viewWidth > LevelLoader.width) {
               cameraX = LevelLoader.width - GameCanvas.viewWidth;
            }

            if (cameraX < 0) {
               cameraX = 0;
            }

            if (cameraY + GameCanvas.viewHeight > LevelLoader.height) {
               cameraY = LevelLoader.height - GameCanvas.viewHeight;
            }

            if (cameraY < 0) {
               cameraY = 0;
            }
      }

   }

   /**
    * Places the camera on the lander without easing. Each cameraX += targetX - cameraX simply
    * assigns the target, and the second target is taken from the lander position. The closing
    * updateCamera(false) then retargets with its own formula and applies the level clamps.
    */
   private void snapCamera() {
      switch (zoom) {
         case 1:
            cameraX += targetX - cameraX;
            cameraY += targetY - cameraY;
            // (posX + landerWidthFixed) >> 1 halves the sum, matching the half-scale coordinates
            // of zoom 1.
            targetX = (HighscoreScreen.posX + HighscoreScreen.landerWidthFixed >> 1) - (GameCanvas.screenWidth >> 1 << 8);
            targetY = (HighscoreScreen.posY + HighscoreScreen.landerWidthFixed >> 1) - (GameCanvas.screenHeight >> 1 << 8);
            cameraX += targetX - cameraX;
            cameraY += targetY - cameraY;
            targetX = (HighscoreScreen.posX + HighscoreScreen.landerWidthFixed >> 1) - (GameCanvas.screenWidth >> 1 << 8);
            targetY = (HighscoreScreen.posY + HighscoreScreen.landerWidthFixed >> 1) - (GameCanvas.screenHeight >> 1 << 8);
            break;
         case 2:
            cameraX += targetX - cameraX;
            cameraY += targetY - cameraY;
            targetX = HighscoreScreen.posX + HighscoreScreen.landerHeightFixed - (GameCanvas.screenWidth >> 1 << 8);
            targetY = HighscoreScreen.posY + HighscoreScreen.landerHeightFixed - (GameCanvas.screenHeight >> 1 << 8);
            cameraX += targetX - cameraX;
            cameraY += targetY - cameraY;
            targetX = HighscoreScreen.posX + HighscoreScreen.landerHeightFixed - (GameCanvas.screenWidth >> 1 << 8);
            targetY = HighscoreScreen.posY + HighscoreScreen.landerHeightFixed - (GameCanvas.screenHeight >> 1 << 8);
      }

      updateCamera(false);
   }

   /**
    * Advances one frame: the pause key check comes first, so a state just set to 11 is handled in
    * the same frame; then the state switch runs, then the soft key bounce and the frame count. Key
    * bits 256 and 512 are tested together everywhere and act the same.
    */
   public final void update() {
      // Key bit 1024 opens the pause panel only in states 2, 3, 4 and 8 and in states without a
      // case. Loading, results, tallies, both panels and the minigame are excluded.
      if ((GameCanvas.canvas().pressedKeys & 1024) != 0 && state != 11 && state != 12 && state != 14 && state != 13 && state != 16 && state != 10 && state != 5 && state != 6 && state != 1 && state != 7 && state != 15) {
         pauseItems[0] = Strings.get("Cap_Paused");
         pauseItems[1] = Strings.get("MenuPaused_Resume");
         pauseItems[2] = Strings.get("Sounds") + ": " + Strings.get("On");
         pauseItems[3] = Strings.get("Sounds") + ": " + Strings.get("Off");
         pauseItems[4] = Strings.get("MenuPaused_Exit");
         pausedState = state;
         state = 11;
         menuOpening = true;
      }

      switch (state) {
         case 1:
            this.startGame(level, graphicsSet);
            GameCanvas.canvas().resetInput();
            // If the setting at miniIndex is not 1, the minigame panel is shown first. Otherwise
            // the fly-by starts from the level start.
            if (HighScoreStore.settings[HighScoreStore.miniIndex] != 1) {
               state = 16;
               HighscoreScreen.minigameState = 8;
               // Wrapped 2 px narrower than the panel that drawMenuScreen fills, which spans the
               // screen less one margin on each side.
               minigameText = GameCanvas.canvas().wrapText(Strings.get("capMinigame") + Strings.get("minigameSkipSimulator"), font, GameCanvas.screenWidth - (margin << 1) - 2);
               HighscoreScreen.posX = GameCanvas.screenWidth << 8;
               HighscoreScreen.posY = (GameCanvas.screenHeight << 8) + GameCanvas.screenHeight;
            } else {
               state = 2;
               // The fly-by starts at the level start; snapCamera then overwrites the camera with
               // a position based on the lander.
               flyX = LevelLoader.startX;
               flyY = LevelLoader.startY;
               cameraX = flyX;
               cameraY = flyY;
               snapCamera();
               introSoundPlayed = false;
               showMessage = false;
               lander.resetState();
               routeStep = 1;
            }

            softKeys = 0;
            break;
         case 2:
            // camera fly-by over the three target platforms, then back to the start
            updateCamera(true);
            // Holding key 256 or 512 skips the rest of the fly-by. The route step below still runs
            // for this frame, but state 3 ignores routeStep.
            if ((GameCanvas.canvas().heldKeys & 256) != 0 || (GameCanvas.canvas().heldKeys & 512) != 0) {
               lander.resetState();
               state = 3;
            }

            switch (routeStep) {
               case 1:
                  // Moves 1/16 of the remaining distance per frame towards the pad's x and y
                  // (obstacle columns 1 and 2). From 100 px away (25600) the first step is 1600,
                  // and the point needs about 17 frames to enter the arrival window.
                  flyX += LevelLoader.obstacles[lander.landingPadIndices[0]][1] - flyX >> 4;
                  flyY += LevelLoader.obstacles[lander.landingPadIndices[0]][2] - flyY >> 4;
                  // The arrival window is 8960 = 35 px on each axis. The leg changes as soon as
                  // the point is inside it, so the camera does not settle on a pad.
                  if (flyX >= LevelLoader.obstacles[lander.landingPadIndices[0]][1] - 8960 && flyX <= LevelLoader.obstacles[lander.landingPadIndices[0]][1] + 8960 && flyY >= LevelLoader.obstacles[lander.landingPadIndices[0]][2] - 8960 && flyY <= LevelLoader.obstacles[lander.landingPadIndices[0]][2] + 8960) {
                     routeStep = 2;
                  }
                  break;
               case 2:
                  flyX += LevelLoader.obstacles[lander.landingPadIndices[1]][1] - flyX >> 4;
                  flyY += LevelLoader.obstacles[lander.landingPadIndices[1]][2] - flyY >> 4;
                  if (flyX >= LevelLoader.obstacles[lander.landingPadIndices[1]][1] - 8960 && flyX <= LevelLoader.obstacles[lander.landingPadIndices[1]][1] + 8960 && flyY >= LevelLoader.obstacles[lander.landingPadIndices[1]][2] - 8960 && flyY <= LevelLoader.obstacles[lander.landingPadIndices[1]][2] + 8960) {
                     routeStep = 3;
                  }
                  break;
               case 3:
                  flyX += LevelLoader.obstacles[lander.landingPadIndices[2]][1] - flyX >> 4;
                  flyY += LevelLoader.obstacles[lander.landingPadIndices[2]][2] - flyY >> 4;
                  if (flyX >= LevelLoader.obstacles[lander.landingPadIndices[2]][1] - 8960 && flyX <= LevelLoader.obstacles[lander.landingPadIndices[2]][1] + 8960 && flyY >= LevelLoader.obstacles[lander.landingPadIndices[2]][2] - 8960 && flyY <= LevelLoader.obstacles[lander.landingPadIndices[2]][2] + 8960) {
                     routeStep = 4;
                  }
                  break;
               case 4:
                  // The return leg eases faster, at 1/8 per frame, and needs a tighter window of
                  // 1024 = 4 px before intro state 3 begins.
                  flyX += LevelLoader.startX - flyX >> 3;
                  flyY += LevelLoader.startY - flyY >> 3;
                  if (flyX >= LevelLoader.startX - 1024 && flyX <= LevelLoader.startX + 1024 && flyY >= LevelLoader.startY - 1024 && flyY <= LevelLoader.startY + 1024) {
                     state = 3;
                  }
            }

            // Bits 1 and 4: the bouncing left icon and icon frame 2 on the right.
            softKeys = 5;
            break;
         case 3:
            updateCamera(false);
            // A press of key 256 or 512 stops the intro music and starts the flight at once.
            if ((GameCanvas.canvas().pressedKeys & 256) != 0 || (GameCanvas.canvas().pressedKeys & 512) != 0) {
               MusicManager.stop();
               state = 4;
               soundStarted = false;
            }

            switch (graphicsSet) {
               case 1:
                  // The track is requested once, and retries skip it. With sounds off nothing is
                  // started but both flags are still set, so the wait below depends only on what
                  // MusicManager reports.
                  if (!soundStarted && !introSoundPlayed) {
                     if (JupiterLander.soundsEnabled) {
                        MusicManager.playTrack(7, false);
                     }

                     soundStarted = true;
                     introSoundPlayed = true;
                  }

                  // In set 1 the intro lasts while MusicManager reports a track playing; on a
                  // retry nothing was started here, so the flight follows as soon as that check
                  // fails.
                  if (!MusicManager.isPlaying()) {
                     state = 4;
                     soundStarted = false;
                  }
                  break;
               case 2:
                  if (!soundStarted && !introSoundPlayed) {
                     if (JupiterLander.soundsEnabled) {
                        MusicManager.playTrack(0, false);
                     }

                     soundStarted = true;
                     introSoundPlayed = true;
                  }

                  // Set 2 waits on isPaused instead, after requesting track 0.
                  if (!MusicManager.isPaused()) {
                     state = 4;
                     soundStarted = false;
                  }
            }

            softKeys = 2;
            break;
         case 4:
            // Free flight: lander.updateFlight advances the lander, and the camera then follows
            // it.
            lander.updateFlight();
            updateCamera(false);
            softKeys = 2;
            break;
         case 5:
            softKeys = 1;
            // The message is set once; showMessage also makes paint draw it until a retry or game
            // over clears it.
            if (!showMessage) {
               message = Strings.get("Lander_CRASHED");
               showMessage = true;
            }

            lander.updateFlight();
            updateCamera(false);
            // With no fuel left, confirming ends the game in state 10; otherwise it retries from
            // state 3. Input counts only while HighscoreScreen.animDone is set.
            if (HighscoreScreen.fuel <= 0) {
               if (HighscoreScreen.animDone && ((GameCanvas.canvas().pressedKeys & 256) != 0 || (GameCanvas.canvas().pressedKeys & 512) != 0)) {
                  lander.resetState();
                  state = 10;
                  showMessage = false;
               }
            } else if (HighscoreScreen.animDone && ((GameCanvas.canvas().pressedKeys & 256) != 0 || (GameCanvas.canvas().pressedKeys & 512) != 0)) {
               lander.resetState();
               state = 3;
               showMessage = false;
            }
            break;
         case 6:
            softKeys = 1;
            lander.updateFlight();
            if (!showMessage) {
               message = Strings.get("Landing_CRASH");
               showMessage = true;
            }

            // Only set 2 plays a crash track here. Set 1 plays none, so its isPaused checks below
            // depend on MusicManager alone.
            if (graphicsSet == 2 && !soundStarted) {
               if (JupiterLander.soundsEnabled) {
                  MusicManager.playTrack(2, false);
               }

               soundStarted = true;
            }

            // exploding is raised and continuing is allowed only once MusicManager no longer
            // reports paused.
            if (!MusicManager.isPaused()) {
               HighscoreScreen.exploding = true;
            }

            // As in state 5, empty fuel leads to game over and any fuel left leads to a retry from
            // state 3, but both also need MusicManager to report not paused.
            if (HighscoreScreen.fuel <= 0 && !MusicManager.isPaused()) {
               if (HighscoreScreen.animDone && ((GameCanvas.canvas().pressedKeys & 256) != 0 || (GameCanvas.canvas().pressedKeys & 512) != 0)) {
                  lander.resetState();
                  state = 10;
                  showMessage = false;
                  soundStarted = false;
               }
            } else if (!MusicManager.isPaused() && HighscoreScreen.animDone && ((GameCanvas.canvas().pressedKeys & 256) != 0 || (GameCanvas.canvas().pressedKeys & 512) != 0)) {
               lander.resetState();
               state = 3;
               showMessage = false;
               soundStarted = false;
            }

            updateCamera(false);
            break;
         case 7:
            if (!showMessage) {
               // The thrust flags are cleared once, on the first frame of this state, before
               // updateFlight runs below.
               lander.mainThrust = false;
               lander.rightThrust = false;
               lander.leftThrust = false;
               message = Strings.get("Landing_OK");
               showMessage = true;
            }

            switch (graphicsSet) {
               case 1:
                  if (!soundStarted) {
                     if (JupiterLander.soundsEnabled) {
                        MusicManager.playTrack(8, false);
                     }

                     soundStarted = true;
                  }

                  // Moves on to the 15-frame gauge animation of state 14 once MusicManager no
                  // longer reports paused, adjusting savedSpeed by multiplier first.
                  if (!MusicManager.isPaused()) {
                     state = 14;
                     gaugeAnimFrame = 0;
                     // For a non-negative savedSpeed, lowering it here lengthens the state 12
                     // tally, which runs until the magnitude reaches 750. x5 gains 7 extra steps
                     // and x10 gains 20.
                     if (HighscoreScreen.multiplier == 5) {
                        HighscoreScreen.savedSpeed -= 35;
                     }

                     if (HighscoreScreen.multiplier == 10) {
                        HighscoreScreen.savedSpeed -= 100;
                     }
                  }
                  break;
               case 2:
                  if (!soundStarted) {
                     if (JupiterLander.soundsEnabled) {
                        MusicManager.playTrack(1, false);
                     }

                     soundStarted = true;
                  }

                  if (!MusicManager.isPaused()) {
                     state = 14;
                     gaugeAnimFrame = 0;
                     if (HighscoreScreen.multiplier == 5) {
                        HighscoreScreen.savedSpeed -= 35;
                     }

                     if (HighscoreScreen.multiplier == 10) {
                        HighscoreScreen.savedSpeed -= 100;
                     }
                  }
            }

            softKeys = 0;
            lander.updateFlight();
            updateCamera(false);
            break;
         case 8:
            // The raised level is saved before the range check, so continuing a saved game resumes
            // at the next level. Past level 10 the saved progress is cleared again, and the screen
            // ends with gotoHighscore set.
            ++level;
            saveProgress();
            if (level > 10) {
               clearProgress();
               JupiterLander.gotoHighscore = true;
               running = false;
            } else {
               // Back to state 1, which reloads the level while keeping any sprites already
               // loaded.
               state = 1;
               softKeys = 0;
               updateCamera(false);
            }
            break;
         case 10:
            if (!showMessage) {
               showMessage = true;
               message = Strings.get("GameOver");
            }

            softKeys = 1;
            // Confirming game over clears saved progress and resets fuel, level and state, so the
            // next entry starts a new game at level 1; the screen then ends with gotoHighscore
            // set.
            if ((GameCanvas.canvas().pressedKeys & 256) != 0 || (GameCanvas.canvas().pressedKeys & 512) != 0) {
               JupiterLander.gotoHighscore = true;
               clearProgress();
               // 32000 is full fuel: the same cap the bonus tally enforces and the value that
               // fills the whole fuel bar.
               HighscoreScreen.fuel = 32000;
               level = 1;
               state = 1;
               showMessage = false;
               running = false;
            }
            break;
         case 11:
            softKeys = 1;
            // Music is stopped on every frame while the panel is shown.
            MusicManager.stop();
            if (menuOpening) {
               // While opening, the panel grows 2 px per frame up to pauseHalfHeight, 15 frames
               // for a target of 30. While closing, it shrinks to 0 and then either acts on
               // exitRequested or resumes the saved state.
               if (menuHalfHeight < pauseHalfHeight) {
                  menuHalfHeight += 2;
                  menuSelection = 0;
               }
            } else if (menuHalfHeight > 0) {
               menuHalfHeight -= 2;
            } else if (exitRequested) {
               menuOpening = true;
               exitRequested = false;
               confirmItems[0] = Strings.get("No");
               confirmItems[1] = Strings.get("Yes");
               // The question is wrapped 25 px narrower than the screen. Its half height counts
               // the text lines plus the two items: 2 lines and a 12 px font give (4 × 12 + 12) >>
               // 1 = 30.
               confirmText = GameCanvas.canvas().wrapText(Strings.get("exitInGameQ"), font, GameCanvas.screenWidth - 25);
               confirmHalfHeight = (confirmText.length + confirmItems.length) * font.getHeight() + 12 >> 1;
               state = 15;
            } else {
               // pausedState was saved when the panel opened, so the interrupted state continues
               // where it stopped.
               state = pausedState;
               exitRequested = false;
            }

            // Key bit 2 moves the highlight up and bit 64 moves it down, clamped to the three
            // items 0 to 2.
            if ((GameCanvas.canvas().pressedKeys & 2) != 0) {
               --menuSelection;
               if (menuSelection < 0) {
                  menuSelection = 0;
               }
            }

            if ((GameCanvas.canvas().pressedKeys & 64) != 0) {
               ++menuSelection;
               if (menuSelection > 2) {
                  menuSelection = 2;
               }
            }

            // Resume and Exit start the closing animation. The sound toggle acts at once and
            // leaves the panel open.
            if ((GameCanvas.canvas().pressedKeys & 256) != 0 || (GameCanvas.canvas().pressedKeys & 512) != 0) {
               switch (menuSelection) {
                  case 0:
                     menuOpening = false;
                     break;
                  case 1:
                     if (JupiterLander.soundsEnabled) {
                        JupiterLander.soundsEnabled = false;
                     } else {
                        JupiterLander.soundsEnabled = true;
                     }
                     break;
                  case 2:
                     menuOpening = false;
                     exitRequested = true;
               }
            }

            // Holding key bits 4096 and 16384 together sets the C64 setting to 1 in memory. Unlike
            // the unlock in state 12, nothing is written to storage here.
            if ((GameCanvas.canvas().heldKeys & 4096) != 0 && (GameCanvas.canvas().heldKeys & 16384) != 0) {
               HighScoreStore.settings[HighScoreStore.c64Index] = 1;
            }

            // Holding key bits 2048 and 8192 together goes to state 8, which advances the level as
            // after a landing.
            if ((GameCanvas.canvas().heldKeys & 2048) != 0 && (GameCanvas.canvas().heldKeys & 8192) != 0) {
               state = 8;
               showMessage = true;
               soundStarted = false;
               message = Strings.get("PleaseWait");
            }
            break;
         case 12:
            softKeys = 5;
            int remaining;
            // Bonus tally. Each frame savedSpeed rises by 5 until its magnitude reaches 750.
            // Each step adds fuel (48 at x2, 160 at x5, 380 at x10, capped at 32000) and 14 ×
            // multiplier score; any other multiplier earns score only. Example: savedSpeed 650
            // at x2 takes 20 steps, giving +960 fuel and +560 score. A negative savedSpeed first
            // climbs through zero, so -100 takes 170 steps.
            if ((remaining = 750 - Math.abs(HighscoreScreen.savedSpeed)) > 0) {
               if (HighscoreScreen.multiplier == 2) {
                  HighscoreScreen.fuel += HighscoreScreen.multiplier * 24;
               }

               if (HighscoreScreen.multiplier == 5) {
                  HighscoreScreen.fuel += HighscoreScreen.multiplier * 32;
               }

               if (HighscoreScreen.multiplier == 10) {
                  HighscoreScreen.fuel += HighscoreScreen.multiplier * 38;
               }

               HighscoreScreen.savedSpeed += 5;
               if (HighscoreScreen.fuel > 32000) {
                  HighscoreScreen.fuel = 32000;
               }

               HighscoreScreen.score += 7 * HighscoreScreen.multiplier * 2;
               softKeys = 0;
            } else {
               softKeys = 1;
               // Pinning savedSpeed to 750 keeps the tally finished and fixes the gauge marker at
               // 750 / 50 = 15 px below centre, the first row past the 15 px band drawn there.
               HighscoreScreen.savedSpeed = 750;
               // Confirming counts the landing under its multiplier; state 8 then stores the
               // counters through saveProgress.
               if ((GameCanvas.canvas().pressedKeys & 256) != 0 || (GameCanvas.canvas().pressedKeys & 512) != 0) {
                  if (HighscoreScreen.multiplier == 2) {
                     ++HighscoreScreen.landingsX2;
                  }

                  if (HighscoreScreen.multiplier == 5) {
                     ++HighscoreScreen.landingsX5;
                  }

                  if (HighscoreScreen.multiplier == 10) {
                     ++HighscoreScreen.landingsX10;
                  }

                  // Once any x10 landing has been counted while the C64 setting is still 0, the
                  // unlock message is shown (state 13) and the setting is written to storage.
                  // Every other confirm goes straight to state 8.
                  if (HighscoreScreen.landingsX10 > 0 && HighScoreStore.settings[HighScoreStore.c64Index] == 0) {
                     state = 13;
                     HighScoreStore.settings[HighScoreStore.c64Index] = 1;
                     showUnlock = true;
                     unlockText = GameCanvas.canvas().wrapText(Strings.get("Unlock_C64"), font, GameCanvas.screenWidth - 25);
                     HighScoreStore.putInt(HighScoreStore.c64Key, 1);
                     HighScoreStore.saveRecords();
                  } else {
                     state = 8;
                     showMessage = true;
                     soundStarted = false;
                     message = Strings.get("PleaseWait");
                  }

                  // Clearing gaugeAnimFrame removes the enlarged gauge that has been drawn since
                  // state 14.
                  gaugeAnimFrame = 0;
               }
            }

            lander.updateFlight();
            updateCamera(false);
            break;
         case 13:
            softKeys = 1;
            // Confirming the unlock message hides it and goes to state 8, with the please-wait
            // message shown.
            if ((GameCanvas.canvas().pressedKeys & 256) != 0 || (GameCanvas.canvas().pressedKeys & 512) != 0) {
               state = 8;
               showMessage = true;
               soundStarted = false;
               showUnlock = false;
               message = Strings.get("PleaseWait");
            }
            break;
         case 14:
            // Runs 15 frames, one per gaugeAnimFrame step, then starts the tally in state 12 with
            // the gauge fully grown.
            ++gaugeAnimFrame;
            if (gaugeAnimFrame >= 15) {
               state = 12;
            }

            softKeys = 0;
            break;
         case 15:
            softKeys = 1;
            // Music stays stopped while the confirmation is open, as in state 11.
            MusicManager.stop();
            if (menuOpening) {
               // Same open and close animation as the pause menu, sized by confirmHalfHeight. "No"
               // reopens the pause menu. "Yes" sets exitConfirmed, and once the panel has closed,
               // gotoHighscore and running are both cleared.
               if (menuHalfHeight < confirmHalfHeight) {
                  menuHalfHeight += 2;
                  menuSelection = 0;
               }
            } else if (menuHalfHeight > 0) {
               menuHalfHeight -= 2;
            } else if (exitConfirmed) {
               JupiterLander.gotoHighscore = false;
               running = false;
            } else {
               state = 11;
               menuOpening = true;
            }

            // The highlight is clamped to No (0) and Yes (1).
            if ((GameCanvas.canvas().pressedKeys & 2) != 0) {
               --menuSelection;
               if (menuSelection < 0) {
                  menuSelection = 0;
               }
            }

            if ((GameCanvas.canvas().pressedKeys & 64) != 0) {
               ++menuSelection;
               if (menuSelection > 1) {
                  menuSelection = 1;
               }
            }

            if ((GameCanvas.canvas().pressedKeys & 256) != 0 || (GameCanvas.canvas().pressedKeys & 512) != 0) {
               switch (menuSelection) {
                  case 0:
                     menuOpening = false;
                     exitConfirmed = false;
                     break;
                  case 1:
                     menuOpening = false;
                     exitConfirmed = true;
                     // Yes also hides the unlock panel and the enlarged gauge, so neither shows
                     // while the panel closes and the screen ends.
                     if (showUnlock) {
                        showUnlock = false;
                     }

                     if (gaugeAnimFrame > 0) {
                        gaugeAnimFrame = 0;
                     }
               }
            }
            break;
         case 16:
            softKeys = 2;
            // In state 16 key bit 1024 sets minigameState to 9 instead, since the pause check at
            // the top excludes this state.
            if ((GameCanvas.canvas().pressedKeys & 1024) != 0) {
               HighscoreScreen.minigameState = 9;
            }

            // The minigame instance advances on every frame of state 16, after the key handling
            // above.
            minigame.updateMinigame();
      }

      // The left icon bounces only while soft key bit 1 is set; otherwise bounceOffset keeps its
      // last value.
      if ((softKeys & 1) == 1) {
         bounceVelocity += 36;
         bounceOffset += bounceVelocity;
         if (bounceOffset >= 0) {
            bounceVelocity = -238;
         }
      }

      frameCounter++;
   }

   /**
    * Drawn back to front, so terrain drawn after the lander covers it, and menus and soft keys
    * come last. Graphics set 2 uses a black fill because no background sprites are loaded for it.
    */
   public final void paint(Graphics g) {
      if (graphicsSet == 1) {
         drawBackground(g);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }

      // The flying lander is hidden during the minigame panel.
      if (state != 16) {
         lander.render(g);
      }

      drawCliffs(g);
      drawPlates(g);
      drawPlatforms(g);
      drawStatusBar(g);
      int index;
      // The message is centred horizontally, a quarter of the way down the screen.
      if (showMessage) {
         g.setFont(font);
         index = GameCanvas.screenWidth - font.stringWidth(message) >> 1;
         g.drawString(message, index, GameCanvas.screenHeight >> 2, 0);
      }

      if (showUnlock) {
         g.setColor(0);
         // Black rounded box centred vertically and one line taller than the text, with lines
         // spaced font height plus 6 px. The text block is centred on its own height, so the extra
         // line falls half above and half below it, with the box shifted up 3 px.
         g.fillRoundRect(8, (GameCanvas.screenHeight - (unlockText.length + 1) * (font.getHeight() + 6) >> 1) - 3, GameCanvas.screenWidth - 18, (unlockText.length + 1) * (font.getHeight() + 6), 8, 8);
         g.setColor(16777215);
         g.setFont(font);

         for(index = 0; index < unlockText.length; ++index) {
            g.drawString(unlockText[index], 10, (GameCanvas.screenHeight - unlockText.length * (font.getHeight() + 6) >> 1) + index * (font.getHeight() + 6), 0);
         }
      }

      // The minigame panel and its lander come after the terrain and status bar, so they cover
      // them.
      if (state == 16) {
         drawMenuScreen(g);
      }

      if (state == 16) {
         minigame.drawLander(g);
      }

      if (state == 11) {
         drawPauseMenu(g);
      }

      if (state == 15) {
         drawConfirmMenu(g);
      }

      // The pause and confirmation panels leave their clip set, so the clip is reset before the
      // soft key icons are drawn.
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // Bit 1 draws frame 3 in the bottom-left corner, lifted by bounceOffset. Bits 2 and 4 draw
      // frames 1 and 2 in the bottom-right corner, raised by softKeyOffset.
      if ((softKeys & 1) != 0) {
         softKeyIcons.draw(g, 2, GameCanvas.screenHeight - 3 - softKeyIcons.frameHeight(3) + (bounceOffset >> 8), 3, false);
      }

      if ((softKeys & 2) != 0) {
         softKeyIcons.draw(g, GameCanvas.screenWidth - 2 - softKeyIcons.frameWidth(1), GameCanvas.screenHeight - 3 - softKeyIcons.frameHeight(1) - (softKeyOffset >> 8), 1, false);
      }

      if ((softKeys & 4) != 0) {
         softKeyIcons.draw(g, GameCanvas.screenWidth - 2 - softKeyIcons.frameWidth(2), GameCanvas.screenHeight - 3 - softKeyIcons.frameHeight(2) - (softKeyOffset >> 8), 2, false);
      }

   }

   /**
    * Draws the speed gauge on the right, the fuel bar and label at the bottom, the score at top
    * left and the out-of-fuel text, and after a landing the enlarged gauge. The gauge part matches
    * drawHud, which draws it alone.
    */
   private static void drawStatusBar(Graphics g) {
      // The bar leaves a label-sized gap on each side: a 27 px label gives labelWidth 30, so on a
      // 240 px screen the bar is 180 px wide and starts at x 32.
      int labelWidth = font.stringWidth(fuelLabel) + 3;
      int barHeight = font.getHeight() >> 1;
      int barWidth = GameCanvas.screenWidth - (labelWidth << 1);
      int barX = (GameCanvas.screenWidth - barWidth >> 1) + 2;
      // Fuel from 0 to 32000 scales to the bar width: 16000 on a 180 px bar fills 90 px.
      int fuelWidth = HighscoreScreen.fuel * barWidth / 32000;
      // The gauge is one twentieth of the screen wide and half the screen tall, spans from a
      // quarter to three quarters of the height, and sits 2 px from the right edge.
      int gaugeWidth = GameCanvas.screenWidth / 20;
      int gaugeHeight = GameCanvas.screenHeight >> 1;
      int gaugeX = GameCanvas.screenWidth - (gaugeWidth + 2);
      int gaugeY = GameCanvas.screenHeight >> 2;
      int marker;
      if (state != 7 && state != 6 && state != 12 && state != 14) {
         // The marker sits at screen centre plus speed / 50 and is kept 2 px inside the gauge.
         // Example: on a 320 px screen the gauge spans 80 to 240, and speed 2500 puts the marker
         // at 210. Landing states use savedSpeed instead.
         marker = (GameCanvas.screenHeight >> 1) + HighscoreScreen.velocityY / 50;
      } else {
         marker = (GameCanvas.screenHeight >> 1) + HighscoreScreen.savedSpeed / 50;
      }

      if (marker > gaugeY + gaugeHeight - 2) {
         marker = gaugeY + gaugeHeight - 2;
      } else if (marker < gaugeY + 2) {
         marker = gaugeY + 2;
      }

      g.setFont(font);
      g.setColor(0);
      g.fillRect(gaugeX - 1, gaugeY - 1, gaugeWidth + 2, gaugeHeight + 2);
      g.setColor(3290974);
      g.fillRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
      g.setColor(3580928);
      // A 15 px band starting at the screen centre covers speeds 0 to 749 at 50 units per pixel,
      // just below the 750 that the bonus tally counts towards.
      g.fillRect(gaugeX, GameCanvas.screenHeight >> 1, gaugeWidth, 15);
      g.setColor(16777215);
      // Computed before fuelLabelOffset is stepped below, so the drawn label lags that step by a
      // frame.
      int labelY = GameCanvas.screenHeight - font.getHeight() + fuelLabelOffset;
      if ((softKeys & 1) != 0) {
         if (labelY < GameCanvas.screenHeight) {
            ++fuelLabelOffset;
         }
      } else if (fuelLabelOffset > 0) {
         --fuelLabelOffset;
      }

      g.setColor(16711680);
      // Below 6400, a fifth of full fuel, the bar's background flashes black for 2 of every 4
      // frames; at 0 fuel it stays red.
      if (HighscoreScreen.fuel > 0 && HighscoreScreen.fuel < 6400 && (frameCounter % 4 == 0 || frameCounter % 4 == 1)) {
         g.setColor(0);
      }

      // A red full-length bar is drawn first, then a white fill for the fuel left, so the red part
      // shows what has been used.
      g.fillRect(barX, GameCanvas.screenHeight - barHeight - 3, barWidth, barHeight);
      g.setColor(16777215);
      g.fillRect(barX, GameCanvas.screenHeight - barHeight - 3, fuelWidth, barHeight);
      g.drawString(fuelLabel, 2, labelY, 0);
      // At 0 fuel or below, the wrapped out-of-fuel text is drawn centred line by line, from the
      // screen middle downwards.
      if (HighscoreScreen.fuel <= 0) {
         for(int line = 0; line < outOfFuelText.length; ++line) {
            g.drawString(outOfFuelText[line], GameCanvas.screenWidth - font.stringWidth(outOfFuelText[line]) >> 1, (GameCanvas.screenHeight >> 1) + font.getHeight() * line, 0);
         }
      }

      // In minigameState 7 the marker blinks, shown only while frameCounter % 8 is 0 to 3; in
      // every other minigameState it is always drawn.
      if (HighscoreScreen.minigameState == 7 && frameCounter % 8 / 4 == 0 || HighscoreScreen.minigameState != 7) {
         g.setColor(16777215);
         g.fillRect(gaugeX, marker, gaugeWidth, 1);
      }

      g.drawString(scoreLabel + " " + HighscoreScreen.score, 15, 2, 0);
      if (gaugeAnimFrame > 0) {
         // grow the speed gauge towards the middle of the screen after landing
         int startWidth = gaugeWidth;
         int startX = gaugeX;
         int startY = GameCanvas.screenHeight >> 1;
         // The end box is six gauges wide and centred horizontally. Its top leaves room for its
         // final 90 px height plus 8 px above the fuel bar.
         int endWidth = startWidth * 6;
         int endX = (GameCanvas.screenWidth - endWidth) / 2;
         int endY = GameCanvas.screenHeight - 90 - barHeight - 3 - 8;
         int startMarker = marker;
         int speedOffset;
         // Landing speed maps at 6/50 px per unit and is kept within 2 to 88 of the 90 px box.
         // savedSpeed 500 gives 60.
         if ((speedOffset = HighscoreScreen.savedSpeed * 6 / 50) < 2) {
            speedOffset = 2;
         }

         if (speedOffset > 88) {
            speedOffset = 88;
         }

         int endMarker = speedOffset + endY;
         // progress runs from 0 to 256: frame 1 gives 17 and frame 15 gives 256. Each size and
         // position below is interpolated linearly with it.
         int progress = gaugeAnimFrame * 256 / 15;
         int boxX = startX + (endX - startX) * progress / 256;
         int boxY = startY + (endY - startY) * progress / 256;
         int boxWidth = startWidth + (endWidth - startWidth) * progress / 256;
         // Height grows from the 15 px band to 90 px, the box that the clamp above keeps
         // speedOffset inside.
         int boxHeight = 15 + 75 * progress / 256;
         // The marker slides from its gauge position to the landing-speed position inside the box.
         int markerY = startMarker + (endMarker - startMarker) * progress / 256;
         g.setColor(3580928);
         g.fillRect(boxX, boxY, boxWidth, boxHeight);
         g.setColor(0);
         g.drawRect(boxX, boxY, boxWidth, boxHeight);
         g.setColor(16777215);
         g.fillRect(boxX + 1, markerY, boxWidth - 2, 1);
      }

   }

   /**
    * Draws the pause panel at its current animated size: black fill, white 2 px edges, then text
    * clipped to the inside, so items appear as the panel opens. The clip is left set for paint to
    * reset.
    */
   private static void drawPauseMenu(Graphics g) {
      g.setFont(font);
      g.setColor(0);
      g.fillRect(0, (GameCanvas.screenHeight >> 1) - menuHalfHeight, GameCanvas.screenWidth, menuHalfHeight << 1);
      g.setColor(16777215);
      g.fillRect(0, (GameCanvas.screenHeight >> 1) - menuHalfHeight, GameCanvas.screenWidth, 2);
      g.fillRect(0, (GameCanvas.screenHeight >> 1) + menuHalfHeight - 1, GameCanvas.screenWidth, 2);
      // The clip starts 1 px above the panel and is 4 px shorter than the panel, keeping text off
      // the bottom edge line.
      g.setClip(0, (GameCanvas.screenHeight >> 1) - menuHalfHeight - 1, GameCanvas.screenWidth, menuHalfHeight - 2 << 1);
      g.drawString(pauseItems[0], GameCanvas.screenWidth - font.stringWidth(pauseItems[0]) >> 1, (GameCanvas.screenHeight >> 1) - menuHalfHeight + 1, 0);
      g.fillRect(0, (GameCanvas.screenHeight >> 1) - menuHalfHeight + font.getHeight() + 3, GameCanvas.screenWidth, 1);
      // Items start one font line plus 4 px below the panel top, just under the separator at line
      // height + 3, and then step one font line each.
      int offsetY = font.getHeight() + 4;
      if (menuSelection == 0) {
         g.setColor(16053810);
         g.drawString(pauseItems[1], GameCanvas.screenWidth - font.stringWidth(pauseItems[1]) >> 1, (GameCanvas.screenHeight >> 1) - menuHalfHeight + 1 + offsetY, 0);
      } else {
         g.setColor(16777215);
         g.drawString(pauseItems[1], GameCanvas.screenWidth - font.stringWidth(pauseItems[1]) >> 1, (GameCanvas.screenHeight >> 1) - menuHalfHeight + 1 + offsetY, 0);
      }

      offsetY += font.getHeight();
      int centerY = GameCanvas.screenHeight >> 1;
      if (menuSelection == 1) {
         g.setColor(16053810);
         // Only the sound label matching the current setting is drawn, so toggling swaps the text
         // in the same slot.
         if (JupiterLander.soundsEnabled) {
            g.drawString(pauseItems[2], GameCanvas.screenWidth - font.stringWidth(pauseItems[2]) >> 1, centerY - menuHalfHeight + 1 + offsetY, 0);
         } else {
            g.drawString(pauseItems[3], GameCanvas.screenWidth - font.stringWidth(pauseItems[3]) >> 1, centerY - menuHalfHeight + 1 + offsetY, 0);
         }
      } else {
         g.setColor(16777215);
         if (JupiterLander.soundsEnabled) {
            g.drawString(pauseItems[2], GameCanvas.screenWidth - font.stringWidth(pauseItems[2]) >> 1, centerY - menuHalfHeight + 1 + offsetY, 0);
         } else {
            g.drawString(pauseItems[3], GameCanvas.screenWidth - font.stringWidth(pauseItems[3]) >> 1, centerY - menuHalfHeight + 1 + offsetY, 0);
         }
      }

      offsetY += font.getHeight();
      if (menuSelection == 2) {
         g.setColor(16053810);
         g.drawString(pauseItems[4], GameCanvas.screenWidth - font.stringWidth(pauseItems[4]) >> 1, centerY - menuHalfHeight + 1 + offsetY, 0);
      } else {
         g.setColor(16777215);
         g.drawString(pauseItems[4], GameCanvas.screenWidth - font.stringWidth(pauseItems[4]) >> 1, centerY - menuHalfHeight + 1 + offsetY, 0);
      }

      // The colour is left white for the drawing that follows.
      g.setColor(16777215);
   }

   /**
    * Uses the same panel frame and clip as the pause menu: the wrapped question lines are spaced
    * one font line plus 1 px apart, with No and Yes below them.
    */
   private static void drawConfirmMenu(Graphics g) {
      g.setFont(font);
      g.setColor(0);
      g.fillRect(0, (GameCanvas.screenHeight >> 1) - menuHalfHeight, GameCanvas.screenWidth, menuHalfHeight << 1);
      g.setColor(16777215);
      g.fillRect(0, (GameCanvas.screenHeight >> 1) - menuHalfHeight, GameCanvas.screenWidth, 2);
      g.fillRect(0, (GameCanvas.screenHeight >> 1) + menuHalfHeight - 1, GameCanvas.screenWidth, 2);
      g.setClip(0, (GameCanvas.screenHeight >> 1) - menuHalfHeight - 1, GameCanvas.screenWidth, menuHalfHeight - 2 << 1);

      for(int line = 0; line < confirmText.length; ++line) {
         g.drawString(confirmText[line], GameCanvas.screenWidth - font.stringWidth(confirmText[line]) >> 1, (GameCanvas.screenHeight >> 1) - menuHalfHeight + 1 + line * (font.getHeight() + 1), 0);
      }

      // The items begin 4 px below the question, whose height is counted as one font line per
      // line.
      int itemsY = confirmText.length * font.getHeight() + 4;

      for(int item = 0; item < confirmItems.length; ++item) {
         if (menuSelection == item) {
            g.setColor(16053810);
         } else {
            g.setColor(16777215);
         }

         g.drawString(confirmItems[item], GameCanvas.screenWidth - font.stringWidth(confirmItems[item]) >> 1, (GameCanvas.screenHeight >> 1) - menuHalfHeight + 1 + itemsY + font.getHeight() * item, 0);
      }

      g.setColor(16777215);
   }

   /**
    * Fills the sky, then draws the horizon and ground strips with horizontal parallax and the
    * decorations, scaled for the current zoom. It needs buildBackgrounds to have run, and paint
    * calls it only for graphics set 1.
    */
   private static void drawBackground(Graphics g) {
      g.setColor(skyColor);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      switch (zoom) {
         case 1: {
            // cameraX >> 9 is half the camera's pixel position, so the strips scroll at half
            // speed, wrapped by the tile width: a camera at 1000 px gives 500 % 48 = 20 with a 48
            // px horizon tile.
            int horizonScroll = (cameraX >> 9) % LevelLoader.horizonWidthSmall;
            // The horizon top is the fixed-point difference between halfHeight / 2 and cameraY,
            // halved and converted to pixels, so it also moves vertically at half speed.
            g.drawImage(horizonSmall, -horizonScroll, (LevelLoader.halfHeight >> 1) - cameraY >> 1 >> 8, 0);
            int groundScroll = (cameraX >> 9) % 16;
            // Enough ground strips to fill from the bottom of the horizon to the bottom of the
            // screen, plus one. With a 320 px screen and ground starting at 240 that is 80 / 16 +
            // 1 = 6; if the horizon is below the screen the count is not positive and no rows are
            // drawn.
            int rows = (GameCanvas.screenHeight - (((LevelLoader.halfHeight >> 1) - cameraY >> 1 >> 8) + horizonSmall.getHeight())) / groundSmall.getHeight() + 1;
            int groundY = ((LevelLoader.halfHeight >> 1) - cameraY >> 1 >> 8) + horizonSmall.getHeight();

            for(int row = 0; row < rows; ++row) {
               g.drawImage(groundSmall, -groundScroll, groundY + groundSmall.getHeight() * row, 0);
            }

            for(int index = 0; index < LevelLoader.decorations.length; ++index) {
               // Decoration type minus 30 selects the background sprite, so types 30 to 39 are
               // drawable.
               if (overlapsView(1, 1, LevelLoader.decorations[index][0] - 30, LevelLoader.decorations[index][1], LevelLoader.decorations[index][2])) {
                  backgroundSmall[LevelLoader.decorations[index][0] - 30].draw(g, (LevelLoader.decorations[index][1] >> 9) - (cameraX >> 8), (LevelLoader.decorations[index][2] >> 9) - (cameraY >> 8), 1, false);
               }
            }

            return;
         }
         case 2: {
            // At zoom 2 the horizontal scroll is still half speed, but the horizon's y follows the
            // camera one to one.
            int horizonScroll = (cameraX >> 9) % LevelLoader.horizonWidthLarge;
            g.drawImage(horizonLarge, -horizonScroll, LevelLoader.halfHeight - cameraY >> 8, 0);
            int groundScroll = (cameraX >> 9) % 32;
            int rows = (GameCanvas.screenHeight - ((LevelLoader.halfHeight - cameraY >> 8) + horizonLarge.getHeight())) / groundLarge.getHeight() + 1;
            int groundY = (LevelLoader.halfHeight - cameraY >> 8) + horizonLarge.getHeight();

            for(int row = 0; row < rows; ++row) {
               g.drawImage(groundLarge, -groundScroll, groundY + groundLarge.getHeight() * row, 0);
            }

            for(int index = 0; index < LevelLoader.decorations.length; ++index) {
               if (overlapsView(2, 1, LevelLoader.decorations[index][0] - 30, LevelLoader.decorations[index][1], LevelLoader.decorations[index][2])) {
                  backgroundLarge[LevelLoader.decorations[index][0] - 30].draw(g, (LevelLoader.decorations[index][1] >> 8) - (cameraX >> 8), (LevelLoader.decorations[index][2] >> 8) - (cameraY >> 8), 1, false);
               }
            }
         }
      }

   }

   /**
    * Draws every entity whose type is a valid cliff index and whose box meets the view; types 25
    * and above are skipped.
    */
   private static void drawCliffs(Graphics g) {
      int index;
      switch (zoom) {
         case 1:
            for(index = 0; index < LevelLoader.entities.length; ++index) {
               if (LevelLoader.entities[index][0] < cliffsSmall.length && overlapsView(1, 2, LevelLoader.entities[index][0], LevelLoader.entities[index][1], LevelLoader.entities[index][2])) {
                  // World positions are halved by >> 9 at zoom 1 and only converted by >> 8 at
                  // zoom 2, while the camera is already in the zoom's scale.
                  cliffsSmall[LevelLoader.entities[index][0]].draw(g, (LevelLoader.entities[index][1] >> 9) - (cameraX >> 8), (LevelLoader.entities[index][2] >> 9) - (cameraY >> 8), 1, false);
               }
            }

            return;
         case 2:
            for(index = 0; index < LevelLoader.entities.length; ++index) {
               if (LevelLoader.entities[index][0] < cliffsLarge.length && overlapsView(2, 2, LevelLoader.entities[index][0], LevelLoader.entities[index][1], LevelLoader.entities[index][2])) {
                  cliffsLarge[LevelLoader.entities[index][0]].draw(g, (LevelLoader.entities[index][1] >> 8) - (cameraX >> 8), (LevelLoader.entities[index][2] >> 8) - (cameraY >> 8), 1, false);
               }
            }
         default:
      }
   }

   /**
    * Draws walls, whose type minus 40 indexes the plate arrays, so types 40 to 51.
    */
   private static void drawPlates(Graphics g) {
      int index;
      switch (graphicsSet) {
         case 1:
            switch (zoom) {
               case 1:
                  for(index = 0; index < LevelLoader.walls.length; ++index) {
                     // A wall whose plate slot is empty is skipped before the view test.
                     if (platesSmall[LevelLoader.walls[index][0] - 40] != null && overlapsView(1, 3, LevelLoader.walls[index][0] - 40, LevelLoader.walls[index][1], LevelLoader.walls[index][2])) {
                        platesSmall[LevelLoader.walls[index][0] - 40].draw(g, (LevelLoader.walls[index][1] >> 9) - (cameraX >> 8), (LevelLoader.walls[index][2] >> 9) - (cameraY >> 8), 1, false);
                     }
                  }
                  break;
               case 2:
                  for(index = 0; index < LevelLoader.walls.length; ++index) {
                     if (platesSmall[LevelLoader.walls[index][0] - 40] != null && overlapsView(2, 3, LevelLoader.walls[index][0] - 40, LevelLoader.walls[index][1], LevelLoader.walls[index][2])) {
                        platesLarge[LevelLoader.walls[index][0] - 40].draw(g, (LevelLoader.walls[index][1] >> 8) - (cameraX >> 8), (LevelLoader.walls[index][2] >> 8) - (cameraY >> 8), 1, false);
                     }
                  }
            }
            break;
         case 2:
            // simplified graphics: walls use one cliff tile, only plate 51 keeps its own sprite
            switch (zoom) {
               case 1:
                  for(index = 0; index < LevelLoader.walls.length; ++index) {
                     // Every wall is tested against the size of cliff 24, and type 51 is drawn
                     // without any view test.
                     if (overlapsView(1, 2, 24, LevelLoader.walls[index][1], LevelLoader.walls[index][2]) || LevelLoader.walls[index][0] - 40 == 11) {
                        if (LevelLoader.walls[index][0] == 51) {
                           platesSmall[11].draw(g, (LevelLoader.walls[index][1] >> 9) - (cameraX >> 8), (LevelLoader.walls[index][2] >> 9) - (cameraY >> 8), 1, false);
                        } else {
                           cliffsSmall[24].draw(g, (LevelLoader.walls[index][1] >> 9) - (cameraX >> 8), (LevelLoader.walls[index][2] >> 9) - (cameraY >> 8), 1, false);
                        }
                     }
                  }
                  break;
               case 2:
                  for(index = 0; index < LevelLoader.walls.length; ++index) {
                     if (overlapsView(2, 2, 24, LevelLoader.walls[index][1], LevelLoader.walls[index][2]) || LevelLoader.walls[index][0] - 40 == 11) {
                        if (LevelLoader.walls[index][0] == 51) {
                           platesLarge[11].draw(g, (LevelLoader.walls[index][1] >> 8) - (cameraX >> 8), (LevelLoader.walls[index][2] >> 8) - (cameraY >> 8), 1, false);
                        } else {
                           cliffsLarge[24].draw(g, (LevelLoader.walls[index][1] >> 8) - (cameraX >> 8), (LevelLoader.walls[index][2] >> 8) - (cameraY >> 8), 1, false);
                        }
                     }
                  }
            }
         default:
      }
   }

   /**
    * Draws the obstacles, the table the fly-by takes pad positions from; type minus 60 indexes the
    * platform arrays, so types 60 to 65.
    */
   private static void drawPlatforms(Graphics g) {
      int index;
      switch (zoom) {
         case 1:
            for(index = 0; index < LevelLoader.obstacles.length; ++index) {
               if (overlapsView(1, 4, LevelLoader.obstacles[index][0] - 60, LevelLoader.obstacles[index][1], LevelLoader.obstacles[index][2])) {
                  platformsSmall[LevelLoader.obstacles[index][0] - 60].draw(g, (LevelLoader.obstacles[index][1] >> 9) - (cameraX >> 8), (LevelLoader.obstacles[index][2] >> 9) - (cameraY >> 8), 1, false);
               }
            }

            return;
         case 2:
            for(index = 0; index < LevelLoader.obstacles.length; ++index) {
               if (overlapsView(2, 4, LevelLoader.obstacles[index][0] - 60, LevelLoader.obstacles[index][1], LevelLoader.obstacles[index][2])) {
                  platformsLarge[LevelLoader.obstacles[index][0] - 60].draw(g, (LevelLoader.obstacles[index][1] >> 8) - (cameraX >> 8), (LevelLoader.obstacles[index][2] >> 8) - (cameraY >> 8), 1, false);
               }
            }
         default:
      }
   }

   // layer: 1 background, 2 cliffs, 3 plates, 4 platforms
   private static boolean overlapsView(int zoomLevel, int layer, int spriteIndex, int x, int y) {
      // Axis-aligned overlap test between the sprite's box at full-scale world position x, y and
      // the camera view. Boxes whose edges only touch do not count, because every comparison is
      // strict.
      boolean visible = false;
      int viewX;
      int viewY;
      switch (zoomLevel) {
         case 1:
            // At zoom 1 the half-scale camera and view size are doubled, and sprite pixels are
            // shifted by 9 to reach full-scale fixed point: a 10 px small sprite spans 5120.
            viewX = cameraX << 1;
            viewY = cameraY << 1;
            switch (layer) {
               case 1:
                  if (viewX < x + (backgroundSmall[spriteIndex].width() << 9) && x < viewX + (GameCanvas.viewWidth << 1) && viewY < y + (backgroundSmall[spriteIndex].height() << 9) && y < viewY + (GameCanvas.viewHeight << 1)) {
                     visible = true;
                  }
                  break;
               case 2:
                  if (viewX < x + (cliffsSmall[spriteIndex].width() << 9) && x < viewX + (GameCanvas.viewWidth << 1) && viewY < y + (cliffsSmall[spriteIndex].height() << 9) && y < viewY + (GameCanvas.viewHeight << 1)) {
                     visible = true;
                  }
                  break;
               case 3:
                  if (viewX < x + (platesSmall[spriteIndex].width() << 9) && x < viewX + (GameCanvas.viewWidth << 1) && viewY < y + (platesSmall[spriteIndex].height() << 9) && y < viewY + (GameCanvas.viewHeight << 1)) {
                     visible = true;
                  }
                  break;
               case 4:
                  if (viewX < x + (platformsSmall[spriteIndex].width() << 9) && x < viewX + (GameCanvas.viewWidth << 1) && viewY < y + (platformsSmall[spriteIndex].height() << 9) && y < viewY + (GameCanvas.viewHeight << 1)) {
                     visible = true;
                  }
            }
            break;
         case 2:
            // At zoom 2 the camera, view and positions share one scale, so sprite sizes need only
            // << 8.
            viewX = cameraX;
            viewY = cameraY;
            switch (layer) {
               case 1:
                  if (viewX < x + (backgroundLarge[spriteIndex].width() << 8) && x < viewX + GameCanvas.viewWidth && viewY < y + (backgroundLarge[spriteIndex].height() << 8) && y < viewY + GameCanvas.viewHeight) {
                     visible = true;
                  }
                  break;
               case 2:
                  if (viewX < x + (cliffsLarge[spriteIndex].width() << 8) && x < viewX + GameCanvas.viewWidth && viewY < y + (cliffsLarge[spriteIndex].height() << 8) && y < viewY + GameCanvas.viewHeight) {
                     visible = true;
                  }
                  break;
               case 3:
                  if (viewX < x + (platesLarge[spriteIndex].width() << 8) && x < viewX + GameCanvas.viewWidth && viewY < y + (platesLarge[spriteIndex].height() << 8) && y < viewY + GameCanvas.viewHeight) {
                     visible = true;
                  }
                  break;
               case 4:
                  if (viewX < x + (platformsLarge[spriteIndex].width() << 8) && x < viewX + GameCanvas.viewWidth && viewY < y + (platformsLarge[spriteIndex].height() << 8) && y < viewY + GameCanvas.viewHeight) {
                     visible = true;
                  }
            }
      }

      return visible;
   }

   public static void repaintGame() {
      JupiterLander.game.repaintNow();
   }

   /**
    * The clip grows with scrollOffset, so the black fill appears as an opening panel. Lines
    * after the first drop an extra half line below the title. The minigame is drawn only once the
    * panel is fully open.
    */
   public static void drawMenuScreen(Graphics g) {
      g.setFont(font);
      // The clip is a band 2 × scrollOffset tall around the screen centre, inside the side
      // margins, so the panel opens outwards from the middle.
      g.setClip(margin, GameCanvas.screenHeight / 2 - HighscoreScreen.scrollOffset, GameCanvas.screenWidth - margin * 2, HighscoreScreen.scrollOffset * 2);
      g.setColor(0);
      // The whole panel is filled, but only the clipped band shows.
      g.fillRect(margin, margin, GameCanvas.screenWidth - margin * 2, GameCanvas.screenHeight - margin * 2);
      g.setColor(16777215);
      g.fillRect(margin, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth - margin * 2, 2);

      for(int line = 0; line < minigameText.length; ++line) {
         // The title sits at the top; every later line is shifted half a line lower to leave a gap
         // under it.
         g.drawString(minigameText[line], GameCanvas.screenWidth - font.stringWidth(minigameText[line]) >> 1, margin + 2 + (line > 0 ? font.getHeight() >> 1 : 0) + line * font.getHeight(), 0);
      }

      // The minigame lander appears only once scrollOffset equals maxScroll.
      if (HighscoreScreen.scrollOffset == HighscoreScreen.maxScroll) {
         minigame.drawLander(g);
      }

      // minigameState 5 shows a red dot and 4 a green one, each 2 px square, at the position
      // shifted down by 9 bits.
      if (HighscoreScreen.minigameState == 5) {
         g.setColor(16711680);
         g.fillRect(HighscoreScreen.redDotPos[0] >> 9, HighscoreScreen.redDotPos[1] >> 9, 2, 2);
      }

      if (HighscoreScreen.minigameState == 4) {
         g.setColor(65280);
         g.fillRect(HighscoreScreen.greenDotPos[0] >> 9, HighscoreScreen.greenDotPos[1] >> 9, 2, 2);
      }

      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   /**
    * Draws only the speed gauge part of drawStatusBar, clipped to the opening minigame panel band.
    * It chooses velocityY or savedSpeed and blinks in minigameState 7 in the same way, and it
    * leaves the clip set.
    */
   public static final void drawHud(Graphics g) {
      g.setClip(margin, GameCanvas.screenHeight / 2 - HighscoreScreen.scrollOffset, GameCanvas.screenWidth - margin, HighscoreScreen.scrollOffset * 2);
      int gaugeWidth = GameCanvas.screenWidth / 20;
      int gaugeHeight = GameCanvas.screenHeight >> 1;
      int gaugeX = GameCanvas.screenWidth - (gaugeWidth + 2);
      int gaugeY = GameCanvas.screenHeight >> 2;
      int marker;
      if (state != 7 && state != 6 && state != 12 && state != 14) {
         marker = (GameCanvas.screenHeight >> 1) + HighscoreScreen.velocityY / 50;
      } else {
         marker = (GameCanvas.screenHeight >> 1) + HighscoreScreen.savedSpeed / 50;
      }

      if (marker > gaugeY + gaugeHeight - 2) {
         marker = gaugeY + gaugeHeight - 2;
      } else if (marker < gaugeY + 2) {
         marker = gaugeY + 2;
      }

      g.setFont(font);
      g.setColor(0);
      g.fillRect(gaugeX - 1, gaugeY - 1, gaugeWidth + 2, gaugeHeight + 2);
      g.setColor(3290974);
      g.fillRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
      g.setColor(3580928);
      g.fillRect(gaugeX, GameCanvas.screenHeight >> 1, gaugeWidth, 15);
      if (HighscoreScreen.minigameState == 7 && frameCounter % 8 / 4 == 0 || HighscoreScreen.minigameState != 7) {
         g.setColor(16777215);
         g.fillRect(gaugeX, marker, gaugeWidth, 1);
      }

   }

   /**
    * Nulls every sprite array slot and the pre-rendered strips, asks HighscoreScreen to release
    * its own sprites, then requests garbage collection. Since cliffsSmall[0] becomes null, the
    * next loadSprites call reads the packs again for whichever mode it is given.
    */
   public static void releaseSprites() {
      for(int index = 0; index < cliffsSmall.length; ++index) {
         cliffsSmall[index] = null;
         cliffsLarge[index] = null;
      }

      for(int index = 0; index < platesSmall.length; ++index) {
         platesSmall[index] = null;
         platesLarge[index] = null;
      }

      for(int index = 0; index < backgroundSmall.length; ++index) {
         backgroundSmall[index] = null;
         backgroundLarge[index] = null;
      }

      for(int index = 0; index < platformsSmall.length; ++index) {
         platformsSmall[index] = null;
         platformsLarge[index] = null;
      }

      groundSmall = null;
      groundLarge = null;
      horizonSmall = null;
      horizonLarge = null;
      HighscoreScreen.releaseSprites();
      System.gc();
   }

   /**
    * Copies level, fuel, score, graphics choice and the three landing counters into the settings
    * array and saves it. State 8 calls it after increasing level.
    */
   private static void saveProgress() {
      HighScoreStore.settings[HighScoreStore.levelIndex] = level;
      HighScoreStore.settings[HighScoreStore.fuelIndex] = HighscoreScreen.fuel;
      HighScoreStore.settings[HighScoreStore.scoreIndex] = HighscoreScreen.score;
      HighScoreStore.settings[HighScoreStore.gfxIndex] = JupiterLander.GAME_GFX;
      HighScoreStore.settings[HighScoreStore.x2Index] = HighscoreScreen.landingsX2;
      HighScoreStore.settings[HighScoreStore.x5Index] = HighscoreScreen.landingsX5;
      HighScoreStore.settings[HighScoreStore.x10Index] = HighscoreScreen.landingsX10;
      HighScoreStore.save(false);
   }

   /**
    * Marks the same seven slots with -1 and saves. It runs when the run ends, either by finishing
    * level 10 or by game over.
    */
   private static void clearProgress() {
      HighScoreStore.settings[HighScoreStore.levelIndex] = -1;
      HighScoreStore.settings[HighScoreStore.fuelIndex] = -1;
      HighScoreStore.settings[HighScoreStore.scoreIndex] = -1;
      HighScoreStore.settings[HighScoreStore.gfxIndex] = -1;
      HighScoreStore.settings[HighScoreStore.x2Index] = -1;
      HighScoreStore.settings[HighScoreStore.x5Index] = -1;
      HighScoreStore.settings[HighScoreStore.x10Index] = -1;
      HighScoreStore.save(false);
   }

   /**
    * Fills pauseItems with the same strings that the pause key path in update sets.
    */
   public static void loadPauseLabels() {
      pauseItems[0] = Strings.get("Cap_Paused");
      pauseItems[1] = Strings.get("MenuPaused_Resume");
      pauseItems[2] = Strings.get("Sounds") + ": " + Strings.get("On");
      pauseItems[3] = Strings.get("Sounds") + ": " + Strings.get("Off");
      pauseItems[4] = Strings.get("MenuPaused_Exit");
   }
}
