/**
 * The first-launch sequence: the question whether to play with sound. The left and right keys or
 * the two buttons in the bottom corners choose an answer; the select key or lifting the finger
 * from a button gives it.
 */
public final class Transition {

    /**
     * The highlighted answer: 0 sound on (left), 1 off (right).
     */
    private static int choice;

    /**
     * The answer given, as {@link #pollResult} reports it, or 0 while asking.
     */
    private static int answer;

    /**
     * Paints the question and its two buttons on the whole screen.
     */
    public static void draw(GameGraphics g, int w, int h) {
        g.setColor(0x102040);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        Draw.drawText(g, GameScreen.texts[19], w / 2, h / 2 - 30, 17);
        drawButton(g, 4, h - 41, 67, 37, 8, 0);
        Draw.drawText(g, GameScreen.texts[32], 37, h - 31, 17);
        drawButton(g, w - 71, h - 41, 67, 37, 8, 1);
        Draw.drawText(g, GameScreen.texts[33], w - 37, h - 31, 17);
    }

    public static void selectPrevious() {
        choice = 0;
    }

    public static void selectNext() {
        choice = 1;
    }

    /**
     * Follows the finger and the keys once a frame and highlights the choice.
     *
     * @return 1 for "sound on" or 2 for "off" in the frame the answer is given, 3 in the frames
     *         after it, when the sequence is over, otherwise 0
     */
    public static int pollResult() {
        if (answer != 0) {
            return 3;
        }
        Button on = ButtonLayouts.startButton;
        Button off = ButtonLayouts.exitButton;
        if (on.isTouched() || on.isDragged() || on.isReleased()) {
            choice = 0;
        } else if (off.isTouched() || off.isDragged() || off.isReleased()) {
            choice = 1;
        }
        ButtonLayouts.selectedIndex = choice;
        if (on.isReleased() || off.isReleased() || ButtonLayouts.isKeyPressed(ButtonLayouts.selectKey)) {
            answer = choice + 1;
            return answer;
        }
        return 0;
    }

    /**
     * Nothing runs by itself while the question waits for its answer, so an interruption has
     * nothing to stop.
     */
    public static void pause() {
    }

    public static void resume() {
    }

    /**
     * Paints a rounded button, blue with a white border when {@link ButtonLayouts#selectedIndex}
     * is index, otherwise yellow with a black border; the border color stays current, for the
     * label.
     */
    public static void drawButton(GameGraphics g, int x, int y, int w, int h, int radius, int index) {
        boolean lit = ButtonLayouts.selectedIndex == index;
        g.setColor(lit ? 0x0033FF : 0xFFCC00);
        g.fillRoundRect(x, y, w, h, radius);
        g.setColor(lit ? 0x0066BB : 0xFF9944);
        g.fillRect(x + radius / 2, y + h / 2, w - radius, h / 4);
        g.setColor(lit ? 0xFFFFFF : 0);
        g.graphics.drawRoundRect(x, y, w - 1, h - 1, radius, radius);
    }
}
