/*
 * Installs MicroEmulator's default device without a window, so tests can create images, draw into
 * them and read pixels back. setUp is synchronized and returns at once once a device is
 * registered, so every test class may call it safely.
 */
import java.io.InputStream;
import java.util.ArrayList;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator's default device with no window, set up once as org.microemu.app.Headless does. */
final class Phone {
    static synchronized void setUp() {
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        // The context supplies a display component with no user interface, J2SE input, display and
        // fonts, and loads resources from the test classpath through Phone's class loader.
        final EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            // Returns false for every platform request.
            public boolean platformRequest(String url) { return false; }
        };
        // The empty list means no command-line arguments. The entry names the default device at
        // DeviceImpl.DEFAULT_LOCATION, built as a J2SEDevice.
        new Common(context).initParams(new ArrayList(), new DeviceEntry("Default device", null,
                DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }
}
