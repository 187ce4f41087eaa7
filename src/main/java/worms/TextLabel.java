/*
 * Shows a string as a row of glyph sprites, one per character, each set to a frame computed from
 * the character code. reset empties the label, setText appends glyphs, draw lays them out 28 units
 * apart, and render draws the first count glyphs. All labels share the static glyphAppearance, so
 * constructing one re-points texture unit 0 for every label.
 */
package worms;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

public final class TextLabel
{

    public boolean useAlphabet;
    public int count;
    public int offset;
    public int alignment;
    public GroundSprite glyphs[];
	public static Appearance glyphAppearance = new Appearance();
    public TextLabel(Texture2D texture, boolean useAlphabet, int hMargin, int vMargin, int capacity)
    {
        this.useAlphabet = useAlphabet;
        glyphs = new GroundSprite[capacity];
        
        glyphAppearance.setTexture(0,texture);
        for(int index = capacity; --index >= 0; )
        {
			glyphs[index] = new GroundSprite(texture, 32, 32, 0, 0, 0, 0, hMargin, vMargin, 16*hMargin, false, 0,0, true, glyphAppearance);
            glyphs[index].clearVertices();
        }

    }

    public final void reset()
    {
        count = 0;
        offset = 0;
    }

    public final void render(Graphics3D graphics3D)
    {
        for(int index = count; --index >= 0; )
            glyphs[index].render(graphics3D);

    }

    /**
     * Every character, space included, counts 28 units, so the width is 28 times the length.
     */
    public final int measureWidth(String text)
    {
        int length = 0;
        for(int index = 0; index < text.length(); index++)
        {
            char character = text.charAt(index);
            if(character == ' ')
                length += 28;
            else
                length += 28;
        }

        return length;
    }

    public final void draw(int x, int y, int depth)
    {
        if(alignment == 1)
            x -= offset;
        for(int index = 0; index < count; index++)
        {
            glyphs[index].setPosition(x, y, depth);
            x += 28;
        }

    }

    /**
     * Glyphs are appended after existing ones, so reset must come first to replace the text, and
     * more characters than capacity overflow glyphs. The frame is the code minus 38 or minus 48:
     * '0' gives 0 in digit mode and 10 in alphabet mode.
     */
    public final void setText(String text, int align)
    {
        alignment = align;
        // offset covers only this call's text: "AB" gives 56 >> 1 = 28, which centres it on x in
        // draw.
        if(align == 1)
            offset = measureWidth(text) >> 1;
        for(int index = 0; index < text.length(); index++)
        {

            GroundSprite sprite = glyphs[count++];
            int character = text.charAt(index);
            if(useAlphabet)
                character -= 38;
            else
                character -= 48;
            sprite.setFrame(character, false, true);
        }

    }

}
