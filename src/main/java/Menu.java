/*
 * Lays out, updates and draws the game's boxed menus in six kinds, chosen by the type code each
 * factory method sets: wrapped text boxes (0), selectable lists (1), typewriter-style paged text
 * (2), an info screen that wraps a text box (3), price rows (4) and multi-column tables (5).
 * loadResources must run before any factory method or draw, because the tile sizes, padding values
 * and sprites used for layout all come from it. The factories fill in the row height, visibleRows,
 * contentY and height, mostly through init. Each frame, update reads GameCanvas2 input flags to
 * move the selection, scroll or reveal text, and switches to linked menus through prevMenu and
 * nextMenu. draw then paints the border with drawFrame, the rows with drawItems and the soft keys.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu
{
  /**
   * Menu that update shows through GameCanvas2.showMenu when input flag 16 or 64 arrives.
   */
  public Menu prevMenu;
  
  /**
   * Menu that update shows when input flag 128 arrives.
   */
  public Menu nextMenu;
  
  /**
   * When nextMenu is null, makes flag 128 set GameCanvas2.state to 100 and still notify the
   * listener.
   */
  public boolean prevBlocked;
  
  /**
   * When prevMenu is null, makes flag 16 or 64 set GameCanvas2.state to 100.
   */
  public boolean nextBlocked;
  
  private String[] titleLines;
  
  public String[] items;
  
  /**
   * Per-row flag, allocated only when items is non-null; a checked selected row in a list gets
   * animated side arrows and passes flags 4 and 8 to the listener.
   */
  public boolean[] checked;
  
  /**
   * Index into items of the highlighted row; for kinds that wrap, update keeps it inside scrollTop
   * .. scrollTop + visibleRows - 1.
   */
  public int selected;
  
  /**
   * Kind code: 0 text box, 1 list, 2 paged text, 3 info screen, 4 price menu, 5 table; it chooses
   * the branches in update and draw.
   */
  private int type;
  
  private int posX;
  
  private int posY;
  
  /**
   * Enables the back/confirm soft key and listener call; for paged text, only when it is set do
   * flags 16, 64 and 128 advance or close it.
   */
  public boolean confirmable;
  
  public ActionHandler listener;
  
  private Glyph icon;
  
  /**
   * Pages of paged text, split at "\p"; pageIndex is the one currently wrapped into items.
   */
  private String[] paragraphs;
  
  private int pageIndex;
  
  private int visibleRows;
  
  private int scrollTop;
  
  /**
   * Typewriter position: rows before cursorRow are drawn whole and row cursorRow only up to
   * cursorChar characters.
   */
  private int cursorRow;
  
  private int cursorChar;
  
  /**
   * Offset from the menu's top edge to the first row, including padding and any header.
   */
  private int contentY;
  
  private int width;
  
  public int height;
  
  public boolean finished;
  
  /**
   * Bit mask: bits 1, 2, 4 and 8 leave out the top, bottom, left and right border, so 15 means no
   * border at all; padding shrinks on each side whose border is left out.
   */
  private int align;
  
  private Glyph image;
  
  /**
   * Value 8 puts the picture at the right edge; any other value puts it at the left and shifts the
   * text right by its width.
   */
  private int iconAlign;
  
  /**
   * Paged text that reveals, scrolls and finishes by itself without waiting for input.
   */
  private boolean autoClose;
  
  private boolean centerText;
  
  private Camera owner;
  
  /**
   * Text box shown at the top of an info screen; update forwards input to it and draw renders it.
   */
  private Menu subMenu;
  
  /**
   * Vertical pitch of one row, which can exceed one font line (price rows and table rows hold
   * several lines).
   */
  private int lineHeight;
  
  /**
   * One pixel scaled for the screen, never less than 1.
   */
  private static int gap = Math.max(Camera.scaleFor(1), 1);
  
  /**
   * Passed to owner.getStat and owner.getExtra; value 2 also picks stepper icon 4 instead of 1.
   */
  private int mode;
  
  private String[] priceLabels;
  
  /**
   * statValues, extraValues and priceLabels run parallel to items, one entry per row.
   */
  private int[] statValues;
  
  private int[] extraValues;
  
  /**
   * Indexed as columns[column][row]; column 0 also serves as items.
   */
  public String[][] columns;
  
  /**
   * When set, confirmable follows whether column 1 of the selected row is non-empty.
   */
  private boolean confirmOnSelect;
  
  /**
   * Counts up by each delta until it is clamped at 500; until then draw shows the opening effect.
   */
  public int animTime;
  
  /**
   * Indices 0-3 are corner tiles, 4 and 5 the top and bottom edges, 6 and 7 the left and right
   * edges, as drawFrame uses them.
   */
  private static Glyph[] borderTiles;
  
  public static int tileWidth;
  
  private static int tileHeight;
  
  private static int halfTile;
  
  private static int quarterTile;
  
  private static Glyph[] arrowIcons;
  
  private static AnimatedSprite button;
  
  private static AnimatedSprite arrowLeft;
  
  private static AnimatedSprite arrowRight;
  
  public static int borderSize;
  
  /**
   * Padding used instead of borderSize on a side whose border is left out.
   */
  public static int gutter;
  
  /**
   * Paged text and the info screen pass null items, so they get no checked array.
   */
  private Menu(String[] items, int type)
  {
    this.items = items;
    this.type = type;
    if (this.items != null) {
      checked = new boolean[this.items.length];
    }
  }
  
  /**
   * Sets every static size here, so it must run before anything computes a layout. Example with
   * tiles 16 wide: halfTile 8, quarterTile 4.
   */
  public static void loadResources()
    throws IOException
  {
    arrowIcons = AnimatedSprite.load("menu_clamp");
    
    arrowLeft = new AnimatedSprite("arrow");
    // Built from arrowLeft and then switched to sequence 1, so the two arrows differ only in the
    // sequence they play.
    arrowRight = new AnimatedSprite(arrowLeft);
    arrowLeft.setSequence(0, 0);
    arrowRight.setSequence(1, 0);
    
    button = new AnimatedSprite("button");
    button.setSequence(0, 0);
    
    borderTiles = AnimatedSprite.load("menu_border");
    tileWidth = borderTiles[0].width;
    borderSize = tileHeight = borderTiles[0].height;
    halfTile = tileWidth / 2;
    // gutter is never smaller than the button sprite, so the paged-text button fits in a
    // borderless margin.
    gutter = Math.max(borderSize / 2, button.getHeight());
    
    quarterTile = halfTile / 2;
  }
  
  public final void resetAnim()
  {
    animTime = 0;
  }
  
  /**
   * Anchor bits use the Graphics values HCENTER 1, RIGHT 8, VCENTER 2 and BOTTOM 32; width and
   * height must be set first. Example: width 100, x 120, HCENTER gives posX 70.
   */
  public final void setPosition(int x, int y, int anchor)
  {
    if ((anchor & 0x1) != 0) {
      posX = (x - width / 2);
    } else if ((anchor & 0x8) != 0) {
      posX = (x - width);
    } else {
      posX = x;
    }
    if ((anchor & 0x2) != 0) {
      posY = (y - height / 2);
    } else if ((anchor & 0x20) != 0) {
      posY = (y - height);
    } else {
      posY = y;
    }
  }
  
  /**
   * Pages are split, the picture is decoded, the first page is wrapped beside it, and the rows are
   * centred vertically in the padded height. Example: height 100, padding 20, lineHeight 12 gives
   * available 80 and visibleRows 6, with contentY equal to the top padding plus 4.
   */
  public static Menu createPagedText(String text, byte[] bytes, int width, int height, int iconAlign, int align, boolean autoClose, boolean unusedParam5)
  {
    int idx = 0;
    Vector parts = new Vector(5);
    // "\p" in the text starts a new page
    for (;;)
    {
      // The Java literal is a backslash followed by p, two characters, hence idx + 2. "A\pB" gives
      // pages "A" and "B"; a trailing "\p" gives an empty last page.
      int newIdx = text.indexOf("\\p", idx);
      if (newIdx == -1) {
        break;
      }
      parts.addElement(text.substring(idx, newIdx));
      idx = newIdx + 2;
    }
    parts.addElement(text.substring(idx));
    String[] paragraphs = new String[parts.size()];
    parts.copyInto(paragraphs);
    
    Glyph image = null;
    if (bytes != null) {
      // Bytes that fail to decode leave the menu without a picture instead of failing.
      try
      {
        image = new Glyph(bytes);
      }
      catch (Exception ex) {}
    }
    Menu menu = new Menu(null, 2);
    menu.paragraphs = paragraphs;
    menu.image = image;
    menu.iconAlign = iconAlign;
    menu.align = align;
    menu.autoClose = autoClose;
    menu.centerText = false;
    menu.width = width;
    menu.height = height;
    menu.lineHeight = FontCache.lineHeights[3];
    menu.loadPage(0);
    // autoClose menus never get confirmable here, so input cannot move them.
    if (!menu.autoClose) {
      menu.confirmable = true;
    }
    
    int available = menu.height - totalPadding(align);
    menu.visibleRows = (available / menu.lineHeight);
    menu.contentY = (topPadding(align) + (available - menu.visibleRows * menu.lineHeight) / 2);
    
    return menu;
  }
  
  /**
   * Re-wraps the page into items at the width left beside the picture and restarts the reveal from
   * the top.
   */
  private void loadPage(int index)
  {
    int offset = 0;
    if (image != null) {
      offset = image.width;
    }
    items = GameCanvas2.wrapText(paragraphs[index], innerWidth(width - offset, align), 3);
    
    scrollTop = 0;
    cursorRow = (cursorChar = 0);
  }
  
  /**
   * Subtracts the left padding, then a quarter tile on the right if the right border is left out,
   * else a half tile. With 16-pixel tiles, align 0 removes 16 and align 15 removes 8.
   */
  private static int innerWidth(int base, int align)
  {
    base -= horizontalPadding(align);
    if ((align & 0x8) != 0) {
      base -= quarterTile;
    } else {
      base -= halfTile;
    }
    return base;
  }
  
  /**
   * Covers the left side only; innerWidth handles the right.
   */
  private static int horizontalPadding(int align)
  {
    if ((align & 0x4) != 0) {
      return quarterTile;
    }
    return halfTile;
  }
  
  /**
   * Top padding is gutter instead of borderSize when bit 0x1 leaves out the top border;
   * bottomPadding does the same for the bottom with bit 0x2.
   */
  private static int topPadding(int align)
  {
    if ((align & 0x1) != 0) {
      return gutter;
    }
    return borderSize;
  }
  
  private static int bottomPadding(int align)
  {
    if ((align & 0x2) != 0) {
      return gutter;
    }
    return borderSize;
  }
  
  private static int totalPadding(int align)
  {
    return topPadding(align) + bottomPadding(align);
  }
  
  /**
   * Each row holds two font lines plus gutter and four gaps; align 15 means no border.
   */
  public static Menu createPriceMenu(Camera owner, int mode, String[] items, String[] priceLabels, int[] statValues, int[] extraValues, int width, int height)
  {
    Menu menu = new Menu(items, 4);
    menu.init(null, null, items, (FontCache.lineHeights[3] << 1) + gutter + (gap << 2), width, height, 15, false);
    
    menu.owner = owner;
    menu.mode = mode;
    menu.priceLabels = priceLabels;
    menu.statValues = statValues;
    menu.extraValues = extraValues;
    // When every row fits, the centring offset from init is replaced by a plain top margin.
    if (items.length < (height - totalPadding(15)) / menu.lineHeight) {
      menu.contentY = gutter;
    }
    return menu;
  }
  
  /**
   * The row height is at least the arrow icon height so the selection arrows fit; the box shrinks
   * to fit its rows.
   */
  public static Menu createList(String text, String[] items, int width, int height, int align, boolean unusedParam5)
  {
    Menu menu = new Menu(items, 1);
    menu.init(text, null, items, Math.max(FontCache.lineHeights[3], arrowIcons[0].height), width, height, align, true);
    
    return menu;
  }
  
  public static Menu createTextBox(String title, Glyph icon, String text, int width, int height, int align, boolean shrinkToFit)
  {
    String[] items;
    // Empty text gives zero rows.
    if (text.length() == 0) {
      items = new String[0];
    } else {
      items = GameCanvas2.wrapText(text, width - (halfTile << 1), 3);
    }
    Menu menu = new Menu(items, 0);
    menu.init(title, icon, items, FontCache.lineHeights[3], width, height, align, shrinkToFit);
    
    menu.type = 0;
    return menu;
  }
  
  /**
   * If half the screen is taller than the three tier blocks (two font lines each, plus gutter),
   * the titled text box takes the top half. Otherwise a single "label: name" box with no border
   * takes what is left above the tiers.
   */
  public static Menu createInfo(Camera owner)
  {
    Menu menu = new Menu(null, 3);
    int textHeight = (FontCache.lineHeights[3] << 1) * 3 + gutter;
    if (GameCanvas2.screenHeight / 2 > textHeight)
    {
      int boxHeight = GameCanvas2.screenHeight / 2;
      menu.subMenu = createTextBox(GameCanvas2.getText(137), null, owner.ownerName, GameCanvas2.screenWidth, boxHeight, 0, false);
    }
    else
    {
      String text = GameCanvas2.getText(137) + ": " + owner.ownerName;
      
      int boxHeight = GameCanvas2.screenHeight - textHeight;
      menu.align = 15;
      menu.subMenu = createTextBox(null, null, text, GameCanvas2.screenWidth, boxHeight, menu.align, false);
    }
    menu.owner = owner;
    menu.width = GameCanvas2.screenWidth;
    menu.height = GameCanvas2.screenHeight;
    return menu;
  }
  
  /**
   * headerHeight counts the title lines plus a border's height, and the icon. Example: height 200,
   * no title, align 0, borderSize 10, lineHeight 14 and 5 items give 180 for rows and visibleRows
   * 5; with shrinkToFit the height becomes 70 + 20 = 90.
   */
  private void init(String title, Glyph icon, String[] items, int lineHeight, int width, int height, int align, boolean shrinkToFit)
  {
    this.align = align;
    if (title != null) {
      this.titleLines = GameCanvas2.wrapText(title, innerWidth(width, align), 3);
    }
    int headerHeight = 0;
    if (titleLines != null) {
      headerHeight = FontCache.lineHeights[3] * this.titleLines.length + borderSize;
    }
    if (icon != null)
    {
      this.icon = icon;
      headerHeight += icon.height;
    }
    int rowsHeight = height - headerHeight - totalPadding(align);
    
    this.width = width;
    this.height = height;
    this.lineHeight = lineHeight;
    // Clamped to the row count, so scrolling code can take items.length - visibleRows as the last
    // window start.
    visibleRows = Math.min(rowsHeight / lineHeight, items.length);
    if ((shrinkToFit) && (visibleRows >= items.length))
    {
      this.height = (headerHeight + visibleRows * lineHeight + totalPadding(align));
      contentY = topPadding(align);
    }
    else
    {
      contentY = (topPadding(align) + (rowsHeight - visibleRows * lineHeight) / 2);
    }
    contentY += headerHeight;
    
    // Centres the box on screen; this must come after width and height are final, because
    // setPosition reads them.
    setPosition(GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
  }
  
  public static Menu createTable(String label, String[][] columns, boolean confirmOnSelect)
  {
    String[] firstColumn = columns[0];
    Menu menu = new Menu(firstColumn, 5);
    // A row's height fits three stacked cells, each one font line with two gaps, plus gutter.
    menu.init(label, null, firstColumn, FontCache.lineHeights[3] * 3 + gutter + gap * 6, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 15, false);
    
    menu.columns = columns;
    menu.confirmOnSelect = confirmOnSelect;
    menu.confirmable = true;
    // With confirmOnSelect set, columns needs a column 1, and the first row decides the initial state.
    if ((confirmOnSelect) && (columns[1][0].length() == 0)) {
      menu.confirmable = false;
    }
    return menu;
  }
  
  public final void setItem(String item)
  {
    items[selected] = item;
  }
  
  /**
   * Loops only so the info screen can hand the same update to its text box with continue; every
   * other path returns after one pass. The listener conditions for actions 64 and 128 match the
   * soft-key bits that draw shows.
   */
  public final void update(int delta)
  {
    Menu m = this;
    for (;;)
    {
      // paged text handles its own keys below
      if (m.type != 2)
      {
        if ((GameCanvas2.checkFlag(16)) || (GameCanvas2.checkFlag(64)))
        {
          if (m.prevMenu != null) {
            GameCanvas2.showMenu(m.prevMenu);
          } else if (m.nextBlocked) {
            GameCanvas2.state = 100;
          }
          // Flags 16 and 64 both reach the listener as action 64.
          if ((m.listener != null) && ((m.prevMenu != null) || (m.confirmable) || (m.type == 1))) {
            m.listener.onAction(m, m.selected, 64);
          }
        }
        else if (GameCanvas2.checkFlag(128))
        {
          if (m.nextMenu != null) {
            GameCanvas2.showMenu(m.nextMenu);
          } else if (m.prevBlocked) {
            GameCanvas2.state = 100;
          }
          if ((m.listener != null) && ((m.prevBlocked) || (m.nextMenu != null))) {
            m.listener.onAction(m, m.selected, 128);
          }
        }
        else if ((m.type == 1) && (m.checked != null) && (m.checked[m.selected]))
        {
          if (GameCanvas2.consumeFlag(4, false))
          {
            if (m.listener != null) {
              m.listener.onAction(m, m.selected, 4);
            }
          }
          else if (GameCanvas2.consumeFlag(8, false)) {
            if (m.listener != null) {
              m.listener.onAction(m, m.selected, 8);
            }
          }
        }
      }
      if (m.type == 1)
      {
        // The side arrows animate only while the selected list row is checked.
        boolean checked = (m.checked != null) && (m.checked.length > 0) && (m.checked[m.selected]);
        if (checked)
        {
          arrowLeft.advance(delta);
          arrowRight.advance(delta);
        }
      }
      if (m.animTime < 500)
      {
        m.animTime += delta;
        if (m.animTime > 500) {
          m.animTime = 500;
        }
      }
      switch (m.type)
      {
      case 0: 
      case 1: 
      case 4: 
      case 5: 
        // Flag 1 moves up. In a text box (type 0) it always scrolls, stopping at the top; other
        // kinds wrap past the first row to the last window. Example: 10 items, 4 visible, at row 0
        // going up gives scrollTop 6 and selected 9.
        if (GameCanvas2.consumeFlag(1, false))
        {
          m.selected -= 1;
          if ((m.type == 0) || (m.selected < m.scrollTop)) {
            if (m.scrollTop == 0)
            {
              if (m.type == 0)
              {
                m.selected = 0;
              }
              else
              {
                m.scrollTop = (m.items.length - m.visibleRows);
                m.selected = (m.items.length - 1);
              }
            }
            else {
              m.scrollTop -= 1;
            }
          }
          if ((m.type == 5) && (m.confirmOnSelect))
          {
            if (m.columns[1][m.selected].length() == 0) {
              m.confirmable = false;
            } else {
              m.confirmable = true;
            }
          }
        }
        else if (GameCanvas2.consumeFlag(2, false))
        {
          m.selected += 1;
          // Moving past the window's bottom scrolls by one, or wraps to row 0 from the last window
          // (selected 9, scrollTop 6 becomes 0, 0); a text box instead stops at the last row.
          if ((m.type == 0) || (m.selected > m.scrollTop + m.visibleRows - 1))
          {
            if (m.scrollTop == m.items.length - m.visibleRows)
            {
              if (m.type == 0)
              {
                m.selected = (m.items.length - 1);
              }
              else
              {
                m.scrollTop = 0;
                m.selected = 0;
              }
            }
            else {
              m.scrollTop += 1;
            }
          }
          if ((m.type == 5) && (m.confirmOnSelect))
          {
            if (m.columns[1][m.selected].length() == 0) {
              m.confirmable = false;
            } else {
              m.confirmable = true;
            }
          }
        }
        break;
      case 2: 
        // Flag 16 or 64 first completes the visible window at once, then turns to the next window,
        // then the next page, then finishes. Example: 10 rows with 4 visible show rows 0-3, and
        // the next press sets scrollTop and cursorRow to 4.
        button.advance(delta);
        if ((m.confirmable) && ((GameCanvas2.checkFlag(64)) || (GameCanvas2.checkFlag(16))))
        {
          if (m.autoClose)
          {
            m.finished = true;
            return;
          }
          if ((m.cursorChar < m.items[m.cursorRow].length()) || ((m.cursorRow < m.items.length - 1) && (m.cursorRow < m.scrollTop + m.visibleRows - 1)))
          {
            m.cursorRow = (m.scrollTop + m.visibleRows - 1);
            if (m.cursorRow >= m.items.length) {
              m.cursorRow = (m.items.length - 1);
            }
            m.cursorChar = m.items[m.cursorRow].length();
          }
          else if (m.cursorRow < m.items.length - 1)
          {
            // scrollTop can pass items.length - visibleRows here; draw stops at cursorRow, so rows
            // past the end are never read.
            m.scrollTop += m.visibleRows;
            m.cursorRow = m.scrollTop;
            m.cursorChar = 0;
          }
          else if (m.pageIndex < m.paragraphs.length - 1)
          {
            m.loadPage(++m.pageIndex);
          }
          else
          {
            m.finished = true;
          }
        }
        else if ((m.confirmable) && (GameCanvas2.checkFlag(128)))
        {
          m.finished = true;
        }
        else if (m.cursorChar < m.items[m.cursorRow].length())
        {
          m.cursorChar += 1;
        }
        else if ((m.cursorRow >= m.items.length - 1) || (m.cursorRow >= m.scrollTop + m.visibleRows - 1))
        {
          // At a finished row that is last or at the window's bottom, autoClose scrolls by one row
          // or finishes at the end; other menus wait for input.
          if (m.autoClose) {
            if (m.cursorRow < m.items.length - 1)
            {
              m.scrollTop += 1;
              m.cursorRow += 1;
              m.cursorChar = 0;
            }
            else
            {
              m.finished = true;
            }
          }
        }
        else
        {
          m.cursorRow += 1;
          m.cursorChar = 0;
        }
        break;
      case 3: 
        // the info screen also passes the update on to its text box
        m = m.subMenu;
        continue;
      default: 
        break;
      }
      return;
    }
  }
  
  /**
   * One-pixel line inset by the left padding on both sides.
   */
  private void drawSeparator(Graphics g, int x, int y)
  {
    g.setColor(5987163);
    int padding = horizontalPadding(align);
    g.fillRect(x + padding, y, width - (padding << 1), 1);
  }
  
  /**
   * y is the top of a text line; icons are centred half a line lower. Icon 2 marks a positive
   * delta and icon 3 a negative one, and the width of icon 0 is reserved even when no icon is
   * drawn, so values line up.
   */
  private void drawPriceRow(Graphics g, int x, int y, int iconType, int delta, int value)
  {
    y += (FontCache.lineHeights[3] >> 1);
    owner.stepperIcons[iconType].drawTransformed(g, x, y, 6);
    
    x += owner.stepperIcons[iconType].width + gap;
    if (delta > 0) {
      owner.stepperIcons[2].drawTransformed(g, x, y, 6);
    } else if (delta < 0) {
      owner.stepperIcons[3].drawTransformed(g, x, y, 6);
    }
    x += owner.stepperIcons[0].width + gap;
    FontCache.drawString(3, g, String.valueOf(value), x, y - (FontCache.lineHeights[3] >> 1), 20);
  }
  
  /**
   * The frame is skipped when align is 15, so the info screen can draw its text box without a
   * second border.
   */
  private void drawItems(Graphics g, int x, int y, int align)
  {
    if (align != 15) {
      drawFrame(g, x, y, width, height, align, true);
    }
    int headerBottom;
    if (titleLines != null)
    {
      headerBottom = y + topPadding(this.align);
      int centerX = x + width / 2;
      if (titleLines.length != 1) {
        for (int i = 0; i < titleLines.length; i++)
        {
          FontCache.drawString(3, g, titleLines[i], centerX, headerBottom, Graphics.TOP | Graphics.HCENTER);
          headerBottom += FontCache.lineHeights[3];
        }
      } else {
        FontCache.drawString(3, g, titleLines[0], centerX, headerBottom, Graphics.TOP | Graphics.HCENTER);
        headerBottom += FontCache.lineHeights[3];
      }
      if (icon != null)
      {
        icon.drawTransformed(g, centerX, headerBottom, Graphics.TOP | Graphics.HCENTER);
        headerBottom += icon.height;
      }
      // The separator sits half a border below the header, and headerBottom then marks where the
      // up scroll arrow goes.
      headerBottom += borderSize / 2;
      drawSeparator(g, x, headerBottom);
      headerBottom += (borderSize / 2);
    }
    else
    {
      headerBottom = y + topPadding(this.align);
    }
    // rowY is the vertical centre of the current row and textY the top of its font line.
    int rowY = y + contentY + lineHeight / 2;
    int centerX = x + width / 2;
    int textY = rowY - FontCache.lineHeights[3] / 2;
    for (int i = 0; i < visibleRows; i++)
    {
      int idx = scrollTop + i;
      if (type == 4)
      {
        int h = FontCache.lineHeights[3];
        int leftX = quarterTile + quarterTile;
        int boxTop = rowY - gap - h - gap;
        int labelY = boxTop + gap;
        FontCache.drawString(3, g, items[idx], leftX, labelY, 20);
        int valueY = rowY + gap;
        FontCache.drawString(3, g, "$ " + priceLabels[idx], x + width - quarterTile - quarterTile, valueY, 24);
        
        int iconType = 1;
        if (mode == 2) {
          iconType = 4;
        }
        // The difference from the owner's current stat chooses the arrow and is also the number
        // shown. Example: stat value 12 against a current 10 shows the up icon and "2".
        int delta = statValues[idx] - owner.getStat(mode, 0);
        
        drawPriceRow(g, leftX, valueY, iconType, delta, delta);
        int extra = owner.getExtra(mode, 0);
        if (extra != -1)
        {
          delta = extraValues[idx] - extra;
          
          drawPriceRow(g, quarterTile + quarterTile + (width - (quarterTile << 2)) / 3, valueY, 0, delta, delta);
        }
        int boxWidth = width - (quarterTile << 1) - 1;
        g.setColor(5987163);
        g.fillRect(quarterTile, rowY, boxWidth, 1);
        if (idx == selected) {
          g.setColor(16766791);
        }
        // Each box is lineHeight - gutter tall, which leaves a gutter between boxes; the selected
        // row's outline is drawn in a different colour.
        g.drawRect(quarterTile, boxTop, boxWidth, lineHeight - gutter);
      }
      else if (type == 5)
      {
        int h = FontCache.lineHeights[3];
        int leftX = quarterTile + quarterTile;
        int boxTop = rowY - lineHeight / 2;
        int cellY = boxTop + gap;
        FontCache.drawString(3, g, String.valueOf(idx + 1), leftX, cellY, 20);
        for (int j = 0; j < columns.length; j++)
        {
          if (columns[j][idx] != null)
          {
            // Each cell is centred on the menu width, and each column goes one cell lower.
            int cellX = (width - FontCache.measureString(3, columns[j][idx])) / 2;
            FontCache.drawString(3, g, columns[j][idx], cellX, cellY, 20);
          }
          cellY += h + gap + gap;
        }
        int boxWidth = width - (quarterTile << 1) - 1;
        g.setColor(5987163);
        g.fillRect(quarterTile, boxTop + gap + gap + h, boxWidth, 1);
        if (idx == selected) {
          g.setColor(16766791);
        }
        g.drawRect(quarterTile, boxTop, boxWidth, lineHeight - gutter);
      }
      else if ((GameCanvas2.upSellFlash) && (type == 1) && (GameCanvas2.texts != null) && (items[idx].equals(GameCanvas2.getText(222))))
      {
        int itemWidth = FontCache.measureString(3, items[idx]);
        
        int itemX = centerX - itemWidth / 2;
        int centerY = textY + FontCache.lineHeights[3] / 2;
        int leftX = itemX - 2;
        int rightX = itemX + itemWidth + 2;
        if (GameCanvas2.upSellImage != null)
        {
          GameCanvas2.upSellImage.drawTransformed(g, leftX, centerY, 10);
          
          leftX -= GameCanvas2.upSellImage.width + 2;
          rightX += GameCanvas2.upSellImage.width + 2;
        }
        if (idx == selected)
        {
          // The selected row's text is drawn only when bit 8 of the frame counter is set, so it
          // blinks on and off every 8 frames.
          if ((GameCanvas2.frameCounter & 0x8) != 0) {
            FontCache.drawString(3, g, items[idx], itemX, textY, Graphics.TOP | Graphics.LEFT);
          }
          arrowIcons[0].drawTransformed(g, leftX, centerY, 10);
          arrowIcons[1].drawTransformed(g, rightX, centerY, 6);
        }
        else
        {
          FontCache.drawString(3, g, items[idx], itemX, textY, Graphics.TOP | Graphics.LEFT);
        }
      }
      else if ((type == 1) && (idx == selected))
      {
        if (checked[idx])
        {
          FontCache.drawString(3, g, items[idx], centerX, textY, Graphics.TOP | Graphics.HCENTER);
          
          int itemWidth = FontCache.measureString(3, items[idx]);
          
          arrowLeft.paint(g, centerX - itemWidth / 2, rowY, Graphics.VCENTER | Graphics.RIGHT);
          arrowRight.paint(g, centerX + itemWidth / 2, rowY, Graphics.VCENTER | Graphics.LEFT);
        }
        else
        {
          drawCentered(3, g, items[idx], centerX, textY);
        }
      }
      else
      {
        int itemWidth = FontCache.measureString(3, items[idx]);
        int itemX = centerX - itemWidth / 2;
        // Multi-row text boxes are left-aligned at a screen-based x unless an info screen is
        // shown; every other row is centred.
        if ((type != 0) || (visibleRows == 1) || (GameCanvas2.infoShown)) {
          FontCache.drawString(3, g, items[idx], itemX, textY, Graphics.TOP | Graphics.LEFT);
        } else {
          FontCache.drawString(3, g, items[idx], GameCanvas2.screenWidth / 2 - width / 2 + horizontalPadding(align) + 6, textY, Graphics.TOP | Graphics.LEFT);
        }
      }
      rowY += lineHeight;
      textY += lineHeight;
    }
    // Overflowing lists always show both scroll arrows because they wrap; a text box shows up only
    // when scrolled and down only while rows remain below.
    if (((type != 0) && (items.length > visibleRows)) || (scrollTop > 0)) {
      GameCanvas2.hudSprites[4].drawTransformed(g, x + width / 2, headerBottom, Graphics.HCENTER | Graphics.VCENTER);
    }
    if (((type != 0) && (items.length > visibleRows)) || (scrollTop + visibleRows < items.length)) {
      GameCanvas2.hudSprites[3].drawTransformed(g, x + width / 2, y + height - bottomPadding(align), Graphics.HCENTER | Graphics.VCENTER);
    }
  }
  
  public final void draw(Graphics g, int translateX, int translateY)
  {
    // The horizontal position comes from posX alone, while the vertical one adds posY to the
    // caller's offset.
    translateX = posX;
    translateY += posY;
    if ((type == 4) || (type == 1) || (type == 5) || (type == 0))
    {
      if (type == 5)
      {
        // Tables use align 15, so drawItems draws no frame and this fill is their only backdrop.
        g.setColor(65536);
        g.fillRect(translateX, translateY, width, height);
      }
      drawItems(g, translateX, translateY, align);
    }
    else if (type == 3)
    {
      drawFrame(g, translateX, translateY, GameCanvas2.screenWidth, GameCanvas2.screenHeight, align, true);
      
      int y = translateY + subMenu.height;
      if (subMenu.height >= height / 2)
      {
        drawSeparator(g, translateX, y);
        y += borderSize / 2;
        FontCache.drawString(3, g, GameCanvas2.texts[11], translateX + width / 2, y, 1);
        y += FontCache.lineHeights[3] + (borderSize / 2);
      }
      // Each of the three tiers takes two font lines: name and stats, or a blank line when its
      // code is -1, matching the height reserved in createInfo.
      for (int j = 0; j <= 2; j++)
      {
        drawSeparator(g, translateX, y);
        owner.checkSprite.paintAligned(g, j, halfTile, y + FontCache.lineHeights[3], 6);
        
        int x = halfTile + owner.checkSprite.getWidth() + quarterTile;
        int id = owner.tierCodes[j][0];
        if (id == -1)
        {
          y += FontCache.lineHeights[3];
        }
        else
        {
          FontCache.drawString(3, g, GameCanvas2.getText(owner.itemIds[j][id]), x, y, Graphics.TOP | Graphics.LEFT);
          y += FontCache.lineHeights[3];
          if (id != -1)
          {
            int stepperIndex = 1;
            if (j == 2) {
              stepperIndex = 4;
            }
            drawPriceRow(g, x, y, stepperIndex, 0, owner.getStat(j, 0));
            
            int value = owner.getExtra(j, 0);
            if (value != -1)
            {
              int columnWidth = (width - (halfTile << 1) - owner.checkSprite.getWidth()) / 3;
              drawPriceRow(g, x + columnWidth, y, 0, 0, value);
            }
          }
        }
        y += FontCache.lineHeights[3];
      }
      subMenu.drawItems(g, translateX, translateY, 15);
    }
    else if (type == 2)
    {
      int y = translateY + contentY;
      // Paged text always spans the screen width and is filled only when some border is present.
      drawFrame(g, translateX, translateY, GameCanvas2.screenWidth, height, align, align != 15);
      
      int textX = translateX + horizontalPadding(align);
      if (image != null)
      {
        int imageX = translateX;
        if (iconAlign == 8) {
          imageX += width - image.width;
        } else {
          textX += image.width;
        }
        // Until animTime reaches 500, the picture is drawn through Camera.drawProgress, anchored
        // at the bottom of the box.
        if (animTime < 500) {
          Camera.drawProgress(g, 0, animTime, 500, 2, image, imageX, translateY + height - image.height, image.width, image.height);
        } else {
          image.drawTransformed(g, imageX, translateY + height, Graphics.BOTTOM | Graphics.LEFT);
        }
      }
      for (int i = 0; i < visibleRows; i++)
      {
        int idx = scrollTop + i;
        if (idx > cursorRow) {
          break;
        }
        int drawX = textX;
        if (centerText) {
          drawX = translateX + (width - FontCache.measureString(3, items[idx])) / 2;
        }
        if (idx != cursorRow) {
          FontCache.drawString(3, g, items[idx], drawX, y, 0);
        } else {
          FontCache.drawString(3, g, items[idx].substring(0, cursorChar), drawX, y, 0);
        }
        y += lineHeight;
      }
      if (confirmable)
      {
        y = translateY + (height - 1);
        int iconOffset = width - GameCanvas2.hudSprites[2].width;
        button.paint(g, translateX, y, 4);
        GameCanvas2.hudSprites[2].drawTransformed(g, translateX + iconOffset, y, Graphics.BOTTOM | Graphics.LEFT);
      }
    }
    // Non-paged menus call drawFrameBuffer over their inner area until animTime reaches 500, and
    // draw soft keys only while they are the current menu.
    if (type != 2)
    {
      if (animTime < 500)
      {
        translateX += horizontalPadding(align);
        translateY += topPadding(align);
        
        GameCanvasScreen.drawFrameBuffer(g, translateX, translateY, innerWidth(width, align), height - totalPadding(align));
      }
      if (GameCanvas2.currentMenu == this)
      {
        int softKeys = 0;
        if ((nextMenu != null) || (prevBlocked)) {
          softKeys = 1;
        }
        if ((prevMenu != null) || (nextBlocked) || (confirmable) || (type == 1)) {
          softKeys |= 0x2;
        }
        GameCanvas2.drawSoftKeys(g, softKeys);
      }
    }
  }
  
  /**
   * The text and arrow icons always use font 3, whatever fontIndex is. The arrows are centred on
   * the line, 2 pixels outside the text.
   */
  public static void drawCentered(int fontIndex, Graphics g, String text, int x, int y)
  {
    int width = FontCache.measureString(3, text);
    
    int h = FontCache.lineHeights[3];
    x -= width / 2;
    FontCache.drawString(3, g, text, x, y, 0);
    
    y += (h - arrowIcons[0].height) / 2;
    arrowIcons[0].drawTransformed(g, x - 2, y, Graphics.TOP | Graphics.RIGHT);
    arrowIcons[1].drawTransformed(g, x + width + 2, y, Graphics.TOP | Graphics.LEFT);
  }
  
  public static void drawFrame(Graphics g, int x, int y, int width, int height, int align, boolean backdrop)
  {
    if (backdrop)
    {
      g.setColor(65536);
      g.fillRect(x, y, width, height);
    }
    // align bits 4, 8, 1 and 2 leave out the left, right, top and bottom border
    boolean hasLeft = (align & 0x4) == 0;
    boolean hasRight = (align & 0x8) == 0;
    boolean hasTop = (align & 0x1) == 0;
    boolean hasBottom = (align & 0x2) == 0;
    
    // Edge tiles between the corners: one more covers a leftover part tile, and each side left out
    // adds one where its corner would be. Example: width 100 and 16-pixel tiles give 4 + 1 = 5
    // tiles, drawn from x + 16 to x + 96.
    int tilesX = width / tileWidth - 2;
    if (width % tileWidth != 0) {
      tilesX++;
    }
    if (!hasLeft) {
      tilesX++;
    }
    if (!hasRight) {
      tilesX++;
    }
    int tilesY = height / tileHeight - 2;
    if (height % tileHeight != 0) {
      tilesY++;
    }
    if (!hasTop) {
      tilesY++;
    }
    if (!hasBottom) {
      tilesY++;
    }
    int px = x;
    if (hasLeft) {
      px += tileWidth;
    }
    int py = y + height - tileHeight;
    for (int tile = 0; tile < tilesX; tile++)
    {
      if (hasTop) {
        borderTiles[4].draw(g, px, y);
      }
      if (hasBottom) {
        borderTiles[5].draw(g, px, py);
      }
      px += tileWidth;
    }
    // px is reused here as the vertical position along the side edges.
    px = y;
    if (hasTop) {
      px += tileHeight;
    }
    int rightX = x + width - tileWidth;
    for (int tile = 0; tile < tilesY; tile++)
    {
      if (hasLeft) {
        borderTiles[6].draw(g, x, px);
      }
      if (hasRight) {
        borderTiles[7].draw(g, rightX, px);
      }
      px += tileHeight;
    }
    // Corners are drawn last so they cover any edge tile that overlaps them.
    if ((hasLeft) && (hasTop)) {
      borderTiles[0].draw(g, x, y);
    }
    if ((hasRight) && (hasTop)) {
      borderTiles[1].draw(g, rightX, y);
    }
    if ((hasLeft) && (hasBottom)) {
      borderTiles[2].draw(g, x, py);
    }
    if ((hasRight) && (hasBottom)) {
      borderTiles[3].draw(g, rightX, py);
    }
  }
}
