// SKELETON: compile-only placeholder, to be replaced whole.
public final class PlayerCharacter {
    public int x, y, width, height, vx, vy;
    public PlayerCharacter(StageMap map, int x, int y, int w, int h) { map.setTarget(this); }
    public int getX() { return 0; }
    public int getY() { return 0; }
    public void update() { }
    public void updateAnimation() { }
    public void updateState() { }
    public boolean isInvincible() { return false; }
    public void setCameraLimits(int left, int right, int bottom) { }
    public void updateCamera() { }
    public void draw(GameGraphics g) { }
    public void drawOverlay(GameGraphics g) { }
    public void drawClear(GameGraphics g) { }
    public void startClear() { }
    public void updateClear() { }
    public boolean isClearDone() { return true; }
    public void reset() { }
    public void setPosition(int x, int y) { }
    public void destroy() { }
    public int getLives() { return 3; }
    public void addLife() { }
    public void setCheatLevel(int level) { }
    public byte[] getRingDigits() { return new byte[1]; }
    public byte[] getScoreDigits() { return new byte[1]; }
    public byte[] getLifeDigits() { return new byte[1]; }
    public byte[] getTimeDigits() { return new byte[1]; }
    public void hurt() { }
    public void bounce() { }
    public void addScore(int points) { }
    public void addRings(int count) { }
    public static boolean isPaused() { return false; }
    public static void setPaused(boolean paused) { }
    public static void loadResources() { }
    public static void unload() { }
}
