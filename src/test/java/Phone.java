import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs GameMIDlet in MicroEmulator without a window (record store in memory) and
 * gives its canvas keys as the phone does, while the game's own thread runs the frames.
 */
class Phone {
    /**
     * Each test class runs in a JVM of its own, so one game is shared by all helpers.
     */
    static GameCanvas game;

    /** Starts the MIDlet (each test class runs in a JVM of its own) and waits for the title. */
    static GameCanvas start() {
        // The system class loader loads GameMIDlet, so GameMIDlet.canvas read here is the same
        // static field the running MIDlet sets.
        Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
        waitFor("the canvas", () -> GameMIDlet.canvas != null);
        game = GameMIDlet.canvas;
        // Keys sent before the title is ready would reach the wrong state.
        waitFor("the title", () -> game.titleStep == 2 && !game.loading);
        return game;
    }

    /** Answers the first-run question with yes and leaves the title for the main menu. */
    static GameCanvas startToMenu() {
        start();
        key(-7);
        key(-5);
        waitFor("the main menu", () -> game.menuState == 0 && game.courtImage != null);
        return game;
    }

    /** Moves the cursor down to item index of the current menu and opens it with select. */
    static void open(int index) {
        // index must exist in the current menu, or this loop never ends.
        while (game.menu.current.parent.children.indexOf(game.menu.current) != index) {
            key(-2);
        }
        key(-5);
    }

    static void startQuickMatch() {
        key(-5);
        waitForMatch();
    }

    /** Waits until a match has loaded its four players and its theme. */
    static void waitForMatch() {
        waitFor("the match", () -> !game.inMenu && game.transitionFrames == 0 && game.teams[1].players[1].owner.playerSprite != null && !game.loading);
        // One more frame, so at least one update has run on the loaded match.
        frames(1);
    }

    /**
     * Presses and releases a key through the emulator's event queue, which also runs the paints,
     * and waits until the canvas has handled it.
     */
    static void key(int code) {
        // Keys pressed during the splash or while loading would not be handled as the test
        // expects.
        waitFor("keys to be taken", () -> game.splashFrames == 0 && !game.loading);
        Display display = Display.getDisplay(game.midlet);
        DisplayAccess access = MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess();
        access.keyPressed(code);
        access.keyReleased(code);
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so once the latch is counted down,
        // the press, the release and their paints are done.
        display.callSerially(handled::countDown);
        try {
            handled.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void frames(int count) {
        // Counts the game's ticks, not time, so a slow machine still gets whole frames.
        long end = game.tick + count;
        waitFor(count + " frames", () -> game.tick >= end);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 30 s, polling every 2 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The colour of a pixel of the phone's screen, as last painted. */
    static int screen(int x, int y) {
        J2SEMutableImage display = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // Alpha is masked off so results compare with 0xRRGGBB constants.
        return ((BufferedImage) display.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    static byte[] record(int id) throws Exception {
        // With false, the store is not created. Record ids start at 1.
        RecordStore store = RecordStore.openRecordStore("BBV", false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }
}
