/*
 * Full-screen launcher canvas that paints two game entries with icons and a highlight box, and
 * reacts to raw key codes. Two codes move the selection, two others construct and show the chosen
 * game's controller with the shared midlet, and one ends the midlet. Every key press ends in a
 * repaint, so the highlight always follows the selection.
 */
package bundle;

import game.MonkeyApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.MidletController;

/**
 * Two-entry launcher menu; selected is firstItem for the first game or secondItem for the second.
 */
public final class MenuCanvas extends Canvas {

	public MenuCanvas(final BundleMidlet midlet) {

		this.midlet = midlet;

		try {
			fightIcon = Image.createImage("/boxing_icon.png");
			nfsIcon = Image.createImage("/nfsps_icon.png");
		} catch (Exception e) {
		}

	}

	public final void keyPressed(final int key) {

		// With only two entries, key codes -1 and -2 each move the selection to the other item, so
		// either direction wraps around.
		if (key == -1) {
			if (selected == firstItem) {
				selected = secondItem;
			} else {
				selected = firstItem;
			}
		} else if (key == -2) {
			if (selected == secondItem) {
				selected = firstItem;
			} else {
				selected = secondItem;
			}
		} else {

			if (key == -6 || key == -5) { // selected
				if (selected == firstItem) {

					// Each launch builds a new controller and replaces any earlier one in the
					// field; a failure is only printed.
					try {
						boxingGame = new MidletController(midlet);
						boxingGame.show();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (selected == secondItem) {

					try {

						proStreetGame = new MonkeyApp(midlet);
						proStreetGame.showCurrentScreen();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			} else if (key == -7) { // exit

				midlet.notifyDestroyed();

			}
		}

		repaint();

	}

	public final void paint(final Graphics g) {

		setFullScreenMode(true);

		g.setColor(0x00000000);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0x00ffffff);
		g.drawString("  Acme 2 for 1 Action Pack  ", 2, 0,
				Graphics.TOP | Graphics.LEFT);

		g.setColor(0x00ff0000);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		if (selected == firstItem) {
			// With firstItem at 0 the box top is 22 + 0 * 20 = 22, while the second entry uses a
			// fixed 22 + 47 = 69 to match its text offset. Width is 7 * 20 = 140 pixels; height is
			// the default font height plus half the icon height plus 3.
			g.drawRect(14, 22 + selected * 20, menuWidthUnits * 20, Font
					.getDefaultFont().getHeight()
					+ fightIcon.getHeight() / 2 + 3);
		} else {
			g.drawRect(14, 22 + 47, menuWidthUnits * 20, Font
					.getDefaultFont().getHeight()
					+ nfsIcon.getHeight() / 2 + 3);
		}

		g.setColor(0x00ffffff);

		// icons
		g.drawImage(fightIcon, 17, 28, Graphics.TOP | Graphics.LEFT);
		g.drawString("Fight Night Round 3 ", 54, 22 + 4, Graphics.TOP
				| Graphics.LEFT);

		g.drawImage(nfsIcon, 18, 73, Graphics.TOP | Graphics.LEFT);
		g.drawString("NFS - Pro Street", 54, 22 + 4 + 47, Graphics.TOP
				| Graphics.LEFT);

		// Both labels sit at the bottom edge, one font height plus 2 pixels up; EXIT starts 35
		// pixels in from the right.
		g.drawString("SELECT", 2, getHeight() - Font.getDefaultFont().getHeight() - 2,
				Graphics.TOP | Graphics.LEFT);

		g.drawString("EXIT", getWidth() - 35, getHeight() - Font.getDefaultFont().getHeight() - 2,
				Graphics.TOP | Graphics.LEFT);

	}

	private BundleMidlet midlet;
	/**
	 * paint adds selected straight into the box's y offset, so the item values also act as row
	 * numbers.
	 */
	private int selected = 0;
	private int firstItem = 0;
	private int secondItem = 1;
	private Image fightIcon;
	private Image nfsIcon;
	private int menuWidthUnits = 7;
	private MidletController boxingGame;
	private MonkeyApp proStreetGame;

}
