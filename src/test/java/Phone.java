import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts GloftGRFS once per JVM in MicroEmulator's headless front end, 480x800 touch,
 * and drives it by keys and taps as the device would.
 */
final class Phone {
    private static J2SEDeviceDisplay deviceDisplay;

    static synchronized void start() {
        // Once per JVM: later calls return at once, so the MIDlet and its state carry over between
        // test classes.
        if (deviceDisplay != null) {
            return;
        }
        final DisplayComponent component = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            // Reads the field at call time, because the context is made before deviceDisplay is
            // assigned.
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        deviceDisplay = new J2SEDeviceDisplay(context);
        Common common = new Common(context);
        List<String> params = new ArrayList<String>();
        // Launcher arguments: the system class loader, record stores kept in memory, a resizable
        // 480x800 device, and the MIDlet class GloftGRFS.
        String[] args = {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "480", "800", "GloftGRFS"};
        for (String a : args) {
            params.add(a);
        }
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // Returns once the loop has run three frames, so callers find the MIDlet running.
        waitFrames(3);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the game loop has run n more frames. */
    static void waitFrames(int n) {
        // Gives up silently after 20 s; callers find out through their own asserts.
        long end = System.currentTimeMillis() + 20000;
        // The target counts from the counter now, so a frame already under way counts toward n.
        int target = Game.frameCounter + n;
        while (Game.frameCounter < target && System.currentTimeMillis() < end) {
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so the helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, a frame apart. */
    static void key(int keyCode) {
        display().keyPressed(keyCode);
        waitFrames(1);
        display().keyReleased(keyCode);
        waitFrames(2);
    }

    /** Taps the portrait screen at (x, y). */
    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        waitFrames(1);
        display().pointerReleased(x, y);
        waitFrames(2);
    }

    /** Taps the landscape game picture at (x, y): portrait x = 480 - y, portrait y = x. */
    static void tapGame(int x, int y) {
        tap(480 - y, x);
    }

    /** The last painted frame of the 480x800 device screen. */
    static BufferedImage frame() {
        // The casts hold only for the J2SE display made in start, so this must run after start.
        return (BufferedImage) ((J2SEMutableImage) deviceDisplay.getDisplayImage()).getImage();
    }
}
