import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startAppShowsTheCanvasAndCountsTheSplashDown() throws Exception {
        assertNotNull("GameCanvas is the current displayable", Host.start());
        assertEquals(6, GameCanvas.state);
        int first = GameCanvas.timer;
        assertTrue(Host.await(() -> GameCanvas.timer < first - 3));
        assertEquals("1.0.0", HinterGittern.appVersion);
    }
}
