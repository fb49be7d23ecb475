/*
 * Tests the reader end to end in MicroEmulator's headless host, which starts the MIDlet, so the
 * reader's static tables and screen fields can be checked after each action. Every action goes
 * through onEventThread, which queues it with callSerially and waits, so commands, keys and paints
 * run on the host's event thread in the order the test asks. current() queues an empty action to
 * wait for screen changes already queued, such as the Alert that showMessage sets with
 * callSerially. The bookmark record store is deleted before each test, so bookmark tests start
 * with no saved record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet afresh in MicroEmulator's headless host before each test and drives it
 * through its own commands and the reader's keys.
 */
public class QuranReaderTest {

	private QuranReaderArabicMK midlet;
	private ReaderCanvas reader;

	@Before
	public void startMidlet() throws Exception {
		// A MIDlet left running by an earlier test is ended first, so each test gets a fresh
		// instance and reader.
		if (QuranReaderArabicMK.instance != null) {
			QuranReaderArabicMK.exitApp();
		}
		Headless.main(new String[] {"--usesystemclassloader", "QuranReaderArabicMK"});
		midlet = QuranReaderArabicMK.instance;
		reader = midlet.reader;
		try {
			// The store is absent on a first run, so the exception from deleting it is ignored.
			RecordStore.deleteRecordStore(Texts.RECORD_STORE_NAME);
		} catch (RecordStoreException e) {
		}
		// Waits until the start-up screen changes, including any expiry Alert, have been handled.
		current();
	}

	/** Runs the action on the host's event thread, where it runs commands, keys and paints. */
	private void onEventThread(Runnable action) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The latch is counted down in finally, so a failing action does not hold the caller for
		// the whole wait.
		midlet.display.callSerially(() -> {
			try {
				action.run();
			} finally {
				done.countDown();
			}
		});
		// The result of await is ignored: after five seconds the test goes on and its asserts show
		// the failure.
		done.await(5, TimeUnit.SECONDS);
	}

	/** The current screen, once the host has handled the screen changes asked for so far. */
	private Displayable current() throws InterruptedException {
		onEventThread(() -> { });
		return midlet.display.getCurrent();
	}

	/** Picks the command from the reader's menu: the host puts the reader back, then runs it. */
	private void command(Command c) throws InterruptedException {
		// Setting the reader current before the command copies the menu; a message queued by the
		// command runs after this action, so it ends up on top.
		onEventThread(() -> {
			midlet.display.setCurrent(reader);
			midlet.commandAction(c, reader);
		});
	}

	private void ok(Displayable screen) throws InterruptedException {
		onEventThread(() -> reader.commandAction(reader.okCommand, screen));
	}

	private void key(int gameAction) throws InterruptedException {
		// getKeyCode turns the game action into a key code, which keyPressed maps back with
		// getGameAction.
		onEventThread(() -> reader.keyPressed(reader.getKeyCode(gameAction)));
	}

	private void openFromIndex(int entry) throws InterruptedException {
		command(midlet.indexCommand);
		List index = (List) current();
		index.setSelectedIndex(entry, true);
		onEventThread(() -> midlet.commandAction(midlet.openSurahCommand, index));
	}

	private Image paint() throws InterruptedException {
		Image image = Image.createImage(reader.getWidth(), reader.getHeight());
		// Paints into an off-screen image of the reader's size, so its pixels can be read back.
		onEventThread(() -> reader.paint(image.getGraphics()));
		return image;
	}

	private Alert alert() throws Exception {
		return (Alert) current();
	}

	private boolean onScreen(int verse) {
		// A verse is on the shown screen when its first line falls between that screen's start and
		// the next screen's start.
		int line = ReaderCanvas.verseStartIndex[verse];
		return ReaderCanvas.chapterStarts[ReaderCanvas.chapter] <= line
				&& line < ReaderCanvas.chapterStarts[ReaderCanvas.chapter + 1];
	}

	@Test
	public void startShowsChapterOneWithEveryReadingCommand() throws Exception {
		assertSame(reader, current());
		assertEquals(1, reader.mode);
		assertEquals(1, ReaderCanvas.chapter);
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		assertEquals(19, ((Vector) getCommands.invoke(reader)).size());

		// chapter 1 has no header: verse 1's Arabic line, which starts at the text's first byte,
		// is drawn at the top as the platform draws its text, joined and right-aligned
		int offset = ReaderCanvas.verseOffsets[1];
		String arabic = new String(ReaderCanvas.quranText, offset >> 10, offset & 0x3FF, "UTF-8");
		Image expected = Image.createImage(reader.getWidth(), reader.getHeight());
		Graphics g = expected.getGraphics();
		g.setFont(reader.font);
		g.drawString(arabic, reader.screenWidth - reader.rightMargin, 6, Graphics.TOP | Graphics.RIGHT);
		// Only the columns from textX rightward and the top 26 rows are compared; an Arabic line
		// is 24 pixels high.
		int width = reader.getWidth() - reader.textX;
		int[] painted = new int[width * 26], drawn = new int[width * 26];
		paint().getRGB(painted, 0, width, reader.textX, 0, width, 26);
		expected.getRGB(drawn, 0, width, reader.textX, 0, width, 26);
		assertArrayEquals(drawn, painted);
	}

	@Test
	public void expiredCopyOpensNothing() throws Exception {
		Calendar expiry = Texts.expiry;
		// An expiry of now makes Calendar.before false when the MIDlet restarts, so openChapter
		// refuses and mode stays 0.
		Texts.expiry = Calendar.getInstance();
		try {
			startMidlet();
			assertEquals(Texts.EXPIRED_MESSAGE, alert().getString());
			assertEquals(0, reader.mode);
			openFromIndex(3);
			assertEquals(Texts.EXPIRED_TITLE, alert().getTitle());
			assertEquals(0, reader.mode);
		} finally {
			Texts.expiry = expiry;
		}
	}

	@Test
	public void downAndUpTurnScreensWithinTheChapter() throws Exception {
		key(Canvas.UP);
		assertEquals(1, ReaderCanvas.chapter);
		key(Canvas.DOWN);
		assertEquals(2, ReaderCanvas.chapter);
		command(midlet.gotoEndCommand);
		int last = ReaderCanvas.chapter;
		key(Canvas.DOWN);
		assertEquals(last, ReaderCanvas.chapter);
		key(Canvas.UP);
		assertEquals(last - 1, ReaderCanvas.chapter);
	}

	@Test
	public void indexOpensTheSelectedChapter() throws Exception {
		command(midlet.indexCommand);
		List index = (List) current();
		assertEquals(4, index.size());
		assertEquals("114 An-Nas", index.getString(3));
		// The extra screen shows that a newly opened chapter starts at its first screen rather
		// than keeping the old one.
		key(Canvas.DOWN);
		openFromIndex(3);
		assertSame(reader, current());
		assertEquals(114, reader.mode);
		assertEquals(1, ReaderCanvas.chapter);
		// verseStartIndex has one slot per verse plus the unused slot 0, so chapter 114 has 6
		// verses.
		assertEquals(6, ReaderCanvas.verseStartIndex.length - 1);
	}

	@Test
	public void gotoStartAndEnd() throws Exception {
		command(midlet.gotoEndCommand);
		assertTrue(onScreen(7));
		// The last screen ends at chapterCount, the value layout stores after the final screen.
		assertEquals(ReaderCanvas.chapterCount, ReaderCanvas.chapterStarts[ReaderCanvas.chapter + 1]);
		command(midlet.gotoStartCommand);
		assertEquals(1, ReaderCanvas.chapter);
	}

	@Test
	public void gotoVerseShowsItsScreenOrSaysWhyNot() throws Exception {
		command(midlet.gotoVerseCommand);
		Form form = (Form) current();
		assertEquals(Texts.GOTO_VERSE_TITLE, form.getTitle());
		TextField field = (TextField) form.get(0);
		assertEquals(Texts.VERSE_PROMPT, field.getLabel());

		// An empty entry fails to parse and counts as 0, so it and "0" are invalid; 8 is not below
		// verseStartIndex.length for a 7-verse chapter.
		String[] entries = {"", "0", "8"};
		String[] messages = {Texts.INVALID_VERSE, Texts.INVALID_VERSE, Texts.VERSE_NOT_FOUND};
		for (int n = 0; n < entries.length; n++) {
			field.setString(entries[n]);
			ok(form);
			assertEquals(messages[n], alert().getString());
		}
		field.setString("7");
		ok(form);
		assertSame(reader, current());
		assertTrue(onScreen(7));
		assertTrue(ReaderCanvas.chapter > 1);
	}

	@Test
	public void bookmarkReturnsToTheSavedScreen() throws Exception {
		// With an empty store gotoBookmark changes nothing.
		command(midlet.gotoBookmarkCommand);
		assertEquals(1, reader.mode);
		assertEquals(1, ReaderCanvas.chapter);

		key(Canvas.DOWN);
		// Saving twice checks that the second save overwrites record 1 instead of adding a record.
		command(midlet.saveBookmarkCommand);
		key(Canvas.DOWN);
		// Reads the verse the second save stored: the verse of the first line on the shown screen.
		int verse = ReaderCanvas.verseNumbers[ReaderCanvas.chapterStarts[ReaderCanvas.chapter] + 1];
		command(midlet.saveBookmarkCommand);
		RecordStore store = RecordStore.openRecordStore(Texts.RECORD_STORE_NAME, false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		openFromIndex(2);
		command(midlet.gotoBookmarkCommand);
		assertEquals(1, reader.mode);
		assertTrue(onScreen(verse));
	}

	@Test
	public void translationSettingsRelayKeepingTheTopVerse() throws Exception {
		key(Canvas.DOWN);
		// The first verse of screen 2 must stay on the shown screen after the relayout.
		int verse = ReaderCanvas.verseNumbers[ReaderCanvas.chapterStarts[2] + 1];
		command(midlet.translationSettingsCommand);
		List settings = (List) current();
		assertEquals(Texts.TRANSLATION_SETTINGS, settings.getTitle());
		assertEquals(Texts.ARABIC_ONLY, settings.getString(2));
		settings.setSelectedIndex(2, true);
		ok(settings);

		assertEquals(2, reader.layoutMode);
		assertTrue(onScreen(verse));
		// In Arabic-only mode layout adds no translation lines, so every line is of kind 1.
		for (int j = 1; j <= ReaderCanvas.chapterCount; j++) {
			assertEquals(1, ReaderCanvas.lineKinds[j]);
		}
	}

	@Test
	public void aboutShowsTheAboutCanvas() throws Exception {
		command(midlet.aboutCommand);
		assertTrue(current() instanceof AboutCanvas);
	}

	@Test
	public void helpShowsTheHelpText() throws Exception {
		command(midlet.helpCommand);
		assertEquals(Texts.HELP_TITLE, alert().getTitle());
		assertEquals(Texts.HELP_TEXT, alert().getString());
	}

	@Test
	public void proOnlyCommandsShowTheNotice() throws Exception {
		Command[] proOnly = {midlet.findInChapterCommand, midlet.findInAllCommand, midlet.lastResultsCommand,
				midlet.searchOptionsCommand, midlet.jumpToChapterCommand, midlet.zoomInCommand,
				midlet.zoomOutCommand, midlet.readTafsirCommand, midlet.quranicDuaCommand};
		for (int n = 0; n < proOnly.length; n++) {
			command(proOnly[n]);
			assertEquals(Texts.FEATURE_NOT_AVAILABLE_TITLE, alert().getTitle());
			assertEquals(Alert.FOREVER, alert().getTimeout());
		}
		assertEquals(1, reader.mode);
	}

	@Test
	public void missingChapterReportsACorruptInstall() throws Exception {
		RecordStore store = RecordStore.openRecordStore(Texts.RECORD_STORE_NAME, true);
		// The record points at chapter 2, verse 1, whose text the test expects to be missing.
		store.addRecord(new byte[] {2, 0, 1}, 0, 3);
		store.closeRecordStore();
		command(midlet.gotoBookmarkCommand);
		current();
		// The painting is what leads the renderer to report the missing text.
		paint();
		assertTrue(reader.installCorrupt);
		assertEquals(0, reader.mode);
		assertEquals("Installation corrupt!", alert().getTitle());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		QuranReaderArabicMK.exitApp();
		assertNull(QuranReaderArabicMK.instance);
	}

	@Test
	public void screensAreFilledWithLinesThatFit() throws Exception {
		openFromIndex(2);
		int room = reader.screenWidth - reader.rightMargin - reader.textX;
		// The loop stops once a screen's start is not below the next entry, which happens after
		// the last screen.
		for (int p = 1; ReaderCanvas.chapterStarts[p] < ReaderCanvas.chapterStarts[p + 1]; p++) {
			// The first screen starts below the header at pageY, the rest at 2, following layout's
			// cutting for a chapter with a header.
			int y = p == 1 ? reader.pageY : 2;
			for (int j = ReaderCanvas.chapterStarts[p]; j < ReaderCanvas.chapterStarts[p + 1]; j++) {
				int kind = ReaderCanvas.lineKinds[j + 1], next = ReaderCanvas.lineKinds[j + 2];
				int offset = ReaderCanvas.verseOffsets[j + 1];
				// Only translation lines are measured; decoding with the platform's default
				// charset holds for their plain text.
				if (kind == 2) {
					String line = new String(ReaderCanvas.quranText, offset >> 10, offset & 0x3FF);
					assertTrue(line, reader.font.stringWidth(line) <= room);
				}
				y += kind == 1 ? 24 : reader.lineHeight;
				// Each line must end within the view height, as layout cuts a screen before a line
				// that would pass it.
				assertTrue(y <= reader.viewHeight);
				y += kind == 1 && next == 2 ? 2 : kind == 2 && next == 1 ? 4 : 0;
			}
			int first = ReaderCanvas.chapterStarts[p + 1];
			if (first < ReaderCanvas.chapterCount) {
				// The next screen's first line would not have fit here, so each screen holds as
				// many lines as fit.
				assertTrue(y + (ReaderCanvas.lineKinds[first + 1] == 1 ? 24 : reader.lineHeight) > reader.viewHeight);
			}
		}
	}
}
