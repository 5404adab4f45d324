/*
 * Reads store settings from application properties at construction and holds them for a store
 * menu. loadConfig maps MG_Impl to implMode, keeps the codes from MG_PRODUCTS that appear in a
 * fixed list, and fills a buy URI, a catalog URI and an enabled flag for each kept product, all at
 * the same index. configured becomes true only when at least one product is kept. The constructor
 * also publishes itself through the static instance field.
 */
package unnamed;

import game.MonkeyApp;

import java.util.Vector;

public final class StoreConfig {
    /**
     * Only these codes are accepted from MG_PRODUCTS; any other code is dropped.
     */
    private static final String[] productCodes = {"TET", "FFA", "BEJ", "BUR", "SMC", "LOG"};
    private Menu menu = null;
    public StoreText resources = null;
    public MonkeyApp app = null;
    public String[] products = null;
    public String[] buyUris = null;
    public String[] catUris = null;
    public static boolean[] enabled = null;
    private boolean configured = false;
    public byte implMode = 0;
    public static StoreConfig instance = null;
    public static int productCount = 0;

    public StoreConfig(MonkeyApp app) {
        // instance is set before loadConfig runs, so it is non-null even when no products are
        // configured.
        instance = this;
        this.app = app;

        this.resources = new StoreText();
        this.menu = new Menu();

        loadConfig();
    }

    public final boolean isConfigured() {
        return this.configured;
    }

    private void loadConfig() {
        String imp = app.getProperty("MG_Impl");
        // A missing property or "off" leaves implMode at 0 and configured false.
        if (imp != null && !imp.equals("off")) {
            if (imp.toLowerCase().equals("static")) {
                implMode = 1;
            } else if (imp.toLowerCase().equals("wap")) {
                implMode = 2;
            } else if (imp.toLowerCase().equals("wapstatic")) {
                implMode = 3;
            } else {
                // Any other value ends loading early and leaves products null.
                return;
            }

            String pList;
            if ((pList = app.getProperty("MG_PRODUCTS")) != null && !pList.equals("")) {
                String str = null;
                Vector vProducts = new Vector();

                int pos;
                // The loop splits the list on commas and trims each piece. For "TET, XYZ,BEJ,", it
                // keeps TET and BEJ and drops XYZ and the empty tail. Order is kept, and a
                // repeated code is kept twice.
                do {
                    if (pList.indexOf(',') != -1) {
                        pos = pList.indexOf(',');
                        str = pList.substring(0, pos);
                        pList = pList.substring(pos + 1);
                    } else {
                        pos = -1;
                        str = pList;
                    }

                    String product = str.trim();
                    for (int cloop = productCodes.length - 1; cloop != -1; --cloop) {
                        if (productCodes[cloop].equals(product)) {
                            vProducts.addElement(product);
                            break;
                        }
                    }
                } while (pos != -1);

                String[] products = new String[vProducts.size()];
                for (int cloop = 0; cloop < products.length; ++cloop) {
                    products[cloop] = (String) vProducts.elementAt(cloop);
                }

                this.products = products;
            } else {
                this.products = null;
            }

            if (this.products != null && this.products.length > 0) {
                // productCount is static, so the last StoreConfig that loads products sets it for
                // all of them.
                productCount = this.products.length;
                this.configured = true;
                this.buyUris = new String[this.products.length];
                this.catUris = new String[this.products.length];
                this.enabled = new boolean[this.products.length];

                for (int cloop = 0; cloop < this.products.length; ++cloop) {
                    this.buyUris[cloop] = app.getProperty("MG_BUYURI_" + this.products[cloop]);
                    this.catUris[cloop] = app.getProperty("MG_CATURI_" + this.products[cloop]);

                    // URIs are trimmed only when both are present, so a lone URI keeps its
                    // surrounding spaces.
                    if (this.buyUris[cloop] != null && this.catUris[cloop] != null) {
                        this.buyUris[cloop] = this.buyUris[cloop].trim();
                        this.catUris[cloop] = this.catUris[cloop].trim();
                    }

                    // In "wap" mode a product needs at least one URI to be enabled
                    if ((this.buyUris[cloop] == null || this.buyUris[cloop].length() == 0)
                            && (this.catUris[cloop] == null || this.catUris[cloop].length() == 0)
                            && imp.equals("wap")) {
                        this.enabled[cloop] = false;
                    } else {
                        this.enabled[cloop] = true;
                    }
                }
            } else {
                this.configured = false;
            }

        }
    }

    public final void showMenu() {
        // Text for the app's current language is loaded on every call, before the menu is built
        // and shown.
        resources.load(app.getLanguage());
        menu.build();
        app.getDisplay().setCurrent(menu);
    }
}
