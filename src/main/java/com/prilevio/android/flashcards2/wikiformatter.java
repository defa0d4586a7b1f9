/*
 * Turns a flashcard's wiki-style markup into HTML pages. front and back wrap the output of
 * wikiformat in a head with the card title, an optional stylesheet and, when hide blocks were
 * used, the toggle script. wikiformat zeroes the heading counters and lets checkTitle take the
 * title line. format then splits the text at every <, >, [ and ] into tags, unformatted regions,
 * bracket commands and plain runs, and sends the plain runs to format2. format2 applies the
 * heading, list, style, link and paragraph patterns, and calls format again for the parts of a
 * hide block. section and subsection are static fields, so every call shares them.
 */
package com.prilevio.android.flashcards2;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class wikiformatter
{
	/**
	 * Added to a page only when the formatted body calls toggle_visibility. Each call flips the
	 * element with that id between display block and none, so a hide block's div, which starts as
	 * none, opens on the first click.
	 */
	public static final String jsVisibility="<script type=\"text/javascript\">\n"
			+ "        <!--\n"
			+ "            function toggle_visibility(id) {\n"
			+ "               var e = document.getElementById(id);\n"
			+ "               if(e.style.display == 'block')\n"
			+ "                  e.style.display = 'none';\n"
			+ "               else\n"
			+ "                  e.style.display = 'block';\n"
			+ "            }\n"
			+ "        //-->\n"
			+ "    </script>";
	// WikiFormatting Styles
	public static final Pattern titleRegex = Pattern.compile("\\*\\*\\*\\*([ \\w]+)");	//          # Title
	/**
	 * The four-character title markers are read only by checkTitle. The class [ \w] stops the name
	 * at punctuation or line end, so the replacement text never holds a $ or backslash.
	 */
	public static final Pattern bigTitleRegex = Pattern.compile("\\#\\#\\#\\#([ \\w]+)");	//          # Big Title
	public static final Pattern hiddenTitleRegex = Pattern.compile("\\=\\=\\=\\=([ \\w]+)");	//          # Hidden Title
	/**
	 * format2 applies the three-character markers before the two-character ones. In the other
	 * order, ** would match inside ***Foo and leave *<h3>Foo</h3>.
	 */
	public static final Pattern sectionRegex = Pattern.compile("\\*\\*\\*([ \\w\\.&!:,\"?\\-_]+)");	//          # Section
	public static final Pattern numberedSectionRegex = Pattern.compile("\\#\\#\\#([ \\w\\.&!:,\"?\\-_]+)");	//          # Numbered Section
	public static final Pattern subsectionRegex = Pattern.compile("\\*\\*([ \\w\\.&!:,\"?\\-_]+)");	//          # Subsection
	public static final Pattern numberedSubsectionRegex = Pattern.compile("\\#\\#([ \\w\\.&!:,\"?\\-_]+)");	//          # Numbered Subsection
	public static final Pattern subsubsectionRegex = Pattern.compile("\\=\\=([ \\w\\.&!:,\"?\\-_]+)");	//          # Subsubsection
	/**
	 * Bold needs a non-word character after the closing star. Italic also refuses a slash right
	 * after '<', and content starting with '>', so closing tags and self-closing /> are not read
	 * as italic markers.
	 */
	public static final Pattern boldRegex = Pattern.compile("\\*((?!>).+?)\\*(?=\\W)");						//          # Bold
	public static final Pattern italicRegex = Pattern.compile("(?<!<)\\/((?!>).+?)\\/(?=\\W)");				//          # Italic
	public static final Pattern underlineRegex = Pattern.compile("_(.+?)_");						//          # Underline
	public static final Pattern strikeOutRegex = Pattern.compile("=(.+?)=(?=\\W)");						//          # Strike Out
	public static final Pattern htmlTagRegex = Pattern.compile("<|>|\\[|\\]");					//          # Html Tag
	/**
	 * A word with at least two capital humps, e.g. HelloWorld. Group 1 holds the preceding
	 * non-word run, or the start of text, so it can be written back and checked for a ^.
	 */
	public static final Pattern wikiLinkRegex = Pattern.compile("(^|\\W+)([A-Z]([a-z0-9]+[A-Z]|[a-z0-9]+[A-Z0-9]+)+[a-z0-9]+)");	//          # Wiki Link
	/**
	 * A Deck::Card pair: group 2 is the deck and group 4 the card.
	 */
	public static final Pattern deckLinkRegex = Pattern.compile("(^|\\W+)([A-Z]([a-z0-9]+[A-Zq]|[a-z0-9]+[A-Z0-9]+)+[a-z0-9]+)::([A-Z]([a-z0-9]+[A-Z]|[a-z0-9]+[A-Z0-9]+)+[a-z0-9]+)");	//          # DeckLink
	public static final Pattern lowerWikiRegex = Pattern.compile("(^|\\W+)([a-z]([a-z0-9]*[A-Z]|[a-z0-9]+[A-Z0-9]+)+[a-z0-9]+)");					//          # Lower Wiki
	public static final Pattern canyonWikiRegex = Pattern.compile("(^|\\W+)([A-Z]([a-z0-9]+[A-Z]|[a-z0-9]+[A-Z0-9]+)+[A-Z]+)");					//          # Canyon Wiki
	/**
	 * A line whose first character is #. The newline before it goes with it; the lookahead keeps
	 * the one after it.
	 */
	public static final Pattern commentRegex = Pattern.compile("\n#.*?(?=\n)");																				//          # Comments
	public static final Pattern paragraphRegex = Pattern.compile("(.+?)\n");
	/**
	 * An indented list item: pairs of leading whitespace, one marker character, whitespace, then
	 * the text. The trailing newline is left for the next item to start with.
	 */
	public static final Pattern listRegex = Pattern.compile("\n((?:\\s{2}){1,6})+(\\S){1}\\s+(.+)(?=\n)");				// #    List
	public static final Pattern mailLink=Pattern.compile("(\\S+@\\S+)(?=\\W)");
	public static final Pattern preFormatRegex=Pattern.compile("<pre>(.+?)</pre>",Pattern.DOTALL);
	public static final Pattern noautolink=Pattern.compile("\\^(\\w+)");
	/**
	 * A === name body === block that may span lines: group 1 is its name and later its element id,
	 * group 2 its body.
	 */
	public static final Pattern hideBlockRegex=Pattern.compile("===\\s*([ \\w\\-_]+)\\s*(.*?)\\s*===",Pattern.DOTALL);
	public static final Pattern codeBlockRegex=Pattern.compile("<<<\\s*(\\w+)\n(.*?)>>>",Pattern.DOTALL);


	/**
	 * Lowercases the text, uppercases the first character and each one after a space (taken from
	 * the original), then drops the spaces: "hello big world" gives "HelloBigWorld". Null or blank
	 * input gives "".
	 */
	public static String toCamelCase(String from)
	{
		String to="";
		int index, l=(from==null) ? 0 : from.length();

		if (from == null || from.trim().length() == 0)
			to="";
		else
		{
			StringBuilder sb=new StringBuilder(from.toLowerCase());
			index=0;
			sb.setCharAt(index, Character.toUpperCase(from.charAt(index)));
			index=sb.indexOf(" ", index);
			// The upper bound stops at a trailing space, which has no next character to uppercase.
			while (index > -1 && index < l-1) {
				index++;
				sb.setCharAt(index, Character.toUpperCase(from.charAt(index)));
				index = sb.indexOf(" ", index);
			}
			to=sb.toString().replaceAll(" ", "");
		}
		return to;
	}	// toCamelCase

	public static String fromCamelCase(String from)
	{
		StringBuilder to = new StringBuilder();
		int index;
		boolean lastCharWasDigit=true;
		if (from == null || from.trim().length() == 0)
			to.append("");
		else {
			String[] words = from.split("(?=[A-Z0-9])");
			for (int i = 0; i < words.length; i++) {
				// String.matches tests the whole word, so "^[0-9]" is true only for a one-digit
				// word. A space goes before every word except a digit after a digit, so "Card12"
				// splits into Card, 1, 2 and becomes "Card 12".
				if (!lastCharWasDigit)
					to.append(" ");
				else
				if (!words[i].matches("^[0-9]"))
					to.append(" ");
				index = to.length();
				if (words[i] != null && words[i].length() > 0) {
					to.append(words[i]);
					// The first letter is uppercased, so "myCard" gives "My Card".
					to.setCharAt(index, Character.toUpperCase(words[i].charAt(0)));
					lastCharWasDigit=words[i].matches("^[0-9]");
				}
			}
		}
		return to.toString().replaceFirst("^ +", "");
	}	// fromCamelCase

	/**
	 * The front is formatted first because checkTitle, inside wikiformat, may set the title the
	 * head shows. A deck style other than null or "Default" becomes a stylesheet link through
	 * styles.style.
	 */
	public  static String front(FlashCard card)
	{
		StringBuilder out=new StringBuilder();
		String front = wikiformat(card, card.front());

		out.append("<html><head>\n");
		out.append("<title>").append(fromCamelCase(card.title())).append("</title>\n");
		if (card.deck().style()!=null && card.deck().style().compareTo("Default")!=0)
		{
			out.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(styles.style(card.deck().style())).append("\">\n");
		}
		out.append("</head>\n<body>\n");
		if (front.contains("toggle_visibility"))
			out.append(jsVisibility);
		out.append(front);
		out.append("</body></html>\n");
		Log.d("WWW",out.toString());

		return out.toString();
	}


	/**
	 * Builds the same page as front, but wraps the body in code tags and skips the log.
	 */
	public  static String back(FlashCard card)
	{
		StringBuilder out=new StringBuilder();
		String back = wikiformat(card, card.back());

		out.append("<html><head>\n");
		out.append("<title>").append(fromCamelCase(card.title())).append("</title>\n");
		if (card.deck().style()!=null && card.deck().style().compareTo("Default")!=0)
		{
			out.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(styles.style(card.deck().style())).append("\">\n");
		}
		out.append("</head>\n<body><code>\n");
		if (back.contains("toggle_visibility"))
			out.append(jsVisibility);
		out.append(back);
		out.append("</code></body></html>\n");

		return out.toString();
	}

	/**
	 * Tries ****, then ####, then ====, and handles only the first occurrence of the first kind
	 * found. Each sets the card title to the raw name. **** makes an h1 with spaced words, ####
	 * adds the card id above the name, and ==== is removed. Null text is returned unchanged. This
	 * must run before format2, where **** would count as a section marker.
	 */
	public  static String checkTitle(FlashCard card, String text)
	{
		Matcher match;
		if (text!=null)
		{
			match = titleRegex.matcher(text);
			if (match.find())
			{
				card.setTitle(match.group(1));
				text = match.replaceFirst("<h1>" + fromCamelCase(match.group(1)) + "</h1>\n");
			}
			else {
				match = bigTitleRegex.matcher(text);
				if (match.find()) {
					card.setTitle(match.group(1));
					text = match.replaceFirst("<h1>Card # " + card._id() + "<br />" + fromCamelCase(match.group(1)) + "</h1>\n");
				}
				else
				{
					match = hiddenTitleRegex.matcher(text);
					if (match.find()) {
						card.setTitle(match.group(1));
						text = match.replaceFirst("");
					}

				}
			}
		}

		return text;
	}   // checkTitle

	/**
	 * Numbers for ### and ## headings. wikiformat zeroes them for each text, and they carry across
	 * that text's format2 calls, so numbering continues past tags.
	 */
	private static int section;
	static SharedPreferences sharedPreferences;
	private static int subsection;

	/**
	 * listEndTags is a stack of close tags for the open levels, and listNest is its depth. Each
	 * item opens or closes levels until listNest equals its indent level, then becomes an li.
	 * Example: a * item indented two spaces, then one indented four, gives <ul><li>…, then
	 * <ul><li>…, and both </ul> follow the last item.
	 */
	private static String fixListNest(String from)
	{
		Matcher match=listRegex.matcher(from);
		StringBuffer to=new StringBuffer();
		StringBuilder prefix=new StringBuilder();
		int listNest=0;					// What list nest we are on
		int newLevel;
		int matchend=0;                 // end of last match;
		int oldmatchend;
		String open,close;
		String compareSub;
		boolean skipfirst=true;

		char type[];
		LinkedList<String> listEndTags=new LinkedList<String>();


		while (match.find())
		{
			// Two whitespace characters make one level: four spaces give level 2.
			newLevel=match.group(1).length()/2;
			oldmatchend=matchend;
			matchend=match.end();
			compareSub=from.substring(oldmatchend,matchend);
			// compareSub is the text since the previous item. A heading, p, br or div in it breaks
			// the list, so every open level is closed. The close tags precede that text, because
			// appendReplacement copies it afterwards. skipfirst exempts the first item, and the
			// one right after such a close.
			if (!skipfirst && (compareSub.contains("<h") || compareSub.contains("<p") || compareSub.contains("<br") || compareSub.contains("<div") ) )
			{
				skipfirst=true;
				while(!listEndTags.isEmpty())
				{
					to.append(listEndTags.pop());
					listNest--;
				}
			}
			else
				skipfirst=false;

			type=match.group(2).toCharArray();
			// * gives a bulleted list, # a numbered one, and any other marker becomes the ol type
			// as it is, e.g. a, i or A.
			switch (type[0])
			{
				case '*':
					open="<ul>";
					close="</ul>\n";
					break;
				case '#':
					open="<ol type=\"1\">";
					close="</ol>\n";
					break;
				case 'a':
					open="<ol type=\"a\">";
					close="</ol>\n";
					break;
				default:
					open="<ol type=\""+type[0]+"\">";
					close="</ol>\n";
					break;
			}
			// Each pushed close tag belongs to the item that opened the level, so popping closes
			// every level with its own tag even after the marker changes.
			while (newLevel>listNest)
			{
				listEndTags.push(close);
				prefix.append(open);
				listNest++;
			}
			while (newLevel<listNest)
			{
				prefix.append(listEndTags.pop());
				listNest--;
			}
			match.appendReplacement(to,prefix.toString()+"<li>"+match.group(3)+"</li>\n");
			prefix=new StringBuilder();
		}
		// Lists still open are closed right after the last item, before the tail text.
		while (listNest>0)
		{
			to.append(listEndTags.pop());
			listNest--;
		}
		match.appendTail(to);
		return to.toString();
	}   // fixListNest

	/**
	 * Formats one side of a card: zeroes the heading counters, reads the deck's less-markup flag,
	 * handles the title line, then formats the rest.
	 */
	public static String wikiformat(FlashCard card, String from)
	{
		section=0;
		subsection=0;
		boolean lessMarkup=card.deck().isLessMarkup();
		String result=format(card, checkTitle(card, from),lessMarkup);
        Log.d("FORMAT",result);
        return result;
	}

	/**
	 * start..end is the text since the last consumed token. Each branch may set append (literal
	 * output), skipval (token characters to skip) and the next* flags. The flags take effect only
	 * after the segment is written, so a token changes how the text after it is treated. Example:
	 * "<h2>Hi</h2> there" writes <h2> raw, formats Hi, writes </h2> raw, then formats " there".
	 */
	private static String format(FlashCard card, String from, boolean lessMarkup)
	{
		int t,start;
		String append=null;
		boolean intag=false, nextState=false;
		boolean noformat=false, nextnoformat=false;
        boolean hide=false;
		boolean incommand=false,nextincommand=false;
		Matcher match;
        int end=0;
        int skipval=0;
		StringBuffer to=new StringBuffer();
		StringBuffer tail=new StringBuffer();

		match=htmlTagRegex.matcher(from);
		while (match.find())
		{
            start=end;
			t=match.start();
            // A token already skipped, such as the second character of << or [^, is ignored.
            if (t<start)
                continue;
            end=t;
            if (from.startsWith("<pre>", match.start()))
			{
				nextState = true;
				nextnoformat = true;
			}
			else if (from.startsWith("</pre>", match.start()))
			{
				nextState = true;
				nextnoformat = false;
			}
			else if (from.startsWith("[^",match.start()))
			{
				append="[";
				skipval=2;
			}
			else if (from.startsWith("]^",match.start()))
			{
				append="]";
				skipval=2;
			}
			else if (from.startsWith("<<<",match.start()))
			{
				nextState = true;
				nextnoformat = true;
				// the text before the block is shown; the block is hidden from here on
				to.append(format2(card, from.substring(start, end),lessMarkup));
				hide=true;
				// The text before <<< was written just above because hide blocks the usual output.
				// end-- with skipval 4 moves end past the three marker characters.
				end--;
				skipval=4;
			}
			else if (from.startsWith(">>>",match.start()))
			{
				nextState = false;
				nextnoformat = false;
				hide=false;
				// The text since the last consumed token goes to PrilevioJavaScriptInterface.exec,
				// whose result is dropped.
				PrilevioJavaScriptInterface.exec(from.substring(start,end));
				end--;
				skipval=4;
			}
			else if (from.startsWith(">>",match.start()))
			{
				// These are checked after <<< and >>> so the longer markers win. With less markup
				// the pair stays as text; otherwise it opens or closes centering.
				if (lessMarkup)
					append=">>";
				else
					append="<center>";
				skipval=2;
			}
			else if (from.startsWith("<<",match.start()))
			{
				if (lessMarkup)
					append="<<";
				else
					append="</center>";
				skipval=2;
			}
			else if (noformat && !incommand && (from.startsWith("[",match.start()) || from.startsWith("]",match.start())))
			{
				append=from.substring(match.start(),match.start()+1); // a bracket in unformatted text stays
				skipval=1;
			}
			else if (!noformat && from.startsWith("[",match.start()))
			{
				// A [ in formatted text opens a command: the bracket is skipped and what follows
				// is gathered unformatted.
				nextState=true;
				nextnoformat=true;
				nextincommand=true;
				skipval=1;
			}
            else if (from.startsWith("<center>",match.start()))
            {
                nextState=true;
                nextnoformat=false;
            }
            else if (from.startsWith("]",match.start()))
			{
                if (incommand)
                {
                    noformat=true;
                    nextnoformat=false;
                    // The command text goes to exec and the result is written in its place.
                    // Setting start to just past the bracket keeps the command text out of the
                    // output. A ] outside a command writes [ERROR].
                    append=PrilevioJavaScriptInterface.exec(from.substring(start,end));
                    hide=false;
                }
                else
                    append="[ERROR]";
                nextState=false;
				end++;
                start=end;
				nextincommand=false;
			}
			else if (from.startsWith("<h",match.start()))
			{
				// Known tags pass through, and wiki formatting resumes after them.
				nextState=true;
				nextnoformat=false;
			}
			else if (from.startsWith("<small",match.start()))
			{
				nextState=true;
				nextnoformat=false;
			}
            else if (from.startsWith("<span",match.start()))
            {
                nextState=true;
                nextnoformat=false;
            }
            else if (from.startsWith("<div",match.start()))
            {
                nextState=true;
                nextnoformat=false;
            }
			else if (from.startsWith("<a ",match.start()))
			{
				nextState=true;
				nextnoformat=false;
			}
			else if (from.startsWith("<li",match.start()))
			{
				nextState=true;
				nextnoformat=false;
			}
			else if (from.startsWith("<ol",match.start()))
			{
				nextState=true;
				nextnoformat=false;
			}
			else if (from.startsWith("<ul",match.start()))
			{
				nextState=true;
				// After ul, br and img, text is copied unformatted until another token changes the
				// state.
				nextnoformat=true;
			}
			else if (from.startsWith("<br",match.start()))
			{
				nextState=true;
				nextnoformat=true;
			}
			else if (from.startsWith("<img",match.start()))
			{
				nextState=true;
				nextnoformat=true;
			}

			else if (from.startsWith("</",match.start()))
			{
				nextState=true;
				nextnoformat=false;
			}
			else if (from.charAt(match.start())=='>')
			{
				// A '>' ends the tag being passed through, and end++ keeps it in the raw segment.
				// A stray '>' is escaped.
				if (intag)
				{
					nextState=false;
					end++;
				}
				else
				{
					append = "&gt;";
					skipval=1;
				}
			}
			else
			{
				// Any other '<' starts an unlisted tag, which is escaped and shown as text.
				append="&lt;";
				skipval=1;
			}
            // Only plain text outside tags and unformatted regions goes through format2.
            if (!hide)
            {
                if (!intag && !noformat)
                    to.append(format2(card, from.substring(start, end),lessMarkup));
                else
                    to.append(from.substring(start, end));
                if (append != null)
                {
                    to.append(append);
                    append=null;
                }
            }
            intag=nextState;
			noformat=nextnoformat;
			incommand=nextincommand;
            end+=skipval;
            skipval=0;
		}   // while find tokens
		// No replacements were made, so appendTail copies the whole input. substring(end) keeps
		// what follows the last token, and format2 gets it whatever the state.
		match.appendTail(tail);
		to.append(format2(card, tail.toString().substring(end),lessMarkup));

		return to.toString();

	}   // format

	/**
	 * With less markup, only the link rules and paragraph wrapping run.
	 */
	private static  String format2(FlashCard card, String from,boolean lessMarkup)
	{
		if (from==null|| from.length()==0)
			return "";
		Matcher match;
		LinkedList<Integer> matchlocations=new LinkedList<Integer>();

		if (!lessMarkup)
		{
            match=hideBlockRegex.matcher(from);
            // Only the first hide block is rewritten here. The text before and after it, its name
            // and its body each go through format, which handles any further blocks. The raw name
            // serves as the div id.
            if (match.find())
            {
                String before=format(card,from.substring(0,match.start()),false);
                String name=format(card,match.group(1),false);
                String id=match.group(1); // unformatted, as it stands inside quotes
                String body=format(card,match.group(2),false);
                String after=format(card,from.substring(match.end(),from.length()),false);
                return before+"<a onclick=\"toggle_visibility('"+id+"')\">   --==#  "+name+"  #==--</a>"
                        + "<div id=\""+id+"\" style=\"display:none\">"+body+"</div>"
                        + after;
            }
            match=sectionRegex.matcher(from);
			if (match.find())
				from=match.replaceAll("<h2>$1</h2>");
			match=subsectionRegex.matcher(from);
			if (match.find())
				from=match.replaceAll("<h3>$1</h3>");

			match=numberedSectionRegex.matcher(from);
			StringBuffer to2=new StringBuffer();
            // startsection is the last number used before this run, so ## headings ahead of the
            // first ### continue that section.
            int startsection=section;
            while (match.find())
			{
				section++;
                match.appendReplacement(to2, "<h2>" + section + "&nbsp;&nbsp;$1</h2>");
                // The recorded offset is where each ### heading ends in the rewritten text, which
                // the ## pass then scans.
                matchlocations.add(to2.length()); // where this heading ends in the rewritten text
			}
            match.appendTail(to2);
            from=to2.toString();
			StringBuffer to3=new StringBuffer();
			match=numberedSubsectionRegex.matcher(from);
			while (match.find())
			{
				subsection++;
                // A ## heading past the next recorded ### end moves to that section and restarts
                // at 1. Example: ###A ##B ##C ###D ##E from 0 gives 1, 1.1, 1.2, 2, 2.1.
                while (!matchlocations.isEmpty() && match.start()>matchlocations.getFirst()) {
                    startsection++;
                    subsection=1;
                    matchlocations.removeFirst();
                }
				match.appendReplacement(to3, "<h3>" + startsection + "." + subsection + "&nbsp;&nbsp;$1</h3>");
			}
			match.appendTail(to3);
            from=to3.toString();
			match=subsubsectionRegex.matcher(from);
			if (match.find())
			{
				from=match.replaceAll("<h4>$1</h4>");
			}

			// A --- line becomes a rule, a spaced & is escaped, ... becomes an ellipsis and - - a
			// dash.
			from = from.replaceAll("---\n", "<hr />");
			from = from.replaceAll(" & ", " &amp; ");
			from = from.replaceAll("\\.\\.\\.", "&#8230;");
			from = from.replaceAll("- -", "&mdash;");

			// Lists are built before the inline styles, so * list markers are already replaced
			// when bold runs.
			from=fixListNest(from);

			match = boldRegex.matcher(from);
			if (match.find())
				from = match.replaceAll("<strong>$1</strong>");
			match = italicRegex.matcher(from);
			if (match.find())
				from = match.replaceAll("<em>$1</em>");
			match = underlineRegex.matcher(from);
			if (match.find())
				from = match.replaceAll("<u>$1</u>");
			match = strikeOutRegex.matcher(from);
			if (match.find())
				from = match.replaceAll("<s>$1</s>");
			match = commentRegex.matcher(from);
			if (match.find())
				from = match.replaceAll("");
			// A run with an @ and no spaces, followed by a non-word character, becomes a mailto
			// link with the match as both address and text.
			match=mailLink.matcher(from);
            if (match.find())
				from=match.replaceAll("<a href=\"mailto:$0\">$0</a>");
		}

		// Deck links come before single wiki links so the pair is not split. The spaced names
		// written by fromCamelCase keep the later link patterns from matching them again.
		match = deckLinkRegex.matcher(from);

		StringBuffer to9 = new StringBuffer();
		while (match.find()) {
			String space=match.group(1);
			String deck=fromCamelCase(match.group(2));
			String title=fromCamelCase(match.group(4));
			match.appendReplacement(to9, space+"<a href=\"javascript:Prilevio.open2('" + deck +"','"+ title + "')\">" + title + "</a>");
		}
		match.appendTail(to9);
		from=to9.toString();

		match = wikiLinkRegex.matcher(from);
		StringBuffer to8 = new StringBuffer();
		while (match.find()) {
			String space=match.group(1);
			// A ^ before the word stops the link: the caret is dropped and the word stays plain,
			// e.g. ^HelloWorld gives HelloWorld.
			if (space.contains("^"))
			{
                space=space.replaceAll("\\^", "");
                match.appendReplacement(to8, space+ "$2");
                continue;
			}
			// Example: " HelloWorld" gives " <a …open('Hello World')>Hello World</a>".
			String title = fromCamelCase(match.group(2));
			match.appendReplacement(to8, space+ "<a href=\""+ "javascript:Prilevio.open('" + title + "')\">" + title + "</a>");
		}
		match.appendTail(to8);
		from = to8.toString();

		match = lowerWikiRegex.matcher(from);
		StringBuffer to7 = new StringBuffer();
		while (match.find()) {
			String space=match.group(1);
			if (space.contains("^"))
			{
                space=space.replaceAll("\\^","");
                match.appendReplacement(to7, space+ "$2");
                continue;
			}
			// The link text keeps the word's own spelling but opens the spaced title, e.g. myCard
			// opens My Card.
			String title = match.group(2);
			match.appendReplacement(to7, space+ "<a href=\""+ "javascript:Prilevio.open('" + fromCamelCase(title) + "')\">" + title + "</a>");
		}
		match.appendTail(to7);
		from = to7.toString();

		match = canyonWikiRegex.matcher(from);
		StringBuffer to6 = new StringBuffer();
		while (match.find()) {
			String space=match.group(1);
			if (space.contains("^"))
			{
                space=space.replaceAll("\\^", "");
                match.appendReplacement(to6, space + "$2");
                continue;
			}
			String title = match.group(2);
			match.appendReplacement(to6, space + "<a href=\"" + "javascript:Prilevio.open('" + fromCamelCase(title) + "')\"" + ">" + title + "</a>");
		}
		match.appendTail(to6);
		from = to6.toString();

		// A line that neither starts a heading, list or pre nor ends a list item or list is
		// wrapped in p tags, losing its newline. Other lines keep their newline, and a last line
		// with no newline is left as it is.
		match = paragraphRegex.matcher(from);
		StringBuffer to5 = new StringBuffer();
		while (match.find()) {
			if (!match.group(1).startsWith("<h") && !match.group(1).startsWith("<li>") &&
					!match.group(1).startsWith("<ul>") && !match.group(1).startsWith("<ol") &&
					!match.group(1).startsWith("<pre>") &&
					!match.group(1).endsWith("</li>") && !match.group(1).endsWith("</ol>") &&
					!match.group(1).endsWith("</ul>"))
				if (match.group(1).length() < 1)
					match.appendReplacement(to5, "\n");
				else
					match.appendReplacement(to5, "<p>$1</p>");
			else
				match.appendReplacement(to5, "$1\n");
		}
		match.appendTail(to5);
		return to5.toString();
	} // format2
}
