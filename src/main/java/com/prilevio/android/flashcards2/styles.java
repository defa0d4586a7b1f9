/*
 * Holds the app's folder layout and stylesheet list as static state. initStrings must run first:
 * it reads folder names from SharedPreferences, writes them back, turns them into absolute
 * F-prefixed paths under BasePath, and creates the folders. styleList scans FStylePath for .css
 * files into listCache. style(int) indexes that list, and style(String) fills it on first use
 * before building a file URL.
 */
package com.prilevio.android.flashcards2;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class styles {

    public static String BasePath;
    public static String App;
    static SharedPreferences sharedPreferences;
    public static String stylePath;
    public static String importPath;
    public static String exportPath;
    public static String imgPath;
    public static String vidPath;
    public static String musPath;
    public static String FlashCards;
    public static String FvidPath;
    public static String FmusPath;
    public static String FimportPath;
    public static String FexportPath;
    public static String FStylePath;
    public static String FimgPath;
    public static String tmpPath;

    static boolean uninitialized=true;

    public static ArrayList<String> listCache;

    public final static String Default ="Default";
    public final static String css = ".css";

    public static  void initStrings( SharedPreferences _sharedPreferences ) {

        sharedPreferences=_sharedPreferences;
        // Each key falls back to its default when unset, and setPrefs then writes the values back,
        // so they are stored from the first run on.
        BasePath = sharedPreferences.getString("basepath", Environment.getExternalStorageDirectory().getAbsolutePath());
        App = "Flashcards/";
        stylePath = sharedPreferences.getString("stylepath", "styles");
        importPath = sharedPreferences.getString("importpath", "backups");
        exportPath = sharedPreferences.getString("exportpath", "exports");
        imgPath = sharedPreferences.getString("imgpath", "Images");
        vidPath = sharedPreferences.getString("vidpath", "Videos");
        musPath = sharedPreferences.getString("muspath", "Music");

        setPrefs( sharedPreferences );

        absoluteRewritePaths();
        createPaths();
    }

    private static void setPrefs(SharedPreferences sp ) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("basepath", styles.BasePath);
        editor.putString("stylepath", styles.stylePath);
        editor.putString("importpath", styles.importPath);
        editor.putString("exportpath", styles.exportPath);
        editor.putString("imgpath", styles.imgPath);
        editor.putString("vidpath", styles.vidPath);
        editor.putString("muspath", styles.musPath);
        editor.apply();
    }


    /**
     * A value starting with '/' is taken relative to BasePath; any other value is taken relative
     * to the Flashcards folder. Example, with BasePath '/b': imgPath 'Images' gives
     * '/b/Flashcards/Images', and '/pics' gives '/b/pics'. tmpPath has no preference and is always
     * under the Flashcards folder.
     */
    private static void absoluteRewritePaths() {

        FlashCards = BasePath + "/" + App;
        if ( styles.stylePath.startsWith("/") )
            FStylePath = BasePath + styles.stylePath;
        else FStylePath = FlashCards + styles.stylePath;

        if ( styles.importPath.startsWith("/") )
            FimportPath = BasePath + styles.importPath;
        else FimportPath = FlashCards + styles.importPath;

        if ( styles.exportPath.startsWith("/") )
            FexportPath = BasePath + styles.exportPath;
        else FexportPath = FlashCards + styles.exportPath;

        if ( styles.imgPath.startsWith("/") )
            FimgPath = BasePath + styles.imgPath;
        else FimgPath = FlashCards + styles.imgPath;

        if ( styles.vidPath.startsWith("/") )
            FvidPath = BasePath + styles.vidPath;
        else FvidPath = FlashCards + styles.vidPath;

        if ( styles.musPath.startsWith("/") )
            FmusPath = BasePath + styles.musPath;
        else FmusPath = FlashCards + styles.musPath;

        tmpPath = FlashCards + "temp";

    }

    private static void createPaths() {
        (new File(FStylePath)).mkdirs();
        (new File(FimportPath)).mkdirs();
        (new File(FexportPath)).mkdirs();
        (new File(FimgPath)).mkdirs();
        (new File(FvidPath)).mkdirs();
        (new File(FmusPath)).mkdirs();
        (new File(tmpPath)).mkdirs();
    }


    /**
     * Builds a file: URL for basepath/resourcename plus resourcetype; null is returned only if the
     * URL cannot be formed.
     */
    public static String getResourceUrl( String basepath, String resourcename, String resourcetype ) {
        String stylefile = null;
        try {
            stylefile = new File(basepath + "/" + resourcename + resourcetype).toURI().toURL().toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return stylefile;
    }

    public static String style(String stylename) {
        String stylefile;

        if ( uninitialized )
            styleList();

        // 'Default' gives null. Any other name gives the URL of FStylePath/<name>.css, without
        // checking that the file exists.
        stylefile = (stylename.compareTo(Default) == 0) ? null : getResourceUrl( FStylePath, stylename, css );
        return stylefile;
    }

    /**
     * Position 0 is always Default. Other positions index listCache, which styleList must have
     * filled, so positions follow the order styleList returned.
     */
    public static String style(int pos) {
        return (pos == 0) ? Default : listCache.get(pos);
    }

    /**
     * Recreates FStylePath if needed and rebuilds listCache on each call: Default at index 0, then
     * each .css file name without its extension, in listFiles order. Example: 'dark.css' is listed
     * as 'dark'.
     */
    public static ArrayList<String> styleList() {
        File[] match;

        (new File(FStylePath)).mkdirs();

        match = new File(FStylePath).listFiles(OnlyCSS);
        if (match == null) // the folder could not be made or read
            match = new File[0];

        listCache = new ArrayList<String>(match.length + 1);
        listCache.add(Default);
        for (int i = 0; i < match.length; i++)
            listCache.add(match[i].getName().substring(0, match[i].getName().length() - css.length()));

        uninitialized=false;

        return listCache;
    }

    /**
     * Accepts names ending in '.css'. The test is case-sensitive, so 'X.CSS' is skipped.
     */
    static class OnlyCSSClass implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(css);
        }
    }

    public static OnlyCSSClass OnlyCSS = new OnlyCSSClass();

}
