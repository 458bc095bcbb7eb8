/*
 * Starts a headless MicroEmulator device once per run and builds games on it. start wires an
 * emulator context whose resources come from the test classpath and makes a GameMIDlet current
 * before any canvas exists; game then builds a canvas with a seeded random and ticks it past its
 * opening request and message.
 */
import java.util.ArrayList;
import java.util.Random;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** The large MicroEmulator phone without a window, and the game started on it. */
final class Device {
    /**
     * start sets the device up only once; the flag is read and set only inside the synchronized
     * method, so concurrent callers cannot set it up twice.
     */
    private static boolean started;

    static synchronized void start() {
        if (started) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return Device.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        new Common(context).initParams(new ArrayList<String>(),
                new DeviceEntry("Large device", null, "org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
        // images are read through the current MIDlet's classes, as on the phone
        MIDletBridge.setCurrentMIDlet(new GameMIDlet());
        started = true;
    }

    /** A new game as GameMIDlet starts it, past its login request and the message that ends it. */
    static GameCanvas game() throws InterruptedException {
        start();
        // Seeding here, before the canvas is built, makes every draw from the new canvas onward
        // repeatable.
        GameCanvas.random = new Random(3);
        GameCanvas canvas = new GameCanvas();
        finishRequest(canvas);
        closeMessage(canvas);
        return canvas;
    }

    static void finishRequest(GameCanvas canvas) throws InterruptedException {
        // Waits while the screen state stays 71, for at most 500 rounds of 10 ms (about five
        // seconds); the sleep lets other threads, such as a request's worker, run between ticks.
        for (int i = 0; i < 500 && GameCanvas.screenState == 71; i++) {
            Thread.sleep(10);
            canvas.tick();
        }
    }

    static void closeMessage(GameCanvas canvas) {
        for (int i = 0; i < 4; i++) {
            canvas.tick();
        }
        canvas.keyPressed(-5);
    }

    /** A Random whose every draw is value. */
    static Random fixed(final int value) {
        // Only the no-argument nextInt() is overridden; java.util.Random's other draws, such as
        // nextInt(n), go through next(bits) and still vary.
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }
}
