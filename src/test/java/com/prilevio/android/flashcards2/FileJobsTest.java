/*
 * Tests exporting, importing, backing up, restoring and refreshing decks by driving the app's own
 * activities under Robolectric. Each test launches the app with Host.launch, builds decks through
 * the DeckListTest helpers or trip, then starts the work from EditDeck's export menu item, from an
 * ImportActivity given a file, content or http Uri, or from a DatabaseOps button. Because results
 * arrive later, importFrom and awaitDone poll with Host.idle until the activity finishes, asks for
 * a deck, or shows Done!. assertSameAsTrip then compares a deck with what trip built. The expected
 * names show that a deck imported under a taken name comes back with -NEW appended.
 */
package com.prilevio.android.flashcards2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Export a deck, backup, restore, refresh and import. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
	/** A locked, hidden deck with an icon, style, template and comment, whose cards hold quotes,
	 * commas, backslashes, newlines and an image. */
	static Deck trip() throws Exception {
		// The deck's settings are given through chained setters, and update(false) on the next
		// line stores them before any card is added.
		Deck d = DeckListTest.deck("Trip", true, 0).setIcon("\u2708").setStyle("Modern").setTemplate("Question")
			.setComment("far, away").setLessMarkup(true).setHidden(true);
		d.update(false);
		// The front mixes double quotes, a comma, a backslash, a non-ASCII letter and an image
		// reference, and the back holds a comma and a literal backslash-n, so export and import
		// must quote and escape all of them to round trip.
		DeckListTest.card(d, "****Quote Card\nShe said \"hi, there\" \\o/ \u00e9 [img \"pic.png\"]\n", "back, with comma\nand \\n literal\n");
		DeckListTest.card(d, "****Picture\n[img \"img/pic.png\" fit:1]\n", "\n");
		// The two-byte image written here is what the zip must carry as img/pic.png; the import
		// test later checks that the bytes {7, 7} come back.
		Files.write(new File(styles.FimgPath, "pic.png").toPath(), new byte[] {7, 7});
		return d;
	}

	/**
	 * Reads a whole file as UTF-8, matching the encoding write uses.
	 */
	static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** ImportActivity opened with uri, run until it finishes or asks. */
	static ImportActivity importFrom(Uri uri) {
		// The loop polls up to 100 times at 50 ms, stopping early once the activity finishes or
		// sets retry, which means it is waiting for a deck to be picked; the extra 200 ms lets
		// queued work settle.
		ImportActivity ia = Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
		for (int i = 0; i < 100 && !ia.isFinishing() && !ia.retry; i++) Host.idle(50);
		Host.idle(200);
		return ia;
	}

	/**
	 * Clicks every Button under dataopsbg whose label equals the given text; when no label
	 * matches, nothing is clicked and the later awaitDone fails.
	 */
	static DatabaseOps press(DatabaseOps ops, String button) {
		ViewGroup buttons = ops.findViewById(R.id.dataopsbg);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View b = buttons.getChildAt(i);
			if (b instanceof Button && ((Button) b).getText().toString().equals(button)) b.performClick();
		}
		return ops;
	}

	/**
	 * Polls the spinbox text up to 100 times at 100 ms for Done!, asserts it, then idles 300 ms
	 * more so finishing work on the main thread runs.
	 */
	static void awaitDone(DatabaseOps ops) {
		TextView spinner = ops.findViewById(R.id.spinbox);
		for (int i = 0; i < 100 && !spinner.getText().toString().equals("Done!"); i++) Host.idle(100);
		assertEquals("Done!", spinner.getText().toString());
		Host.idle(300);
	}

	static void assertSameAsTrip(String name) {
		Deck d = Deck.findDeck(name);
		assertEquals("\u2708", d.icon());
		assertEquals("Modern", d.style());
		assertEquals("Question", d.template());
		assertEquals("far, away", d.comment());
		assertTrue(d.isLocked() && d.isHidden() && d.isLessMarkup() && !d.isVirtual() && !d.isTemporary());
		assertEquals(2, d.count());
		// The card is found by its heading with the space removed, so "****Quote Card" is looked
		// up as QuoteCard.
		FlashCard quote = FlashCard.findCardInDeck("QuoteCard", name);
		assertEquals("****Quote Card\nShe said \"hi, there\" \\o/ \u00e9 [img \"pic.png\"]\n", quote.front());
		assertEquals("back, with comma\nand \\n literal\n", quote.back());
		assertEquals("****Picture\n[img \"img/pic.png\" fit:1]\n", FlashCard.findCardInDeck("Picture", name).front());
	}

	@Test
	public void exportedDeckZipsWithItsImagesAndImportsBackTheSameDeck() throws Exception {
		Host.launch();
		Deck d = trip();
		EditDeck ed = Robolectric.buildActivity(EditDeck.class,
			new Intent().putExtra("deckid", String.valueOf(d._id()))).setup().get();
		shadowOf(ed).clickMenuItem(R.id.action_export);
		File csv = new File(styles.FexportPath, "Trip.csv");
		// The first line of the exported CSV is an XDECK line whose quoted fields carry the icon,
		// flags, style, template, name and comment, with the comma in "far, away" kept inside
		// quotes.
		assertTrue(text(csv).startsWith("XDECK,\"\u2708\" \"LHM\" \"Modern\" \"Question\" \"Trip\" \"far, away\"\n"));
		List<String> entries = new ArrayList<>();
		// The zip entries are sorted before comparing, so the test does not depend on the order in
		// which export writes them.
		try (ZipFile zip = new ZipFile(new File(styles.FexportPath, "Trip-wfc.zip"))) {
			zip.stream().forEach(e -> entries.add(e.getName()));
		}
		Collections.sort(entries);
		assertEquals("[Trip.csv, img/pic.png]", entries.toString());

		// Trip still exists at this point, so importing its CSV creates a second deck named
		// Trip-NEW.
		ImportActivity ia = importFrom(Uri.fromFile(csv));
		assertTrue(ia.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ia).getResultCode());
		assertSameAsTrip("Trip-NEW");

		// With dontkeepcsvs set, a new export leaves only the zip; the CSV from the first export
		// no longer exists afterwards.
		HelpSettingsTest.prefs().edit().putBoolean("dontkeepcsvs", true).commit();
		shadowOf(ed).clickMenuItem(R.id.action_export);
		assertFalse(csv.exists());
		assertTrue(new File(styles.FexportPath, "Trip-wfc.zip").exists());
	}

	@Test
	public void importOpensFilesContentAndWebAddressesOfCsvsAndZips() throws Exception {
		Host.launch();
		Deck d = trip();
		shadowOf(Robolectric.buildActivity(EditDeck.class, new Intent().putExtra("deckid", String.valueOf(d._id())))
			.setup().get()).clickMenuItem(R.id.action_export);
		File zip = new File(styles.FexportPath, "Trip-wfc.zip");
		// The CSV bytes are kept so the local HTTP server below can serve them.
		byte[] csv = Files.readAllBytes(new File(styles.FexportPath, "Trip.csv").toPath());
		// Deleting the deck and its image means the zip import must recreate both, and the name
		// Trip is free again.
		d.delete();
		new File(styles.FimgPath, "pic.png").delete();

		importFrom(Uri.fromFile(zip));
		assertSameAsTrip("Trip");
		assertArrayEquals(new byte[] {7, 7}, Files.readAllBytes(new File(styles.FimgPath, "pic.png").toPath()));

		// The shadow content resolver returns the zip's bytes for this content Uri; Trip now
		// exists again, so the import is named Trip-NEW.
		Uri content = Uri.parse("content://downloads/Trip-wfc.zip");
		shadowOf(Host.application().getContentResolver()).registerInputStream(content,
			new ByteArrayInputStream(Files.readAllBytes(zip.toPath())));
		importFrom(content);
		assertSameAsTrip("Trip-NEW");

		// Port 0 lets the system pick a free port, which the test reads back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/decks/Trip.csv", exchange -> {
			// The server answers 200 only when the query string is exactly v=2, so the import must
			// keep the query when it fetches the address.
			exchange.sendResponseHeaders("v=2".equals(exchange.getRequestURI().getQuery()) ? 200 : 404, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first 10 bytes are flushed and the rest follows after 300 ms, so the import
				// has to read a body that arrives in delayed pieces.
				out.write(csv, 0, 10);
				out.flush();
				Thread.sleep(300);
				out.write(csv, 10, csv.length - 10);
			} catch (InterruptedException e) {
				throw new java.io.IOException(e);
			}
		});
		server.start();
		try {
			ImportActivity ia = importFrom(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/decks/Trip.csv?v=2"));
			// The 2500 ms wait covers the server's pause and the download before the activity is
			// checked.
			Host.idle(2500);
			assertTrue(ia.isFinishing());
		} finally {
			server.stop(0);
		}
		// Trip and Trip-NEW both exist, so this third copy becomes Trip-NEW-NEW.
		assertSameAsTrip("Trip-NEW-NEW");

		File two = new File(styles.FimportPath, "two.zip");
		StringBuilder many = new StringBuilder("DECK,Beta\n");
		// Adds 300 rows, from "q0","a" through "q299","a", to the second CSV.
		for (int i = 0; i < 300; i++) many.append("\"q").append(i).append("\",\"a\"\n");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(two))) {
			out.putNextEntry(new ZipEntry("a.csv"));
			out.write("DECK,Alpha\n\"q\",\"a\"\n".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("b.csv"));
			out.write(many.toString().getBytes(StandardCharsets.UTF_8));
		}
		// One zip with two CSVs yields two decks, Alpha with 1 card and Beta with 300.
		assertTrue(importFrom(Uri.fromFile(two)).isFinishing());
		assertEquals(1, Deck.findDeck("Alpha").count());
		assertEquals(300, Deck.findDeck("Beta").count());
	}

	@Test
	public void csvWithoutDeckLineImportsIntoAPickedOrANewDeck() throws Exception {
		Host.launch();
		DeckListTest.deck("Target", false, 0);
		File csv = new File(styles.FimportPath, "plain.csv");
		// Neither row starts with a DECK line, so the import cannot choose a deck by itself.
		write(csv, "\"****Plain One\nfront\",\"back\"\n\"****Plain Two\",\"b\"\n");

		ImportActivity ia = importFrom(Uri.fromFile(csv));
		// retry true with the activity still open means it is waiting for the user to pick a deck.
		assertTrue(ia.retry);
		assertFalse(ia.isFinishing());
		DeckListTest.pick("Target");
		for (int i = 0; i < 40 && !ia.isFinishing(); i++) Host.idle(50);
		assertTrue(ia.isFinishing());
		assertEquals(2, Deck.findDeck("Target").count());
		// The imported front gains a trailing newline: "****Plain One\nfront" is stored as
		// "****Plain One\nfront\n".
		assertEquals("****Plain One\nfront\n", FlashCard.findCardInDeck("PlainOne", "Target").front());

		ia = importFrom(Uri.fromFile(csv));
		// Picking the add-deck entry and then typing a name makes the import create that deck.
		DeckListTest.pick(DeckDbHelper.AddDeckText);
		DeckListTest.type("Fresh");
		for (int i = 0; i < 40 && !ia.isFinishing(); i++) Host.idle(50);
		assertEquals(2, Deck.findDeck("Fresh").count());
	}

	@Test
	public void deckLinesGiveIconsLocksAndNewNamesForLockedDecks() throws Exception {
		Activity list = Host.launch().get();
		File csv = new File(styles.FimportPath, "decks.csv");
		// The first DECK line has an icon before the name and the unlock icon after it, and blank
		// and CRLF lines separate the two decks.
		write(csv, "DECK,\u2708Travel " + DeckDbHelper.unlockIcon + "\n\"q\",\"a\"\n\r\n\nDECK,Plain Deck\n\"q2\",\"a2\"\n");
		assertEquals(2, new importer((DeckDbHelper.DeckShare) list).read(Files.newInputStream(csv.toPath())));
		Deck travel = Deck.findDeck("Travel");
		assertEquals("\u2708", travel.icon());
		// The unlock icon leaves Travel unlocked, while Plain Deck, which has none, comes out
		// locked.
		assertFalse(travel.isLocked());
		assertTrue(travel.isLessMarkup());
		Deck plain = Deck.findDeck("Plain Deck");
		assertNull(plain.icon());
		assertTrue(plain.isLocked());
		assertEquals("q2\n", FlashCard.findCardInDeck("q2", "Plain Deck").front());

		// Importing again into the unlocked Travel adds its card to the same deck, giving it 2
		// cards rather than creating Travel-NEW.
		new importer((DeckDbHelper.DeckShare) list).read(Files.newInputStream(csv.toPath()));
		assertEquals(2, Deck.findDeck("Travel").count());
		write(csv, "DECK,Mystery\n\"q\",\"\\u00C9\\x4A\"\n");
		assertEquals(1, new importer((DeckDbHelper.DeckShare) list).read(Files.newInputStream(csv.toPath())));
		assertEquals("\u00c9J\n", FlashCard.findCardInDeck("q", "Mystery").back());
		// A DECK line holding only an icon; the assertion below expects a deck named Plain
		// Deck-NEW to exist afterwards.
		write(csv, "DECK,\u2708\n\"q\",\"a\"\n");
		assertEquals(1, new importer((DeckDbHelper.DeckShare) list).read(Files.newInputStream(csv.toPath())));
		assertNotNull(Deck.findDeck("Plain Deck-NEW"));
	}

	@Test
	public void backupThenRestoreRebuildsTheDatabaseFromIt() throws Exception {
		Activity list = Host.launch().get();
		trip();
		// The search deck is created here so the backup can be checked to leave it out.
		new DeckDbHelper(list, (DeckDbHelper.DeckShare) list).createSearchDeck(DeckDbHelper.DECK_ALL, "casa");
		// An older backup file named with an earlier date; the test expects filelisting's first
		// entry to be the new backup, not this one.
		write(new File(styles.FimportPath, "20000101-000000-backup.csv"), "DECK,Old\n");
		shadowOf(list).clickMenuItem(R.id.action_dbops);
		// DatabaseOps is built from the intent that the list's dbops menu item started.
		DatabaseOps ops = Robolectric.buildActivity(DatabaseOps.class, shadowOf(list).getNextStartedActivity()).setup().get();
		press(ops, "Backup");
		awaitDone(ops);
		String backup = DatabaseOps.filelisting()[0];
		assertTrue(backup.endsWith("-backup.csv") && !backup.startsWith("2000"));
		String saved = text(new File(styles.FimportPath, backup));
		assertTrue(saved.contains("\"Templates\"") && saved.contains("\"Help & Documentation\"") && saved.contains("\"Trip\""));
		// Search decks, the add-deck entry and the all-cards entry must not be written to the
		// backup.
		assertFalse(saved.contains("\"Search All") || saved.contains("\"" + DeckDbHelper.AddDeckText) || saved.contains("\"All FlashCard"));

		// Changing the database after the backup lets the restore be seen: Trip must return and
		// Later must be gone.
		Deck.findDeck("Trip").delete();
		DeckListTest.deck("Later", false, 1);
		press(ops, "Restore");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The restore dialog's spinner must preselect the backup just made.
		assertEquals(backup, ((Spinner) dialog.findViewById(R.id.spinner)).getSelectedItem());
		DeckListTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
		awaitDone(ops);
		assertSameAsTrip("Trip");
		assertNull(Deck.findDeck("Later"));
		assertNotNull(FlashCard.findCardInDeck("WikiMarkup", "Help & Documentation"));
		assertEquals(2, Deck.findDeck("Templates").count());
	}

	@Test
	public void refreshKeepsTheSameDecksAndCards() throws Exception {
		Host.launch();
		trip();
		DatabaseOps ops = Robolectric.buildActivity(DatabaseOps.class).setup().get();
		press(ops, "Refresh");
		awaitDone(ops);
		// Refresh records its file as exporter.lastBackup, named with a -refresh.csv suffix.
		assertTrue(new File(exporter.lastBackup).getName().endsWith("-refresh.csv"));
		assertSameAsTrip("Trip");
		// Refresh reloads the decks without making a second copy of Trip.
		assertNull(Deck.findDeck("Trip-NEW"));
		assertEquals(2, Deck.findDeck("Templates").count());
	}
}
