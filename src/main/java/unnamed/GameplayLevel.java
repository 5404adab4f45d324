/*
 * Runs the career screens: name entry for a new boxer, and a progress page that picks and starts
 * the next fight. init builds the opponent roster from the fighter table, then enters state 7 if a
 * career boxer is saved, else state 0. onKey either edits Settings.careerName or, on confirm in
 * state 7, hands a MatchSetup to GameView and starts a fade; tick switches to level 1 once that
 * fade ends. setState(7) derives mode, rank, title and opponent from Settings, and render and
 * onKey read those fields, so they hold the next fight only after that call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The career. State 0 names a new career boxer; state 7 shows the progress kept in Settings and
 * the next opponent, and confirming starts that fight.
 *
 * The leagues are the MatchSetup modes: 1 until the belt of mode 1 is won (flagA), then 2 until its
 * belt (flagB), then 4. In modes 1 and 2 the boxer climbs the ranks 3..1 of Settings.score, and at
 * rank 1 fights the champion (rank 0) for the belt. In mode 4 he beats the contenders of
 * Settings.achieved, then fights for its belt. MenuLevel records the outcome.
 */
final class GameplayLevel extends UpdateLoop {

    private static final String LETTERS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    // opponents: the fighter-table entries that have a card, in table order
    private SpriteInfo[] roster;
    /**
     * dataBank index of each roster entry; the two arrays are parallel over 0..count-1.
     */
    private int[] cardIds;
    private int count;

    /**
     * The careerName position being edited in state 0.
     */
    private int cursor;
    // the next fight
    private int opponent;
    private int mode;
    private int rank;
    /**
     * True when the next fight is for a belt; it switches the last MatchSetup argument from 4 to
     * 6.
     */
    private boolean title;

    protected final void init() {
        loadProgress = 0;
        cardIds = new int[GameView.messages.getMaxIndex() + 1];
        roster = new SpriteInfo[cardIds.length];
        for (int i = 0; i < cardIds.length; i++) {
            SpriteInfo info = GameView.messages.getEntry(i);
            // cardIds[count] is written before the test, so a fighter with no card leaves -1 there
            // until the next match overwrites it, while count only advances on a match.
            if ((cardIds[count] = GameView.dataBank.indexOf(info.getName())) >= 0) {
                roster[count++] = info;
            }
        }
        loadProgress = 50;
        Settings settings = GameView.getInstance().settings;
        // Saved at once so the title screen leads back to the career even before a fight.
        settings.continueGame = true;
        settings.save();
        setState(settings.careerGuy ? 7 : 0);
        loadProgress = 100;
    }

    public final void onHide() {
    }

    public final void onStop() {
        roster = null;
        cardIds = null;
    }

    public final void tick(long deltaTime) {
        // The fade is the one started by a confirm in state 7.
        if (GameView.getInstance().isFadeDone()) {
            GameView.getInstance().finishFade();
            GameView.getInstance().setLevel(1, -1);
        }
    }

    public final void onKey(int keys, int action) {
        GameView view = GameView.getInstance();
        Settings settings = view.settings;
        if (view.isFading()) {
            return;
        }
        // The help action clears its key bits first so the key does not act again after help
        // closes.
        if (action == 64) {
            GameView.clearKeyMask(0x60000);
            GameView.resetPendingAction();
            view.showHelp();
            return;
        }
        boolean confirm = (keys & 0x1020) != 0 || action == 4;
        if (super.state == 0) {
            // UP/DOWN change the letter under the cursor, LEFT/RIGHT move the cursor.
            int letter = LETTERS.indexOf(settings.careerName[cursor]);
            if ((keys & 0x2004) != 0) {
                settings.careerName[cursor] = LETTERS.charAt((letter + 1) % LETTERS.length());
            } else if ((keys & 0x4100) != 0) {
                // Adding the length before subtracting keeps the modulo non-negative: ' ' (0)
                // wraps to 26, 'Z'.
                settings.careerName[cursor] = LETTERS.charAt((letter + LETTERS.length() - 1) % LETTERS.length());
            } else if ((keys & 0x8010) != 0 && cursor > 0) {
                cursor--;
            } else if ((keys & 0x10040) != 0 && cursor < settings.careerName.length - 1) {
                cursor++;
            } else if (confirm && new String(settings.careerName).trim().length() > 0) {
                settings.careerGuy = true;
                settings.save();
                setState(7);
            }
        } else if (confirm) {
            view.modelPair = new MatchSetup(mode, GameView.dataBank.indexOf("Career Guy"), settings.getCareerEntry(),
                    cardIds[opponent], roster[opponent], rank, 5 * mode, 0, title, 0, title ? 6 : 4);
            view.startFade(0, 8, 66);
        }
        // Clearing the handled keys stops one press from acting on several frames.
        GameView.clearKeyMask(0x1f174);
        GameView.resetPendingAction();
    }

    /**
     * 0 = name entry, 7 = progress; entering 7 picks the next opponent.
     */
    public final void setState(int state) {
        Settings settings = GameView.getInstance().settings;
        if (state == 7) {
            mode = settings.flagB ? 4 : settings.flagA ? 2 : 1;
            if (mode == 4) {
                settings.slot = 0;
                // slot ends on the first unbeaten contender, or at achieved.length when all are
                // beaten, which makes this the belt fight.
                while (settings.slot < settings.achieved.length && settings.achieved[settings.slot]) {
                    settings.slot++;
                }
                title = settings.slot == settings.achieved.length;
                rank = 0;
                // Mode-4 opponents start at roster 8; the modulo keeps the index inside a shorter
                // roster.
                opponent = (8 + settings.slot) % count;
            } else {
                // An unranked 999 clamps to rank 3; score 1 gives rank 0, the champion.
                rank = Math.min(settings.score, 4) - 1;
                title = rank == 0;
                // Mode 1 uses roster 0..3 and mode 2 uses 4..7; for example mode 2 at rank 3 gives
                // (1 * 4 + 3) = 7.
                opponent = ((mode - 1) * 4 + rank) % count;
            }
        }
        GameView.getInstance().setSoftActions(4, 64);
        super.state = state;
        GameView.resetKeyMask();
        GameView.resetPendingAction();
    }

    public final void render(Graphics g) {
        GameView view = GameView.getInstance();
        Settings settings = view.settings;
        int right = view.getWidth() - 10;
        GameView.sprites.drawSprite(g, 0, 0, 0, 0);
        view.drawText(g, 2, view.fontBody, 14, 7, 20);
        if (super.state == 0) {
            view.drawText(g, 101, view.fontLarge, view.getWidth() >> 1, 60, 17);
            for (int i = 0; i < settings.careerName.length; i++) {
                if (i == cursor) {
                    g.setColor(16716800);
                    // The cursor box spans x 20 + i * 17 for 16 pixels, and the char below is
                    // centred on 28 + i * 17 by anchor 17 (HCENTER | TOP).
                    g.fillRect(20 + i * 17, 78, 16, view.fontLarge.getHeight() + 4);
                }
                view.fontLarge.drawChars(g, settings.careerName, i, 1, 28 + i * 17, 80, 17);
            }
        } else {
            view.fontLarge.drawChars(g, settings.careerName, 0, settings.careerName.length, 10, 30, 20);
            view.drawText(g, mode == 4 ? 108 : 105 + mode, view.fontLarge, right, 30, 24);
            if (mode != 4) {
                // 999 means not ranked yet and is shown as "-".
                row(g, 102, settings.score == 999 ? "-" : Integer.toString(settings.score), 42);
            } else if (settings.flagC) {
                view.drawText(g, 113, view.fontLarge, 10, 42, 20);
            }
            row(g, 43, Integer.toString(settings.winsA), 52);
            row(g, 44, Integer.toString(settings.winsB), 62);
            row(g, 103, Integer.toString(settings.total), 72);
            for (int i = 0; i < 5; i++) {
                row(g, 19 + i, Integer.toString(settings.careerStats[i]), 86 + i * 10);
            }
            int hits = 0;
            int thrown = 0;
            // Adds columns 0 and 1 of all six tally rows; column 2 is not shown.
            for (int i = 0; i < 6; i++) {
                hits += settings.tallies[i][0];
                thrown += settings.tallies[i][1];
            }
            row(g, 35, Integer.toString(hits), 140);
            row(g, 36, Integer.toString(thrown), 150);
            view.drawText(g, 104, view.fontLarge, 10, 164, 20);
            if (title) {
                view.drawText(g, 105, view.fontLarge, right, 164, 24);
            }
            view.fontLarge.drawString(g, roster[opponent].getText() + " " + roster[opponent].getName(), 10, 174, 20);
        }
        view.paintHud(g);
    }

    /**
     * Label left-aligned at x 10 and value right-aligned at width - 10 (anchor 24 = RIGHT | TOP),
     * both on row y.
     */
    private static void row(Graphics g, int label, String value, int y) {
        GameView view = GameView.getInstance();
        view.drawText(g, label, view.fontLarge, 10, y, 20);
        view.fontLarge.drawString(g, value, view.getWidth() - 10, y, 24);
    }
}
