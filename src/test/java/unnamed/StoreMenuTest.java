package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.jar.Attributes;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.util.JadProperties;

import bundle.Device;

/**
 * The store ("more games") menu: StoreConfig reads the MG_* application properties, the Menu lists
 * the enabled products only, and a selected row leaves through MonkeyApp.openUrl with the buy or
 * catalogue URI that implMode asks for. Each case changes the suite's JAD properties and builds the
 * store again, as MonkeyApp does at start.
 */
public class StoreMenuTest {
	private static final String URI = "http://localhost/";
	/**
	 * Every openUrl message seen in the run. It is static because the listener is added once and
	 * outlives each select.
	 */
	private static final Vector requests = new Vector();

	private static void property(String key, String value) throws Exception {
		// MicroEmulator keeps the JAD in its Common singleton. Changing the main attributes
		// changes what the suite reads as application properties.
		java.lang.reflect.Field instance = Common.class.getDeclaredField("instance");
		java.lang.reflect.Field jad = Common.class.getDeclaredField("jad");
		instance.setAccessible(true);
		jad.setAccessible(true);
		Attributes attributes = ((JadProperties) jad.get(instance.get(null))).getMainAttributes();
		// A null value removes the property, so the store sees it as unset.
		if (value == null) {
			attributes.remove(new Attributes.Name(key));
		} else {
			attributes.putValue(key, value);
		}
	}

	/** Builds the store under mode, shows its menu, checks its rows, selects row; returns the URI opened. */
	private static String select(String mode, String[] rows, int row) throws Exception {
		property("MG_Impl", mode);
		// A new StoreConfig reads the changed properties again, and the running app is reused.
		StoreConfig config = new StoreConfig(StoreConfig.instance.app);
		config.showMenu();
		java.lang.reflect.Field field = StoreConfig.class.getDeclaredField("menu");
		field.setAccessible(true);
		final Menu menu = (Menu) field.get(config);
		// openUrl leaves the suite, so only the first menu can be seen on the display
		assertTrue(requests.size() > 0 || Device.waitFor(new Device.Condition() {
			public boolean holds() {
				return Device.current() == menu;
			}
		}, 5000));
		assertEquals(rows.length, menu.size());
		for (int i = 0; i < rows.length; ++i) {
			// Rows show the product names from the resources, keyed by product code.
			assertEquals(config.resources.get(rows[i]), menu.getString(i));
		}
		// Counted before selecting, so the wait below sees this selection's request, not an
		// earlier one.
		final int before = requests.size();
		menu.setSelectedIndex(row, true);
		menu.commandAction(List.SELECT_COMMAND, menu);
		assertTrue(Device.waitFor(new Device.Condition() {
			public boolean holds() {
				return requests.size() > before;
			}
		}, 5000));
		String request = (String) requests.lastElement();
		// The message text may carry more before the URI. Only the URI part is returned.
		return request.substring(request.indexOf(URI));
	}

	@Test
	public void listsEnabledProductsAndOpensTheModesUri() throws Exception {
		Device.boot();
		// Down then fire starts the launcher's second entry.
		Device.press(Device.DOWN);
		Device.press(Device.FIRE); // the racing game's MonkeyApp builds the store
		assertTrue(StoreConfig.instance != null);
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				if (text != null && text.indexOf(URI) >= 0) {
					requests.addElement(text);
				}
			}
		});
		// an unknown code is dropped; TET has both URIs, LOG none, BEJ only a catalogue URI
		property("MG_PRODUCTS", "TET, XYZ,LOG,BEJ");
		property("MG_BUYURI_TET", URI + "buy/TET");
		property("MG_CATURI_TET", URI + "catalogue/TET");
		property("MG_BUYURI_BEJ", null);
		property("MG_CATURI_BEJ", URI + "catalogue/BEJ");

		// "wap": a product without URIs is not listed, and the rows still map onto their products;
		// without a buy URI the catalogue URI is opened
		assertEquals(URI + "catalogue/BEJ", select("wap", new String[] {"TET", "BEJ"}, 1));
		assertEquals(URI + "buy/TET", select("wap", new String[] {"TET", "BEJ"}, 0));
		// "static": every known product is listed, and the catalogue URI is opened
		assertEquals(URI + "catalogue/TET", select("static", new String[] {"TET", "LOG", "BEJ"}, 0));
		// "wapstatic": the buy URI
		assertEquals(URI + "buy/TET", select("wapstatic", new String[] {"TET", "LOG", "BEJ"}, 0));
	}
}
