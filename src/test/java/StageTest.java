/*
 * Loads every entry of the level list and checks the map, tiles, objects and rings each act sets
 * up. It then tests the tile, collision, chunk, ring and restart rules. play forces the state out
 * of any act, opens the level list, taps the entry, and watches for the loading bar and stage card
 * until play runs. Tests run in name order: b uses the map left by a's last act, and d and e use
 * the act c loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The acts: each level of the level list loads through the loading bar and the stage card and is
 * played on its map; then the rules the acts rest on. The tests run in name order.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {

    /**
     * Grass colours of the tile sheets, by stage.
     */
    private static final int[] GRASS = {0x46BE3C, 0xA064D2, 0xF5CD5A, 0xA064D2};

    @BeforeClass
    public static void start() {
        new GloftSOAD();
        Phone.open();
    }

    /**
     * Leaves the act (state 21) if one is on, opens the level list (state 2), taps the level and
     * runs frames until it plays; true when both the loading bar and the stage card showed.
     */
    private static boolean play(int level) {
        // Setting state 21 for a frame leaves the running act before the level list opens. Level
        // entries sit 28 pixels apart, starting at y 48.
        if (GameScreen.player != null) {
            GameScreen.state = 21;
            Phone.frames(1);
        }
        GameScreen.state = 2;
        Phone.frames(2);
        Phone.canvas.pointerPressed(200, 48 + level * 28);
        Phone.frames(1);
        Phone.canvas.pointerReleased(200, 48 + level * 28);
        boolean bar = false;
        boolean card = false;
        for (int i = 0; i < 100 && GameScreen.state != 15; i++) {
            Phone.frames(1);
            // The bar counts only when its green pixel shows during loading, state 14; the card
            // counts as state 23.
            bar |= GameScreen.state == 14 && Phone.pixel(21, 196) == 0x00FF00;
            card |= GameScreen.state == 23;
        }
        Phone.frames(4);
        return bar && card;
    }

    private static Assets first(int type) {
        for (int i = 0; i < Assets.all.size(); i++) {
            if (((Assets) Assets.all.elementAt(i)).type == type) {
                return (Assets) Assets.all.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void a_eachActLoadsWithItsTilesObjectsAndRings() {
        for (int level = 0; level < 7; level++) {
            assertTrue(play(level));
            StageMap map = StageMap.getInstance();
            PlayerCharacter p = GameScreen.player;
            int ground = p.y + p.height;
            // Tiles are 32 pixels, hence the shifts; the cell under a point 8 pixels into the
            // player must be solid.
            assertTrue("stands on ground", map.isSolid((p.x + 8) >> 5, ground >> 5));
            int slopes = 0;
            for (int x = 0; x < map.getPixelWidth() >> 5; x++) {
                for (int y = 0; y < map.getPixelHeight() >> 5; y++) {
                    // Addition binds before the shift, so each id sets bit id+1: ids -1, 0, 1 and
                    // 2 give 1, 2, 4 and 8. A result of 15 means all four occur and no other id
                    // does.
                    slopes |= 1 << map.getTileId(x, y) + 1;
                }
            }
            assertEquals("solid, empty and two slopes", 15, slopes);
            assertEquals("tiles drawn", GRASS[GameScreen.stageIndex],
                    Phone.pixel(p.x + 108 - StageMap.getCameraX(), ground + 2 - StageMap.getCameraY()));
            assertTrue(first(1).x > map.getPixelWidth() - 400);
            assertTrue(first(0) != null && Counter.ringX.length > 20);
            // Acts 0 to 5 activate objects by chunk, so only some are active. Act 6 has no chunk
            // grid and all its objects are active.
            if (level < 6) {
                assertTrue(Assets.active.size() < Assets.all.size());
            } else {
                assertNull(Chunk.grid);
                assertEquals(Assets.all.size(), Assets.active.size());
            }
        }
    }

    @Test
    public void b_slopesAndBodiesFallAndBounce() {
        Tile rising = TileRegistry.get(1).create();
        // Tile 1's surface runs from y 31 at local x 0 to y 0 at x 31; tile 2's is at 31 at x 31.
        assertEquals(31, rising.surfaceY(0));
        assertEquals(0, rising.surfaceY(31));
        assertEquals(31, TileRegistry.get(2).create().surfaceY(31));
        Displacement turn = rising.bounce(0, -8);
        assertEquals("a straight fall is turned downhill", -6, turn.dx);
        assertEquals(0, turn.dy);
        StageMap map = StageMap.getInstance();
        int ground = 0;
        // Column 6 is scanned downward for its first solid tile. The body at x 200 falls onto it
        // and comes to rest one pixel above, with vy 0.
        while (!map.isSolid(6, ground >> 5)) {
            ground += 32;
        }
        TileMover body = new TileMover(200, ground - 100, 0, 0, 16, 16);
        for (int i = 0; i < 60; i++) {
            body.moveWithCollision(1);
        }
        assertEquals(ground - 1, body.y + 16);
        assertEquals(0, body.vy);
        // Past each map edge lie two solid columns; a fast body stops at the first and turns back.
        body = new TileMover(map.getPixelWidth() - 40, 32, 60, -2, 16, 16);
        body.moveWithCollision(1);
        assertEquals(map.getPixelWidth(), body.x + 16);
        assertEquals(-60, body.vx);
        body = new TileMover(8, 32, -80, -2, 16, 16);
        body.moveWithCollision(1);
        assertEquals(0, body.x);
        assertEquals(80, body.vx);
        for (int x = 0; x < map.getPixelWidth() >> 5; x++) {
            for (int y = 0; y < map.getPixelHeight() >> 5; y++) {
                if (map.getTileId(x, y) == 1) {
                    // The body is dropped 60 pixels above the first tile 1 found, 8 pixels in. The
                    // loop ends once it starts rolling or after 50 steps, and only this one slope
                    // is checked.
                    body = new TileMover(x * 32 + 8, y * 32 - 60, 0, 0, 16, 16);
                    for (int i = 0; i < 50 && body.vx == 0; i++) {
                        body.moveWithCollision(1);
                    }
                    assertEquals("lands on the slope's surface", y * 32 + 15, body.y + 16);
                    assertTrue("rolls off downhill", body.vx < 0);
                    return;
                }
            }
        }
    }

    @Test
    public void c_chunksComeAndGoAsThePlayerMoves() {
        play(0);
        Assets enemy = first(0);
        // Chunks span 256 pixels. The first enemy is inactive at the start and becomes active once
        // the player has walked to x 300.
        assertFalse(Assets.active.contains(enemy));
        Phone.canvas.keyPressed(-4);
        for (int i = 0; i < 60 && GameScreen.player.x < 300; i++) {
            Phone.frames(1);
        }
        Phone.canvas.keyReleased(-4);
        assertTrue(Assets.active.contains(enemy));
        Assets goal = first(1);
        // Updating chunk columns from 2 up to the goal's column activates the goal and drops the
        // enemy's chunk.
        for (int x = 2; x <= goal.x >> 8; x++) {
            StageMap.getInstance().updateChunks(x, goal.y >> 8);
        }
        assertTrue(Assets.active.contains(goal));
        assertFalse(Assets.active.contains(enemy));
    }

    @Test
    public void d_ringsArePickedUpScatteredOnAHurtAndPickedUpAgain() {
        PlayerCharacter p = GameScreen.player;
        p.x = Counter.ringX[0];
        p.y = Counter.ringY[0];
        Phone.frames(1);
        assertTrue(Counter.taken[0]);
        assertEquals(0, Counter.collect(p.x, p.y, 16, 16));
        Assets enemy = first(0);
        // The chunk is activated so the enemy is touched, and the hurt scatters rings into lost.
        // These cannot be picked up at once but can after 25 updates.
        Chunk.grid[enemy.x >> 8][enemy.y >> 8].activate();
        p.x = enemy.x;
        p.y = enemy.y;
        p.vy = 0;
        Phone.frames(1);
        assertFalse(Counter.lost.isEmpty());
        TileMover ring = (TileMover) Counter.lost.elementAt(0);
        assertEquals(0, Counter.collect(ring.x, ring.y, 16, 16));
        for (int i = 0; i < 25; i++) {
            Counter.update();
        }
        assertTrue(Counter.collect(ring.x, ring.y, 16, 16) > 0);
        Counter.scatter(p.x, p.y - 100, 5);
        for (int i = 0; i < 100; i++) {
            Counter.update();
        }
        assertEquals(0, Counter.lost.size());
    }

    @Test
    public void e_aDefeatedEnemyAndTakenRingsComeBackOnARestartAndTheGoalEndsTheAct() {
        PlayerCharacter p = GameScreen.player;
        Assets enemy = first(0);
        p.x = enemy.x;
        // The player overlaps the enemy's top by 4 pixels while falling, which defeats it.
        // restartAct then reloads through state 14 to play, reviving the enemy and the first ring.
        p.y = enemy.y - p.height + 4;
        p.vy = 5;
        Phone.frames(1);
        assertTrue(enemy.defeated);
        GameScreen.restartAct();
        for (int i = 0; i < 40 && GameScreen.state != 14; i++) {
            Phone.frames(1);
        }
        Phone.until(15);
        assertFalse(enemy.defeated);
        assertFalse(Counter.taken[0]);
        Assets goal = first(1);
        // The goal's chunk is activated, so the player placed on the goal ends the act into state
        // 17.
        Chunk.grid[goal.x >> 8][goal.y >> 8].activate();
        p.x = goal.x;
        p.y = goal.y;
        Phone.frames(2);
        assertEquals(17, GameScreen.state);
    }
}
