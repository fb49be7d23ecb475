/*
 * Draws the current chapter line by line, using the text and per-line tables held statically in
 * ReaderCanvas and loading the page that holds each line before reading it. A line is either
 * decoded into words and drawn through reader.drawWords, or copied as characters and drawn with
 * drawChars. Even verses are shaded. yPos carries the vertical position from one line to the next.
 */
import javax.microedition.lcdui.Graphics;

public class PageRenderer {

		private ReaderCanvas reader;

		public PageRenderer(ReaderCanvas reader) {
			this.reader = reader;
		}

		public final void paint(Graphics g)
		{
			try {
				int i, o, m;
				int j;
				short k;
				char[] c;
				int yPos = reader.pageY;
				boolean error = false;
				int cnt;
				boolean[] flushed = new boolean[1];
				int verse;
				long offset;
				int wordCount;
				int end;
				byte code;
				int arabicWidth;

				try {
					// A missing text buffer is treated as a corrupt install: the data and results
					// flags are cleared, mode goes to 0, and a message is shown in place of the
					// page.
					if (ReaderCanvas.quranText == null) {
						ReaderCanvas.dataValid = false;
						ReaderCanvas.resultsValid = false;
						reader.installCorrupt = true;
						reader.mode = 0;
						reader.showMessage("Chapter not found! Installation seems to be corrupt", "Installation corrupt!", 1);
						reader.repaint();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// modes 1 and 9, and every chapter but the first, start drawing at the top
				if (reader.mode == 1 || reader.mode == 9 || ReaderCanvas.chapter != 1) {
					yPos = 2;
				}
				if (ReaderCanvas.chapter == 1 
						&& reader.mode != 1
						&& reader.mode != 9) {
					g.drawImage(reader.bismImage, 
								(reader.screenWidth - reader.bismWidth) >> 1, 
								1, Graphics.TOP | Graphics.LEFT);				
				}

				// The chapter's lines run from chapterStarts[chapter] up to chapterStarts[chapter
				// + 1], with chapter 1 starting at 0. Per-line tables are read at j + 1.
				i = ReaderCanvas.chapterStarts[ReaderCanvas.chapter];
				if (ReaderCanvas.chapter == 1) {
					i = 0;
				}
				if (i >= ReaderCanvas.chapterCount) {
					return;
				}

				k = (short) ReaderCanvas.chapterStarts[ReaderCanvas.chapter + 1];

				c = new char[300];

				g.setColor(0);
				for (j = i; j < k; j++) {
					
					try {
						flushed[0] = false;

						// An offset packs the start position plus one above the low 10 bits and
						// the length in them. For (5 << 10) | 20, m is 4 and end is 25, so
						// positions 5 to 25 are visited, o is 21, and a plain line draws o - 1 =
						// 20 characters.
						offset = ReaderCanvas.verseOffsets[j + 1];
						m = (int) (offset >> 10) - 1;
						end = (m + (int) (offset & 0x3ff)) + 1;					

						if (ReaderCanvas.pageIds[j + 1] != reader.currentPageId) {
							reader.loadPage(ReaderCanvas.pageIds[j + 1]);
						}
						
						// m is -1 for a line that starts at the page's first byte.
						if (m >= -1) {
							o = end - m;
						
							wordCount = 0;
							cnt = 0;
							for (i = m; i++ < end;) {
								// stop at the end of the loaded text
								if (i > ReaderCanvas.textLength - 1) {
									// Reading past the loaded text cuts o down to the positions
									// actually read and sets error, which ends drawing once this
									// line is drawn.
									o = i - m;
									error = true;
									break;
								}

								// line kind 1 is drawn from decoded words, otherwise as plain chars
								if (ReaderCanvas.lineKinds[j + 1] == 1) {								
									// A nonzero code becomes a word only when its raw character's
									// kind is neither 0 nor 35. drawWords receives the last index,
									// wordCount - 1.
									if ((code = (byte) reader.decodeAt(i, flushed)) != 0) {
										if (ReaderCanvas.charKind(ReaderCanvas.quranText[i]) != 0 
											&& (ReaderCanvas.charKind(ReaderCanvas
												.quranText[i]) != 35 )) {
											reader.wordBuffer[wordCount++] = code;
										}
									}
								} else if (ReaderCanvas.quranText[i] != '\n'
										&& (ReaderCanvas.quranText[i]) != 0) {
									
									c[cnt] = (char) ReaderCanvas.quranText[i];
								}
								cnt++;

							}
							
							verse = ReaderCanvas.verseNumbers[j + 1];
							
							// shade every even verse
							if (verse % 2 == 0) {
								// Word lines get a fixed 28-pixel band and plain lines one
								// lineHeight, both in a margin strip and in a text strip that
								// starts arabicWidth pixels left of textX.
								g.setColor(0xDDFFDD);							
								arabicWidth = (reader.layoutMode == 2 ? 2 : 1);
								
								if (ReaderCanvas.lineKinds[j + 1] == 1) {
									if (m < 0) {
										g.fillRect(1, 
												   yPos, 
												   (reader.leftMargin + 2),
												   28);
										g.fillRect(reader.textX - arabicWidth, yPos, 
												   (reader.screenWidth - reader.leftMargin - 2 - reader.rightMargin),
												   28);	
									} else {
										g.fillRect(1, 
												   yPos,
												   (reader.leftMargin + 2),
												   28);
										g.fillRect(reader.textX - arabicWidth, yPos, 
												   (reader.screenWidth - reader.leftMargin - 2 - reader.rightMargin),
												   28);	
									}
								
								} else {
									g.fillRect(1,
											   yPos, 
											   (reader.leftMargin + 2),
											   reader.lineHeight);
									g.fillRect(reader.textX - arabicWidth, yPos, 
											   (reader.screenWidth - reader.leftMargin - 2 - reader.rightMargin),
											   reader.lineHeight);	
								}
								g.setColor(0);
							}
							
							// The number appears only on the line recorded as the verse's first,
							// so a verse that wraps shows it once.
							if (ReaderCanvas.verseStartIndex[verse] == j) {		
								g.setFont(reader.font);							
								g.drawString(String.valueOf(verse), 1, yPos, 0);
							}
							
							g.setFont(reader.font);
							
							if (wordCount != 0 && ReaderCanvas.lineKinds[j + 1] == 1) {
								reader.drawWords(g, reader.wordBuffer, wordCount - 1, yPos + 4);
								// Word lines advance 24 pixels and plain lines one lineHeight. A
								// switch between kinds adds 2 or 4 pixels, and the length check
								// keeps the last line from reading past the table.
								yPos += 24;
								if (ReaderCanvas.lineKinds.length > j + 2 && ReaderCanvas.lineKinds[j + 2] == 2) {
									yPos += 2;
								}
							}

							if (ReaderCanvas.lineKinds[j + 1] == 2) {
								g.drawChars(c, 0, o - 1, reader.textX, yPos, 0);
								
								yPos += reader.lineHeight;														
								if (ReaderCanvas.lineKinds.length > j + 2 && ReaderCanvas.lineKinds[j + 2] == 1) {								
									yPos += 4;
								}
							}
							
							if (j < ReaderCanvas.chapterCount - 1 && error == false) {														
								continue;
							} else {												
								return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
}
