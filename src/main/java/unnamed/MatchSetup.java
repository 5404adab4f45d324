package unnamed;

/**
 * Holds two skin slots, each a slot name plus a sprite, that are applied to the shared fighter
 * models in GameView.
 */
final class MatchSetup {

    /**
     * Every id defaults to -1 so it can be told apart from a set value; mode -1 makes isCareer
     * false until a real mode is assigned.
     */
    public MatchSetup() {
        mode = -1;
        skinPrimary = -1;
        // Skin ids stay -1 until set, and both sprites stay null.
        skinSecondary = -1;
        maxScore = -1;
        bonus = -1;
        roundCount = -1;
    }

    // unusedValue and unusedExtra are accepted but not stored
    public MatchSetup(int mode, int skinPrimary, SpriteInfo primarySprite, int skinSecondary,
                    SpriteInfo secondarySprite, int maxScore, int bonus, int unusedValue,
                    boolean titleFight, int unusedExtra, int roundCount) {
        // maxScore and bonus are stored exactly as passed. GameplayLevel passes the career rank as
        // maxScore.
        this.mode = mode;
        this.skinPrimary = skinPrimary;
        this.primarySprite = primarySprite;
        this.skinSecondary = skinSecondary;
        this.secondarySprite = secondarySprite;
        this.maxScore = maxScore;
        this.bonus = bonus;
        this.titleFight = titleFight;
        this.roundCount = roundCount;
    }

    /**
     * The model comes from GameView and is shared, so each call replaces its listener and skin
     * with this slot's own.
     */
    public final Fighter fighterA(UpdateLoop listener)
    {
        GameView.getModelA().setListener(listener);
        GameView.getModelA().applySkin(skinPrimary, primarySprite);
        // Every call returns the same shared object, so a later call from another MatchSetup
        // reskins a fighter already handed out.
        return GameView.getModelA();
    }

    public final Fighter fighterB(UpdateLoop listener)
    {
        GameView.getModelB().setListener(listener);
        GameView.getModelB().applySkin(skinSecondary, secondarySprite);
        // B always takes skinSecondary and secondarySprite, never the primary pair.
        return GameView.getModelB();
    }

    public final SpriteInfo getSprite() {
        return primarySprite;
    }

    public final SpriteInfo getSecondarySprite() {
        return secondarySprite;
    }

    public final int getMode() {
        return mode;
    }

    public final int getMaxScore() {
        return maxScore;
    }
    
    public final int getBonus() {
        return bonus;
    }
    
    public final int getRoundCount() {
        return roundCount;
    }    

    /**
     * Active needs both the titleFight flag and an in-use mode; titleFight is set by the constructor or
     * by enable.
     */
    public final boolean isTitleFight() {
        // Once setMode has run the mode is 0, so this is false whatever titleFight holds.
        if (titleFight && isCareer()) {return true;}
        return false;
    }

    public final boolean isCareer() {
        // Only the states 1, 2 and 4 count as in use; 0, set by setMode, and -1 do not.
        if ((mode != 1) && (mode != 2) && (mode != 4)) {return false;}
        return true;
    }

    /**
     * The argument is ignored; the mode always becomes 0.
     */
    public final void setMode(int value) {
        mode = 0;
    }

    public final void setSprite(SpriteInfo sprite) {
        primarySprite = sprite;
    }

    public final void setSecondarySprite(SpriteInfo sprite) {
        secondarySprite = sprite;
    }

    /**
     * The flag is ignored; titleFight always becomes true and nothing here sets it back to false.
     */
    public final void enable(boolean flag) {
        titleFight = true;
    }

    private int mode;
    private SpriteInfo primarySprite;
    private SpriteInfo secondarySprite;
    private int skinPrimary;
    private int skinSecondary;
    private int maxScore;
    private int bonus;
    private int roundCount;
    private boolean titleFight;

}
