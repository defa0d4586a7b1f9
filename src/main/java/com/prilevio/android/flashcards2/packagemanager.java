/*
 * Packs a deck's CSV export, together with the images its cards point to, into a zip, and unpacks
 * such zips into the image folder and a list of CSV files. Export collects quoted img/ names from
 * both sides of every card, stages the CSV and those images under styles.tmpPath, zips them with
 * Compress into styles.FexportPath, and then deletes the staged files. Import unzips into tmpPath
 * with Decompress, moves everything under tmpPath/img into styles.FimgPath, and returns the paths
 * of the CSV files left in tmpPath. Both directions depend on the folder paths that
 * styles.initStrings sets.
 */
package com.prilevio.android.flashcards2;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class packagemanager {

    /**
     * Expects the CSV file to be in FexportPath already, under the same file name. Writes
     * <name>-wfc.zip next to it. Returns false when the zip could not be written.
     */
    public static boolean exporter( Context ctx, String csvTarget, Deck deck, DeckDbHelper dbHelper )
    {
        // Rows are read from the cursor's current position until moveToNext fails; an empty cursor
        // skips the scan, so the zip lists only the CSV.
        Cursor cursor = dbHelper.findAllCardsForDeck(deck);
        ArrayList<String> imgList;
        String destfile;    // zip package combined dest file
        String csvfile; // directory part of the csv path is ignored

        imgList = new ArrayList<String>();
        // Example: '/x/exports/Verbs.csv' gives 'Verbs.csv', which is later zipped as
        // 'Verbs-wfc.zip'.
        csvfile = csvTarget.substring( csvTarget.lastIndexOf('/') + 1 );

        //  Search through all cards, found anything with images?
        if ( !cursor.isAfterLast() ) {
            FlashCard card;

            do {
                card = new FlashCard(cursor);
                findImageFiles(card.front(), imgList);
                findImageFiles(card.back(), imgList);
            } while (cursor.moveToNext());
        }

        // Images are staged under tmpPath/img because each collected name keeps its 'img/' prefix,
        // so the staged paths match the names passed to Compress.
        new File( styles.tmpPath+"/img" ).mkdirs();

        try {
            copyFile( styles.FexportPath+"/"+csvfile,
                      styles.tmpPath+"/"+csvfile); /* copy deck.csv to tmp folder */
        } catch ( IOException err ) {
            Log.d("PKG", "Couldn't copy main CSV, " + csvfile + ": " + err.getLocalizedMessage() );
        }

        /* copy all images */
        for ( String filename : imgList )
            try {
                // substring(4) removes 'img/': 'img/cat.png' is read from FimgPath/cat.png and
                // staged as tmpPath/img/cat.png. A failed copy is only logged, and the name stays
                // in the list given to Compress.
                copyFile( styles.FimgPath+"/"+filename.substring(4),
                        styles.tmpPath+"/"+filename);
            } catch (IOException err) {
                Log.d("PKG", "Error copying "+styles.FimgPath+"/"+filename.substring(4)
                        + " to " + styles.tmpPath+"/"+filename + " : " + err.getLocalizedMessage() );
            }

        // Added after the copies so that the CSV is both zipped and removed by cleantmpdir.
        imgList.add( csvfile );
        destfile = csvfile.replace(".csv", "-wfc.zip");

        /* zip image media + main csv */
        boolean zipped = new Compress( imgList, styles.tmpPath+"/", styles.FexportPath+"/"+destfile).zip();

        cursor.close();
        cleantmpdir( imgList );
        return zipped;
    }

    /**
     * Deletes the listed files under tmpPath; any directories made for them are left in place.
     */
    static void cleantmpdir( ArrayList<String> filelist ) {
        for ( String filename : filelist ) {
            new File( styles.tmpPath+"/"+filename ).delete();
        }
    }

    /**
     * Adds each distinct 'img/...' name quoted after an '[img ' tag, skipping names that resolve
     * outside FimgPath or outside tmpPath/img. Example: [img src="img/cat.png"] adds
     * 'img/cat.png', while 'img/../x' is refused by isInside. Each search resumes at the closing
     * quote. Any exception stops the scan of this text but keeps the names already added.
     */
    static
    void findImageFiles(String text, ArrayList<String> destination) {
        int start, end;
        String filename;

        try {
            if (text.contains("[img ")) {
                for (start = text.indexOf("[img ", 0); start >= 0 && start < text.length(); start = text.indexOf("[img ", end)) {
                    start = text.indexOf("\"img/", start);
                    if (start < 0) // no quoted img/ name from here on
                        break;
                    end = text.indexOf("\"", start + 4);
                    filename = text.substring(start + 1, end);
                    if (start > 0 && end > 0 && !destination.contains(filename)
                            && isInside(styles.FimgPath, filename.substring(4))
                            && isInside(styles.tmpPath + "/img", filename.substring(4))) {
                        destination.add(filename);
                        Log.d("PKG", "Added " + filename);
                    }
                }
            }
        }
        catch ( Exception e ) {
            Log.d("PKG", "Aborted Checks on " + text);
        }
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved before the check.
     * The trailing separator stops a sibling such as 'Images2' from matching base 'Images', and
     * base itself does not count as inside. Any IOException counts as outside.
     */
    private static boolean isInside(String base, String name) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String path = new File(base, name).getCanonicalPath();
            return path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A directory source only creates destFile as a directory. For a file source, every directory
     * in destFile up to its last '/' is created first.
     */
    public static void copyFile(String sourceFile, String destFile) throws IOException {
        /* specifies where file will be copied */
        File dest;

        /* specifies file to be copied */
        File source;

        source = new File(sourceFile);
        if (source.isDirectory()) {
            dest = new File(destFile);
            dest.mkdirs();
        } else {
            if (destFile.contains("/")) {
                String destdir;
                destdir = destFile.substring(0, destFile.lastIndexOf("/") + 1);
                Log.d("PKG", "Creating directory " + destdir);
                dest = new File(destdir);
                dest.mkdirs();
            }
            dest = new File(destFile);

            copyFile(source, dest);
        }
    }

    /**
     * Replaces destFile's content, since FileOutputStream truncates the file; both channels are
     * closed in finally even when the transfer throws.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }

    public static ArrayList<String> importer( String csvTarget ) {
        Decompress decompress = new Decompress(csvTarget, styles.tmpPath + "/");

        decompress.unzip();

        return importerwork();
    }

    /**
     * Same as the path overload, except the zip is read from a stream.
     */
    public static ArrayList<String> importer( InputStream csvTarget ) {
        Decompress decompress = new Decompress(csvTarget, styles.tmpPath + "/");

        decompress.unzipStream();

        return importerwork();
    }

    /**
     * Example, with BasePath '/b': '/b/Flashcards/temp/img/set/cat.png' is copied to
     * '/b/Flashcards/Images/set/cat.png' and the temp copy is deleted. A failed copy is logged and
     * its file stays in place. CSV files remain in tmpPath.
     */
    public static ArrayList<String> importerwork() {
        ArrayList<String> images;    // all files we need to copy
        String sourcedir;
        String destfile;

        images = new ArrayList<String>();

        imgListing(images, styles.tmpPath + "/img");

        sourcedir = new File(styles.tmpPath + "/img").getAbsolutePath();

        for (String filename : images)
            try {
                destfile = filename.replaceAll(sourcedir, styles.FimgPath);
                Log.d("PKG", "cp " + filename + " " + destfile);
                copyFile( filename, destfile );
                new File( filename ).delete();
            } catch (Exception err) {
                Log.d("PKG", "Failed to copy " + filename + " - " + err.getLocalizedMessage());
            }

        return csvListing();
    }


    /**
     * Walks directories depth first and adds the paths of files. A missing or unreadable directory
     * adds nothing, because listFiles returns null for it.
     */
    public static void imgListing(ArrayList<String> listCache, String prefix ) {
        File match[];

        match = new File(prefix).listFiles();
        if (match != null)
            for (int i = 0; i < match.length; i++)
                if ( match[i].isDirectory() )
                    imgListing( listCache, match[i].getAbsolutePath() );
                else
                    listCache.add(prefix + "/" + match[i].getName());
    }

    /**
     * Lists only files accepted by DatabaseOps.OnlyCSVClass directly in tmpPath, without
     * descending into subfolders.
     */
    public static ArrayList<String> csvListing() {
        File match[];
        ArrayList<String> listCache;

        match = new File( styles.tmpPath ).listFiles(new DatabaseOps.OnlyCSVClass());

        listCache = new ArrayList<String>(match.length);

        for ( int i = 0; i < match.length; i ++ )
            listCache.add(styles.tmpPath + "/" + match[i].getName());

        return listCache;
    }

}
