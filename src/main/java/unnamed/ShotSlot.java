package unnamed;

/**
 * Holds two skin slots, each a slot name plus a sprite, that are applied to the shared fighter
 * models in GameView.
 */
final class ShotSlot {

    /**
     * Every id defaults to -1 so it can be told apart from a set value; state -1 makes isRecording
     * false until a real state is assigned.
     */
    public ShotSlot() {
        state = -1;
        slotNamePrimary = -1;
        slotNameSecondary = -1;
        attackerId = -1;
        targetId = -1;
        scale = -1;
    }

    // unusedValue and unusedExtra are accepted but not stored
    public ShotSlot(int state, int slotNamePrimary, SpriteInfo primarySprite, int slotNameSecondary,
                    SpriteInfo secondarySprite, int attackerId, int targetId, int unusedValue,
                    boolean loaded, int unusedExtra, int scale) {
        this.state = state;
        this.slotNamePrimary = slotNamePrimary;
        this.primarySprite = primarySprite;
        this.slotNameSecondary = slotNameSecondary;
        this.secondarySprite = secondarySprite;
        this.attackerId = attackerId;
        this.targetId = targetId;
        this.loaded = loaded;
        this.scale = scale;
    }

    /**
     * The model comes from GameView and is shared, so each call replaces its listener and skin
     * with this slot's own.
     */
    public final Fighter fire(UpdateLoop listener)
    {
        GameView.getModelA().setListener(listener);
        GameView.getModelA().applySkin(slotNamePrimary, primarySprite);
        return GameView.getModelA();
    }

    public final Fighter fireSecondary(UpdateLoop listener)
    {
        GameView.getModelB().setListener(listener);
        GameView.getModelB().applySkin(slotNameSecondary, secondarySprite);
        return GameView.getModelB();
    }

    public final SpriteInfo getSprite() {
        return primarySprite;
    }

    public final SpriteInfo getSecondarySprite() {
        return secondarySprite;
    }

    public final int getMode() {
        return state;
    }

    public final int getMaxScore() {
        return attackerId;
    }
    
    public final int getBonus() {
        return targetId;
    }
    
    public final int getRoundCount() {
        return scale;
    }    

    /**
     * Active needs both the loaded flag and an in-use state; loaded is set by the constructor or
     * by enable.
     */
    public final boolean isVersus() {
        if (loaded && isRecording()) {return true;}
        return false;
    }

    public final boolean isRecording() {
        // Only the states 1, 2 and 4 count as in use; 0, set by setMode, and -1 do not.
        if ((state != 1) && (state != 2) && (state != 4)) {return false;}
        return true;
    }

    /**
     * The argument is ignored; the state always becomes 0.
     */
    public final void setMode(int value) {
        state = 0;
    }

    public final void setSprite(SpriteInfo sprite) {
        primarySprite = sprite;
    }

    public final void setSecondarySprite(SpriteInfo sprite) {
        secondarySprite = sprite;
    }

    /**
     * The flag is ignored; loaded always becomes true and nothing here sets it back to false.
     */
    public final void enable(boolean flag) {
        loaded = true;
    }

    private int state;
    private SpriteInfo primarySprite;
    private SpriteInfo secondarySprite;
    private int slotNamePrimary;
    private int slotNameSecondary;
    private int attackerId;
    private int targetId;
    private int scale;
    private boolean loaded;

}
