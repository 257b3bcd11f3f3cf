import com.nokia.mid.ui.DeviceControl;

/**
 * Works the phone's backlight through the Nokia DeviceControl, where the phone has that class.
 */
public class TLightController {
	private static TLightController instance;
	private boolean supported;

	private TLightController() {
		try {
			// The class is looked up by name, so a phone without it leaves supported false and
			// setLevel does nothing.
			Class.forName("com.nokia.mid.ui.DeviceControl");
			supported = true;
		} catch (Throwable t) {
			supported = false;
		}
	}

	public static TLightController getInstance() {
		// The instance is made on first use; this is not synchronized.
		if (instance == null) {
			instance = new TLightController();
		}
		return instance;
	}

	public boolean isSupported() {
		return supported;
	}

	/**
	 * Sets the light to level, 0 to 100.
	 */
	public void setLevel(int level) {
		if (supported) {
			DeviceControl.setLights(0, level);
		}
	}
}
