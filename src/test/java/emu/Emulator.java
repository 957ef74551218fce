package emu;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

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
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts a MIDlet in MicroEmulator without a window, as its Headless main does (so its
 * classes load through the emulator's class loader), sends keys to the current canvas and reads
 * fields of the MIDlet's objects by reflection. Requests to open a URL are recorded.
 */
public final class Emulator {

	/**
	 * Shared by every start; nothing here clears it.
	 */
	public static final List<String> platformRequests = new ArrayList<String>();

	private Emulator() {
	}

	/** Starts midletClass on a 240x320 device with the JAD's properties. */
	public static MIDlet start(String midletClass) throws Exception {
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			// Resources come from the test class path, as Emulator's own class loader sees it.
			public InputStream getResourceAsStream(String name) {
				return Emulator.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				platformRequests.add(url);
				// The URL is only recorded; nothing is opened.
				return false;
			}
		};
		Common common = new Common(context);
		// An in-memory record store keeps saved data from carrying over between runs.
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
				midletClass, "--propertiesjad", "GloftGLMH.jad")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		common.initMIDlet(true);
		// The wait's result is ignored, so start can return null if the MIDlet does not appear
		// within 10 seconds.
		waitFor(new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != null && current() != null;
			}
		}, 10000);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** The displayable the MIDlet shows now. */
	public static Object current() {
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Null until the MIDlet has a display to show.
		return da == null ? null : da.getCurrent();
	}

	/** Presses and releases a key (a Canvas key code) on the current displayable. */
	public static void press(int keyCode) {
		// Needs a running MIDlet; it reads the bridge's display access directly.
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.keyPressed(keyCode);
		// The pauses let the MIDlet's threads handle the press and release before the next key or
		// assertion.
		sleep(150);
		da.keyReleased(keyCode);
		sleep(250);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to ms milliseconds for the condition; false if it never held. */
	public static boolean waitFor(Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (c.holds()) {
				return true;
			}
			sleep(50);
		}
		// One last check after the deadline, so a condition that came true during the final sleep
		// still counts. With ms at 0 it still checks once.
		return c.holds();
	}

	public static void sleep(long ms) {
		try {
			// An interrupt is swallowed, and the sleep then ends early.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Reads a field (of the object, or static when o is a Class) by name, searching superclasses. */
	public static Object get(Object o, String name) throws Exception {
		Field f = field(o, name);
		return f.get(o instanceof Class ? null : o);
	}

	public static void set(Object o, String name, Object value) throws Exception {
		Field f = field(o, name);
		f.set(o instanceof Class ? null : o, value);
	}

	/** Calls a declared method by name and argument count. */
	public static Object call(Object o, String name, Object... args) throws Exception {
		// The first method matching name and count wins, subclasses first. Boxed arguments fill
		// primitive parameters, as invoke unboxes them.
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o instanceof Class ? null : o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The class of that name as the MIDlet's class loader holds it. */
	public static Class<?> midletClass(String name) throws Exception {
		// The MIDlet's classes load through the emulator's class loader, so a name resolved by the
		// test's own loader would be a different class.
		return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	private static Field field(Object o, String name) throws NoSuchFieldException {
		// Searching from the subclass up means a field that shadows one of the same name is found
		// first.
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
