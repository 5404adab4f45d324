package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The store's texts for one language. load(lang) reads /store_<lang>.txt: UTF-8 lines of
 * key=value, where the keys are "title", "back" and the product codes of MG_PRODUCTS. A missing
 * file or key leaves the key itself as the text.
 */
public final class StoreText {
    private final Vector keys = new Vector();
    private final Vector values = new Vector();

    public final void load(String lang) {
        // Cleared first, so a failed load leaves no texts rather than the previous language's.
        keys.removeAllElements();
        values.removeAllElements();
        try {
            InputStream in = getClass().getResourceAsStream("/store_" + lang + ".txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                // End of stream also ends a line, so a last line without a newline is kept; a '\r'
                // before '\n' is removed by trim.
                if (c == '\n' || c == -1) {
                    String s = line.toString().trim();
                    int eq = s.indexOf('=');
                    // Only the first '=' splits, so a value may contain '='; a line without one,
                    // or with an empty key, is skipped.
                    if (eq > 0) {
                        keys.addElement(s.substring(0, eq).trim());
                        values.addElement(s.substring(eq + 1).trim());
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
            // No texts: get answers with the keys.
        }
    }

    public final String get(String key) {
        // With a duplicate key the earliest line wins.
        int i = keys.indexOf(key);
        return i < 0 ? key : (String) values.elementAt(i);
    }
}
