/*
 * Drives DucksMidlet through the player's jobs in a headless MicroEmulator: startPhone launches it
 * once per class, takes its canvas and stops the game loop, then each test starts from the title,
 * sends key releases or game keys, calls Update and the level methods itself, and asserts on
 * canvas fields and on pixels drawn offscreen. With no loop running, tests move time by setting
 * lastTime, messageTimer and the sprites' timers relative to now before each Update. The static
 * midlet, canvas, key helpers, play and assertScreen are shared with ExitTest and RulesTest.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One test a job of ../shared/JOBS.md, on DucksMidlet started in headless MicroEmulator. The game's
 * thread is stopped, so each test calls Update itself with the times set in the game's fields.
 */
public class JobsTest {
    /**
     * LEFT_SOFT and RIGHT_SOFT are the raw codes the canvas takes for the soft keys; ZERO is 48,
     * the character code of '0'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, ZERO = 48;
    /**
     * Set once by startPhone and shared by every test here and by ExitTest and RulesTest.
     */
    static DucksMidlet midlet;
    static DucksCanvas canvas;

    /**
     * The casts below to DucksMidlet and DucksCanvas only succeed if the MIDlet's classes come
     * from the same class loader as the tests', which the system class loader option gives; the
     * record store lives in memory.
     */
    static void startPhone() throws Exception {
        // Set before the emulator starts so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DucksMidlet"});
        midlet = (DucksMidlet) MIDletBridge.getCurrentMIDlet();
        // Polls up to 100 times at 50 ms, about 5 s; if the canvas never appears, canvas stays
        // null and stop() below throws.
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++)
            Thread.sleep(50); // setCurrent shows the canvas through the event queue
        canvas = (DucksCanvas) Display.getDisplay(midlet).getCurrent();
        // Stops the game's own loop so only the tests call Update and time moves only as they set
        // it.
        canvas.stop();
        Thread.sleep(200); // let the game loop finish its last frame
    }

    @BeforeClass
    public static void start() throws Exception {
        startPhone();
    }

    @Before
    public void title() {
        canvas.InitGame();
    }

    /**
     * The game acts on key release, so sending the release alone is enough to press a key.
     */
    static void key(int keyCode) {
        canvas.keyReleased(keyCode);
    }

    /**
     * Maps a game action such as FIRE to the key code the canvas assigns it, then releases that
     * key.
     */
    static void gameKey(int gameAction) {
        canvas.keyReleased(canvas.getKeyCode(gameAction));
    }

    /**
     * Truncated to int to match lastTime and the timers the tests set; subtracting two nearby
     * values still gives the right gap even when the cast wraps.
     */
    static int now() {
        return (int) System.currentTimeMillis();
    }

    /** Starts a level as the player does: briefing, then Go. */
    static void play(int level) {
        // PrepareLevel shows the briefing, where the left soft key is Go.
        canvas.PrepareLevel(level);
        key(LEFT_SOFT);
        // Sets the clock to now so the first Update sees no elapsed time and drains no energy.
        canvas.lastTime = now();
    }

    /**
     * Renders one frame through Draw into an offscreen image of the screen's size and reads one
     * pixel, dropping the alpha byte so it compares with 0xRRGGBB values.
     */
    static int pixel(int x, int y) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.Draw(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * A screen is identified by its status, message and both soft key labels together.
     */
    static void assertScreen(int status, int message, String left, String right) {
        assertEquals(status, canvas.gameStatus);
        assertEquals(message, canvas.message);
        assertEquals(left, canvas.commandLeft);
        assertEquals(right, canvas.commandRight);
    }

    @Test
    public void startShowsTheTitle() throws Exception {
        assertEquals(220, canvas.getHeight()); // full screen
        assertScreen(DucksCanvas.GAMEINIT, DucksCanvas.MSG_START, "Start", "Exit");
        assertEquals(0x204080, pixel(88, 110)); // the splash

        MIDletBridge.getMIDletAccess(midlet).pauseApp(); // as the window does when minimised and restored
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // Gives the emulator time to handle the resume before the current screen is checked.
        Thread.sleep(200);
        assertSame(canvas, Display.getDisplay(midlet).getCurrent()); // the same game goes on
    }

    @Test
    public void leftOrFireOnTheTitleShowsTheBriefing() {
        // Both the left soft key and FIRE lead from the title to the briefing of level 1.
        key(LEFT_SOFT);
        assertScreen(DucksCanvas.GAMELEVELINFO, DucksCanvas.MSG_LEVELINFO, "Go", "Quit");
        canvas.InitGame();
        gameKey(Canvas.FIRE);
        assertScreen(DucksCanvas.GAMELEVELINFO, DucksCanvas.MSG_LEVELINFO, "Go", "Quit");
        assertEquals(1, canvas.gameLevel);
        assertEquals(3, canvas.maxScore);
        assertEquals(60, canvas.crtEnergy);
        assertEquals("Little ducks", canvas.levelMotto1);
        assertEquals("or let them be", canvas.levelMotto4);
        assertEquals("Hold UP Key to swim", canvas.keyInfo); // shown for the first 10 s of play

        // Expected goal, energy in seconds and spawn entries per level, indexed by level - 1;
        // level 1's 3 and 60 match the asserts above.
        int[] goal = {3, 4, 5, 6, 15, 7, 7, 10}, time = {60, 60, 40, 50, 50, 40, 50, 60};
        int[] spawns = {3, 4, 7, 8, 15, 8, 10, 15};
        java.util.Vector mottos = new java.util.Vector();
        for (int level = 1; level <= DucksCanvas.MAXLEVELS; level++) {
            canvas.PrepareLevel(level);
            assertEquals(goal[level - 1], canvas.maxScore);
            assertEquals(time[level - 1], canvas.crtEnergy);
            assertEquals(spawns[level - 1], canvas.spawnData.size());
            // Only levels 6 and up have a flower.
            assertEquals(level >= 6, canvas.flower != null);
            // Each level's first motto line must differ from all earlier ones.
            assertFalse(mottos.contains(canvas.levelMotto1));
            mottos.addElement(canvas.levelMotto1);
        }
    }

    @Test
    public void playingGathersDucksAndDrainsEnergy() {
        canvas.PrepareLevel(2);
        gameKey(Canvas.FIRE);
        assertScreen(DucksCanvas.GAMEPLAYING, DucksCanvas.MSG_PLAY, "Pause", "Quit");
        assertEquals(2, canvas.ducks.size()); // the ducks of moment 0
        // Level 2 has four spawn entries: the two of moment 0 were used when play began and two
        // remain.
        assertEquals(2, canvas.spawnData.size());
        assertEquals("", canvas.keyInfo);

        // One second of elapsed time drains one energy unit, 60 to 59.
        canvas.lastTime = now() - 1000;
        Duck duck = (Duck) canvas.ducks.elementAt(0);
        // A duck on the player is gathered in the next Update: score goes to 1 and that duck
        // leaves the list.
        duck.x = canvas.duckX;
        duck.y = canvas.duckY;
        float x = canvas.duckX, y = canvas.duckY;
        canvas.Update();
        assertEquals(59, canvas.crtEnergy);
        assertEquals(1, canvas.crtScore);
        assertTrue(canvas.duckX != x || canvas.duckY != y);
        assertEquals(1, canvas.ducks.size());

        canvas.Update(); // score 1 is the moment of a later duck: it swims in from outside
        assertEquals(2, canvas.ducks.size());
        Duck late = (Duck) canvas.ducks.elementAt(1);
        // Its spawn point lies beyond half the pool's size on at least one axis, so it enters from
        // outside the pool.
        assertTrue(Math.abs(late.x) > canvas.poolwidth / 2 || Math.abs(late.y) > canvas.poolheight / 2);

        float speed = canvas.duckSpeedD;
        // Swimming needs UP held during Update, so the press is recorded before it and released
        // after, keeping later Updates from seeing the key.
        MIDletBridge.getGameCanvasKeyAccess(canvas).recordKeyPressed(canvas, Canvas.UP);
        canvas.Update();
        MIDletBridge.getGameCanvasKeyAccess(canvas).recordKeyReleased(canvas, Canvas.UP);
        assertEquals(speed + 1, canvas.duckSpeedD, 0.001f);

        assertEquals(0x00ffff, pixel(DucksCanvas.ENERGYX, DucksCanvas.ENERGYY)); // energy bar
        assertEquals(0xff8000, pixel(canvas.getWidth() - 30, 10)); // score digit
    }

    @Test
    public void crocsTurnRoamAndBite() {
        play(3);
        // Level 3 has two crocs, the first a sleepy one.
        assertEquals(2, canvas.crocs.size());
        Croc sleepy = (Croc) canvas.crocs.elementAt(0);
        assertEquals(DucksCanvas.SLEEPYCROC, sleepy.skill);
        // Croc 60 to the right of the duck at the origin, heading up: one CrocMovement call turns
        // it without moving it.
        sleepy.x = 60;
        sleepy.y = 0;
        sleepy.dx = 0;
        sleepy.dy = 1;
        canvas.duckX = 0;
        canvas.duckY = 0;
        canvas.CrocMovement(0);
        assertEquals(60, sleepy.x, 0);
        assertTrue(sleepy.dx < 0); // turning towards the duck, on its left

        play(4);
        Croc wanderer = (Croc) canvas.crocs.elementAt(0);
        assertEquals(DucksCanvas.AVERAGECROC, wanderer.skill);
        // Left edge of the swimmable area: the pool is centred on 0 and narrowed by the POOLLEFT
        // margin.
        float left = -canvas.poolwidth / 2 + DucksCanvas.POOLLEFT;
        // Pushed 10 past that edge, the average croc of level 4 must be back inside within 100
        // moves.
        wanderer.x = left - 10;
        for (int i = 0; i < 100; i++)
            canvas.CrocMovement(0);
        assertTrue(wanderer.x > left);

        canvas.crocs.setSize(1); // the other croc may have spawned on the duck: no spot was free
        wanderer.x = canvas.duckX;
        wanderer.y = canvas.duckY;
        // Croc on the player: one bite takes energy from 60 to 45 and sets the duck's speed to
        // SPEEDMAXD.
        canvas.Update();
        assertEquals(45, canvas.crtEnergy);
        assertEquals(DucksCanvas.SPEEDMAXD, canvas.duckSpeedD, 0);
    }

    @Test
    public void flowerGrowsAndFeedsTheDuck() {
        play(6);
        // With no crocs, nothing can bite during these Updates.
        canvas.crocs.removeAllElements();
        canvas.Update();
        Flower flower = canvas.flower;
        // The first Update draws the flower's spawn time in 1..9 seconds and leaves it hidden
        // until then.
        assertTrue(flower.spawnTime >= 1 && flower.spawnTime <= 9);
        assertFalse(flower.visible);
        // Backdating the timer 10 s passes any spawn time of up to 9 s, so the next Update shows
        // the flower.
        flower.spawnTimer = now() - 10000;
        canvas.lastTime = now();
        canvas.Update();
        assertTrue(flower.visible);

        // The flower on the player is eaten in the next Update.
        flower.x = canvas.duckX;
        flower.y = canvas.duckY;
        // Starting from 35, below the cap, shows the flower's gain stopping at 40 instead of
        // overshooting.
        canvas.crtEnergy = 35;
        canvas.Update();
        assertEquals(40, canvas.crtEnergy); // capped at the level's 40
        assertFalse(flower.visible);
        canvas.Update();
        assertTrue(flower.spawnTimer != 0); // it comes back later
    }

    @Test
    public void pauseFreezesTheLevelAndItsEnergy() {
        play(1);
        // Half a second has passed when the left soft key pauses, under the one second that drains
        // energy.
        canvas.lastTime = now() - 500;
        key(LEFT_SOFT);
        assertScreen(DucksCanvas.GAMEMENU, DucksCanvas.MSG_PAUSED, "Resume", "Quit");
        float x = canvas.duckX;
        // While paused, Update leaves the duck where it is.
        canvas.Update();
        assertEquals(x, canvas.duckX, 0);

        canvas.messageTimer -= 5000; // paused five seconds ago
        key(LEFT_SOFT);
        assertScreen(DucksCanvas.GAMEPLAYING, DucksCanvas.MSG_PLAY, "Pause", "Quit");
        // Resuming after five seconds of pause must not charge those seconds, so energy stays at
        // 60.
        canvas.Update();
        assertEquals(60, canvas.crtEnergy);
    }

    @Test
    public void quitAsksAndGoesBackOrToTheTitle() {
        // Every screen the quit question can be asked from; answering No must return to the very
        // same message and status.
        int[] from = {DucksCanvas.MSG_PLAY, DucksCanvas.MSG_PAUSED, DucksCanvas.MSG_LEVELINFO,
                DucksCanvas.MSG_WIN, DucksCanvas.MSG_LOOSE};
        for (int i = 0; i < from.length; i++) {
            canvas.PrepareLevel(2);
            // From the briefing, left soft starts play, and a second left soft pauses.
            if (from[i] != DucksCanvas.MSG_LEVELINFO)
                key(LEFT_SOFT);
            if (from[i] == DucksCanvas.MSG_PAUSED)
                key(LEFT_SOFT);
            // A full score or no energy makes the next Update end the level as won or lost.
            if (from[i] == DucksCanvas.MSG_WIN)
                canvas.crtScore = canvas.maxScore;
            if (from[i] == DucksCanvas.MSG_LOOSE)
                canvas.crtEnergy = 0;
            canvas.Update();
            assertEquals(from[i], canvas.message);
            int status = canvas.gameStatus;
            key(RIGHT_SOFT);
            assertScreen(DucksCanvas.GAMEMENU, DucksCanvas.MSG_QUIT, "Yes", "No");
            key(RIGHT_SOFT);
            assertEquals(from[i], canvas.message);
            assertEquals(status, canvas.gameStatus);
        }
        // Points set before quitting must be cleared by Yes, along with the level.
        canvas.gamePoints = 50;
        // Right soft asks, left soft answers Yes.
        key(RIGHT_SOFT);
        key(LEFT_SOFT);
        assertScreen(DucksCanvas.GAMEINIT, DucksCanvas.MSG_START, "Start", "Exit");
        assertEquals(1, canvas.gameLevel);
        assertEquals(0, canvas.gamePoints);
    }

    @Test
    public void gatheringEveryDuckWinsAndLeadsToTheNextLevel() {
        play(1);
        // All of level 1's ducks are placed on the player, so one Update gathers all three.
        for (int i = 0; i < canvas.ducks.size(); i++) {
            Duck duck = (Duck) canvas.ducks.elementAt(i);
            duck.x = canvas.duckX;
            duck.y = canvas.duckY;
        }
        canvas.Update();
        assertEquals(3, canvas.crtScore);
        // The win screen comes one Update after the last duck is gathered.
        canvas.Update();
        assertScreen(DucksCanvas.GAMEWIN, DucksCanvas.MSG_WIN, "Next", "Quit");
        // Points are 10 per duck of the goal plus the energy left: three ducks give 30.
        assertEquals(30 + canvas.crtEnergy, canvas.gamePoints);
        gameKey(Canvas.FIRE);
        assertScreen(DucksCanvas.GAMELEVELINFO, DucksCanvas.MSG_LEVELINFO, "Go", "Quit");
        assertEquals(2, canvas.gameLevel);
    }

    @Test
    public void runningOutOfEnergyLosesAndReplays() {
        play(3);
        // One duck short with one second left: a one-second frame empties the energy and loses the
        // level.
        canvas.crtScore = 4;
        canvas.crtEnergy = 1;
        canvas.lastTime = now() - 1000;
        canvas.Update();
        assertScreen(DucksCanvas.GAMELOOSE, DucksCanvas.MSG_LOOSE, "Replay", "Quit");
        assertEquals(1, canvas.maxScore - canvas.crtScore);
        // FIRE on the loss screen replays the same level.
        gameKey(Canvas.FIRE);
        assertScreen(DucksCanvas.GAMELEVELINFO, DucksCanvas.MSG_LEVELINFO, "Go", "Quit");
        assertEquals(3, canvas.gameLevel);
    }

    @Test
    public void winningTheLastLevelEndsTheGame() {
        play(8);
        // 10 is level 8's goal, so this Update wins the last level.
        canvas.crtScore = 10;
        canvas.Update();
        // Next after the last level leads to game over rather than a ninth level.
        gameKey(Canvas.FIRE);
        assertScreen(DucksCanvas.GAMEOVER, DucksCanvas.MSG_GAMEOVER, "About", "Quit");
        // gamePoints started from 0 at the title, so the total is 100 for ten ducks plus the
        // energy left.
        assertEquals(100 + canvas.crtEnergy, canvas.gamePoints);
        gameKey(Canvas.FIRE);
        // About has no left command; right soft goes from it back to the title.
        assertScreen(DucksCanvas.GAMEMENU, DucksCanvas.MSG_ABOUT, "", "Quit");
        key(RIGHT_SOFT);
        assertScreen(DucksCanvas.GAMEINIT, DucksCanvas.MSG_START, "Start", "Exit");
    }

    @Test
    public void rightThenLeftCheatsTheLevelWon() {
        play(5);
        // RIGHT then LEFT as game keys sets the score to the goal, 15 on level 5, and the next
        // Update wins.
        gameKey(Canvas.RIGHT);
        gameKey(Canvas.LEFT);
        assertEquals(15, canvas.crtScore);
        canvas.Update();
        assertEquals(DucksCanvas.GAMEWIN, canvas.gameStatus);
    }

    @Test
    public void zeroTogglesTheFrameTime() {
        // Each release of the 0 key flips drawdeltatick.
        key(ZERO);
        assertTrue(canvas.drawdeltatick);
        key(ZERO);
        assertFalse(canvas.drawdeltatick);
    }

    @Test
    public void soundsLoadWhereThePhoneHasASoundLine() throws Exception {
        // Whether the JVM offers a sampled-audio Clip line; sounds must load exactly when it does.
        boolean line = AudioSystem.isLineSupported(new Line.Info(Clip.class));
        for (int i = 0; i < DucksCanvas.MAXSOUNDS; i++) {
            // Each soundN.wav resource must exist and parse as audio, whatever the line.
            assertNotNull(AudioSystem.getAudioInputStream(DucksCanvas.class.getResource("sound" + i + ".wav")));
            assertEquals(line, canvas.sounds[i] != null);
        }
    }
}
