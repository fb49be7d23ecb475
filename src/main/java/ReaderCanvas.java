import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The reading screen. It loads one chapter (surah) at a time, wraps each verse's Arabic text and
 * translation into lines, cuts the lines into screens and lets PageRenderer draw the current one
 * from the shared tables below.
 */
public class ReaderCanvas extends Canvas implements CommandListener {

	/** The loaded text page (one chapter's resource) and its length. */
	static byte[] quranText;
	static int textLength;
	static boolean dataValid;
	static boolean resultsValid;
	/** The screen of the open chapter being shown, counted from 1. */
	static int chapter;
	/** The number of lines in the open chapter. */
	static int chapterCount;
	/**
	 * chapterStarts[p] is the first line of screen p. Line j is described at index j+1 of the
	 * four tables after it; verseStartIndex[v] is the first line of verse v.
	 */
	static int[] chapterStarts;
	static int[] verseOffsets;
	static int[] pageIds;
	static byte[] lineKinds;
	static int[] verseNumbers;
	static int[] verseStartIndex;

	Display display;
	Font font;
	Image bismImage;
	Image selectorImage;
	int screenWidth, screenHeight, lineHeight, viewHeight, pageY, bismWidth;
	int leftMargin, rightMargin, textX;
	/** 0 English & Arabic, 1 English only, 2 Arabic only. */
	int layoutMode;
	/** The open chapter, 0 while none is open. */
	int mode;
	int currentPageId;
	boolean installCorrupt;
	byte[] wordBuffer = new byte[300];

	private QuranReaderArabicMK midlet;
	private PageRenderer renderer = new PageRenderer(this);
	private int screens;
	private List index;
	private Form verseForm;
	private TextField verseField;
	private List settings;
	final Command okCommand = new Command(Texts.OK, Command.OK, 1);
	private final Command cancelCommand = new Command(Texts.CANCEL, Command.CANCEL, 2);

	public ReaderCanvas(Display display, QuranReaderArabicMK midlet) {
		this.display = display;
		this.midlet = midlet;
	}

	/**
	 * Loads the images and font metrics, attaches the reading commands and opens chapter 1.
	 */
	public void start() {
		try {
			bismImage = Image.createImage(Texts.BISM_IMAGE);
			selectorImage = Image.createImage(Texts.SELECTOR_IMAGE);
		} catch (IOException e) {
			e.printStackTrace();
		}
		font = Font.getDefaultFont();
		lineHeight = font.getHeight();
		screenWidth = getWidth();
		screenHeight = getHeight();
		viewHeight = screenHeight;
		bismWidth = bismImage.getWidth();
		// A chapter's first screen starts 4 pixels below the header image.
		pageY = bismImage.getHeight() + 4;
		// The margin is three digits wide in the default font, and text starts 3 pixels right of
		// it.
		leftMargin = font.stringWidth("000");
		rightMargin = 2;
		textX = leftMargin + 3;

		Command[] reading = {midlet.gotoVerseCommand, midlet.saveBookmarkCommand, midlet.gotoBookmarkCommand,
				midlet.gotoStartCommand, midlet.gotoEndCommand, midlet.translationSettingsCommand,
				midlet.findInChapterCommand, midlet.findInAllCommand, midlet.lastResultsCommand,
				midlet.searchOptionsCommand, midlet.jumpToChapterCommand, midlet.zoomInCommand,
				midlet.zoomOutCommand, midlet.readTafsirCommand, midlet.quranicDuaCommand,
				midlet.helpCommand, midlet.aboutCommand};
		for (int n = 0; n < reading.length; n++) {
			addCommand(reading[n]);
		}
		openChapter(1, 1);
	}

	/**
	 * Opens a chapter at the screen where the verse starts, unless this copy has expired. A
	 * chapter whose text is missing is left to PageRenderer, which reports it.
	 */
	private void openChapter(int surah, int verse) {
		// before() is false at and after the expiry instant; a refused open leaves mode and the
		// tables as they were.
		if (!Calendar.getInstance().before(Texts.expiry)) {
			showMessage(Texts.EXPIRED_MESSAGE, Texts.EXPIRED_TITLE, 1);
			return;
		}
		loadPage(surah);
		// Set before layout(), which reads it for the header offset and stores it in pageIds. It
		// is set even when the text is missing.
		mode = surah;
		if (quranText != null) {
			layout();
			// screenOf needs the tables layout() has just rebuilt.
			chapter = screenOf(verse);
		}
		display.setCurrent(this);
		repaint();
	}

	void loadPage(int id) {
		// Chapter 114 is read from /data/114.txt. A missing resource leaves quranText null.
		quranText = read("/data/" + id + ".txt");
		textLength = quranText == null ? 0 : quranText.length;
		currentPageId = id;
	}

	private byte[] read(String name) {
		InputStream in = getClass().getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			// read() gives -1 at the end; a 0 also ends the copy.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
		} catch (IOException e) {
			// A read failure drops what was copied and counts as missing.
			return null;
		}
		return out.toByteArray();
	}

	/**
	 * Builds the line tables of the loaded chapter for the current layoutMode, then its screens.
	 * Each line ends before a space, '#' or '\n', so their count bounds the number of lines.
	 */
	private void layout() {
		// Two spare slots: lines fill indexes 1..chapterCount, and the screen cutting peeks one
		// past the last line, where lineKinds still holds 0.
		int bound = 2, verses = 0;
		for (int i = 0; i < textLength; i++) {
			if (quranText[i] == ' ' || quranText[i] == '#' || quranText[i] == '\n') {
				bound++;
			}
			// Verses are counted by their '\n', so bytes after the last one are not laid out.
			if (quranText[i] == '\n') {
				verses++;
			}
		}
		verseOffsets = new int[bound];
		pageIds = new int[bound];
		lineKinds = new byte[bound];
		verseNumbers = new int[bound];
		verseStartIndex = new int[verses + 1];
		chapterCount = 0;

		for (int from = 0, verse = 1; verse <= verses; verse++) {
			// find stops only at a match, so each verse must hold a '#' and then a '\n': Arabic
			// text, '#', translation, '\n'.
			int hash = find(quranText, from, '#'), end = find(quranText, hash, '\n');
			// This is the 0-based line number, the same count chapterStarts uses.
			verseStartIndex[verse] = chapterCount;
			// Mode 1 drops the Arabic lines (kind 1) and mode 2 the translation lines (kind 2).
			if (layoutMode != 1) {
				addLines(from, hash, (byte) 1, verse);
			}
			if (layoutMode != 2) {
				addLines(hash + 1, end, (byte) 2, verse);
			}
			from = end + 1;
		}

		// cut screens with the renderer's own steps
		chapterStarts = new int[chapterCount + 2];
		screens = 0;
		// y starts full, so the first line always opens screen 1.
		int y = viewHeight;
		for (int j = 0; j < chapterCount; j++) {
			int kind = lineKinds[j + 1];
			// Arabic lines take 24 pixels. These heights and gaps must match the renderer's, or
			// screens overfill or leave room unused.
			int height = kind == 1 ? 24 : lineHeight;
			if (y + height > viewHeight) {
				chapterStarts[++screens] = j;
				// Only the first screen leaves room for the header, and not in chapters 1 and 9.
				y = (screens == 1 && mode != 1 && mode != 9) ? pageY : 2;
			}
			y += height;
			// 2 pixels after Arabic followed by its translation, 4 before the next verse's Arabic.
			// The peek past the last line reads 0 and adds nothing.
			if (kind == 1 && lineKinds[j + 2] == 2) {
				y += 2;
			} else if (kind == 2 && lineKinds[j + 2] == 1) {
				y += 4;
			}
		}
		// Sentinel: the last screen ends at chapterCount. With no lines, screens is 0 and
		// chapterStarts[1] is 0.
		chapterStarts[screens + 1] = chapterCount;
		dataValid = true;
	}

	/** The index of the first byte b in data at or after from. */
	private static int find(byte[] data, int from, char b) {
		while (data[from] != b) {
			from++;
		}
		return from;
	}

	/**
	 * Wraps the bytes from..to at spaces into lines that fit between textX and the right margin.
	 */
	private void addLines(int from, int to, byte kind, int verse) {
		int room = screenWidth - rightMargin - textX;
		// Each line ends at a space or at to; from = end + 1 steps over that space.
		while (from < to) {
			int end = from;
			while (end < to) {
				int next = end + 1;
				while (next < to && quranText[next] != ' ') {
					next++;
				}
				// The first word is always taken, even if wider than room, so every pass makes a
				// line and the loop advances.
				if (end > from && textWidth(from, next) > room) {
					break;
				}
				end = next;
			}
			chapterCount++;
			// Packs the line's first byte and its length as (from << 10) | length, so a line holds
			// at most 1023 bytes; from 5 and length 12 give 5132.
			verseOffsets[chapterCount] = (from << 10) | (end - from);
			pageIds[chapterCount] = mode;
			lineKinds[chapterCount] = kind;
			verseNumbers[chapterCount] = verse;
			from = end + 1;
		}
	}

	private int textWidth(int from, int to) {
		byte[] words = new byte[to - from];
		int n = 0;
		for (int i = from; i < to; i++) {
			// Lead bytes decode to 0 and are overwritten, so n counts one code per letter.
			if ((words[n] = (byte) decodeAt(i, null)) != 0) {
				n++;
			}
		}
		// n - 1 is the last index, as text() takes it.
		return font.stringWidth(text(words, n - 1));
	}

	/** The screen on which the verse starts. */
	private int screenOf(int verse) {
		int p = 1;
		while (p < screens && chapterStarts[p + 1] <= verseStartIndex[verse]) {
			p++;
		}
		return p;
	}

	/**
	 * Decodes the page byte at i: ASCII gives itself, the first byte of a two-byte Arabic letter
	 * gives 0 and its second byte the letter's ISO-8859-6 code.
	 */
	int decodeAt(int i, boolean[] flushed) {
		byte b = quranText[i];
		if (b >= 0) {
			return b;
		}
		if ((b & 0xC0) == 0xC0) {
			return 0;
		}
		// The lead and continuation bytes give the Unicode letter less 0x560: D8 A7 gives (0x18 <<
		// 6 | 0x27) - 0x560 = 0xC7. Stored in a byte, 0xC7 reads negative, which is how text()
		// tells it from ASCII.
		return (((quranText[i - 1] & 0x1F) << 6) | (b & 0x3F)) - 0x560;
	}

	/** 0 for a byte that draws nothing, 35 for the '#' separator, the byte's value otherwise. */
	static int charKind(byte b) {
		if (b == 0 || b == '\r' || b == '\n') {
			return 0;
		}
		return b & 0xFF;
	}

	/** Draws the codes words[0..last] as one string, right-aligned at the right margin. */
	void drawWords(Graphics g, byte[] words, int last, int y) {
		g.drawString(text(words, last), screenWidth - rightMargin, y, Graphics.TOP | Graphics.RIGHT);
	}

	private String text(byte[] words, int last) {
		char[] c = new char[last + 1];
		for (int n = 0; n <= last; n++) {
			// Negative bytes are shifted letter codes; adding 0x560 back turns 0xC7 into U+0627.
			c[n] = (char) (words[n] < 0 ? (words[n] & 0xFF) + 0x560 : words[n]);
		}
		return new String(c);
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		// While no chapter is open, only the white clear is drawn.
		if (mode != 0) {
			renderer.paint(g);
		}
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		// Screens run from 1 to screens. A key past either end only repaints.
		if (action == DOWN && chapter < screens) {
			chapter++;
		} else if (action == UP && chapter > 1) {
			chapter--;
		}
		repaint();
	}

	public void showIndex() {
		if (index == null) {
			index = new List(Texts.APP_TITLE, Choice.IMPLICIT);
			byte[] data = read("/data/index.txt");
			// Each entry, the last one too, must end with '\n'. The bytes are decoded in the
			// platform's default encoding.
			for (int from = 0, to; from < data.length; from = to + 1) {
				to = find(data, from, '\n');
				index.append(new String(data, from, to - from), null);
			}
			index.setSelectCommand(midlet.openSurahCommand);
			index.setCommandListener(midlet);
		}
		display.setCurrent(index);
	}

	/** Opens the chapter selected in the index; each entry starts with its number. */
	public void open() {
		String entry = index.getString(index.getSelectedIndex());
		// "114 An-Nas" opens chapter 114 at verse 1; every entry needs a space after its number.
		openChapter(Integer.parseInt(entry.substring(0, entry.indexOf(' '))), 1);
	}

	public void gotoStart() {
		chapter = 1;
		repaint();
	}

	public void gotoEnd() {
		chapter = screens;
		repaint();
	}

	public void gotoVerse() {
		if (verseForm == null) {
			verseForm = new Form(Texts.GOTO_VERSE_TITLE);
			verseField = new TextField(Texts.VERSE_PROMPT, "", 3, TextField.NUMERIC);
			verseForm.append(verseField);
			verseForm.addCommand(okCommand);
			verseForm.addCommand(cancelCommand);
			verseForm.setCommandListener(this);
		}
		display.setCurrent(verseForm);
	}

	/** The first verse on the screen being shown. */
	private int firstVerse() {
		// chapterStarts counts lines from 0 and the tables from 1, hence + 1.
		return verseNumbers[chapterStarts[chapter] + 1];
	}

	/**
	 * Keeps the chapter and the first verse of the screen as the only record of the store.
	 */
	public void saveBookmark() {
		int verse = firstVerse();
		// One byte of chapter, then the verse big-endian: chapter 2, verse 300 gives {2, 1, 44}.
		byte[] mark = {(byte) mode, (byte) (verse >> 8), (byte) verse};
		try {
			RecordStore store = RecordStore.openRecordStore(Texts.RECORD_STORE_NAME, true);
			// The store keeps a single record, and record ID 1 is the first one added.
			if (store.getNumRecords() == 0) {
				store.addRecord(mark, 0, mark.length);
			} else {
				store.setRecord(1, mark, 0, mark.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public void gotoBookmark() {
		try {
			RecordStore store = RecordStore.openRecordStore(Texts.RECORD_STORE_NAME, true);
			// Opening with create true gives a fresh install an empty store, and then nothing
			// moves.
			byte[] mark = store.getNumRecords() == 0 ? null : store.getRecord(1);
			store.closeRecordStore();
			if (mark != null) {
				// The masks undo the sign of bytes above 127.
				openChapter(mark[0] & 0xFF, (mark[1] & 0xFF) << 8 | mark[2] & 0xFF);
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public void showTranslationSettings() {
		if (settings == null) {
			settings = new List(Texts.TRANSLATION_SETTINGS, Choice.EXCLUSIVE,
					new String[] {Texts.BOTH_LANGUAGES, Texts.ENGLISH_ONLY, Texts.ARABIC_ONLY}, null);
			settings.addCommand(okCommand);
			settings.addCommand(cancelCommand);
			settings.setCommandListener(this);
		}
		// Each time it opens, the list shows the mode in use.
		settings.setSelectedIndex(layoutMode, true);
		display.setCurrent(settings);
	}

	/** OK and Cancel of the Goto verse form and of the translation settings list. */
	public void commandAction(Command c, Displayable s) {
		if (c == okCommand && s == verseForm) {
			// Empty or non-numeric input leaves 0, which is refused as invalid.
			int verse = 0;
			try {
				verse = Integer.parseInt(verseField.getString());
			} catch (NumberFormatException e) {
			}
			if (verse < 1) {
				showMessage(Texts.INVALID_VERSE, Texts.GOTO_VERSE_TITLE, 1);
				return;
			}
			// verseStartIndex has slot 0 plus one per verse, so its length is one past the last
			// verse.
			if (verse >= verseStartIndex.length) {
				showMessage(Texts.VERSE_NOT_FOUND, Texts.GOTO_VERSE_TITLE, 1);
				return;
			}
			chapter = screenOf(verse);
		} else if (c == okCommand) {
			// Read before the relayout, which changes which screen holds the verse.
			int verse = firstVerse();
			layoutMode = settings.getSelectedIndex();
			layout();
			chapter = screenOf(verse);
		}
		// Cancel reaches here with nothing changed.
		display.setCurrent(this);
		repaint();
	}

	public void showAbout() {
		display.setCurrent(new AboutCanvas(this));
	}

	public void showHelp() {
		showMessage(Texts.HELP_TEXT, Texts.HELP_TITLE, 2);
	}

	/**
	 * Shows an Alert that stays until dismissed, then the reader; kind 1 is an error, kind 2
	 * information. It is shown after the screen changes already asked for, such as the menu
	 * putting the reader back, so none of them hides it.
	 */
	public void showMessage(String text, String title, int kind) {
		final Alert alert = new Alert(title, text, null, kind == 1 ? AlertType.ERROR : AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(alert, ReaderCanvas.this);
			}
		});
	}
}
