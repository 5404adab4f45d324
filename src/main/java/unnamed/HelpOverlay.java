/*
 * Runs a paged in-game menu overlay with a root list, a settings list, a topic list, scrollable
 * text pages and a language list. Each page is a row of pageTable that gives its parent, title,
 * soft actions and body text. enter() saves the GameView soft actions, line count, language and
 * text lines, and leave() puts them back. Between those calls, handleKey moves the cursor, opens
 * pages through enterPage, walks up with goBack, or opens a confirmation popup. Confirming a level
 * choice starts a fade and records targetPage; update() sees the fade end, leaves and calls
 * setLevel, and also advances the scrollPos that paintPopup uses to offset text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class HelpOverlay {

    /**
     * True between enter() and leave(); enter() returns early while it is set, so a second call
     * cannot overwrite the saved state.
     */
    private boolean active = false;
    /**
     * Row of pageTable for the current page; paint and handleKey switch on it to choose how the
     * page is drawn and how input acts.
     */
    private int menuType;
    /**
     * Selected row in whichever list the current page shows; enterPage resets it to 0 and
     * moveCursor wraps it within the list length.
     */
    private int cursor;
    // per page: parent page, index, title text id, two setSoftActions arguments, body text id (-1 = none)
    private int[][] pageTable;
    /**
     * Ids shown on the root page (menuType 0); handleKey maps each id to an action, and the length
     * depends on mode at the time the list was last built.
     */
    private int[] pageItems;
    /**
     * Ids on the settings page: 14 and 15 are toggles that paint gives an on/off suffix, 158 opens
     * the language page and 8 goes back.
     */
    private int[] settingItems;
    /**
     * Ids on page 3: 145 to 148 open pages 5 to 8, 16 asks for confirmation and 8 goes back.
     */
    private int[] actionItems;
    /**
     * Labels of the language page; the cursor position in this list is passed straight to
     * selectLocale, so the order must match locale indices.
     */
    private int[] extraItems;
    // scroll position and speed in 1/256 pixel units
    private int scrollPos;
    /**
     * Set to -8, 0 or 8 by startScroll; update multiplies it by elapsed milliseconds, so 8 moves 8
     * units per ms, one pixel every 32 ms.
     */
    private int scrollSpeed;
    /**
     * Level chosen through a confirmed popup, -1 when none; a value of 0 or more makes update
     * leave and call setLevel once the fade ends.
     */
    private int targetPage = -1;
    /**
     * Second setLevel argument or -1, read only together with targetPage.
     */
    private int targetArg = -1;
    /**
     * While set, paint draws only the confirmation popup and handleKey only accepts confirm or
     * cancel.
     */
    private boolean popupVisible;
    /**
     * Set to 100 by openPopup and passed to drawOptionsFromIds in the slot where page lists pass
     * their title id.
     */
    private int popupTimer = -1;
    /**
     * Text id of the open popup or of the current text page; paintPopup draws the lines of this
     * id.
     */
    private int popupTextId = -1;
    /**
     * 0, 6 or 7 as set by setPage; decides which confirmation text the root items 1 and 2 open.
     */
    private int subState;
    private String versionText;
    /**
     * 0, 1 or 2 from configure; any nonzero value adds item 6 to the root list, and 1 lets page 2
     * open helpUrl.
     */
    private int mode;
    private String helpUrl;
    /**
     * When true, configure inserts id 158 into the settings list before the back item.
     */
    private boolean extended;
    /**
     * Soft actions and line count captured by enter() so leave() can restore what the game had on
     * screen.
     */
    private int savedLeftSoftAction = -1;
    private int savedRightSoftAction = -1;
    private int savedValue = -1;
    /**
     * Copy of the game's text lines taken by enter(); written back in leave() only if the language
     * did not change meanwhile.
     */
    private char[][] textBuffer;
    /**
     * Language at enter(); compared in leave() because lines saved in one language would be stale
     * after a switch.
     */
    private int savedRevision;

    /**
     * Fills pageTable and the item lists with defaults; extended is still false here, so
     * settingItems starts with three entries until configure rebuilds it.
     */
    public HelpOverlay() {
        subState = -1;
        // Buffer of 248 lines of 85 chars that enter() copies the game's lines into.
        textBuffer = new char[248][85];
        mode = 0;
        helpUrl = null;
        int i = 0;
        // Row 0 is the root with parent -1, so goBack does nothing there; rows 1 to 4 hang off the
        // root, 5 to 8 off page 3, and 9 off page 1. Column 1 is the position of the item that
        // opens the page in its parent's list, e.g. 145 at index 0 of actionItems opens page 5.
        pageTable = new int[10][6];
        pageTable[i][0] = -1;
        pageTable[0][1] = -1;
        pageTable[0][2] = 117;
        pageTable[0][3] = 4;
        pageTable[0][4] = 8;
        pageTable[0][5] = -1;
        i = 1;
        pageTable[i][0] = 0;
        pageTable[1][1] = 3;
        pageTable[1][2] = 3;
        pageTable[1][3] = 4;
        pageTable[1][4] = 8;
        pageTable[1][5] = -1;
        i = 3;
        pageTable[i][0] = 0;
        pageTable[3][1] = 4;
        pageTable[3][2] = 4;
        pageTable[3][3] = 4;
        pageTable[3][4] = 8;
        pageTable[3][5] = -1;
        i = 4;
        pageTable[i][0] = 0;
        pageTable[4][1] = 5;
        pageTable[4][2] = 5;
        // Page 4 shows body text id 0 and offers soft action 1024, one of the presses that sends
        // text pages back.
        pageTable[4][3] = 1024;
        pageTable[4][4] = -1;
        pageTable[4][5] = 0;
        i = 2;
        pageTable[i][0] = 0;
        pageTable[2][1] = 6;
        pageTable[2][2] = 6;
        pageTable[2][3] = 1024;
        pageTable[2][4] = -1;
        pageTable[2][5] = 138;
        i = 5;
        pageTable[i][0] = 3;
        pageTable[5][1] = 0;
        pageTable[5][2] = 145;
        pageTable[5][3] = 1024;
        pageTable[5][4] = -1;
        pageTable[5][5] = 149;
        i = 6;
        pageTable[i][0] = 3;
        pageTable[6][1] = 1;
        pageTable[6][2] = 146;
        pageTable[6][3] = 1024;
        pageTable[6][4] = -1;
        pageTable[6][5] = 150;
        i = 7;
        pageTable[i][0] = 3;
        pageTable[7][1] = 2;
        pageTable[7][2] = 147;
        pageTable[7][3] = 1024;
        pageTable[7][4] = -1;
        pageTable[7][5] = 151;
        i = 8;
        pageTable[i][0] = 3;
        pageTable[8][1] = 3;
        pageTable[8][2] = 148;
        pageTable[8][3] = 1024;
        pageTable[8][4] = -1;
        pageTable[8][5] = 152;
        i = 9;
        pageTable[i][0] = 1;
        pageTable[9][1] = 2;
        pageTable[9][2] = 158;
        pageTable[9][3] = 4;
        pageTable[9][4] = 8;
        pageTable[9][5] = -1;
        // Built while mode is still 0, so the root list has seven items without id 6 until setPage
        // runs after configure.
        resetItems();
        i = 3;
        if (extended) {
            i = 4;
        }
        settingItems = new int[i];
        settingItems[0] = 14;
        settingItems[1] = 15;
        settingItems[2] = 8;
        if (extended) {
            settingItems[2] = 158;
            settingItems[3] = 8;
        }
        actionItems = new int[6];
        actionItems[0] = 145;
        actionItems[1] = 146;
        actionItems[2] = 147;
        actionItems[3] = 148;
        actionItems[4] = 16;
        actionItems[5] = 8;
        extraItems = new int[5];
        extraItems[0] = 153;
        extraItems[1] = 154;
        extraItems[2] = 155;
        extraItems[3] = 156;
        extraItems[4] = 157;
    }

    /**
     * Stores the flag, version label and URL, then picks mode. Example: menuMode 1 with a nonempty
     * URL gives mode 1 and page 2 the soft actions 16 and 32 and body 26; with a null or empty URL
     * it falls through to mode 2 and page 2's defaults. pageItems is not rebuilt here, so setPage
     * has to follow for mode to reach the root list.
     */
    public final void configure(int menuMode, String url, String version, boolean notifications) {
        extended = notifications;
        versionText = version;
        helpUrl = url;
        switch (menuMode) {
            case 1:
                if (helpUrl != null && helpUrl.length() > 0) {
                    mode = 1;
                    pageTable[2][3] = 16;
                    pageTable[2][4] = 32;
                    pageTable[2][5] = 26;
                    break;
                }
                // fall through

            case 2:
                mode = 2;
                pageTable[2][3] = 1024;
                pageTable[2][4] = -1;
                pageTable[2][5] = 138;
                break;

            default:
                mode = 0;
                break;
        }
        // Rebuilt after extended is known: true gives {14, 15, 158, 8}, false gives {14, 15, 8}.
        int i = 3;
        if (extended) {
            i = 4;
        }
        settingItems = new int[i];
        settingItems[0] = 14;
        settingItems[1] = 15;
        settingItems[2] = 8;
        if (extended) {
            settingItems[2] = 158;
            settingItems[3] = 8;
        }
    }

    /**
     * Chooses the root list for a context: 6 drops item 2, while 7 and any other value keep the
     * full list; each records subState for handleKey.
     */
    public final void setPage(int page) {
        switch (page) {
            case 6:
                subState = 6;
                int i = 7;
                if (mode == 0) {
                    i = 6;
                }
                pageItems = new int[i];
                pageItems[0] = 9;
                pageItems[1] = 1;
                pageItems[2] = 3;
                pageItems[3] = 4;
                pageItems[4] = 5;
                pageItems[5] = 7;
                if (mode != 0) {
                    pageItems[5] = 6;
                    pageItems[6] = 7;
                }
                // Positions shift down by one because item 2 is missing, e.g. id 3 now sits at
                // index 2.
                pageTable[1][1] = 2;
                pageTable[3][1] = 3;
                pageTable[4][1] = 4;
                pageTable[2][1] = 5;
                return;

            case 7:
                subState = 7;
                resetItems();
                return;
        }
        subState = 0;
        resetItems();
    }

    /**
     * Builds the full root list: with mode 0 the seven ids are 9, 1, 2, 3, 4, 5, 7; otherwise 6
     * goes before 7, giving eight.
     */
    private void resetItems() {
        int i = 8;
        if (mode == 0) {
            i = 7;
        }
        pageItems = new int[i];
        pageItems[0] = 9;
        pageItems[1] = 1;
        pageItems[2] = 2;
        pageItems[3] = 3;
        pageItems[4] = 4;
        pageItems[5] = 5;
        pageItems[6] = 7;
        if (mode != 0) {
            pageItems[6] = 6;
            pageItems[7] = 7;
        }
        // In this list id 3 sits at index 3, id 4 at 4, id 5 at 5 and id 6 at 6, matching the
        // pages they open.
        pageTable[1][1] = 3;
        pageTable[3][1] = 4;
        pageTable[4][1] = 5;
        pageTable[2][1] = 6;
    }

    public final void enter() {
        if (active) {
            return;
        }
        // The snapshot is taken before enterPage(0), because enterPage replaces the soft actions
        // and selects new text lines.
        popupVisible = false;
        savedLeftSoftAction = GameView.getInstance().getLeftSoftAction();
        savedRightSoftAction = GameView.getInstance().getRightSoftAction();
        savedValue = GameView.getInstance().getLineCount();
        savedRevision = GameView.getInstance().settings.language;
        GameView.getInstance().copyLinesTo(textBuffer);
        enterPage(0);
        active = true;
    }

    private void leave() {
        // Restores the soft actions and, if the language is unchanged, the saved lines, then
        // requests a repaint of the game underneath.
        GameView.sprites.reset();
        GameView.getInstance().setSoftActions(savedLeftSoftAction, savedRightSoftAction);
        if (savedRevision == GameView.getInstance().settings.language) {
            GameView.getInstance().setLines(textBuffer, savedValue);
        }
        savedValue = 0;
        savedLeftSoftAction = savedRightSoftAction = -1;
        active = false;
        GameView.needsRedraw = true;
    }

    public final boolean isActive() {
        return active;
    }

    public final void update(long deltaMs) {
        // A finished fade with a pending target came from a confirmed popup; the overlay closes
        // first so its saved state is restored before setLevel runs.
        if (GameView.getInstance().isFadeDone()) {
            GameView.getInstance().finishFade();
            if (targetPage >= 0) {
                leave();
                if (targetArg >= 0) {
                    GameView.getInstance().setLevel(targetPage, targetArg);
                } else {
                    GameView.getInstance().setLevel(targetPage, -1);
                }
            }
        }
        // Sprite slots tick every frame, even when nothing scrolls.
        GameView.sprites.updateSlots(deltaMs);
        if (scrollSpeed != 0) {
            // Content height is 10 px per line, against the view's clipH: 110 for the 155x160
            // popup (boxH 132 - 20 - 2), the screen height - 50 for the full-screen page 2.
            // Text shorter than the view cannot scroll.
            int i = GameView.getInstance().getLineCount() * 10;
            int view = menuType == 2 ? GameView.getInstance().getHeight() - 50 : 110;
            if (i < view) {
                scrollSpeed = 0;
                return;
            }
            // The product is computed as long so a large deltaMs cannot overflow int; e.g. speed 8
            // over 50 ms adds 400 units, about 1.6 px.
            scrollPos = (int) ((long) scrollPos + (long) scrollSpeed * deltaMs);
            if (scrollPos < 0) {
                scrollPos = 0;
            }
            // Shift binds looser than minus, so the limit is (i - view) << 8. For example, 15 lines
            // in the popup give 150 px of text, a limit of 40 px and 10240 units.
            if (scrollPos > i - view << 8) {
                scrollPos = i - view << 8;
            }
        }
    }

    public final void paint(Graphics g) {
        // While a fade toward a chosen level runs, the overlay draws nothing.
        if (GameView.getInstance().isFading() && targetPage >= 0) {
            return;
        }
        // The confirmation popup replaces the whole page.
        if (popupVisible) {
            GameView.getInstance().drawOptionsFromIds(g, '\0', 120, popupTimer, null, -1, popupTextId);
            return;
        }
        switch (menuType) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Text pages 4 to 8 use a centered 155x160 box titled with the page's title id.
                paintPopup(g, pageTable[menuType][2], 155, 160);
                break;

            case 0:
                if (g != null && pageTable != null && pageItems != null) {
                    GameView.getInstance().drawOptionsFromIds(g, '\003', 120, pageTable[menuType][2], pageItems, cursor, -1);
                }
                break;

            case 2:
                // Page 2 uses a box the size of the screen, which gives the clip height of screen
                // height - 50 that update also uses.
                paintPopup(g, pageTable[menuType][2], GameView.getInstance().getWidth(), GameView.getInstance().getHeight());
                break;

            case 3:
                GameView.getInstance().drawOptionsFromIds(g, '\003', 120, pageTable[menuType][2], actionItems, cursor, -1);
                break;

            case 1:
                // Labels are built at paint time so toggles show their current state; e.g. with
                // sound on, id 14 becomes text 14 + ": " + text 17, while id 8 keeps its plain
                // label because s stays empty.
                String as[] = new String[settingItems.length];
                for (int i = 0; i < settingItems.length; i++) {
                    String s = new String();
                    if (settingItems[i] == 14) {
                        if (GameView.getInstance().settings.soundOn) {
                            s = s + GameView.getInstance().getText(17);
                        } else {
                            s = s + GameView.getInstance().getText(18);
                        }
                    } else if (settingItems[i] == 15) {
                        if (GameView.getInstance().settings.vibrationOn) {
                            s = s + GameView.getInstance().getText(17);
                        } else {
                            s = s + GameView.getInstance().getText(18);
                        }
                    }
                    if (s.length() <= 0) {
                        as[i] = GameView.getInstance().getText(settingItems[i]);
                    } else {
                        as[i] = GameView.getInstance().getText(settingItems[i]) + ": " + s;
                    }
                }

                GameView.getInstance().drawOptionsMenu(g, '\003', 120, 3, as, cursor, -1);
                break;

            case 9:
                if (g != null && pageTable != null && extraItems != null) {
                    GameView.getInstance().drawOptionsFromIds(g, '\003', 120, pageTable[menuType][2], extraItems, cursor, -1);
                }
                break;
        }
        // The HUD is drawn over every page after its content.
        GameView.getInstance().paintHud(g);
        if (versionText != null && menuType == 4) {
            // Anchor 40 is Graphics BOTTOM | RIGHT, matching the point one pixel in from the
            // bottom right corner; the label appears only on page 4.
            GameView.getInstance().fontLarge.drawString(g, "v" + versionText, GameView.getInstance().getWidth() - 1, GameView.getInstance().getHeight() - 1, 40);
        }
    }

    /**
     * Draws a framed box centered on screen, clips to its inner area and draws the body text
     * shifted up by scrollPos. It then restores the clip and adds scroll bars when the text is
     * taller than the view. For 155x160: left = midX - 77, top = midY - 80, boxW 145, boxH 132,
     * boxY = top + 20.
     */
    private void paintPopup(Graphics g, int headerId, int width, int height) {
        // The caller's clip is saved so it can be restored after the text is clipped.
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        int midX = GameView.getInstance().getWidth() >> 1;
        int midY = GameView.getInstance().getHeight() >> 1;
        int left = midX - (width >> 1);
        int top = midY - (height >> 1);
        int boxW = width - 10;
        int boxH = height - 28;
        int boxY = top + 20;
        GameView.getInstance().drawButton(g, '\003', left, top, width, height, headerId);
        int boxX = midX - (boxW >> 1);
        int vertPad = 1;
        // Reserves 10 px at the top and bottom of the box for the scroll bars plus 1 px of padding
        // each side; 132 - 20 - 2 = 110 for the popup.
        int clipH = boxH - 20 - (vertPad << 1);
        int clipY = boxY + 10 + vertPad;
        int clipX = boxX + vertPad;
        int clipW = boxW - (vertPad << 1);
        g.setClip(clipX, clipY, clipW, clipH);
        int textX = midX;
        // scrollPos is in 1/256 px, so >> 8 gives whole pixels; 10240 units move the text up 40
        // px.
        int textY = clipY + 1 - (scrollPos >> 8);
        int lineH = 10;
        GameView.getInstance().drawLinesAt(g, popupTextId, GameView.getInstance().fontLarge, boxW - 12, lineH, textX, textY, 17);
        // The clip is restored before the frame and bars because they lie outside the text area.
        g.setClip(ox, oy, ow, oh);
        g.setColor(0x9F0002);
        g.drawRect(boxX, boxY, boxW, boxH);
        int lineCount = GameView.getInstance().getLineCount();
        int contentH = lineCount * lineH;
        // Bars appear only when lines overflow the clip, the same test update uses to allow
        // scrolling.
        if (contentH > clipH) {
            int scrollH = 10;
            // While scrolling up with room left, outline and fill colors swap to mark the top bar
            // active and sprite 31 replaces 32; at scrollPos 0 no top arrow is drawn.
            if (scrollSpeed < 0 && scrollPos > 0) {
                g.setColor(0xFF1400);
            }
            g.drawRect(boxX, boxY, boxW, scrollH);
            if (scrollSpeed < 0 && scrollPos > 0) {
                g.setColor(0x9F0002);
            } else {
                g.setColor(0xFF1400);
            }
            g.fillRect(boxX + vertPad, boxY + vertPad, boxW - (vertPad << 1), scrollH - (vertPad << 1));
            if (scrollSpeed < 0 && scrollPos > 0) {
                GameView.sprites.drawSprite(g, 31, 0, midX, boxY + (scrollH >> 1));
            } else if (scrollPos > 0) {
                GameView.sprites.drawSprite(g, 32, 0, midX, boxY + (scrollH >> 1));
            }
            // The bottom bar mirrors the top one against the limit (contentH - clipH) << 8: sprite
            // 28 marks active downward scrolling, and 29 only shows that more text remains below.
            if (scrollSpeed > 0 && scrollPos < contentH - clipH << 8) {
                g.setColor(0xFF1400);
            } else {
                g.setColor(0x9F0002);
            }
            g.drawRect(boxX, boxY + boxH - scrollH, boxW, scrollH);
            if (scrollSpeed > 0 && scrollPos < contentH - clipH << 8) {
                g.setColor(0x9F0002);
            } else {
                g.setColor(0xFF1400);
            }
            g.fillRect(boxX + vertPad, (boxY + boxH - scrollH) + vertPad, boxW - (vertPad << 1), scrollH - (vertPad << 1));
            if (scrollSpeed > 0 && scrollPos < contentH - clipH << 8) {
                GameView.sprites.drawSprite(g, 28, 0, midX, (boxY + boxH) - (scrollH >> 1));
            } else if (scrollPos < contentH - clipH << 8) {
                GameView.sprites.drawSprite(g, 29, 0, midX, (boxY + boxH) - (scrollH >> 1));
            }
        }
    }

    /**
     * keys is a bit mask of held keys; pressed is compared with the soft action values the pages
     * set, such as 4, 8, 16, 32 and 1024.
     */
    public final void handleKey(int keys, int pressed) {
        // Input is ignored during fades so a pending level change runs to its end.
        if (GameView.getInstance().isFading()) {
            return;
        }
        if (popupVisible) {
            // 16 confirms: root items 1 and 2 fade toward level 0 with argument 7 or toward level
            // 6, item 7 halts, and page 3 item 16 fades toward level 7.
            if (pressed == 16) {
                if (menuType == 0) {
                    switch (pageItems[cursor]) {
                        case 1:
                            popupVisible = false;
                            targetPage = 0;
                            targetArg = 7;
                            GameView.getInstance().startFade(0, 8, 66);
                            break;

                        case 2:
                            popupVisible = false;
                            targetArg = -1;
                            targetPage = 6;
                            GameView.getInstance().startFade(0, 8, 66);
                            break;

                        case 7:
                            popupVisible = false;
                            GameView.getInstance().halt();
                            break;
                    }
                } else if (menuType == 3) {
                    if (actionItems[cursor] == 16) {
                        popupVisible = false;
                        targetArg = -1;
                        targetPage = 7;
                        GameView.getInstance().startFade(0, 8, 66);
                    }
                }
            } else if (pressed == 32 || pressed == 8) {
                popupVisible = false;
                GameView.getInstance().setSoftActions(pageTable[menuType][3], pageTable[menuType][4]);
            }
            // The popup consumes the input, and returning here skips the redraw flag set at the
            // end.
            GameView.resetPendingAction();
            GameView.resetKeyMask();
            return;
        }
        switch (menuType) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Bits 0x1000 or 0x20, or soft action 1024 or 8, return to the parent page; any
                // other input sets the scroll direction, and input with neither direction bit
                // stops it.
                if ((keys & 0x1000) > 0 || (keys & 0x20) > 0 || pressed == 1024 || pressed == 8) {
                    goBack();
                } else {
                    startScroll(keys);
                }
                break;

            case 0:
                if (pressed == 8) {
                    leave();
                } else if (pressed == 4 || (keys & 0x1020) > 0) {
                    switch (pageItems[cursor]) {
                        case 1:
                            // subState picks the confirmation text; e.g. in state 6 item 1 shows
                            // text 109.
                            switch (subState) {
                                case 0:
                                    openPopup(100, 27);
                                    break;

                                case 6:
                                    openPopup(100, 109);
                                    break;

                                case 7:
                                    openPopup(100, 111);
                                    break;
                            }
                            break;

                        case 2:
                            openPopup(100, 27);
                            // Text 27 is opened at once and state 7 then replaces it with 111;
                            // state 6 never lists this item.
                            switch (subState) {
                                case 0:
                                    openPopup(100, 27);
                                    break;

                                case 7:
                                    openPopup(100, 111);
                                    break;
                            }
                            break;

                        case 3:
                            enterPage(1);
                            break;

                        case 4:
                            enterPage(3);
                            break;

                        case 5:
                            enterPage(4);
                            break;

                        case 6:
                            // wapRedirect is set only when a WAP URI exists and differs from the
                            // fixed default address.
                            if (GameView.hasWapUri && !GameView.wapUri.equals("http://catalog.example/prodmgr2/moregames.jsp")) {
                                GameView.wapRedirect = true;
                            } else {
                                GameView.wapRedirect = false;
                            }
                            enterPage(2);
                            break;

                        case 7:
                            openPopup(100, 25);
                            break;

                        case 9:
                            leave();
                            break;
                    }
                } else {
                    moveCursor(keys, pageItems.length);
                }
                GameView.resetPendingAction();
                GameView.resetKeyMask();
                break;

            case 1:
                if (pressed == 8) {
                    // Settings are saved whenever this page is left, by soft action 8 or by the
                    // back item.
                    GameView.getInstance().settings.save();
                    goBack();
                    break;
                }
                if (pressed == 4 || (keys & 0x1020) > 0) {
                    if ((keys & 0x1000) > 0 || (keys & 0x20) > 0 || pressed == 4) {
                        if (settingItems[cursor] == 14) {
                            GameView.getInstance().settings.soundOn = !GameView.getInstance().settings.soundOn;
                            GameView.sounds.setEnabled(GameView.getInstance().settings.soundOn);
                            if (GameView.getInstance().settings.soundOn) {
                                GameView.sounds.play(1083);
                            }
                        } else if (settingItems[cursor] == 15) {
                            GameView.getInstance().settings.vibrationOn = !GameView.getInstance().settings.vibrationOn;
                            if (GameView.getInstance().settings.vibrationOn) {
                                GameView.getInstance().vibrate();
                            }
                        } else if (settingItems[cursor] == 158) {
                            GameView.getInstance().settings.save();
                            enterPage(9);
                            // Set after enterPage, which resets cursor to 0, so the language list
                            // opens on the current language.
                            cursor = GameView.getInstance().settings.language;
                        } else if (settingItems[cursor] == 8) {
                            GameView.getInstance().settings.save();
                            goBack();
                        }
                        // Clears 0x1020, the same select bits that triggered the action, so the
                        // same key state does not toggle again.
                        GameView.clearKeyMask(4128);
                        GameView.resetPendingAction();
                        break;
                    }
                } else {
                    moveCursor(keys, settingItems.length);
                }
                break;

            case 2:
                // Leaving page 2 also clears the wapRedirect flag set when the root list opened
                // it.
                if (pressed == 1024 || pressed == 8 || pressed == 32) {
                    goBack();
                    GameView.wapRedirect = false;
                } else if (mode == 1 && pressed == 16) {
                    GameView.getInstance().openUrl(helpUrl);
                } else {
                    startScroll(keys);
                }
                break;

            case 3:
                if (pressed == 8) {
                    goBack();
                    break;
                }
                if (pressed == 4 || (keys & 0x1020) > 0) {
                    switch (actionItems[cursor]) {
                        case 8:
                            goBack();
                            break;

                        case 145:
                            enterPage(5);
                            break;

                        case 146:
                            enterPage(6);
                            break;

                        case 147:
                            enterPage(7);
                            break;

                        case 148:
                            enterPage(8);
                            break;

                        case 16:
                            openPopup(100, 110);
                            break;
                    }
                    break;
                }
                moveCursor(keys, actionItems.length);
                break;

            case 9:
                if (pressed == 8) {
                    goBack();
                } else if (pressed == 4 || (keys & 0x1020) > 0) {
                    // cursor doubles as the locale index; goBack then returns to page 1, the
                    // parent of the language page.
                    GameView.getInstance().selectLocale(cursor);
                    goBack();
                } else {
                    moveCursor(keys, extraItems.length);
                }
                GameView.resetPendingAction();
                GameView.resetKeyMask();
                break;
        }
        GameView.needsRedraw = true;
    }

    /**
     * 0x2004 steps back and 0x4100 forward, both wrapping; with 7 items, back from 0 gives (0 + 6)
     * % 7 = 6 and forward from 6 gives 7 % 7 = 0. The handled bits are cleared from the key mask
     * afterwards.
     */
    private void moveCursor(int keys, int count) {
        if ((keys & 0x2004) > 0) {
            cursor = (cursor + count - 1) % count;
            GameView.clearKeyMask(8196);
        } else if ((keys & 0x4100) > 0) {
            cursor = ++cursor % count;
            GameView.clearKeyMask(16640);
        }
    }

    /**
     * The speed persists until the next call, and input without either direction bit sets it to 0.
     */
    private void startScroll(int keys) {
        if ((keys & 0x2004) > 0) {
            scrollSpeed = -8;
        } else if ((keys & 0x4100) > 0) {
            scrollSpeed = 8;
        } else {
            scrollSpeed = 0;
        }
    }

    /**
     * Switches the soft actions to 16 and 32, the confirm and cancel values handleKey checks while
     * popupVisible, and selects the lines of textId.
     */
    private void openPopup(int lines, int textId) {
        popupVisible = true;
        popupTimer = 100;
        popupTextId = textId;
        GameView.getInstance().setSoftActions(16, 32);
        GameView.getInstance().selectLine(textId, GameView.getInstance().fontLarge, 116);
    }

    /**
     * Resets sprites, scroll, pending target and cursor, then applies soft actions from columns 3
     * and 4. When column 5 is not -1, it selects that body text and stores it in popupTextId for
     * paintPopup. Clearing targetPage keeps a later fade from closing the overlay.
     */
    private void enterPage(int page) {
        GameView.sprites.reset();
        scrollPos = 0;
        scrollSpeed = 0;
        targetArg = targetPage = -1;
        cursor = 0;
        menuType = page;
        GameView.getInstance().setSoftActions(pageTable[menuType][3], pageTable[menuType][4]);
        if (pageTable[menuType][5] >= 0) {
            popupTextId = pageTable[menuType][5];
            GameView.getInstance().selectLine(pageTable[menuType][5], GameView.getInstance().fontLarge, 143);
        }
        GameView.resetKeyMask();
        GameView.resetPendingAction();
    }

    /**
     * Opens the parent page from column 0; the root's parent is -1, so nothing happens there and
     * the root closes through leave() instead.
     */
    private void goBack() {
        int i;
        if ((i = pageTable[menuType][0]) >= 0) {
            enterPage(i);
        }
    }
}
