/*
 * Loads a bitmap or system-font description from a resource stream and uses it to measure, wrap
 * and draw strings. type picks one of three glyph sources: 0 is a fixed grid of cells, 1 is one
 * decoded image per glyph with a vertical offset, and 2 is a system Font whose glyphs are painted
 * into an offscreen buffer when the text is rotated. load fills 16 lookup buckets of (char, glyph
 * index) pairs, and every width and glyph lookup goes through them. charSpacing, charHeight,
 * spaceWidth and layoutDirection are static, so loading or creating any font changes the metrics
 * of every instance.
 */
package worms;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont
{
	/**
	 * Selects the glyph source: 0 grid sheet, 1 per-glyph images, 2 system font; measuring and
	 * drawing branch on it.
	 */
	public int type;
	/**
	 * Extra pixels added after each glyph; the constructor sets it to -1, so neighbouring glyphs
	 * overlap by one pixel.
	 */
	public static int charSpacing = 1;
	public static int charHeight;
	/**
	 * Advance used for a space; load sets it to half the widest cell.
	 */
	public static int spaceWidth;
	
	// Type 1
	private Image[] glyphImages;

	// Type 0
	private short[] glyphX;
	/**
	 * Pixel top-left of each glyph's cell, with the sheet filled row by row; only filled for type
	 * 0.
	 */
	private short[] glyphY;
	
	// Type 0/1
	private byte[] glyphWidths;
	/**
	 * Per-glyph shift across the text direction, read only for type 1 and applied when drawing.
	 */
	private byte[] glyphOffsets;
	/**
	 * Sixteen arrays indexed by the low four bits of a char, each holding flat pairs of [char
	 * code, glyph index]; load sizes each array exactly with a counting pass.
	 */
	private int[][] charBuckets = new int[16][];

	/**
	 * If any of these flags is set, drawString must measure the text and move the origin; LEFT and
	 * TOP need no shift.
	 */
	private static int alignMask = Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM;
	/**
	 * 0 draws left to right; 1 rotates text 270 degrees, so glyphs advance toward smaller y.
	 */
	public static int layoutDirection = 0;

	// Type 2
	private int fillColor;
	private int backColor;
	private Font font;
	/**
	 * Offscreen cell that each system-font glyph is painted into before it is drawn rotated;
	 * rotated type 2 drawing needs it set first.
	 */
	Image buffer;
	
	public BitmapFont(String resource, int textLayoutDirection)
	{
		charSpacing = -1;
		load(resource, textLayoutDirection);
	}
	
	/**
	 * Reads, in order: type byte, cells per row (type 0 only), widest cell, char height, a UTF
	 * string of the covered chars, one width byte per char, one offset byte per char (type 1),
	 * then for type 1 an int length and encoded image bytes per char. Any failure prints the trace
	 * and becomes an IllegalArgumentException.
	 */
	public final void load(String resource, int textLayoutDirection)
	{
		layoutDirection = textLayoutDirection;
		try
		{
			DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream(resource));
			type = dataIn.read();
			
			int maxCellsPerRow = 0;
			if (type == 0)
				maxCellsPerRow = dataIn.readByte();
			int maxCellWidth = dataIn.readByte();
			charHeight = dataIn.readByte();				
			// For example, a widest cell of 12 gives a space 6 wide.
			spaceWidth = maxCellWidth >> 1;
			char[] textChars = dataIn.readUTF().toCharArray();

			final int charCount = textChars.length;
			if (type == 0)
			{
				glyphX = new short[charCount];
				glyphY = new short[charCount];
			}
	
			int[] bucketPos = new int[16];
	
			for (int i = 0; i < charCount; i++)
			{
				char c = textChars[i];
				// First pass counts how many chars fall in each bucket.
				bucketPos[c & 0x0F]++;
			}

			// Two ints per char; three chars whose low nibble is 5 make bucket 5 six ints long.
			for (int j = 16; --j >= 0;)
				charBuckets[j] = new int[bucketPos[j] << 1];

			int[] bucketFill = new int[16];
			for (int i = 0; i < charCount; i++)
			{
				char c = textChars[i];
				if (type == 0)
				{
					// With 10 cells per row, cell width 12 and height 14, glyph 23 sits at x 36, y
					// 28.
					glyphX[i] = (short) ((i % maxCellsPerRow) * maxCellWidth);
					glyphY[i] = (short) ((i / maxCellsPerRow) * charHeight);
				}
				int h = c & 0x0F;
				// Second pass stores the pairs in string order, so a glyph's index matches its
				// position in the width, offset and image arrays.
				charBuckets[h][bucketFill[h]++] = c;
				charBuckets[h][bucketFill[h]++] = i;
			}

			glyphWidths = new byte[charCount];
			// readFully needs exactly one width byte per char, or it throws and load fails.
			dataIn.readFully(glyphWidths);

			if (type == 1)
			{
				glyphOffsets = new byte[charCount];
				dataIn.readFully(glyphOffsets);
			}
			
			if (type == 1)
			{
				glyphImages = new Image[charCount];
				for (int i = 0; i < charCount; i++)
				{
					byte[] rawImage = new byte[dataIn.readInt()];
					dataIn.readFully(rawImage);
					glyphImages[i] = Image.createImage(rawImage, 0, rawImage.length);
				}
			}
	
			dataIn.close();			
		}
		catch (Exception e)
		{
			// A missing resource makes the stream constructor fail, which ends here as well.
			e.printStackTrace();
			throw new IllegalArgumentException();
		}
	}

	public final int getCharHeight()
	{
		return charHeight;
	}
	
	/**
	 * Splits text into lines that stop before reaching maxWidth, breaking at the last space, at a
	 * newline char, or at the two-char sequence backslash then 'n'. With maxWidth 20, spaces 3
	 * wide and letters 4 wide including spacing, "ab cdef" yields "ab" and "cdef": 'e' makes the
	 * width 23, the line ends at the space, and "cde" (12) carries over.
	 */
	public final String[] wrapText(String string, int maxWidth)
	{
		String[] lines = new String[30];
		int count = 0;
		int size = 30;
		char[] textChars = string.toCharArray();

		// Wrap text
		int w, startChar, endChar;
		// width is the running width of the current line; w is the width of the word since the
		// last break point.
		int width = w = startChar = endChar = 0;
		int lastWordWidth = 0;
		boolean finished = false;
		boolean wrapLine = false;
		boolean mustWrap = false;
		boolean splitLine = false;
		char c;
		int charWidth;
		for (int i = 0; !finished;)
		{
			if (i == textChars.length)
			{
				wrapLine = true;
				finished = true;
				endChar = i;
				// Nothing left to emit
				if (startChar > i)
					wrapLine = false;
			}
			else
			{
				c = textChars[i];
				// The previous char was a backslash: 'n' completes the escape and the next line
				// starts after it.
				if (mustWrap)
				{
					if (c == 'n')
						startChar = i + 1;
					else
					{
						wrapLine = true;
						splitLine = true;
						endChar = i + 1;
						startChar = i - 1;
						w = 0;
					}
					mustWrap = false;
				}
				else if (c == '\n')
				{
					// A newline char ends the line before itself, and the next line starts after
					// it.
					wrapLine = true;
					endChar = i;
					w = 0;
				}
				else if (c == '\\')
				{
					// Emits the text before the backslash unless the line is empty and no 'n'
					// follows.
					mustWrap = true;
					if (startChar < i || (i + 1 < textChars.length && textChars[i + 1] == 'n'))
					{
						wrapLine = true;
						endChar = i;
						w = 0;
					}
				}
				else if (c == ' ')
				{
					// A space becomes the break point for a later overflow, and the word width
					// restarts.
					width += spaceWidth;
					endChar = i;
					w = 0;
					lastWordWidth = 0;
				}
				else
				{
					// lastWordWidth keeps this char's width so it can start the next line if the
					// word has to be cut here.
					charWidth = lastWordWidth = getCharWidth(c) + charSpacing;
					w += charWidth;
					width += charWidth;
					// Overflow ends the line at the last break point, and w, the width of the
					// unfinished word, becomes the new line width.
					if (width >= maxWidth)
					{
						wrapLine = true;
					}
				}
			}
			if (wrapLine)
			{
				// Grows the line array 5 slots at a time once the initial 30 are used.
				if (count >= size)
				{
					size += 5;
					String[] temp = new String[size];
					System.arraycopy(lines, 0, temp, 0, lines.length);
					lines = temp;
				}
				boolean lineEmpty;
				// No break point since the line began, for example one word wider than maxWidth:
				// the word is cut before the current char, which starts the next line with its own
				// width.
				if (lineEmpty = endChar <= startChar)
					endChar = i;
				lines[count] = new String(textChars, startChar, endChar - startChar);
				if (lineEmpty || splitLine)
				{
					width = lastWordWidth;
					startChar = endChar;
				}
				else
				{
					// Otherwise the next line skips the break char, a space or newline, and
					// carries the word width.
					width = w;
					startChar = endChar + 1;
				}
				wrapLine = false;
				splitLine = false;
				count++;
			}
			i++;
		}
				
		// Trims the result to exactly the lines emitted, so empty text gives an empty array.
		String[] temp = new String[count];
		System.arraycopy(lines, 0, temp, 0, count);
		lines = temp;
		return lines;
	}

	public final int getStringWidth(String string)
	{
		return type == 2 ? measureFont(font, string) : measureChars(string.toCharArray(), 0, string.length());
	}

	/**
	 * Sums glyph widths and adds charSpacing after every non-space char except the last. For
	 * example, widths 5 and 6 with spacing -1 give 10, and a space adds only spaceWidth.
	 */
	public final int measureChars(char[] chars, int offset, int length)
	{
		if (type == 2)
			return measureFont(font, new String(chars, offset, length));
		else
		{
			int result = 0;
			int i = length;
			char c;
			while (--i >= 0)
			{
				c = chars[offset];
				result += getCharWidth(c);
				// i reaches 0 on the last char, so no trailing spacing is counted.
				if (c != ' ' && i != 0)
					result += charSpacing;
				offset++;
			}
			return result;
		}
	}

	public final int getCharWidth(char c)
	{
		if (type == 2)
			return font.charWidth(c);
		else
		{
			if (c == ' ')
				return spaceWidth;
			// Chars missing from the font measure 0.
			int charIndex = findGlyphIndex(c);
			if (charIndex == -1)
				return 0;
			return glyphWidths[charIndex];
		}
	}

	/**
	 * Scans the bucket for c from its last pair to its first and returns the stored glyph index,
	 * or -1 if c is absent.
	 */
	private final int findGlyphIndex(int c)
	{
		int charIndex = -1;
		int[] bucket = charBuckets[c & 0x0F];
		for (int i = bucket.length - 2; i >= 0; i -= 2)
		{
			if (bucket[i] == c)
			{
				charIndex = bucket[i + 1];
				break;
			}
		}
		return charIndex;
	}

	public final void drawString(Graphics graphics, String string, int x, int y, int align, boolean mask, int fillColor, int backColor)
	{
		// Passing -1 keeps the previously set colour; colours affect only the system-font path.
		if (fillColor != -1)
			this.fillColor = fillColor;
		if (backColor != -1)
			this.backColor = backColor;
		
		char[] textChars = string.toCharArray();
				
		if ((align & alignMask) > 0)
		{
			int width = measureChars(textChars, 0, textChars.length);

			// Horizontal text moves its start left by the width (HCENTER by half, so width 40
			// moves x back 20). Rotated text runs toward smaller y, so its start moves down
			// instead.
			if ((align & Graphics.RIGHT) > 0)
			{
				if (layoutDirection == 1)
					y += width;
				else
					x -= width; 
			}
			else if ((align & Graphics.HCENTER) > 0)
			{
				if (layoutDirection == 1)
					y += (width >> 1);
				else					
					x -= (width >> 1);
			}

			// Vertical alignment uses charHeight, which lies along x when the text is rotated.
			if ((align & Graphics.BOTTOM) > 0)
			{
				if (layoutDirection == 1)
					x -= charHeight;
				else					
					y -= charHeight;
			}
			else if ((align & Graphics.VCENTER) > 0)
			{
				if (layoutDirection == 1)
					x -= (charHeight >> 1);
				else					
					y -= (charHeight >> 1);
			}
		}

		final int charCount = textChars.length;
		switch (type)
		{
			case 2:
				// Unrotated system-font text is drawn straight to the target, one char at a time.
				if (layoutDirection == 0)
				{
					graphics.setFont(font);
					graphics.setColor(this.fillColor);
					for (int c = 0; c < textChars.length; c++)
					{
						char ch = textChars[c];
						if (ch == ' ')
							x += spaceWidth;
						else
						{
							graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
							x += font.charWidth(ch) + charSpacing;
						}
					}
					return;
				}
				// Rotated system font text is drawn through the buffer below
			case 1:
				// Each glyph is either a type 1 image or the buffer repainted with one system-font
				// char, and it is drawn turned 270 degrees when the text is rotated.
				int transform = Sprite.TRANS_NONE;
				int anchor = (layoutDirection == 1 ? Graphics.BOTTOM | Graphics.LEFT : Graphics.TOP | Graphics.LEFT);
				for (int c = 0; c < charCount; c++)
				{
					char ch = textChars[c];
					// A type 1 space only advances. A type 2 space paints an empty background cell
					// of width spaceWidth - charSpacing, so adding charSpacing afterwards still
					// advances by spaceWidth.
					if (type == 1 && ch == ' ')
					{
						if (layoutDirection == 1)
							y -= spaceWidth;
						else
							x += spaceWidth;
						continue;
					}
					Image image = null;
					int w = 0;
					int offset = 0;
					int charIndex = 0;
					if (layoutDirection == 1)
						transform = Sprite.TRANS_ROT270;
					if (type == 1)
					{
						// Chars without a glyph are skipped without advancing.
						if ((charIndex = findGlyphIndex(ch)) == -1)
							continue;
						offset = glyphOffsets[charIndex];
						w = glyphWidths[charIndex];
						image = glyphImages[charIndex];
					}
					else
					{
						w = (ch == ' ' ? spaceWidth - charSpacing : getCharWidth(ch));
						Graphics g = buffer.getGraphics();
						g.setColor(this.backColor);
						g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
						if (ch != ' ')
						{
							g.setColor(this.fillColor);
							g.setFont(font);
							g.drawChar(ch, 0, 0, Graphics.TOP | Graphics.LEFT);
						}
					}
					int tempX, tempY;
					// The glyph offset is applied across the text direction: to y for horizontal
					// text, to x for rotated text.
					if (layoutDirection == 1)
					{
						tempX = x + offset;
						tempY = y;
					}
					else
					{
						tempX = x;
						tempY = y + offset;
					}					
					if (type == 2)
					{
						graphics.drawRegion(buffer, 0, 0, buffer.getWidth(), buffer.getHeight(), transform, tempX, tempY, anchor);
					}
					else
					{
						// Rotated glyphs are placed from y - w, so each one fills the w pixels
						// ending at the current y before y moves on by w + charSpacing.
						if (layoutDirection == 1)
							graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, tempX, tempY - w, Graphics.TOP | Graphics.LEFT);
						else
							graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, tempX, tempY, anchor);							
					}
					if (layoutDirection == 1)
						y -= (w + charSpacing);
					else
						x += (w + charSpacing);
				}
				break;
		}
	}

	/**
	 * Unlike measureChars, this also adds charSpacing after the last non-space char, and it uses
	 * the static spaceWidth and charSpacing rather than the font's space width.
	 */
	public static final int measureFont(Font font, String string)
	{
		int result = 0;
		char[] textChars = string.toCharArray();
		char ch;
		for (int c = 0; c < textChars.length; c++)
		{
			ch = textChars[c];
			if (ch == ' ')
				result += spaceWidth;
			else
				result += (font.charWidth(ch) + charSpacing);
		}
		return result;
	}
}
