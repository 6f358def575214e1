import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data read from a text resource: an image cut into modules, frames made of placed modules
 * (with collision boxes, an attach point and an attribute), and animations made of timed frames.
 * A sheet with a character map is also a bitmap font: character c draws module c - firstChar.
 * Palettes are tints of the image; the palette set last applies to later draws.
 */
final class FrameLoader
{
	/**
	 * Reads the sheet resource; its lines are:
	 * image NAME | palette RGB... | module X Y W H | frame M DX DY [M DX DY]... |
	 * frames COUNT M DX DY | box X Y W H | attach X Y | attribute V |
	 * anim F:TICKS[:DX:DY]... | anims COUNT F:TICKS | font FIRSTCHAR SPACING LINEHEIGHT LINESPACING.
	 * box, attach and attribute belong to the frame above them; # starts a comment.
	 */
	FrameLoader( String name ) throws java.io.IOException
	{
		String text = new String(Game.readResource(name), "UTF-8");
		// Room for 16 modules at four ints each; grow enlarges it when a sheet has more.
		int[] moduleData = new int[64];
		int[][] frameList = new int[16][];
		int[][] frameBoxes = new int[16][];
		int[] attach = new int[16];
		int[] attributes = new int[16];
		int[][] animList = new int[16][];
		int[] colours = new int[1];
		// Entry 0 is never used as a tint, because paletteImages[0] is the untinted image.
		colours[0] = 0xFFFFFF;
		int moduleCount = 0, frameCount = 0, animCount = 0;
		int start = 0;
		while ( start < text.length() ){
			int end = text.indexOf('\n', start);
			if ( end < 0 )
				end = text.length();
			String line = text.substring(start, end).trim();
			start = end + 1;
			if ( line.length() == 0 || line.charAt(0) == '#' )
				continue;
			String[] words = split(line);
			String key = words[0];
			if ( key.equals("image") ){
				image = Image.createImage("/" + words[1]);
			} else if ( key.equals("palette") ){
				// A later palette line replaces the earlier one. Its first colour is never
				// applied, since palette 0 draws the image itself.
				colours = new int[words.length - 1];
				for ( int i = 1; i < words.length; i++ )
					colours[i - 1] = Integer.parseInt(words[i], 16);
			} else if ( key.equals("module") ){
				// Once 16 modules are read, 68 ints are needed, so the array grows to 136.
				moduleData = grow(moduleData, moduleCount * 4 + 4);
				for ( int i = 0; i < 4; i++ )
					moduleData[moduleCount * 4 + i] = Integer.parseInt(words[1 + i]);
				moduleCount++;
			} else if ( key.equals("frame") || key.equals("frames") ){
				int count = 1;
				int first = 1;
				if ( key.equals("frames") ){
					count = Integer.parseInt(words[1]);
					first = 2;
				}
				// All copies made by one "frames COUNT" line share this array.
				int[] placed = new int[words.length - first];
				for ( int i = 0; i < placed.length; i++ )
					placed[i] = Integer.parseInt(words[first + i]);
				for ( int n = 0; n < count; n++ ){
					if ( frameCount == frameList.length ){
						frameList = grow(frameList);
						frameBoxes = grow(frameBoxes);
						// attach and attributes always stay at least as long as frameList: at 16
						// frames they grow to 64.
						attach = grow(attach, frameCount * 2);
						attributes = grow(attributes, frameCount * 2);
					}
					frameList[frameCount] = placed;
					frameBoxes[frameCount] = new int[0];
					// A frame starts with no boxes and no attach point. Its attribute reads 0
					// unless an attribute line follows.
					attach[frameCount] = NO_POINT;
					frameCount++;
				}
			} else if ( key.equals("box") ){
				// box, attach and attribute need a frame line above them; with none, index -1
				// throws.
				int[] old = frameBoxes[frameCount - 1];
				int[] boxes = new int[old.length + 4];
				System.arraycopy(old, 0, boxes, 0, old.length);
				for ( int i = 0; i < 4; i++ )
					boxes[old.length + i] = Integer.parseInt(words[1 + i]);
				frameBoxes[frameCount - 1] = boxes;
			} else if ( key.equals("attach") ){
				// Packs x into the high 16 bits and y into the low 16: "attach -3 5" stores
				// 0xFFFD0005, and getAttachPoint reads back -3 and 5.
				attach[frameCount - 1] = Integer.parseInt(words[1]) << 16 | Integer.parseInt(words[2]) & 0xFFFF;
			} else if ( key.equals("attribute") ){
				attributes[frameCount - 1] = Integer.parseInt(words[1]);
			} else if ( key.equals("anim") || key.equals("anims") ){
				int count = 1;
				int first = 1;
				if ( key.equals("anims") ){
					count = Integer.parseInt(words[1]);
					first = 2;
				}
				// Each step takes four ints. A step written F:TICKS leaves dx and dy at 0, and a
				// step must not have more than four numbers.
				int[] steps = new int[(words.length - first) * 4];
				for ( int i = first; i < words.length; i++ ){
					String[] parts = split(words[i].replace(':', ' '));
					for ( int p = 0; p < parts.length; p++ )
						steps[(i - first) * 4 + p] = Integer.parseInt(parts[p]);
				}
				for ( int n = 0; n < count; n++ ){
					if ( animCount == animList.length )
						animList = grow(animList);
					// "anims COUNT" stores the same steps array COUNT times.
					animList[animCount++] = steps;
				}
			} else if ( key.equals("font") ){
				firstChar = Integer.parseInt(words[1]);
				spacing = Integer.parseInt(words[2]);
				lineHeight = Integer.parseInt(words[3]);
				lineSpacing = Integer.parseInt(words[4]);
			}
		}
		modules = new int[moduleCount * 4];
		System.arraycopy(moduleData, 0, modules, 0, modules.length);
		frames = new int[frameCount][];
		boxes = new int[frameCount][];
		attachPoints = new int[frameCount];
		frameAttributes = new int[frameCount];
		System.arraycopy(frameList, 0, frames, 0, frameCount);
		System.arraycopy(frameBoxes, 0, boxes, 0, frameCount);
		System.arraycopy(attach, 0, attachPoints, 0, frameCount);
		System.arraycopy(attributes, 0, frameAttributes, 0, frameCount);
		// The extra entry lets frameCount subtract neighbours: animations of 3 and 2 steps give
		// {0, 3, 5}.
		animationStart = new int[animCount + 1];
		for ( int a = 0; a < animCount; a++ )
			animationStart[a + 1] = animationStart[a] + animList[a].length / 4;
		animationFrames = new int[animationStart[animCount] * 4];
		for ( int a = 0; a < animCount; a++ )
			System.arraycopy(animList[a], 0, animationFrames, animationStart[a] * 4, animList[a].length);
		paletteColours = colours;
		paletteImages = new Image[colours.length];
		// The other palettes stay null until paletteImage first builds them.
		paletteImages[0] = image;
	}

	private static String[] split( String line )
	{
		java.util.Vector words = new java.util.Vector();
		int i = 0;
		while ( i < line.length() ){
			// Any character up to and including ' ' separates words, so tabs and runs of spaces
			// count as one break.
			while ( i < line.length() && line.charAt(i) <= ' ' )
				i++;
			int start = i;
			while ( i < line.length() && line.charAt(i) > ' ' )
				i++;
			if ( i > start )
				words.addElement(line.substring(start, i));
		}
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}

	private static int[] grow( int[] array, int size )
	{
		if ( size <= array.length )
			return array;
		// Doubles the needed size, not the old length.
		int[] bigger = new int[size * 2];
		System.arraycopy(array, 0, bigger, 0, array.length);
		return bigger;
	}

	private static int[][] grow( int[][] array )
	{
		int[][] bigger = new int[array.length * 2][];
		System.arraycopy(array, 0, bigger, 0, array.length);
		return bigger;
	}

	// ---- animations: animationStart[anim] is the first of its frames in the global frame table,
	// which holds frame id, ticks, dx and dy per frame

	final int frameCount( int anim )
	{
		// Only frameCount checks its range. The other accessors expect a valid anim, and an aframe
		// below its frameCount, or they read a neighbouring animation's steps.
		if ( anim < 0 || anim >= animationStart.length - 1 )
			return 0;
		return animationStart[anim + 1] - animationStart[anim];
	}

	final int frameAt( int anim, int aframe )
	{
		return animationStart[anim] + aframe;
	}

	final int getFrameId( int anim, int aframe )
	{
		return animationFrames[frameAt(anim, aframe) * 4];
	}

	/**
	 * Ticks of a frame of the global frame table.
	 */
	final int frameDuration( int globalFrame )
	{
		return animationFrames[globalFrame * 4 + 1];
	}

	final int getFrameDuration( int anim, int aframe )
	{
		return frameDuration(frameAt(anim, aframe));
	}

	final int getMoveX( int globalFrame )
	{
		return animationFrames[globalFrame * 4 + 2];
	}

	final int getMoveY( int globalFrame )
	{
		return animationFrames[globalFrame * 4 + 3];
	}

	final int offsetX( int anim, int aframe )
	{
		return getMoveX(frameAt(anim, aframe));
	}

	final int offsetY( int anim, int aframe )
	{
		return getMoveY(frameAt(anim, aframe));
	}

	/**
	 * Fills target with the frame's offset, mirrored by flags bits 1 (x) and 2 (y).
	 */
	final void applyFrame( int anim, int aframe, int value, int[] target, int flags )
	{
		target[0] = (flags & 1) != 0 ? -offsetX(anim, aframe) : offsetX(anim, aframe);
		target[1] = (flags & 2) != 0 ? -offsetY(anim, aframe) : offsetY(anim, aframe);
	}

	// ---- frames

	final int getFrameWidth( int frameId )
	{
		// getFrameWidth and getFrameHeight overwrite the shared rect that getBox and getBounds
		// also fill.
		computeFrameRect(frameId, 0);
		return rect[2];
	}

	final int getFrameHeight( int frameId )
	{
		computeFrameRect(frameId, 0);
		return rect[3];
	}

	/**
	 * Sets rect to x, y, width and height of the frame's modules around its anchor.
	 */
	private void computeFrameRect( int frameId, int flags )
	{
		int[] placed = frames[frameId];
		int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		for ( int i = 0; i + 2 < placed.length; i += 3 ){
			int m = placed[i] * 4;
			// Mirroring keeps the module's extent: dx 2 with width 10 becomes left -12, spanning
			// -12 to -2.
			int left = (flags & 1) != 0 ? -placed[i + 1] - modules[m + 2] : placed[i + 1];
			int top = (flags & 2) != 0 ? -placed[i + 2] - modules[m + 3] : placed[i + 2];
			// The first module seeds all four extremes. A frame without modules gives a 0 x 0 rect
			// at the anchor.
			if ( i == 0 || left < x1 )
				x1 = left;
			if ( i == 0 || top < y1 )
				y1 = top;
			if ( i == 0 || left + modules[m + 2] > x2 )
				x2 = left + modules[m + 2];
			if ( i == 0 || top + modules[m + 3] > y2 )
				y2 = top + modules[m + 3];
		}
		rect[0] = x1;
		rect[1] = y1;
		rect[2] = x2 - x1;
		rect[3] = y2 - y1;
	}

	final int getBoxCount( int frameId )
	{
		return boxes[frameId].length / 4;
	}

	/**
	 * Fills box with x, y, width and height of a collision box of the frame, relative to its
	 * anchor and mirrored by flags; a frame without that box gives its module rectangle.
	 */
	final void getBox( int anim, int aframe, int boxKind, int[] box, int flags )
	{
		int frameId = getFrameId(anim, aframe);
		if ( boxKind < getBoxCount(frameId) ){
			int[] b = boxes[frameId];
			// A mirrored box flips around the anchor the same way, e.g. x 4 with width 6 becomes x
			// -10.
			box[0] = (flags & 1) != 0 ? -b[boxKind * 4] - b[boxKind * 4 + 2] : b[boxKind * 4];
			box[1] = (flags & 2) != 0 ? -b[boxKind * 4 + 1] - b[boxKind * 4 + 3] : b[boxKind * 4 + 1];
			box[2] = b[boxKind * 4 + 2];
			box[3] = b[boxKind * 4 + 3];
			return;
		}
		computeFrameRect(frameId, flags);
		System.arraycopy(rect, 0, box, 0, 4);
	}

	/**
	 * Fills box with the corners x1, y1, x2, y2 of the frame drawn at (x, y).
	 */
	final void getBounds( int[] box, int anim, int aframe, int x, int y, int flags )
	{
		computeFrameRect(getFrameId(anim, aframe), flags);
		box[0] = x + rect[0];
		box[1] = y + rect[1];
		box[2] = box[0] + rect[2];
		box[3] = box[1] + rect[3];
	}

	final boolean hasAttachPoint( int frameId, int kind )
	{
		return attachPoints[frameId] != NO_POINT;
	}

	/**
	 * The attach point of a frame of an animation, in a new array unless out is given.
	 */
	final int[] getAttachPoint( int anim, int aframe, int[] out, int kind, int flags )
	{
		int point = attachPoints[getFrameId(anim, aframe)];
		if ( out == null )
			out = new int[2];
		// The arithmetic shift restores x's sign, and the short cast restores y's.
		out[0] = point >> 16;
		out[1] = (short) point;
		return out;
	}

	final int getFrameAttribute( int frameId, int index )
	{
		return frameAttributes[frameId];
	}

	// ---- drawing

	final void setPalette( int p )
	{
		palette = p;
	}

	private Image paletteImage()
	{
		// -1 or any out-of-range palette, such as a non-digit escape, draws the untinted image.
		int p = palette < 0 || palette >= paletteImages.length ? 0 : palette;
		if ( paletteImages[p] == null ){
			int w = image.getWidth(), h = image.getHeight();
			int[] rgb = new int[w * h];
			image.getRGB(rgb, 0, w, 0, 0, w, h);
			// The tint keeps each pixel's alpha and replaces its colour with the palette's:
			// 0x80123456 under 0xFF0000 becomes 0x80FF0000.
			int colour = paletteColours[p] & 0xFFFFFF;
			for ( int i = 0; i < rgb.length; i++ )
				rgb[i] = rgb[i] & 0xFF000000 | colour;
			// The tinted copy is built once per palette and kept.
			paletteImages[p] = Image.createRGBImage(rgb, w, h, true);
		}
		return paletteImages[p];
	}

	/**
	 * Draws a frame with its anchor at (x, y); flags bit 1 mirrors x, bit 2 mirrors y.
	 */
	final void drawFrame( Graphics g, int frameId, int x, int y, int flags )
	{
		paintFrame(g, frameId, x, y, flags, -1);
	}

	/**
	 * The same, at an opacity in percent (-1 for opaque).
	 */
	final void paintFrame( Graphics g, int frameId, int x, int y, int flags, int opacity )
	{
		if ( frameId < 0 || frameId >= frames.length )
			return;
		Image source = paletteImage();
		int[] placed = frames[frameId];
		for ( int i = 0; i + 2 < placed.length; i += 3 ){
			int m = placed[i] * 4;
			int w = modules[m + 2], h = modules[m + 3];
			// Positions are mirrored here, because drawRegion's transform only flips the module's
			// pixels.
			int left = x + ((flags & 1) != 0 ? -placed[i + 1] - w : placed[i + 1]);
			int top = y + ((flags & 2) != 0 ? -placed[i + 2] - h : placed[i + 2]);
			// Flags 1 to 3 select mirror, mirror with rot180 (a vertical flip) and rot180 (both
			// flips).
			int transform = TRANSFORMS[flags & 3];
			if ( opacity < 0 || opacity >= 100 ){
				g.drawRegion(source, modules[m], modules[m + 1], w, h, transform, left, top, Graphics.TOP | Graphics.LEFT);
				continue;
			}
			// For translucency, each module's pixels are copied and scaled on every draw; nothing
			// is cached.
			int[] rgb = new int[w * h];
			source.getRGB(rgb, 0, w, modules[m], modules[m + 1], w, h);
			for ( int p = 0; p < rgb.length; p++ )
				rgb[p] = ((rgb[p] >>> 24) * opacity / 100) << 24 | rgb[p] & 0xFFFFFF;
			g.drawRegion(Image.createRGBImage(rgb, w, h, true), 0, 0, w, h, transform, left, top, Graphics.TOP | Graphics.LEFT);
		}
	}

	final void drawFrame( Graphics g, int anim, int aframe, int x, int y, int flags )
	{
		int global = frameAt(anim, aframe);
		// Animation offsets mirror with the sprite, so a flipped animation moves the other way.
		int dx = (flags & 1) != 0 ? -getMoveX(global) : getMoveX(global);
		int dy = (flags & 2) != 0 ? -getMoveY(global) : getMoveY(global);
		paintFrame(g, getFrameId(anim, aframe), x + dx, y + dy, flags, -1);
	}

	// ---- text: "\n" breaks a line, a backslash and a digit select that palette for the rest

	final void setSpacing( int pixels )
	{
		spacing = pixels;
	}

	final int getLineHeight()
	{
		return lineHeight;
	}

	final int getLineSpacing()
	{
		return lineSpacing;
	}

	private int charWidth( char c )
	{
		int m = c - firstChar;
		// Characters below firstChar or past the sheet measure as module 0.
		if ( m < 0 || m * 4 >= modules.length )
			m = 0;
		return modules[m * 4 + 2] + spacing;
	}

	/**
	 * Width of s from start to end, with escapes taking no room.
	 */
	private int width( String s, int start, int end )
	{
		int w = 0;
		for ( int i = start; i < end; i++ ){
			char c = s.charAt(i);
			// A backslash and the character after it take no room. A backslash that ends the range
			// is measured as a character.
			if ( c == '\\' && i + 1 < end ){
				i++;
				continue;
			}
			w += charWidth(c);
		}
		return w;
	}

	/**
	 * Measures s; measuredWidth is its widest line, measuredHeight its lines' height.
	 */
	final void measure( String s )
	{
		int lines = 1;
		int widest = 0;
		int start = 0;
		for ( int i = 0; i <= s.length(); i++ ){
			if ( i == s.length() || s.charAt(i) == '\n' ){
				int w = width(s, start, i);
				if ( w > widest )
					widest = w;
				if ( i < s.length() )
					lines++;
				start = i + 1;
			}
		}
		measuredWidth = widest;
		// Spacing comes only between lines: 3 lines of height 20 with spacing 4 give 68.
		measuredHeight = lines * (lineHeight + lineSpacing) - lineSpacing;
	}

	/**
	 * measuredWidth is static, so it holds the last width measured by any sheet.
	 */
	static int measuredWidth()
	{
		return measuredWidth;
	}

	final int measuredHeight()
	{
		return measuredHeight;
	}

	/**
	 * Breaks s into lines no wider than width, at spaces where it can: [0] is the line count,
	 * then the start and end of each line.
	 */
	final short[] wrapText( String s, int width, int flags )
	{
		// A string of length n breaks into at most n + 1 lines. Indices are shorts, so s must stay
		// under 32768 characters.
		short[] lines = new short[1 + 2 * (s.length() + 1)];
		int count = 0;
		int start = 0;
		while ( start <= s.length() ){
			int end = start;
			int lastSpace = -1;
			while ( end < s.length() && s.charAt(end) != '\n' ){
				if ( s.charAt(end) == ' ' )
					lastSpace = end;
				// The `end > start` test keeps at least one character per line, even when that
				// character alone is wider than width.
				if ( width(s, start, end + 1) > width && end > start )
					break;
				end++;
			}
			int next = end + 1;
			// The line was stopped by width. It breaks at the last space after its start and drops
			// that space; with no space, the next line starts at the character that did not fit.
			if ( end < s.length() && s.charAt(end) != '\n' ){
				if ( lastSpace > start ){
					end = lastSpace;
					next = lastSpace + 1;
				} else
					next = end;
			}
			lines[1 + count * 2] = (short) start;
			lines[2 + count * 2] = (short) end;
			count++;
			// A string ending in '\n' gives an empty last line, and an empty string gives one
			// empty line.
			if ( end >= s.length() )
				break;
			start = next;
		}
		lines[0] = (short) count;
		return lines;
	}

	final void drawString( Graphics g, String s, int x, int y, int anchor )
	{
		// Leaves measuredWidth and measuredHeight for the string drawn.
		measure(s);
		// Width 0x7FFF means only '\n' breaks the lines.
		short[] lines = wrapText(s, 0x7FFF, 0);
		drawWrapped(g, s, lines, x, y, 0, -1, anchor);
	}

	/**
	 * Draws lineCount lines (-1: all) of wrapped text from firstLine; the anchor places the block
	 * vertically and each line horizontally.
	 */
	final void drawWrapped( Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor )
	{
		if ( lineCount < 0 || firstLine + lineCount > lines[0] )
			lineCount = lines[0] - firstLine;
		if ( lineCount <= 0 )
			return;
		int step = lineHeight + lineSpacing;
		int height = lineCount * step - lineSpacing;
		if ( (anchor & Graphics.BOTTOM) != 0 )
			y -= height;
		else if ( (anchor & Graphics.VCENTER) != 0 )
			y -= height / 2;
		int saved = palette;
		// Palette escapes in the skipped lines are replayed, so a later page starts in the colour
		// it had.
		for ( int i = 0; i < lines[1 + firstLine * 2]; i++ )
			if ( s.charAt(i) == '\\' && i + 1 < s.length() )
				setPalette(s.charAt(++i) - '0');
		for ( int n = firstLine; n < firstLine + lineCount; n++ ){
			int start = lines[1 + n * 2], end = lines[2 + n * 2];
			int px = x;
			if ( (anchor & Graphics.RIGHT) != 0 )
				px -= width(s, start, end);
			else if ( (anchor & Graphics.HCENTER) != 0 )
				px -= width(s, start, end) / 2;
			for ( int i = start; i < end; i++ ){
				char c = s.charAt(i);
				if ( c == '\\' && i + 1 < end ){
					setPalette(s.charAt(++i) - '0');
					continue;
				}
				int m = c - firstChar;
				// Module 0 is measured but never drawn. firstChar and unknown characters therefore
				// advance the pen with nothing shown.
				if ( m > 0 && m * 4 < modules.length )
					g.drawRegion(paletteImage(), modules[m * 4], modules[m * 4 + 1], modules[m * 4 + 2], modules[m * 4 + 3],
							0, px, y, Graphics.TOP | Graphics.LEFT);
				px += charWidth(c);
			}
			y += step;
		}
		// Restored, so escapes do not change the palette of later draws.
		palette = saved;
	}

	/**
	 * This packs (-32768, -32768), so an attach point at exactly that position reads as none.
	 */
	private static final int NO_POINT = 0x80008000;
	private static final int[] TRANSFORMS = {
		javax.microedition.lcdui.game.Sprite.TRANS_NONE, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, javax.microedition.lcdui.game.Sprite.TRANS_ROT180
	};

	Image image;
	private Image[] paletteImages;
	private int[] paletteColours;
	/**
	 * Four ints per module: x, y, width and height in the image.
	 */
	int[] modules;
	/**
	 * Per frame, three ints per placed module: module, dx and dy from the anchor.
	 */
	int[][] frames;
	private int[][] boxes;
	private int[] attachPoints;
	private int[] frameAttributes;
	int[] animationStart;
	private int[] animationFrames;
	/**
	 * Scratch rect, valid only until the next frame-rect computation.
	 */
	private final int[] rect = new int[4];

	/**
	 * The palette of later draws; -1 is the default one.
	 */
	int palette = -1;
	/**
	 * Bit 0x4000 marks the sheet highlighted.
	 */
	int renderFlags;

	int firstChar;
	int spacing;
	int lineHeight;
	int lineSpacing;
	/**
	 * One value shared by every sheet.
	 */
	static int measuredWidth;
	int measuredHeight;
}
