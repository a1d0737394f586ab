/*
 * Tests the rules the jobs rest on, one method at a time, on the same headless phone: sprite
 * framing by heading, end-of-level scoring, energy drain by elapsed seconds, the bite cooldown,
 * late duck spawning, spawn clearances and keeping the duck in the pool. It reuses
 * JobsTest.startPhone and play, then sets canvas fields directly and calls DrawDirSprite,
 * CheckEndLevel, Update, SpawnEntities, CheckSpawnPoint or MoveDuck, asserting on what they
 * change.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, on the canvas of DucksMidlet started in headless MicroEmulator.
 */
public class RulesTest {
    static DucksCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        JobsTest.startPhone();
        canvas = JobsTest.canvas;
    }

    /**
     * Draws the duck sprite with heading (dx, dy), then reads the chosen frame and, by reflection
     * on a field Sprite does not expose, the transform applied.
     */
    static void assertDrawn(float dx, float dy, int frame, int transform) throws Exception {
        Sprite sprite = canvas.duckSpr;
        DucksUtil.DrawDirSprite(Image.createImage(176, 220).getGraphics(), 88, 110, 0, 0, dx, dy, sprite);
        Field field = Sprite.class.getDeclaredField("transform");
        field.setAccessible(true);
        assertEquals(frame, sprite.getFrame());
        assertEquals(transform, field.getInt(sprite));
    }

    @Test
    public void headingPicksTheFrameAndTransformOfItsQuadrant() throws Exception {
        // 47 degrees mirrored into each quadrant gives the same two frames, turned by 0, 90, 180
        // or 270 degrees.
        float c = (float) Math.cos(Math.toRadians(47)), s = (float) Math.sin(Math.toRadians(47));
        assertDrawn(c, s, 9, Sprite.TRANS_NONE);
        assertDrawn(-c, s, 8, Sprite.TRANS_ROT270);
        assertDrawn(-c, -s, 9, Sprite.TRANS_ROT180);
        assertDrawn(c, -s, 8, Sprite.TRANS_ROT90);
        assertDrawn(1, 0.0437f, 0, Sprite.TRANS_NONE); // 2.5 degrees
        assertDrawn(0.0001f, 1, 17, Sprite.TRANS_NONE); // nearly 90 degrees
        // Worked cases 2.5, 47, 64.9 and nearly 90 degrees give frames 0, 9, 12 and 17, one frame
        // per 5 degrees rounded down; 64.9 stays on 12.
        assertDrawn(1, (float) Math.tan(Math.toRadians(64.9)), 12, Sprite.TRANS_NONE);
    }

    @Test
    public void levelEndsOnAllDucksOrNoEnergy() {
        JobsTest.play(4);
        // Level 4 won with 12 s left: 6 ducks at 10 points plus 12 gives 72.
        canvas.crtScore = 6;
        canvas.crtEnergy = 12;
        assertTrue(canvas.CheckEndLevel());
        assertEquals(DucksCanvas.GAMEWIN, canvas.gameStatus);
        assertEquals(72, canvas.gamePoints);

        // Replaying without the title keeps the 72; the goal met at 0 energy still wins.
        JobsTest.play(4);
        canvas.crtScore = 6;
        canvas.crtEnergy = 0;
        canvas.CheckEndLevel();
        assertEquals(DucksCanvas.GAMEWIN, canvas.gameStatus);
        assertEquals(72 + 60, canvas.gamePoints); // duck points once, no time points

        JobsTest.play(4);
        canvas.crtScore = 5;
        // Negative energy counts as out, just as 0 does.
        canvas.crtEnergy = -3;
        canvas.CheckEndLevel();
        assertEquals(DucksCanvas.GAMELOOSE, canvas.gameStatus);

        JobsTest.play(4);
        canvas.crtScore = 5;
        // Short of the goal with energy left, the level goes on.
        canvas.crtEnergy = 1;
        assertFalse(canvas.CheckEndLevel());
    }

    @Test
    public void energyDrainsInWholeSecondsLessThePause() {
        JobsTest.play(1);
        // With no ducks, nothing is gathered during these Updates.
        canvas.ducks.removeAllElements();
        int now = JobsTest.now();
        // 2350 ms give 2 whole seconds, 60 to 58; lastTime moves ahead by 2000 ms only, keeping
        // the 350 ms remainder.
        canvas.lastTime = now - 2350;
        canvas.Update();
        assertEquals(58, canvas.crtEnergy);
        assertTrue(Math.abs(canvas.lastTime - (now - 350)) < 20);

        // 3500 ms elapsed less 3000 ms of pause leaves 500, under a second, so nothing drains.
        canvas.lastTime = JobsTest.now() - 3500;
        canvas.messageTimer = 3000; // paused for 3 s
        canvas.Update();
        assertEquals(58, canvas.crtEnergy);
        // With only 2000 ms of pause to subtract, the interval exceeds a second: one unit drains
        // and messageTimer is used up.
        canvas.messageTimer = 2000;
        canvas.Update();
        assertEquals(57, canvas.crtEnergy);
        assertEquals(0, canvas.messageTimer);
    }

    @Test
    public void aCrocBitesOnceInTwoSeconds() {
        JobsTest.play(4);
        canvas.ducks.removeAllElements();
        canvas.crocs.setSize(1);
        Croc croc = (Croc) canvas.crocs.elementAt(0);
        // Three Updates with the croc on the player bite once, 60 to 45, because a bite starts a
        // two-second cooldown.
        for (int i = 0; i < 3; i++) {
            croc.x = canvas.duckX;
            croc.y = canvas.duckY;
            canvas.lastTime = JobsTest.now();
            canvas.Update();
        }
        assertEquals(45, canvas.crtEnergy);
        // 1900 ms since the bite is still inside the cooldown.
        croc.collisionTimer = JobsTest.now() - 1900;
        croc.x = canvas.duckX;
        croc.y = canvas.duckY;
        canvas.Update();
        assertEquals(45, canvas.crtEnergy);
        // At 2000 ms the cooldown is over and the next bite takes energy from 45 to 40.
        croc.collisionTimer = JobsTest.now() - 2000;
        croc.x = canvas.duckX;
        croc.y = canvas.duckY;
        canvas.Update();
        assertEquals(40, canvas.crtEnergy);
    }

    @Test
    public void lateDucksSpawnAtTheirMomentOnePerCall() {
        JobsTest.play(8); // ducks of moment 2, 5 and 5
        assertEquals(7, canvas.ducks.size());
        // At score 1 no late moment has come; at 5 all three have, yet each call adds one duck, so
        // three calls empty spawnData.
        canvas.crtScore = 1;
        canvas.SpawnEntities();
        assertEquals(7, canvas.ducks.size());
        canvas.crtScore = 5;
        canvas.SpawnEntities();
        assertEquals(8, canvas.ducks.size());
        canvas.SpawnEntities();
        canvas.SpawnEntities();
        assertEquals(10, canvas.ducks.size());
        assertTrue(canvas.spawnData.isEmpty());
        Duck late = (Duck) canvas.ducks.lastElement();
        assertEquals(DucksCanvas.AVERAGEDUCK, late.skill);
    }

    @Test
    public void spawnPointsKeepTheirClearances() {
        JobsTest.play(1);
        canvas.ducks.removeAllElements();
        canvas.crocs.removeAllElements();
        // Player at the origin and nothing else in the pool, so only the player's clearance
        // applies.
        canvas.duckX = 0;
        canvas.duckY = 0;
        assertFalse(canvas.CheckSpawnPoint(40, 0, DucksCanvas.FLOWERPOWER)); // player: a croc width, 41
        assertTrue(canvas.CheckSpawnPoint(42, 0, DucksCanvas.FLOWERPOWER));

        Duck duck = new Duck();
        duck.x = 100;
        canvas.ducks.addElement(duck);
        assertTrue(canvas.CheckSpawnPoint(130, 0, DucksCanvas.AVERAGEDUCK)); // duck width, 29
        assertFalse(canvas.CheckSpawnPoint(130, 0, DucksCanvas.SLEEPYCROC)); // croc width
        canvas.ducks.removeAllElements();

        Croc croc = new Croc();
        croc.x = 100;
        canvas.crocs.addElement(croc);
        // Around a croc at (100, 0): a duck 42 away is allowed, a croc 81 away is not, and a
        // flower passes at 30 but not at 28.
        assertTrue(canvas.CheckSpawnPoint(100, 42, DucksCanvas.SITINGDUCK));
        assertFalse(canvas.CheckSpawnPoint(100, 81, DucksCanvas.AVERAGECROC)); // two croc widths
        assertTrue(canvas.CheckSpawnPoint(100, 30, DucksCanvas.FLOWERPOWER));
        assertFalse(canvas.CheckSpawnPoint(100, 28, DucksCanvas.FLOWERPOWER));
    }

    @Test
    public void theDuckStaysInsideTheWater() {
        JobsTest.play(1);
        float left = -canvas.poolwidth / 2 + DucksCanvas.POOLLEFT;
        float bottom = -canvas.poolheight / 2 + DucksCanvas.POOLTOP;
        canvas.duckX = left + 1; // in a corner, heading out of both sides
        canvas.duckY = bottom + 1;
        canvas.duckDX = -0.93f;
        canvas.duckDY = -0.37f;
        canvas.duckSpeedN = 0;
        // One move from a pixel inside the corner clamps x exactly to the left edge and keeps y on
        // or above the bottom.
        canvas.MoveDuck();
        assertEquals(left, canvas.duckX, 0);
        assertTrue(canvas.duckY >= bottom);

        // 2000 moves at top speed must keep the duck within all four edges, each narrowed by its
        // own margin.
        for (int i = 0; i < 2000; i++) {
            canvas.duckSpeedD = DucksCanvas.SPEEDMAXD;
            canvas.MoveDuck();
            assertTrue(canvas.duckX >= left && canvas.duckX <= canvas.poolwidth / 2 - DucksCanvas.POOLRIGHT);
            assertTrue(canvas.duckY >= bottom && canvas.duckY <= canvas.poolheight / 2 - DucksCanvas.POOLBOTTOM);
        }
    }
}
