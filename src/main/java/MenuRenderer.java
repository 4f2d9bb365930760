import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one current menu, message panel or text box, drawn by render. A menu's highlighted row is
 * SaveData.selection, which callers change themselves. Texts may hold the two-character escapes \n
 * (line break) and \p (page break); the panel and the text box show their text one page at a time.
 */
public final class MenuRenderer
{
    private static final int NONE = 0;
    private static final int MENU = 1;
    private static final int PANEL = 2;
    private static final int BOX = 3;

    private static final int PAD = 5;
    private static final int BACKGROUND = 0x102040;
    private static final int TEXT = 0xFFFFFF;
    private static final int TITLE = 0xFFD040;
    private static final int HIGHLIGHT = 0x4060C0;
    private static final int GREY = 0x808080;

    /** The rect of the current menu, panel or text box. */
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;

    private static int kind = NONE;
    private static Image image;
    private static String title;
    private static String[] labels;
    private static Image[] icons;
    private static int[] states;
    private static int top;
    private static boolean filled;
    private static int textColor;
    private static String text;
    private static String[][] pages = new String[0][];
    private static int page;

    private MenuRenderer()
    {
    }

    /**
     * Starts a menu of count rows; w or h of -1 means the whole screen. A style of 0
     * leaves the screen beneath as the background; colors are not used.
     */
    public static void beginMenu(int count, Image _image, String _title, int style, int x, int y, int w, int h, int[] colors)
    {
        open(MENU, _image, _title, x, y, w, h);
        filled = style != 0;
        labels = new String[count];
        icons = new Image[count];
        states = new int[count];
        top = 0;
    }

    /**
     * Sets row `row`. State 0 is drawn normally, 1 hides the row, any other value draws it grey.
     */
    public static void addItem(int row, Image icon, String label, int state)
    {
        labels[row] = label;
        icons[row] = icon;
        states[row] = state;
    }

    /**
     * Starts a message panel: picture, title, and the body text that setText gives. A style of
     * 0 leaves the screen beneath as the background; colors are not used.
     */
    public static void setPanel(Image _image, String _title, int style, int x, int y, int w, int h, int[] colors)
    {
        open(PANEL, _image, _title, x, y, w, h);
        filled = style != 0;
    }

    /**
     * Starts a text box at that rect. A nonzero `fill` fills its background; otherwise only the text
     * is drawn (the caller draws the frame). colors[0] is the text colour; `style` is not used.
     */
    public static void setBox(int x, int y, int w, int h, int fill, int style, int[] colors)
    {
        open(BOX, null, null, x, y, w, h);
        filled = fill != 0;
        if(colors != null)
            textColor = colors[0];
    }

    /**
     * Sets the body text and shows its first page.
     */
    public static void setText(String _text)
    {
        text = _text;
        layout();
    }

    /**
     * In a menu the highlight already follows SaveData.selection, so this only refreshes. In a panel
     * or text box it moves by delta pages (1 next, -1 previous), staying within the text.
     */
    public static void scroll(int delta)
    {
        if(kind != MENU)
            page = Math.max(0, Math.min(pages.length - 1, page + delta));
    }

    /**
     * True when the last page of the text is shown (also when there is no text).
     */
    public static boolean isLastPage()
    {
        return page >= pages.length - 1;
    }

    /**
     * Closes the current menu, panel or text box; render then draws nothing.
     */
    public static void close()
    {
        kind = NONE;
        image = null;
        title = null;
        labels = null;
        icons = null;
        states = null;
        text = null;
        pages = new String[0][];
        page = 0;
    }

    public static void render(Graphics g)
    {
        if(kind == NONE)
            return;
        if(filled)
        {
            g.setColor(BACKGROUND);
            g.fillRect(menuX, menuY, menuWidth, menuHeight);
        }
        int cx = menuX + (menuWidth >> 1);
        int y = menuY + PAD;
        if(image != null)
        {
            g.drawImage(image, cx, y, Graphics.HCENTER | Graphics.TOP);
            y += image.getHeight() + PAD;
        }
        if(title != null && title.length() > 0)
        {
            Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            g.setFont(titleFont);
            g.setColor(TITLE);
            g.drawString(title, cx, y, Graphics.HCENTER | Graphics.TOP);
            y += titleFont.getHeight() + PAD;
        }
        Font font = Font.getDefaultFont();
        g.setFont(font);
        if(kind == MENU)
        {
            drawRows(g, font, y);
        } else
        if(page < pages.length)
        {
            g.setColor(textColor);
            for(int i = 0; i < pages[page].length; i++)
                g.drawString(pages[page][i], menuX + PAD, y + i * font.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Splits text into lines of at most width pixels, breaking at spaces where it can. The escapes
     * \n and \p end a line.
     */
    public static String[] wrapText(String _text, int width, Font font)
    {
        Vector lines = new Vector();
        int start = 0;
        while(_text != null && start <= _text.length())
        {
            int end = findEscape(_text, start, true);
            String line = _text.substring(start, end);
            while(line.length() > 1 && font.stringWidth(line) > width)
            {
                int cut = line.length() - 1;
                while(cut > 1 && font.stringWidth(line.substring(0, cut)) > width)
                    cut--;
                int space = line.lastIndexOf(' ', cut);
                if(space > 0)
                {
                    lines.addElement(line.substring(0, space));
                    line = line.substring(space + 1);
                } else
                {
                    lines.addElement(line.substring(0, cut));
                    line = line.substring(cut);
                }
            }
            lines.addElement(line);
            start = end + 2;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * A small white arrow with a black outline in the 18 x 18 cell at x, y, pointing down when
     * down is true and up otherwise.
     */
    public static void drawCursor(Graphics g, int x, int y, boolean down)
    {
        int tipY = down ? y + 14 : y + 4;
        int baseY = down ? y + 4 : y + 14;
        g.setColor(0xFFFFFF);
        g.fillTriangle(x + 3, baseY, x + 15, baseY, x + 9, tipY);
        g.setColor(0);
        g.drawLine(x + 3, baseY, x + 15, baseY);
        g.drawLine(x + 3, baseY, x + 9, tipY);
        g.drawLine(x + 15, baseY, x + 9, tipY);
    }

    private static void open(int _kind, Image _image, String _title, int x, int y, int w, int h)
    {
        close();
        kind = _kind;
        image = _image;
        title = _title;
        menuX = x;
        menuY = y;
        menuWidth = w == -1 ? GameMIDlet.screenWidth : w;
        menuHeight = h == -1 ? GameMIDlet.screenHeight : h;
        textColor = TEXT;
        layout();
    }

    // The height of the picture and title above the rows or the body text.
    private static int headerHeight()
    {
        int h = PAD;
        if(image != null)
            h += image.getHeight() + PAD;
        if(title != null && title.length() > 0)
            h += Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() + PAD;
        return h;
    }

    // Wraps the body text to the space under the header and cuts it into pages at \p and where
    // the space is full.
    private static void layout()
    {
        Vector list = new Vector();
        Font font = Font.getDefaultFont();
        int perPage = Math.max(1, (menuHeight - headerHeight() - PAD) / font.getHeight());
        int start = 0;
        while(text != null && start <= text.length())
        {
            int end = findEscape(text, start, false);
            String[] lines = wrapText(text.substring(start, end), menuWidth - 2 * PAD, font);
            for(int i = 0; i < lines.length; i += perPage)
            {
                String[] part = new String[Math.min(perPage, lines.length - i)];
                System.arraycopy(lines, i, part, 0, part.length);
                list.addElement(part);
            }
            start = end + 2;
        }
        pages = new String[list.size()][];
        list.copyInto(pages);
        page = 0;
    }

    // Index of the next \p escape (or \n as well when lineBreaks), or the text's length.
    private static int findEscape(String s, int from, boolean lineBreaks)
    {
        for(int i = from; i < s.length() - 1; i++)
            if(s.charAt(i) == '\\' && (s.charAt(i + 1) == 'p' || lineBreaks && s.charAt(i + 1) == 'n'))
                return i;
        return s.length();
    }

    // The shown rows, centred in the space under the header; the window follows the highlight.
    private static void drawRows(Graphics g, Font font, int y)
    {
        int rowH = font.getHeight() + 4;
        int[] shown = new int[labels.length];
        int count = 0;
        int selected = 0;
        for(int i = 0; i < labels.length; i++)
            if(labels[i] != null && states[i] != 1)
            {
                if(icons[i] != null)
                    rowH = Math.max(rowH, icons[i].getHeight() + 4);
                if(i == SaveData.selection)
                    selected = count;
                shown[count++] = i;
            }

        int space = menuY + menuHeight - PAD - y;
        int fit = Math.max(1, space / rowH);
        if(selected < top)
            top = selected;
        if(selected >= top + fit)
            top = selected - fit + 1;
        top = Math.max(0, Math.min(top, count - fit));
        y += Math.max(0, space - Math.min(count, fit) * rowH) >> 1;
        for(int k = top; k < count && k < top + fit; k++)
        {
            int i = shown[k];
            int ry = y + (k - top) * rowH;
            if(i == SaveData.selection)
            {
                g.setColor(HIGHLIGHT);
                g.fillRect(menuX + PAD, ry, menuWidth - 2 * PAD, rowH);
            }
            g.setColor(states[i] == 0 ? TEXT : GREY);
            int iconW = icons[i] == null ? 0 : icons[i].getWidth() + 2;
            int rx = menuX + (menuWidth - iconW - font.stringWidth(labels[i]) >> 1);
            if(icons[i] != null)
                g.drawImage(icons[i], rx, ry + (rowH >> 1), Graphics.LEFT | Graphics.VCENTER);
            g.drawString(labels[i], rx + iconW, ry + (rowH - font.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
        }
    }
}
