/*
 * Tests, run under Robolectric, fix how wikiformatter turns card text into a title and HTML. The
 * first test passes title lines to checkTitle and checks both the returned text and the title
 * stored on the card. The second renders one text through a full-markup deck and a less-markup
 * deck and checks fragments of each front.
 */
package com.prilevio.android.flashcards2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the card jobs rest on: titles and the markup that becomes a card's HTML. */
@RunWith(RobolectricTestRunner.class)
public class WikiFormatterTest {
	@Test
	public void titlesComeFromTheFirstTitleLineOrFromTheText() {
		FlashCard card = new FlashCard(new Deck());
		// A "****" line becomes an h1 with each space doubled, while the stored title drops the
		// spaces.
		assertEquals("<h1>Capital  Of  France</h1>\n\nrest", wikiformatter.checkTitle(card, "****Capital Of France\nrest"));
		assertEquals("CapitalOfFrance", card.title());
		// A "####" heading gains a "Card # 0<br />" prefix, and the joined title "BigOne" is split
		// into words.
		assertEquals("<h1>Card # 0<br />Big One</h1>\n\n", wikiformatter.checkTitle(card, "####BigOne\n"));
		assertEquals("BigOne", card.title());
		// A "====" title is stored but removed from the output, leaving the newline and the rest.
		assertEquals("\nshown", wikiformatter.checkTitle(card, "====Hidden\nshown"));
		assertEquals("Hidden", card.title());

		FlashCard untitled = new FlashCard(new Deck());
		assertEquals("no title here", wikiformatter.checkTitle(untitled, "no title here"));
		assertNull(untitled.title());
		untitled.setFront("\n\nWhat is 2+2?\nFour");
		// The default title uses the first non-blank line, with "+" and "?" each turned into a
		// space.
		assertEquals("What is 2 2 ", untitled.defaultTitle());
		assertEquals("Card0000", untitled.setFront(null).defaultTitle());
	}

	@Test
	public void markupBecomesSectionsListsEmphasisAndLinks() {
		Host.launch();
		Deck full = DeckListTest.deck("Full", false, 0);
		Deck less = DeckListTest.deck("Less", false, 0).setLessMarkup(true);
		less.update(false);
		String text = "****Markup\n***Section\n  * one\n  * two\n*bold* and /slant/ see OtherCard ^NoLink\n[img \"img/a.png\" height:50 width:100]\nIntro <<<js\nx\n>>>\nOutro\n"
			+ "###One\n##a\n##b\n###Two\n##c\n=== SecretPart\nhidden\n===\n<pre>a[b]c</pre>\n";
		String html = wikiformatter.front(DeckListTest.card(full, text, "\n"));
		assertTrue(html.contains("<h2>Section</h2>"));
		assertTrue(html.contains("<ul><li>one</li>\n<li>two</li>\n") && html.contains("</ul>"));
		assertTrue(html.contains("<strong>bold</strong> and <em>slant</em>"));
		// A camel-case word becomes a link with its words split, and "^" stops the link and is
		// dropped.
		assertTrue(html.contains("<a href=\"javascript:Prilevio.open('Other Card')\">Other Card</a> NoLink"));
		assertTrue(html.contains("a.png\" width=\"100\" height=\"50\">"));
		assertTrue(html.contains("Intro js\nx\n<p>Outro</p>"));
		// "###" starts a numbered section and "##" a subsection numbered within it, so "b" is 1.2
		// and "c" is 2.1.
		assertTrue(html.contains("1.2&nbsp;&nbsp;b</h3>") && html.contains("2.1&nbsp;&nbsp;c</h3>"));
		assertTrue(html.contains("toggle_visibility('SecretPart')") && html.contains("<div id=\"SecretPart\""));
		assertTrue(html.contains("<pre>a[b]c</pre>"));

		html = wikiformatter.front(DeckListTest.card(less, text, "\n"));
		// The less-markup deck leaves asterisk markup as literal text but still links camel-case
		// words.
		assertTrue(html.contains("*bold*") && html.contains("***Section"));
		assertTrue(html.contains("Prilevio.open('Other Card')"));
	}
}
