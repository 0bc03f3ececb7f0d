/*
 * Controls the player's lander. It loads the normal and C64 lander, flame and explosion sprites,
 * builds pixel masks from the terrain and pad tiles, and each frame reads held keys, integrates
 * fixed-point physics, detects landings and crashes, runs a spark particle pool and draws the
 * result. Nearly all state is static and shared with MinigameScreen, which supplies the camera,
 * zoom and tile sprites and receives state codes 5, 6 and 7 when the lander crashes, lands badly
 * or lands. Positions and velocities are full-resolution pixels times 256, and SMALL mode halves
 * them before subtracting the camera. initLevel must run first, then updateFlight or
 * updateMinigame each frame, followed by render or drawLander; updateMinigame also steps a timed
 * tutorial through minigameState and stateTimer.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighscoreScreen {

    // Game phase
    public static int phase = 0;
    public static int resolutionMode = 0; // 1=LARGE (hires), 2=SMALL (lores)
    /**
     * 1 selects the normal sprites with sparks and 2 the C64 sprites without them; render has no
     * case for any other value, so nothing is drawn then.
     */
    public static int graphicsSet = 0;
    /**
     * Vertical velocity at the moment of a good two-contact landing, kept after velocity is
     * zeroed; resetState clears it.
     */
    public static int savedSpeed = 0;
    /**
     * Rewritten in every flying frame of updateFlight to match the nearest of the three pads.
     */
    public static int multiplier = 2;
    private static Random random = new Random(); // instance of Random-class used to generate various pseudorandom numbers
    /**
     * Copied from the static mode before each flying frame's pad check, so that a zoom change
     * triggers one repaint and not one per frame.
     */
    private int previousMode = resolutionMode;
    
    // Physics
    public static int velocityX, velocityY;
    /**
     * Top-left corner of the lander in full-resolution pixels times 256, so 51200 is pixel 200.
     */
    public static int posX, posY;
    /**
     * Main thrust burns 128 per frame and each side thruster 64, so a full tank gives 250 frames
     * of main thrust alone.
     */
    public static int fuel = 32000;
    public static int score;
    public static int landingsX2, landingsX5, landingsX10;
    /**
     * Pixel offsets from the lander's top-left corner on the full-resolution sprite, which
     * hitsHull tests one by one against terrain: four along the top, four on the sides and five
     * along the bottom.
     */
    private static final int[][] hullPointsLarge = {
        {4,1}, {21,3}, {36,1}, {41,5},
        {3,16}, {3,25}, {40,16}, {40,25},
        {1,42}, {13,42}, {22,38}, {30,42}, {42,42}
    };
    /**
     * Roughly halved versions of hullPointsLarge, also 13 entries; hitsHull bounds its loops by
     * this length.
     */
    private static final int[][] hullPointsSmall = {
        {2,0}, {10,1}, {17,0}, {20,2},
        {1,8}, {1,12}, {20,8}, {20,12},
        {0,21}, {6,21}, {11,19}, {15,21}, {21,21}
    };
    /**
     * Both tips lie on row 42, level with the lowest hull points, so updateFlight runs the leg
     * test first and checks the hull only when no leg touches a pad.
     */
    private static final int[][] legPoints = {{1,42}, {41,42}}; // Left and right foot tips for the leg collision checks
    // Thrust state
    public boolean mainThrust = false;
    /**
     * rightThrust pushes the lander right, and the draw code shows the flame on its left side.
     */
    public boolean rightThrust = false;
    public boolean leftThrust = false;
    /**
     * Rows in LevelLoader.obstacles of the pads with ids 63, 64 and 65, in that order, filled by
     * findLandingPads.
     */
    public int[] landingPadIndices = new int[3];
    
    //Animation
    /** Explosion animation frame counter (1-based). */
    public static int animFrame = 1;

    /** When true, the explosion animation has finished. */
    public static boolean animDone = false;

    /** When true, hull collisions with the terrain are ignored. */
    public static boolean ignoreHullHits = false;

    /** When true the lander has crashed and an explosion is playing. */
    public static boolean exploding = false;

    /** Pre-cached fixed-point dimensions of the full-resolution lander sprite. */
    public static int landerWidthFixed, landerHeightFixed;

    /** Full-resolution lander sprite used in {@code resolutionMode==1} (LARGE). */
    public static Sprite landerLarge;
    /** Full-resolution explosion animation sprite for the lander in LARGE mode. */
    public static Sprite explosionLarge;
    /** Half-resolution lander sprite used in {@code resolutionMode==2} (SMALL). */
    public static Sprite landerSmall;
    /** Half-resolution explosion animation sprite for the lander in SMALL mode. */
    public static Sprite explosionSmall;

    /** Full-resolution thruster flame sprites for LARGE mode (resolutionMode==1). */
    public static Sprite flameMainLarge, flameLeftLarge, flameRightLarge;
    /** Half-resolution thruster flame sprites for SMALL mode (resolutionMode==2). */
    public static Sprite flameMainSmall, flameLeftSmall, flameRightSmall;

    /** Full-resolution C64 lander sprite. */
    public static Sprite landerC64Large;
    /** Full-resolution C64 lander explosion. */
    public static Sprite explosionC64Large;
    /** Half-resolution C64 lander sprite. */
    public static Sprite landerC64Small;
    /** Half-resolution C64 lander explosion. */
    public static Sprite explosionC64Small;
 

    /** Full-resolution C64 thruster flame sprites for LARGE mode (resolutionMode==1). */
    public static Sprite flameMainC64Large, flameLeftC64Large, flameRightC64Large;
    /** Half-resolution C64 thruster flame sprites for SMALL mode (resolutionMode==2). */
    public static Sprite flameMainC64Small, flameLeftC64Small, flameRightC64Small;
    
    
    /**
     * One mask per terrain tile, with 25 slots; true marks a non-white pixel, stored row by row at
     * y * size + x.
     */
    private static boolean[][] cliffMaskSmall = new boolean[25][16*16];
    private static boolean[][] cliffMaskLarge  = new boolean[25][32*32];

    /**
     * Masks of the three pad sprites; isPadPixel picks the slot as the pad id minus 60.
     */
    private static boolean[][] padMaskSmall  = new boolean[3][16*16];
    private static boolean[][] padMaskLarge  = new boolean[3][32*32];

    /**
     * 27 colors indexed by particle age / 2, so a spark moves one entry every two updates and the
     * oldest drawable age, 50, uses entry 25.
     */
    private static final int[] sparkColors = {
        0xFFFFFF, // white (brightest)
        0xFFF75E,
        0xFFEFCB,
        0xFFE7B1,
        0xFFD77A,
        0xFFC736,
        0xFFB6F2,
        0xFFA6AE,
        0xFF966A,
        0xFF8624,
        0xFF75DE,
        0xFF6598,
        0xFF5B24,
        0xE14EBD,
        0xC34256,
        0xA535EF,
        0x872988,
        0x691D1D,
        0x555555,
        0x444444,
        0x333333,
        0x222222,
        0x111111,
        0x010101,
        0x010100,
        0x010001,
        0x000000  // black
    };

    /**
     * 152 slots reused as a ring; an x of -1 marks a free slot, and all five columns are set to -1
     * together when a spark expires.
     */
    private static int[][] particles = new int[19*8][5]; //0:x, 1:y, 2:x-velocity, 3:y-velocity, 4:number of updates since spawn
    /**
     * Next slot for emitThrusterParticles, taken modulo particles.length so the oldest sparks are
     * overwritten; spawnExplosion sets it back to 0.
     */
    private static int particleCursor = 0;
    
    /** Current minigame lesson state; starts at 8 (scroll in). */
    public static int minigameState = 8;
    /** Frame counter inside the current minigame state. */
    public static int stateTimer = 0;
    
    /** Position (x, y) of the green dot in the minigame. */
    public static int[] greenDotPos = new int[2];

    /** Position (x, y) of the red dot in the minigame. */
    public static int[] redDotPos = new int[2];
    
    /**
     * Half of the screen height left after the top and bottom margins; a height of 320 and a
     * margin of 10 give 150, reached after 19 scroll steps of 8 with the last one clamped.
     */
    public static final int maxScroll = (GameCanvas.screenHeight - MinigameScreen.margin * 2) >> 1;
    /** Current vertical scroll offset of the minigame overlay in pixels. */
    public static int scrollOffset = 0;

    /**
     * Places the lesson dots in the lander's full-resolution fixed-point units; halved and shifted
     * the way drawLander does it, a 240x320 screen puts green at (60, 200) and red at (160, 200).
     */
    public HighscoreScreen() {
        // green dot position (x,y)
        greenDotPos[0] = GameCanvas.screenWidth << 7;
        // screenHeight << 8 plus screenHeight << 6 is screenHeight * 320, which is five eighths of
        // the screen height once halved and shifted.
        greenDotPos[1] = (GameCanvas.screenHeight << 8) + (GameCanvas.screenHeight << 6);
           
        // red dot position (x,y)
        redDotPos[0] = (GameCanvas.screenWidth << 8) + (GameCanvas.screenHeight << 6);
        redDotPos[1] = (GameCanvas.screenHeight << 8) + (GameCanvas.screenHeight << 6);
    }

    public static void setGraphicsSet(int value) {
        graphicsSet = value;
    }
    
    // Initialization
    public final void initLevel() {
        // Sprites and masks load only when landerLarge is null, that is on the first call or after
        // releaseSprites; later calls only reset the level state.
        if (landerLarge == null) {
            try {
                // Load LARGE sprites
                GameCanvas.pakLoader.open("/lander_L.pak", true);
                // In every lander pak, entry 0 is the body, 1 the left flame, 2 the right flame
                // and 3 the main flame; the shared loader is closed before the next pak is opened.
                landerLarge = new Sprite(GameCanvas.pakLoader.load(0));
                flameMainLarge = new Sprite(GameCanvas.pakLoader.load(3));
                flameLeftLarge = new Sprite(GameCanvas.pakLoader.load(1));
                flameRightLarge = new Sprite(GameCanvas.pakLoader.load(2));
                GameCanvas.pakLoader.close();

                GameCanvas.pakLoader.open("/explosion_L.pak", true);
                explosionLarge = new Sprite(GameCanvas.pakLoader.load(0));
                GameCanvas.pakLoader.close();

                // Load SMALL sprites
                GameCanvas.pakLoader.open("/lander_S.pak", true);
                landerSmall = new Sprite(GameCanvas.pakLoader.load(0));
                flameMainSmall = new Sprite(GameCanvas.pakLoader.load(3));
                flameLeftSmall = new Sprite(GameCanvas.pakLoader.load(1));
                flameRightSmall = new Sprite(GameCanvas.pakLoader.load(2));
                GameCanvas.pakLoader.close();

                GameCanvas.pakLoader.open("/explosion_S.pak", true);
                explosionSmall = new Sprite(GameCanvas.pakLoader.load(0));
                GameCanvas.pakLoader.close();
                
                // --- C64 version ---
                
                GameCanvas.pakLoader.open("/lander_C64_L.pak", true);
                landerC64Large = new Sprite(GameCanvas.pakLoader.load(0));
                flameMainC64Large = new Sprite(GameCanvas.pakLoader.load(3));
                flameLeftC64Large = new Sprite(GameCanvas.pakLoader.load(1));
                flameRightC64Large = new Sprite(GameCanvas.pakLoader.load(2));
                GameCanvas.pakLoader.close();

                GameCanvas.pakLoader.open("/explosion_C64_L.pak", true);
                explosionC64Large = new Sprite(GameCanvas.pakLoader.load(0));
                GameCanvas.pakLoader.close();

                GameCanvas.pakLoader.open("/lander_C64_S.pak", true);
                landerC64Small = new Sprite(GameCanvas.pakLoader.load(0));
                flameMainC64Small = new Sprite(GameCanvas.pakLoader.load(3));
                flameLeftC64Small = new Sprite(GameCanvas.pakLoader.load(1));
                flameRightC64Small = new Sprite(GameCanvas.pakLoader.load(2));
                GameCanvas.pakLoader.close();

                GameCanvas.pakLoader.open("/explosion_C64_S.pak", true);
                explosionC64Small = new Sprite(GameCanvas.pakLoader.load(0));
                GameCanvas.pakLoader.close();
                
                // The masks are read from MinigameScreen's cliff and platform sprites, so those
                // must already be loaded before the first initLevel.
                loadCliffMasks();
                loadPadMasks();
            } catch (Exception e) {
                // An exception stops loading at that point and leaves the later sprites null;
                // landerLarge must be set, because the size cache below reads it.
                e.printStackTrace();
            }
        }
        
        // Marks every spark slot free so that no particles carry over from an earlier level.
        for(int i = 0; i < particles.length; i++) {
            particles[i][0] = -1;
            particles[i][1] = -1;
            particles[i][2] = -1;
            particles[i][3] = -1;
            particles[i][4] = -1;
        }

        // Reset physics
        velocityX = 0;
        velocityY = 0;
        // The start point comes from the loaded level, so LevelLoader must have read it first.
        posX = LevelLoader.startX;
        posY = LevelLoader.startY;
       
        // Phase 1 is flying, 2 landed, 3 a crash after a bad landing and 4 a hull or boundary
        // crash; flying starts in SMALL mode, and updateFlight switches to LARGE near a pad.
        phase = 1;
        resolutionMode = 2;
       
        // Cached in fixed point, pixels times 256, from the full-resolution sprite.
        landerWidthFixed = landerLarge.width() << 8;
        landerHeightFixed = landerLarge.height() << 8;

        // Find all landing pads
        findLandingPads();
       
    }
    
    /**
     * Reset all state without clearing loaded resources.
     */
    public final void resetState() {
        // Unlike initLevel, this leaves the spark pool, pad indices and sprites alone, but it does
        // rewind the explosion animation and clear exploding.
        velocityX = 0;
        velocityY = 0;

        posX = LevelLoader.startX;
        posY = LevelLoader.startY;
        
        animFrame = 1;
        animDone = false;
        
        savedSpeed = 0;
        
        phase = 1;
        resolutionMode = 2;

        mainThrust = rightThrust = leftThrust = false;
       
        exploding = false;
    }

    /** Release all loaded sprites to free memory. */
    public static void releaseSprites() {
        // Nulling landerLarge makes the next initLevel reload every sprite and rebuild the masks.
        landerLarge       = null;
        explosionLarge    = null;
        landerSmall       = null;
        explosionSmall    = null;
        flameMainLarge    = null;
        flameLeftLarge    = null;
        flameRightLarge   = null;
        flameMainSmall    = null;
        flameLeftSmall    = null;
        flameRightSmall   = null;
        
        landerC64Large       = null;
        explosionC64Large    = null;
        landerC64Small       = null;
        explosionC64Small    = null;
        
        flameMainC64Large    = null;
        flameLeftC64Large    = null;
        flameRightC64Large   = null;
        flameMainC64Small    = null;
        flameLeftC64Small    = null;
        flameRightC64Small   = null;
        
        // Hint the garbage collector to run now
        System.gc();
    }
    
    /**
     * Per-frame update of the minigame: physics, input, scrolling and
     * state transitions.
     */
    public final void updateMinigame() {
        // A 15 ms sleep serves as the frame delay; an interrupt is ignored.
        try {
            Thread.sleep(15);
        } catch (Exception e) {
        }

        fuel = 32000; // Always full in the minigame

        // ---- Velocity and Position ticking mechanics ----
        // Keep lander within left/right world bounds (full-res coords).
        if (posX < (MinigameScreen.marginFixed<<1)) {
            // Limits are in full-resolution fixed point, where screenWidth << 9 is the right
            // screen edge once drawLander halves it; hitting a limit zeroes that velocity so the
            // lander does not keep pressing into it.
            velocityX = 0;
            posX = (MinigameScreen.marginFixed<<1);
        }
        if (posX + (landerSmall.frameWidth(1) << 7) > (GameCanvas.screenWidth << 9) - (MinigameScreen.marginFixed<<2)) {
            velocityX = 0;
            posX = (GameCanvas.screenWidth << 9) - (MinigameScreen.marginFixed<<2) - (landerSmall.frameWidth(1) << 7);
        }
        
        // Keep lander within top/bottom world bounds (full-res coords).
        if (posY < (GameCanvas.screenHeight << 8) + 1024) {
            // The top limit, screenHeight << 8 plus 1024, shows at half the screen height plus 2
            // pixels, so the lander stays in the lower half.
            velocityY = 0;
            posY = (1024 + (GameCanvas.screenHeight << 8));
        }
        // The bottom limit sits five and a half marginFixed above the doubled screen height, with
        // the last half margin rounded down by the integer division.
        if (posY > (GameCanvas.screenHeight << 9) -(MinigameScreen.marginFixed<<2) - MinigameScreen.marginFixed*2 + (MinigameScreen.marginFixed/2)) {
            velocityY = 0;
            posY = (GameCanvas.screenHeight << 9) -(MinigameScreen.marginFixed<<2) - (MinigameScreen.marginFixed*2) + (MinigameScreen.marginFixed/2);
        }

        // ---- Lesson progression ----
        // These states walk the player through the minigame step-by-step.
        switch (minigameState) {
            // Lesson order: 8 scrolls in, 0 waits, 1 waits for main thrust, 7 waits, 2 waits for
            // the right-thrust key, 3 for the left one, 4 for the green dot and 5 for the red dot,
            // ending in 6; 9 scrolls out. States 1, 2 and 3 advance in the input section.
            case 0:
                // The post-increment makes this pass when the timer reads 76, so the state lasts
                // 77 frames; each transition resets stateTimer and swaps in the next wrapped
                // lesson text.
                if (stateTimer++ > 75) {
                    stateTimer = 0;
                    minigameState = 1;
                    // The text is wrapped to the screen width minus one margin on each side.
                    MinigameScreen.minigameText = GameCanvas.canvas().wrapText(Strings.get("capMinigame") + Strings.get("minigameBasicInformation5"), MinigameScreen.font, GameCanvas.screenWidth - (MinigameScreen.margin << 1));
                }
                break;
            case 4:
                // The dot counts as hit when its point lies inside the box that starts at posX,
                // posY and spans frameWidth(1) << 9 by frameHeight(1) << 9, the small frame size
                // doubled into full-resolution fixed point; the edges count as inside.
                if ( ( greenDotPos[0] >= posX && greenDotPos[0] <= posX + ( (landerSmall.frameWidth(1)<<9)))
                  && ( greenDotPos[1] >= posY && greenDotPos[1] <= posY + ( (landerSmall.frameHeight(1)<<9)) )) {
                    stateTimer = 0;
                    minigameState = 5;
                    MinigameScreen.minigameText = GameCanvas.canvas().wrapText(Strings.get("capMinigame") + Strings.get("minigameHitDotRed"), MinigameScreen.font, GameCanvas.screenWidth - (MinigameScreen.margin << 1));
                }
                break;
            case 5:
                if ( ( redDotPos[0] >= posX && redDotPos[0] <= posX + ( (landerSmall.frameWidth(1)<<9)))
                  && ( redDotPos[1] >= posY && redDotPos[1] <= posY + ( (landerSmall.frameHeight(1)<<9)) )) {
                    stateTimer = 0;
                    minigameState = 6;
                    MinigameScreen.minigameText = GameCanvas.canvas().wrapText(Strings.get("capMinigame") + Strings.get("minigameDone"), MinigameScreen.font, GameCanvas.screenWidth - (MinigameScreen.margin << 1));
                }
                break;
            case 7:
                // Waits 177 frames by the same post-increment rule before the side-thrust lesson.
                if (stateTimer++ > 175) {
                    stateTimer = 0;
                    minigameState = 2;
                    MinigameScreen.minigameText = GameCanvas.canvas().wrapText(Strings.get("capMinigame") + Strings.get("minigameBasicInformation4"), MinigameScreen.font, GameCanvas.screenWidth - (MinigameScreen.margin << 1));
                }
                break;
            // State 8: scroll in
            case 8:
                // Grows 8 pixels per frame; the overshoot is clamped to maxScroll, and only then
                // does the intro text start.
                if (scrollOffset < maxScroll) {
                    scrollOffset += 8;
                    if (scrollOffset >= maxScroll) {
                        scrollOffset = maxScroll;
                        minigameState = 0;  // step to intro text
                    }
                }
                break;
            // State 9: scroll out, then resume level
            case 9:
                // Shrinks 8 pixels per frame; at 0 the level restarts unless LanderMenu.mmState is
                // 19.
                if (scrollOffset > 0) {
                    scrollOffset -= 8;
                    if (scrollOffset <= 0) {
                        scrollOffset = 0;
                        if (LanderMenu.mmState != 19) {
                            // Restarts through MinigameScreen's own lander: the camera goes to the
                            // start point, pads are found again, the state is reset, and the
                            // minigame setting is stored as 1 and saved.
                            MinigameScreen.state = 2;
                            MinigameScreen.flyX = LevelLoader.startX;
                            MinigameScreen.flyY = LevelLoader.startY;
                            MinigameScreen.cameraX = MinigameScreen.flyX;
                            MinigameScreen.cameraY = MinigameScreen.flyY;
                            MinigameScreen.lander.findLandingPads();
                            MinigameScreen.introSoundPlayed = false;
                            MinigameScreen.showMessage = false;
                            MinigameScreen.lander.resetState();
                            MinigameScreen.routeStep = 1;
                            HighScoreStore.settings[HighScoreStore.miniIndex] = 1;
                            HighScoreStore.save(false);
                        }
                    }
                }
                break;
        }

        // ---- Input ----
        mainThrust = rightThrust = leftThrust = false;

        // Bit 0x100 sets main thrust; in state 1, holding it for 27 frames advances the lesson,
        // because stateTimer counts only while the key is held.
        if((GameCanvas.canvas().heldKeys & 0x100) != 0) {
            if (minigameState == 1 && stateTimer++ > 25) {
                stateTimer = 0;
                minigameState = 7;
                MinigameScreen.minigameText = GameCanvas.canvas().wrapText(Strings.get("capMinigame") + Strings.get("minigameBasicVel"), MinigameScreen.font, GameCanvas.screenWidth - (MinigameScreen.margin << 1));
            }
            mainThrust = true;
        }

        // Bit 4 wins over bit 0x20 through the else, so at most one side thruster fires per frame;
        // the same held-key rule advances states 2 and 3.
        if((GameCanvas.canvas().heldKeys & 4) != 0) {
            if (minigameState == 2 && stateTimer++ > 25) {
                stateTimer = 0;
                minigameState = 3;
                MinigameScreen.minigameText = GameCanvas.canvas().wrapText(Strings.get("capMinigame") + Strings.get("minigameBasicInformation6"), MinigameScreen.font, GameCanvas.screenWidth - (MinigameScreen.margin << 1));
            }
            rightThrust = true;
        }
        else if((GameCanvas.canvas().heldKeys & 0x20) != 0) {
            if (minigameState == 3 && stateTimer++ > 25) {
                stateTimer = 0;
                minigameState = 4;
                MinigameScreen.minigameText = GameCanvas.canvas().wrapText(Strings.get("capMinigame") + Strings.get("minigameHitDotGreen"), MinigameScreen.font, GameCanvas.screenWidth - (MinigameScreen.margin << 1));
            }
            leftThrust = true;
        }
        

        // Physics runs after input, so this frame's thrust already moves the lander.
        applyPhysics();
    }

    // Update (one physics tick)
    public final void updateFlight() {
        try { Thread.sleep(15); } catch (Exception e) {} // Frame delay
        // Sparks advance even after a crash, which keeps the explosion moving in phases 3 and 4.
        updateParticles();
        
        boolean inHull;
        
        switch (phase) {

            case 1: // FLYING
                // A posY below -30000 is about 117 pixels above the map top; leaving on any side
                // is handled like a hull crash, and the break ends this frame's work.
                if (posX < 0 || posX > LevelLoader.width || posY < -30000) {
                    // Lander flew outside the map - treat as crash.
                    phase = 4;

                    JupiterLander.playVibra(200);
        
                    MinigameScreen.state = 5;
                
                    break;
                }
                
                // Same key bits as in updateMinigame, with bit 4 winning over bit 0x20.
                mainThrust = rightThrust = leftThrust = false;

                if ((GameCanvas.canvas().heldKeys & 0x100) != 0)
                    mainThrust = true;
                
                if ((GameCanvas.canvas().heldKeys & 4) != 0)
                    rightThrust = true;
                else
                    if ( (GameCanvas.canvas().heldKeys & 0x20) != 0 )
                        leftThrust = true;
                
                // Run all landing logic before physics
                int padsTouching;
                // Landing is judged before physics moves the lander; velocityY grows downward. A
                // descent faster than 750 (about 2.9 pixels per frame) or a single leg-pad contact
                // is a crash (phase 3, state 6), while two or more contacts land (phase 2, state
                // 7).
                if ( (padsTouching = countLegContacts()) != 0 ) {
                    if (velocityY > 750) {
                        phase = 3;
                        
                        JupiterLander.playVibra(200);
                    
                        MinigameScreen.state = 6;
                    }
                    else {
                        if (padsTouching == 1) {
                            phase = 3;
                            
                            JupiterLander.playVibra(200);
                    
                            MinigameScreen.state = 6;
                        }
                        else {
                            savedSpeed = velocityY;
                            velocityX = 0;
                            velocityY = 0;
                        
                            phase = 2;
                        
                            MinigameScreen.state = 7;
                        }
                    }
                
                }
                else {
                    // The hull is tested only when no leg touches a pad, so a leg resting on a pad
                    // is not also taken as a hull hit in the same frame.
                    inHull = hitsHull();
                
                    // With ignoreHullHits set, the lander passes through terrain, but leg contacts
                    // with pads are still judged.
                    if (inHull && !ignoreHullHits) {
                        velocityX = 0;
                        velocityY = 0;
                        phase = 4; // explode

                        JupiterLander.playVibra(200);
        
                        MinigameScreen.state = 5;
                    }
                }
                
                previousMode = resolutionMode;
                
                // Starts above any expected distance so the first pad sets a value; distances of
                // 90000, 40000 and 60000 pick the second pad and a multiplier of 5.
                int distanceToPad = 10000000;
                int d;
                for (int i = 0; i < landingPadIndices.length; i++) {
                    // The comparison is strict, so on a tie the earlier pad sets the multiplier.
                    // It follows the nearest pad: id 63 gives 2, 64 gives 5, and 65 gives 10.
                    if ( (d = distanceToPad(LevelLoader.obstacles[landingPadIndices[i]][1],LevelLoader.obstacles[landingPadIndices[i]][2])) < distanceToPad ) {
                        distanceToPad = d;
                        if (i == 0)
                            multiplier = 2;
                        if (i == 1)
                            multiplier = 5;
                        if (i == 2)
                            multiplier = 10;
                    }
                }
                
                // 55000 fixed-point units is about 214 full-resolution pixels; inside that range
                // the view zooms to 2 and uses the LARGE sprites, the only mode in which leg
                // contacts are counted.
                if (distanceToPad < 55000) { // up close to a landing pad
                    MinigameScreen.zoom = 2;
                    resolutionMode = 1;
                    
                    if (previousMode != resolutionMode)
                    MinigameScreen.repaintGame();
                }
                else {
                    MinigameScreen.zoom = 1;
                    resolutionMode = 2;
                    
                    if (previousMode != resolutionMode)
                        MinigameScreen.repaintGame();
                }
                applyPhysics();
                // Emitted after physics so that new sparks start from the lander's new position.
                emitThrusterParticles();
                break;

            case 2: // LANDED
                break;

            case 3: // CRASH EXPLOSION  let animation play to completion
                // Phase 3 animates only once exploding is set; until animDone, playTrack(4) is
                // requested every frame.
                if (exploding) {
                    if (JupiterLander.soundsEnabled && !MusicManager.isPaused() && !animDone)
                    MusicManager.playTrack(4, false);
                    if (animFrame == 1) {
                        spawnExplosion();
                    }

                    // animFrame is compared before it increments: with 10 frames, frames 1 to 10
                    // show, animDone is set on the tenth, and animFrame then keeps counting past
                    // the frame count, where render draws nothing.
                    if (animFrame++ >= explosionLarge.frameCount()) {
                        animDone = true;
                    }
                }
                break;

            case 4: // HULL CRASH  show explosion animation
                // Same animation as phase 3, but it starts at once without waiting for exploding.
                if (JupiterLander.soundsEnabled && !MusicManager.isPaused() && !animDone)
                    MusicManager.playTrack(4, false);
                if (animFrame == 1) {
                    spawnExplosion();
                }

                if (animFrame++ >= explosionLarge.frameCount()) {
                    animDone = true;
                }
                break;

            default:
                break;
        }
    }

    // ---- Drawing ----
    public final void drawLander(Graphics g) {
        // posX and posY are in 256x fixed-point format.
        // So, draw lander 0.5x scaling: mapX = (posX >> 1) >> 8.
        int mapX = (posX >> 1) >> 8;
        int mapY = (posY >> 1) >> 8;

        // Draw the lander sprite at scaled position
        if (mainThrust) {
            // Used by the minigame: small sprites at half scale with no camera offset. Flame
            // offsets are fractions of the body size, so a 21x22 body would put the main flame at
            // +7, +20.
            flameMainSmall.draw(g, mapX + landerSmall.width() / 3, mapY + landerSmall.height() - landerSmall.height() / 9, 1, false);
        }
        if (rightThrust) {
            // Right thrust pushes the lander right, so its flame is the left-side sprite, placed
            // just left of the body; left thrust uses the right-side flame.
            flameLeftSmall.draw(g, mapX - flameLeftSmall.width() + 2, mapY - 1 + landerSmall.height() / 3, 1, false);
        }
        if (leftThrust) {
            flameRightSmall.draw(g, mapX + landerSmall.width() - landerSmall.width() / 18, mapY - 1 + landerSmall.height() / 3, 1, false);
        }
        // The body is drawn last so that it covers the inner ends of the flames.
        landerSmall.draw(g, mapX, mapY, 1, false);
    }

    // ---- Main render dispatcher ----
    public final void render(Graphics g) {
        // Nothing to draw in game state 10.
        if (MinigameScreen.state == 10) return;
        
        // Graphics set 1 uses the normal sprites and particles; set 2 uses the C64 sprites and
        // draws no particles.
        switch (graphicsSet) {
            // Sparks are drawn first so that the flames and the body cover them.
            case 1:
                switch (resolutionMode) {
                    case 1: { // Full-res sprites
                        drawParticles(g);
                        switch (phase) {
                            case 1:
                            case 2: {
                                // LARGE mode subtracts the full-resolution camera before dropping
                                // the 8 fraction bits: posX 51200 with cameraX 25600 gives screen
                                // x 100.
                                int cliffCamX = (posX - MinigameScreen.cameraX) >> 8;
                                int cliffCamY = (posY - MinigameScreen.cameraY) >> 8;

                                if (mainThrust) {
                                    flameMainLarge.draw(g, cliffCamX + 1 + landerLarge.width() / 3, cliffCamY + landerLarge.height() - landerLarge.height() / 7, 1, false);
                                }
                                if (rightThrust) {
                                    flameLeftLarge.draw(g, cliffCamX - flameLeftLarge.width() + 2, cliffCamY - 1 + landerLarge.height() / 3, 1, false);
                                }
                                if (leftThrust) {
                                    flameRightLarge.draw(g, cliffCamX + landerLarge.width() - landerLarge.width() / 18, cliffCamY - 1 + landerLarge.height() / 3, 1, false);
                                }
                                landerLarge.draw(g, cliffCamX, cliffCamY, 1, false);
                                break;
                            }
                            // Shows the intact lander until exploding is set, then explosion frame
                            // animFrame while it is within the frame count.
                            case 3: {
                                int cliffCamX = (posX - MinigameScreen.cameraX) >> 8;
                                int cliffCamY = (posY - MinigameScreen.cameraY) >> 8;

                                if (!exploding) {
                                    landerLarge.draw(g, cliffCamX, cliffCamY, 1, false);
                                } else if (animFrame <= explosionLarge.frameCount()) {
                                    explosionLarge.draw(g, cliffCamX, cliffCamY, animFrame, false);
                                }
                                break;
                            }
                            case 4: {
                                int cliffCamX = (posX - MinigameScreen.cameraX) >> 8;
                                int cliffCamY = (posY - MinigameScreen.cameraY) >> 8;

                                // Phase 4 draws only the explosion, and nothing once animFrame
                                // passes the frame count.
                                if (animFrame <= explosionLarge.frameCount()) {
                                    explosionLarge.draw(g, cliffCamX, cliffCamY, animFrame, false);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    
                    case 2: { // Half-res sprites
                            drawParticles(g);
                            switch (phase) {
                                case 1:
                                case 2: {
                                    int cliffCamX = (posX >> 1) - MinigameScreen.cameraX >> 8; // posX is 256x, halve it before the shift
                                    // Because - binds tighter than >>, this is ((posY >> 1) -
                                    // cameraY) >> 8, with the camera in half-scale units: posY
                                    // 51200 with cameraY 12800 gives 50.
                                    int cliffCamY = (posY >> 1) - MinigameScreen.cameraY >> 8;

                                    if (mainThrust) {
                                        flameMainSmall.draw(g, cliffCamX + landerSmall.width() / 3, cliffCamY + landerSmall.height() - landerSmall.height() / 9, 1, false);
                                    }
                                    if (rightThrust) {
                                        flameLeftSmall.draw(g, cliffCamX - flameLeftSmall.width() + 2, cliffCamY - 1 + landerSmall.height() / 3, 1, false);
                                    }
                                    if (leftThrust) {
                                        flameRightSmall.draw(g, cliffCamX + landerSmall.width() - landerSmall.width() / 18, cliffCamY - 1 + landerSmall.height() / 3, 1, false);
                                    }
                                    landerSmall.draw(g, cliffCamX, cliffCamY, 1, false);
                                    break;
                                }
                                case 3: {
                                    int cliffCamX = (posX >> 1) - MinigameScreen.cameraX >> 8;
                                    int cliffCamY = (posY >> 1) - MinigameScreen.cameraY >> 8;

                                    if (!exploding) {
                                        landerSmall.draw(g, cliffCamX, cliffCamY, 1, false);
                                    } else if (animFrame <= explosionLarge.frameCount()) {
                                        explosionSmall.draw(g, cliffCamX, cliffCamY, animFrame, false);
                                    }
                                    break;
                                }
                                case 4: {
                                    int cliffCamX = (posX >> 1) - MinigameScreen.cameraX >> 8;
                                    int cliffCamY = (posY >> 1) - MinigameScreen.cameraY >> 8;

                                    if (animFrame <= explosionLarge.frameCount()) {
                                        explosionSmall.draw(g, cliffCamX, cliffCamY, animFrame, false);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                }
                break;

            case 2: // C64
                switch (resolutionMode) {
                    case 1: {
                        switch (phase) {
                            case 1:
                            case 2: {
                                int cliffCamX = (posX - MinigameScreen.cameraX) >> 8;
                                int cliffCamY = (posY - MinigameScreen.cameraY) >> 8;

                                // The C64 set draws the body first, so its flames appear over it,
                                // the reverse of the normal set.
                                landerC64Large.draw(g, cliffCamX, cliffCamY, 1, false);
                                if (mainThrust) {
                                    flameMainC64Large.draw(g, cliffCamX + 1 + landerC64Large.width() / 3, cliffCamY + landerC64Large.height() - landerC64Large.height() / 7, 1, false);
                                }
                                if (rightThrust) {
                                    flameLeftC64Large.draw(g, cliffCamX - flameLeftC64Large.width() + 2, cliffCamY - 1 + landerC64Large.height() / 3, 1, false);
                                }
                                if (leftThrust) {
                                    flameRightC64Large.draw(g, cliffCamX + landerC64Large.width() - landerC64Large.width() / 18, cliffCamY - 1 + landerC64Large.height() / 3, 1, false);
                                }
                                break;
                            }
                            case 3: {
                                int cliffCamX = (posX - MinigameScreen.cameraX) >> 8;
                                int cliffCamY = (posY - MinigameScreen.cameraY) >> 8;

                                if (!exploding) {
                                    landerC64Large.draw(g, cliffCamX, cliffCamY, 1, false);
                                } else if (animFrame <= explosionC64Large.frameCount()) {
                                    explosionC64Large.draw(g, cliffCamX, cliffCamY, animFrame, false);
                                }
                                break;
                            }
                            case 4: {
                                int cliffCamX = (posX - MinigameScreen.cameraX) >> 8;
                                int cliffCamY = (posY - MinigameScreen.cameraY) >> 8;

                                if (animFrame <= explosionC64Large.frameCount()) {
                                    explosionC64Large.draw(g, cliffCamX, cliffCamY, animFrame, false);
                                }
                                break;
                            }
                        }
                        break;
                    }

                    case 2: {
                            switch (phase) {
                                case 1:
                                case 2: {
                                    int cliffCamX = (posX >> 1) - MinigameScreen.cameraX >> 8; // posX is 256x, halve it before the shift
                                    int cliffCamY = (posY >> 1) - MinigameScreen.cameraY >> 8;

                                    landerC64Small.draw(g, cliffCamX, cliffCamY, 1, false);
                                    if (mainThrust) {
                                        flameMainC64Small.draw(g, cliffCamX + landerC64Small.width() / 3, cliffCamY + landerC64Small.height() - landerC64Small.height() / 9, 1, false);
                                    }
                                    if (rightThrust) {
                                        flameLeftC64Small.draw(g, cliffCamX - flameLeftC64Small.width() + 2, cliffCamY - 1 + landerC64Small.height() / 3, 1, false);
                                    }
                                    if (leftThrust) {
                                        flameRightC64Small.draw(g, cliffCamX + landerC64Small.width() - landerC64Small.width() / 18, cliffCamY - 1 + landerC64Small.height() / 3, 1, false);
                                    }
                                    break;
                                }
                                case 3: {
                                    int cliffCamX = (posX >> 1) - MinigameScreen.cameraX >> 8;
                                    int cliffCamY = (posY >> 1) - MinigameScreen.cameraY >> 8;

                                    if (!exploding) {
                                        landerC64Small.draw(g, cliffCamX, cliffCamY, 1, false);
                                    } else if (animFrame <= explosionC64Small.frameCount()) {
                                        explosionC64Small.draw(g, cliffCamX, cliffCamY, animFrame, false);
                                    }
                                    break;
                                }
                                case 4: {
                                    int cliffCamX = (posX >> 1) - MinigameScreen.cameraX >> 8;
                                    int cliffCamY = (posY >> 1) - MinigameScreen.cameraY >> 8;

                                    if (animFrame <= explosionC64Small.frameCount()) {
                                        explosionC64Small.draw(g, cliffCamX, cliffCamY, animFrame, false);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                }
                break;
        }
    }

    // Collision
    // Counts how many leg tips touch pad pieces
    private int countLegContacts() {
        // Counts leg-pad pairs, so 2 normally means both legs are down; only LARGE mode has a
        // case, so in SMALL mode the result is always 0.
        int touching = 0;

        switch (resolutionMode) {
            case 1: { // LARGE: full-res hitmap + full-res sprite as ref
                for (int i = 0; i < LevelLoader.obstacles.length; i++) {
                    // Obstacles with id 63 or above are skipped; isPadPixel maps an id to mask
                    // slot id - 60.
                    if ( LevelLoader.obstacles[i][0] >= 63 )
                        continue;
                    
                    // Each tip is tested at its own pixel and one pixel to the right, then two and
                    // three pixels to the right (512 and 768 units); the first hit counts that leg
                    // once for this pad and moves on to the next leg.
                    for (int j = 0; j < legPoints.length; j++) {
                        // Is the leg tip inside the pad's area?
                        if (isOverPad(i, posX + (legPoints[j][0] << 8), posY + (legPoints[j][1] << 8))) {
                            // Is pad/sand at the leg tip?
                            if ( isPadPixel(LevelLoader.obstacles[i][0], posX + (legPoints[j][0] << 8),  posY + (legPoints[j][1] << 8)) ||
                                 isPadPixel(LevelLoader.obstacles[i][0], posX + (legPoints[j][0] << 8) + 256,  posY + (legPoints[j][1] << 8)) ) {
                                
                                touching++;
                                continue;
                            }
                            // Is pad/sand two pixels right of the leg tip?
                            if ( isPadPixel(LevelLoader.obstacles[i][0], posX + 512 + (legPoints[j][0] << 8),  posY + (legPoints[j][1] << 8)) ||
                                 isPadPixel(LevelLoader.obstacles[i][0], posX + 512 + (legPoints[j][0] << 8) + 256,  posY + (legPoints[j][1] << 8)) ) {
                                touching++;
                                continue;
                            }
                        }
                    }
                }

                break;
            }
        }

        return touching;
    }

    // Returns true if the hull collides with terrain
    private boolean hitsHull() {
        // Returns at the first hull point that lands on a solid tile pixel; both modes test the
        // full-resolution offsets in hullPointsLarge, since positions are always kept at full
        // resolution.
        switch (resolutionMode) {
            case 1: { // LARGE
                for (int k = 0; k < hullPointsSmall.length; k++) {
                    if (isSolidAt(terrainAt(posX + (hullPointsLarge[k][0] << 8), posY + (hullPointsLarge[k][1] << 8)), posX + (hullPointsLarge[k][0] << 8), posY + (hullPointsLarge[k][1] << 8))) {
                        return true;
                    }
                }
                break;
            }

            case 2: { // SMALL
                for (int k = 0; k < hullPointsSmall.length; k++) {
                    if (isSolidAt(terrainAt(posX + (hullPointsLarge[k][0] << 8), posY + (hullPointsLarge[k][1] << 8)), posX + (hullPointsLarge[k][0] << 8), posY + (hullPointsLarge[k][1] << 8))) {
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }

    // collision helpers
    private static int terrainAt(int px, int py) {
        // Tiles are 32 full-resolution pixels, so px 20000 is pixel 78, tile column 2.
        int tx = (px >> 8) / 32;
        int ty = (py >> 8) / 32;

        // An index outside LevelLoader.grid throws, and the catch turns that into -1; modes other
        // than 1 and 2 also give -1.
        try {
            switch (resolutionMode) {
                case 1:
                case 2:
                    if (tx >= 24 && tx < 0
                     || ty >= 20 && ty < 0) {
                        return -1;
                    }
                    return LevelLoader.grid[tx][ty];
            }
        } catch (Exception e) {
        }

        return -1; // out of bounds
    }

    /**
     * Returns {@code true} if the pixel at the given position is solid in the
     * collision mask of terrain tile {@code t}.
     */
    private static boolean isSolidAt(int t, int px, int py) {
        // A tile of -1 from terrainAt is never solid.
        if (t != -1) {
            switch (resolutionMode) {
                case 1: {
                    // 8192 is 32 pixels in fixed point, so this gives the pixel inside the tile:
                    // px 20000 leaves 3616, which is pixel 14. Row 0 and column 0 fail the > 0
                    // test and never count, and negative positions give negative remainders that
                    // fail too.
                    int sandx = (px % 8192) >> 8;
                    int sandy = (py % 8192) >> 8;
                    
                    if (sandx < 32 && sandx >  0 &&
                        sandy < 32 && sandy >  0 ) {
                        if (cliffMaskLarge[t][(sandy * 32) + sandx]) {
                            return true;
                        }
                    }
                    break;
                }
                
                // SMALL mode reads the same 32x32 mask because positions stay in full-resolution
                // units.
                case 2: {
                    int sandx = (px % 8192) >> 8;
                    int sandy = (py % 8192) >> 8;
                    
                    if (sandx < 32 && sandx >  0 &&
                        sandy < 32 && sandy >  0 ) {
                        if (cliffMaskLarge[t][(sandy * 32) + sandx]) {
                            return true;
                        }
                    }
                break;
            }
            
            }
        }
        return false;
    }

    
    /**
     * Tests whether a point lies strictly inside the square that starts at the pad's obstacle x
     * and y (columns 1 and 2): 8192 units, or 32 pixels, wide in LARGE mode, or from the halved
     * origin and 4096 units wide in SMALL mode.
     */
    private static boolean isOverPad(int pad, int px, int py) {
        
        switch (resolutionMode) {
            case 1: {
                if ( // Is pad on in-lander x-coords?
                    LevelLoader.obstacles[pad][1] < px &&
                                px < LevelLoader.obstacles[pad][1] + (1024<<3))
                {
                    
                    if ( // Is pad on in-lander y-coords?
                         LevelLoader.obstacles[pad][2] < py &&
                                     py < LevelLoader.obstacles[pad][2] + (1024<<3))
                    {
                        return true;
                    }
                }
                break;
            }
            case 2: {
                if ( // Is pad on in-lander x-coords?
                LevelLoader.obstacles[pad][1] >> 1 < px &&
                            px < (LevelLoader.obstacles[pad][1] >> 1) + (1024<<2))
                {
                    
                    if ( // Is pad on in-lander y-coords?
                         LevelLoader.obstacles[pad][2] >> 1 < py &&
                                     py < (LevelLoader.obstacles[pad][2] >> 1) + (1024<<2))
                    {
                        return true;
                    }
                }
                break;
            }    
        }
        return false;
    }
    
    /**
     * Reads the pad-mask pixel under a point from slot landscapePadId - 60. The pixel is the
     * point's remainder within a 32-pixel tile (8192) in LARGE mode or a 16-pixel tile (4096) in
     * SMALL mode, so px 9000 in LARGE mode is column 3.
     */
    private static boolean isPadPixel(int landscapePadId, int px, int py) {
        switch (resolutionMode) {
            case 1: {
                    int sandx = (px % 8192) >> 8;
                    int sandy = (py % 8192) >> 8;
                        
                    if (padMaskLarge[landscapePadId-60][(sandy*32) + sandx])
                        return true;
                }
                break;
                
            case 2: {
                    int sandx = (px % 4096) >> 8;
                    int sandy = (py % 4096) >> 8;
                        
                    if (padMaskSmall[landscapePadId-60][(sandy*16) + sandx])
                        return true;
                break;
            }
        }
        return false;
    }
    
    // Physics
    private void applyPhysics() {

        // Thrust needs fuel above 0, but a frame can take fuel below 0: 64 left with the main and
        // one side thruster ends at -128, and from then on every flag is cleared.
        if (fuel > 0) {
            // Main thrust
            if (mainThrust) {
                // After gravity, main thrust lifts by a net 76 per frame (112 - 36).
                velocityY -= 112; // Thrust - Strong to counteract gravity
                fuel -= 128; // Fuel_USAGE_MAIN
                // Start the sound only if not already playing
                if (LanderMenu.mmState != 19 && JupiterLander.soundsEnabled) {
                    // Boost sounds start only when sound is on and LanderMenu.mmState is not 19,
                    // and are not restarted while already playing.
                    if (!MusicManager.isBoostLargePlaying())
                        MusicManager.playTrack(6, false);
                }
            } else {
                // Stop the main boost sound when thrust stops
                if (MusicManager.isBoostLargePlaying()) {
                    MusicManager.stop();
                }
            }

            // Side thrust - right
            if (rightThrust) {
                velocityX += 48; // Side thrust moderate
                fuel -= 64; // Fuel_USAGE_SIDES
                if (LanderMenu.mmState != 19 && JupiterLander.soundsEnabled) {
                    if (!MusicManager.isBoostSidePlaying())
                        MusicManager.playTrack(5, false);
                }
            }

            // Side thrust - left
            if (leftThrust) {
                // The else branch below stops the side sound only once neither side key is held.
                velocityX -= 48; // Side thrust moderate
                fuel -= 64; // Fuel_USAGE_SIDES
                if (LanderMenu.mmState != 19 && JupiterLander.soundsEnabled) {
                    if (!MusicManager.isBoostSidePlaying())
                        MusicManager.playTrack(5, false);
                }
            }
            else if (!rightThrust && !leftThrust && MusicManager.isBoostSidePlaying())
                MusicManager.stop();
        }
        else {
            // Out of fuel, the flags are cleared so that no flame or spark shows, and any boost
            // sound stops.
            mainThrust = rightThrust = leftThrust = false;
            if (MusicManager.isBoostSidePlaying() ||
                MusicManager.isBoostLargePlaying())
                MusicManager.stop();
        }

        // Integrate position
        posX += velocityX;
        // Position moves by the old velocity before gravity is added, so gravity shows one frame
        // later: from rest, the lander moves 0, 36, 72 units on successive frames.
        posY += velocityY;
        velocityY += 36; // Gravity
        // Integer division removes v/251, rounded toward zero: 502 becomes 500, and any speed
        // below 251 loses exactly 1 per frame until it reaches 0.
        velocityX = velocityX * 250 / 251; // Slight horizontal drag
    }

    // ---- Particle system ----
    
    private static void spawnExplosion() {
        // Refills all 152 slots around the lander's centre (half the full-resolution size in fixed
        // point), replacing any thruster sparks.
        particleCursor = 0;
        for(int i = 0; i < particles.length; i++) {
            // nextInt() % 1024 lies in -1023..1023, scattering the start points up to about 4
            // pixels; velocities of up to 1535 are about 6 pixels per frame in any direction, and
            // ages 0..15 stagger each spark's color and lifetime.
            particles[i][0] = posX + (landerLarge.width() << 7) + (random.nextInt() % (1024)); //x
            particles[i][1] = posY + (landerLarge.height() << 7) + (random.nextInt() % (1024)); //y
            particles[i][2] = (random.nextInt() % (1536)); //xVel
            particles[i][3] = (random.nextInt() % (1536)); //yVel
            particles[i][4] = Math.abs(random.nextInt() % 16); //Age (0-15)
        }
    }
    
    /**
     * Adds two main-flame sparks per frame, plus a third when MinigameScreen.frameCounter is a
     * multiple of 3, and one spark per side flame. Offsets 5632, 8704 are pixel (22, 34) on the
     * body. Jitter (nextInt() % 10) << 7 runs from -1152 to 1152, and main sparks fall at 1280, 5
     * pixels per frame. Age is not written, so a reused slot keeps its old age and a free one
     * keeps -1, which updateParticles raises to 0.
     */
    private void emitThrusterParticles() {
        
        if(mainThrust) {
            // Main thruster particles
            int p = particleCursor++ % particles.length;
            particles[p][0] = posX + (5632);
            particles[p][1] = posY + (8704);
            particles[p][2] = (random.nextInt() % (10)) << 7; //xVel
            particles[p][3] = 1280; //yVel
            
            p = particleCursor++ % particles.length;
            particles[p][0] = posX + (5632);
            particles[p][1] = posY + (8704);
            particles[p][2] = (random.nextInt() % (10)) << 7; //xVel
            particles[p][3] = 1280; //yVel
            
            if ( MinigameScreen.frameCounter%3 == 0) {
                p = particleCursor++ % particles.length;
                particles[p][0] = posX + (5632);
                particles[p][1] = posY + (8704);
                particles[p][2] = (random.nextInt() % (10)) << 7; //xVel
                particles[p][3] = 1280; //yVel
            }
        }
        
        if(rightThrust) {
            // Right thruster particles
            int p = particleCursor++ % particles.length;
            // 1536, 5120 is pixel (6, 20), beside the left of the body; this spark flies left at 5
            // pixels per frame.
            particles[p][0] = posX + (1536);
            particles[p][1] = posY + (5120);
            particles[p][2] = -1280; //xVel
            particles[p][3] = (random.nextInt() % (10)) << 7; //yVel
        }
        
        if(leftThrust) {
            // Left thruster particles
            int p = particleCursor++ % particles.length;
            // 9472 is pixel 37, beside the right of the body; this spark flies right at 4 pixels
            // per frame.
            particles[p][0] = posX + (9472);
            particles[p][1] = posY + (5120);
            particles[p][2] = 1024; //xVel
            particles[p][3] = (random.nextInt() % (10)) << 7; //yVel
        }
    }
    
    /**
     * Ages each live spark and retires it when its age check fails at 50; the others move, gain 36
     * of gravity and, in SMALL mode, first lose 1/51 of their vertical speed. A spark inside a
     * solid terrain pixel has its larger velocity component halved and reversed, so (1000, 300)
     * becomes (-500, 300); the shift rounds toward minus infinity, so -3 becomes 2.
     */
    private void updateParticles() {
        int p = 0;
        switch(resolutionMode) {
            case 1: { // LARGE
                for(int i = 0; i < particles.length; i++) {
                    if (particles[i][0] != -1) {
                        if (particles[i][4]++ < 50) {
                            particles[i][0] += particles[i][2]; //xVel
                            particles[i][1] += particles[i][3]; //yVel

                            particles[i][3] += 36; // Gravity

                            // Collision resolution for particles
                            p = terrainAt(particles[i][0], particles[i][1]);

                            if (isSolidAt(p, particles[i][0], particles[i][1])) {
                                // Reflect velocity along the dominant axis
                                if (Math.abs(particles[i][2]) > Math.abs(particles[i][3])) {
                                    // Mainly horizontal  bounce X, damp
                                    particles[i][2] = (particles[i][2] >> 1) * -1;
                                } else {
                                    // Mainly vertical  bounce Y, damp
                                    particles[i][3] = (particles[i][3] >> 1) * -1;
                                }
                            }
                        }
                        else {
                            particles[i][0] = -1; //x
                            particles[i][1] = -1; //y
                            particles[i][2] = -1; //xVel
                            particles[i][3] = -1; //yVel
                            particles[i][4] = -1; //Age
                        }
                    }
                }
            }
            break;

            case 2: {
                for(int i = 0; i < particles.length; i++) {
                    if(particles[i][0] != -1) {
                        if (particles[i][4]++ < 50) {
                            particles[i][0] += particles[i][2]; //xVel
                            particles[i][1] += particles[i][3]; //yVel

                            particles[i][3] = (particles[i][3] * 50) / 51; // Damping
                            particles[i][3] += 36; // Gravity

                            // Collision resolution for particles
                            p = terrainAt(particles[i][0], particles[i][1]);

                            if (isSolidAt(p, particles[i][0], particles[i][1])) {
                                // Reflect velocity along the dominant axis
                                if (Math.abs(particles[i][2]) > Math.abs(particles[i][3])) {
                                    // Mainly horizontal  bounce X, damp
                                    particles[i][2] = (particles[i][2] >> 1) * -1;
                                } else {
                                    // Mainly vertical  bounce Y, damp
                                    particles[i][3] = (particles[i][3] >> 1) * -1;
                                }
                            }
                        }
                        else {
                            particles[i][0] = -1; //x
                            particles[i][1] = -1; //y
                            particles[i][2] = -1; //xVel
                            particles[i][3] = -1; //yVel
                            particles[i][4] = -1; //Age
                        }
                    }
                }
                break;
            }
        }
    }
 
    /**
     * LARGE mode draws 2x2 squares and skips ages of 0 or below; SMALL mode draws single pixels at
     * half scale with no age test, where age -1 gives index 0 because -1 / 2 is 0 in Java.
     */
    private static void drawParticles(Graphics g) {
        int mapX = 0;
        int mapY = 0;
        
        switch(resolutionMode) {
            case 1: { // LARGE
                for(int i = 0; i < particles.length; i++) {
                    if (particles[i][0] != -1) {
                        mapX = (particles[i][0] - MinigameScreen.cameraX) >> 8;
                        mapY = (particles[i][1] - MinigameScreen.cameraY) >> 8;

                        if (particles[i][4] > 0) {
                            // Age 50, the oldest a live spark can show, maps to entry 25 of the 27
                            // colors.
                            g.setColor(sparkColors[(particles[i][4])/2]);
                            g.fillRect(mapX, mapY, 2, 2);
                        }
                    }
                }
            }
            break;

            case 2: {
                for(int i = 0; i < particles.length; i++) {
                    if(particles[i][0] != -1) {
                        mapX = ( (particles[i][0]>>1) - MinigameScreen.cameraX ) >> 8; // x is 256x, halve it before the shift
                        mapY = ( (particles[i][1]>>1) - MinigameScreen.cameraY ) >> 8;

                        g.setColor(sparkColors[(particles[i][4])/2]);
                        g.fillRect(mapX, mapY, 1, 1);
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Builds the collision masks of the 16x16 and 32x32 terrain tile sprites,
     * so pixel collision checks need no image access during the game.
     */
    private static void loadCliffMasks() {
       
        // Expects at most 25 tile sprites per size, the first dimension of the mask arrays. A
        // pixel is solid unless its RGB is pure white; the alpha byte is masked off, so white
        // counts as empty whatever its alpha.
        for (int i = 0; i < MinigameScreen.cliffsSmall.length; i++) {
                int pixels[] = new int[16 * 16];
                Image frameImg = MinigameScreen.cliffsSmall[i].frame(1, 16);
                frameImg.getRGB(pixels, 0, 16, 0, 0, 16, 16);
               
                for (int p = 0; p < pixels.length; p++) {
                    if ((pixels[p] & 0x00FFFFFF) != 0x00FFFFFF) { 
                        cliffMaskSmall[i][p] = true;
                    }
                    else {
                        cliffMaskSmall[i][p] = false;
                    }
                }
            }
        
            for (int i = 0; i < MinigameScreen.cliffsLarge.length; i++) {
                int pixels[] = new int[32 * 32];
                Image frameImg = MinigameScreen.cliffsLarge[i].frame(1, 32);
                frameImg.getRGB(pixels, 0, 32, 0, 0, 32, 32);
               
                for (int p = 0; p < pixels.length; p++) {
                    if ((pixels[p] & 0x00FFFFFF) != 0x00FFFFFF) {
                        cliffMaskLarge[i][p] = true;
                    }
                    else {
                        cliffMaskLarge[i][p] = false;
                    }
                }
        }
    }
    
    /**
     * Applies the white-means-empty rule to the first three platform sprites of each size, giving
     * the three slots that isPadPixel reaches through id - 60.
     */
    private static void loadPadMasks() {
       
        // Small pad masks 16x16

        for (int i = 0; i < 3; i++) {
            // This expects at least three sprites each in platformsSmall and platformsLarge.
            int pixels[] = new int[16 * 16];
            Image frameImg = MinigameScreen.platformsSmall[i].frame(1, 16);
            frameImg.getRGB(pixels, 0, 16, 0, 0, 16, 16);

            for (int p = 0; p < pixels.length; p++) {
                if ((pixels[p] & 0x00FFFFFF) != 0x00FFFFFF) {
                    padMaskSmall[i][p] = true;
                }
                else {
                    padMaskSmall[i][p] = false;
                }
            }
        }

        // Large pad masks 32x32
        for (int i = 0; i < 3; i++) {
            int pixels[] = new int[32 * 32];
            Image frameImg = MinigameScreen.platformsLarge[i].frame(1, 32);
            frameImg.getRGB(pixels, 0, 32, 0, 0, 32, 32);

            for (int p = 0; p < pixels.length; p++) {
                if ((pixels[p] & 0x00FFFFFF) != 0x00FFFFFF) {
                    padMaskLarge[i][p] = true;
                }
                else {
                    padMaskLarge[i][p] = false;
                }
            }
        }
    }
        
   
    /**
     * Scans all obstacles, and the last match of each id wins; an id with no match leaves its
     * entry unchanged, which is 0 in a new array.
     */
    public final void findLandingPads() {
        for (int i = 0; i < LevelLoader.obstacles.length; i++) {
            if (LevelLoader.obstacles[i][0] == 63) {
                landingPadIndices[0] = i;
            }
            if (LevelLoader.obstacles[i][0] == 64) {
                landingPadIndices[1] = i;
            }
            if (LevelLoader.obstacles[i][0] == 65) {
                landingPadIndices[2] = i;
            }
        }
    }
    
    /**
     * Works in long because squared fixed-point distances overflow int: a difference of 100000
     * squares to 10^10. The sum of squares goes to GameCanvas.sqrt, and updateFlight compares the
     * result with 55000.
     */
    private static int distanceToPad(int padX, int padY) {
        long dx = Math.abs(padX-posX);
        long dy = Math.abs(padY-posY);

        return GameCanvas.sqrt(dx*dx + dy*dy);
    }
    
    /**
     * Reloads only the normal SMALL lander and flame sprites that drawLander and the SMALL render
     * path use; a failure is ignored, and sprites not yet reached keep their previous values.
     */
    public static final void loadSmallSprites() {
        try {
            GameCanvas.pakLoader.open("/lander_S.pak", false);
            landerSmall = new Sprite(GameCanvas.pakLoader.load(0));
            flameMainSmall = new Sprite(GameCanvas.pakLoader.load(3));
            flameLeftSmall = new Sprite(GameCanvas.pakLoader.load(1));
            flameRightSmall = new Sprite(GameCanvas.pakLoader.load(2));
            GameCanvas.pakLoader.close();
        }
        catch(Exception e) {
            
        }
    }
}
