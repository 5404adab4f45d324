/*
 * Carries one sprite record as public numeric fields plus two private strings that are trimmed
 * both when set and when read. copy builds a new instance and assigns every field, including the
 * two strings, so any new field must be added there too.
 */
package unnamed;

public final class SpriteInfo {

    public SpriteInfo()
    {
        // Only these four byte fields start at -1; every other field keeps Java's default of 0 or
        // null until set.
        paletteIndex = -1;
        colorIndex = -1;
        groupIndex = -1;
        layer = -1;
    }

    public final SpriteInfo copy()
    {
        SpriteInfo spriteinfo = new SpriteInfo();
        spriteinfo.text = text;
        spriteinfo.name = name;
        spriteinfo.width = width;
        spriteinfo.height = height;
        spriteinfo.flags = flags;
        spriteinfo.originX = originX;
        spriteinfo.dataOffset = dataOffset;
        spriteinfo.length = length;
        spriteinfo.originY = originY;
        spriteinfo.frameCount = frameCount;
        spriteinfo.frameWidth = frameWidth;
        spriteinfo.frameHeight = frameHeight;
        spriteinfo.actionDelay = actionDelay;
        spriteinfo.pivotY = pivotY;
        spriteinfo.tileIndex = tileIndex;
        spriteinfo.startTime = startTime;
        spriteinfo.endTime = endTime;
        spriteinfo.paletteIndex = paletteIndex;
        spriteinfo.colorIndex = colorIndex;
        spriteinfo.groupIndex = groupIndex;
        spriteinfo.layer = layer;
        return spriteinfo;
    }

    public final String getText()
    {
        // text is null until setText runs, so calling this first throws a NullPointerException;
        // getName does the same for name.
        return text.trim();
    }

    public final int getNameLength()
    {
        // Unlike getName, this tolerates a null name and returns 0.
        int i = 0;
        if(name == null)
            i = 0;
        else
            i = name.length();
        return i;
    }

    public final String getName()
    {
        return name.trim();
    }

    public final void setText(String text)
    {
        this.text = text.trim();
    }

    public final void setName(String name)
    {
        this.name = name.trim();
    }

    public final void setNameFromChars(char[] name)
    {
        // trim also drops trailing '\0' characters, since they fall below a space:
        // {'A','B','\0','\0'} becomes "AB", with length 2.
        this.name = new String(name).trim();
    }

    private String text;
    private String name;
    public short width;
    public short height;
    public int flags;
    public short originX;
    public int dataOffset;
    public int length;
    public short originY;
    public short frameCount;
    public short frameWidth;
    public short frameHeight;
    public short actionDelay;
    public short pivotY;
    public short tileIndex;
    public int startTime;
    public int endTime;
    public byte paletteIndex;
    public byte colorIndex;
    public byte groupIndex;
    public byte layer;
}
