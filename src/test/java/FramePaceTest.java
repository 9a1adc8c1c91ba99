import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FramePaceTest {

    @Test
    public void theGameThreadPadsEachUpdateTo80Ms() {
        GameCanvas game = Phone.startToMenu();
        Phone.startQuickMatch();
        // Timing starts after the match has loaded, so the loading time is not counted.
        long startMs = System.currentTimeMillis();
        Phone.frames(25);
        long elapsedMs = System.currentTimeMillis() - startMs;
        // 24 whole frames of 80 ms at least, less a margin; no upper bound, as a busy machine is slower.
        assertTrue(elapsedMs + " ms for 25 updates", elapsedMs >= 22 * 80);
    }
}
