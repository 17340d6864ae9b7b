/*
 * Runs the title menus and the in-game screen as one state machine. currentScreen picks the title
 * flow (2 and 3) or the game (1), and state picks the step within it. The host calls update and
 * paint once per frame and onPause on an interruption. init must run first, because update, paint
 * and onPause skip their work while instance is null. changeScreen frees the old screen's
 * resources and loads the new ones. After that, update reads touch buttons and keys from
 * ButtonLayouts and moves state forward, and paint draws from the same fields. Other game code
 * reports progress through endAct, restartAct and endGame, which only set flags and state for the
 * next update to act on.
 */
import javax.microedition.lcdui.Image;

/**
 * Handles the title menu, the option screens and the in-game screens.
 */
public final class GameScreen implements Screen {

    /**
     * Music and sound effect files, relative to {@link #soundDir}.
     */
    private static String[] trackNames = {"bgm_12_st1_1.mid", "bgm_16_st3_1.mid", "bgm_20_st5_1.mid",
            "bgm_04_zoneselect.mid", "bgm_33_clear1_01.mid", "bgm_37_gameover.mid", "bgm_29_boss1.mid",
            "bgm_307_1up.mid", "m_invincible.mid", "se_117.wav", "se_172.wav"};

    /**
     * Track index in {@link #trackNames} for each stage.
     */
    public static final byte[] stageIds = {0, 1, 2, 6};

    /**
     * Folder the tracks are located in.
     */
    private static String soundDir = "/mid/";

    /**
     * Optional sub folder inserted between {@link #soundDir} and the track name.
     */
    private String localeDir;

    /**
     * Index of the last started track, or -1 if none was started.
     */
    private static int currentTrack = -1;

    /**
     * Sound setting: 0 means sound off, any other value sound on.
     */
    private static int mode;

    /**
     * Text ids of the sound setting labels, by {@link #mode}.
     */
    private static int[] soundLabels;

    /**
     * Number of available sound settings.
     */
    private static int modeCount;

    /**
     * The single screen object, created by init. The static methods read their per-instance fields
     * through it. exitGame sets it back to null, after which update, paint and onPause do nothing.
     */
    public static GameScreen instance;
    /**
     * Text table loaded by init. Every text id in this class, such as the entries of
     * mainMenuItems, yesNoItems, soundLabels and stageNameIds, is an index into it.
     */
    public static String[] texts;
    /**
     * Loaded by init from its own text file. Only entry 0 is read, as the about text wrapped to
     * 360 pixels for states 3 and 4.
     */
    private static String[] aboutText;
    /**
     * Credits lines, wrapped by init to 262 pixels from one entry of texts and shown above the
     * yes/no items in state 12.
     */
    private static String[] creditsText;

    /**
     * Current stage.
     */
    public static int stageIndex;

    /**
     * Current act of the stage.
     */
    public static int actIndex;

    /**
     * Index into levels. advanceStage copies its stage and act into stageIndex and actIndex. In
     * the level select state, -1 means no level has been released yet.
     */
    private int selectedLevel;

    /**
     * When set, the next update is skipped.
     */
    private static boolean skipFrame;

    /**
     * Loaded lazily by drawRing and drawMenuWithText. If loading throws, it stays null and the
     * rings are skipped, and the next call tries again.
     */
    static Image2 ringImage;
    /**
     * Text ids drawn by drawMenu and drawMenuWithText. Before entering a menu state it is pointed
     * at pauseItems or yesNoItems, so the draw methods assume it is not null there.
     */
    private int[] menuItems;
    /**
     * Index of the highlighted row in menuItems, or -1 for none. For the yes/no prompts, 0 is yes
     * and 1 is no, and pollKeys returns this value when a touch choice completes.
     */
    private int menuSelection;
    /**
     * Set when a text state is entered so that paint repaints the checkered background under the
     * panel in states 3 and 27. In those first-visit paths the background is drawn only while this
     * is true.
     */
    public static boolean redrawBackground;
    /**
     * Two text ids in yes/no order, so pollKeys result 0 means the first (yes) and 1 the second
     * (no).
     */
    private static int[] yesNoItems;

    /**
     * Source area of each ring animation frame.
     */
    private static int[][] ringFrames;

    /**
     * Stage and act of each entry of the level list.
     */
    private static final int[][] levelList;

    /**
     * Refers to the same array as levelList. Lookups by selectedLevel and the search for the next
     * act in state 17 both read it.
     */
    private int[][] levels;

    /**
     * Text ids of the stage names.
     */
    private int[] stageNameIds;

    /**
     * 1: game, 2 and 3: title menu.
     */
    private static int currentScreen;

    /**
     * Step within currentScreen. Screen 1 uses 13 to 25; screens 2 and 3 use 0 to 12, 26 and 27.
     * The same number means different things on the two screens, so every switch on it first
     * switches on currentScreen.
     */
    public static int state;
    /**
     * State saved by openPauseMenu and onPause before they replace state. Resuming from the pause
     * menu or from state 7 restores it.
     */
    private static int previousState;
    private StageMap stageMap;
    public static PlayerCharacter player;
    public static String[] messageLines;
    /**
     * Maps a pause menu row to an action code handled in state 20. It is set to pauseActionTable
     * when the first-launch transition finishes in state 8.
     */
    private static int[] pauseActions;
    /**
     * Row to action: 0 resume, 1 sound toggle (2), 2 help (3), 3 confirm return to title (4), 4
     * confirm exit (5).
     */
    private static int[] pauseActionTable;
    /**
     * Text ids of the pause menu rows. It refers to the same array as pauseItemTable, so paint's
     * write to pauseItems[1] also updates the table.
     */
    private static int[] pauseItems;
    private static int[] pauseItemTable;
    /**
     * Update countdown for the act intro card in state 23. It is set to 20 and leaves at -1, so
     * the card lasts 21 updates.
     */
    private int introTimer;
    /**
     * Set by endAct so that the act ends only once. It is cleared when the next load in state 14
     * completes. While it is set, that load moves the existing player to the spawn point instead
     * of resetting it.
     */
    private static boolean stageCleared;
    /**
     * Set by restartAct and endGame. The play loop counts restartDelay down and then reloads the
     * act or leaves to the title. It also suppresses the intro card on the reload.
     */
    private static boolean restartPending;
    /**
     * Set only by endGame. It turns the end of the restart countdown into a return to the title
     * and shows the game over text while the countdown runs.
     */
    private static boolean gameOver;
    /**
     * Updates left before a pending restart or game over takes effect. It is set by restartAct and
     * endGame.
     */
    private static int restartDelay;
    /**
     * Subtracted from every spawn y in the constructor. The static block assigns it before init
     * creates the instance, so the constructor sees 25.
     */
    private static int spawnOffset;

    /**
     * Start positions by stage and act.
     */
    private int[][][] spawnPoints;

    /**
     * Entry 0 is the digit strip, whose width is split into 11 equal glyphs. Entry 1 is the icon
     * drawn left of the life digits. Both are loaded when the game screen opens.
     */
    private static final String[] hudImagePaths;
    private Image2[] hudImages;
    /**
     * Only its length, 4, is read. It is the number of cheat button clicks that toggles
     * cheatsEnabled.
     */
    private int[] cheatKeys;
    /**
     * Cheat button clicks counted modulo 5. Reaching 4 toggles cheats and resets it to 0.
     */
    private int cheatCounter;
    /**
     * While set, the view, lives and clear cheat buttons are read each play update, and the camera
     * update runs even in debug view.
     */
    private boolean cheatsEnabled;
    /**
     * Toggled by the lives cheat button. While set, the play loop adds a life whenever the player
     * has fewer than 2.
     */
    private boolean infiniteLives;
    /**
     * Chooses between the exit prompt and the return-to-title prompt in state 22. It decides
     * whether yes there quits the application. Choosing no clears it.
     */
    private static boolean exitRequested;
    /**
     * True until the title screen first opens. The first opening runs the state 8 transition and
     * initializes MediaPlayer; later openings go straight to the main menu.
     */
    private static boolean firstLaunch;
    /**
     * Drawn by drawTitleBackground when not null. Loaded when a title screen opens and set to null
     * when the game screen opens.
     */
    private Image2 titleImage;
    /**
     * Sprite drawn behind the selected main menu row. playUpAnimation and playDownAnimation
     * restart it on frames 2 and 1.
     */
    private CloudSprite backgroundSprite;
    /**
     * Index into mainMenuItems of the centre row of the main menu. Scrolling changes it modulo
     * mainMenuCount.
     */
    private int menuIndex;
    /**
     * True from a main menu scroll or release until paint has eased menuOffset back to 0. While it
     * is true and no delay is running, state 1 ignores input.
     */
    private boolean menuScrolling;
    /**
     * Pixel shift of the main menu rows: -28 or +28 right after a scroll, then moved toward 0 by
     * paint so the rows glide one 33 pixel step.
     */
    private int menuOffset;
    /**
     * Text ids of the main menu, filled by changeScreen when the title opens. At most 7 of the 9
     * slots are used.
     */
    private static int[] mainMenuItems;
    /**
     * Number of used slots in mainMenuItems. All menu index arithmetic wraps modulo this value.
     */
    private static int mainMenuCount;
    /**
     * Set when screen 3 opens. It sends state 11 and state 3 down the paths that show the about
     * text and then texts[42]. It is cleared when that text sequence ends.
     */
    private boolean firstVisit;
    /**
     * Counts updates during the even 800 ms windows while short first-visit text is shown. Above
     * 30, the text moves on.
     */
    private int textTimer;
    /**
     * Minimum number of loading updates: 9 plus the number of asset files of the stage. It is set
     * in state 13.
     */
    private int loadingSteps;
    /**
     * Loading updates done so far. It is the numerator of the loading bar.
     */
    private int loadingProgress;
    /**
     * Screen and state seen by the previous update. A difference in either triggers removal of
     * every touch button group.
     */
    private static int lastScreen;
    private static int lastState;

    /**
     * Frames left to show the cheat indicator boxes.
     */
    private static int hintTimer;

    /**
     * One generator made by initTouchSprites. Both touch sprites come from it.
     */
    private static CloudGenerator touchPanelGenerator;
    /**
     * Drawn by drawTouchPanel on frame 5. Created on first use.
     */
    private static CloudSprite touchPanelSprite;
    /**
     * Shared by all drawTouchButton calls, which set its frame before each draw.
     */
    private static CloudSprite touchButtonSprite;
    /**
     * Makes initTouchSprites build the touch sprites only once.
     */
    private static boolean touchInit;
    /**
     * The four cursor sprites are built once by init from a single generator, using parts 0, 1, 2
     * and 2, and all loop.
     */
    private static CloudSprite cursor1;
    private static CloudSprite cursor2;
    private static CloudSprite cursor3;
    private static CloudSprite cursor4;
    private static CloudGenerator cursorGenerator;
    /**
     * Incremented on every update and reset to 0 if it overflows to a negative value. drawGrid
     * takes it modulo the cell size to scroll the checkered background.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Width of one glyph in the digit strip: the strip width divided by 11. drawDigits uses it as
     * the step between digits and as the source x unit.
     */
    private static int digitWidth;
    private static int digitHeight;

    /**
     * Position of the sound entry in {@link #mainMenuItems}.
     */
    private static int soundMenuIndex;

    /**
     * Widest main menu or sound label text plus 10 pixels. It is computed once, in state 0, while
     * it is still 0 or less.
     */
    private static int maxMenuTextWidth;
    /**
     * Step of the online view in state 26: 0 starts or resumes MediaPlayer on the next update, and
     * 1 forwards keys to it.
     */
    private static int onlineStep;
    /**
     * Result of MediaPlayer.isSupported, taken when the title opens. It decides whether the online
     * entry is listed and whether states 3 and 26 use the online path.
     */
    private static boolean onlineAvailable;
    /**
     * True when state 26 was entered from the resume entry (41), so step 0 resumes MediaPlayer
     * instead of starting it.
     */
    private static boolean resumeOnline;
    /**
     * Loaded when the first-launch transition ends or when an online entry is drawn. It is freed
     * with the title screen and on a screen 3 opening without online support.
     */
    private static Image2 newBadgeImage;
    private static String newBadgePath;
    /**
     * Set when paint draws an online entry (40 or 41) in the main menu. It is never cleared in
     * this class.
     */
    public static boolean onlineItemShown;
    /**
     * Pixel width of each main menu text, measured in state 0. The sound entry's width is measured
     * again on each paint because its label changes.
     */
    private static int[] itemTextWidths;
    /**
     * Horizontal scroll of each menu text that is wider than its 130 pixel box. scrollText
     * advances it.
     */
    private static int[] itemScrollOffsets;

    static {
        // With modeCount 2, getSoundLabel can only reach entries 0 and 1: 13 for sound off and 17
        // for sound on.
        soundLabels = new int[]{13, 17, 17, 17};
        modeCount = 2;
        stageIndex = 0;
        actIndex = 0;
        skipFrame = false;
        yesNoItems = new int[]{32, 33};
        // Four 16 by 16 frames stacked vertically in the ring image. drawRing picks one from the
        // clock.
        ringFrames = new int[][]{{0, 0, 16, 16}, {0, 16, 16, 16}, {0, 32, 16, 16}, {0, 48, 16, 16}};
        // Seven levels in play order. Stages 0 to 2 have acts 0 and 1, and stage 3 has one act,
        // matching spawnPoints.
        levelList = new int[][]{{0, 0}, {0, 1}, {1, 0}, {1, 1}, {2, 0}, {2, 1}, {3, 0}};
        currentScreen = 0;
        pauseActionTable = new int[]{0, 2, 3, 4, 5};
        // Entry 1 is the sound label. Paint overwrites it with the current label whenever the
        // pause menu is drawn.
        pauseItemTable = new int[]{21, getSoundLabel(), 1, 22, 4};
        stageCleared = false;
        restartPending = false;
        gameOver = false;
        restartDelay = 0;
        spawnOffset = 25;
        hudImagePaths = new String[]{"/ui/ui_num.png", "/ui/ui_head.png"};
        exitRequested = false;
        firstLaunch = true;
        // Nine slots, more than the at most 7 entries that changeScreen fills.
        mainMenuItems = new int[9];
        hintTimer = 0;
        touchInit = false;
        soundMenuIndex = -1;
        resumeOnline = false;
        newBadgePath = "/standard/new.png";
        onlineItemShown = false;
        itemTextWidths = new int[9];
        itemScrollOffsets = new int[9];
    }

    /**
     * Per-instance setup. The static block has already run, so spawnOffset is 25 here.
     */
    public GameScreen() {
        localeDir = "";
        selectedLevel = 0;
        menuSelection = 0;
        levels = levelList;
        stageNameIds = new int[]{6, 7, 8, 9};
        introTimer = 0;
        // Indexed [stage][act] as {x, y}. For example, stage 0 act 1 spawns at x 64 and y 544 - 25
        // = 519.
        spawnPoints = new int[][][]{{{64, 448 - spawnOffset}, {64, 544 - spawnOffset}},
                {{64, 160 - spawnOffset}, {64, 1632 - spawnOffset}},
                {{64, 864 - spawnOffset}, {64, 960 - spawnOffset}}, {{48, 256 - spawnOffset}}};
        hudImages = new Image2[hudImagePaths.length];
        cheatKeys = new int[]{128, 512, 8192, 32768};
        cheatCounter = 0;
        cheatsEnabled = false;
        infiniteLives = false;
        menuScrolling = false;
    }

    /**
     * Starts track trackIndex, first stopping whatever SoundManager plays. Indexes 0 to 8 are
     * treated as music and higher ones as effects. An effect is dropped while a music track plays:
     * with track 3 playing, a request for 9 returns at once, but a request for 4 replaces it. When
     * mode is 0, nothing happens at all.
     */
    public final void playTrack(int trackIndex, boolean loop) {
        if (mode == 0) {
            return;
        }
        // a playing music track is not interrupted by a sound effect
        if (SoundManager.player != null && SoundManager.player.isPlaying() && currentTrack <= 8 && trackIndex > 8) {
            return;
        }
        SoundManager.stop();
        // Recorded before playing, so the check above can tell whether the sound playing now is
        // music.
        currentTrack = trackIndex;
        // The file path is soundDir, then localeDir, then the track name from trackNames.
        SoundManager.play(soundDir.concat(localeDir).concat(trackNames[trackIndex]), loop);
    }

    /**
     * Enables or disables sound; disabling stops the current track.
     */
    private static void setSoundOn(boolean check) {
        SoundManager.soundOn = check;
        if (!check) {
            SoundManager.stop();
        }
    }

    /**
     * Stores newMode and switches SoundManager. 0 turns sound off. Any of 1 to 3 turns it on,
     * stores 1 so that mode stays below modeCount, and sets the volume from MathUtil.clamp of 50
     * within 0 to 100. Other values are stored and the sound state is left as it is.
     */
    private void setMode(int newMode) {
        mode = newMode;
        switch (newMode) {
            case 0:
                setSoundOn(false);
                return;
            case 1:
            case 2:
            case 3:
                {
                    setSoundOn(true);
                    mode = 1;
                    SoundManager.volume = MathUtil.clamp(50, 0, 100);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Returns the text id of the label for the current sound setting.
     */
    private static int getSoundLabel() {
        // Brings an out-of-range mode back to the last setting before indexing. This writes to
        // mode itself, so the label and the stored setting stay in step.
        if (mode >= modeCount) {
            mode = modeCount - 1;
        }
        return soundLabels[mode];
    }

    /**
     * Saves the current sound {@link #mode} to the record store.
     */
    private static void saveSoundRecord() {
        // One byte holding mode is stored under SOUND_RECORD.
        ResourceLoader.saveRecord("SOUND_RECORD", new byte[]{(byte) mode});
    }

    /**
     * Draws the touch panel sprite on frame 5 at 373, 213. While selectedIndex is 400 or 11, a
     * filled circle is drawn behind it and the sprite shifts 2 pixels right and down as a pressed
     * look.
     */
    private static void drawTouchPanel(GameGraphics g) {
        int offset = 0;
        if (ButtonLayouts.selectedIndex == 400 || ButtonLayouts.selectedIndex == 11) {
            offset = 2;
            g.setColor(65535);
            g.fillArc(350, 190, 50, 50, 0, 360);
        }
        int y = offset + 213;
        int x = offset + 373;
        if (touchPanelSprite == null) {
            initTouchSprites();
        }
        touchPanelSprite.setFrame(5);
        touchPanelSprite.draw(g, x, y);
    }

    /**
     * Draws frame index of the shared touch button sprite at x, y, creating the sprites on first
     * use.
     */
    private static void drawTouchButton(GameGraphics g, int index, int x, int y) {
        if (touchButtonSprite == null) {
            initTouchSprites();
        }
        touchButtonSprite.setFrame(index);
        touchButtonSprite.draw(g, x, y);
    }

    /**
     * Both sprites come from part 0 of the same generator. touchInit keeps later calls from
     * rebuilding them.
     */
    private static void initTouchSprites() {
        if (!touchInit) {
            touchPanelSprite = (touchPanelGenerator = new CloudGenerator("/tuch/touch_panel")).createSprite(0, true, 0);
            touchButtonSprite = touchPanelGenerator.createSprite(0, true, 0);
            touchInit = true;
        }
    }

    /**
     * Frees the resources of the current screen.
     */
    private static void releaseStage() {
        // Only the game screen drops its stage, map image and player. The title screens drop only
        // their stage map image and the badge.
        switch (currentScreen) {
            case 1:
                StageMap.unloadStage();
                if (StageMap.mapImage != null) {
                    StageMap.mapImage = null;
                    StageMap.screen = null;
                }
                PlayerCharacter.unload();
                player = null;
                break;
            case 2:
            case 3:
                Draw.stageMapImage = null;
                newBadgeImage = null;
                return;
            default:
                break;
        }
    }

    /**
     * Switches to another screen and loads its resources.
     *
     * @param newSceneId id of the new screen
     */
    private static void changeScreen(int newSceneId) {
        // Does nothing if newSceneId is already current. Otherwise it frees the old screen, sets
        // skipFrame so the next update does no work, and loads what the new screen needs. Each
        // branch sets the first state of that screen. It reads fields through instance, so init
        // creates the instance before the first call.
        if (currentScreen != newSceneId) {
            if (instance != null) {
                releaseStage();
                // Asks for a collection right after the old screen's images are dropped, before
                // the new ones are loaded.
                System.gc();
            }
            currentScreen = newSceneId;
            skipFrame = true;
            GameScreen game = instance;
            switch (currentScreen) {
                case 1:
                    game.titleImage = null;
                    ButtonLayouts.applySmallLayout();
                    PlayerCharacter.loadResources();
                    // State 13 makes the next working update start loading the current stageIndex
                    // and actIndex.
                    state = 13;
                    for (int i = 0; i < hudImagePaths.length; i++) {
                        try {
                            game.hudImages[i] = Image2.create(ResourceLoader.loadResource(hudImagePaths[i]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The strip holds 11 glyphs side by side. For example, a 110 pixel wide strip
                    // gives 10 pixel digits.
                    digitWidth = game.hudImages[0].getWidth() / 11;
                    digitHeight = game.hudImages[0].getHeight();
                    // Any earlier player is destroyed and cleared, so state 14 builds a new one at
                    // the spawn point.
                    if (player != null) {
                        player.destroy();
                    }
                    player = null;
                    // A game left during a restart or game over countdown starts the new one afresh.
                    restartPending = false;
                    gameOver = false;
                    break;
                case 2:
                    {
                        if (firstLaunch) {
                            // First opening: state 8 runs the Transition first, and MediaPlayer is
                            // initialized with the 400 by 240 screen size.
                            state = 8;
                            firstLaunch = false;
                            MediaPlayer.init(GloftSOAD.instance, ResourceLoader.mediaPath, 400, 240);
                        } else {
                            game.menuIndex = 0;
                            state = 1;
                            // Later openings go straight to the main menu with the title track.
                            game.playTrack(3, false);
                        }
                        resumeOnline = false;
                        ButtonLayouts.addCheatButtons();
                        // Builds the menu list. With online support and history it is 0, 40, 41,
                        // 2, 1, 3, 4: count 7, with the sound entry at index 3. With neither it is
                        // 0, 2, 1, 3, 4: count 5, with the sound entry at index 1.
                        int count = 0;
                        mainMenuItems[count++] = 0;
                        // Assigns onlineAvailable and tests it in one step.
                        if (onlineAvailable = MediaPlayer.isSupported()) {
                            mainMenuItems[count++] = 40;
                        }
                        if (MediaPlayer.hasHistory()) {
                            mainMenuItems[count++] = 41;
                        }
                        // Remembered so that paint shows the current sound label in place of text
                        // id 2 for this row.
                        soundMenuIndex = count;
                        mainMenuItems[count++] = 2;
                        mainMenuItems[count++] = 1;
                        mainMenuItems[count++] = 3;
                        mainMenuItems[count++] = 4;
                        mainMenuCount = count;
                        game.titleImage = Image2.create(ResourceLoader.loadResource("/title.png"));
                        game.backgroundSprite = new CloudGenerator("/menu_bg_act").createSprite(0, false, 0);
                        game.selectedLevel = 0;
                        // selectedLevel 0 resets the stage and act to the first level.
                        game.advanceStage();
                        return;
                    }
                // Screen 3 is opened from game state 19 when the last stage ends. It starts at
                // state 11, which shows the about text first.
                case 3:
                    {
                        ButtonLayouts.applySmallLayout();
                        state = 11;
                        game.titleImage = Image2.create(ResourceLoader.loadResource("/title.png"));
                        if (onlineAvailable) {
                            if (newBadgeImage == null) {
                                newBadgeImage = Image2.create(ResourceLoader.loadResource(newBadgePath));
                            }
                        } else {
                            newBadgeImage = null;
                        }
                        game.backgroundSprite = new CloudGenerator("/menu_bg_act").createSprite(0, false, 0);
                        game.selectedLevel = 0;
                        game.advanceStage();
                        // Makes states 11 and 3 take the first-visit text path for this opening.
                        game.firstVisit = true;
                        return;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Per-frame logic. The frame after a screen change is skipped, the background scroll moves,
     * touch buttons are rebuilt after a screen or state change, and the current state's step runs.
     * The labeled break out of the outer switch ends the update early, and falling out of the
     * inner switch on screen 1 reaches the shared play-loop code below it.
     */
    public static void update() {
        if (skipFrame) {
            skipFrame = false;
            return;
        }
        if (instance != null) {
            GameScreen game = instance;
            // Both offsets grow each update. The checks below restart them at 0 after they
            // overflow past the largest int.
            game.scrollX++;
            game.scrollY++;
            if (game.scrollX < 0) {
                game.scrollX = 0;
            }
            if (game.scrollY < 0) {
                game.scrollY = 0;
            }
            // Every button group is removed only when the screen or state differs from the last
            // update. The switch below adds the groups the current state needs on every update.
            if (lastScreen != currentScreen || lastState != state) {
                ButtonLayouts.removeLevelGrid();
                ButtonLayouts.removeStartButtons();
                ButtonLayouts.removeBackdrop();
                ButtonLayouts.removeMainMenu();
                ButtonLayouts.removeArrows();
                ButtonLayouts.removeSoundButtons();
                ButtonLayouts.removeYesNo();
                ButtonLayouts.releaseExtraButtons();
                ButtonLayouts.removeMenuItems();
                ButtonLayouts.removeJoystick();
                ButtonLayouts.removeOkCancel();
                ButtonLayouts.removePauseButton();
                lastScreen = currentScreen;
                lastState = state;
            }
            switch (currentScreen) {
                case 1:
                    switch (state) {
                        // During play the joystick and OK/cancel controls are shown unless the
                        // player is paused, and the pause button is added only while not paused.
                        case 15:
                            if (PlayerCharacter.isPaused()) {
                                ButtonLayouts.removeJoystick();
                                ButtonLayouts.removeOkCancel();
                                break;
                            }
                            ButtonLayouts.addJoystick();
                            ButtonLayouts.addOkCancel();
                            ButtonLayouts.addPauseButton();
                            break;
                        case 17:
                            ButtonLayouts.addBackdrop();
                            break;
                        case 20:
                            ButtonLayouts.addMenuItems();
                            break;
                        case 22:
                            ButtonLayouts.addYesNo();
                            break;
                        case 24:
                            ButtonLayouts.addArrows(false, true);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                    switch (state) {
                        case 0:
                        case 4:
                        case 27:
                            ButtonLayouts.addBackdrop();
                            break;
                        case 1:
                            ButtonLayouts.addMainMenu();
                            break;
                        case 3:
                            ButtonLayouts.addArrows(false, true);
                            break;
                        case 5:
                            ButtonLayouts.addYesNo();
                            break;
                        case 6:
                            ButtonLayouts.addSoundButtons();
                            break;
                        case 8:
                            ButtonLayouts.addStartButtons();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            l4: switch (currentScreen) {
                case 1:
                    switch (state) {
                        // Stops sound, enters the stage map, loads the stage's assets and sizes
                        // the loading bar. For example, 6 asset files give loadingSteps 15, so
                        // loading lasts at least 15 more updates.
                        case 13:
                            SoundManager.stop();
                            game.stageMap = StageMap.enterStage(stageIndex, actIndex);
                            state = 14;
                            Assets.load(stageIndex);
                            game.loadingSteps = 9 + Assets.files.length;
                            game.loadingProgress = 0;
                            return;
                        case 14:
                            game.loadingProgress++;
                            // Loading ends only when the map has finished and the minimum step
                            // count is reached, so the bar always fills first.
                            if (game.stageMap.advanceLoad() && game.loadingProgress >= game.loadingSteps) {
                                ButtonLayouts.resetInput();
                                state = 15;
                                // A new player is created at the spawn point the first time. After
                                // a plain restart it is reset. After game over or a clear it keeps
                                // its state and is only moved to the spawn point.
                                if (player == null) {
                                    player = new PlayerCharacter(game.stageMap,
                                            game.spawnPoints[stageIndex][actIndex][0],
                                            game.spawnPoints[stageIndex][actIndex][1], 16, 24);
                                } else if (!gameOver && !stageCleared) {
                                    player.reset();
                                } else {
                                    player.setPosition(game.spawnPoints[stageIndex][actIndex][0],
                                            game.spawnPoints[stageIndex][actIndex][1]);
                                }
                                // A fresh entry shows the intro card first. A reload after
                                // restartAct or endGame starts the stage music at once.
                                if (!gameOver && !restartPending) {
                                    game.introTimer = 20;
                                    state = 23;
                                } else {
                                    game.playTrack(stageIds[stageIndex], true);
                                }
                                // All three flags are cleared together once the act is running
                                // again.
                                restartPending = false;
                                stageCleared = false;
                                gameOver = false;
                                return;
                            }
                            break l4;
                        case 15:
                            break;
                        case 16:
                            // Yes (0) reloads the act with a click sound, and no (1) leaves for
                            // the title.
                            switch (game.pollKeys()) {
                                case 0:
                                    if (player != null) {
                                        player.destroy();
                                    }
                                    state = 13;
                                    game.playTrack(9, false);
                                    break l4;
                                case 1:
                                    state = 21;
                                    game.playTrack(10, false);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 17:
                            // Runs the clear sequence each update until it finishes and all input
                            // actions are done. It then looks up the current stage and act in
                            // levels and loads the entry after it. For example, stage 1 act 1 is
                            // index 3, so the next load is index 4, stage 2 act 0.
                            player.updateClear();
                            if (player.isClearDone() && ButtonLayouts.isActionDone(-1)) {
                                // continue with the level that follows the current stage and act
                                int index = 0;
                                int found;
                                while (true) {
                                    // If the pair is not in the list, the search keeps
                                    // selectedLevel, so the level after it is loaded.
                                    if (index >= game.levels.length) {
                                        found = game.selectedLevel;
                                        break;
                                    }
                                    if (stageIndex == game.levels[index][0] && actIndex == game.levels[index][1]) {
                                        found = index;
                                        break;
                                    }
                                    index++;
                                }
                                game.selectedLevel = found;
                                game.selectedLevel++;
                                game.advanceStage();
                                state = 13;
                                return;
                            }
                            // falls through
                        case 18:
                            if (state != 17) {
                                player.startClear();
                                state = 17;
                                game.playTrack(4, false);
                            }
                            break;
                        case 19:
                            // Reached only from endAct on the last stage. The game frees its stage
                            // and the ending title screen opens.
                            changeScreen(3);
                            return;
                        case 20:
                            {
                                // Pause menu. Touching rows 0 to 4 highlights them. A release arms
                                // the highlighted row, and once the delay ends the row is
                                // returned, mapped through pauseActions and acted on. 400 from a
                                // cancel key maps to resume.
                                int pressed;
                                // Pause menu input works in two steps. A release stores the item
                                // in selectedIndex and sets choicePending; later updates count delay
                                // down while isDelaying() holds, and only then is the stored item
                                // returned as pressed.
                                if (ButtonLayouts.isDelaying()) {
                                    ButtonLayouts.delay--;
                                    pressed = -1;
                                } else if (ButtonLayouts.choicePending) {
                                    ButtonLayouts.choicePending = false;
                                    game.menuSelection = ButtonLayouts.selectedIndex;
                                    ButtonLayouts.selectedIndex = -1;
                                    pressed = game.menuSelection;
                                } else {
                                    if (!ButtonLayouts.menuItemOne.isTouched() && !ButtonLayouts.menuItemOne.isDragged()) {
                                        if (!ButtonLayouts.menuItemTwo.isTouched() && !ButtonLayouts.menuItemTwo.isDragged()) {
                                            if (!ButtonLayouts.menuItemThree.isTouched() && !ButtonLayouts.menuItemThree.isDragged()) {
                                                if (!ButtonLayouts.menuItemFour.isTouched() && !ButtonLayouts.menuItemFour.isDragged()) {
                                                    if (!ButtonLayouts.menuItemFive.isTouched() && !ButtonLayouts.menuItemFive.isDragged()) {
                                                        if (!ButtonLayouts.menuItemOne.isReleased() && !ButtonLayouts.menuItemTwo.isReleased()
                                                                && !ButtonLayouts.menuItemThree.isReleased() && !ButtonLayouts.menuItemFour.isReleased()
                                                                && !ButtonLayouts.menuItemFive.isReleased()) {
                                                            game.menuSelection = -1;
                                                            ButtonLayouts.selectedIndex = -1;
                                                        } else {
                                                            // Arms the selection with a delay of 2 and resets all
                                                            // five item buttons, so the same release is not read
                                                            // again.
                                                            ButtonLayouts.delay = 2;
                                                            ButtonLayouts.choicePending = true;
                                                            ButtonLayouts.selectedIndex = game.menuSelection;
                                                            ButtonLayouts.menuItemOne.reset();
                                                            ButtonLayouts.menuItemTwo.reset();
                                                            ButtonLayouts.menuItemThree.reset();
                                                            ButtonLayouts.menuItemFour.reset();
                                                            ButtonLayouts.menuItemFive.reset();
                                                        }
                                                    } else {
                                                        game.menuSelection = 4;
                                                    }
                                                } else {
                                                    game.menuSelection = 3;
                                                }
                                            } else {
                                                game.menuSelection = 2;
                                            }
                                        } else {
                                            game.menuSelection = 1;
                                        }
                                    } else {
                                        game.menuSelection = 0;
                                    }
                                    pressed = -1;
                                }
                                // 400 is kept as is, because it is not a row index for
                                // pauseActions.
                                int action = pressed;
                                if (pressed != -1 && action != 400) {
                                    action = pauseActions[action];
                                }
                                if (game.menuSelection == 1 || action == 2) {
                                    int oldMode = mode;
                                    // Sound toggle. With modeCount 2, mode 1 becomes 0 and 0
                                    // becomes 1. setMode runs only on a real change, and the click
                                    // plays only when sound ends up on.
                                    if (action == 2) {
                                        mode = (mode + 1) % modeCount;
                                        if (oldMode != mode) {
                                            game.setMode(mode);
                                        }
                                        if (mode != 0) {
                                            game.playTrack(9, false);
                                        }
                                        // The toggle row is reset so the same release is not read
                                        // as a second toggle.
                                        ButtonLayouts.menuItemTwo.reset();
                                    }
                                }
                                switch (action) {
                                    case 0:
                                    case 400:
                                        // Resume restores the saved state. Input is reset when
                                        // returning to play or the clear sequence, so keys held in
                                        // the menu do not move the player.
                                        if ((state = previousState) == 15 || state == 17) {
                                            ButtonLayouts.resetInput();
                                        }
                                        PlayerCharacter.setPaused(false);
                                        // Restarts the track that fits the player: the
                                        // invincibility track while invincible, else the stage's
                                        // track from stageIds.
                                        if (player.isInvincible()) {
                                            game.playTrack(8, true);
                                        } else {
                                            game.playTrack(stageIds[stageIndex], true);
                                        }
                                        // Resets GameClock on resume.
                                        GameClock.reset();
                                        break l4;
                                    case 3:
                                        game.playTrack(9, false);
                                        // Help text: texts[12] wrapped to 360 pixels and shown in
                                        // state 24, which returns to this menu.
                                        messageLines = Draw.wrapText(texts[12], 360);
                                        Draw.resetText();
                                        state = 24;
                                        break l4;
                                    // Both confirm actions open state 22 with yes/no items and no
                                    // highlight. Action 5 also sets exitRequested, so yes quits
                                    // the application instead of going to the title.
                                    case 4:
                                        game.playTrack(9, false);
                                        state = 22;
                                        game.menuSelection = -1;
                                        game.menuItems = yesNoItems;
                                        break l4;
                                    case 5:
                                        game.playTrack(9, false);
                                        exitRequested = true;
                                        state = 22;
                                        game.menuSelection = -1;
                                        game.menuItems = yesNoItems;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }
                        case 21:
                            changeScreen(2);
                            return;
                        // Yes goes to state 21, which opens the title on the next update, unless
                        // exitRequested makes it quit now. No or cancel returns to the pause menu.
                        case 22:
                            switch (game.pollKeys()) {
                                case 0:
                                    state = 21;
                                    if (exitRequested) {
                                        exitGame();
                                        break l4;
                                    }
                                    break;
                                case 1:
                                case 400:
                                    state = 20;
                                    game.menuSelection = -1;
                                    if (exitRequested) {
                                        exitRequested = false;
                                    }
                                    game.menuItems = pauseItems;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 23:
                            // The card stays for 21 updates, and then play starts with the stage
                            // track.
                            game.introTimer--;
                            if (game.introTimer < 0) {
                                state = 15;
                                game.playTrack(stageIds[stageIndex], true);
                                return;
                            }
                            break l4;
                        case 24:
                            // Leaves the help text when the right arrow, id 11, is released.
                            if (pollMenu() == 11) {
                                state = 20;
                                game.menuSelection = -1;
                                game.playTrack(10, false);
                            }
                            Draw.updateText();
                            return;
                        // State 25 is the overlay set by onPause for non-play states. The next
                        // update restores previousState.
                        case 25:
                            game.resumeFromPause();
                            break l4;
                        default:
                            break l4;
                    }
                    // Shared play loop for states 15, 17 and 18. Music that has stopped is
                    // restarted unless the game is paused or clearing.
                    if (SoundManager.player != null && !SoundManager.player.isPlaying() && !PlayerCharacter.isPaused()
                            && state != 17) {
                        if (player.isInvincible()) {
                            game.playTrack(8, true);
                        } else {
                            game.playTrack(stageIds[stageIndex], true);
                        }
                    }
                    // Each click advances the counter modulo 5. After 4 clicks it equals
                    // cheatKeys.length, and the block below toggles cheats and resets it. That is
                    // the only way to reach 0 again except a fifth click, which is not reachable
                    // because the reset happens at 4.
                    if (ButtonLayouts.cheatButton.isClicked()) {
                        game.cheatCounter++;
                        game.cheatCounter %= game.cheatKeys.length + 1;
                        ButtonLayouts.cheatButton.clearClick();
                    }
                    if (game.cheatCounter == game.cheatKeys.length) {
                        game.cheatsEnabled = !game.cheatsEnabled;
                        game.cheatCounter = 0;
                        // Shows the indicator boxes for 30 painted frames.
                        hintTimer = 30;
                    }
                    if (game.cheatsEnabled) {
                        if (ButtonLayouts.viewCheatButton.isClicked()) {
                            Options.debugView = !Options.debugView;
                            hintTimer = 30;
                        }
                        if (ButtonLayouts.livesCheatButton.isClicked()) {
                            game.infiniteLives = !game.infiniteLives;
                            hintTimer = 30;
                        }
                        if (ButtonLayouts.clearCheatButton.isClicked()) {
                            endAct();
                            hintTimer = 30;
                        }
                        // Keeps at least 2 lives by adding one whenever the count drops below 2.
                        if (game.infiniteLives) {
                            if (player.getLives() < 2) {
                                player.addLife();
                            }
                        } else {
                            player.setCheatLevel(0);
                        }
                    }
                    // Counters, collisions and assets freeze while the player is paused.
                    if (!PlayerCharacter.isPaused()) {
                        Counter.update();
                        PlayerCollisions.update(player);
                        Assets.update();
                    }
                    // Player movement runs only in active play. Animation and state updates below
                    // also run during the clear sequence.
                    if (state == 15 && !PlayerCharacter.isPaused()) {
                        if (!SoundManager.playing) {
                            game.playTrack(player.isInvincible() ? 8 : stageIds[stageIndex], true);
                        }
                        player.update();
                    }
                    player.updateAnimation();
                    player.updateState();
                    // With cheats on, the camera still follows the player in debug view but
                    // without the stage limits. With cheats off, debug view leaves the camera
                    // where it is.
                    if (game.cheatsEnabled) {
                        if (!Options.debugView) {
                            player.setCameraLimits(Assets.limitLeft(), Assets.limitRight(), Assets.limitBottom());
                        }
                        player.updateCamera();
                    } else if (!Options.debugView) {
                        player.setCameraLimits(Assets.limitLeft(), Assets.limitRight(), Assets.limitBottom());
                        player.updateCamera();
                    }
                    // restartDelay counts updates: 5 after restartAct, 50 after endGame. When it
                    // runs out, game over returns to the title and anything else reloads the act.
                    if (restartPending) {
                        if (restartDelay > 0) {
                            restartDelay--;
                        } else if (gameOver) {
                            changeScreen(2);
                        } else {
                            state = 13;
                        }
                    }
                    // Releasing the pause button (id 30) opens the pause menu, except during the
                    // game over countdown.
                    if (pollMenu() == 30 && (!restartPending || !gameOver)) {
                        game.openPauseMenu();
                        return;
                    }
                    break;
                case 2:
                case 3:
                    l10: switch (state) {
                        // Waits for the backdrop action, then opens the main menu. Text widths for
                        // scrolling are measured on every entry, and the widest label, including
                        // both sound labels, is measured only the first time.
                        case 0:
                            if (ButtonLayouts.isActionDone(-1)) {
                                ButtonLayouts.resetInput();
                                game.menuIndex = 0;
                                state = 1;
                                for (int i = 0; i < mainMenuCount; i++) {
                                    itemTextWidths[i] = Draw.textWidth(0, texts[mainMenuItems[i]]);
                                    itemScrollOffsets[i] = 0;
                                }
                                if (maxMenuTextWidth <= 0) {
                                    for (int i = 0; i < mainMenuCount; i++) {
                                        int width = Draw.textWidth(0, texts[mainMenuItems[i] == 2 ? getSoundLabel() : mainMenuItems[i]]);
                                        if (maxMenuTextWidth < width) {
                                            maxMenuTextWidth = width;
                                        }
                                    }
                                    for (int i = 0; i < soundLabels.length; i++) {
                                        int width = Draw.textWidth(0, texts[soundLabels[i] == 2 ? getSoundLabel() : soundLabels[i]]);
                                        if (maxMenuTextWidth < width) {
                                            maxMenuTextWidth = width;
                                        }
                                    }
                                    maxMenuTextWidth += 10;
                                    break l4;
                                }
                            }
                            break;
                        case 1:
                            // While a scroll animation runs and no selection delay is pending,
                            // input is ignored until paint has eased the rows into place.
                            if (game.menuScrolling && !ButtonLayouts.isDelaying()) {
                                break;
                            }
                            // Touches on the two arrows and the three visible rows only set a
                            // highlight id, 22 to 26, that paint uses. Keys and released arrows
                            // scroll. A released row scrolls toward that row or, for the centre
                            // row, selects it.
                            if (!ButtonLayouts.upArrow.isTouched() && !ButtonLayouts.upArrow.isDragged()) {
                                if (!ButtonLayouts.downArrow.isTouched() && !ButtonLayouts.downArrow.isDragged()) {
                                    if (!ButtonLayouts.menuItemAbove.isTouched() && !ButtonLayouts.menuItemAbove.isDragged()) {
                                        if (!ButtonLayouts.menuItemCenter.isTouched() && !ButtonLayouts.menuItemCenter.isDragged()) {
                                            if (!ButtonLayouts.menuItemBelow.isTouched() && !ButtonLayouts.menuItemBelow.isDragged()) {
                                                if (!ButtonLayouts.isKeyDown(ButtonLayouts.upKey) && !ButtonLayouts.upArrow.isReleased()) {
                                                    if (!ButtonLayouts.isKeyDown(ButtonLayouts.downKey) && !ButtonLayouts.downArrow.isReleased()) {
                                                        if (ButtonLayouts.menuItemAbove.isReleased() && !ButtonLayouts.choicePending) {
                                                            // Adding count - 1 is a step back with wrap. For
                                                            // example, with count 5, index 0 becomes 4.
                                                            game.menuIndex += mainMenuCount - 1;
                                                            game.menuIndex %= mainMenuCount;
                                                            game.menuScrolling = true;
                                                            game.menuOffset = -28;
                                                            game.playUpAnimation();
                                                        } else if (ButtonLayouts.menuItemCenter.isReleased() && !ButtonLayouts.choicePending) {
                                                            game.menuIndex %= mainMenuCount;
                                                            game.playUpAnimation();
                                                            game.menuScrolling = true;
                                                        } else if (ButtonLayouts.menuItemBelow.isReleased() && !ButtonLayouts.choicePending) {
                                                            game.menuIndex++;
                                                            game.menuIndex %= mainMenuCount;
                                                            game.menuScrolling = true;
                                                            game.menuOffset = 28;
                                                            game.playDownAnimation();
                                                        } else if (!ButtonLayouts.choicePending) {
                                                            game.menuSelection = -1;
                                                            ButtonLayouts.selectedIndex = -1;
                                                            break l4;
                                                        }
                                                        // While isDelaying() holds, delay is counted down
                                                        // and nothing else happens, so the chosen item runs
                                                        // only after the pressed highlight has been shown.
                                                        if (ButtonLayouts.isDelaying()) {
                                                            ButtonLayouts.delay--;
                                                            return;
                                                        }
                                                        // This is the first pass after an item release. It
                                                        // arms a delay of 8 and plays the click,
                                                        // except on the sound entry, which makes its own
                                                        // sound when it toggles.
                                                        if (game.menuScrolling && !ButtonLayouts.choicePending) {
                                                            if (mainMenuItems[game.menuIndex] != 2) {
                                                                game.playTrack(9, false);
                                                            }
                                                            ButtonLayouts.choicePending = true;
                                                            ButtonLayouts.delay = 8;
                                                            ButtonLayouts.selectedIndex = -1;
                                                            return;
                                                        }
                                                        // The delay has run out and the scroll is finished,
                                                        // so the centre entry's action runs now.
                                                        ButtonLayouts.choicePending = false;
                                                        ButtonLayouts.removeMainMenu();
                                                        // Cases are text ids from mainMenuItems, not
                                                        // positions: 0 level select, 1 help, 2 sound toggle,
                                                        // 3 about, 4 exit prompt, 40 and 41 the online view.
                                                        switch (mainMenuItems[game.menuIndex]) {
                                                            case 0:
                                                                game.selectedLevel = 0;
                                                                game.advanceStage();
                                                                state = 2;
                                                                break;
                                                            case 1:
                                                                messageLines = Draw.wrapText(texts[12], 360);
                                                                Draw.resetText();
                                                                state = 3;
                                                                redrawBackground = true;
                                                                break;
                                                            // The toggle plays the title track when sound was
                                                            // off before, stops sound when it ends off, and
                                                            // saves the setting at once.
                                                            case 2:
                                                                {
                                                                    int oldMode = mode;
                                                                    mode = (mode + 1) % modeCount;
                                                                    game.setMode(mode);
                                                                    if (oldMode == 0) {
                                                                        game.playTrack(3, false);
                                                                    }
                                                                    if (mode == 0) {
                                                                        SoundManager.stop();
                                                                    }
                                                                    saveSoundRecord();
                                                                    break;
                                                                }
                                                            case 3:
                                                                messageLines = Draw.wrapText(aboutText[0], 360);
                                                                Draw.resetText();
                                                                state = 3;
                                                                redrawBackground = true;
                                                                break;
                                                            case 4:
                                                                game.menuItems = yesNoItems;
                                                                game.menuSelection = -1;
                                                                state = 5;
                                                                break l4;
                                                            case 34:
                                                                state = 12;
                                                                game.menuItems = yesNoItems;
                                                                game.menuSelection = 1;
                                                                break;
                                                            case 40:
                                                                state = 26;
                                                                onlineStep = 0;
                                                                resumeOnline = false;
                                                                break;
                                                            case 41:
                                                                state = 26;
                                                                onlineStep = 0;
                                                                resumeOnline = true;
                                                                break;
                                                            default:
                                                                break l4;
                                                        }
                                                        break;
                                                    }
                                                    // The down key or a released down arrow moves to the
                                                    // next entry with wrap and starts the slide from
                                                    // +28.
                                                    game.menuIndex++;
                                                    game.menuIndex %= mainMenuCount;
                                                    game.menuScrolling = true;
                                                    game.menuOffset = 28;
                                                    game.playDownAnimation();
                                                    ButtonLayouts.selectedIndex = -1;
                                                    ButtonLayouts.downArrow.reset();
                                                    break l4;
                                                }
                                                // The up key or a released up arrow moves to the
                                                // previous entry with wrap and starts the slide from
                                                // -28.
                                                game.menuIndex += mainMenuCount - 1;
                                                game.menuIndex %= mainMenuCount;
                                                game.menuScrolling = true;
                                                game.menuOffset = -28;
                                                game.playUpAnimation();
                                                ButtonLayouts.selectedIndex = -1;
                                                ButtonLayouts.upArrow.reset();
                                                break l4;
                                            }
                                            // Highlight ids: 22 up arrow, 23 down arrow, 24 row
                                            // above, 25 centre row, 26 row below.
                                            ButtonLayouts.selectedIndex = 26;
                                            break l4;
                                        }
                                        ButtonLayouts.selectedIndex = 25;
                                        break l4;
                                    }
                                    ButtonLayouts.selectedIndex = 24;
                                    break l4;
                                }
                                ButtonLayouts.selectedIndex = 23;
                                break l4;
                            }
                            ButtonLayouts.selectedIndex = 22;
                            break l4;
                        case 2:
                            {
                                // selectedIndex 11 means the right arrow is held, so the level
                                // buttons are not read while backing out.
                                if (ButtonLayouts.selectedIndex != 11) {
                                    game.selectedLevel = -1;
                                    ButtonLayouts.selectedIndex = -1;
                                    // A touched level button only highlights it. A released one
                                    // sets selectedLevel to its index, 0 to 6, in levels order.
                                    for (int i = 0; i < 7; i++) {
                                        if (ButtonLayouts.levelButtons != null
                                                && (ButtonLayouts.levelButtons[i].isTouched() || ButtonLayouts.levelButtons[i].isDragged())) {
                                            ButtonLayouts.selectedIndex = i;
                                            break;
                                        }
                                    }
                                    if (game.selectedLevel < 0) {
                                        for (int i = 0; i < 7; i++) {
                                            if (ButtonLayouts.levelButtons != null && ButtonLayouts.levelButtons[i].isReleased()) {
                                                game.selectedLevel = i;
                                                break;
                                            }
                                        }
                                    }
                                    // Something is held and nothing was released, so the update
                                    // waits without checking the back arrow.
                                    if (ButtonLayouts.selectedIndex >= 0 && game.selectedLevel < 0) {
                                        break;
                                    }
                                }
                                if (pollMenu() == 11) {
                                    state = 1;
                                    game.playTrack(10, false);
                                }
                                // A chosen level sets stageIndex and actIndex and opens the game
                                // screen, whose first state loads that act.
                                if (game.selectedLevel >= 0) {
                                    game.advanceStage();
                                }
                                if (game.selectedLevel >= 0) {
                                    changeScreen(1);
                                    break l4;
                                }
                                break;
                            }
                        case 3:
                            // First visit of screen 3. Text shorter than 8 lines waits until
                            // textTimer passes 30. Longer text scrolls, 4 times faster with the
                            // down key held, until fewer than 4 lines remain. Then texts[42] is
                            // shown in state 27 if online is supported, or the main menu opens.
                            if (game.firstVisit) {
                                if (messageLines.length < 8) {
                                    // textTimer grows only in every other 800 ms window, so the
                                    // wait also depends on the update rate.
                                    if (System.currentTimeMillis() / 800L % 2L == 0L) {
                                        game.textTimer++;
                                    }
                                    if (game.textTimer > 30) {
                                        game.textTimer = 0;
                                        Draw.menuScroll = 0;
                                        messageLines = Draw.wrapText(texts[42], 360);
                                        Draw.resetText();
                                        state = onlineAvailable ? 27 : 1;
                                        redrawBackground = true;
                                        game.firstVisit = false;
                                    }
                                } else if (Draw.menuScroll > messageLines.length - 4) {
                                    Draw.scrollSpeed = 1;
                                    Draw.menuScroll = 0;
                                    messageLines = Draw.wrapText(texts[42], 360);
                                    Draw.resetText();
                                    state = onlineAvailable ? 27 : 1;
                                    redrawBackground = true;
                                    game.firstVisit = false;
                                } else if (ButtonLayouts.isKeyDown(ButtonLayouts.downKey)) {
                                    Draw.scrollSpeed = 4;
                                } else {
                                    Draw.scrollSpeed = 1;
                                }
                                // The back arrow skips the text. Only the online branch loads
                                // texts[42], for state 27 to show.
                                if (pollMenu() == 11) {
                                    if ((state = onlineAvailable ? 27 : 1) == 27) {
                                        Draw.menuScroll = 0;
                                        messageLines = Draw.wrapText(texts[42], 360);
                                        Draw.resetText();
                                    }
                                    redrawBackground = true;
                                    game.firstVisit = false;
                                    game.playTrack(10, false);
                                    break l4;
                                }
                                break;
                            }
                            // Normal text view from the main menu: the back arrow returns to it,
                            // and the text keeps animating each update.
                            if (pollMenu() == 11) {
                                state = 1;
                                game.playTrack(10, false);
                            }
                            Draw.updateText();
                            break l4;
                        case 4:
                            // Held fire leaves the about text's title view for state 3. firstVisit
                            // still selects the first-visit path there.
                            if (ButtonLayouts.isFireHeld()) {
                                game.menuIndex = 0;
                                messageLines = Draw.wrapText(aboutText[0], 360);
                                state = 3;
                                break l4;
                            }
                            break;
                        case 5:
                            // Yes stops sound and moves to state 9, which quits on the next
                            // update. No or cancel returns to the main menu.
                            switch (game.pollKeys()) {
                                case 0:
                                    state = 9;
                                    SoundManager.stop();
                                    break l10;
                                case 1:
                                case 400:
                                    state = 1;
                                    break;
                                default:
                                    break;
                            }
                            break l4;
                        case 6:
                            {
                                // Left and right step mode with wrap. With modeCount 2, left from
                                // 0 gives (0 - 1 + 2) % 2 = 1. The title track starts when sound
                                // comes on, and the clicks are cleared so one press counts once.
                                int oldMode = mode;
                                if (ButtonLayouts.soundLeftButton.isClicked()) {
                                    mode = (mode - 1 + modeCount) % modeCount;
                                } else if (ButtonLayouts.soundRightButton.isClicked()) {
                                    mode = (mode + 1) % modeCount;
                                }
                                if (ButtonLayouts.soundLeftButton.isClicked() || ButtonLayouts.soundRightButton.isClicked()) {
                                    game.setMode(mode);
                                    if (oldMode == 0) {
                                        game.playTrack(3, false);
                                    }
                                    if (mode == 0) {
                                        SoundManager.stop();
                                    }
                                    ButtonLayouts.soundLeftButton.clearClick();
                                    ButtonLayouts.soundRightButton.clearClick();
                                }
                                // This key saves the setting and returns to the main menu.
                                if (ButtonLayouts.isKeyPressed(524288)) {
                                    saveSoundRecord();
                                    state = 1;
                                    break l4;
                                }
                                break;
                            }
                        case 7:
                            // State 7 is set by onPause. The first update after an interruption
                            // restores the saved state.
                            game.resumeFromPause();
                            break;
                        case 8:
                            // Left and right keys move the Transition selection. Result 1 turns
                            // sound on through setMode(2), which stores 1. Result 2 turns it off.
                            // Result 3 finishes: it loads the badge, installs the pause menu
                            // tables and moves on to state 10.
                            handleTransitionKeys();
                            switch (Transition.pollResult()) {
                                case 1:
                                    if (mode == 0) {
                                        game.setMode(2);
                                    }
                                    break;
                                case 2:
                                    if (mode != 0) {
                                        game.setMode(0);
                                    }
                                    break;
                                case 3:
                                    state = 10;
                                    newBadgeImage = Image2.create(ResourceLoader.loadResource(newBadgePath));
                                    pauseActions = pauseActionTable;
                                    pauseItems = pauseItemTable;
                                    break l4;
                                default:
                                    break l4;
                            }
                            break;
                        case 9:
                            handleTransitionKeys();
                            exitGame();
                            break l4;
                        case 10:
                            // State 10 starts the title track and waits in state 0 for the first
                            // action.
                            game.playTrack(3, false);
                            state = 0;
                            break l4;
                        case 11:
                            // Opening screen 3: the about text is set up with the title view in
                            // state 4. Text longer than 8 lines starts at scroll -6.
                            game.playTrack(3, false);
                            if (game.firstVisit) {
                                messageLines = Draw.wrapText(aboutText[0], 360);
                                Draw.resetText();
                                state = 4;
                                if (messageLines.length > 8) {
                                    Draw.menuScroll = -6;
                                }
                                redrawBackground = true;
                                break l4;
                            }
                            state = 4;
                            break l4;
                        case 12:
                            // Yes quits the application. No or cancel returns to the main menu.
                            switch (game.pollKeys()) {
                                case 0:
                                    SoundManager.stop();
                                    exitGame();
                                    break l10;
                                case 1:
                                case 400:
                                    state = 1;
                                    break;
                                default:
                                    break;
                            }
                            break l4;
                        case 26:
                            {
                                // Step 0 drops the screen buffer image, then starts the online
                                // view with texts[18] or resumes it from history.
                                if (onlineStep == 0) {
                                    ScreenBuffer.graphics = null;
                                    ScreenBuffer.image = null;
                                    if (!resumeOnline && onlineAvailable) {
                                        SoundManager.stop();
                                        MediaPlayer.start(texts[18], 0);
                                    } else if (resumeOnline && MediaPlayer.hasHistory()) {
                                        MediaPlayer.resume();
                                    }
                                    onlineStep = 1;
                                    break;
                                }
                                // Step 1 forwards a key code to MediaPlayer, 0 when no direction
                                // key is pressed. When handleKey returns true the view has ended,
                                // so the menu returns with the cursor on entry 1 and a new 400 by
                                // 240 buffer is created.
                                if (onlineStep == 1 && onlineAvailable) {
                                    int key = 0;
                                    if (ButtonLayouts.isKeyPressed(ButtonLayouts.upKey)) {
                                        key = 21;
                                    } else if (ButtonLayouts.isKeyPressed(ButtonLayouts.downKey)) {
                                        key = 32;
                                    } else if (ButtonLayouts.isKeyPressed(ButtonLayouts.leftKey)) {
                                        key = 23;
                                    } else if (ButtonLayouts.isKeyPressed(ButtonLayouts.rightKey)) {
                                        key = 24;
                                    } else if (ButtonLayouts.isKeyPressed(ButtonLayouts.rightKey)) {
                                        key = 26;
                                    }
                                    if (MediaPlayer.handleKey(key)) {
                                        game.menuIndex = 1;
                                        state = 1;
                                        resumeOnline = false;
                                        game.playTrack(3, false);
                                        ScreenBuffer.graphics = (ScreenBuffer.image = Image.createImage(400, 240)).getGraphics();
                                    }
                                }
                                break l4;
                            }
                        case 27:
                            // Held fire opens the online view from the prompt shown after the
                            // first-visit text.
                            if (ButtonLayouts.isFireHeld()) {
                                state = 26;
                                onlineStep = 0;
                                resumeOnline = false;
                                break l4;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the current state, then draws the touch overlays in a second switch. Paint also
     * changes some state: it eases the menu scroll, counts hintTimer down, refreshes a pause label
     * and adds touch buttons. These happen only as often as paint runs.
     */
    public static void paint(GameGraphics g) {
        if (instance != null) {
            GameScreen game = instance;
            switch (currentScreen) {
                case 1:
                    switch (state) {
                        case 13:
                            g.setColor(0);
                            game.drawPlayfield(g);
                            drawPanel(g, 10, 33, 380, 179);
                            break;
                        case 14:
                            g.setColor(0);
                            game.drawPlayfield(g);
                            drawPanel(g, 10, 33, 380, 179);
                            g.setColor(0);
                            StageMap.drawSplash(g, 200, 127);
                            g.setColor(16711680);
                            g.fillRect(20, 192, 360, 10);
                            g.setColor(65280);
                            // The bar is 358 pixels at full progress. For example, 5 of 15 steps
                            // gives 5 * 358 / 15 = 119. Once progress passes loadingSteps while
                            // the map is still loading, the fill is no longer drawn.
                            if (game.loadingProgress <= game.loadingSteps) {
                                g.fillRect(21, 193, game.loadingProgress * 358 / game.loadingSteps, 8);
                            }
                            break;
                        case 15:
                        case 17:
                        case 18:
                            game.drawStage(g);
                            // endGame sets restartDelay to 50, which is below 64, so the game over
                            // text is shown for the whole countdown.
                            if (restartPending && gameOver && restartDelay < 64) {
                                Draw.drawText(g, texts[28], 200, 120, 17);
                            }
                            if (state == 17) {
                                player.drawClear(g);
                            }
                            // HUD: the ring icon and ring count at the top left, the score at the
                            // right edge, and the life icon and digits and the time digits on the
                            // row below.
                            if (player != null) {
                                g.setClip(0, 0, 400, 240);
                                drawRing(g, 4, 4);
                                game.drawDigits(g, player.getRingDigits(), 22, 12, 6);
                                game.drawDigits(g, player.getScoreDigits(), 396, 6, 24);
                                Draw.drawImage(g, game.hudImages[1], 64, 21, 36);
                                game.drawDigits(g, player.getLifeDigits(), 84, 19, 36);
                                game.drawDigits(g, player.getTimeDigits(), 346, 19, 40);
                            }
                            break;
                        case 16:
                            game.stageMap.renderBackground(g);
                            game.drawMenu(g, texts[36], 120);
                            break;
                        case 20:
                            // Refreshes the sound label before drawMenu reads pauseItems.
                            pauseItems[1] = getSoundLabel();
                            game.drawStage(g);
                            game.drawMenu(g, texts[30], 120);
                            break;
                        case 21:
                            g.setClip(0, 0, 400, 240);
                            break;
                        case 22:
                            game.drawStage(g);
                            game.drawMenu(g, texts[exitRequested ? 37 : 38], 120);
                            break;
                        case 23:
                            game.drawPlayfield(g);
                            drawPanel(g, 10, 33, 380, 179);
                            g.setColor(0);
                            // Stage 3 shows only its name. The others also show the stage and act
                            // number, counted from 1.
                            if (stageIndex != 3) {
                                Draw.drawText(g, new StringBuffer().append(texts[10]).append(stageIndex + 1).toString(),
                                        100, 67, 17);
                                Draw.drawText(g, new StringBuffer().append(texts[11]).append(actIndex + 1).toString(),
                                        300, 187, 17);
                            }
                            Draw.drawText(g, texts[game.stageNameIds[stageIndex]], 200, 127, 17);
                            break;
                        case 24:
                            game.drawPlayfield(g);
                            drawPanel(g, 10, 10, 380, 179);
                            g.setColor(0);
                            Draw.drawLines(g, messageLines, 20, 33, 360, 159);
                            g.setColor(17135);
                            Draw.drawTextColored(g, texts[1], 200, 5, 17, 16777215);
                            Draw.drawPrompt(g, 200, 204);
                            break;
                        case 25:
                            game.drawPlayfield(g);
                            drawPanel(g, 66, 60, 266, 120);
                            Draw.drawText(g, "pause", 200, 110, 17);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                    switch (state) {
                        case 0:
                            game.drawTitleBackground(g);
                            if (System.currentTimeMillis() / 800L % 2L == 0L) {
                                g.setColor(16777215);
                                Draw.drawText(g, texts[5], 200, 120, 17);
                            }
                            break;
                        case 1:
                            game.drawTitleBackground(g);
                            if (game.menuScrolling) {
                                // Moves menuOffset 1 step per frame toward 0, within the limit
                                // passed to Draw.moveTowards, and ends the scroll once it arrives.
                                game.menuOffset = Draw.moveTowards(game.menuOffset, 0, 1, 3);
                                if (game.menuOffset == 0) {
                                    game.menuScrolling = false;
                                }
                            }
                            // The sprite follows the highlighted row: 114 for the row above, 180
                            // for the row below and 147 for the centre, 33 pixels apart.
                            if (ButtonLayouts.selectedIndex == 24) {
                                game.backgroundSprite.draw(g, 324, 114);
                            } else if (ButtonLayouts.selectedIndex == 26) {
                                game.backgroundSprite.draw(g, 324, 180);
                            } else {
                                game.backgroundSprite.draw(g, 324, 147);
                            }
                            Draw.clipRect(g, 0, 104, 400, 99);
                            // Five rows, from two above the centre to two below. The loop adds
                            // mainMenuCount until the index is not negative. For example, with
                            // count 5 and menuIndex 0, row -2 gives -2 + 5 = 3. y is 137 plus 33
                            // per row plus the slide offset.
                            for (int row = -2; row < 3; row++) {
                                int item;
                                for (item = game.menuIndex + row; item < 0; item += mainMenuCount) {}
                                int index = item % mainMenuCount;
                                int y = 137 + row * 33 + game.menuOffset;
                                if (mainMenuItems[index] == 34) {
                                    Draw.drawText(g, texts[mainMenuItems[index]], 324, y, 17);
                                } else if (mainMenuItems[index] != 40 && mainMenuItems[index] != 41) {
                                    // The sound row shows the label for the current mode, and its
                                    // width is measured again so that scrolling uses the right
                                    // width.
                                    int textId = index == soundMenuIndex ? getSoundLabel() : mainMenuItems[index];
                                    if (index == soundMenuIndex) {
                                        itemTextWidths[index] = Draw.textWidth(0, texts[textId]);
                                        itemScrollOffsets[index] = 0;
                                    }
                                    Draw.clipRect(g, 259, 104, 130, 99);
                                    // Text wider than the 130 pixel box scrolls only on the centre
                                    // row. Elsewhere it is drawn centred and cut by the clip.
                                    if (itemTextWidths[index] > 130 && index == game.menuIndex) {
                                        scrollText(index);
                                        Draw.drawText(g, texts[textId], 324 - itemScrollOffsets[index], y, 17);
                                    } else {
                                        Draw.drawText(g, texts[textId], 324, y, 17);
                                    }
                                    Draw.clipRect(g, 0, 104, 400, 99);
                                } else {
                                    onlineItemShown = true;
                                    Draw.clipRect(g, 259, 104, 130, 99);
                                    // Online entries that are too wide scroll on the centre row.
                                    // On other rows they are left-aligned at the box edge and
                                    // their scroll is reset.
                                    if (itemTextWidths[index] > 130) {
                                        if (index == game.menuIndex) {
                                            scrollText(index);
                                            Draw.drawText(g, texts[mainMenuItems[index]], 324 - itemScrollOffsets[index], y, 17);
                                        } else {
                                            Draw.drawText(g, texts[mainMenuItems[index]], 259, y, 20);
                                            itemScrollOffsets[index] = 0;
                                        }
                                    } else {
                                        Draw.drawText(g, texts[mainMenuItems[index]], 324, y, 17);
                                    }
                                    Draw.clipRect(g, 0, 104, 400, 99);
                                    if (mainMenuItems[index] == 40 && onlineAvailable && newBadgeImage == null) {
                                        newBadgeImage = Image2.create(ResourceLoader.loadResource(newBadgePath));
                                    }
                                }
                            }
                            Draw.clipRect(g, 0, 0, 400, 240);
                            g.setColor(ButtonLayouts.selectedIndex == 22 ? 255 : 16776960);
                            Draw.drawArrow(g, 324, 81, true, false);
                            g.setColor(ButtonLayouts.selectedIndex == 23 ? 255 : 16776960);
                            Draw.drawArrow(g, 324, 213, false, false);
                            break;
                        case 2:
                            {
                                game.drawPlayfield(g);
                                g.setColor(0);
                                if (stageIndex != 3) {
                                    // With 4 stage names this gives 7 button rows. The panel is 8
                                    // * 28 = 224 pixels tall from y 8, and button i sits at y 38 +
                                    // 28 * i. Rows 0 to 5 show stage i / 2 + 1 and act i % 2 + 1,
                                    // and row 6 shows the last stage's name.
                                    int rows = (game.stageNameIds.length << 1) - 1;
                                    g.setColor(16763904);
                                    g.fillRoundRect(100, (240 - (rows + 1) * 28) / 2, 200, (rows + 1) * 28, 8);
                                    g.setColor(16750916);
                                    g.fillRect(100, (240 - (rows + 1) * 28) / 2 + 20, 200, 4);
                                    Draw.drawText(g, texts[0], 200, (240 - (rows + 1) * 28) / 2, 17);
                                    for (int i = 0; i < rows; i++) {
                                        int y = (240 - rows * 28) / 2 + i * 28 + 20 - 4;
                                        Transition.drawButton(g, 130, y, 140, 20, 8, i);
                                        if (i < 6) {
                                            Draw.drawText(g,
                                                    new StringBuffer().append(texts[10]).append(i / 2 + 1).append(" ")
                                                    .append(texts[11]).append(i % 2 + 1).toString(), 200, y, 17);
                                        } else {
                                            Draw.drawText(g, texts[game.stageNameIds[3]], 200, y, 17);
                                        }
                                    }
                                }
                                break;
                            }
                        case 3:
                            {
                                if (game.firstVisit) {
                                    if (redrawBackground) {
                                        game.drawPlayfield(g);
                                    }
                                    drawPanel(g, 10, 10, 380, 179);
                                    g.setColor(0);
                                    Draw.drawTextColored(g, texts[3], 200, 5, 17, 16777215);
                                    // Short text is drawn whole. Longer text is drawn scrolled
                                    // inside a clip from y 53 to 172, and the clip is restored
                                    // after.
                                    if (messageLines.length < 8) {
                                        Draw.drawLines(g, messageLines, 20, 33, 360, 159);
                                        break;
                                    }
                                    g.setClip(20, 53, 360, 119);
                                    Draw.drawLinesScrolled(g, messageLines, 20, 33, 360, 159, true);
                                    g.setClip(0, 0, 400, 240);
                                    break;
                                }
                                game.drawPlayfield(g);
                                drawPanel(g, 10, 10, 380, 179);
                                g.setColor(0);
                                // The title shows texts[3] while the about entry is selected, else
                                // texts[1].
                                if (mainMenuItems[game.menuIndex] == 3) {
                                    Draw.drawTextColored(g, texts[3], 200, 5, 17, 16777215);
                                } else {
                                    Draw.drawTextColored(g, texts[1], 200, 5, 17, 16777215);
                                }
                                Draw.drawLines(g, messageLines, 20, 33, 360, 159);
                                g.setColor(17135);
                                Draw.drawPrompt(g, 200, 201);
                                break;
                            }
                        case 4:
                            game.drawTitleBackground(g);
                            if (System.currentTimeMillis() / 800L % 2L == 0L) {
                                g.setColor(16777215);
                                int width = Draw.textWidth(0, texts[29]);
                                Draw.drawText(g, texts[29], 400 - width - 135, 137, 20);
                                Draw.drawText(g, texts[5], 200, 167, 17);
                            }
                            break;
                        case 5:
                            game.drawTitleBackground(g);
                            game.drawMenu(g, texts[37], 120);
                            break;
                        case 6:
                            game.drawPlayfield(g);
                            drawPanel(g, 10, 110, 380, 40);
                            Draw.drawTextColored(g, texts[getSoundLabel()], 200, 120, 17, 16777215);
                            g.setColor(ButtonLayouts.selectedIndex == 20 ? -1 : 0);
                            Draw.drawArrow(g, 150, 130, true, true);
                            g.setColor(ButtonLayouts.selectedIndex == 21 ? -1 : 0);
                            Draw.drawArrow(g, 250, 130, false, true);
                            break;
                        case 8:
                            Transition.draw(g, 400, 240);
                            break;
                        case 12:
                            game.drawPlayfield(g);
                            game.drawMenuWithText(g, creditsText, 120);
                            break;
                        case 26:
                            if (onlineAvailable && onlineStep != 0) {
                                MediaPlayer.paint(g.graphics);
                            }
                            break;
                        case 27:
                            if (redrawBackground) {
                                game.drawPlayfield(g);
                            }
                            drawPanel(g, 10, 10, 380, 179);
                            g.setColor(0);
                            // Centres the lines vertically as (199 - 22 * lines) >> 1. For
                            // example, 3 lines start at y 66.
                            Draw.drawLines(g, messageLines, 30, 199 - 22 * messageLines.length >> 1, 360, 159);
                            if (System.currentTimeMillis() / 800L % 2L == 0L) {
                                g.setColor(16777215);
                                Draw.drawText(g, texts[31], 200, 159, 17);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Second pass: touch controls and overlays drawn on top of the state's picture.
            l4: switch (currentScreen) {
                case 1:
                    switch (state) {
                        case 15:
                            if (!PlayerCharacter.isPaused()) {
                                int shift = 0;
                                if (!PlayerCharacter.isPaused()) {
                                    // Id 30 is the held pause button. It gets a filled circle, and
                                    // the button shifts 2 pixels.
                                    if (ButtonLayouts.selectedIndex == 30) {
                                        shift = 2;
                                        g.setColor(65280);
                                        g.fillArc(347, 27, 50, 50, 0, 360);
                                    }
                                    drawTouchButton(g, 7, shift + 370, shift + 50);
                                }
                                if (Pointer.isIdle()) {
                                    drawTouchButton(g, 1, 75, 178);
                                } else if ((Pointer.isPressed() || Pointer.isDragged()) && ButtonLayouts.joystick != null) {
                                    drawTouchButton(g, 1, 75, 178);
                                    // the knob follows the finger but stays within 40 pixels of the pad center
                                    Pointer pointer = ButtonLayouts.joystick;
                                    int touchX = Pointer.getX();
                                    int touchY = Pointer.getY();
                                    int dx = touchX - 75;
                                    int dy = touchY - 178;
                                    // Inside 40 pixels of the pad centre (40 squared is 1600), the
                                    // knob sits under the finger. Farther out, it is placed 40
                                    // pixels from the centre along the joystick angle, with
                                    // Draw.cos and Draw.sin scaled by 40 / 100.
                                    int knobX = dx * dx + dy * dy > 1600 ? Draw.cos(pointer.getAngle()) * 40 / 100 + 75 : touchX;
                                    int knobY = dx * dx + dy * dy > 1600 ? Draw.sin(pointer.getAngle()) * 40 / 100 + 178 : touchY;
                                    drawTouchButton(g, 2, knobX, knobY);
                                }
                                // The indicator boxes are drawn through ResourceLoader's graphics,
                                // and its colour is restored after.
                                GameGraphics screenGraphics = ResourceLoader.getGraphics();
                                int oldColor = screenGraphics.getColor();
                                // Counted down here, so the boxes set to 30 by the cheat buttons
                                // last 30 painted frames.
                                if (hintTimer > 0) {
                                    hintTimer--;
                                }
                                if (game.cheatsEnabled && hintTimer > 0) {
                                    screenGraphics.setColor(16711680);
                                    Draw.fillBox(screenGraphics, 40, 2, 30, 30);
                                }
                                if (game.infiniteLives && hintTimer > 0) {
                                    screenGraphics.setColor(10170623);
                                    Draw.fillBox(screenGraphics, 70, 2, 30, 30);
                                }
                                if (Options.debugView && hintTimer > 0) {
                                    screenGraphics.setColor(10025880);
                                    Draw.fillBox(screenGraphics, 100, 2, 30, 30);
                                }
                                if (stageCleared && hintTimer > 0) {
                                    screenGraphics.setColor(15643682);
                                    Draw.fillBox(screenGraphics, 130, 2, 30, 30);
                                }
                                screenGraphics.setColor(oldColor);
                            }
                            break;
                        case 24:
                            // The help text view adds its arrows from paint and draws the touch
                            // panel last, returning without the code below.
                            ButtonLayouts.addArrows(false, true);
                            drawTouchPanel(g);
                            return;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                    switch (state) {
                        case 0:
                        case 1:
                        case 8:
                            break l4;
                        case 2:
                            // Level select adds the back arrow and the level button grid, then
                            // draws the touch panel.
                            ButtonLayouts.addArrows(false, true);
                            ButtonLayouts.addLevelGrid();
                            drawTouchPanel(g);
                            break l4;
                        case 3:
                            ButtonLayouts.addArrows(false, true);
                            drawTouchPanel(g);
                            break l4;
                        case 6:
                            ButtonLayouts.addArrows(false, true);
                            drawTouchPanel(g);
                            break;
                        case 26:
                            ButtonLayouts.addArrows(true, true);
                            break l4;
                        default:
                            break;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Creates the screen, loads the texts and the cursor sprites and opens the title menu.
     */
    public static void init() {
        // The instance must exist before changeScreen(2), which writes through it. On this first
        // opening, firstLaunch leads to state 8, which does not read the text tables loaded after
        // the call.
        ButtonLayouts.applySmallLayout();
        instance = new GameScreen();
        changeScreen(2);
        texts = Draw.loadTextFile("/sonic_txt");
        aboutText = Draw.loadTextFile("/about");
        creditsText = Draw.wrapText(texts[35], 262);
        if (cursorGenerator == null) {
            // Created once, even if init runs again.
            cursor1 = (cursorGenerator = new CloudGenerator("/cursor_jia")).createSprite(0, true, 0);
            cursor2 = cursorGenerator.createSprite(1, true, 0);
            cursor3 = cursorGenerator.createSprite(2, true, 0);
            cursor4 = cursorGenerator.createSprite(2, true, 2);
            cursor1.setLooping(true);
            cursor2.setLooping(true);
            cursor3.setLooping(true);
            cursor4.setLooping(true);
        }
    }

    /**
     * Called on an interruption. In the game, play states open the pause menu, the menus are left
     * as they are, and other states go to the state 25 overlay. During the game over countdown
     * only the player is paused and sound stopped. On the title screens, the state is saved in
     * previousState and the screen moves to state 7 with sound and the Transition paused.
     */
    public static void onPause() {
        if (instance != null) {
            GameScreen game = instance;
            switch (currentScreen) {
                case 1:
                    switch (state) {
                        case 15:
                            if (restartPending && gameOver) {
                                ButtonLayouts.applySmallLayout();
                                PlayerCharacter.setPaused(true);
                                SoundManager.stop();
                                return;
                            }
                            break;
                        case 22:
                            // An interrupted yes/no prompt gets its highlight moved to no.
                            game.menuSelection = 1;
                            // falls through
                        case 20:
                        case 24:
                        case 25:
                            return;
                        default:
                            break;
                    }
                    // States 17, 18 and 15 go to openPauseMenu, which does nothing in 17. Other
                    // states keep their step in previousState for the 25 overlay to restore.
                    if (state != 17 && state != 18 && state != 15) {
                        previousState = state;
                        state = 25;
                        break;
                    }
                    game.openPauseMenu();
                    return;
                case 2:
                case 3:
                    if (state == 5) {
                        game.menuSelection = 1;
                    }
                    // A second interruption while in state 7 keeps the first saved state.
                    if (state != 7) {
                        previousState = state;
                        state = 7;
                        SoundManager.stop();
                        Transition.pause();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Frees the screen and quits.
     */
    private static void exitGame() {
        // The instance is dropped so that further update, paint and onPause calls do nothing, and
        // then ResourceLoader.quit is called.
        if (instance != null) {
            releaseStage();
            instance = null;
        }
        ResourceLoader.quit();
    }

    public static void stopMusic() {
        // Stops sound only while SoundManager reports something playing.
        if (SoundManager.playing) {
            SoundManager.stop();
        }
    }

    /**
     * Sets {@link #stageIndex} and {@link #actIndex} from the selected level.
     */
    private void advanceStage() {
        // An index past the end, such as 7 after the last level, leaves the stage and act
        // unchanged.
        if (selectedLevel < levels.length) {
            stageIndex = levels[selectedLevel][0];
            actIndex = levels[selectedLevel][1];
        }
    }

    /**
     * Draws the animated ring icon with its top-left corner at x, y.
     */
    private static void drawRing(GameGraphics g, int x, int y) {
        if (ringImage == null) {
            try {
                ringImage = Image2.create(ResourceLoader.loadResource("/o/ring.png"));
            } catch (Exception e) {}
        }
        // Changes frame every 120 ms and runs through all four frames every 480 ms.
        int frame = (int) (System.currentTimeMillis() / 120L % 4L);
        if (ringImage != null) {
            Draw.drawRegion(g, ringImage, ringFrames[frame][0], ringFrames[frame][1], ringFrames[frame][2],
                    ringFrames[frame][3], 0, x, y, 20);
        }
    }

    /**
     * Polls the confirm, back and pause buttons.
     *
     * @return the id of the released button (10, 11 or 30), or -1
     */
    private static int pollMenu() {
        // A held button only stores its id (10 left arrow, 11 right arrow, 30 pause) in
        // selectedIndex. On the next update with a release, that stored id is returned and the
        // delay and pending choice are cleared. With nothing held or released, the highlight is
        // cleared.
        if (ButtonLayouts.leftArrow != null && (ButtonLayouts.leftArrow.isTouched() || ButtonLayouts.leftArrow.isDragged())) {
            ButtonLayouts.selectedIndex = 10;
        } else if (ButtonLayouts.rightArrow != null && (ButtonLayouts.rightArrow.isTouched() || ButtonLayouts.rightArrow.isDragged())) {
            ButtonLayouts.selectedIndex = 11;
        } else if (ButtonLayouts.pauseButton != null
                && (ButtonLayouts.pauseButton.isTouched() || ButtonLayouts.pauseButton.isDragged())) {
            ButtonLayouts.selectedIndex = 30;
        } else {
            if (ButtonLayouts.leftArrow != null && ButtonLayouts.leftArrow.isReleased()
                    || ButtonLayouts.rightArrow != null && ButtonLayouts.rightArrow.isReleased()
                    || ButtonLayouts.pauseButton != null && ButtonLayouts.pauseButton.isReleased()) {
                ButtonLayouts.delay = 0;
                ButtonLayouts.choicePending = false;
                int pressed = ButtonLayouts.selectedIndex;
                ButtonLayouts.selectedIndex = -1;
                return pressed;
            }
            ButtonLayouts.choicePending = false;
            ButtonLayouts.selectedIndex = -1;
        }
        return -1;
    }

    /**
     * Polls the yes/no buttons and keys.
     *
     * @return 0 for yes, 1 for no, 400 for the cancel key, or -1 while nothing was chosen
     */
    private int pollKeys() {
        // Touch path: holding yes or no highlights it, and releasing it arms the choice with a delay
        // of 2. It is returned on a later call, after the delay.
        if (!ButtonLayouts.isKeyPressed(ButtonLayouts.selectKey) && !ButtonLayouts.isKeyPressed(524288) && !ButtonLayouts.choicePending) {
            // When a key path choice is already armed, it is counted down and returned by the key
            // path below.
            if (ButtonLayouts.isDelaying()) {
                ButtonLayouts.delay--;
                return -1;
            }
            if (ButtonLayouts.choicePending) {
                ButtonLayouts.choicePending = false;
                menuSelection = ButtonLayouts.selectedIndex;
                ButtonLayouts.selectedIndex = -1;
                return menuSelection;
            }
            // Holding yes or no sets menuSelection to 0 or 1 for the highlight. On release, the
            // back click plays for no, and that value is armed in selectedIndex.
            if (!ButtonLayouts.yesButton.isTouched() && !ButtonLayouts.yesButton.isDragged()) {
                if (!ButtonLayouts.noButton.isTouched() && !ButtonLayouts.noButton.isDragged()) {
                    if (!ButtonLayouts.yesButton.isReleased() && !ButtonLayouts.noButton.isReleased()) {
                        menuSelection = -1;
                    } else {
                        if (menuSelection == 1) {
                            playTrack(10, false);
                        }
                        ButtonLayouts.choicePending = true;
                        ButtonLayouts.delay = 2;
                        ButtonLayouts.selectedIndex = menuSelection;
                    }
                } else {
                    menuSelection = 1;
                }
            } else {
                menuSelection = 0;
            }
            return -1;
        }
        // Delay for an armed choice: each update with a key down or an armed choice counts it down
        // before anything else happens.
        if (ButtonLayouts.isDelaying()) {
            ButtonLayouts.delay--;
            return -1;
        }
        // Key path: the first update with a key down arms the choice with a delay of 8. The select key
        // keeps the highlighted item; the other key gives 400, which callers treat as cancel.
        if (!ButtonLayouts.choicePending) {
            ButtonLayouts.choicePending = true;
            ButtonLayouts.delay = 8;
            if (ButtonLayouts.isKeyPressed(ButtonLayouts.selectKey)) {
                ButtonLayouts.selectedIndex = menuSelection;
                playTrack(9, false);
            } else {
                ButtonLayouts.selectedIndex = 400;
                playTrack(10, false);
            }
            return -1;
        }
        // Returns the armed value after the delay, which is 0 or 1 from the highlight, or 400.
        ButtonLayouts.choicePending = false;
        int pressed = ButtonLayouts.selectedIndex;
        ButtonLayouts.selectedIndex = -1;
        return pressed;
    }

    private void drawPlayfield(GameGraphics g) {
        // The light checkered background shared by most panel screens, with 48 pixel cells.
        drawGrid(g, 16777215, 15658734, 48);
    }

    /**
     * Draws the scrolling checkered background.
     */
    private void drawGrid(GameGraphics g, int color1, int color2, int size) {
        // Each cell is drawn as two squares of half its size on a diagonal to form a checkerboard.
        int cell = size;
        g.setColor(color1);
        Draw.fillBox(g, 0, 0, 400, 240);
        g.setColor(color2);
        // x starts one cell to the left and moves right by the shift, and y starts one cell up and
        // moves up by it, so the pattern drifts diagonally. For example, scrollX 50 with cell 48
        // gives shift 2, so x starts at -46.
        int shiftX = scrollX % cell;
        int shiftY = scrollY % cell;
        for (int x = -cell + shiftX; x < 400; x += cell) {
            for (int y = -cell - shiftY; y < 240; y += cell) {
                Draw.fillBox(g, x, y, cell >> 1, cell >> 1);
                Draw.fillBox(g, x + (cell >> 1), y + (cell >> 1), cell >> 1, cell >> 1);
            }
        }
    }

    /**
     * Rounded panel filled from 5 pixels above y, with a 6 pixel stripe 16 pixels below y, or 8
     * below for panels 24 or less tall.
     */
    private static void drawPanel(GameGraphics g, int x, int y, int w, int h) {
        g.setColor(16763904);
        g.fillRoundRect(x, y - 5, w, h + 5, 8);
        int stripeY = h > 24 ? 16 : 8;
        g.setColor(16750916);
        Draw.fillBox(g, x, y + stripeY, w, 6);
    }

    private void drawMenu(GameGraphics g, String s, int centerY) {
        // One title row plus one row per item, 32 pixels each, centered on centerY. For example,
        // five pause items centered on 120 give 6 rows and a top at 120 - 96 = 24.
        int rows = menuItems.length + 1;
        int y = centerY - rows * 32 / 2;
        drawPanel(g, 100, y - 2, 200, rows * 32 + 4);
        Draw.drawTextColored(g, s, 200, y - 4, 17, 16777215);
        y += 32;
        // States 5 and 22 are yes/no prompts, drawn as two buttons side by side. The other states
        // draw a vertical list with the highlighted row in other colours.
        if (state != 5 && state != 22) {
            for (int i = 0; i < menuItems.length; i++) {
                g.setColor(i == menuSelection ? -16763905 : 16763904);
                g.fillRect(130, y, 140, 20);
                g.setColor(i == menuSelection ? -16750917 : 16750916);
                g.fillRect(130, y + 6, 140, 8);
                Draw.drawTextColored(g, texts[menuItems[i]], 200, y, 17, 16777215);
                y += 32;
            }
            return;
        }
        // yes/no choice side by side
        y += 16;
        // The highlight for these buttons is taken from selectedIndex, so it is set to the current
        // choice right before they are drawn, unless it holds the cancel key's 400 for pollKeys.
        if (ButtonLayouts.selectedIndex != 400) {
            ButtonLayouts.selectedIndex = menuSelection;
        }
        // Transition.drawButton gets 0 and 1 as the index of each button, and three offset lines
        // form the slash between them.
        Transition.drawButton(g, 130, y - 2, 58, 27, 8, 0);
        Transition.drawButton(g, 212, y - 2, 58, 27, 8, 1);
        g.setColor(16750916);
        g.drawLine(196, y + 22, 206, y + 2);
        g.drawLine(195, y + 22, 205, y + 2);
        g.drawLine(194, y + 22, 204, y + 2);
        Draw.drawTextColored(g, texts[menuItems[0]], 160, y + 1, 17, 16777215);
        Draw.drawTextColored(g, texts[menuItems[1]], 240, y + 1, 17, 16777215);
    }

    private void drawMenuWithText(GameGraphics g, String[] s, int centerY) {
        // Body lines and items share 22 pixel rows, centered on centerY.
        int rows = menuItems.length + s.length;
        // For example, 3 credit lines and 2 items give 5 rows of 22 pixels, so the panel starts 55
        // + 2 pixels above centerY.
        drawPanel(g, 33, centerY - rows * 22 / 2 - 2, 333, rows * 22 + 4);
        for (int i = 0; i < s.length; i++) {
            Draw.drawTextColored(g, s[i], 200, centerY - rows * 22 / 2 + i * 22, 17, 16777215);
        }
        for (int i = 0; i < menuItems.length; i++) {
            Draw.drawTextColored(g, texts[menuItems[i]], 200, centerY - rows * 22 / 2 + 22 * (i + s.length), 17, 16777215);
            if (i == menuSelection) {
                // rings on both sides of the selected item
                int ringY = centerY - rows * 22 / 2 + 22 * (i + s.length) + 10;
                // The rings sit 5 pixels beyond each end of the text, with anchors 10 and 6
                // placing them on opposite sides of those points.
                int textWidth = Draw.textWidth(0, texts[menuItems[i]]) + 10;
                if (ringImage == null) {
                    try {
                        ringImage = Image2.create(ResourceLoader.loadResource("/o/ring.png"));
                    } catch (Exception e) {}
                }
                int frame = (int) (System.currentTimeMillis() / 120L % 4L);
                if (ringImage != null) {
                    Draw.drawRegion(g, ringImage, ringFrames[frame][0], ringFrames[frame][1], ringFrames[frame][2],
                            ringFrames[frame][3], 0, 200 - textWidth / 2, ringY, 10);
                    Draw.drawRegion(g, ringImage, ringFrames[frame][0], ringFrames[frame][1], ringFrames[frame][2],
                            ringFrames[frame][3], 0, 200 + textWidth / 2, ringY, 6);
                }
            }
        }
    }

    private void drawStage(GameGraphics g) {
        // Drawing order: map, counters, player, assets, then the player's overlay on top. The clip
        // is reset for the HUD drawn after.
        stageMap.updateCamera();
        stageMap.render(g);
        Counter.draw(g);
        player.draw(g);
        Assets.draw(g);
        player.drawOverlay(g);
        g.setClip(0, 0, 400, 240);
    }

    /**
     * Ends the current act: the last stage leaves to the title, the others show the clear sequence.
     */
    public static void endAct() {
        // Runs once per act, because stageCleared stays set until the next act has loaded. Stages
        // 0 to 2 start the clear sequence in state 18. The last stage, 3, goes to state 19, which
        // opens the ending screen.
        if (!stageCleared) {
            stageCleared = true;
            if (stageIndex != 3) {
                state = 18;
                return;
            }
            state = 19;
        }
    }

    /**
     * Restarts the act after a short delay.
     */
    public static void restartAct() {
        restartPending = true;
        // The play loop counts this down, and the update after it reaches 0 sets state 13 to
        // reload the act.
        restartDelay = 5;
    }

    /**
     * Shows the game over text and returns to the title after a delay.
     */
    public static void endGame() {
        restartPending = true;
        // Ten times longer than a plain restart, so the game over text stays up before the title
        // opens.
        restartDelay = 50;
        gameOver = true;
    }

    private void openPauseMenu() {
        // Opens only from play. It is refused while a menu or the clear sequence is showing or the
        // player is already paused. The current state is saved so resume can restore it.
        if (state != 20 && state != 24 && state != 22 && state != 17 && !PlayerCharacter.isPaused()) {
            ButtonLayouts.applySmallLayout();
            PlayerCharacter.setPaused(true);
            previousState = state;
            menuSelection = -1;
            menuItems = pauseItems;
            state = 20;
            SoundManager.stop();
            return;
        }
    }

    /**
     * Draws digits from the number strip of the HUD.
     *
     * @param digits digit values to draw
     * @param align anchor flags
     */
    private void drawDigits(GameGraphics g, byte[] digits, int x, int y, int align) {
        // Flags use the MIDP Graphics anchor bit values: 1 centres and 8 right-aligns
        // horizontally, and 2 centres and 32 bottom-aligns vertically. For example, the score uses
        // 24, so with six 10 pixel digits it starts at 396 - 60 = 336.
        if ((align & 1) != 0) {
            x -= digits.length * digitWidth / 2;
        } else if ((align & 8) != 0) {
            x -= digits.length * digitWidth;
        }
        if ((align & 2) != 0) {
            y -= digitHeight / 2;
        } else if ((align & 0x20) != 0) {
            y -= digitHeight;
        }
        for (int i = 0; i < digits.length; i++) {
            // Each digit value picks its glyph by offsetting digitWidth pixels per unit in the
            // strip. Digits are placed left to right from the aligned x.
            Draw.drawRegion(g, hudImages[0], digits[i] * digitWidth, 0, digitWidth, digitHeight, 0, x + i * digitWidth, y, 20);
        }
    }

    /**
     * Returns to the state that was active before the pause.
     */
    private void resumeFromPause() {
        // Restores the saved state. A paused Transition, in state 8 or 9, is resumed. On the title
        // screens the title track starts again, except when returning to the online view.
        switch (state = previousState) {
            case 8:
            case 9:
                Transition.resume();
                return;
            default:
                if (currentScreen != 1 && state != 26) {
                    playTrack(3, false);
                }
                return;
        }
    }

    private void drawTitleBackground(GameGraphics g) {
        // Uses a different pair of fill colours than drawPlayfield. The title image is anchored at
        // its bottom centre (33) on the bottom edge of the 400 by 240 screen.
        drawGrid(g, 15530750, 9886462, 48);
        if (titleImage != null) {
            Draw.drawImage(g, titleImage, 200, 240, 33);
        }
    }

    private static void handleTransitionKeys() {
        // Only one direction is handled per call, and left wins when both keys are pressed.
        if (ButtonLayouts.isKeyPressed(ButtonLayouts.leftKey)) {
            Transition.selectPrevious();
            return;
        }
        if (ButtonLayouts.isKeyPressed(ButtonLayouts.rightKey)) {
            Transition.selectNext();
        }
    }

    /**
     * Advances the horizontal scroll of a menu item text that is wider than its box.
     */
    private static void scrollText(int n) {
        // The offset climbs to the text width minus 10, then jumps to the negative of that. For
        // example, a 150 pixel wide text runs to 141 and restarts at -140, so it moves in from the
        // other side.
        itemScrollOffsets[n]++;
        if (itemScrollOffsets[n] > itemTextWidths[n] - 10) {
            itemScrollOffsets[n] = -itemTextWidths[n] + 10;
        }
    }

    /**
     * Frame 2 is the animation for moving to the previous entry, and playDownAnimation uses frame
     * 1 for the next entry. Both restart the sprite.
     */
    private void playUpAnimation() {
        backgroundSprite.setFrame(2);
        backgroundSprite.restart();
    }

    private void playDownAnimation() {
        backgroundSprite.setFrame(1);
        backgroundSprite.restart();
    }
}
