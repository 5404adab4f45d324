// Stand-in for MMAPI's Manager (javax.microedition.media) for MicroEmulator, whose Manager gives no AMR player.
// It replaces MicroEmulator's only when it stands before the MicroEmulator jar on the class path.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Gives a silent Player for any content type, "audio/amr" included. */
public final class Manager {
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) throw new IllegalArgumentException();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = stream.read(buf)) > 0;) out.write(buf, 0, n);
		// Unsupported types never throw MediaException here, unlike MMAPI.
		return new SilentPlayer(type, out.toByteArray());
	}
}
