package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The "more games" list: one row per enabled product of StoreConfig.instance. Selecting a row
 * opens the product's URI (implMode 1 "static": the catalogue URI; otherwise the buy URI, else
 * the catalogue URI) through MonkeyApp.openUrl, which then leaves the game. Back returns to it.
 */
public final class Menu extends List implements CommandListener {
    private Command back = null;
    /** Product index of each row. */
    private int[] rows = null;

    public Menu() {
        super("", List.IMPLICIT);
        setCommandListener(this);
    }

    /** Rebuilds title, rows and Back from the texts StoreConfig has just loaded. */
    public final void build() {
        StoreConfig config = StoreConfig.instance;
        deleteAll();
        setTitle(config.resources.get("title"));
        // The old Back is removed before the new one is added, so rebuilding does not stack Back
        // commands.
        if (back != null) {
            removeCommand(back);
        }
        back = new Command(config.resources.get("back"), Command.BACK, 1);
        addCommand(back);
        rows = new int[config.products.length];
        for (int i = 0; i < rows.length; ++i) {
            if (StoreConfig.enabled[i]) {
                // append returns the new row's position, which makes rows map list rows to product
                // indexes. Disabled products get no row, and the tail of rows stays unused.
                rows[append(config.resources.get(config.products[i]), null)] = i;
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        StoreConfig config = StoreConfig.instance;
        // Any command other than SELECT returns to the game.
        if (c != List.SELECT_COMMAND) {
            config.app.resume();
            return;
        }
        // No row is selected when the list is empty.
        if (getSelectedIndex() < 0) {
            return;
        }
        int i = rows[getSelectedIndex()];
        String uri = config.implMode == 1 ? null : config.buyUris[i];
        // An empty buy URI falls back to the catalogue URI, the same as a missing one.
        if (uri == null || uri.length() == 0) {
            uri = config.catUris[i];
        }
        // With neither URI set, selecting the row does nothing.
        if (uri != null && uri.length() > 0) {
            config.app.openUrl(uri);
        }
    }
}
