/**
 * The player: runs and jumps against the stage map's collision, collects rings, is hurt by
 * objects, loses lives and counts the act's results. Positions are in map pixels, x and y the top
 * left corner, vx and vy in pixels per update.
 */
public final class PlayerCharacter {

    /**
     * Pixels at the bottom of the body that walls ignore, so slopes and small steps are walked up.
     */
    private static final int STEP = 12;
    private static final int MAX_SPEED = 7;
    private static final int JUMP_SPEED = 13;
    private static final int MAX_FALL = 15;

    /**
     * Updates of invincibility after a hurt.
     */
    private static final int GRACE = 40;

    private static Image2 image;
    private static boolean paused;

    public int x, y, width, height, vx, vy;
    private final StageMap map;
    private int startX, startY;
    private int lives = 3;
    private int rings;
    private int score;
    private boolean onGround;
    private boolean facingLeft;
    private boolean dead;
    private int grace;
    private int animTick;
    private int frame;

    /**
     * Camera focus, the map point the view centres on, and the limits it keeps to when limited.
     */
    private int focusX, focusY;
    private int limitLeft, limitRight, limitBottom;
    private boolean limited;

    /**
     * Bonuses of the act results still to count into the score; clearing is set while the results
     * run.
     */
    private int timeBonus, ringBonus;
    private boolean clearing;

    public PlayerCharacter(StageMap map, int x, int y, int w, int h) {
        this.map = map;
        width = w;
        height = h;
        map.setTarget(this);
        setPosition(x, y);
    }

    /**
     * The camera focus, which the stage map centres its view on.
     */
    public int getX() {
        return focusX;
    }

    public int getY() {
        return focusY;
    }

    /**
     * One update of play: input, running, jumping, gravity and collision with the map.
     */
    public void update() {
        animTick++;
        HudPainter.addTime(GameClock.tick());
        if (dead) {
            // Falls through everything, out of the view.
            y += ++vy;
            return;
        }
        int dir = (key(ButtonLayouts.rightKey) ? 1 : 0) - (key(ButtonLayouts.leftKey) ? 1 : 0);
        if (dir != 0) {
            vx = MathUtil.clamp(vx + 2 * dir, -MAX_SPEED, MAX_SPEED);
            facingLeft = dir < 0;
        } else if (vx != 0 && (onGround || grace == 0)) {
            // A throw after a hurt keeps its speed until the landing.
            vx -= vx > 0 ? 1 : -1;
        }
        if (onGround && (key(ButtonLayouts.upKey | ButtonLayouts.selectKey) || touched(ButtonLayouts.okButton)
                || touched(ButtonLayouts.cancelButton))) {
            vy = -JUMP_SPEED;
            onGround = false;
        }
        vy = Math.min(vy + 1, MAX_FALL);

        // Walls: solid tiles at the leading edge, beside the body above the step.
        x += vx;
        int col = (vx > 0 ? x + width - 1 : x) >> 5;
        for (int row = y >> 5; vx != 0 && row <= (y + height - 1 - STEP) >> 5; row++) {
            if (map.isSolid(col, row)) {
                x = vx > 0 ? (col << 5) - width : (col + 1) << 5;
                vx = 0;
            }
        }

        if (vy < 0) {
            // Rising: solid tiles are ceilings, shaped tiles are passed from below.
            y += vy;
            int row = y >> 5;
            for (int tx = x >> 5; tx <= (x + width - 1) >> 5; tx++) {
                if (map.isSolid(tx, row)) {
                    y = (row + 1) << 5;
                    vy = 0;
                }
            }
        } else {
            // Falling or standing: the highest floor between a step above the feet and where they
            // get to; on the ground a step further down too, so the player follows a slope down.
            int feet = y + height;
            int top = feet - STEP;
            int bottom = feet + vy + (onGround ? STEP : 0);
            int floor = floorAt(x + width / 2, top, bottom);
            onGround = floor != Integer.MAX_VALUE;
            if (onGround) {
                y = floor - height;
                vy = 0;
            } else {
                y += vy;
            }
        }
        map.updateChunks(x / 256, y / 256);
    }

    /**
     * The highest floor at map column px between the heights top and bottom: the top of a solid
     * tile or the surface of a shaped tile (a slope). Gives Integer.MAX_VALUE when there is none.
     */
    private int floorAt(int px, int top, int bottom) {
        int tx = px >> 5;
        for (int row = top >> 5; row <= bottom >> 5; row++) {
            if (map.isSolid(tx, row)) {
                if (row << 5 >= top) {
                    return row << 5;
                }
            } else if (map.isPassable(tx, row)) {
                int surface = (row << 5) + map.getTileObjectAt(tx, row).surfaceY(px & 31);
                if (surface >= top && surface <= bottom) {
                    return surface;
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * True while a key of the mask is held or went down this update.
     */
    private static boolean key(int mask) {
        return ButtonLayouts.isKeyDown(mask) || ButtonLayouts.isKeyPressed(mask);
    }

    private static boolean touched(Button button) {
        return button.isTouched() || button.isDragged() || button.isClicked();
    }

    /**
     * Picks the sprite frame: 0 standing, 1 and 2 running, 3 in the air.
     */
    public void updateAnimation() {
        frame = dead || !onGround ? 3 : vx == 0 ? 0 : 1 + (animTick >> 1 & 1);
    }

    /**
     * Counts down the grace after a hurt; falling below the map is death.
     */
    public void updateState() {
        if (paused) {
            return;
        }
        if (grace > 0) {
            grace--;
        }
        if (!dead && y > map.getPixelHeight()) {
            die();
        }
    }

    /**
     * A life off; then the act restarts, or after the last life the game is over.
     */
    private void die() {
        dead = true;
        vx = 0;
        if (--lives > 0) {
            GameScreen.restartAct();
        } else {
            GameScreen.endGame();
        }
    }

    /**
     * Hit by an object whose middle is at fromX: the rings scatter and the player is thrown away
     * from it, and a short grace follows; with no rings it is death.
     */
    public void hurt(int fromX) {
        if (grace > 0 || dead || clearing) {
            return;
        }
        if (rings == 0) {
            vy = -JUMP_SPEED;
            die();
            return;
        }
        Counter.scatter(x + width / 2, y + height / 2, rings);
        rings = 0;
        grace = GRACE;
        vy = -8;
        vx = x + width / 2 < fromX ? -4 : 4;
        onGround = false;
    }

    /**
     * Bounces up off an enemy that was jumped on.
     */
    public void bounce() {
        vy = -10;
        onGround = false;
    }

    public boolean isInvincible() {
        return grace > 0;
    }

    /**
     * Limits for the next {@link #updateCamera}; without them, as in the debug view, the focus
     * follows the player freely.
     */
    public void setCameraLimits(int left, int right, int bottom) {
        limitLeft = left;
        limitRight = right;
        limitBottom = bottom;
        limited = true;
    }

    /**
     * Moves the camera focus to the player; it stays where the player died.
     */
    public void updateCamera() {
        if (!dead) {
            focusX = x + width / 2;
            focusY = y + height / 2;
            if (limited) {
                focusX = MathUtil.clamp(focusX, limitLeft + 200, limitRight - 200);
                focusY = Math.min(focusY, limitBottom - 120);
            }
        }
        limited = false;
    }

    public void draw(GameGraphics g) {
        g.drawRegion(image, frame * width, 0, width, height, facingLeft ? 2 : 0, x - StageMap.getCameraX(),
                y - StageMap.getCameraY(), 20);
    }

    /**
     * Flashes the player white while invincible.
     */
    public void drawOverlay(GameGraphics g) {
        if (grace % 4 >= 2) {
            g.setColor(0xFFFFFF);
            g.fillRect(x - StageMap.getCameraX(), y - StageMap.getCameraY(), width, height);
        }
    }

    /**
     * Starts the act results: a bonus for the time left of five minutes and one for the rings.
     */
    public void startClear() {
        clearing = true;
        timeBonus = Math.max(0, 300 - HudPainter.elapsed / 1000) * 10;
        ringBonus = rings * 100;
    }

    /**
     * Counts up to 100 of each bonus into the score.
     */
    public void updateClear() {
        int time = Math.min(100, timeBonus);
        int ring = Math.min(100, ringBonus);
        timeBonus -= time;
        ringBonus -= ring;
        score += time + ring;
    }

    public boolean isClearDone() {
        return timeBonus + ringBonus == 0;
    }

    /**
     * The results panel.
     */
    public void drawClear(GameGraphics g) {
        g.setColor(0x2040A0);
        g.fillRoundRect(100, 50, 200, 110, 16);
        g.setColor(0xFFFFFF);
        int[] names = {20, 23, 24};
        int[] values = {timeBonus, ringBonus, score};
        for (int i = 0; i < 3; i++) {
            Draw.drawText(g, GameScreen.texts[names[i]], 115, 62 + i * 30, 20);
            Draw.drawText(g, String.valueOf(values[i]), 285, 62 + i * 30, 24);
        }
    }

    /**
     * Back to the act's start point, as the act restarts.
     */
    public void reset() {
        setPosition(startX, startY);
    }

    /**
     * Puts the player at the act's start point, with no rings; score and lives stay.
     */
    public void setPosition(int x, int y) {
        startX = this.x = x;
        startY = this.y = y;
        vx = 0;
        vy = 0;
        rings = 0;
        grace = 0;
        dead = false;
        clearing = false;
        onGround = false;
        focusX = x + width / 2;
        focusY = y + height / 2;
    }

    /**
     * Lets go of the map, which then no longer follows this player.
     */
    public void destroy() {
        map.setTarget(null);
    }

    public int getLives() {
        return lives;
    }

    public void addLife() {
        lives++;
    }

    /**
     * Level 0, the only one the game sets, is the plain game: the infinite lives cheat works
     * through addLife, so there is nothing to change.
     */
    public void setCheatLevel(int level) {
    }

    public void addScore(int points) {
        score += points;
    }

    public void addRings(int count) {
        rings += count;
    }

    public byte[] getRingDigits() {
        return digits(String.valueOf(rings));
    }

    public byte[] getScoreDigits() {
        return digits(String.valueOf(score));
    }

    public byte[] getLifeDigits() {
        return digits(String.valueOf(lives));
    }

    /**
     * The act's time as m:ss.
     */
    public byte[] getTimeDigits() {
        int s = HudPainter.elapsed / 1000;
        return digits(s / 60 + (s % 60 < 10 ? ":0" : ":") + s % 60);
    }

    /**
     * Cells of the HUD number strip for the characters: digits 0 to 9, and 10 for the colon.
     */
    private static byte[] digits(String s) {
        byte[] cells = new byte[s.length()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = (byte) (s.charAt(i) == ':' ? 10 : s.charAt(i) - '0');
        }
        return cells;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean pause) {
        paused = pause;
    }

    /**
     * Loads the sprite sheet: four frames, each as large as the player, side by side.
     */
    public static void loadResources() {
        if (image == null) {
            image = Image2.create(ResourceLoader.loadResource("/o/player.png"));
        }
    }

    /**
     * Frees the sprite sheet and ends a pause, as the game screen is left.
     */
    public static void unload() {
        image = null;
        paused = false;
    }
}
