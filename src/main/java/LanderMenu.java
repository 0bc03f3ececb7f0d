/*
 * Runs the game's menu layer: main menu, options, instructions, about, high scores, name entry,
 * graphics choice, pause, mini game and the yes/no and language dialogs, all as one static state
 * machine keyed by mmState. loadResources must run first, because update and paint use the
 * sprites, tileAnim and option labels it sets up. Each frame update reads the key bits for the
 * current state, and paint draws the tiled background, the caption bar, that state's content and
 * the soft-key icons. A state change is never immediate: goToState records nextState, the caption
 * bar closes and the page slides down off screen, and only then does update switch mmState,
 * rebuild the captions and text lines and slide the new page back in. The states share cursor, the
 * pageFlip panel geometry, the menu and lines arrays and tickCount, which paces every animation.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ---------------------------------------------------------------------------
// Main menu, options, help, high-score screens and the dialogs reachable
// from them.
// ---------------------------------------------------------------------------
public final class LanderMenu extends GameLayer
{
    /**
     * Frame counter, incremented once at the end of every update. Through modulo it paces the
     * music request (every 5th tick), the background tile animation (every 3rd) and the
     * one-to-three pixel bobbing of arrows and markers in paint.
     */
    private static int              tickCount = 0;

    /**
     * Current menu state. It selects the optBox row and the branch taken in buildMenuItems,
     * createPageLines, update and paint. Within this class it is assigned only at the midpoint of
     * a page transition.
     */
    public static int               mmState         = 0;
    /**
     * Written whenever a main-menu item is chosen; buildMenuItems copies it into menuItem so
     * returning to state 0 reselects that item.
     */
    public static int               lastMenu        = 0;            // last chosen main menu item
    /**
     * Shared by every state that has a selectable row. goToState resets it to 0 when the state
     * changes, and each state clamps or wraps it to its own range.
     */
    public static int               cursor          = 0;            // selected row on the option screens
    /**
     * Passed to goToState when the END entry of the name screen is confirmed.
     */
    public static int               from            = 0;            // state to return to after entering a name
    public static boolean           returnToNewGame = false;        // graphics choice was opened from the new game dialog
    public static boolean           languageChanged = false;        // language changed, strings are reloaded on the next transition
    /**
     * Grows by one letter per select while it is shorter than 8 characters, and the soft key
     * removes the last character.
     */
    public static String            enteredName     = "";           // name being typed

    /**
     * Used to measure caption widths, body text, high scores and wrapped dialog questions.
     */
    public static final Font        smallFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    /**
     * Used to draw the caption bar items, option rows, dialog answers, language rows and the
     * name-entry letters.
     */
    public static final Font        boldFont  = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD,  Font.SIZE_SMALL );

    /**
     * Packed 0xRRGGBB value, also used for the selected letter on the name screen. Transitions
     * force it to 0x00ffffff, which is the same value as 16777215.
     */
    private static int              captionColor  = 16777215;       // caption bar colour
    private static boolean          brightening   = false;          // caption bar colour is brightening
    /**
     * Height of the gap between the two border lines of the caption bar: 17 when open, 0 when
     * fully closed during a transition.
     */
    private static int              captionHeight = 17;             // caption bar height during transitions

    /**
     * Indexed like the letters of lines[0] on the name screen, in 24.8 units per frame. -9999
     * marks a letter that is at rest.
     */
    private static int[]            letterVelocity;                 // bounce velocity of each letter
    /**
     * Zero or negative, because up is negative and the bounce step clamps any positive value back
     * to 0. It is added to the letter's y after a shift right by 8.
     */
    private static int[]            letterOffset;                   // bounce offset of each letter

    /**
     * Pixel x where the first small ship of each bonus row lands. It is computed once from
     * screenWidth when the class loads.
     */
    private static int              shipRowX  = GameCanvas.screenWidth/5;

    /**
     * One {x, y} entry per bonus landing, in 24.8, filled by createPageLines for the name screen.
     */
    private static int[][]          shipTargets;                    // target positions of the score ships
    /**
     * One entry per bonus landing: [0] and [1] are x and y in 24.8. Index 2 is read as a flag and
     * index 4 is written when a ship sits on its target.
     */
    private static int[][]          shipPositions;                  // current positions of the score ships

    /**
     * Entries 0 to 3 are the option row labels and entries 4 and 5 the on/off words. The options
     * screen draws only the first text.length-2 rows.
     */
    private static String[]         text      = new String[6];      // option labels
    /**
     * Replaced by createPageLines for states 12, 13, 14, 17 and 18; paint draws each entry
     * centred, one bold line apart, starting at a sixth of the screen height.
     */
    private static String[]         lines1    = new String[4];      // wrapped question of the yes/no dialogs

    // ---------------------------------------------------------------------------
    // Per-state layout. Each entry: {soft-key icon mask, -, -, caption bar y}.
    // ---------------------------------------------------------------------------
    public static int[][] optBox      =
    {
        /* 0 */     { 5, 0, 0, 2 },
        /* 1 */     { 3, 2, 1, 2 },
        /* 2 */     { 2, 9999, 0, 2 },
        /* 3 */     { 2, 9999, 0, 2 },
        /* 4 */     { 2, 9999, 0, 2 },

        /* 5 */     { 1, 3, 1, 2 },
        /* 6 */     { 2, 9999, 0, 2 },
        /* 7 */     { 3, 2, 1, 2 },
        /* 8 */     { 3, 4, 1, 2 },

        /* 9 */     { 0, 0, 0, 2 },
        /* 10 */    { 0, 0, 0, 2 },
        /* 11 */    { 0, 0, 0, 2 },

        /* 12 */    { 3, 2, 1, 2 },
        /* 13 */    { 3, 2, 1, 2 },
        /* 14 */    { 3, 2, 1, 2 },
        /* 15 */    { 3, 2, 1, 2 },

        /* 16 */    { 3, 2, 1, 2 },
        /* 17 */    { 3, 2, 1, 2 },

        /* 18 */    { 3, 2, 1, 2 },
        /* 19 */    { 2, 2, 1, 2 },
    };

    // ---------------------------------------------------------------------------
    // Sprites fetched from the pak files once at start-up.
    // ---------------------------------------------------------------------------
    public static Sprite            arrows;
    /**
     * Frame 2 is drawn as the top border line and frame 1 as the bottom one; frameHeight(1) also
     * serves as the border thickness in every caption layout formula.
     */
    public static Sprite            viewportBorder;
    public static Sprite            titleDecals;
    public static Sprite            softKeyIcons;
    public static Sprite            markerSprite;
    /**
     * Drawn on the graphics choice screen for the first row, with c64Ship for the second;
     * smallShip marks each bonus landing on the name screen.
     */
    public static Sprite            ship;
    public static Sprite            smallShip;
    public static Sprite            c64Ship;

    /**
     * Background wallpaper whose frames are laid out as 64-pixel tiles; paint steps x and y by 64.
     */
    private static Sprite           bgTilesSheet;
    /**
     * One entry per 64-pixel row of the screen plus one, so the rows cover the full height even
     * when it is not a multiple of 64.
     */
    private static int[]            tileAnim;                       // animation frame of each background row

    /**
     * Set to null by buildMenuItems for states without captions, and paint then skips the caption
     * items.
     */
    public static String menu[] = null;                             // captions of the caption bar
    /**
     * Rebuilt by createPageLines at every transition midpoint; it stays null for states the switch
     * there does not handle, such as the main menu, options and high scores.
     */
    public static String lines[] = null;                            // text lines of the current screen

    /**
     * X of the first caption in 24.8, placed so that the selected caption sits centred. It eases
     * towards menuX2 on the main menu.
     */
    public static int menuX = 0;
    public static int menuX2 = 0;                                   // target of menuX
    /**
     * Plain pixels; only layoutCaption sets it, so captions keep the y computed at load time.
     */
    public static int menuY = 0;

    /**
     * Eased by a quarter of the remaining distance each frame towards letterTargetX, which is -20
     * pixels per cursor step.
     */
    public static int letterX               = 0;                    // scroll of the letter row, 24.8
    public static int letterTargetX         = 0;

    /**
     * Index into menu of the highlighted caption; single-caption states set it to 0.
     */
    public static int menuItem              = 0;
    /**
     * Only goToState moves it to 1; update moves it from 1 to 2 and from 2 back to 0.
     */
    public static int pageSt                = 0;                    // 0 visible, 1 leaving, 2 entering
    /**
     * Grows from 0 to just over screenHeight<<8 while the page leaves, then shrinks back to 0
     * while the new page enters. Paint adds xoff>>8 to the caption bar and content clip, so
     * everything below the bar slides with it.
     */
    public static int xoff                  = 0;                    // caption bar slide offset, 24.8

    /**
     * Kept between the bottom clamp and -1 by update, so a value of -1 means the text is at its
     * top.
     */
    public static int textScroll            = 0;                    // text scroll offset, 24.8
    /**
     * 24.8 pixels per frame, limited to ±1280 (5 pixels) and decayed by 15/16 once no key is held.
     */
    public static int vel                   = 0;                    // text scroll speed

    /**
     * Set by goToState and copied into mmState by update once the old page is off screen.
     */
    public static int nextState             = -1;                   // state entered after the transition

    /**
     * Reset to 0 by createPageLines for the name screen, so the count-up starts from zero each
     * time that screen opens.
     */
    public static int shownScore            = 0;                    // displayed score, counts up to the real one

    // -------------------------------------------------------------------------
    // Modal panel geometry in 24.8 fixed point: current {x, y, w, h} followed
    // by the target {x, y, w, h}. A target y of -50000 hides the panel.
    // -------------------------------------------------------------------------
    public static int[]             pageFlip = new int[8];

    /**
     * Centres the selected caption on its own, without the width of earlier captions, and sets the
     * only value menuY ever gets.
     */
    private static void layoutCaption()            // calculate caption begin positions
    {
        // Centre in whole pixels first, then move into 24.8 so menuX can ease by fractions of a
        // pixel.
        menuX = ( GameCanvas.screenWidth - smallFont.stringWidth( menu[menuItem] ) )>>1;
        menuX <<= 8;
        // Target equals current, so the caption does not slide when it first appears.
        menuX2 = menuX;
        // Caption y plus one border line, plus half the spare room of the 17-pixel bar. With a
        // 13-pixel font this is (17-12)>>1 = 2 pixels of padding.
        menuY = optBox[mmState][3]+ viewportBorder.frameHeight(1) + ( ( (17) - (smallFont.getHeight()-1) )>>1 );
    }

    /**
     * Loads every menu sprite from four pak files, seeds the background animation, builds the
     * first caption list and panel, and fetches the option labels. It must run before the first
     * update or paint.
     */
    public static void loadResources()
    {
        // Loader status on GameCanvas is reset before the pak files are opened.
        GameCanvas.loadPhase = 0;
        GameCanvas.loadProgress = 0;
        GameCanvas.loadMode = 2;

        try
        {
            // Entries 1 to 6 of the menu pak become the arrows, border, title decals, soft-key
            // icons, background tiles and marker sprites, in that order.
            GameCanvas.pakLoader.open( "/menu.pak", true );
                arrows              = new Sprite( GameCanvas.pakLoader.load(1) );
                viewportBorder      = new Sprite( GameCanvas.pakLoader.load(2) );
                titleDecals         = new Sprite( GameCanvas.pakLoader.load(3) );
                softKeyIcons          = new Sprite( GameCanvas.pakLoader.load(4) );
                bgTilesSheet        = new Sprite( GameCanvas.pakLoader.load(5) );
                markerSprite        = new Sprite( GameCanvas.pakLoader.load(6) );
            GameCanvas.pakLoader.close();

            // Each lander pak supplies only its entry 0; the large, small and C64 ships come from
            // separate files.
            GameCanvas.pakLoader.open( "/lander_L.pak", true );
                ship                = new Sprite( GameCanvas.pakLoader.load(0) );
            GameCanvas.pakLoader.close();

            GameCanvas.pakLoader.open( "/lander_S.pak", true );
                smallShip           = new Sprite( GameCanvas.pakLoader.load(0) );
            GameCanvas.pakLoader.close();

            GameCanvas.pakLoader.open( "/lander_C64_L.pak", true );
                c64Ship             = new Sprite( GameCanvas.pakLoader.load(0) );
            GameCanvas.pakLoader.close();
        }
        catch( Exception e )
        {
            // A failure is only printed. Sprites whose load was not reached keep their previous
            // value, which is null on the first call.
            e.printStackTrace();
        }

         // Loader phase is set back to 0 once all pak files have been read.
         GameCanvas.loadPhase = 0;

         // Per-row animation frame of the background tiles
         tileAnim    = new int[ ( GameCanvas.screenHeight/64 ) + 1 ];
         // Each row starts at a different frame (row index modulo the frame count), so
         // neighbouring rows are out of step. For example, a 208-pixel screen gets 208/64+1 = 4
         // rows, seeded 0, 1, 2, 3 if the sheet has at least four frames.
         for( int i = 0;  i < tileAnim.length;  i++ )
         {
            tileAnim[i] = i%bgTilesSheet.frameCount();
         }

         // Captions are built for whatever mmState holds at this point, 0 on first start.
         buildMenuItems();

         // Run after buildMenuItems because it reads menu[menuItem].
         layoutCaption();

         // Reset the modal panel geometry
         clearPanel();

         // These labels are fetched again in update after a language change, so both places must
         // list the same keys in the same slots.
         text[0] = Strings.get("Sounds");
         text[1] = Strings.get("Vibrations");
         text[2] = Strings.get("reset");
         text[3] = Strings.get("selectLang");

         text[4] = Strings.get("On");
         text[5] = Strings.get("Off");
    }

    /**
     * Rebuilds the caption list for the current mmState and positions it. It runs at load and at
     * each transition midpoint, after mmState has been updated.
     */
    private static void buildMenuItems()
    {
        // Cleared first so that states without a case (2, 9, 10, 11, 15) end up with no captions.
        menu = null;

        switch( mmState )
        {
            case 0:     // main menu
                // The main menu reselects the last chosen item instead of starting at the first
                // one.
                menuItem = lastMenu;

                // An extra caption is offered when the current language name matches one of the
                // five check strings and that language's link is present, or when a default link
                // exists.
                if( (HighScoreStore.languageNames[HighScoreStore.languageIndex].equals( JupiterLander.engGetMoreGameCheckString ) && JupiterLander.engGetMoreGameStr != null) ||
                    (HighScoreStore.languageNames[HighScoreStore.languageIndex].equals( JupiterLander.deuGetMoreGameCheckString ) && JupiterLander.deuGetMoreGameStr != null) ||
                    (HighScoreStore.languageNames[HighScoreStore.languageIndex].equals( JupiterLander.fraGetMoreGameCheckString ) && JupiterLander.fraGetMoreGameStr != null) ||
                    (HighScoreStore.languageNames[HighScoreStore.languageIndex].equals( JupiterLander.itaGetMoreGameCheckString ) && JupiterLander.itaGetMoreGameStr != null) ||
                    (HighScoreStore.languageNames[HighScoreStore.languageIndex].equals( JupiterLander.espGetMoreGameCheckString ) && JupiterLander.espGetMoreGameStr != null) ||
                    (JupiterLander.defaultGetMoreGameStr != null) )
                {
                    // With eight captions, index 6 is the extra caption and 7 is exit; update
                    // checks menu.length to tell the two layouts apart.
                    menu = new String[8];

                    menu[0]     = Strings.get("capNewGame");
                    menu[1]     = Strings.get("capHighscore");
                    menu[2]     = Strings.get("capOptions");
                    menu[3]     = Strings.get("capInstructions");
                    menu[4]     = Strings.get("capAbout");
                    menu[5]     = Strings.get("capMiniGame");
                    menu[6]     = Strings.get("capMoreGames");
                    menu[7]     = Strings.get("capExitGame");
                }
                else
                {
                    // Without the extra caption, index 6 is exit.
                    menu = new String[7];

                    menu[0]     = Strings.get("capNewGame");
                    menu[1]     = Strings.get("capHighscore");
                    menu[2]     = Strings.get("capOptions");
                    menu[3]     = Strings.get("capInstructions");
                    menu[4]     = Strings.get("capAbout");
                    menu[5]     = Strings.get("capMiniGame");
                    menu[6]     = Strings.get("capExitGame");
                }
                break;

            case 1:
                // Every other state shows a single caption, its title, so the left and right
                // arrows are not drawn for it.
                menuItem = 0;
                menu = new String[1];
                menu[0]     = Strings.get("capOptions");
                break;

            case 3:
                menuItem = 0;
                menu = new String[1];
                menu[0]     = Strings.get("capInstructions");
                break;

            case 4:
                menuItem = 0;
                menu = new String[1];
                menu[0]     = Strings.get("capAbout");
                break;

            case 5:
                menuItem = 0;
                menu = new String[1];
                menu[0]     = Strings.get("capEnterName");
                break;

            case 6:
                menuItem = 0;
                menu = new String[1];
                menu[0]     = Strings.get("capHighscore");
                break;

            case 7:
                menuItem = 0;
                menu = new String[1];
                menu[0]     = Strings.get("capChooseGFX");
                break;

            case 8:
                menuItem = 0;
                menu = new String[1];
                menu[0]     = Strings.get("capPause");
                break;

            case 12:
                menuItem = 0;
                menu = new String[1];
                menu[0]     = Strings.get("Cap_ResumeGame");
                break;

            case 13:
                menuItem = 0;
                menu = new String[1];
                menu[0]     = Strings.get("capNewGame");
                break;

            case 14:
                menuItem = 0;
                menu = new String[1];
                menu[0]     = Strings.get("capExitGame");
                break;

            case 16:
                menuItem = 0;
                menu = new String[1];
                menu[0]     = Strings.get("selectLang");
                break;

            case 17:
                menuItem = 0;
                menu = new String[1];
                menu[0]     = Strings.get("reset");
                break;

            case 18:
                menuItem = 0;
                menu = new String[1];
                menu[0]     = Strings.get("capMoreGames");
                break;

            case 19:
                menuItem = 0;
                menu = new String[1];
                menu[0]     = Strings.get("capMiniGame");
                break;

            // The remaining states keep menu null.
            default:
                break;
        }

        // Calc offset to position variable width menu items
        if( menu!=null )
        {
            // Sums the widths of all captions before the selected one, each followed by a 35-pixel
            // gap, in 24.8.
            int offset   = 0;

            for( int i = 0;  i < menuItem;  i++ )
            {
                offset  += ( smallFont.stringWidth( menu[i] )<<8 ) + (35<<8);
            }

            // Shifting left by the offset centres the selected caption. For example, on a
            // 176-pixel screen with captions 40 and 50 pixels wide and item 1 selected, the offset
            // is 75, the centre start is (176-50)>>1 = 63, and menuX becomes -12, so caption 1 is
            // drawn at -12+75 = 63.
            menuX = ( ( GameCanvas.screenWidth - smallFont.stringWidth( menu[menuItem] ) )>>1 )<<8;
            menuX -= offset;
            // No slide when a list is rebuilt; only left and right presses move menuX2 away from
            // menuX.
            menuX2 = menuX;
        }
    }

    // ---------------------------------------------------------------------------
    // Per-frame update: background animation, page transition and the input
    // of the current menu state.
    // ---------------------------------------------------------------------------
    public final void update()
    {
        // The track is requested again every fifth frame while sound is on and not muted.
        if( tickCount%5 == 0 )
        {
            if(!MusicManager.isMuted() && JupiterLander.soundsEnabled )
            {
                MusicManager.playTrack( 3 , true );
            }
        }

        if( tickCount%3 == 0 )
        {
            // Every third frame, each background row advances one frame and wraps at the sheet's
            // frame count.
            for( int i = 0;  i < tileAnim.length;  i++ )
            {
                tileAnim[i] = (++tileAnim[i])%bgTilesSheet.frameCount();
            }
        }

        // While no transition runs, the caption bar colour pulses between 0xCCCCCC and 0xFFFFFF.
        if( pageSt == 0 )
        {
            // Pulse the caption bar colour
            if( brightening )
            {
                // Each step changes blue by 5, green by 1 and red by 5, all on the packed int.
                captionColor               += 5;
                captionColor               +=1<<8;

                captionColor               +=5<<16;
                // A carry past 0xFFFFFF is clamped back to white and the pulse turns downwards.
                if( captionColor >16777215 )
                {
                    captionColor = 16777215;
                    brightening = false;
                }
            }
            else
            {
                // From white, red goes 255, 250, ... 205. The next step gives red 200, which is
                // the first value below 0xCCCCCC, so after 11 frames the colour is clamped to
                // 0xCCCCCC and starts rising.
                captionColor               -= 5;
                captionColor               -=1<<8;
                captionColor               -=5<<16;
                if( captionColor < 13421772 )
                {
                    brightening = true;
                    captionColor = 13421772;
                }
            }
        }
        else if (pageSt == 1)
        {
            // While leaving, the bar is plain white and the pulse restarts darkening when the
            // transition ends.
            captionColor = 0x00ffffff;
            brightening = false;

            // The caption bar shrinks by a quarter each frame: 17, 13, 10, 8, 6, 5, 4, 3. Below 4
            // the quarter rounds to nothing, so the extra decrement is what brings captionHeight
            // down to 0. The page only starts to slide once captionHeight reaches 0.
            captionHeight -= captionHeight>>2;
            if( (captionHeight>>1) < 2 )
            {
                captionHeight--;
            }
            if (captionHeight <= 0)
            {
                captionHeight = 0;
                // The page eases an eighth... more exactly a thirty-second of the way towards
                // twice the screen height each frame. On a 208-pixel screen the first step is
                // (416<<8)>>5, which is 13 pixels.
                xoff += (GameCanvas.screenHeight<<1<<8)-xoff>>5;
                // Once the page is more than a full screen height down, it is off screen and the
                // state can be swapped without being seen.
                if (xoff > (GameCanvas.screenHeight<<8))
                {
                    // The language switch is applied here, while nothing of the page is visible,
                    // so the new page is built from the new strings.
                    if( languageChanged )
                    {
                        languageChanged = false;
                        // reloadPending is held true, with a repaint requested, for the whole time
                        // the strings are being reloaded.
                        GameCanvas.canvas().reloadPending = true;
                        GameCanvas.canvas().repaint();

                        // The new strings must be loaded before createPageLines and buildMenuItems
                        // run below, since both fetch text.
                        Strings.load(HighScoreStore.languageIds[HighScoreStore.languageIndex]);

                        text[0] = Strings.get("Sounds");
                        text[1] = Strings.get("Vibrations");
                        text[2] = Strings.get("reset");
                        text[3] = Strings.get("selectLang");

                        text[4] = Strings.get("On");
                        text[5] = Strings.get("Off");

                        GameCanvas.canvas().reloadPending = false;
                    }

                    // One unit past the threshold, so the enter phase starts from a fully hidden
                    // page.
                    xoff = (GameCanvas.screenHeight<<8)+1;      // Let scene out of screen
                    pageSt        = 2;
                    // The new page starts at its top and without any scroll momentum.
                    textScroll = 0;
                    vel   = 0;

                    // mmState must be set before createPageLines and buildMenuItems run,
                    // because both switch on mmState to build the new page's text and captions.
                    mmState       = nextState;
                    lines          = createPageLines();
                    buildMenuItems();

                    // Entering state 10 starts the game and entering 11 ends it. Both clear
                    // running, and 11 also clears gameRunning.
                    if (mmState == 10)
                    {
                        // Clearing running ends this layer's loop; state 10 leaves the menu to
                        // start the game.
                        running = false;
                    }
                    if( mmState == 11 )
                    {
                        running = false;
                        JupiterLander.gameRunning   = false;
                    }
                }
            }
        }
        else
        {
            // Phase 2 is the page entering; the bar stays white until it has fully opened again.
            captionColor = 0x00ffffff;
            brightening = false;

            // The unary minus binds first, so xoff eases by a thirty-second of its distance to
            // minus the screen height. This overshoots zero within a few dozen frames and is then
            // clamped.
            xoff              -= xoff-(-GameCanvas.screenHeight<<8)>>5;
            if (xoff <= 0)
            {
                xoff = 0;
                // The bar regrows by half of its remaining gap to 17. From 0 it goes 8, 12, 14,
                // 15, 16, so the page becomes idle on the fifth frame.
                captionHeight += 17-captionHeight>>1;
                if (captionHeight >= 16)
                {
                    pageSt = 0;
                }
            }
        }

        // -------------------------------------------------------------------------
        // Navigation / input routines.
        // Key bits: 2 up, 4 left, 0x20 right, 0x40 down, 0x100/0x200 select,
        // 0x400 soft key.
        // -------------------------------------------------------------------------
        switch( mmState )
        {
            case 0:     // main menu
                // menuX moves a quarter of its remaining distance towards menuX2 each frame, which
                // slides the caption strip.
                if( menuX != menuX2 )
                    menuX -= menuX - menuX2>>2;

                // Left selects the previous caption, wrapping from the first to the last.
                if( (GameCanvas.canvas().pressedKeys & 4) != 0 )
                {
                    menuItem--;
                    if( menuItem < 0)
                    {
                        menuItem = menu.length-1;
                    }

                    // Calc offset to position variable width menu items
                    int offset      = 0;
                    for( int i = 0;  i < menuItem;  i++ )
                    {
                        offset += ( smallFont.stringWidth( menu[i] )<<8 ) + (35<<8);
                    }

                    // The new target is computed the same way as in buildMenuItems, so the newly
                    // selected caption slides to the centre.
                    menuX2        = ( ( GameCanvas.screenWidth - smallFont.stringWidth( menu[menuItem] ) )>>1 )<<8;
                    menuX2        -= offset;
                }

                // Right selects the next caption, wrapping from the last back to the first.
                if( (GameCanvas.canvas().pressedKeys & 0x20) != 0 )
                {
                    menuItem++;
                    if( menuItem > menu.length-1 )
                    {
                        menuItem        = 0;
                    }

                    // Calc offset to position variable width menu items
                    int offset = 0;
                    for( int i = 0;  i < menuItem;  i++ )
                    {
                        offset += (smallFont.stringWidth(menu[i])<<8) + (35<<8);
                    }

                    menuX2        = ((GameCanvas.screenWidth-smallFont.stringWidth(menu[menuItem]))>>1)<<8;
                    menuX2        -= offset;
                }

                // Either select bit confirms the highlighted caption; each branch records lastMenu
                // so the main menu reopens on the same item.
                if( ( GameCanvas.canvas().pressedKeys & 0x100 ) != 0 || ( GameCanvas.canvas().pressedKeys & 0x200 ) != 0 )
                {
                    switch( menuItem )
                    {
                        case 0:     // new game: resume dialog, graphics choice or straight into the game
                            // A stored fuel value other than -1 means there is a saved game, so
                            // the resume dialog comes first. Otherwise the graphics choice is
                            // shown only when C64 mode is enabled.
                            if( HighScoreStore.settings[HighScoreStore.fuelIndex] != -1 )
                            {
                                goToState( 12 );
                                lastMenu = 0;
                                break;
                            }
                            if( HighScoreStore.settings[HighScoreStore.c64Index] == 1 )
                            {
                                goToState( 7 );
                                lastMenu = 0;
                                break;
                            }
                            // Without C64 mode there is no graphics choice, so the first graphics
                            // set is forced before the game starts.
                            JupiterLander.GAME_GFX = 1;
                            goToState( 10 );
                            lastMenu = 0;
                            break;

                        case 1:
                            // Item 1 opens the high-score list, item 2 the options, item 3 the
                            // instructions and item 4 the about text.
                            goToState( 6 );
                            lastMenu = 1;
                            break;

                        case 2:
                            goToState( 1 );
                            lastMenu = 2;
                            break;

                        case 3:
                            goToState( 3 );
                            lastMenu = 3;
                            break;

                        case 4:
                            goToState( 4 );
                            lastMenu = 4;
                            break;

                        case 5:     // mini game
                            // The small mini-game sprites are loaded on first use only, and kept
                            // for later visits.
                            if( HighscoreScreen.landerSmall == null )
                            {
                                HighscoreScreen.loadSmallSprites();
                            }
                            // minigameState is set to 8 here. Leaving the mini game sets it to 9.
                            HighscoreScreen.minigameState = 8;
                            // The mini-game text is wrapped to the screen width minus the mini
                            // game's margin on both sides and 2 pixels.
                            MinigameScreen.minigameText = GameCanvas.canvas().wrapText( Strings.get("capMinigame") + Strings.get("minigameSkipSimulator"), MinigameScreen.font, GameCanvas.screenWidth - (MinigameScreen.margin<<1) - 2 );
                            // Both coordinates start past the right and bottom screen edges, in
                            // 24.8.
                            HighscoreScreen.posX = GameCanvas.screenWidth << 8;
                            HighscoreScreen.posY = (GameCanvas.screenHeight << 8) + GameCanvas.screenHeight;
                            // State 19 hands its update and drawing to the mini game until the
                            // soft key is pressed.
                            goToState( 19 );
                            lastMenu = 5;
                            break;

                        case 6:     // more games if offered, otherwise exit
                            // With the extra caption present, item 6 opens the
                            // leave-for-more-games dialog; without it, item 6 is exit and falls
                            // through to the exit dialog.
                            if( menu.length == 8 )
                            {
                                goToState( 18 );
                                lastMenu = 6;
                                JupiterLander.gotoGetMoreGames = true;
                                // The first language whose check string matches the current
                                // language name and whose link is present wins; the default link
                                // is used only when none of the five matches.
                                if( HighScoreStore.languageNames[HighScoreStore.languageIndex].equals( JupiterLander.engGetMoreGameCheckString ) && JupiterLander.engGetMoreGameStr != null )
                                {
                                    JupiterLander.getMoreGamesUrl = JupiterLander.engGetMoreGameStr;
                                    break;
                                }
                                if( HighScoreStore.languageNames[HighScoreStore.languageIndex].equals( JupiterLander.deuGetMoreGameCheckString ) && JupiterLander.deuGetMoreGameStr != null )
                                {
                                    JupiterLander.getMoreGamesUrl = JupiterLander.deuGetMoreGameStr;
                                    break;
                                }
                                if( HighScoreStore.languageNames[HighScoreStore.languageIndex].equals( JupiterLander.fraGetMoreGameCheckString ) && JupiterLander.fraGetMoreGameStr != null )
                                {
                                    JupiterLander.getMoreGamesUrl = JupiterLander.fraGetMoreGameStr;
                                    break;
                                }
                                if( HighScoreStore.languageNames[HighScoreStore.languageIndex].equals( JupiterLander.itaGetMoreGameCheckString ) && JupiterLander.itaGetMoreGameStr != null )
                                {
                                    JupiterLander.getMoreGamesUrl = JupiterLander.itaGetMoreGameStr;
                                    break;
                                }
                                if( HighScoreStore.languageNames[HighScoreStore.languageIndex].equals( JupiterLander.espGetMoreGameCheckString ) && JupiterLander.espGetMoreGameStr != null )
                                {
                                    JupiterLander.getMoreGamesUrl = JupiterLander.espGetMoreGameStr;
                                    break;
                                }
                                if( JupiterLander.defaultGetMoreGameStr != null )
                                {
                                    JupiterLander.getMoreGamesUrl = JupiterLander.defaultGetMoreGameStr;
                                }
                                break;
                            }
                            // Seven-caption layout: item 6 is exit.
                            lastMenu = 6;
                            goToState( 14 );
                            break;

                        case 7:
                            lastMenu = 7;
                            goToState( 14 );
                            break;

                        default:
                            break;
                    }
                }

                // Use SoftKey to quit game
                if( (GameCanvas.canvas().pressedKeys & 0x400) != 0 )
                {
                    // The soft key opens the exit dialog from any caption, without changing
                    // lastMenu.
                    goToState( 14 );
                }
                break;

            case 1:     // options
                // A current height of -1 occurs after clearPanel, or after a hidden panel has
                // shrunk to -1; only then is the options panel rebuilt around row 0.
                if( pageFlip[3] == -1 )
                {
                    // The panel is inset by a eighteenth of the screen width on each side: on a
                    // 176-pixel screen it starts at x 9 and is 176-18 = 158 wide.
                    pageFlip[0] = (GameCanvas.screenWidth/18)<<8;
                    pageFlip[1] = 0;
                    pageFlip[2] = GameCanvas.screenWidth-(GameCanvas.screenWidth/18)*2<<8;
                    pageFlip[3] = 0;
                    pageFlip[4] = (GameCanvas.screenWidth/18)<<8;
                    // The first option row is at a fifth of the screen height, and the panel
                    // starts a quarter of the marker width plus 2 pixels above it.
                    pageFlip[5] = (GameCanvas.screenHeight/5)-(markerSprite.frameWidth(2)/4)-2<<8;
                    pageFlip[6] = GameCanvas.screenWidth-(GameCanvas.screenWidth/18)*2<<8;
                    pageFlip[7] = markerSprite.frameWidth(2)+(markerSprite.frameWidth(2)/5)<<8;
                }

                // Up and down are ignored while the panel target is hidden, which is the case
                // while leaving for a dialog or while waiting for the panel to rebuild.
                if( (GameCanvas.canvas().pressedKeys & 2) != 0 )
                {
                    if( pageFlip[5] != -50000 )
                    {
                        cursor--;
                        if( cursor < 0 )
                        {
                            cursor = 0;
                        }
                    }
                }
                else if( (GameCanvas.canvas().pressedKeys & 0x40) != 0 && pageFlip[5] != -50000 )
                {
                    cursor++;
                    // There are four option rows, so the cursor stops at 0 and 3 without wrapping.
                    if( cursor > 3 )
                    {
                        cursor = 3;
                    }
                }

                if( pageFlip[5] != -50000 )
                {
                    // Rows are three bold heights apart, matching the p spacing used in paint, so
                    // the panel target follows the cursor row.
                    pageFlip[5] = (GameCanvas.screenHeight/5)-(markerSprite.frameWidth(2)/4)-2+boldFont.getHeight()*3*cursor<<8;
                    pageFlip[7] = markerSprite.frameWidth(2)+(markerSprite.frameWidth(2)/5)<<8;
                }

                if( (GameCanvas.canvas().pressedKeys & 0x100) != 0 || (GameCanvas.canvas().pressedKeys & 0x200) != 0 )
                {
                    switch( cursor )
                    {
                        case 0:
                            // Row 0 toggles sound and stops or restarts track 3 at once.
                            if( JupiterLander.soundsEnabled )
                            {
                                JupiterLander.soundsEnabled = false;
                                MusicManager.stop();
                                break;
                            }
                            JupiterLander.soundsEnabled = true;
                            MusicManager.playTrack( 3, true );
                            break;

                        case 1:
                            // Row 1 toggles vibration and stores the choice in the settings table;
                            // turning it on also calls playVibra(200).
                            if( JupiterLander.vibraEnabled )
                            {
                                JupiterLander.vibraEnabled = false;
                                HighScoreStore.settings[HighScoreStore.vibraIndex] = 0;
                                break;
                            }
                            JupiterLander.vibraEnabled = true;
                            JupiterLander.playVibra( 200 );
                            HighScoreStore.settings[HighScoreStore.vibraIndex] = 1;
                            break;

                        case 2:
                            // Rows 2 and 3 open the reset and language dialogs and hide the
                            // options panel while the page leaves.
                            goToState( 17 );
                            pageFlip[5] = -50000;
                            pageFlip[7] = -1;
                            break;

                        case 3:
                            goToState( 16 );
                            pageFlip[5] = -50000;
                            pageFlip[7] = -1;
                            break;

                        default:
                            break;
                    }
                }

                if( (GameCanvas.canvas().pressedKeys & 0x400) != 0 )
                {
                    // Leaving the options screen saves the store before the main menu is
                    // requested.
                    HighScoreStore.save( false );
                    goToState( 0 );
                    pageFlip[5] = -50000;
                    pageFlip[7] = -1;
                }

                // Each of the four panel values eases an eighth of the way to its target per
                // frame; a hidden target of -50000 drives y far up, off screen.
                if (pageFlip[0] != pageFlip[4])
                {
                    pageFlip[0] += pageFlip[4]-pageFlip[0]>>3;
                }
                if (pageFlip[1] != pageFlip[5])
                {
                    pageFlip[1] += pageFlip[5]-pageFlip[1]>>3;
                }
                if (pageFlip[2] != pageFlip[6])
                {
                    pageFlip[2] += pageFlip[6]-pageFlip[2]>>3;
                }
                if (pageFlip[3] != pageFlip[7])
                {
                    pageFlip[3] += pageFlip[7]-pageFlip[3]>>3;
                }
                break;

            case 3:     // instructions
            case 4:     // about
                // Scrolling only runs when the wrapped text minus 50 pixels is taller than the
                // screen; short texts stay at textScroll 0.
                if (lines.length*smallFont.getHeight()-50 > GameCanvas.screenHeight )
                {
                    if ((GameCanvas.canvas().heldKeys & 2) != 0)
                    {
                        // Holding up adds 34 units per frame of upward speed, capped at 1280 (5
                        // pixels per frame).
                        vel -= 34;
                        if (Math.abs(vel) > 1280)
                        {
                            vel = -1280;
                        }
                    }
                    else if ((GameCanvas.canvas().heldKeys & 0x40) != 0)
                    {
                        vel += 34;
                        if (Math.abs(vel) > 1280)
                        {
                            vel = 1280;
                        }
                    }
                    else
                    {
                        // With neither key held, the speed decays by a sixteenth per frame.
                        vel = vel*15/16;
                    }

                    // Positive speed moves the text up, because textScroll is subtracted from the
                    // draw position's zero point.
                    textScroll -= vel;
                    // The lowest allowed scroll is the screen height minus the text height minus
                    // 49. For example, 40 lines of 13 pixels on a 208-pixel screen clamp at
                    // 208-520-49 = -361 pixels, and the speed is zeroed.
                    if (textScroll>>8 <= GameCanvas.screenHeight-lines.length*smallFont.getHeight()-50)
                    {
                        vel = 0;
                        textScroll = GameCanvas.screenHeight-lines.length*smallFont.getHeight()-49<<8;
                    }
                    else if (textScroll>= 0)
                    {
                        // At the top the scroll is held at -1 instead of 0, which
                        // paintInstructions reads as not scrolled.
                        vel = 0;
                        textScroll = -1;
                    }
                }

                // The soft key returns the instructions and about pages to the main menu.
                if( (GameCanvas.canvas().pressedKeys & 0x400) != 0 )
                {
                    goToState( 0 );
                }
                break;

            case 5:     // enter name
                // Left moves to the previous letter, wrapping from the first letter to the END
                // entry.
                if( (GameCanvas.canvas().pressedKeys & 4) != 0 )
                {
                    cursor--;
                    if( cursor < 0)
                    {
                        cursor = lines[0].length()-1;
                    }
                    // A letter more than 15 pixels up gets a fresh upward launch when the cursor
                    // reaches it.
                    if( letterOffset[cursor] < -3840 )
                    {
                        letterVelocity[cursor] = -511;
                    }
                }

                if( (GameCanvas.canvas().pressedKeys & 0x20) != 0 )
                {
                    cursor++;
                    if( cursor > lines[0].length()-1 )
                    {
                        cursor = 0;
                    }
                    if( letterOffset[cursor] < -3840 )
                    {
                        letterVelocity[cursor] = -511;
                    }
                }

                // Select either commits the name with END or appends the letter under the cursor.
                if( (GameCanvas.canvas().pressedKeys & 0x100) != 0 || (GameCanvas.canvas().pressedKeys & 0x200) != 0 )
                {
                    // END takes effect only with a non-empty name and no transition running. The
                    // score is stored before enteredName and the score are cleared.
                    if( enteredName.length() > 0 && cursor == lines[0].length()-1 && pageSt == 0 )
                    {
                        HighScoreStore.commitBuffers();
                        goToState( from );

                        // The name and score are stored after the transition is requested; the
                        // pending state change only takes effect on later frames.
                        HighScoreStore.addScore( enteredName, HighscoreScreen.score );
                        enteredName = "";
                        HighscoreScreen.score = 0;
                    }
                    else if( enteredName.length() < 8 && cursor != lines[0].length()-1 )
                    {
                        // The END sentinel is excluded by the cursor check, so only real letters
                        // are appended, up to 8 of them.
                        enteredName += "" + lines[0].charAt(cursor);
                    }
                }

                // The soft key deletes the last typed character; with an empty name it does
                // nothing.
                if( (GameCanvas.canvas().pressedKeys & 0x400) != 0 && enteredName.length() > 0 )
                {
                    enteredName=enteredName.substring(0, enteredName.length()-1);
                }

                // This rewrites the shared optBox row of the name screen: with an empty name only
                // the bit-1 icon is shown, otherwise bits 1 and 2.
                if (enteredName.length() == 0)
                {
                    optBox[mmState][0] = 1;
                }
                else
                {
                    optBox[mmState][0] = 3;
                }

                // Each letter is 20 pixels wide in paint, so this target puts the selected letter
                // at the strip's centre position. For example, cursor 3 gives -60 pixels.
                letterTargetX = cursor*-20<<8;
                if( letterX != letterTargetX )
                    letterX -= letterX - letterTargetX>>2;

                // A selected letter that is at rest is launched upwards at once.
                if( letterVelocity[cursor] == -9999 )
                {
                    letterVelocity[cursor] = -511;
                }

                // Bounce the letters
                for (int i = 0; i < letterOffset.length; i++)
                {
                    // Each moving letter gains 51 units of downward speed per frame. From a launch
                    // at -511 it lands on the 20th frame, when its speed is +509 and the summed
                    // offset first turns positive.
                    if (letterVelocity[i] != -9999)
                    {
                        letterVelocity[i] += 51;
                        letterOffset[i] += letterVelocity[i];
                        if (letterOffset[i] > 0 && i == cursor)
                        {
                            // The selected letter never settles: every landing relaunches it at
                            // -511.
                            letterVelocity[cursor] = -511;
                            letterOffset[i] = 0;
                        }
                        if (letterOffset[i] > 0)
                        {
                            letterOffset[i] = 0;
                            // Other letters bounce back with seven eighths of their speed; the
                            // first bounce after a 509 landing leaves at -445.
                            letterVelocity[i] *= -1;
                            letterVelocity[i] = letterVelocity[i]*7/8;
                            // Once the rebound speed is weaker than -100, the letter is parked at
                            // rest with the -9999 mark.
                            if (letterVelocity[i] > -100)
                            {
                                letterOffset[i] = 0;
                                letterVelocity[i] = -9999;
                            }
                        }
                    }
                }

                // The shown score closes a thirty-second of the gap each frame and gains one extra
                // point while below. From 0 towards 1000, the first frame reaches 31+1 = 32, and
                // the extra point makes it reach the exact value.
                shownScore += HighscoreScreen.score-shownScore>>5;
                if (shownScore < HighscoreScreen.score)
                {
                    shownScore++;
                }

                // Each ship eases an eighth of the way across in x, while y moves down by at most
                // 2048 units (8 pixels) per frame; a target above the ship is reached in one step.
                for (int i = 0; i < shipPositions.length; i++)
                {
                    if( shipPositions[i][2] != 1 )
                    {
                        shipPositions[i][0] += shipTargets[i][0]-shipPositions[i][0]>>3;
                        shipPositions[i][1] += shipTargets[i][1]-shipPositions[i][1] > 2048 ? 2048 : shipTargets[i][1]-shipPositions[i][1];
                    }
                    else if (shipPositions[i][0] == shipTargets[i][0] && shipPositions[i][1] == shipTargets[i][1])
                    {
                        shipPositions[i][4] = 1;
                    }
                }
                break;

            case 6:     // high scores
                // The high-score list scrolls like the instructions, except that it always scrolls
                // and each entry is two small-font heights tall.
                if( (GameCanvas.canvas().heldKeys & 2) != 0 )
                {
                    vel -= 34;
                    if( Math.abs( vel ) > 1280 )
                    {
                        vel = -1280;
                    }
                }
                else if( (GameCanvas.canvas().heldKeys & 0x40) != 0 )
                {
                    vel += 34;
                    if( Math.abs( vel ) > 1280 )
                    {
                        vel = 1280;
                    }
                }
                else
                {
                    vel = vel*15/16;
                }

                textScroll -= vel;
                // Same clamp as the text pages, using the number of score slots times two line
                // heights as the content height.
                if (textScroll>>8 <= GameCanvas.screenHeight-HighScoreStore.scores.length*(smallFont.getHeight()*2)-50)
                {
                    vel = 0;
                    textScroll = GameCanvas.screenHeight-HighScoreStore.scores.length*(smallFont.getHeight()*2)-49<<8;
                }
                else if (textScroll>= 0)
                {
                    vel = 0;
                    textScroll = -1;
                }

                if( (GameCanvas.canvas().pressedKeys & 0x400) != 0 )
                {
                    goToState( 0 );
                }
                break;

            case 7:     // graphics choice
                // The graphics panel is rebuilt whenever it is hidden and the page is not leaving,
                // so it reappears around row 0 after each arrival.
                if (pageFlip[5] == -50000 && pageSt != 1)
                {
                    pageFlip[0] = (GameCanvas.screenWidth/18)<<8;
                    pageFlip[1] = 0;
                    pageFlip[2] = GameCanvas.screenWidth-(GameCanvas.screenWidth/18)*2<<8;
                    pageFlip[3] = 0;
                    pageFlip[4] = (GameCanvas.screenWidth/18)<<8;
                    // The first row's panel is centred on a block two marker widths tall, then
                    // raised by half a marker width.
                    pageFlip[5] = (GameCanvas.screenHeight-markerSprite.frameWidth(2)*2>>1)-(markerSprite.frameWidth(2)>>1)<<8;
                    pageFlip[6] = GameCanvas.screenWidth-(GameCanvas.screenWidth/18)*2<<8;
                    pageFlip[7] = markerSprite.frameWidth(2)*2<<8;
                }

                if( (GameCanvas.canvas().pressedKeys & 2) != 0 )
                {
                    cursor--;
                    if(cursor < 0)
                    {
                        cursor = 0;
                    }

                    // Up selects the normal graphics row and moves the panel back to the row-0
                    // position.
                    pageFlip[5] = (GameCanvas.screenHeight-markerSprite.frameWidth(2)*2>>1)-(markerSprite.frameWidth(2)>>1)<<8;
                    pageFlip[7] = markerSprite.frameWidth(2)*2<<8;
                }
                else if( (GameCanvas.canvas().pressedKeys & 0x40) != 0 )
                {
                    cursor++;
                    if( cursor > 1 )
                    {
                        cursor = 1;
                    }

                    // Down selects the C64 row, whose panel sits three frame-1 marker widths plus
                    // half a frame-2 width above the bottom edge.
                    pageFlip[5] = GameCanvas.screenHeight-markerSprite.frameWidth(1)*3-(markerSprite.frameWidth(2)>>1)<<8;
                    pageFlip[7] = markerSprite.frameWidth(2)*2<<8;
                }

                if( (GameCanvas.canvas().pressedKeys & 0x100) != 0 || (GameCanvas.canvas().pressedKeys & 0x200) != 0 )
                {
                    switch (cursor)
                    {
                        case 0:
                            // Cursor 0 selects graphics set 1 and cursor 1 selects set 2.
                            JupiterLander.GAME_GFX  = 1;
                            break;

                        case 1:
                            JupiterLander.GAME_GFX  = 2;
                            break;

                        default:
                            break;
                    }

                    // Any graphics pick starts the game. cursor values other than 0 or 1 leave
                    // GAME_GFX unchanged.
                    goToState( 10 );
                    pageFlip[5] = -50000;
                    pageFlip[7] = -1;
                    returnToNewGame = false;
                }

                // The soft key goes back to the new-game dialog when the choice was opened from
                // there, otherwise to the main menu.
                if((GameCanvas.canvas().pressedKeys & 0x400) != 0)
                {
                    if( returnToNewGame )
                    {
                        goToState( 13 );
                        pageFlip[5] = -50000;
                        pageFlip[7] = -1;
                        returnToNewGame = false;
                    }
                    else
                    {
                        goToState( 0 );
                    }

                    pageFlip[5] = -50000;
                    pageFlip[7] = -1;
                }

                if (pageFlip[0] != pageFlip[4])
                {
                    pageFlip[0] += pageFlip[4]-pageFlip[0]>>3;
                }
                if (pageFlip[1] != pageFlip[5])
                {
                    pageFlip[1] += pageFlip[5]-pageFlip[1]>>3;
                }
                if (pageFlip[2] != pageFlip[6])
                {
                    pageFlip[2] += pageFlip[6]-pageFlip[2]>>3;
                }
                if (pageFlip[3] != pageFlip[7])
                {
                    pageFlip[3] += pageFlip[7]-pageFlip[3]>>3;
                }
                break;

            case 8:     // pause
                // In the pause state only the soft key is handled, and it returns to the main
                // menu.
                if( ( GameCanvas.canvas().pressedKeys & 0x400 ) != 0 )
                {
                    goToState( 0 );
                }
                break;

            case 12:    // resume or start a new game
                // Cursor 0 resumes the stored game; cursor 1 opens the new-game confirmation.
                if( (GameCanvas.canvas().pressedKeys & 0x100) != 0 || (GameCanvas.canvas().pressedKeys & 0x200) != 0 )
                {
                    switch( cursor )
                    {
                        case 0:
                            goToState( 10 );
                            // Resuming restores level, score, fuel, graphics and bonus
                            // counts from the stored settings before the game state is entered.
                            MinigameScreen.level        = HighScoreStore.settings[HighScoreStore.levelIndex];
                            HighscoreScreen.score       = HighScoreStore.settings[HighScoreStore.scoreIndex];
                            HighscoreScreen.fuel        = HighScoreStore.settings[HighScoreStore.fuelIndex];
                            JupiterLander.GAME_GFX      = HighScoreStore.settings[HighScoreStore.gfxIndex];
                            HighscoreScreen.landingsX2     = HighScoreStore.settings[HighScoreStore.x2Index];
                            HighscoreScreen.landingsX5     = HighScoreStore.settings[HighScoreStore.x5Index];
                            HighscoreScreen.landingsX10    = HighScoreStore.settings[HighScoreStore.x10Index];
                            JupiterLander.gameResume = true;
                            break;

                        case 1:
                            goToState( 13 );
                            break;

                        default:
                            break;
                    }

                    pageFlip[5] = -50000;
                    pageFlip[7] = -1;
                }

                // The soft key abandons the dialog for the main menu.
                if( (GameCanvas.canvas().pressedKeys & 0x400) != 0 )
                {
                    goToState( 0 );

                    pageFlip[5] = -50000;
                    pageFlip[7] = -1;
                }

                // Same rebuild rule as the other dialogs: hidden target and no leave in progress.
                if (pageFlip[5] == -50000 && pageSt != 1)
                {
                    pageFlip[0] = (GameCanvas.screenWidth/18)<<8;
                    pageFlip[1] = 0;
                    pageFlip[2] = GameCanvas.screenWidth-(GameCanvas.screenWidth/18)*2<<8;
                    pageFlip[3] = 0;
                    pageFlip[4] = (GameCanvas.screenWidth/18)<<8;
                    // The panel sits just above the first answer, drawn at half the screen height.
                    // With a 208-pixel screen and a 13-pixel bold font, y is 104-6+1 = 99 and the
                    // height is 13*5/2 = 32, drawn 5 pixels taller.
                    pageFlip[5] = (GameCanvas.screenHeight>>1)-(boldFont.getHeight()>>1)+1<<8;
                    pageFlip[6] = GameCanvas.screenWidth-(GameCanvas.screenWidth/18)*2<<8;
                    pageFlip[7] = boldFont.getHeight()*5/2<<8;
                }

                if( (GameCanvas.canvas().pressedKeys & 2) != 0 )
                {
                    cursor--;
                    if( cursor < 0 )
                    {
                        cursor = 0;
                    }

                    pageFlip[5] = (GameCanvas.screenHeight>>1)-(boldFont.getHeight()>>1)+1<<8;
                    pageFlip[7] = boldFont.getHeight()*5/2<<8;
                }
                else if( (GameCanvas.canvas().pressedKeys & 0x40) != 0 )
                {
                    cursor++;
                    if( cursor > 1 )
                    {
                        cursor = 1;
                    }

                    // The second answer is drawn at three quarters of the screen height, 156
                    // pixels on a 208-pixel screen, so its panel y is 151.
                    pageFlip[5] = GameCanvas.screenHeight*3/4-(boldFont.getHeight()>>1)+1<<8;
                    pageFlip[7] = boldFont.getHeight()*5/2<<8;
                }

                // On the soft key the settings are also saved before returning to the main menu.
                if( (GameCanvas.canvas().pressedKeys & 0x400) != 0 )
                {
                    HighScoreStore.save( false );
                    goToState( 0 );

                    pageFlip[5] = -50000;
                    pageFlip[7] = -1;
                }

                if (pageFlip[0] != pageFlip[4])
                {
                    pageFlip[0] += pageFlip[4]-pageFlip[0]>>3;
                }
                if (pageFlip[1] != pageFlip[5])
                {
                    pageFlip[1] += pageFlip[5]-pageFlip[1]>>3;
                }
                if (pageFlip[2] != pageFlip[6])
                {
                    pageFlip[2] += pageFlip[6]-pageFlip[2]>>3;
                }
                if (pageFlip[3] != pageFlip[7])
                {
                    pageFlip[3] += pageFlip[7]-pageFlip[3]>>3;
                }
                break;

            case 13:    // confirm new game
                // The new-game confirmation rebuilds the same two-row panel as the resume dialog.
                if (pageFlip[5] == -50000 && pageSt != 1)
                {
                    pageFlip[0] = (GameCanvas.screenWidth/18)<<8;
                    pageFlip[1] = 0;
                    pageFlip[2] = GameCanvas.screenWidth-(GameCanvas.screenWidth/18)*2<<8;
                    pageFlip[3] = 0;
                    pageFlip[4] = (GameCanvas.screenWidth/18)<<8;
                    pageFlip[5] = (GameCanvas.screenHeight>>1)-(boldFont.getHeight()>>1)+1<<8;
                    pageFlip[6] = GameCanvas.screenWidth-(GameCanvas.screenWidth/18)*2<<8;
                    pageFlip[7] = boldFont.getHeight()*5/2<<8;
                }

                if( (GameCanvas.canvas().pressedKeys & 0x100) != 0 || (GameCanvas.canvas().pressedKeys & 0x200) != 0 )
                {
                    switch( cursor )
                    {
                        case 0:
                            // No returns to the resume dialog and marks the game as one to resume.
                            goToState( 12 );
                            JupiterLander.gameResume = true;
                            break;

                        case 1:
                            // Yes goes through the graphics choice only in C64 mode, and records
                            // that the choice must return here on the soft key.
                            if( HighScoreStore.settings[HighScoreStore.c64Index] == 1 )
                            {
                                goToState( 7 );
                                returnToNewGame = true;
                                cursor       = 0;
                            }
                            else
                            {
                                JupiterLander.GAME_GFX = 1;
                                goToState( 10 );
                            }

                            // Either way of confirming a new game clears the resume mark.
                            JupiterLander.gameResume = false;
                            break;

                        default:
                            break;
                    }

                    pageFlip[5] = -50000;
                    pageFlip[7] = -1;
                }

                if( (GameCanvas.canvas().pressedKeys & 0x400) != 0 )
                {
                    // The soft key also returns to the resume dialog.
                    goToState( 12 );

                    pageFlip[5] = -50000;
                    pageFlip[7] = -1;
                }

                if( (GameCanvas.canvas().pressedKeys & 2) != 0 )
                {
                    cursor--;
                    if( cursor < 0 )
                    {
                        cursor = 0;
                    }

                    pageFlip[5] = (GameCanvas.screenHeight>>1)-(boldFont.getHeight()>>1)+1<<8;
                    pageFlip[7] = boldFont.getHeight()*5/2<<8;
                }
                else if( (GameCanvas.canvas().pressedKeys & 0x40) != 0 )
                {
                    cursor++;
                    if( cursor > 1 )
                    {
                        cursor = 1;
                    }

                    pageFlip[5] = GameCanvas.screenHeight*3/4-(boldFont.getHeight()>>1)+1<<8;
                    pageFlip[7] = boldFont.getHeight()*5/2<<8;
                }

                if (pageFlip[0] != pageFlip[4])
                {
                    pageFlip[0] += pageFlip[4]-pageFlip[0]>>3;
                }
                if (pageFlip[1] != pageFlip[5])
                {
                    pageFlip[1] += pageFlip[5]-pageFlip[1]>>3;
                }
                if (pageFlip[2] != pageFlip[6])
                {
                    pageFlip[2] += pageFlip[6]-pageFlip[2]>>3;
                }
                if (pageFlip[3] != pageFlip[7])
                {
                    pageFlip[3] += pageFlip[7]-pageFlip[3]>>3;
                }
                break;

            case 14:    // confirm exit
            case 18:    // confirm leaving for more games
                // The exit dialog and the more-games dialog share this code; they differ only in
                // the question text built by createPageLines.
                if( (GameCanvas.canvas().pressedKeys & 0x100) != 0 || (GameCanvas.canvas().pressedKeys & 0x200) != 0 )
                {
                    switch( cursor )
                    {
                        case 0: // no
                            // No returns to the main menu and drops any pending more-games
                            // request.
                            goToState( 0 );
                            JupiterLander.gotoGetMoreGames = false;
                            break;

                        case 1: // yes
                            // Yes enters state 11, which at the transition midpoint clears both
                            // running flags; gotoGetMoreGames keeps the value set by the main
                            // menu.
                            goToState( 11 );
                            break;

                        default:
                            break;
                    }

                    pageFlip[5] = -50000;
                    pageFlip[7] = -1;
                }

                if( (GameCanvas.canvas().pressedKeys & 0x400) != 0 )
                {
                    // The soft key behaves like No.
                    goToState( 0 );

                    pageFlip[5] = -50000;
                    pageFlip[7] = -1;
                    JupiterLander.gotoGetMoreGames = false;
                }

                if (pageFlip[5] == -50000 && pageSt != 1)
                {
                    pageFlip[0] = (GameCanvas.screenWidth/18)<<8;
                    pageFlip[1] = 0;
                    pageFlip[2] = GameCanvas.screenWidth-(GameCanvas.screenWidth/18)*2<<8;
                    pageFlip[3] = 0;
                    pageFlip[4] = (GameCanvas.screenWidth/18)<<8;
                    pageFlip[5] = (GameCanvas.screenHeight>>1)-(boldFont.getHeight()>>1)+1<<8;
                    pageFlip[6] = GameCanvas.screenWidth-(GameCanvas.screenWidth/18)*2<<8;
                    pageFlip[7] = boldFont.getHeight()*5/2<<8;
                }

                if( (GameCanvas.canvas().pressedKeys & 2) != 0 )
                {
                    cursor--;
                    if( cursor < 0 )
                    {
                        cursor = 0;
                    }

                    pageFlip[5] = (GameCanvas.screenHeight>>1)-(boldFont.getHeight()>>1)+1<<8;
                    pageFlip[7] = boldFont.getHeight()*5/2<<8;
                }
                else if( (GameCanvas.canvas().pressedKeys & 0x40) != 0 )
                {
                    cursor++;
                    if( cursor > 1 )
                    {
                        cursor = 1;
                    }

                    pageFlip[5] = GameCanvas.screenHeight*3/4-(boldFont.getHeight()>>1)+1<<8;
                    pageFlip[7] = boldFont.getHeight()*5/2<<8;
                }

                if (pageFlip[0] != pageFlip[4])
                {
                    pageFlip[0] += pageFlip[4]-pageFlip[0]>>3;
                }
                if (pageFlip[1] != pageFlip[5])
                {
                    pageFlip[1] += pageFlip[5]-pageFlip[1]>>3;
                }
                if (pageFlip[2] != pageFlip[6])
                {
                    pageFlip[2] += pageFlip[6]-pageFlip[2]>>3;
                }
                if (pageFlip[3] != pageFlip[7])
                {
                    pageFlip[3] += pageFlip[7]-pageFlip[3]>>3;
                }
                break;

            case 16:    // language selection
                // The language panel is rebuilt around the first row whenever it is hidden and no
                // leave is in progress.
                if (pageFlip[5] == -50000 && pageSt != 1)
                {
                    pageFlip[0] = (GameCanvas.screenWidth/18)<<8;
                    pageFlip[1] = 0;
                    pageFlip[2] = GameCanvas.screenWidth-(GameCanvas.screenWidth/18)*2<<8;
                    pageFlip[3] = 0;
                    pageFlip[4] = (GameCanvas.screenWidth/18)<<8;
                    pageFlip[5] = (GameCanvas.screenHeight/5)-(markerSprite.frameWidth(2)/4)-2<<8;
                    pageFlip[6] = GameCanvas.screenWidth-(GameCanvas.screenWidth/18)*2<<8;
                    pageFlip[7] = markerSprite.frameWidth(2)+(markerSprite.frameWidth(2)/5)<<8;
                }

                if( (GameCanvas.canvas().pressedKeys & 2) != 0 )
                {
                    if( pageFlip[5] != -50000 )
                    {
                        cursor--;
                        if( cursor < 0 )
                        {
                            cursor = 0;
                        }
                    }
                }
                else if( (GameCanvas.canvas().pressedKeys & 0x40) != 0 && pageFlip[5] != -50000 )
                {
                    // The cursor stops at the last language without wrapping.
                    cursor++;
                    // One row per language entry in languageNames.
                    if( cursor > HighScoreStore.languageNames.length-1 )
                    {
                        cursor = HighScoreStore.languageNames.length-1;
                    }
                }

                if( pageFlip[5] != -50000 )
                {
                    // Language rows are two bold lines apart, the same spacing used by rowHeight in
                    // paint.
                    pageFlip[5] = (GameCanvas.screenHeight/5)-(markerSprite.frameWidth(2)/4)-2+boldFont.getHeight()*2*cursor<<8;
                    pageFlip[7] = markerSprite.frameWidth(2)+(markerSprite.frameWidth(2)/5)<<8;
                }

                // Choosing the current language again only returns to the options; a different one
                // is stored and flagged, and the strings are reloaded during the transition.
                if( (GameCanvas.canvas().pressedKeys & 0x100) != 0 || (GameCanvas.canvas().pressedKeys & 0x200) != 0 )
                {
                    if( HighScoreStore.languageIndex != cursor )
                    {
                        HighScoreStore.languageIndex = cursor;
                        languageChanged = true;
                        cursor           = 0;
                    }

                    // goToState also resets cursor, because the state changes from 16 to 1.
                    goToState( 1 );
                }

                if( (GameCanvas.canvas().pressedKeys & 0x400) != 0 )
                {
                    goToState( 1 );

                    // Disables sliding window
                    pageFlip[5] = -50000;
                    pageFlip[7] = -1;
                }

                if (pageFlip[0] != pageFlip[4])
                {
                    pageFlip[0] += pageFlip[4]-pageFlip[0]>>3;
                }
                if (pageFlip[1] != pageFlip[5])
                {
                    pageFlip[1] += pageFlip[5]-pageFlip[1]>>3;
                }
                if (pageFlip[2] != pageFlip[6])
                {
                    pageFlip[2] += pageFlip[6]-pageFlip[2]>>3;
                }
                if (pageFlip[3] != pageFlip[7])
                {
                    pageFlip[3] += pageFlip[7]-pageFlip[3]>>3;
                }
                break;

            case 17:    // confirm reset
                // Both answers return to the options; only Yes resets the stored settings to their
                // defaults.
                if( (GameCanvas.canvas().pressedKeys & 0x100) != 0 || (GameCanvas.canvas().pressedKeys & 0x200) != 0 )
                {
                    switch( cursor )
                    {
                        case 0:   // Cancel
                            goToState( 1 );
                            break;

                        case 1:   // Reset
                            goToState( 1 );
                            HighScoreStore.resetDefaults();
                            break;

                        default:
                            break;
                    }

                    // Disables sliding window
                    pageFlip[5] = -50000;
                    pageFlip[7] = -1;
                }

                if( (GameCanvas.canvas().pressedKeys & 0x400) != 0 )
                {
                    // The soft key returns to the options without resetting.
                    goToState( 1 );

                    // Disables sliding window
                    pageFlip[5] = -50000;
                    pageFlip[7] = -1;
                }

                // Same two-row panel as the other yes/no dialogs.
                if (pageFlip[5] == -50000 && pageSt != 1)
                {
                    pageFlip[0] = (GameCanvas.screenWidth/18)<<8;
                    pageFlip[1] = 0;
                    pageFlip[2] = GameCanvas.screenWidth-(GameCanvas.screenWidth/18)*2<<8;
                    pageFlip[3] = 0;
                    pageFlip[4] = (GameCanvas.screenWidth/18)<<8;
                    pageFlip[5] = (GameCanvas.screenHeight>>1)-(boldFont.getHeight()>>1)+1<<8;
                    pageFlip[6] = GameCanvas.screenWidth-(GameCanvas.screenWidth/18)*2<<8;
                    pageFlip[7] = boldFont.getHeight()*5/2<<8;
                }

                if( (GameCanvas.canvas().pressedKeys & 2) != 0 )
                {
                    cursor--;
                    if( cursor < 0 )
                    {
                        cursor = 0;
                    }

                    pageFlip[5] = (GameCanvas.screenHeight>>1)-(boldFont.getHeight()>>1)+1<<8;
                    pageFlip[7] = boldFont.getHeight()*5/2<<8;
                }
                else if( (GameCanvas.canvas().pressedKeys & 0x40) != 0 )
                {
                    cursor++;
                    if( cursor > 1 )
                    {
                        cursor = 1;
                    }

                    pageFlip[5] = GameCanvas.screenHeight*3/4-(boldFont.getHeight()>>1)+1<<8;
                    pageFlip[7] = boldFont.getHeight()*5/2<<8;
                }

                if (pageFlip[0] != pageFlip[4])
                {
                    pageFlip[0] += pageFlip[4]-pageFlip[0]>>3;
                }
                if (pageFlip[1] != pageFlip[5])
                {
                    pageFlip[1] += pageFlip[5]-pageFlip[1]>>3;
                }
                if (pageFlip[2] != pageFlip[6])
                {
                    pageFlip[2] += pageFlip[6]-pageFlip[2]>>3;
                }
                if (pageFlip[3] != pageFlip[7])
                {
                    pageFlip[3] += pageFlip[7]-pageFlip[3]>>3;
                }
                break;

            case 19:    // mini game
                // The soft key leaves the mini game for the main menu.
                if( (GameCanvas.canvas().pressedKeys & 0x400) != 0 )
                {
                    goToState( 0 );
                    // Leaving the mini game sets minigameState 9, which scrolls its panel out.
                    HighscoreScreen.minigameState = 9;
                }

                // The mini game is updated every frame while this state is current, also during
                // its own leave transition.
                MinigameScreen.minigame.updateMinigame();
                break;

            default:
                break;
        }
        // The count advances after all input, so paint sees the value of the just-finished update.
        tickCount++;
    }

    // ---------------------------------------------------------------------------
    // Per-state render. Layered (back to front): tiled wallpaper, caption bar,
    // state-specific drawing, and finally the soft-key icons in the lower
    // corners.
    // ---------------------------------------------------------------------------
    public final void paint( Graphics g )
    {
        // Global clip
        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

        // The small font is the default; states that need bold set it themselves.
        g.setFont( smallFont );

        // Background tiles
        for( int y = 0;  y < tileAnim.length;  y++ )
        {
            // Each row is tiled across the width in 64-pixel steps and drawn as frame tileAnim+1,
            // so values 0 to count-1 map to frames 1 to count.
            for (int x = 0; x < GameCanvas.screenWidth; x += 64)
            {
                bgTilesSheet.draw( g, x, y<<6, tileAnim[y]+1, false );
            }
        }

        // Caption bar borders
        for( int x = 0;  x < GameCanvas.screenWidth;  x += viewportBorder.frameWidth(1) )
        {
            // The border lines and the bar between them move down with xoff during transitions.
            // The gap between the lines is the current captionHeight.
            viewportBorder.draw( g, x, optBox[mmState][3]+(xoff>>8), 2 /* top line */, false );
            viewportBorder.draw( g, x, optBox[mmState][3]+captionHeight+viewportBorder.frameHeight(1)+(xoff>>8), 1 /* bottom line */, false );
        }

        // The bar fill sits between the two border lines and has the current captionHeight, so it
        // vanishes when the bar is closed.
        g.setColor( captionColor );
        g.fillRect( 0, optBox[mmState][3]+viewportBorder.frameHeight(1)+(xoff>>8), GameCanvas.screenWidth, captionHeight );

        // draw caption bar items
        if( pageSt == 0 && menu != null )
        {
            // Calc offset to position variable width menu items
            int offset   = 0;

            // Captions are drawn only while idle, so they never appear on a half-closed bar.
            g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            g.setFont( boldFont );
            // Each caption is drawn at menuX plus the widths of the captions before it, each
            // followed by a 35-pixel gap, the same offset rule as in buildMenuItems.
            for( int i = 0;  i < menu.length;  i++ )
            {
                if( menu[i]!=null )
                {
                    if( i == menuItem )
                    {
                        // The selected caption gets one colour and all others another; arrows are
                        // added only when there is more than one caption.
                        g.setColor( 2395332 );

                        // The arrows sit 2 pixels outside the selected caption and move out by one
                        // more pixel on half of every eight frames.
                        if(menu.length > 1)
                        {
                            // arrows left and right of the selected item
                            arrows.draw( g, (menuX+offset>>8)-arrows.frameWidth(3)-2-tickCount%8/4, menuY+( boldFont.getHeight()-arrows.frameHeight(3)>>1 ), 3 );
                            arrows.draw( g, (menuX+offset>>8)+boldFont.stringWidth( menu[i] )+2+tickCount%8/4, menuY+( boldFont.getHeight()-arrows.frameHeight(3)>>1 ), 4 );
                        }
                    }
                    else
                    {
                        g.setColor( 9556725 );
                    }

                    g.drawString( menu[i], menuX+offset>>8, menuY, 0 );

                    // Widths are measured with smallFont, matching buildMenuItems and the left and
                    // right handlers, so the drawn positions agree with the centring targets.
                    offset       += ( smallFont.stringWidth( menu[i] )<<8 ) + (35<<8);
                }
            }
        }

        // paint below the caption bar
        g.setClip( 0, optBox[mmState][3]+captionHeight+viewportBorder.frameHeight(1)*2+(xoff>>8), GameCanvas.screenWidth, GameCanvas.screenHeight );

        // The clip set just before this starts below the caption bar, moved by xoff, so page
        // content slides with the bar during transitions.
        switch( mmState )
        {
            case 0:
            {
                // On screens shorter than 230 pixels the two title decals are stacked against the
                // bottom edge; on taller screens each y expression is halved, which lifts them
                // towards the middle.
                if (GameCanvas.screenHeight < 230)
                {
                    titleDecals.draw(g, GameCanvas.screenWidth - titleDecals.frameWidth(2) >> 1, GameCanvas.screenHeight - titleDecals.frameHeight(1) - titleDecals.frameHeight(2) + 3, 2, false);
                    titleDecals.draw(g, GameCanvas.screenWidth - titleDecals.frameWidth(1) >> 1, GameCanvas.screenHeight - titleDecals.frameHeight(1) - 3, 1, false);
                }
                else
                {
                    titleDecals.draw(g, GameCanvas.screenWidth - titleDecals.frameWidth(2) >> 1, GameCanvas.screenHeight - titleDecals.frameHeight(1) - titleDecals.frameHeight(2) + 3 >> 1, 2, false);
                    titleDecals.draw(g, GameCanvas.screenWidth - titleDecals.frameWidth(1) >> 1, GameCanvas.screenHeight - titleDecals.frameHeight(1) / 2 - 3 >> 1, 1, false);
                }

                break;
            }

            case 1:
            {
                g.setColor(16777215);
                // The frame is three rounded rectangles offset by one pixel to the left and up,
                // which makes the outline thicker.
                g.drawRoundRect(pageFlip[0] >> 8, pageFlip[1] >> 8, pageFlip[2] >> 8, (pageFlip[3] >> 8) + 5, 15, 15);
                g.drawRoundRect((pageFlip[0] >> 8) - 1, pageFlip[1] >> 8, pageFlip[2] >> 8, (pageFlip[3] >> 8) + 5, 15, 15);
                g.drawRoundRect((pageFlip[0] >> 8) - 1, (pageFlip[1] >> 8) - 1, pageFlip[2] >> 8, (pageFlip[3] >> 8) + 5, 15, 15);
                // Option rows start at a fifth of the screen height and are three bold heights
                // apart, the same spacing the panel target uses.
                final int bt = (GameCanvas.screenHeight / 5);
                final int p = boldFont.getHeight() * 3;
                g.setFont(boldFont);
                g.setColor(16777215);
                // Only the four labels are drawn as rows; the on/off words are appended to rows 0
                // and 1.
                for (int i = 0; i < text.length - 2; ++i)
                {
                    g.drawString(text[i], GameCanvas.screenWidth - boldFont.stringWidth(text[i]) >> 1, bt + (i * p), 0);

                    if (i == 0)
                    {
                        // The on/off word follows the centred label with a 2-pixel gap.
                        g.drawString(JupiterLander.soundsEnabled ? text[4] : text[5], (GameCanvas.screenWidth - boldFont.stringWidth(text[i]) >> 1) + boldFont.stringWidth(text[i]) + 2, bt + (i * p), 0);

                        // When row 0 is selected its marker cycles through frames 3, 4 and 5,
                        // changing every four frames.
                        if (cursor == i)
                        {
                            markerSprite.draw(g, (GameCanvas.screenWidth - boldFont.stringWidth(text[i]) >> 1) - markerSprite.frameWidth(3) - 5, bt + (i * p) - markerSprite.frameHeight(3) / 4, 3 + tickCount % 12 / 4, false);
                        }
                        else
                        {
                            markerSprite.draw(g, (GameCanvas.screenWidth - boldFont.stringWidth(text[i]) >> 1) - markerSprite.frameWidth(3) - 5, bt + (i * p) - markerSprite.frameHeight(3) / 4, 3, false);
                        }

                        // While sound is off, marker frame 2 is drawn over the row-0 marker.
                        if (!JupiterLander.soundsEnabled)
                        {
                            markerSprite.draw(g, (GameCanvas.screenWidth - boldFont.stringWidth(text[i]) >> 1) - markerSprite.frameWidth(3) - 5, bt + (i * p) - markerSprite.frameHeight(3) / 4, 2, false);
                        }
                    }
                    else if (i == 1)
                    {
                        g.drawString(JupiterLander.vibraEnabled ? text[4] : text[5], (GameCanvas.screenWidth - boldFont.stringWidth(text[i]) >> 1) + boldFont.stringWidth(text[i]) + 2, bt + (i * p), 0);

                        // When row 1 is selected its marker shifts 3 pixels right on every other
                        // frame.
                        if (cursor == i)
                        {
                            markerSprite.draw(g, (GameCanvas.screenWidth - boldFont.stringWidth(text[i]) >> 1) - markerSprite.frameWidth(3) - 5 + tickCount % 2 * 3, bt + (i * p) - markerSprite.frameHeight(1) / 4, 1, false);
                        }
                        else
                        {
                            markerSprite.draw(g, (GameCanvas.screenWidth - boldFont.stringWidth(text[i]) >> 1) - markerSprite.frameWidth(3) - 5, bt + (i * p) - markerSprite.frameHeight(1) / 4, 1, false);
                        }

                        if (!JupiterLander.vibraEnabled)
                        {
                            markerSprite.draw(g, (GameCanvas.screenWidth - boldFont.stringWidth(text[i]) >> 1) - markerSprite.frameWidth(3) - 5, bt + (i * p) - markerSprite.frameHeight(3) / 4, 2, false);
                        }
                    }

                    // arrows once the panel has settled
                    if (Math.abs(pageFlip[1] - pageFlip[5]) < 400 && pageFlip[1] > 0)
                    {
                        // The panel has settled when its y is less than 400 units (about 1.6
                        // pixels) from its target and positive; only then are the up and down
                        // arrows shown, except the down arrow on the last row and the up arrow on
                        // the first.
                        if (cursor != text.length - 3)
                        {
                            arrows.draw(g, GameCanvas.screenWidth - arrows.frameWidth(1) >> 1, bt + (cursor * p) + boldFont.getHeight() + 3 + tickCount % 12 / 4, 1);
                        }
                        if (cursor != 0)
                        {
                            arrows.draw(g, GameCanvas.screenWidth - arrows.frameWidth(2) >> 1, bt + (cursor * p) - 3 - tickCount % 12 / 4, 2);
                        }
                    }
                }
                break;
            }

            case 6:
            {
                // The scores are drawn here and, with the fall-through, paintInstructions is also
                // called, which draws nothing while lines is null.
                g.setColor(15658734);
                g.setFont( smallFont );
                paintScores(g);
            }
            // falls through; lines is null on the high-score screen
            case 3:
            case 4:
            {
                g.setColor(15658734);
                g.setFont( smallFont );
                paintInstructions(g);
                break;
            }

            // The letter strip scrolls horizontally by letterX and each letter bounces vertically
            // by its own offset.
            case 5:
            {
                g.setColor(16777215);
                g.setFont(boldFont);
                for (int i = 0; i < lines[0].length(); i++)
                {
                    // The END entry is greyed out while the name is empty, matching the rule that
                    // END only commits a non-empty name.
                    if (i == lines[0].length()-1 && enteredName.length() < 1)
                    {
                        g.setColor(4473924);
                    }
                    else if (i == cursor)
                    {
                        g.setColor(captionColor);
                    }
                    else
                    {
                        g.setColor(0xdddddd);
                    }
                    // Every entry but the last is a single letter; the last slot is drawn with the
                    // END text from lines[1].
                    if (i < lines[0].length()-1)
                    {
                        g.drawString("" + lines[0].charAt(i), (GameCanvas.screenWidth-6>>1)+i*20+(letterX>>8), GameCanvas.screenHeight-36+(letterOffset[i]>>8), 0);
                    }
                    else
                    {
                        g.drawString(lines[1], (GameCanvas.screenWidth-6>>1)+i*20+(letterX>>8), GameCanvas.screenHeight-36+(letterOffset[i]>>8), 0);
                    }
                }

                g.setColor(0xdddddd);

                // The name prompt and three multiplier rows use the same y formulas as the ship
                // targets in createPageLines, so the ships land beside the right label.
                g.drawString(lines[2]+enteredName,GameCanvas.screenWidth>>4, GameCanvas.screenHeight-(GameCanvas.screenHeight>>2)-GameCanvas.screenHeight/17, 0);
                g.drawString(lines[3],GameCanvas.screenWidth>>4, GameCanvas.screenHeight-(GameCanvas.screenHeight>>2)-GameCanvas.screenHeight/8*4-14, 0);
                g.drawString(lines[4],GameCanvas.screenWidth>>4, GameCanvas.screenHeight-(GameCanvas.screenHeight>>2)-GameCanvas.screenHeight/8*3-14, 0);
                g.drawString(lines[5],GameCanvas.screenWidth>>4, GameCanvas.screenHeight-(GameCanvas.screenHeight>>2)-GameCanvas.screenHeight/8*2-14, 0);
                g.drawString(lines[6],GameCanvas.screenWidth>>4, GameCanvas.screenHeight-(GameCanvas.screenHeight>>2)-GameCanvas.screenHeight/8-14, 0);

                // The counting score is right-aligned 5 pixels from the edge, on the same row as
                // the score label.
                g.drawString(""+shownScore, GameCanvas.screenWidth-(boldFont.stringWidth(""+shownScore)+5), GameCanvas.screenHeight-(GameCanvas.screenHeight>>2)-GameCanvas.screenHeight/8-14, 0);

                // Ships are drawn at their current eased positions; those still above the clip
                // start are hidden by the clip.
                for (int i = 0; i < shipTargets.length; i++)
                {
                    smallShip.draw(g, shipPositions[i][0]>>8, shipPositions[i][1]>>8, 1, false );
                }

                break;
            }

            case 7:
            {
                // bt is the y of the normal ship row and p the distance down to the C64 row, so
                // bt+cursor*p is the selected row's y.
                int bt = (GameCanvas.screenHeight-ship.frameHeight(1)*2>>1)+(ship.frameHeight(1)>>3);
                int p = GameCanvas.screenHeight-c64Ship.frameHeight(1)-(c64Ship.frameHeight(1)<<1)/3-((GameCanvas.screenHeight-ship.frameHeight(1)*2>>1)+(ship.frameHeight(1)>>3));
                g.setColor(16777215);
                g.drawRoundRect(pageFlip[0]>>8, pageFlip[1]>>8, pageFlip[2]>>8, (pageFlip[3]>>8)+5, 15, 15);
                g.drawRoundRect((pageFlip[0]>>8)-1, pageFlip[1]>>8, pageFlip[2]>>8, (pageFlip[3]>>8)+5, 15, 15);
                g.drawRoundRect((pageFlip[0]>>8)-1, (pageFlip[1]>>8)-1, pageFlip[2]>>8, (pageFlip[3]>>8)+5, 15, 15);

                ship.draw(g, GameCanvas.screenWidth-ship.frameWidth(1)>>2, (GameCanvas.screenHeight-ship.frameHeight(1)*2>>1)+(ship.frameHeight(1)>>3), 1, false);
                c64Ship.draw(g, GameCanvas.screenWidth-c64Ship.frameWidth(1)>>2, GameCanvas.screenHeight-c64Ship.frameHeight(1)-(c64Ship.frameHeight(1)<<1)/3, 1, false);

                g.setFont(boldFont);
                g.setColor(16777215);
                g.drawString(lines[0], GameCanvas.screenWidth+2>>1, (GameCanvas.screenHeight-ship.frameHeight(1)*2>>1)+(ship.frameHeight(1)>>3), 0);
                g.drawString(lines[1], GameCanvas.screenWidth+2>>1, GameCanvas.screenHeight-c64Ship.frameHeight(1)-(c64Ship.frameHeight(1)<<1)/3, 0);

                // arrows once the panel has settled
                if (Math.abs(pageFlip[1]-pageFlip[5]) < 400 && pageFlip[1] > 0)
                {
                    // On row 0 only the down arrow is shown below it; on row 1 only the up arrow
                    // above it.
                    if (cursor == 0)
                    arrows.draw( g, (GameCanvas.screenWidth-arrows.frameWidth(1))*2/3, bt+cursor*p+boldFont.getHeight()+3+tickCount%12/4, 1 );
                    if (cursor != 0)
                    arrows.draw( g, (GameCanvas.screenWidth-arrows.frameWidth(2))*2/3, bt+cursor*p-3-tickCount%12/4, 2 );
                }

                break;
            }

            case 12:
            case 13:
            case 14:
            case 17:
            case 18:
            {
                // The two answers are at half and three quarters of the screen height, so p is the
                // quarter-height step between them.
                int bt = GameCanvas.screenHeight/2;
                int p = GameCanvas.screenHeight*3/4-GameCanvas.screenHeight/2;
                g.setColor(16777215);
                g.drawRoundRect(pageFlip[0]>>8, pageFlip[1]>>8, pageFlip[2]>>8, (pageFlip[3]>>8)+5, 15, 15);
                g.drawRoundRect((pageFlip[0]>>8)-1, pageFlip[1]>>8, pageFlip[2]>>8, (pageFlip[3]>>8)+5, 15, 15);
                g.drawRoundRect((pageFlip[0]>>8)-1, (pageFlip[1]>>8)-1, pageFlip[2]>>8, (pageFlip[3]>>8)+5, 15, 15);
                g.setFont(boldFont);
                g.setColor(16777215);
                g.drawString(lines[0],GameCanvas.screenWidth-boldFont.stringWidth(lines[0])>>1, GameCanvas.screenHeight/2, 0);
                g.drawString(lines[1],GameCanvas.screenWidth-boldFont.stringWidth(lines[1])>>1, GameCanvas.screenHeight*3/4, 0);

                // The wrapped question lines are drawn above the answers, one bold height apart.
                for (int i = 0; i < lines1.length; i++)
                {
                    g.drawString(lines1[i],GameCanvas.screenWidth-boldFont.stringWidth(lines1[i])>>1, GameCanvas.screenHeight/6+boldFont.getHeight()*i, 0);
                }

                // arrows once the panel has settled
                if (Math.abs(pageFlip[1]-pageFlip[5]) < 400 && pageFlip[1] > 0)
                {
                    // As on the graphics screen, cursor 0 shows only the down arrow and cursor 1
                    // only the up arrow.
                    if (cursor == 0)
                    arrows.draw( g, GameCanvas.screenWidth-arrows.frameWidth(1)>>1, bt+cursor*p+boldFont.getHeight()+3+tickCount%12/4, 1 );
                    if (cursor != 0)
                    arrows.draw( g, GameCanvas.screenWidth-arrows.frameWidth(2)>>1, bt+cursor*p-3-tickCount%12/4, 2 );
                }

                break;
            }

            case 16:
            {
                // Language rows start at a fifth of the screen height and are two bold heights
                // apart, matching the panel target.
                int bt = (GameCanvas.screenHeight/5);
                g.setColor(16777215);
                g.drawRoundRect(pageFlip[0]>>8, pageFlip[1]>>8, pageFlip[2]>>8, (pageFlip[3]>>8)+5, 15, 15);
                g.drawRoundRect((pageFlip[0]>>8)-1, pageFlip[1]>>8, pageFlip[2]>>8, (pageFlip[3]>>8)+5, 15, 15);
                g.drawRoundRect((pageFlip[0]>>8)-1, (pageFlip[1]>>8)-1, pageFlip[2]>>8, (pageFlip[3]>>8)+5, 15, 15);
                int rowHeight = boldFont.getHeight()*2;

                g.setFont(boldFont);
                g.setColor(16777215);
                for (int i = 0; i < lines.length; i++)
                {
                    g.drawString(lines[i], GameCanvas.screenWidth-boldFont.stringWidth(lines[i])>>1, bt+(i*rowHeight), 0);
                }

                // arrows once the panel has settled
                if (Math.abs(pageFlip[1]-pageFlip[5]) < 400 && pageFlip[1] > 0)
                {
                    // The down arrow is hidden on the last language and the up arrow on the first.
                    if (cursor != lines.length-1)
                    arrows.draw( g, GameCanvas.screenWidth-arrows.frameWidth(1)>>1, bt+cursor*rowHeight+boldFont.getHeight()+3+tickCount%12/4, 1 );
                    if (cursor != 0)
                    arrows.draw( g, GameCanvas.screenWidth-arrows.frameWidth(2)>>1, bt+cursor*rowHeight-3-tickCount%12/4, 2 );
                }
                break;
            }

            case 19:
            {
                // The mini game draws its own menu screen and HUD inside the content clip.
                MinigameScreen.drawMenuScreen(g);
                MinigameScreen.drawHud(g);
                break;
            }

            default:
                break;
        }

        // Global clip
        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

        // Bit 1 of the state's optBox mask draws icon frame 3 in the lower left corner; bits 2 and
        // 4 draw frames 1 and 2 in the lower right corner.
        if( ( optBox[mmState][0] & 1 ) != 0 )
        {
            softKeyIcons.draw( g, 2, GameCanvas.screenHeight-3-(softKeyIcons.frameHeight(3)), 3, false );
        }
        if( ( optBox[mmState][0] & 2 ) != 0 )
        {
            softKeyIcons.draw( g, GameCanvas.screenWidth-2-(softKeyIcons.frameWidth(1)), GameCanvas.screenHeight-3-(softKeyIcons.frameHeight(1)), 1, false );
        }
        if( ( optBox[mmState][0] & 4 ) != 0 )
        {
            softKeyIcons.draw( g, GameCanvas.screenWidth-2-(softKeyIcons.frameWidth(2)), GameCanvas.screenHeight-3-(softKeyIcons.frameHeight(2)), 2, false );
        }
    }

    // Starts the page transition to the given state and hides the panel
    public static void goToState( int state )
    {
        // Hiding the panel here lets each dialog state rebuild it at its own default position
        // after arrival.
        pageFlip[5] = -50000;
        pageFlip[7] = -1;
        // Re-entering the same state keeps the cursor; only a real state change resets it to 0.
        if (mmState != state)
            cursor = 0;
        nextState = state;
        // The switch to nextState happens in update once the bar has closed and the page has slid
        // out.
        pageSt        = 1;
    }

    private static void clearPanel()
    {
        // Every value is -1, which is what the options state checks before it builds its panel for
        // the first time.
        for( int i = 0;  i < pageFlip.length;  i++ )
        {
            pageFlip[i] = -1;
        }
    }

    private static void paintInstructions( Graphics g )
    {
        // Each non-null line is drawn 10 pixels from the left, starting 35 pixels down and moved
        // by the scroll.
        if( null != lines )
        {
            for( int i = 0;  i < lines.length;  i++ )
            {
                if( null != lines[i] )
                {
                    g.drawString( lines[i], 10, 35 + (textScroll>>8) + (smallFont.getHeight())*i, 0 );
                }
            }

            // At the top the scroll is held at -1, so the up arrow appears only after scrolling
            // away by at least 2 units.
            if (Math.abs(textScroll) >= 2)
            {
                arrows.draw( g, GameCanvas.screenWidth - 2 - arrows.frameWidth(1), (GameCanvas.screenHeight - arrows.frameHeight(1)*3>>1) - tickCount%12/4, 2 );
            }

            // The down arrow is shown until the bottom clamp is reached; the clamp value is one
            // pixel below this threshold.
            if (textScroll>>8 >= GameCanvas.screenHeight-lines.length*smallFont.getHeight()-48)
            {
                arrows.draw( g, GameCanvas.screenWidth - 2 - arrows.frameWidth(2), (GameCanvas.screenHeight + arrows.frameHeight(2)*3>>1) + tickCount%12/4, 1 );
            }
        }
    }

    private static void paintScores( Graphics g )
    {
        // Empty slots with a null name are skipped, but keep their place in the two-line spacing.
        for( int i = 0;  i < HighScoreStore.names.length;  i++ )
        {
            if (HighScoreStore.names[i] != null)
            {
                g.drawString( HighScoreStore.names[i], 15, 35 + (textScroll>>8) + (smallFont.getHeight())*2*i, 0 );
                // Scores are right-aligned 15 pixels from the right edge, on the same line as the
                // name.
                g.drawString( "" + HighScoreStore.scores[i], GameCanvas.screenWidth-( smallFont.stringWidth(""+HighScoreStore.scores[i])+15) , 35 + (textScroll>>8)+(smallFont.getHeight())*2*i, 0 );
            }
        }

        // Same arrow rules as paintInstructions, with the content height of all score slots.
        if (Math.abs(textScroll) >= 2)
        {
            arrows.draw( g, GameCanvas.screenWidth - 2 - arrows.frameWidth(1), (GameCanvas.screenHeight - arrows.frameHeight(1)*3>>1) - tickCount%12/4, 2 );
        }

        if (textScroll>>8 >= GameCanvas.screenHeight-HighScoreStore.scores.length*(smallFont.getHeight()*2)-48)
        {
            arrows.draw( g, GameCanvas.screenWidth - 2 - arrows.frameWidth(2), (GameCanvas.screenHeight + arrows.frameHeight(2)*3>>1) + tickCount%12/4, 1 );
        }
    }

    // Builds the text lines of the current state
    private static  String[] createPageLines()
    {
        // Builds the text of the state just entered. Some branches also reset scroll values, size
        // the letter and ship arrays or replace lines1; states without a case get null.
        switch( mmState )
        {
            case 3:
            {
                // Instructions are wrapped to the screen width minus 15 pixels on each side.
                String[] lines = GameCanvas.canvas().wrapText( Strings.get( "Instructions" ), smallFont, GameCanvas.screenWidth-2*15 );
                textScroll = 0;
                return( lines );
            }

            case 4:
            {
                // The about text joins the version label, the version value and the credits before
                // wrapping.
                String[] lines = GameCanvas.canvas().wrapText( Strings.get( "version" ) + JupiterLander.ver + Strings.get( "Credits" ), smallFont, GameCanvas.screenWidth-2*15 );
                textScroll = 0;
                return( lines );
            }

            case 5:
            {
                String[] lines           = new String[7];

                // Letters to choose from followed by the END entry
                lines[0]        = Strings.get( "MenuHighscore_ABC" ) + "e";
                // The END text is kept separately, because its slot in lines[0] is a single
                // sentinel character.
                lines[1]        = Strings.get( "MenuHighscore_END" );
                lines[2]        = Strings.get( "Name" );
                lines[6]        = Strings.get( "GameScore" );
                lines[3]        = Strings.get( "x2" );
                lines[4]        = Strings.get( "x5" );
                lines[5]        = Strings.get( "x10" );

                // Both bounce arrays match the letter count including the sentinel, and every
                // letter starts at rest.
                letterVelocity = new int[lines[0].length()];
                letterOffset = new int[lines[0].length()];
                for (int i = 0; i < letterOffset.length; i++)
                {
                    letterVelocity[i] = -9999;
                    letterOffset[i] = 0;
                }

                // One ship per bonus landing of all three kinds; with no bonus landings the arrays
                // are empty and no ship is drawn.
                shipTargets = new int[HighscoreScreen.landingsX10 + HighscoreScreen.landingsX5 + HighscoreScreen.landingsX2][2];
                shipPositions = new int[HighscoreScreen.landingsX10 + HighscoreScreen.landingsX5 + HighscoreScreen.landingsX2][5];

                int x2 = 0;
                int x5 = 0;
                int x10 = 0;

                // One small ship per bonus landing, in the row of its multiplier
                for (int i = 0; i < shipTargets.length; i++)
                {
                    // Ships fill the x2 row first, then x5, then x10; within a row each one is
                    // half a ship width right of the previous one.
                    if (HighscoreScreen.landingsX2-1 >= x2)
                    {
                        shipTargets[i][0] = shipRowX+(smallShip.frameWidth(1)>>1)*x2<<8;
                        // Each row's y uses the same formula as its label in paint. On a 208-pixel
                        // screen the x2, x5 and x10 rows are at y 38, 64 and 90.
                        shipTargets[i][1] = GameCanvas.screenHeight-(GameCanvas.screenHeight>>2)-GameCanvas.screenHeight/8*4-14<<8;

                        x2++;
                    }
                    else if (HighscoreScreen.landingsX5-1 >= x5)
                    {
                        shipTargets[i][0] = shipRowX+(smallShip.frameWidth(1)>>1)*x5<<8;
                        shipTargets[i][1] = GameCanvas.screenHeight-(GameCanvas.screenHeight>>2)-GameCanvas.screenHeight/8*3-14<<8;

                        x5++;
                    }
                    else if (HighscoreScreen.landingsX10-1 >= x10)
                    {
                        shipTargets[i][0] = shipRowX+(smallShip.frameWidth(1)>>1)*x10<<8;
                        shipTargets[i][1] = GameCanvas.screenHeight-(GameCanvas.screenHeight>>2)-GameCanvas.screenHeight/8*2-14<<8;

                        x10++;
                    }
                }

                for (int i = 0; i < shipPositions.length; i++)
                {
                    // Ship i starts 200+250*i pixels to the right and 200*i pixels above the top,
                    // so the ships arrive one after another.
                    shipPositions[i][0] = 51200 + 64000*i;
                    shipPositions[i][1] = -51200*i;
                    shipPositions[i][2] = 0;
                }

                // The shown score counts up from zero towards the score of the finished game.
                shownScore = 0;
                return( lines );
            }

            case 7:
            {
               // Row 0 is the normal graphics set and row 1 the C64 set, matching the GAME_GFX
               // values 1 and 2 chosen in update.
               String[] lines = new String[2];
               lines[0] = Strings.get( "Normal" );
               lines[1] = Strings.get( "C64" );

               return( lines );
            }

            case 12:
            {
               String[] lines           = new String[3];

               lines[0] = Strings.get( "Cap_ResumeGame" );
               lines[1] = Strings.get( "capNewGame" );
               // lines[2] stays null and is never drawn; the question goes into lines1 for the
               // dialog paint code.
               lines1 = GameCanvas.canvas().wrapText( Strings.get( "ResumeGameQ" ), smallFont, GameCanvas.screenWidth-2*15 );

               return( lines );
            }

            case 13:
            {
               String[] lines           = new String[3];

               // No is row 0 and Yes row 1, matching cursor 0 and 1 in the update branches.
               lines[0] = Strings.get( "No" );
               lines[1] = Strings.get( "Yes" );
               lines1 = GameCanvas.canvas().wrapText( Strings.get( "NewGameQ" ), smallFont, GameCanvas.screenWidth-2*15 );

               return( lines );
            }

            case 14:
            {
                String[] lines           = new String[3];

                lines[0] = Strings.get( "No" );
                lines[1] = Strings.get( "Yes" );
                lines1 = GameCanvas.canvas().wrapText( Strings.get( "exitGameQ" ), smallFont, GameCanvas.screenWidth-2*15 );

                return( lines );
            }

            case 16:
            {
                // The rows are the stored language names in order, so a cursor position is the
                // language index stored on select.
                String[] lines = new String[HighScoreStore.languageNames.length];
                for( int i = 0; i < lines.length;  i++ )
                {
                    // Each language entry becomes one row of the language dialog. The cursor index
                    // is the stored languageIndex.
                    lines[i] = HighScoreStore.languageNames[i];
                }

                return( lines );
            }

            case 17:
            {
                // The reset question uses the same No/Yes order as the other confirmation dialogs.
                String[] lines           = new String[2];

                lines[0] = Strings.get( "No" );
                lines[1] = Strings.get( "Yes" );
                lines1 = GameCanvas.canvas().wrapText( Strings.get( "resetGameQ" ), smallFont, GameCanvas.screenWidth-2*15 );

                return( lines );
            }

            case 18:
            {
                String[] lines           = new String[2];

                lines[0] = Strings.get( "No" );
                lines[1] = Strings.get( "Yes" );
                // The more-games dialog uses the same question key as the exit dialog.
                lines1 = GameCanvas.canvas().wrapText( Strings.get( "exitGameQ" ), smallFont, GameCanvas.screenWidth-2*15 );

                return( lines );
            }

            default:
                // The main menu, options, high scores, pause, mini game and game states get null
                // here.
                return( null );
        }
    }
}
