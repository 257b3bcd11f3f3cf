/*
 * Turns byte ranges of ReaderScreen.currentFile into rendered screen images, with the text laid
 * out by a background worker thread. Callers ask for a page through startForward or startBackward.
 * These cancel any page in progress and return early if a slot's recorded range already fits the
 * request; otherwise they pick a slot, set mode and wake the worker. The worker in run reads the
 * file one byte at a time into a line buffer and turns control bytes into breaks or drops them. It
 * wraps at spaces, punctuation or hyphen points, draws each line and any embedded image into the
 * slot's image, and then records the slot's byte range. mode is the handshake: callers set it to 1
 * or 2, the worker sets it back to 0 when done, and cancelAndWait polls it. setFont must run
 * before the first page, since run reads the font, glyphFlags and linesPerScreen on every page.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders one screen of text from ReaderScreen.currentFile into an off-screen image on a
 * background thread. Each slot keeps the byte range it shows in startPositions and endPositions,
 * and -1 marks a slot that holds no page.
 */
public class TPageLoader implements Runnable {
	/**
	 * With one slot every slot index comes out 0, so the wrap in startForward and the clamps in
	 * startBackward and releaseSlot all land on slot 0.
	 */
	public final int slotCount = 1;

	/**
	 * Start and end byte offsets of the page drawn in each slot; both are -1 while the slot is
	 * empty or its last render was cancelled or failed.
	 */
	public int [] startPositions = new int[slotCount];
	public int [] endPositions = new int[slotCount];
	public Image[] images = new Image[slotCount];
	public Graphics[] graphics = new Graphics[slotCount];
	public DirectGraphics[] directGraphics = new DirectGraphics[slotCount];
	public int currentSlot = 0;
	public TMyFont font;
	/**
	 * Static so that TStatusBar can scale the slideshow countdown by it; computeLinesPerScreen
	 * sets it.
	 */
	public static int linesPerScreen;
	private static int lineHeight;

	/**
	 * Set by cancel and cancelAndWait and tested on every pass of run's read loop, so a page in
	 * progress stops at the next byte; only startForward and startBackward clear it again.
	 */
	private boolean cancelRequested;
	private boolean stopRequested;
	/**
	 * 0 is idle, 1 renders forward and 2 renders backward; callers set it through setDirection,
	 * and the worker sets it back to 0 after each page, which is what cancelAndWait waits for.
	 */
	private int mode;
	/**
	 * Byte offset where the requested page starts (forward) or ends (backward).
	 */
	public int currentPage;
	/**
	 * Indexed by byte value; true marks a byte after which run may split a word with a drawn
	 * hyphen.
	 */
	private boolean[] glyphFlags = new boolean[256];
	private int dashWidth;
	private Thread worker;
	/**
	 * Index in run's line buffer where the current line may be broken; it is a field so that
	 * justifyLine can shift it when it inserts spaces before it.
	 */
	private int lastBreak;
	private TEvent wakeEvent;

	/**
	 * No font is set here; setFont must be called before the first page is requested, because run
	 * reads font on every page.
	 */
	public TPageLoader(int width, int height) {
		hxshared.freeMemory();
		wakeEvent = new TEvent();
		cancelRequested = false;
		stopRequested = false;
		mode = 0;

		for (int i = 0; i < slotCount; i++) {
			images[i] = Image.createImage(hxshared.imageWidth(width),
													height);
			graphics[i] = images[i].getGraphics();
			directGraphics[i] = DirectUtils.getDirectGraphics(graphics[i]);
		}
        resetPositions();

		worker = new Thread(this);
		worker.start();
		worker.setPriority(Thread.MIN_PRIORITY);
	}

	/**
	 * The signal wakes the worker blocked in run; the worker itself also calls this, with 0 when a
	 * page is done and with 1 to redo a backward page forward.
	 */
	private void setDirection(int modeNum) {
		mode = modeNum;
		wakeEvent.signal();
	}

	public void resetPositions() {
		for (int i = 0; i < slotCount; i++) {
			startPositions[i] = -1;
			endPositions[i] = -1;
		}
	}

	/**
	 * The slot that holds the page starting at pos, or the current slot when none does.
	 */
	public int bufferIndex(int pos) {
		for (int i = 0; i < slotCount; i++) {
			if (startPositions[i] == pos) {
				return i;
			}
		}
		return currentSlot;
	}

	/**
	 * Adding lineGap to the height lets the last line go without the gap below it, since n lines
	 * fit when n * (font.height + lineGap) <= available height. Example: screenHeight 208, lineGap
	 * 2, a 12-pixel bar, a top border and a 14-pixel font give 211 - 13 - 1 = 197, and 197 / 16 =
	 * 12 lines.
	 */
	private final void computeLinesPerScreen() {
		int availHeight = ReaderScreen.screenHeight + 1 + ReaderScreen.lineGap;
		if (ReaderScreen.barMode != 0) {
			availHeight -= TStatusBar.height + 1;
		}
		if (ReaderScreen.topBorder) {
			availHeight--;
		}
		lineHeight = font.height + ReaderScreen.lineGap;
		linesPerScreen = availHeight / lineHeight;
	}

	/**
	 * Passing null keeps the current font and only redoes the derived state; every cached page
	 * range is cleared at the end because line breaks depend on the font.
	 */
	public void setFont(TMyFont newFont) {
		if (newFont != null) {
			font = newFont;
		}
		dashWidth = font.charWidth((byte)'-');

		for (int i = 0; i < 256; i++) {
			glyphFlags[i] = false;
		}

		// Lines hold encoded bytes, not chars, so a listed character at or above 128 is found in
		// the code page's table of the upper 128 bytes and the byte 128 + j is flagged instead.
		byte[] reverseMap = null;
		if (font.codePage > 0) {
			reverseMap = TCPMan.mapTables[font.codePage - 1];
		}
		int numGlyphs = Common.strings[98].length();
		for (int i = 0; i < numGlyphs; i++) {
			char ch = Common.strings[98].charAt(i);
			if (ch >= 128 && reverseMap != null) {
				for (int j = 0; j < 128; j++) {
					if ((reverseMap[j] & 0xff) == ch) {
						glyphFlags[128 + j] = true;
						break;
					}
				}
			} else {
				glyphFlags[ch] = true;
			}
		}

		computeLinesPerScreen();
        resetPositions();
	}

	public void releaseFont() {
		font = null;
        hxshared.freeMemory();
	}

	/**
	 * Returns true when a render for pageBytePos has started or is already running. Returns false
	 * when a slot already holds a page starting there; matchSlot has then made that slot current
	 * and nothing is rendered.
	 */
	public boolean startForward(int pageBytePos) {
		// A request equal to the one in progress, and not cancelled, is left running instead of
		// being restarted.
		if (mode != 1 || currentPage != pageBytePos || cancelRequested) {
			cancelAndWait();
			if (!matchSlot(pageBytePos, -2)) {
				currentSlot++;
				if (currentSlot == slotCount) {
					currentSlot = 0;
				}
				currentPage = pageBytePos;
				cancelRequested = false;
				setDirection(1);
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Works like startForward but matches a slot whose page ends at pageBytePos, and steps the
	 * slot down, stopping at 0, instead of wrapping.
	 */
	public boolean startBackward(int pageBytePos) {
		if (mode != 2 || currentPage != pageBytePos || cancelRequested) {
			cancelAndWait();
			if (!matchSlot(-2, pageBytePos)) {
				currentSlot--;
				if (currentSlot < 0) {
					currentSlot = 0;
				}
				currentPage = pageBytePos;
				cancelRequested = false;
				setDirection(2);
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Blocks the caller until the worker is idle, polling every 50 ms; any exception, including an
	 * interrupted sleep, ends the wait silently.
	 */
	public void cancelAndWait() {
		cancelRequested = true;
		try {
			if (ReaderScreen.currentFile != null) {
				ReaderScreen.currentFile.abort();
			}
			while (mode != 0) {
				Thread.sleep(50);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Unlike cancelAndWait it returns at once and does not test currentFile for null.
	 */
	public void cancel() {
		cancelRequested = true;
		ReaderScreen.currentFile.abort();
	}

	/**
	 * Example: with size 2000, bytePos 500 gives 25; an empty file gives 100.
	 */
	private int progressPercent(int bytePos) {
		synchronized (ReaderScreen.currentFile) {
			if (ReaderScreen.currentFile.size > 0) {
				return bytePos * 100 / ReaderScreen.currentFile.size;
			}
			return 100;
		}
	}

	// justifies a line by doubling spaces between words until it fills maxWidth
	private int justifyLine(byte[] buf, int end, int used, int maxWidth, int spaceW) {
		// end is the length of the line to widen and used is the number of filled bytes in buf;
		// the width is measured before trailing spaces are trimmed, so each trimmed space takes
		// spaceW off.
		int lineFillW = font.textWidth(buf, end);
		int numSpaces = 0;
		int readPos;
		int outPos;

		while (end > 0 && buf[end - 1] == ' ') {
			end--;
			lineFillW = lineFillW - spaceW;
		}

		// Leading spaces are skipped so indentation is never widened; outPos is where each scan
		// restarts.
		outPos = 0;
		while (outPos < end && buf[outPos] == ' ') {
			outPos++;
		}
		readPos = outPos;

		int stuckFails = 0;

		while (lineFillW + spaceW <= maxWidth && used < 95) {
			while (readPos < end && buf[readPos] != ' ') {
				readPos++;
			}
			// A scan that reaches the end without finding a space restarts at outPos; the third
			// such scan ends the loop, so a line with no inner space gets no padding.
			if (readPos == end) {
				stuckFails++;
				if (stuckFails == 3) {
					break;
				}
				readPos = outPos;
				continue;
			}
			// Shifts buf[readPos..used] right by one, which duplicates the space at readPos and
			// also moves the bytes carried over past the line.
			int bytesToMove = used - readPos + 1;
			if (bytesToMove > 0) {
				System.arraycopy(buf, readPos, buf, readPos + 1, bytesToMove);
			}
			end++;
			used++;
			numSpaces++;
			// Keeps lastBreak on the same byte after the shift.
			if (readPos <= lastBreak) {
				lastBreak++;
			}
			// Skipping the whole run of spaces sends the next insertion to the next gap, so the
			// padding spreads across the line.
			while (readPos < end && buf[readPos] == ' ') {
				readPos++;
			}
			if (readPos >= end) {
				readPos = outPos;
			}
			lineFillW = lineFillW + spaceW;
		}

		return numSpaces;
	}

	/**
	 * Paints alternating background and band colours, one stripe per text row, from the top of the
	 * text area to the bottom of the screen.
	 */
	private void drawBands(Graphics g) {
		g.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
		int ypos = 0;
		if (ReaderScreen.barMode == 1) {
			ypos += TStatusBar.height;
		}
		int stripe = 0;
		while (ypos < ReaderScreen.screenHeight) {
			if ((stripe & 1) == 0) {
				g.setColor(hxshared.palette[ReaderScreen.backgroundColor]);
			} else {
				g.setColor(hxshared.palette[ReaderScreen.bandColor]);
			}
			// Each band is one pixel taller than the step so that no gap shows between bands. The
			// first band gets an extra pixel under a visible top border, matching the topOffset used
			// in run.
			g.fillRect(0, ypos, ReaderScreen.screenWidth, lineHeight + 1);
			ypos += lineHeight;
			if (stripe == 0 && ReaderScreen.topBorder) {
				ypos++;
			}
			stripe++;
		}
	}

	/**
	 * Mode 1 reads forward from currentPage and fills lines top-down. Mode 2 reads backward, keeps
	 * the bytes reversed in lineBuf, and fills lines bottom-up. An exception ends only that page.
	 */
	public void run() {
	// Holds the bytes of the line being built, in reverse file order in mode 2; bytes past a break
	// are carried to the front for the next line.
	byte[] lineBuf = new byte[100];
	boolean hyphenBreak = false;
	boolean savedHyphenBreak = false;
	while(true) {
      try {
            if(stopRequested)return;
            ReaderMIDlet.canvas.sync();
            wakeEvent.waitFor(Integer.MAX_VALUE);
            switch(mode)
            {
                case 1:
                case 2:
                {
                    // A start past the end is clamped to the file size, which in forward mode
                    // draws only "EOF".
                    if(currentPage >= ReaderScreen.currentFile.size)currentPage = ReaderScreen.currentFile.size;
                    ReaderScreen.currentFile.seek(currentPage);
                    // cnt counts the text rows used, shiftLen is the next free index in lineBuf,
                    // and lineW is the drawn width of the bytes before it.
                    int cnt = 0;
                    int shiftLen = 0;
                    lastBreak = 0;
                    int pendingBreak = 0;
                    int lineW = 0;
                    // A negative space width is replaced by 1 so that justifyLine's width still
                    // grows with each inserted space.
                    int spaceW = font.charWidth((byte)32);
                    if(spaceW < 0) {
                        spaceW = 1;
                    }

                    // The right margin leaves room for the scroll bar drawn in the two rightmost
                    // pixel columns.
                    int rightMgn;
                    if(ReaderScreen.scrollBarVisible) rightMgn = 3;
                    else rightMgn = 0;

                    int leftMgn;
                    if(ReaderScreen.leftBorder) leftMgn = 1;
                    else leftMgn = 0;

                    int topOffset;
                    if(ReaderScreen.topBorder) topOffset = 1;
                    else topOffset = 0;
                    if(ReaderScreen.barMode == 1)topOffset += TStatusBar.height + 1;
                    int maxWidth = ReaderScreen.screenWidth - rightMgn - leftMgn;
                    // lineEnds counts consecutive line ends for joinLines; prevAtBreak records
                    // whether the last byte was a CR taken as such, so that an LF right after it
                    // can be dropped.
                    int lineEnds = 0;
                    boolean prevSpace = false;
                    boolean EOP = false;
                    boolean endReached = false;
                    boolean prevAtBreak = false;
                    boolean forward = mode == 1;
                    // sentChanged is set when sentencePerLine forces a break; the line ended by it
                    // is not justified, and the next forward read first puts a space before the
                    // next byte.
                    int sentChanged = 0;
                    Image resImage = null;
                    // 24 is the height of the placeholder box drawn when an image cannot be
                    // loaded; saveCurPos holds the file position of the image's opening marker.
                    int resImgH = 24;
                    boolean placeholder = false;
                    int saveCurPos = 0;

                    // Stripes are used only with background type 0, no inversion and a band colour
                    // that differs; otherwise the font's background fill is used.
                    if(font.backgroundType == 0 && !ReaderScreen.inverted && ReaderScreen.backgroundColor != ReaderScreen.bandColor)
                    {
                        drawBands(graphics[currentSlot]);
                    }
                        else hxshared.fillBackground(images[currentSlot], graphics[currentSlot], font.background);
                    graphics[currentSlot].setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);

                    // When a forward page starts at the end of the file, only "EOF" is drawn and
                    // no bytes are read.
                    if(ReaderScreen.currentFile.size == currentPage && mode==1)
                        font.drawString(graphics[currentSlot], 0, topOffset,"EOF");
                    else 
                    while(cnt < linesPerScreen && (!cancelRequested) && (!EOP) && (!endReached)) {
                        if(forward == true) {
                                        if(sentChanged!=0)
                                        {
                                            lineBuf[shiftLen] = 32;
                                            shiftLen++;
                                            sentChanged = 0;
                                            lineW+=font.charWidth((byte)32);
                                        }
                                    endReached=ReaderScreen.currentFile.readForward(lineBuf, shiftLen)==false;
                        }
                        else endReached=ReaderScreen.currentFile.readBackward(lineBuf, shiftLen)==false;
                        // At the end of the file the loop exits through its condition, and the
                        // bytes left in lineBuf are drawn after it as the last row.
                        if(endReached)continue;
                        // A true breakFound drops the byte rather than ending a line; newLine
                        // tells whether a 13 came from the file or from an LF turned into 13
                        // below.
                        boolean breakFound = false;
                        boolean newLine = true;
                        // A hyphen followed by CR is dropped, joining the word across the line.
                        // Without hyphenation the break recorded at that hyphen is undone. With
                        // it, that becomes a break that draws its own hyphen.
                        if(ReaderScreen.joinHyphenated && lineBuf[shiftLen] == 13 && shiftLen>=1 && lineBuf[shiftLen-1]=='-')
                        {
                            shiftLen--;
                            lineBuf[shiftLen]=10;
                            if(ReaderScreen.hyphenate == false)
                            {
                                lastBreak = pendingBreak;
                                hyphenBreak = savedHyphenBreak;
                            }
                            else
                            {
                                pendingBreak = lastBreak;
                                savedHyphenBreak = hyphenBreak;
                                lastBreak=shiftLen;
                                hyphenBreak = true;
                            }
                        }
                        else if (lineBuf[shiftLen] == 10 && prevAtBreak == false) {
                            lineBuf[shiftLen] = 13;
                            newLine = false;
                        }
                        // LF and zero bytes are dropped.
                        if (lineBuf[shiftLen] == 10 || lineBuf[shiftLen] == 0)
                        {
                            breakFound = true;
                        }
                        else if (lineBuf[shiftLen] == 12 && !forward && cnt == 0 && shiftLen == 0) {
                                // Read backwards, the form feed right before the page's end
                                // ended the page before, so it is skipped.
                                breakFound = true;
                        }
                        else if (lineBuf[shiftLen] == 12) {
                                // Through the 13 it becomes, a form feed ends the current line and
                                // then the page.
                                EOP = true;
                                lineBuf[shiftLen] = 13;
                        }
                        else if (lineBuf[shiftLen] == 9)
                        {
                            lineBuf[shiftLen] = 32;
                            lineEnds = 0;
                        }
                        else if (lineBuf[shiftLen] == 13)
                        {
                            prevAtBreak = newLine;
                            // A period that follows a digit, '.' or '/' is not a sentence end: a
                            // line ending in "end." breaks as a sentence, and one ending in "3."
                            // does not.
                            if(ReaderScreen.sentencePerLine && shiftLen>1 && lineBuf[shiftLen-1]=='.' && (lineBuf[shiftLen-2]<'.' || lineBuf[shiftLen-2]>'9'))
                            {
                                sentChanged = 1;
                                breakFound = false;
                            }else
                            if (ReaderScreen.joinLines) {
                                // With joinLines a single line end becomes a space, a second one
                                // is kept as a break, and any further ones are skipped, so runs of
                                // blank lines collapse to one.
                                if (lineEnds == 0) {
                                    lineBuf[shiftLen] = 32;
                                    lineEnds = 1;
                                }
                                else if (lineEnds == 1) {
                                    lineEnds = 2;
                                    if(ReaderScreen.sentencePerLine)
                                    {
                                        sentChanged = 1;
                                    }
                                }
                                else 
                                {
                                    breakFound=true;
                                }
                            }
                            else
                            if(ReaderScreen.sentencePerLine)
                            {
                                sentChanged = 1;
                            }
                        }
                        else
                        {
                            if (lineBuf[shiftLen] != 32)
                                lineEnds = 0;
                            prevAtBreak = false;
                        }
                        // With sentencePerLine a space after a sentence-ending period becomes a
                        // line break.
                        if(ReaderScreen.sentencePerLine && lineBuf[shiftLen]==32 && shiftLen>1 && lineBuf[shiftLen-1]=='.' && ((lineBuf[shiftLen-2]<'.' || lineBuf[shiftLen-2]>'9')))
                        {
                            lineBuf[shiftLen]=13;
                            sentChanged = 1;
                            breakFound=false;
                        }
                        if(breakFound == false)
                        {
                            // With skipDoubleSpaces, a space at the start of a line or right after
                            // another space is dropped.
                            if(ReaderScreen.skipDoubleSpaces && lineBuf[shiftLen] == 32)
                            {
                                if(shiftLen==0) breakFound = true;
                                else if(prevSpace) breakFound = true;
                                else prevSpace = true;
                            }
                            else prevSpace = false;
                        }
                        // The marker that would close a name in the reading direction (2 forward,
                        // 1 backward) is dropped when met on its own; otherwise the name reader
                        // below consumes it.
                        if((lineBuf[shiftLen]==1 &&!forward) || (lineBuf[shiftLen]==2 && forward))
                            {lineBuf[shiftLen]=10;breakFound=true;}
                        // an embedded image file name lies between the marker bytes 1 and 2
                        if(lineBuf[shiftLen]==1 || lineBuf[shiftLen]==2)
                        {
                            // saveCurPos points at the opening marker itself, so seeking there
                            // makes the next page read the image again.
                            saveCurPos = forward ? (ReaderScreen.currentFile.position()-1) : (ReaderScreen.currentFile.position()+1);
                            byte[]buf=new byte[100];
                            int pos=0;
                            // The name ends at the closing marker, the end of the file or the
                            // end of buf.
                            while(pos < buf.length)
                                {
                                    if(forward ? !ReaderScreen.currentFile.readForward(buf,pos)
                                            : !ReaderScreen.currentFile.readBackward(buf,pos))break;
                                    if(buf[pos]==1 || buf[pos]==2)break;
                                    pos++;
                                }
                            // Backward, the name bytes were read in reverse, so they are decoded
                            // with the reverse flag set.
                            String resURL = ReaderMIDlet.tcpMan.decodeText(0,false,(byte)0,
                                                                buf,
                                                                0,pos,
                                                                forward==false);
                            try{
                                resImage = hxshared.loadImage("resource:res/" + resURL );
                                resImgH = resImage.getHeight();
                            }catch(OutOfMemoryError e){
                                placeholder=true;
                                resImgH=24;
                            }
                            // The marker becomes a 13 at the break point, so the text read so far
                            // is drawn as its own row and the image goes next to it.
                            lastBreak = shiftLen;
                            lineBuf[lastBreak] = 13;
                            breakFound = false;
                        }
                        if(breakFound == false) {
                            // A hyphen point is set before the current byte when the byte before
                            // it is flagged in glyphFlags, the one before that is not a space, and
                            // a '-' still fits.
                            if (ReaderScreen.hyphenate && shiftLen>1 && glyphFlags[lineBuf[shiftLen - 1] & 0xFF] && lineBuf[shiftLen-2]!=32
                                    && lineW<maxWidth-dashWidth) {
                                pendingBreak = lastBreak;
                                savedHyphenBreak = hyphenBreak;
                                lastBreak = shiftLen;
                                hyphenBreak = true;
                            }
                            // pendingBreak and savedHyphenBreak keep the previous break so that a
                            // dropped hyphen can restore it.
                            if (lineBuf[shiftLen] == 32 || lineBuf[shiftLen] == 13 || (!forward && (lineBuf[shiftLen] == '.' || lineBuf[shiftLen] == ',' || lineBuf[shiftLen] == '-' || lineBuf[shiftLen] == '?'))) {
                                pendingBreak = lastBreak;
                                savedHyphenBreak = hyphenBreak;
                                lastBreak = shiftLen;
                                hyphenBreak = false;
                            }
                            lineW += font.charWidth(lineBuf[shiftLen]);
                            // A byte is kept while the line fits, the index is at most 95 and the
                            // byte is not a line end; otherwise the line is drawn.
                            if(shiftLen <= 95 && lineW <= maxWidth && lineBuf[shiftLen] != 13) {
                                if (forward == true && (lineBuf[shiftLen] == '.' || lineBuf[shiftLen] == ',' || lineBuf[shiftLen] == '-' || lineBuf[shiftLen] == '?')) {
                                    pendingBreak = lastBreak;
                                    savedHyphenBreak = hyphenBreak;
                                    // Forward, the break goes after the mark so the mark stays on
                                    // this line.
                                    lastBreak = shiftLen + 1;
                                    hyphenBreak = false;
                                }
                                shiftLen++;
                            }
                            else
                            {
                                int breakPos;
                                // With no break point the line is cut at the current byte, which
                                // splits a long word.
                                if(lastBreak > 0) breakPos = lastBreak;
                                else { breakPos = shiftLen; lastBreak = breakPos; }
                                int xpos = leftMgn;
                                if (forward == true) {
                                    int ypos = cnt * lineHeight + topOffset;

                                    // A hyphenation break needs a drawn '-'.
                                    if (lastBreak <= 0 || hyphenBreak == false) {
                                        if(ReaderScreen.justify && sentChanged==0)
                                        {
                                            // The inserted spaces shift both the break and the
                                            // carried-over bytes, so both indices grow by the
                                            // count.
                                            int added = justifyLine(lineBuf, breakPos, shiftLen, maxWidth, spaceW);
                                            breakPos += added;
                                            shiftLen += added;
                                        }
                                        font.drawText(graphics[currentSlot], xpos, ypos, lineBuf, 0, breakPos,false,ReaderScreen.fallbackUsed);
                                    }
                                    else
                                    {
                                        // The '-' takes the place of the next line's first byte
                                        // only for drawing, and the byte is put back afterwards.
                                        byte backup=lineBuf[breakPos];
                                        lineBuf[breakPos] = '-';
                                        if(ReaderScreen.justify && sentChanged==0)
                                        {
                                            int added = justifyLine(lineBuf, breakPos+1, shiftLen, maxWidth, spaceW);
                                            breakPos += added;
                                            shiftLen += added;
                                        }
                                        font.drawText(graphics[currentSlot], xpos, ypos, lineBuf, 0, breakPos+1,false,ReaderScreen.fallbackUsed);
                                        lineBuf[breakPos] = backup;
                                    }
                                }
                                else
                                {
                                    // Backward rows count up from the bottom row, because the page
                                    // is built from its end.
                                    int ypos = (linesPerScreen - cnt - 1) * lineHeight + topOffset;
                                    if (lastBreak <= 0 || hyphenBreak == false)
                                    {
                                        // A space just before the break is left out of the drawn
                                        // bytes.
                                        if (breakPos > 0 && lineBuf[breakPos - 1] == 32)
                                            breakPos--;
                                        font.drawText(graphics[currentSlot], xpos, ypos, lineBuf, 0, breakPos,true,ReaderScreen.fallbackUsed);
                                    }
                                    else
                                    {
                                        font.drawText(graphics[currentSlot], xpos, ypos, lineBuf, 0, breakPos+1,true,ReaderScreen.fallbackUsed);
                                        // The byte at breakPos is drawn on this row and then
                                        // replaced by '-', which the shift below carries to index
                                        // 0 of the bytes for the row above.
                                        lineBuf[breakPos] = '-';
                                    }
                                }
                                if(resImage!=null || placeholder)
                                {
                                    // An empty row before the image gives its place to the image.
                                    if(shiftLen == 0) cnt--;
                                    // The image takes resImgH / lineHeight + 1 rows and corr
                                    // centres it in them. Example: a 40-pixel image with
                                    // lineHeight 16 takes (40 + 16) / 16 = 3 rows, and corr = (48
                                    // - 40) / 2 = 4.
                                    int resLinesNumber = resImgH+lineHeight;
                                    resLinesNumber = resLinesNumber /lineHeight;
                                    // An image that does not fit ends the page, and the file moves
                                    // back to its marker so that the next page starts with it.
                                    // When nothing is above it, it is drawn anyway, so a page
                                    // starting at a tall image still shows it instead of deferring
                                    // it again.
                                    if(cnt > 0 && (resLinesNumber + cnt) >= linesPerScreen)
                                    {
                                        ReaderScreen.currentFile.seek(saveCurPos);
                                        EOP = true;
                                    }
                                    else
                                    {
                                        int corr = (resLinesNumber*lineHeight - resImgH)/2;
                                        int yy;
                                        if(forward == true)
                                            yy = (cnt+1) * lineHeight + topOffset + corr;
                                        else
                                            yy = (linesPerScreen - cnt - 1 - resLinesNumber) * lineHeight + topOffset + corr;
                                        graphics[currentSlot].setClip(0,0,
                                                ReaderScreen.screenWidth,
                                                    ReaderScreen.screenHeight);
                                        if(placeholder==false)
                                            graphics[currentSlot].drawImage(resImage,maxWidth/2 + leftMgn,yy,Graphics.HCENTER | Graphics.TOP);
                                        else
                                        {
                                            // The placeholder is a red 62 by 22 box crossed corner
                                            // to corner.
                                            graphics[currentSlot].setColor(255,0,0);
                                            int boxX = maxWidth/2 + leftMgn - 62/2;
                                            graphics[currentSlot].drawRect(boxX,yy,62,22);
                                            graphics[currentSlot].drawLine(boxX,yy,
                                                                    boxX + 62,
                                                                    yy + 22
                                            );
                                            graphics[currentSlot].drawLine(boxX,
                                                                    yy + 22,
                                                                    boxX + 62,
                                                                    yy);
                                        }
                                        cnt+=resLinesNumber;
                                        resImage=null;
                                        placeholder = false;
                                    }
                                    
                                }
                                // The bytes after the break, including the one just read, move to
                                // the front, and a space or line end at the break is skipped.
                                // Example: "hello world" in bytes 0 to 10 with the break at space
                                // 5 and overflow at 10 gives lastBreak 6 and shiftLen 10 + 1 - 6 =
                                // 5, so "world" starts the next line.
                                if(lineBuf[lastBreak] == 32 || lineBuf[lastBreak] == 13) lastBreak++;
                                shiftLen=shiftLen+1-lastBreak;
                                if(shiftLen>0) System.arraycopy(lineBuf, lastBreak, lineBuf, 0, shiftLen);
                                cnt++;
                                // The width is remeasured so that it matches the carried-over
                                // bytes.
                                lineW = font.textWidth(lineBuf,shiftLen);
                                lastBreak = 0;
                                pendingBreak = 0;
                                prevSpace = false;
                            }
                        }
                    }
                    if(!cancelRequested)
                    {
                        // A page cut short by the end of the file draws its remaining bytes as the
                        // last row. A full or ended page instead moves the file back over the
                        // carried bytes, so the recorded range ends at the first byte not drawn:
                        // position 1200 with 7 carried bytes gives an end of 1193.
                        if(cnt < linesPerScreen && EOP==false)
                        {
                            int lineNo;
                            if(mode == 1) lineNo = cnt;
                            else lineNo = linesPerScreen - cnt - 1;
                            font.drawText(graphics[currentSlot],leftMgn, lineNo * lineHeight + topOffset, lineBuf, 0, shiftLen, forward==false,ReaderScreen.fallbackUsed);
                        }
                        else {
                                if(forward == true) {
                                    ReaderScreen.currentFile.seek(ReaderScreen.currentFile.position() - shiftLen); 
                                }
                                else ReaderScreen.currentFile.seek(ReaderScreen.currentFile.position() + shiftLen);
                        }
                        // The scroll bar is drawn in the two rightmost columns as a track, a
                        // dotted overlay and a 6-pixel solid thumb placed by how far through the
                        // file the page is. Example: at 50% with H 196, the thumb's top is 50 *
                        // 191 / 100 = 95 pixels below ty.
                        if(ReaderScreen.scrollBarVisible)
                        {
                            Graphics g = graphics[currentSlot];
                            g.setClip(0,0,ReaderScreen.screenWidth, ReaderScreen.screenHeight);
                            int H = ReaderScreen.screenHeight;
                            if(ReaderScreen.barMode != 0) H-= TStatusBar.height;

                            int ty = 0;
                            if(ReaderScreen.barMode == 1)ty = TStatusBar.height;

                            g.setGrayScale(Common.scrollTrackGray());
                            g.drawLine(ReaderScreen.screenWidth - 1,ty,
                                    ReaderScreen.screenWidth - 1,ty + H  - 1);
                            g.drawLine(ReaderScreen.screenWidth - 2,ty + 1,
                                    ReaderScreen.screenWidth - 2, ty + H - 2);

                            g.setGrayScale(Common.scrollThumbGray());

                            g.setStrokeStyle(Graphics.DOTTED);
                            g.drawLine(ReaderScreen.screenWidth - 1,ty,ReaderScreen.screenWidth - 1,ty + H  - 1);
                            g.drawLine(ReaderScreen.screenWidth - 2,ty + 1,ReaderScreen.screenWidth - 2, ty + H - 2);

                            int thumbY = progressPercent(currentPage) * (H - 5)/100 + ty;

                            g.setStrokeStyle(Graphics.SOLID);
                            g.drawLine(ReaderScreen.screenWidth - 1, thumbY, 
                                    ReaderScreen.screenWidth - 1,thumbY + 5);
                            g.drawLine(ReaderScreen.screenWidth - 2, thumbY, 
                                    ReaderScreen.screenWidth - 2,thumbY + 5);
                            g.drawLine(ReaderScreen.screenWidth - 2, ty, 
                                        ReaderScreen.screenWidth, ty);
                            g.drawLine(ReaderScreen.screenWidth - 2,
                                    ty + H - 1,
                                    ReaderScreen.screenWidth,
                                    ty + H - 1);
                            g.setGrayScale(Common.scrollTrackGray());
                            // The track-grey marks just above and below the thumb are drawn only
                            // when they stay inside the bar.
                            if(thumbY >= 2)
                                g.drawLine(ReaderScreen.screenWidth - 2,  thumbY - 1,
                                        ReaderScreen.screenWidth,
                                        thumbY - 1);
                            if(thumbY + 5 <= H - 2)
                                g.drawLine(ReaderScreen.screenWidth - 2, thumbY + 6, ReaderScreen.screenWidth, thumbY + 6);

                        }
                        // A backward page ends at currentPage and starts wherever reading stopped.
                        if(forward == true) {
                            startPositions[currentSlot] = currentPage;
                            endPositions[currentSlot] = ReaderScreen.currentFile.position();
                        }
                        else {
                            endPositions[currentSlot] = currentPage;
                            startPositions[currentSlot] = ReaderScreen.currentFile.position(); 
                        }
                    }
                    else startPositions[currentSlot] = endPositions[currentSlot] = -1;
                    // A backward page that reaches the file start is rendered again forward from
                    // 0, so the first page is laid out top-down; the worker picks up mode 1 on its
                    // next pass.
                    if(mode == 2 && startPositions[currentSlot] == 0)
                    {
                        setDirection(1);
                        currentPage = 0;
                    }
                    else setDirection(0);
					break;
                }
			}
      }catch(Exception ex){
            // A page that fails, such as on a missing image, holds no text, and the worker waits
            // for the next one.
            ex.printStackTrace();
            startPositions[currentSlot] = endPositions[currentSlot] = -1;
            setDirection(0);
      }
	}
	  }

	/**
	 * The flag is set only once the worker is idle, and the signal wakes it so that it sees the
	 * flag at the top of its loop and returns; join then waits for it.
	 */
	public void stop() {
		cancelAndWait();
		stopRequested = true;
		try {
			wakeEvent.signal();
			worker.join();
		} catch (Exception ex) {
		}
	}

	/**
	 * Takes the first slot whose start equals first, or whose end equals last while start differs
	 * from end, which also keeps cleared (-1, -1) slots from matching by end. Callers pass -2 for
	 * the side they do not match on.
	 */
	private boolean matchSlot(int first, int last) {
		byte i = 0;
		while (i < slotCount) {
			if (startPositions[i] == first || ((endPositions[i] == last)
					&& startPositions[i] != endPositions[i])) {
				currentSlot = i;
				return true;
			}
			i++;
		}
		return false;
	}

	/**
	 * Cancels any render, moves to the slot holding the page at bytePos if one does, steps one
	 * slot down (not below 0), clears that slot and returns its index; with one slot this is
	 * always 0.
	 */
	public int releaseSlot(int bytePos) {
		cancelAndWait();
		matchSlot(bytePos, -2);
		currentSlot--;
		if (currentSlot < 0) {
			currentSlot = 0;
		}
		startPositions[currentSlot] = -1;
        endPositions[currentSlot] = -1;
		return currentSlot;
	}

	/**
	 * True once the worker has finished, cancelled or failed its page.
	 */
	public final boolean isIdle() {
		return mode == 0;
	}
}
