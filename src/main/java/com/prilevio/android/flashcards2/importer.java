/*
 * Imports flashcards from line-based text into decks. read decodes the whole input once into the
 * static saveData, as UTF-8 or UTF-16 chosen by detectType, then scans it character by character
 * and splits each line at the first unquoted comma into front and back. Each finished line goes to
 * processCard, which either switches the current deck (DECK and XDECK lines, through
 * processDeckName and processDeck) or unescapes both sides and stores a FlashCard in the current
 * deck. The deck field carries over from line to line, and getQuoted must run before nextQuoted
 * because the two share the start and end cursor. Errors and the final count are reported through
 * the attached ImportActivity or DeckShare.
 */
package com.prilevio.android.flashcards2;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class importer {

    /**
     * Static, so the decoded text and its length outlive this instance: a later importer built
     * with a default deck name skips its stream and rescans this same text.
     */
    static String saveData;
    static int size;
    /**
     * Cursor shared by getQuoted and nextQuoted; after each field is read, end points at the
     * character that separates it from the next field.
     */
    int start, end;

    DeckDbHelper.DeckShare share;
    String DefaultDeckName;

    /**
     * Deck receiving cards; stays null until a DECK or XDECK line or the default deck name
     * supplies one.
     */
    Deck deck;
    FlashCard card;
    ImportActivity ui;

    /**
     * Cards stored by processCard; read returns this value and also reports it in its final
     * message.
     */
    int     totalcount = 0;

    public importer( DeckDbHelper.DeckShare shareImport )
    {
        share = shareImport;
    }
    /**
     * Clears the static saved text, so read decodes the stream again instead of reusing an earlier
     * import.
     */
    public importer( ImportActivity mainui ) {
        ui=mainui;
        saveData=null;
        size=0;
    }

    /**
     * Leaves saveData and size as they are; because DefaultDeckName is set, read rescans the text
     * saved by an earlier importer rather than reading a stream.
     */
    public importer( ImportActivity mainui, String defDeck ) {
        ui=mainui;
        DefaultDeckName=defDeck;
    }

    /**
     * Returns read's card count. The result is -1 when no deck could be obtained, and also -1 when
     * closing the stream throws.
     */
    public int importRawFile( InputStream is ) {

        int count;

        try {
            count = read(is);
            is.close();
        }
        catch ( IOException e ) {
            count = -1;
        }
        return count;
    }

    /**
     * The activity wins when both are present; with neither attached, the message is dropped.
     */
    public void displayError( String err )
    {
        if ( ui != null )
            ui.displayError( err );
        else
        if ( share != null )
            share.displayError(err);
    }

    public int read(InputStream in)
    {
        /* One card per line: front and back are separated by an unquoted comma,
           quotes toggle quoted mode and a backslash keeps the following character. */

        try {
            StringBuilder   sb = new StringBuilder();
            char    ch;
            boolean quotedText = false; /* text within quotes */
            boolean frontside = true;
            String front = "";

            // Only the first pass reads the stream. The whole input is buffered so that detectType
            // can inspect its first bytes before any text is decoded.
            if ( DefaultDeckName == null ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for ( int n; ( n = in.read( buffer ) ) != -1; )
                    bytes.write( buffer, 0, n );
                in.close();
                byte[] data = bytes.toByteArray();
                saveData = new String( data, detectType( data ) );
                size = saveData.length();
            }

            /*
             *   Scan from start through end
             */
            for ( int i = 0; i < size; i ++ )
            {
                ch = saveData.charAt( i );

                switch ( ch )
                {
                    case '\n':  // EOL
                        // trim also makes a line holding only '\r' count as blank, so blank CRLF
                        // lines are skipped; in other lines the '\r' stays in sb until unescape
                        // drops it.
                        if ( !quotedText && frontside && sb.toString().trim().isEmpty() ) { // a blank line is no card
                            sb = new StringBuilder();
                            break;
                        }
                        if ( quotedText ) // newline inside quotes is kept
                            sb.append( ch );
                        else
                        if ( frontside ) { // line without a comma: front only
                            front = sb.toString();
                            processCard( sb.toString(), "" );
                            sb = new StringBuilder();
                        } else { // back side needs post-processing in processCard
                            frontside=true;
                            // Example: the line 'hola,hello' followed by a newline reaches here as
                            // processCard('hola', 'hello').
                            processCard( front, sb.toString() );
                            sb = new StringBuilder();
                        }

                        // processCard leaves deck null when no default deck name is known.
                        // Returning -1 here skips deck.update and the count message, and the text
                        // stays in saveData for a later pass once a deck is chosen (the UI has
                        // already posted getDeckFromUser).
                        if ( !quotedText && deck == null )  // need to get the deck
                            return -1;
                        break;

                    case '"':   // turn on or off quoted mode
                        // Quote marks are dropped from the text except on the back of an XDECK
                        // line, where processDeck needs them to group fields. Either way they
                        // toggle quoted mode, so commas and newlines between them are kept as
                        // text.
                        if (!frontside &&   // quotes on the back of XDECK lines are kept for processDeck
                                front.compareTo("XDECK")==0) {
                            sb.append(ch);
                        }
                        if ( !quotedText ) {
                            quotedText = true;
                        } else {
                            quotedText = false;
                        }

                        break;

                    case ',':   // ends the front side unless quoted
                        if ( quotedText )   // quoted text
                            sb.append( ch );
                        else if ( frontside )   // first time comma, keep front text
                        {
                            // Only the first unquoted comma splits the line: for 'a,b,c' the front
                            // is 'a' and the back 'b,c', and the second comma is logged as
                            // malformed.
                            front = sb.toString();
                            frontside=false;
                            sb = new StringBuilder();
                        }
                        else
                        { // unquoted comma in the back is kept
                            Log.d("MALFORMED", "Unquoted comma on back of card #"+totalcount+" ["+sb.toString()+"]");
                            sb.append(ch);
                        }
                        break;

                    case '\\':   // escaped character
                        // The backslash is kept together with the following character, so an
                        // escaped quote or comma never toggles quoting or splits the line.
                        // unescape later turns the pair into its real character. A backslash that
                        // is the last character of the text is kept alone.
                        sb.append( ch );
                        i++;
                        if ( i < size )
                            sb.append( saveData.charAt(i) );
                        break;

                    default:
                        sb.append( ch );
                }
            }
        }
        catch ( IOException err )
        {
            // Covers failures while reading the stream; the deck update and the count message
            // below still follow.
            displayError( "Data Not In Expected Format\n" + err.getLocalizedMessage() );
        }

        // The last deck is passed to update once the scan ends, as processDeckName and processDeck
        // do before they switch decks.
        if ( deck != null )
            deck.update( false );

        // Sent through displayError even when the import succeeds.
        displayError( "Imported "+ totalcount +" cards" );

        return totalcount;
    }

    /**
     * UTF-16 is chosen when one of the first 8 bytes is zero or a byte-order mark byte (0xFE or
     * 0xFF), which UTF-8 never holds. Inputs shorter than 8 bytes are always read as UTF-8.
     */
    private Charset detectType( byte data[] )
    {
        if ( data.length >= 8 ) {
            for ( int i = 0; i < 8; i ++ )
                if ( ( data[ i ] & 0xFF ) > 0xFD || data[ i ] == 0 )
                    return StandardCharsets.UTF_16;
            return StandardCharsets.UTF_8;
        }

        return StandardCharsets.UTF_8;
    }

    /**
     * Handles one parsed line. A side that does not already end in a newline gets one from
     * unescape, so 'hola' and 'hello' are stored as 'hola\n' and 'hello\n'. A quoted side that
     * ends in a newline keeps exactly one, and a front-only line stores the back as a single '\n'.
     * A DECK or XDECK front switches decks and stores no card.
     */
    private void processCard( String front, String back )
    {
        boolean extrafrontnewline=false, extrabacknewline=false;

        if ( !front.endsWith( "\n" ) ) {
            extrafrontnewline=true;
        }

        if ( !back.endsWith( "\n" ) ) {
            extrabacknewline=true;
        }


        if (front.compareTo("DECK")==0 ) // deck name line
            processDeckName(back);
        else
        if ( front.compareTo("XDECK")==0 ) // deck line with flags on the back side
            processDeck( back );
        else {

            if (deck == null) {
                // With no default name, no card is stored. When there is a UI, it is asked for a
                // deck 100 ms later. In both cases deck stays null, so read returns -1 right after
                // this line.
                if (DefaultDeckName == null) /* default deck not specified */ {
                    if (ui != null) {
                        // ask the user for a deck through the UI's message handler
                        ui.retry = true;
                        ui.messageHandler.postDelayed(ui.getDeckFromUser, 100);
                        deck = null;
                    }
                    return;
                }
                // The default deck is looked up by name or created. An existing temporary deck of
                // that name is emptied before the first card goes in.
                deck = Deck.findDeck(DefaultDeckName);
                if (deck == null) {
                    deck = new Deck();
                    deck.setName(DefaultDeckName);
                    deck.update(false);
                }
                else
                if (deck.isTemporary())
                    deck.clear(); // reset temporary import decks if needed

            }
            card = new FlashCard(deck);

            card.setFront(unescape(front, extrafrontnewline));
            card.setBack(unescape(back, extrabacknewline));

            wikiformatter.checkTitle(card, card.back());
            wikiformatter.checkTitle(card, card.front());
            card.update(false);
            totalcount++;
        }
    }

    /**
     * Switches to the deck named on a DECK line. A leading run of characters above 127 becomes the
     * icon and a trailing run becomes the lock symbol. Example: for 'Verbs X' with X above 127,
     * lock is 'X' and the name is 'Verbs'; the one character before the run is dropped too, then
     * the rest is trimmed. A new deck is locked unless the lock equals DeckDbHelper.unlockIcon, so
     * a name with no trailing symbol keeps lockIcon and gives a locked deck.
     */
    private void processDeckName( String name )
    {
        String icon=null;
        String lock=DeckDbHelper.lockIcon;
        int ptr=0;
        String s;
        boolean temporary=false;

        // The previous deck is saved before the field is replaced.
        if ( deck != null )
            deck.update( false );

        deck = null;

        s = unescape( name, false );

        if ( s.length() > 0 && s.charAt(0)>127 ) // if first char is above 7-bits it is an icon
        {
            while ( ptr < s.length() && s.charAt(ptr) > 127 ) ptr++;
            icon = s.substring( 0, ptr );
            s = s.substring( ptr );
        }

        {
            int len = s.length();
            ptr = 1;

            if ( len > 0 && s.charAt( len - ptr ) > 127 ) // if last char is above 7-bits it is a lock
            {
                while (s.charAt(len - ptr) > 127) ptr++;
                lock = s.substring( len - ptr + 1 );
                s = s.substring( 0, len - ptr ).trim();
            }
        }

        deck = Deck.findDeck(s);

        // A fixed deck below the All deck is cleared and reused even when it is locked.
        if ( deck != null && deck._id() < DeckDbHelper.DECK_ALL ) /* decks 1, 2, 3 are reused and cleared */
        {
            deck.clear();
        } else {
            /* if resolved deck is locked, we need to make another deck, unless we can put it into a temporary deck */
            while (deck != null && deck.isLocked() && !deck.isTemporary()) {
                // Each locked, non-temporary match adds another '-NEW', so 'Verbs' can become
                // 'Verbs-NEW-NEW'. The loop stops at the first unused name or at an unlocked or
                // temporary deck. An unlocked, non-temporary deck found this way is reused without
                // clearing, so the new cards are added to the ones it already holds.
                s = s + "-NEW";
                deck = Deck.findDeck(s);
            }
            if (deck != null && deck.isTemporary()) {
                deck.clear();
            }
        }

        // The icon and lock from the line apply only to a newly made deck; a reused deck keeps its
        // own.
        if ( deck == null ) {
            deck = new Deck();
            deck.setName(s);
            if ( lock.compareTo( DeckDbHelper.unlockIcon) == 0 ) {
                deck.setLock(false);
            }
            else
                deck.setLock(true);

            if ( temporary )
                deck.setTemporary( true );

            deck.setLessMarkup(true); /* imported decks use less markup */
            deck.setIcon(icon);
            deck.update(false);
        }
    }

    /**
     * Switches to the deck described on the back of an XDECK line. The fields are icon, flags,
     * style, template, name and comment, separated by spaces, with quotes around any field that
     * holds spaces. Example: '. LT "" "" "My Deck" notes' keeps the current icon (a lone '.'),
     * sets locked and temporary, empties style and template, and names the deck 'My Deck'. Unlike
     * processDeckName, an existing temporary deck of that name is deleted, remade and marked
     * temporary again. Flags only set attributes and never clear them.
     */
    private void processDeck( String s )
    {
        String Icon;
        String Flags;
        String Style;
        String Template;
        String Name;
        String Comment;
        boolean temporary=false;

        // Leading spaces are removed first, because getQuoted treats a field as quoted only when
        // the string starts with a quote.
        s = unescape( s.replaceAll("^ +",""), false );

        Icon = getQuoted( s ).trim();
        Flags= nextQuoted( s ).trim();
        Style= nextQuoted( s ).trim();
        Template= nextQuoted( s ).trim();
        Name= nextQuoted( s ).trim();
        Comment= nextQuoted( s ).trim();

        if ( deck != null )
            deck.update( false );

        deck = Deck.findDeck(Name);

        if ( deck != null && deck._id() < DeckDbHelper.DECK_ALL ) /* decks 1, 2, 3 are reused and cleared */
        {
            deck.clear();
        } else {
            /* if resolved deck is locked, we need to make another deck, unless we can put it into a temporary deck */
            while (deck != null && deck.isLocked() && !deck.isTemporary()) {
                Name = Name + "-NEW";
                deck = Deck.findDeck(Name);
            }
            if (deck != null && deck.isTemporary()) {
                deck.delete();
                deck = null;
                temporary = true;
            }
        }

        if ( deck == null ) {
            deck = new Deck();
            deck.setName(Name);
            deck.update(false);
        }

        if ( Icon.compareTo(".") != 0 )
            deck.setIcon( Icon );

        deck.setStyle( Style );
        deck.setTemplate( Template );
        deck.setComment( Comment );

        if ( Flags.contains("L") )
            deck.setLock( true );

        if ( Flags.contains("H") )
            deck.setHidden( true );

        if ( Flags.contains("V") )
            deck.setVirtual( true );

        if ( Flags.contains("M") )
            deck.setLessMarkup( true );

        if ( Flags.contains("T") || temporary )
            deck.setTemporary( true );
    }

    /**
     * Reads the first field and sets start and end for nextQuoted. A quoted field runs to the next
     * quote, and end is left one past that quote. An unquoted field skips leading spaces and stops
     * at the next space, leaving end on it. In both cases end ends up on the separator after the
     * field. Empty input returns '' and leaves both cursors at 0.
     */
    private String getQuoted( String s )
    {
        int len = s.length();
        start = 0;
        end = 0;

        if ( len == 0 )
            return ""; /* empty string passed in */

        if ( s.startsWith("\"") ) {
            start = s.indexOf('"');
            end = s.indexOf('"', start+1);
            return s.substring( start+1, end++ );
        }
        else {
            while ( start < len && s.charAt(start) == ' ' ) start++;
            end = start;
            while ( end < len && s.charAt(end) != ' ' ) end++;
            return s.substring(start, end);
        }
    }

    /**
     * Reads the field after position end+1 and advances the shared cursor the same way getQuoted
     * does. A field counts as quoted only when its quote sits right after the single separator at
     * end; an unquoted field skips any further spaces. Once end+1 reaches the length, the result
     * is '', so missing trailing fields such as the comment read as empty.
     */
    private String nextQuoted( String s )
    {
        int len = s.length();

        if ( len == 0 || end+1 >= len )
            return ""; /* nothing left to read */

        if ( s.substring(end+1).startsWith("\"") ) { /* quoted */
            start = s.indexOf('"', end+1);
            end = s.indexOf('"', start+1);
            return s.substring( start+1, end++ );
        }
        else {
            start = end+1;  /* skip past space */
            while ( start < len && s.charAt(start) == ' ' ) start++;
            end = start;
            while ( end < len && s.charAt(end) != ' ' ) end++;
            return s.substring(start, end);
        }
    }


    /**
     * Turns the backslash pairs kept by read into characters and drops every carriage return. It
     * handles n, t, backslash, quote, u with four hex digits and x with two hex digits. Any other
     * escaped character is kept without its backslash, so a backslash before a comma gives ','.
     * Examples: backslash-u 00e9 gives (char) 0x00E9, and backslash-x 41 gives 'A'. A lone
     * trailing backslash is kept; a u or x escape with too few characters left produces nothing.
     * With extranewline set, one '\n' is appended.
     */
    public static String unescape(String orig, boolean extranewline)
    {
        StringBuilder ret = new StringBuilder();
        int len=orig.length();
        char ch ;
        for (int i = 0; i < len; i++) {
            ch = orig.charAt(i);
            switch ( ch )
            {
                case '\\':
                    if ( i +1 >= len ) {
                        ret.append("\\");
                        break;
                    }
                    ch = orig.charAt( ++i);
                    switch ( ch )
                    {
                        case 'n': ret.append( "\n"); break;
                        case 't': ret.append( "\t"); break;
                        case '\\': ret.append( "\\"); break;
                        case '"': ret.append( "\""); break;

                        case 'u':
                            // i+4 < len means the four digits after 'u' exist. Character.digit
                            // reads each one as a value from 0 to 15, and they are packed from
                            // high to low at shifts of 12, 8, 4 and 0 bits.
                            if ( i+4 < len )    // UNICODE inline
                            {
                                int n0=0, n1=0, n2=0, n3=0;

                                n0=Character.digit( orig.charAt(++i), 16 );
                                n1=Character.digit( orig.charAt(++i), 16 );
                                n2=Character.digit( orig.charAt(++i), 16 );
                                n3=Character.digit( orig.charAt(++i), 16 );

                                ch =(char)(n0<<12 | n1<<8 | n2<<4 | n3);
                                ret.append(ch);
                            }
                            break;

                        case 'x':    // hex
                            // Needs the two digits after 'x'; the first digit becomes the high
                            // four bits.
                            if ( i+2 < len )
                            {
                                int n0, n1;

                                n0=Character.digit( orig.charAt(++i), 16 );
                                n1=Character.digit( orig.charAt(++i), 16 );
                                ch =(char)(n0<<4 | n1);
                                ret.append(ch);
                            }
                            break;

                        default:
                            ret.append( ch );
                            break;
                    }

                    break;

                // Dropping CR here removes the '\r' of CRLF line ends, which read leaves at the
                // end of each back side.
                case '\r':    // ignore CR
                break;

                default:
                    ret.append( ch );
                    break;
            }
        }

        if ( extranewline )
            ret.append('\n');

        return ret.toString();
    }

}
