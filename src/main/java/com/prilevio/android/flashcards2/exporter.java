package com.prilevio.android.flashcards2;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes decks as CSV in the format importer reads: an XDECK line for each deck (icon, flags,
 * style, template, name, comment), then one quoted front,back line for each card. The caller
 * must be a DeckDbHelper.DeckShare, which is told the outcome.
 */
public class exporter {
	/**
	 * The full path of the last backup or refresh file written.
	 */
	public static String lastBackup;

	/**
	 * Exports one deck to <exports>/<name>.csv and packs it with its images into <name>-wfc.zip.
	 * With "dontkeepcsvs" set, only the zip is kept, once it is written.
	 */
	public exporter(Context ctx, DeckDbHelper db, Deck deck) {
		String csv = styles.FexportPath + "/" + deck.name() + ".csv";
		if (write(ctx, csv, db, deck)) {
			if (!packagemanager.exporter(ctx, csv, deck, db)) {
				((DeckDbHelper.DeckShare) ctx).displayError("Can't write " + deck.name() + "-wfc.zip; the CSV is kept");
				return;
			}
			if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("dontkeepcsvs", false))
				new File(csv).delete();
			((DeckDbHelper.DeckShare) ctx).displayError("Exported " + deck.name() + " to " + styles.FexportPath);
		}
	}

	/**
	 * Writes every data deck (not the Add and All decks, not temporary decks) to
	 * <backups>/<date>-<kind>.csv. The date comes first, so DatabaseOps lists the newest first.
	 */
	public exporter(Context ctx, DeckDbHelper db, String kind) {
		lastBackup = styles.FimportPath + "/"
			+ new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + "-" + kind + ".csv";
		write(ctx, lastBackup, db, null);
	}

	/**
	 * Writes the one deck given, or all data decks when it is null.
	 */
	private boolean write(Context ctx, String file, DeckDbHelper db, Deck deck) {
		try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			if (deck != null) {
				writeDeck(out, db, deck);
			} else {
				Cursor c = db.getAllDataDecks();
				if (!c.isAfterLast()) do {
					writeDeck(out, db, new Deck(c));
				} while (c.moveToNext());
				c.close();
			}
			return true;
		} catch (IOException err) {
			((DeckDbHelper.DeckShare) ctx).displayError("Can't write " + file + ": " + err.getLocalizedMessage());
			return false;
		}
	}

	private void writeDeck(Writer out, DeckDbHelper db, Deck deck) throws IOException {
		String flags = (deck.isLocked() ? "L" : "") + (deck.isHidden() ? "H" : "") + (deck.isVirtual() ? "V" : "")
			+ (deck.isLessMarkup() ? "M" : "") + (deck.isTemporary() ? "T" : "");
		out.write("XDECK," + quote(deck.icon()) + " " + quote(flags) + " " + quote(deck.style()) + " "
			+ quote(deck.template()) + " " + quote(deck.name()) + " " + quote(deck.comment()) + "\n");
		Cursor c = db.findAllCardsForDeck(deck);
		if (!c.isAfterLast()) do {
			FlashCard card = new FlashCard(c);
			out.write(quote(card.front()) + "," + quote(card.back()) + "\n");
		} while (c.moveToNext());
		c.close();
	}

	/**
	 * Quotes a field; a backslash or a quote inside it is kept by a backslash. Null gives "".
	 */
	static String quote(String s) {
		return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
	}
}
