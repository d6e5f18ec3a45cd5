/*
 * Robolectric tests for GameRuntime. getInstance must fail before initialize. A second initialize
 * keeps the first runtime, its two services and their shared ContextHolder. Engine type codes
 * choose the engine URL and whether the engine is supported. clearRuntime resets the static
 * instance before each test, so no test sees another's runtime.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.sud.mgp.core.GameInfo;

@RunWith(RobolectricTestRunner.class)
public class GameRuntimeTest {

    @Before
    public void clearRuntime() {
        GameRuntime.instance = null;
    }

    @Test(expected = IllegalStateException.class)
    public void getInstanceBeforeInitializeThrows() {
        GameRuntime.getInstance();
    }

    @Test
    public void initializeTwiceKeepsTheFirstRuntimeAndItsServices() {
        Context first = RuntimeEnvironment.getApplication();
        GameRuntime.initialize(first);
        GameRuntime runtime = GameRuntime.getInstance();
        // A ContextWrapper is a different Context, so the later assertSame on the primary context
        // shows that the second call changed nothing.
        GameRuntime.initialize(new ContextWrapper(first));

        assertSame(runtime, GameRuntime.getInstance());
        assertSame(runtime.primaryService, runtime.getPrimaryService());
        assertSame(runtime.secondaryService, runtime.getSecondaryService());
        assertSame(first, runtime.primaryService.context);
        // Both services must hold the very same ContextHolder instance.
        assertSame(runtime.primaryService.contextHolder, runtime.secondaryService.contextHolder);
    }

    @Test
    public void engineUrlAndSupportFollowTheEngineType() {
        GameInfo info = new GameInfo();
        info.eUrl = "e";
        info.autUrl = "aut";

        // Engine 1 maps to eUrl, 5 to autUrl, and any other code, such as 2, to an empty string.
        info.engine = 1;
        assertEquals("e", GameRuntime.engineUrl(info));
        info.engine = 5;
        assertEquals("aut", GameRuntime.engineUrl(info));
        info.engine = 2;
        assertEquals("", GameRuntime.engineUrl(info));

        // From these cases: engine 1 is accepted with 0; engine 5 is accepted with 4 but refused
        // with 1; engine 2 is refused even with 4.
        assertTrue(GameRuntime.isSupportedEngine(1, 0));
        assertTrue(GameRuntime.isSupportedEngine(5, 4));
        assertFalse(GameRuntime.isSupportedEngine(5, 1));
        assertFalse(GameRuntime.isSupportedEngine(2, 4));
    }
}
