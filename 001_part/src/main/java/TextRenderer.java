import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the menus' text in one of four styles. Anchor 20 centres the text on x; anchor 0 starts
 * it at x. A dark glow behind the text keeps it readable over the pictures.
 */
final class TextRenderer {

	static final int NORMAL = 0;
	static final int SELECTED = 1;
	static final int MUTED = 2;
	static final int ACCENT = 3;

	private static final int[] COLORS = { 0xFFFFFF, 0x00CCFF, 0x404040, 0xFF0000 };

	private TextRenderer() {
	}

	static void drawText(Graphics g, String text, int x, int y, int anchor, int style) {
		drawText(g, text, x, y, anchor, 1, style);
	}

	static void drawText(Graphics g, String text, int x, int y, int anchor, int glow, int style) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int place = anchor == 20 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
		if (glow > 0) {
			g.setColor(0x000000);
			g.drawString(text, x - glow, y, place);
			g.drawString(text, x + glow, y, place);
			g.drawString(text, x, y - glow, place);
			g.drawString(text, x, y + glow, place);
		}
		g.setColor(COLORS[style]);
		g.drawString(text, x, y, place);
	}
}
