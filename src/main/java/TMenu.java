/*
 * Draws and drives the reader's list menus: a main menu plus settings, font, options and slide
 * sub-menus, all sharing one set of static state. Each show method builds an item array and hands
 * it to openMenu, which stops the page loader, enters state 3 and records the menu in subState.
 * The method then paints the dialog chrome over a captured page image and calls redraw for the
 * list. handleKey reads ReaderScreen.pendingAction, moves the highlight or acts on item topIndex +
 * selected according to subState, and edits ReaderScreen settings in place. Going back to the page
 * passes through applyPageSettings, which reloads the font only when the page no longer matches
 * the settings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TMenu {
   public static String title = "";
   /**
    * Panel width in pixels; list rows, the title-bar highlight, the scroll arrows and the colour
    * swatches are all placed against it.
    */
   public static int width;
   /**
    * Width of the column at the right screen edge that holds the two label boxes; drawDialog
    * centres the select and back labels inside it.
    */
   public static int rightMargin;
   public static String[] items;
   /**
    * Number of list rows that fit in the panel; openMenu and handleKey keep selected below it.
    */
   public static int visibleRows;
   /**
    * Row of the highlight within the visible window, not an item index; the highlighted item is
    * items[topIndex + selected].
    */
   public static int selected;
   /**
    * Index of the first item shown; handleKey scrolls by changing it together with selected.
    */
   public static int topIndex;

   /**
    * Index of the back item in the options menu: 9 when the four colour rows are present, 5
    * otherwise.
    */
   private static byte backIndex;
   /**
    * A page-loader buffer image that drawFrame paints the menu chrome into; drawDialog copies it
    * for every sub-menu until applyPageSettings clears it.
    */
   private static Image frameImage;
   private static Graphics frameGraphics;
   /**
    * Time after which handleKey redraws the list to remove the access-denied message; 0 means no
    * message is pending.
    */
   private static long messageUntil = 0L;
   /**
    * Index of the back item in the font menu, which is the font count plus 3.
    */
   private static int fontBackIndex;

   public static byte defaultBackIndex = 4;
   /**
    * Settings-menu layout, set by showSettingsMenu and read by handleKey to route its rows.
    */
   public static byte lightItem;
   public static byte settingsBackItem;
   public static byte settingsItemCount;

   /**
    * Single glyph codes drawn through the menu font, or decoded into strings for the border labels
    * in showOptionsMenu.
    */
   public static final byte[] arrowUpIcon = new byte[] { (byte)134 };
   public static final byte[] arrowDownIcon = new byte[] { (byte)135 };
   private static final byte[] arrowLeftIcon = new byte[] { (byte)136 };
   private static final byte[] spareKey = new byte[] { (byte)137 };
   /**
    * Font used for every menu string; all row and box positions are derived from its height.
    */
   public static TMyFont font;

   /**
    * Points frameImage and frameGraphics at the page-loader buffer that bufferIndex picks for the
    * current scrollPos, so the menu is painted over that buffer.
    */
   private static final void loadFrame() {
      int index = ReaderScreen.pageLoader.bufferIndex(ReaderScreen.scrollPos);
      frameImage = ReaderScreen.pageLoader.images[index];
      frameGraphics = ReaderScreen.pageLoader.graphics[index];
   }

   /**
    * Paints the menu chrome once into the captured page buffer: the page, a diagonal hatch over
    * it, the white panel with outline and shadow, and the two label boxes. drawDialog copies
    * whatever this leaves in frameImage, so the sub-menus depend on showMainMenu having run first.
    */
   private static final void drawFrame() {
      ReaderScreen.delayUntil = 0L;
      loadFrame();
      frameGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
      hxshared.drawImage(frameImage, frameGraphics, 0);

      // Diagonal hatch overlay
      frameGraphics.setGrayScale(255);
      // Each line runs 10 pixels down and right; lines start every 2 pixels across and every 10
      // down. Starting x at -10 and running y one band past the bottom lets the slanted lines
      // reach the left and bottom edges.
      for(int y = 0; y < ReaderScreen.screenHeight + 10; y += 10) {
         for(int x = -10; x < ReaderScreen.screenWidth; x += 2) {
            frameGraphics.drawLine(x, y, x + 10, y + 10);
         }
      }

      // White panel
      frameGraphics.setGrayScale(255);
      frameGraphics.fillRect(2, 4, width - 2, ReaderScreen.screenHeight - 6);
      frameGraphics.fillRect(2, 2, width - 3, 2);

      // Panel outline
      frameGraphics.setGrayScale(0);
      frameGraphics.drawLine(2, 2, width - 2, 2);                         // top
      frameGraphics.drawLine(2, 2, 2, ReaderScreen.screenHeight - 3);      // left
      frameGraphics.drawLine(2, ReaderScreen.screenHeight - 3, width - 5, ReaderScreen.screenHeight - 3);  // bottom line
      frameGraphics.drawLine(width - 2, 2, width - 2, ReaderScreen.screenHeight - 6);  // right vertical
      // Bottom shadow and cut corner
      frameGraphics.drawLine(3, ReaderScreen.screenHeight - 2, width - 2, ReaderScreen.screenHeight - 2);
      frameGraphics.drawLine(width - 6, ReaderScreen.screenHeight - 2, width - 2, ReaderScreen.screenHeight - 6);
      frameGraphics.drawLine(width - 7, ReaderScreen.screenHeight - 2, width - 3, ReaderScreen.screenHeight - 6);

      // Right-hand shadow
      int rightX = 4 + width;
      // Offsets from width + 4 put the two shadow columns at width and width + 1, just right of
      // the outline at width - 2.
      frameGraphics.drawLine(rightX - 5, 4, rightX - 3, 4);
      frameGraphics.drawLine(rightX - 5, 5, rightX - 3, 5);
      frameGraphics.drawLine(rightX - 4, 4, rightX - 4, ReaderScreen.screenHeight - 5);
      frameGraphics.drawLine(rightX - 3, 4, rightX - 3, ReaderScreen.screenHeight - 5);
      frameGraphics.drawLine(rightX - 6, ReaderScreen.screenHeight - 2, rightX - 3, ReaderScreen.screenHeight - 5);
      frameGraphics.drawLine(rightX - 7, ReaderScreen.screenHeight - 2, rightX - 4, ReaderScreen.screenHeight - 5);
      frameGraphics.drawLine(rightX - 8, ReaderScreen.screenHeight - 2, rightX - 5, ReaderScreen.screenHeight - 5);

      // Upper label box
      int upperBoxY = ReaderScreen.screenHeight - 15 - font.height * 2;
      // Label boxes are stacked from the bottom: screenHeight 208 and font height 10 put the upper
      // box at y 173 and the lower at 189. Each box is font height + 2 tall with a shadow line at
      // y + 13, so the two never overlap. drawDialog recomputes the same two y values to place its
      // labels.
      drawLabelBox(frameGraphics, upperBoxY);

      // Lower label box
      int lowerBoxY = ReaderScreen.screenHeight - 9 - font.height;
      drawLabelBox(frameGraphics, lowerBoxY);
   }

   /**
    * Restores the captured frame into the screen buffer, writes the menu title and the two
    * right-hand labels, and inverts the title bar. title here is the parameter, which hides the
    * static field of the same name.
    */
   private static final void drawDialog(String title, String selectLabel, String backLabel) {
      synchronized(Common.paintLock) {
         ReaderScreen.bufferGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
         ReaderScreen.bufferGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         int upperBoxY = ReaderScreen.screenHeight - 15 - font.height * 2;
         int lowerBoxY = ReaderScreen.screenHeight - 9 - font.height;
         // Labels are centred in the right-hand column: screenWidth 176, rightMargin 40 and a
         // 20-pixel label give x = 176 - 2 - 20 - 10 = 144. That lies inside the box drawLabelBox
         // draws from 134 to 172.
         font.drawString(ReaderScreen.bufferGraphics, ReaderScreen.screenWidth - 2 - rightMargin / 2 - font.stringWidth(selectLabel) / 2, upperBoxY + 2, selectLabel);
         font.drawString(ReaderScreen.bufferGraphics, ReaderScreen.screenWidth - 2 - rightMargin / 2 - font.stringWidth(backLabel) / 2, lowerBoxY + 2, backLabel);
         font.drawString(ReaderScreen.bufferGraphics, 4, 4, title);
         hxshared.invert(3, 3, width - 5, font.height + 2, ReaderScreen.bufferGraphics, ReaderScreen.directGraphics);
      }
   }

   /**
    * Repaints the list body: blanks the panel below the title bar, draws the rows from topIndex
    * on, adds scroll arrows, then highlights the selection and flushes to the screen. Row r sits
    * at y = 8 + fh + r * (fh + 1); font height 10 puts rows at 18, 29, 40 and so on.
    * refreshSelection takes the paint lock itself and runs after it is released.
    */
   public static final void redraw() {
      synchronized(Common.paintLock) {
         ReaderScreen.bufferGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
         ReaderScreen.bufferGraphics.setGrayScale(255);
         ReaderScreen.bufferGraphics.fillRect(4, font.height + 5, width - 7, ReaderScreen.screenHeight - 10 - font.height);
         ReaderScreen.bufferGraphics.fillRect(4, ReaderScreen.screenHeight - 5, width - 8, 1);
         ReaderScreen.bufferGraphics.fillRect(4, ReaderScreen.screenHeight - 4, width - 9, 1);

         int row = 0;
         // Stops at whichever comes first, the window height or the end of items, so short menus
         // leave blank rows.
         while(row < visibleRows && row + topIndex < items.length) {
            font.drawString(ReaderScreen.bufferGraphics, 6, 8 + font.height + row * (font.height + 1), items[row + topIndex]);
            row++;
         }

         // The up arrow marks the first visible row when items are hidden above. The down arrow
         // marks the last window slot when items remain below.
         if (topIndex > 0) {
            font.drawBytes(ReaderScreen.bufferGraphics, width - 10, 8 + font.height, arrowUpIcon, 0, 1, false, false);
         }
         if (topIndex + visibleRows < items.length) {
            font.drawBytes(ReaderScreen.bufferGraphics, width - 10, 8 + font.height + (font.height + 1) * (visibleRows - 1), arrowDownIcon, 0, 1, false, false);
         }
      }

      refreshSelection();
      Common.flushScreen();
      // A failed open recorded elsewhere is reported here once; messageUntil lets handleKey
      // repaint the list three seconds later to remove the message.
      if (ReaderScreen.openFailed) {
         ReaderScreen.openFailed = false;
         messageUntil = System.currentTimeMillis() + 3000L;
         Common.showMessage("ACCESS DENIED");
      }
   }

   /**
    * Moves the highlight within the current window without redrawing the list: the old row is
    * inverted back, selected changes, then the new row is inverted. The repaint covers three rows
    * starting one above the new selection, which includes the old row after a one-row move. With
    * font height 10 and new row 2, y = 7 + 10 + 11 = 28 and height 33. newIndex is a window row,
    * not an item index.
    */
   public static final void moveSelection(int newIndex) {
      refreshSelection();
      selected = newIndex;
      refreshSelection();
      Common.repaint(4, 7 + font.height + (font.height + 1) * (selected - 1), width - 7, (font.height + 1) * 3);
   }

   /**
    * Shared setup for every menu: stops page loading, enters state 3, records the menu in subState
    * and resets scrolling. initialSelection is an item index, and the loop slides the window down
    * until it fits. With 4 visible rows, an initial selection of 6 ends as topIndex 3 and selected
    * 3, still item 6.
    */
   private static final void openMenu(int subState, String[] items, int initialSelection) {
      ReaderScreen.pageLoader.stop();
      ReaderScreen.state = 3;
      ReaderScreen.subState = subState;
      TMenu.items = items;
      selected = initialSelection;
      topIndex = 0;
      while(selected >= visibleRows) {
         --selected;
         ++topIndex;
      }
   }

   /**
    * Replaces one label and repaints the whole list; index is an item index, so the row need not
    * be visible.
    */
   public static final void setItem(int index, String text) {
      refreshSelection();
      items[index] = text;
      redraw();
   }

   // Applies the per-item polarity stored in the flag string
   private static final boolean flagValue(boolean flag, int index) {
      // An 'n' at this position of the flag string flips the displayed state, so one
      // item label can read on while the stored flag is false.
      return flag ^ Common.strings[118].charAt(index) == 'n';
   }

   /**
    * Opens the top-level menu, the only one that calls drawFrame, so it captures a fresh
    * background for the sub-menus. Its five items map in order to handleKey's sub-state 0 cases:
    * open the res/book resource, settings, help, return to reading and exit. index is the item to
    * highlight, e.g. 1 when coming back from settings.
    */
   public static final void showMainMenu(int index) {
      ReaderScreen.pageLoader.stop();
      ReaderScreen.state = 3;
      ReaderScreen.eventSignal.signal();
      Common.prepare();
      String[] items = new String[]{
            Common.strings[124],
            Common.strings[1],
            Common.strings[3],
            Common.strings[4],
            Common.strings[5]
      };
      openMenu(0, items, index);
      drawFrame();
      drawDialog(Common.strings[6], Common.strings[7], Common.strings[8]);
      redraw();
   }

   /**
    * Builds the settings list (font, options, slide show, optional light, back) under sub-state 2
    * and redraws over the existing frame. index lets each sub-menu's back action highlight the row
    * that opened it: 0 from fonts, 1 from options, 2 from slides.
    */
   public static final void showSettingsMenu(int index) {
      Common.prepare();
      if (TLightController.getInstance().isSupported()) {
         // The light item only exists when the light controller is supported; the back item always
         // follows the last real item, so the array length and both indices must change together.
         lightItem = 3;
         settingsBackItem = 4;
         settingsItemCount = 5;
      } else {
         lightItem = 127;
         settingsBackItem = 3;
         settingsItemCount = 4;
      }

      String[] items = new String[settingsItemCount];
      items[0] = Common.strings[12];
      items[1] = Common.strings[15];
      items[2] = Common.strings[83];
      // The light label shows the level 1 to 5, or a separate string when the level is 0.
      if (TLightController.getInstance().isSupported()) {
         if (ReaderScreen.lightLevel != 0) {
            items[lightItem] = Common.strings[16] + ReaderScreen.lightLevel;
         } else {
            items[lightItem] = Common.strings[16] + Common.strings[89];
         }
      }
      items[settingsBackItem] = Common.strings[4];
      openMenu(2, items, index);
      drawDialog(Common.strings[26], Common.strings[7], Common.strings[8]);
      redraw();
   }

   /**
    * Lists three delay rows, one style row and back under sub-state 8. handleKey rebuilds each
    * delay label in the same format after a change, so the two must stay in step.
    */
   public static final void showSlideMenu(int index) {
      Common.prepare();
      String[] items = new String[5];
      for(int i = 0; i < 3; ++i) {
         items[i] = Common.strings[80] + (i + 1) + Common.strings[81] + ReaderScreen.slideDelays[i];
      }
      items[3] = Common.slideStyleText();
      items[4] = Common.strings[4];
      openMenu(8, items, index);
      drawDialog(Common.strings[82], Common.strings[7], Common.strings[8]);
      redraw();
   }

   /**
    * Builds the display options under sub-state 6. A colour display gets four extra rows at 5 to
    * 8, whose swatches drawColorSwatches paints, and this pushes back from 5 to 9.
    */
   public static final void showOptionsMenu(int index) {
      Common.prepare();
      if (Common.colorDisplay) {
         backIndex = 9;
      } else {
         backIndex = 5;
      }

      String[] items = new String[backIndex + 1];
      // Rows 0 and 4 pass through flagValue with positions 8 and 9; handleKey builds them the same
      // way when toggling.
      items[0] = Common.onOffLabel(Common.strings[44], flagValue(ReaderScreen.scrollBarVisible, 8));
      items[1] = TStatusBar.getLabel();
      items[2] = Common.onOffLabel(Common.strings[46] + hxshared.decode(arrowLeftIcon, 0, 1), ReaderScreen.leftBorder);
      items[3] = Common.onOffLabel(Common.strings[46] + hxshared.decode(arrowDownIcon, 0, 1), ReaderScreen.topBorder);
      items[4] = Common.onOffLabel(Common.strings[47], flagValue(ReaderScreen.inverted, 9));
      if (Common.colorDisplay) {
         items[5] = Common.strings[121];
         items[6] = Common.strings[122];
         items[7] = Common.strings[126];
         items[8] = Common.strings[132];
      }
      items[backIndex] = Common.strings[4];
      openMenu(6, items, index);
      drawDialog(Common.strings[48], Common.strings[7], Common.strings[8]);
      redraw();
   }

   /**
    * Lists two toggles, a separator at 2, one row per font from 3, and back at count + 3, under
    * sub-state 4. handleKey maps a font row back to its font as item - 3.
    */
   public static final void showFontMenu() {
      Common.prepare();
      // Room for the fonts plus the three fixed rows before them and back after them.
      String[] items = new String[TFontManager.count + 1 + 3];
      items[0] = Common.onOffLabel(Common.strings[99], flagValue(ReaderScreen.fontSize != 0, 0));
      items[1] = Common.onOffLabel(Common.strings[108], flagValue(!ReaderScreen.justify, 1));
      items[2] = "-----------";

      int currentSelection = 0;
      for(int i = 0; i < TFontManager.count; ++i) {
         // The label is the file name without folder or extension, from after the last backslash
         // to the first dot, e.g. fonts\big.fnt gives big. With no dot the name runs to the end.
         int dotIndex = TFontManager.fileNames[i].indexOf(".", 0);
         if (dotIndex < 0) {
            dotIndex = TFontManager.fileNames[i].length();
         }
         int slashIndex = TFontManager.fileNames[i].lastIndexOf('\\');
         if (slashIndex < 0) {
            slashIndex = 0;
         } else {
            ++slashIndex;
         }
         items[i + 3] = TFontManager.fileNames[i].substring(slashIndex, dotIndex);
         // Preselects the row of the font whose id matches fontId; if none matches the
         // selection starts at the first item.
         if (TFontManager.ids[i] == ReaderScreen.fontId) {
            currentSelection = i + 3;
         }
      }
      items[TFontManager.count + 3] = Common.strings[4];
      fontBackIndex = TFontManager.count + 3;
      openMenu(4, items, currentSelection);
      drawDialog(Common.strings[49], Common.strings[7], Common.strings[8]);
      redraw();
   }

   /**
    * Brings the page loader in line with the menu settings. It drops the frame references first so
    * the next main menu captures a new background. When no file is open it asks ReaderScreen to
    * open an empty path and returns false; callers enter reading state 11 only on true.
    */
   public static final boolean applyPageSettings() {
      Common.prepare();
      TMyFont newFont = null;
      frameImage = null;
      frameGraphics = null;

      int bgColor;
      int textColor;
      // Inversion is applied by swapping the palette entries, so the comparison below sees the
      // colours after inversion.
      if (ReaderScreen.inverted) {
         bgColor = hxshared.palette[ReaderScreen.textColor];
         textColor = hxshared.palette[ReaderScreen.backgroundColor];
      } else {
         textColor = hxshared.palette[ReaderScreen.textColor];
         bgColor = hxshared.palette[ReaderScreen.backgroundColor];
      }

      // Reload only when the loaded page no longer matches the current settings
      if (ReaderScreen.fontId != ReaderScreen.pageLoader.font.fontId
            || ReaderScreen.pageLoader.font.viewMode != ReaderScreen.viewMode
            || ReaderScreen.pageLoader.font.fontSize != ReaderScreen.fontSize
            || ReaderScreen.pageLoader.font.inverted != ReaderScreen.inverted
            || ReaderScreen.pageLoader.font.justify != ReaderScreen.justify
            || (ReaderScreen.pageLoader.font.backgroundType == 0
               && (ReaderScreen.pageLoader.font.textColor != textColor || ReaderScreen.pageLoader.font.background != bgColor))) {
         // Shows the loading message and releases the current font before loading the one at the
         // index matching fontId. Colour differences force a reload only when the loaded font's
         // backgroundType is 0.
         Common.showMessage(Common.strings[50]);
         ReaderScreen.pageLoader.releaseFont();
         newFont = TFontManager.loadFont(TFontManager.indexOf(ReaderScreen.fontId), ReaderScreen.fontSize, ReaderScreen.viewMode);
         ReaderScreen.settingsChanged = true;
      }

      // settingsChanged is also set by toggles in the sub-menus, so settings are re-applied and
      // bookmarks saved even when no reload was needed here; newFont is then still null.
      if (ReaderScreen.settingsChanged) {
         // setFont receives null when only flags changed; any exception from it is dropped, so
         // bookmarks are still saved.
         try {
            ReaderScreen.pageLoader.setFont(newFont);
         } catch (Exception e) {
            // ignored
         }
         ReaderScreen.saveBookmarks();
      }

      // Clears the busy flag whether or not a reload happened.
      Common.setBusy(false);
      if (ReaderScreen.currentFile == null) {
         ReaderScreen.openBook("");
         return false;
      }
      return true;
   }

   /**
    * Draws one right-hand label box at height y. It has a white interior and a black rectangle
    * font height + 2 tall starting rightMargin + 2 pixels from the right edge, with a shadow line
    * below it and a shadow column to its right. It resets the clip itself, so any Graphics can be
    * passed.
    */
   public static final void drawLabelBox(Graphics g, int y) {
      g.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
      g.setGrayScale(255);
      g.fillRect(ReaderScreen.screenWidth - 1 - rightMargin, y + 1, rightMargin - 3, font.height + 1);
      g.setGrayScale(0);
      g.drawRect(ReaderScreen.screenWidth - 2 - rightMargin, y, rightMargin - 2, font.height + 2);
      g.drawLine(ReaderScreen.screenWidth - 1 - rightMargin, y + 3 + font.height, ReaderScreen.screenWidth - 6, y + 3 + font.height);
      int rightX = ReaderScreen.screenWidth - 3;
      g.drawLine(rightX, y, rightX, y + font.height);
      g.drawLine(rightX - 2, y + font.height + 1, rightX - 2, y + font.height + 1);
   }

   /**
    * On a colour display, in the options menu only, paints a square beside rows 5 to 8 in the
    * current text, background, band or bar colour. Width 150 and font height 10 put a swatch on
    * window row 1 at x 134, y 28, 11 pixels square. It runs after the highlight is inverted, so it
    * is drawn over it.
    */
   private static final void drawColorSwatches() {
      if (Common.colorDisplay && ReaderScreen.subState == 6) {
         for(int row = 0; row < visibleRows && row + topIndex < items.length; ++row) {
            boolean drawSwatch = false;
            // Tests use the item index, so each colour stays with its item when the window is
            // scrolled.
            if (row + topIndex == 5) {
               ReaderScreen.bufferGraphics.setColor(hxshared.palette[ReaderScreen.textColor]);
               drawSwatch = true;
            }
            if (row + topIndex == 6) {
               ReaderScreen.bufferGraphics.setColor(hxshared.palette[ReaderScreen.backgroundColor]);
               drawSwatch = true;
            }
            if (row + topIndex == 7) {
               ReaderScreen.bufferGraphics.setColor(hxshared.palette[ReaderScreen.bandColor]);
               drawSwatch = true;
            }
            if (row + topIndex == 8) {
               ReaderScreen.bufferGraphics.setColor(hxshared.palette[ReaderScreen.barColor]);
               drawSwatch = true;
            }
            if (drawSwatch) {
               ReaderScreen.bufferGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
               int x = width - font.height - 6;
               int y = 8 + font.height + row * (font.height + 1) - 1;
               ReaderScreen.bufferGraphics.fillRect(x, y, font.height + 1, font.height + 1);
               ReaderScreen.bufferGraphics.setGrayScale(0);
               ReaderScreen.bufferGraphics.drawRect(x - 1, y - 1, font.height + 2, font.height + 2);
            }
         }
      }
   }

   /**
    * Inverts the selected window row, at y = 7 + fh + (fh + 1) * selected and fh + 1 tall, on both
    * the buffer and direct graphics. moveSelection calls it before and after changing selected. On
    * the last window row it also sets one black pixel near the panel's bottom right. It ends by
    * repainting the colour swatches.
    */
   public static final void refreshSelection() {
      synchronized(Common.paintLock) {
         hxshared.invert(
               4,
               7 + font.height + (font.height + 1) * selected,
               width - 7,
               font.height + 1,
               ReaderScreen.bufferGraphics,
               ReaderScreen.directGraphics
         );
         if (selected == visibleRows - 1) {
            ReaderScreen.bufferGraphics.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
            ReaderScreen.bufferGraphics.setGrayScale(0);
            ReaderScreen.bufferGraphics.drawLine(width - 4, ReaderScreen.screenHeight - 5, width - 4, ReaderScreen.screenHeight - 5);
         }
      }
      drawColorSwatches();
   }

   private static final boolean checkColorsAllowed() {
      // Colour changes are accepted only for fontId values 5 to 8; otherwise a message is shown
      // and state 20 holds it on screen for two seconds.
      if (ReaderScreen.fontId >= 5 && ReaderScreen.fontId <= 8) {
         return true;
      } else {
         Common.showMessage(Common.strings[123]);
         ReaderScreen.delayUntil = System.currentTimeMillis() + 2000L;
         ReaderScreen.state = 20;
         return false;
      }
   }

   /**
    * Consumes one pending key action: 1 and 2 move the highlight, 3 and 5 activate the item at
    * topIndex + selected according to subState, and 4 goes back. pendingAction is cleared at the
    * end on every path, so each key acts once.
    */
   public static final void handleKey() {
      // A message set by redraw is cleared lazily, on the next key after its time has passed.
      if (messageUntil != 0L && messageUntil < System.currentTimeMillis()) {
         messageUntil = 0L;
         redraw();
      }

      switch(ReaderScreen.pendingAction) {
         case 1:
            if (selected > 0) {
               moveSelection(selected - 1);
            } else if (topIndex > 0) {
               // At the top row with items hidden above, the window pages up. With 4 rows,
               // topIndex 5 and selected 0 become topIndex 1 and selected 3, so item 4, just above
               // the old top, is highlighted at the bottom.
               --topIndex;
               int i = 0;
               while (i < visibleRows - 1 && topIndex > 0) {
                  --topIndex;
                  ++selected;
                  ++i;
               }
               redraw();
            } else {
               // At the first item the highlight wraps to the last. With 6 items and 4 rows this
               // gives topIndex 2 and selected 3, item 5; with 3 items topIndex clamps to 0 and
               // selected to 2.
               topIndex = items.length - visibleRows;
               if (topIndex < 0) {
                  topIndex = 0;
               }
               selected = visibleRows - 1;
               if (selected > items.length - 1) {
                  selected = items.length - 1;
               }
               redraw();
            }
            ReaderScreen.pendingAction = 0;
            break;
         case 2:
            // Inside the window the highlight moves down one row; on the last item it wraps to the
            // first.
            if (selected < visibleRows - 1) {
               if (selected + topIndex < items.length - 1) {
                  moveSelection(selected + 1);
               } else {
                  topIndex = 0;
                  selected = 0;
                  redraw();
               }
            } else if (topIndex + selected < items.length - 1) {
               // Paging down highlights the next item and moves it up by up to visibleRows - 1
               // rows, never past the last full window. With 10 items and 4 rows, topIndex 0 and
               // selected 3 end at topIndex 4, selected 0. With 6 items, topIndex 1 and selected 3
               // stop at topIndex 2, selected 3.
               ++topIndex;
               int i = 0;
               while (i < visibleRows - 1 && topIndex < items.length - visibleRows) {
                  ++topIndex;
                  --selected;
                  ++i;
               }
               redraw();
            } else {
               topIndex = 0;
               selected = 0;
               redraw();
            }
            ReaderScreen.pendingAction = 0;
            break;
         case 3:
         case 5:
            switch(ReaderScreen.subState) {
               case 0:
                  // Main menu rows in the order showMainMenu builds them.
                  switch(topIndex + selected) {
                     case 0:
                        ReaderScreen.openBook("resource2:res/book");
                        break;
                     case 1:
                        showSettingsMenu(0);
                        break;
                     case 2:
                        // Pending settings are applied before the help text is opened.
                        applyPageSettings();
                        ReaderScreen.fallbackUsed = false;
                        ReaderScreen.openBook("resource:res/rmhelp.txt");
                        break;
                     case 3:
                        // Reading resumes in state 11 only when a file is open.
                        if (applyPageSettings()) {
                           ReaderScreen.state = 11;
                           ReaderScreen.subState = 0;
                           ReaderScreen.eventSignal.signal();
                        }
                        break;
                     case 4:
                        ReaderMIDlet.exit();
                  }
                  break;
               case 2:
                  // The item is held as a byte so it can be compared with lightItem, which is 127
                  // when lights are unsupported and therefore matches no row.
                  byte item = (byte)(topIndex + selected);
                  switch(topIndex + selected) {
                     case 0:
                        showFontMenu();
                        break;
                     case 1:
                        showOptionsMenu(0);
                        break;
                     case 2:
                        showSlideMenu(0);
                        break;
                     default:
                        if (item == lightItem) {
                           // The light level cycles 0 to 5 and back to 0, and only level 0
                           // switches the light off.
                           ReaderScreen.lightLevel++;
                           if (ReaderScreen.lightLevel > 5) {
                              ReaderScreen.lightLevel = 0;
                           }
                           if (TLightController.getInstance().isSupported()) {
                              if (ReaderScreen.lightLevel != 0) {
                                 setItem(lightItem, Common.strings[16] + ReaderScreen.lightLevel);
                              } else {
                                 setItem(lightItem, Common.strings[16] + Common.strings[89]);
                              }
                           }
                           Common.setLightEnabled(ReaderScreen.lightLevel > 0);
                        } else if (item == settingsBackItem) {
                           showMainMenu(1);
                        }
                  }
                  break;
               case 4:
                  switch(topIndex + selected) {
                     case 0:
                        // fontSize only toggles between 0 and 1 here.
                        if (ReaderScreen.fontSize != 0) {
                           ReaderScreen.fontSize = 0;
                        } else {
                           ReaderScreen.fontSize = 1;
                        }
                        setItem(0, Common.onOffLabel(Common.strings[99], flagValue(ReaderScreen.fontSize != 0, 0)));
                        ReaderScreen.settingsChanged = true;
                        break;
                     case 1:
                        ReaderScreen.justify = !ReaderScreen.justify;
                        setItem(1, Common.onOffLabel(Common.strings[108], flagValue(!ReaderScreen.justify, 1)));
                        ReaderScreen.settingsChanged = true;
                        break;
                     case 2:
                        break;
                     default:
                        // Rows past the separator are either back or a font. Choosing a font
                        // returns straight to settings, and &= turns inversion off if that font
                        // cannot be inverted. settingsChanged stays unset here because
                        // applyPageSettings compares fontId directly.
                        if (topIndex + selected == fontBackIndex) {
                           showSettingsMenu(0);
                        } else {
                           ReaderScreen.fontId = TFontManager.ids[topIndex + selected - 3];
                           ReaderScreen.inverted &= TFontManager.invertible[topIndex + selected - 3];
                           showSettingsMenu(0);
                        }
                  }
                  break;
               case 6:
                  // Back is tested before the switch because on a mono display backIndex is 5,
                  // which would otherwise reach the text-colour case.
                  if (topIndex + selected == backIndex) {
                     showSettingsMenu(1);
                     break;
                  }

                  switch(topIndex + selected) {
                     case 0:
                        ReaderScreen.scrollBarVisible = !ReaderScreen.scrollBarVisible;
                        setItem(0, Common.onOffLabel(Common.strings[44], flagValue(ReaderScreen.scrollBarVisible, 8)));
                        ReaderScreen.settingsChanged = true;
                        break;
                     case 1:
                        ReaderScreen.barMode++;
                        if (ReaderScreen.barMode > 2) {
                           ReaderScreen.barMode = 0;
                        }
                        setItem(1, TStatusBar.getLabel());
                        ReaderScreen.settingsChanged = true;
                        break;
                     case 2:
                        ReaderScreen.leftBorder = !ReaderScreen.leftBorder;
                        setItem(2, Common.onOffLabel(Common.strings[46] + hxshared.decode(arrowLeftIcon, 0, 1), ReaderScreen.leftBorder));
                        ReaderScreen.settingsChanged = true;
                        break;
                     case 3:
                        ReaderScreen.topBorder = !ReaderScreen.topBorder;
                        setItem(3, Common.onOffLabel(Common.strings[46] + hxshared.decode(arrowDownIcon, 0, 1), ReaderScreen.topBorder));
                        ReaderScreen.settingsChanged = true;
                        break;
                     case 4:
                        // Inversion needs an invertible current font; otherwise a message is held
                        // for two seconds in state 18.
                        if (!TFontManager.invertible[TFontManager.indexOf(ReaderScreen.fontId)]) {
                           Common.showMessage(Common.strings[120]);
                           ReaderScreen.delayUntil = System.currentTimeMillis() + 2000L;
                           ReaderScreen.state = 18;
                        } else {
                           ReaderScreen.inverted = !ReaderScreen.inverted;
                           setItem(4, Common.onOffLabel(Common.strings[47], flagValue(ReaderScreen.inverted, 9)));
                           ReaderScreen.settingsChanged = true;
                        }
                        break;
                     case 5:
                        if (5 != backIndex && checkColorsAllowed()) {
                           // Colours cycle through 16 palette entries and wrap to 0; redraw
                           // repaints the swatch.
                           ++ReaderScreen.textColor;
                           if (ReaderScreen.textColor >= 16) {
                              ReaderScreen.textColor = 0;
                           }
                           redraw();
                        }
                        break;
                     case 6:
                        if (checkColorsAllowed()) {
                           ++ReaderScreen.backgroundColor;
                           if (ReaderScreen.backgroundColor >= 16) {
                              ReaderScreen.backgroundColor = 0;
                           }
                           // Changing the background also resets the band colour to match it.
                           ReaderScreen.bandColor = ReaderScreen.backgroundColor;
                           redraw();
                        }
                        break;
                     case 7:
                        if (checkColorsAllowed()) {
                           // The band colour changes only when the page is not inverted; after a
                           // change the page loader's positions are reset.
                           if (!ReaderScreen.inverted) {
                              ++ReaderScreen.bandColor;
                              if (ReaderScreen.bandColor >= 16) {
                                 ReaderScreen.bandColor = 0;
                              }
                              redraw();
                              ReaderScreen.pageLoader.resetPositions();
                           } else {
                              Common.showMessage(Common.strings[127]);
                              ReaderScreen.delayUntil = System.currentTimeMillis() + 2000L;
                              ReaderScreen.state = 20;
                           }
                        }
                        break;
                     case 8:
                        // The bar colour cycles without the font check the other colours need.
                        ++ReaderScreen.barColor;
                        if (ReaderScreen.barColor >= 16) {
                           ReaderScreen.barColor = 0;
                        }
                        redraw();
                  }
                  break;
               case 8:
                  int i = topIndex + selected;
                  if (i < 3) {
                     // Delays rise in steps of 100 up to 2000, then wrap: 2000 becomes 2100 and is
                     // reset to 100.
                     ReaderScreen.slideDelays[i] += 100;
                     if (ReaderScreen.slideDelays[i] > 2000) {
                        ReaderScreen.slideDelays[i] = 100;
                     }
                     setItem(i, Common.strings[80] + (i + 1) + Common.strings[81] + ReaderScreen.slideDelays[i]);
                  } else if (i == 3) {
                     ++ReaderScreen.slideStyle;
                     if (ReaderScreen.slideStyle > 2) {
                        ReaderScreen.slideStyle = 0;
                     }
                     setItem(3, Common.slideStyleText());
                  } else {
                     // Back returns to settings with row 2, the slide-show entry, highlighted.
                     showSettingsMenu(2);
                  }
               default:
                  break;
            }
            break;
         // Back from each sub-menu returns to its parent with the opening row highlighted; from
         // the main menu it acts like returning to reading.
         case 4:
            switch(ReaderScreen.subState) {
               case 0:
                  if (applyPageSettings()) {
                     ReaderScreen.state = 11;
                     ReaderScreen.subState = 0;
                     ReaderScreen.eventSignal.signal();
                  }
                  break;
               case 2:
                  showMainMenu(1);
                  break;
               case 4:
                  showSettingsMenu(0);
                  break;
               case 6:
                  showSettingsMenu(1);
                  break;
               case 8:
                  showSettingsMenu(2);
            }
      }
      ReaderScreen.pendingAction = 0;
   }
}
