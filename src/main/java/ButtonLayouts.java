/**
 * Holds the on-screen controls and key masks as static state shared across the game, so a screen
 * is built by calling add methods and torn down with the matching remove methods. Each add method
 * creates its controls at fixed pixel rectangles and registers them with ResourceLoader only while
 * a field it checks is null, so once all its fields are set, further calls do nothing. Most remove
 * methods unregister their controls before nulling the fields, and several also call Fade.reset.
 * applySmallLayout or applyLargeLayout fills the key masks, and the closing query methods pass
 * keys or actions to Fade, all but isActionDone gated by a private input switch.
 */
public final class ButtonLayouts
{
    public static int leftKey;
    public static int upKey;
    public static int downKey;
    public static int rightKey;
    public static int selectKey;
    public static int menuStateOne;
    public static int menuStateTwo;

    public static Button startButton;
    public static Button exitButton;
    public static Button pauseButton;
    public static Button leftArrow;
    public static Button rightArrow;
    private static Panel backdrop;
    private static Panel overlay;
    public static Pointer joystick;

    /**
     * Within this class, delay and choicePending are read only by isDelaying, and neither is
     * assigned here.
     */
    public static int delay;
    /**
     * Reset to -1 each time addStartButtons creates the start and exit buttons.
     */
    public static int selectedIndex;
    public static boolean choicePending;

    public static Button upArrow;
    public static Button downArrow;
    public static Button menuItemAbove;
    public static Button menuItemCenter;
    public static Button menuItemBelow;

    public static Button yesButton;
    public static Button noButton;
    public static Button okButton;
    public static Button cancelButton;

    public static Button soundLeftButton;
    public static Button soundRightButton;
    public static Button retryButton;
    public static Button menuButton;

    public static Button menuItemOne;
    public static Button menuItemTwo;
    public static Button menuItemThree;
    public static Button menuItemFour;
    public static Button menuItemFive;

    public static Button[] levelButtons;
    public static Button cheatButton;
    public static Button livesCheatButton;
    public static Button viewCheatButton;
    public static Button clearCheatButton;

    /**
     * Private gate checked by isKeyPressed, isKeyDown and isFireHeld before they ask Fade;
     * isActionDone does not consult it.
     */
    private static boolean inputEnabled;

    /**
     * Runs once when the class is first used, so the input gate is open and the two menu state
     * fields hold 1 and 2 before any method runs.
     */
    static
    {
        inputEnabled = true;
        menuStateOne = 1;
        menuStateTwo = 2;
    }

    public ButtonLayouts() {
    }

    /**
     * If either button is null, both are built anew, one at the left edge and one at x 325, and
     * the selection index goes to -1; once both exist, the call changes nothing.
     */
    public static void addStartButtons()
    {
        if (startButton == null || exitButton == null)
        {
            startButton = new Button(0, 195, 75, 45);
            exitButton  = new Button(325, 195, 75, 45);

            ResourceLoader.add(startButton);
            ResourceLoader.add(exitButton);

            selectedIndex = -1;
        }
    }

    /**
     * Each control is unregistered before its field is nulled, because the field is the only
     * reference this class keeps; Fade.reset follows, as it does in removeBackdrop, removeArrows
     * and removePauseButton.
     */
    public static void removeStartButtons()
    {
        ResourceLoader.remove(startButton);
        ResourceLoader.remove(exitButton);

        startButton = null;
        exitButton  = null;

        Fade.reset();
    }

    /**
     * The panel is created and registered only once; later calls leave the existing one in place
     * until removeBackdrop clears the field.
     */
    public static void addBackdrop()
    {
        if (backdrop == null)
        {
            backdrop = new Panel(0, 0, 400, 240, 0x800000);
            ResourceLoader.add(backdrop);
        }
    }

    public static void removeBackdrop()
    {
        ResourceLoader.remove(backdrop);
        backdrop = null;
        Fade.reset();
    }

    public static boolean isDelaying()
    {
        // The delay runs while a choice is pending and at least one frame is left; zero or
        // negative frames end it.
        if (!choicePending || delay <= 0) {
            return false;
        }
        return true;
    }

    /**
     * If any of the five is missing, all are rebuilt. Each y argument equals the previous y plus
     * the previous fourth argument (67+30=97, 97+33=130, 130+33=163, 163+33=196), so with the
     * fourth argument as height the column stacks without gaps from 67 to 226.
     */
    public static void addMainMenu()
    {
        if (upArrow == null || downArrow == null || menuItemAbove == null || menuItemCenter == null || menuItemBelow == null)
        {
            upArrow        = new Button(253, 67,  142, 30);
            menuItemAbove  = new Button(253, 97,  142, 33);
            menuItemCenter = new Button(253, 130, 142, 33);
            menuItemBelow  = new Button(253, 163, 142, 33);
            downArrow      = new Button(253, 196, 142, 30);

            ResourceLoader.add(upArrow);
            ResourceLoader.add(downArrow);
            ResourceLoader.add(menuItemAbove);
            ResourceLoader.add(menuItemCenter);
            ResourceLoader.add(menuItemBelow);
        }
    }

    /**
     * Unregisters and nulls all five so the next addMainMenu rebuilds them; unlike
     * removeStartButtons, it does not reset Fade.
     */
    public static void removeMainMenu()
    {
        ResourceLoader.remove(upArrow);
        ResourceLoader.remove(downArrow);
        ResourceLoader.remove(menuItemAbove);
        ResourceLoader.remove(menuItemCenter);
        ResourceLoader.remove(menuItemBelow);

        upArrow        = null;
        downArrow      = null;
        menuItemAbove  = null;
        menuItemCenter = null;
        menuItemBelow  = null;
    }

    /**
     * Two buttons side by side at y 110 and x 118 and 210; if either is missing, both are rebuilt.
     */
    public static void addYesNo()
    {
        if (yesButton == null || noButton == null)
        {
            yesButton = new Button(118, 110, 70, 42);
            noButton  = new Button(210, 110, 70, 42);

            ResourceLoader.add(yesButton);
            ResourceLoader.add(noButton);
        }
    }

    public static void removeYesNo()
    {
        ResourceLoader.remove(yesButton);
        ResourceLoader.remove(noButton);
        yesButton = null;
        noButton  = null;
    }

    public static void addArrows(boolean left, boolean right)
    {
        // Each arrow is created only when requested and absent. The two arrows sit in the
        // bottom corners, spanning x 0..55 and 345..400 and y 185..240.
        if (leftArrow == null && left)
        {
            leftArrow = new Button(0, 185, 55, 55);
            ResourceLoader.add(leftArrow);
        }
        if (rightArrow == null && right)
        {
            rightArrow = new Button(345, 185, 55, 55);
            ResourceLoader.add(rightArrow);
        }
    }

    /**
     * Clears both arrow fields even when addArrows created only one, then resets Fade.
     */
    public static void removeArrows()
    {
        ResourceLoader.remove(leftArrow);
        ResourceLoader.remove(rightArrow);
        leftArrow  = null;
        rightArrow = null;
        Fade.reset();
    }

    /**
     * The joystick field is the only guard, and removeJoystick unregisters it only when it exists.
     */
    public static void addJoystick()
    {
        if (joystick == null)
        {
            joystick = new Pointer(75, 178, 96, 4);

            ResourceLoader.add(joystick);
        }
    }

    public static void removeJoystick()
    {
        if (joystick != null)
        {
            ResourceLoader.remove(joystick);
            joystick = null;
        }
        ResourceLoader.remove(null);
        overlay = null;
    }

    /**
     * Two buttons near the bottom at x 134 and 215, y 190; if either is missing, both are rebuilt.
     */
    public static void addOkCancel()
    {
        if (okButton == null || cancelButton == null)
        {
            okButton     = new Button(134, 190, 48, 48);
            cancelButton = new Button(215, 190, 48, 48);

            ResourceLoader.add(okButton);
            ResourceLoader.add(cancelButton);
        }
    }

    public static void removeOkCancel()
    {
        ResourceLoader.remove(okButton);
        ResourceLoader.remove(cancelButton);
        okButton     = null;
        cancelButton = null;
    }

    /**
     * Two side-by-side buttons at y 100; as with the other pairs, one missing field rebuilds both.
     */
    public static void addSoundButtons()
    {
        if (soundLeftButton == null || soundRightButton == null)
        {
            soundLeftButton  = new Button(110, 100, 64, 60);
            soundRightButton = new Button(226, 100, 64, 60);

            ResourceLoader.add(soundLeftButton);
            ResourceLoader.add(soundRightButton);
        }
    }

    public static void removeSoundButtons()
    {
        ResourceLoader.remove(soundLeftButton);
        ResourceLoader.remove(soundRightButton);
        soundLeftButton  = null;
        soundRightButton = null;
    }

    public static void releaseExtraButtons()
    {
        ResourceLoader.remove(null);
        ResourceLoader.remove(null);
        retryButton = null;
        menuButton  = null;
    }

    public static void addPauseButton()
    {
        if (pauseButton == null)
        {
            pauseButton = new Button(346, 26, 48, 48);
            ResourceLoader.add(pauseButton);
        }
    }

    /**
     * The null check means Fade.reset runs only when a pause button was actually removed.
     */
    public static void removePauseButton()
    {
        if (pauseButton != null)
        {
            ResourceLoader.remove(pauseButton);
            pauseButton = null;
            Fade.reset();
        }
    }

    /**
     * Rows start every 32 pixels from y 55 to 183 and have 24 as the height argument, leaving 8
     * pixels between rows; if any row is missing, all five are rebuilt.
     */
    public static void addMenuItems()
    {
        if (menuItemOne == null || menuItemTwo == null || menuItemThree == null || menuItemFour == null || menuItemFive == null)
        {
            menuItemOne   = new Button(100, 55,  200, 24);
            menuItemTwo   = new Button(100, 87,  200, 24);
            menuItemThree = new Button(100, 119, 200, 24);
            menuItemFour  = new Button(100, 151, 200, 24);
            menuItemFive  = new Button(100, 183, 200, 24);

            ResourceLoader.add(menuItemOne);
            ResourceLoader.add(menuItemTwo);
            ResourceLoader.add(menuItemThree);
            ResourceLoader.add(menuItemFour);
            ResourceLoader.add(menuItemFive);
        }
    }

    public static void removeMenuItems()
    {
        ResourceLoader.remove(menuItemOne);
        ResourceLoader.remove(menuItemTwo);
        ResourceLoader.remove(menuItemThree);
        ResourceLoader.remove(menuItemFour);
        ResourceLoader.remove(menuItemFive);

        menuItemOne   = null;
        menuItemTwo   = null;
        menuItemThree = null;
        menuItemFour  = null;
        menuItemFive  = null;
    }

    /**
     * The array itself is the guard. Row i sits at y = 38 + 28 * i, so row 0 is at 38 and row 6 at
     * 206; with 20 as the height argument, rows are 8 pixels apart and the last ends at 226.
     */
    public static void addLevelGrid()
    {
        if (levelButtons == null)
        {
            levelButtons = new Button[7];
            for (int i = 0; i < 7; i++)
            {
                levelButtons[i] = new Button(115, 38 + i * 28, 170, 20);
                ResourceLoader.add(levelButtons[i]);
            }
        }
    }

    /**
     * The loop walks levelButtons.length rather than a fixed 7, and the outer null check makes a
     * second call do nothing.
     */
    public static void removeLevelGrid()
    {
        if (levelButtons != null)
        {
            for (int i = 0; i < levelButtons.length; i++)
            {
                ResourceLoader.remove(levelButtons[i]);
                levelButtons[i] = null;
            }
            levelButtons = null;
        }
    }

    /**
     * Four buttons along the top at x 40, 70, 100 and 130, each 30 wide, so each starts where the
     * previous one ends; if any is missing, all four are rebuilt.
     */
    public static void addCheatButtons()
    {
        if (cheatButton == null || livesCheatButton == null || viewCheatButton == null || clearCheatButton == null)
        {
            cheatButton      = new Button(40,  2, 30, 30);
            livesCheatButton = new Button(70,  2, 30, 30);
            viewCheatButton  = new Button(100, 2, 30, 30);
            clearCheatButton = new Button(130, 2, 30, 30);

            ResourceLoader.add(cheatButton);
            ResourceLoader.add(livesCheatButton);
            ResourceLoader.add(viewCheatButton);
            ResourceLoader.add(clearCheatButton);
        }
    }

    /**
     * Each key value is a sum of distinct powers of two, spelled out in the trailing comments, so
     * one int carries several codes. The key fields start at 0, and in this class only this method
     * and applyLargeLayout set them.
     */
    public static void applySmallLayout()
    {
        upKey     = 260;      // 4 + 256
        // Both layouts share downKey and selectKey. The large layout adds the diagonal keys 1
        // (128) and 3 (512): both to upKey, 1 to leftKey and 3 to rightKey.
        downKey   = 16392;    // 8 + 16384
        leftKey   = 1040;     // 16 + 1024
        rightKey  = 4128;     // 32 + 4096
        selectKey = 2112;     // 64 + 2048
    }

    public static void applyLargeLayout()
    {
        upKey     = 900;      // 4 + 128 + 256 + 512
        downKey   = 16392;
        leftKey   = 1168;     // 16 + 128 + 1024
        rightKey  = 4640;     // 32 + 512 + 4096
        selectKey = 2112;     // 64 + 2048
    }

    /**
     * Calls the same Fade.reset used by several remove methods, without removing any control.
     */
    public static void resetInput()
    {
        Fade.reset();
    }

    /**
     * Returns false without calling Fade while the gate is closed; otherwise Fade.pressed gives
     * the answer.
     */
    public static boolean isKeyPressed(int key)
    {
        if (!inputEnabled) return false;
        return Fade.pressed(key);
    }

    /**
     * Unlike the three key queries, this one ignores inputEnabled.
     */
    public static boolean isActionDone(int action)
    {
        return Fade.acted(action);
    }

    /**
     * Same gate as isKeyPressed, but asks Fade.held instead of Fade.pressed.
     */
    public static boolean isKeyDown(int key)
    {
        if (!inputEnabled) return false;
        return Fade.held(key);
    }

    /**
     * True when Fade reports code -1 as either held or pressed; false without calling Fade while
     * the gate is closed.
     */
    public static boolean isFireHeld()
    {
        if (!inputEnabled) return false;
        return Fade.held(-1) || Fade.pressed(-1);
    }
}
