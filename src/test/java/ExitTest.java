/*
 * Checks the exit question on the headless phone that JobsTest starts: right soft on the title
 * asks, right soft again answers No and keeps this MIDlet current, and right then left answers
 * Yes.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit ends the MIDlet, so it has a JVM of its own (surefire's reuseForks is off).
 */
public class ExitTest {
    @BeforeClass
    public static void start() throws Exception {
        JobsTest.startPhone();
    }

    @Test
    public void exitAsksThenEndsTheMidlet() {
        JobsTest.key(JobsTest.RIGHT_SOFT);
        JobsTest.assertScreen(DucksCanvas.GAMEMENU, DucksCanvas.MSG_EXIT, "Yes", "No");
        JobsTest.key(JobsTest.RIGHT_SOFT);
        JobsTest.assertScreen(DucksCanvas.GAMEINIT, DucksCanvas.MSG_START, "Start", "Exit");
        assertSame(JobsTest.midlet, MIDletBridge.getCurrentMIDlet());

        JobsTest.key(JobsTest.RIGHT_SOFT);
        // Left soft answers Yes, which ends the MIDlet, so the emulator stops reporting it as
        // current.
        JobsTest.key(JobsTest.LEFT_SOFT);
        assertNotSame(JobsTest.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
