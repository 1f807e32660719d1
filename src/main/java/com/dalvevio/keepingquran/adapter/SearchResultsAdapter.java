/*
 * Binds search-result rows from a cursor and marks the query's matches in each row's text. The
 * constructor turns the query into a regex string once. bindView passes column 4 of each row
 * through highlight, which wraps every match in a font tag and, in some modes, trims the text to
 * the area around the matches. The result is shown as HTML with a one-based row number, and column
 * 1 goes into a second view. highlight runs under a lock that all instances of the class share.
 */
package com.dalvevio.keepingquran.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.dalvevio.keepingquran.ErrorReporter;
import com.dalvevio.keepingquran.LogUtil;
import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;
import com.dalvevio.keepingquran.util.AppConstants;
import com.parse.ParseObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * adapter for searching results
 */
public class SearchResultsAdapter extends SimpleCursorAdapter {

    /**
     * Regex source built once from the query; highlight compiles it again on every call.
     */
    private final String pattern;
    private final int searchMode;
    /**
     * Static, so highlight calls from every adapter instance run one at a time.
     */
    private static final Object regexLock = new Object();

    /**
     * Cleared after the first row with no match, so each adapter reports that case at most once.
     */
    private boolean reportMissingColor = true;
    private String query;


    public SearchResultsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String query, int searchMode) {
        super(context, layout, c, from, to, flags);
        this.query = query;
        this.searchMode = searchMode;
        pattern = buildPattern(query);
    }

    private String buildPattern( String query) {
        String compiled = "";
        // Runs of spaces become '|', so the words turn into regex alternatives; an empty or
        // all-space query yields an empty pattern string.
        String queryArray = query.trim().replaceAll(" +", "|");
        queryArray = DatabaseUtils.normalizeArabic(queryArray);
        char[] queryAarrayChar = queryArray.toCharArray();
        boolean inWord = true;
        int cptLen = queryAarrayChar.length;
        LogUtil.error("SearchSimpleCursorAdapter", "queryArray  is  " + queryArray);
        if (cptLen > 0) {
            compiled += letterPattern(queryAarrayChar[0]);
            // Trace for queryArray 'ab|c', with G for the two optional classes and Q(x) for a
            // quoted letter: start Q(a); 'b' adds G Q(b) G; '|' sets inWord false and adds | G;
            // 'c' sets inWord true and adds Q(c) G, giving Q(a)GQ(b)G|GQ(c)G.
            for (int i = 1; i < cptLen; i++) {
                // After a '|' the next letter is added without the leading gap, and inWord flips back
                // to true.
                if (queryAarrayChar[i] == '|' || !inWord) {
                    inWord = !inWord;
                    compiled += letterPattern(queryAarrayChar[i]);
                } else {
                    // Each later letter in a word gets a gap before it and another after it, so up
                    // to four characters outside U+0621–U+064A may sit between two inner letters:
                    // 'abc' gives Q(a)GQ(b)GGQ(c)G.
                    compiled += "[^\u0621-\u064A]?[^\u0621-\u064A]?" + letterPattern(queryAarrayChar[i]);
                }
                compiled += "[^\u0621-\u064A]?[^\u0621-\u064A]?";
            }
        }
        LogUtil.error("SearchSimpleCursorAdapter", "compiled  is  " + compiled);
        return compiled;

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        LogUtil.verbose("SearchSimpleCursorAdapter", "bindView  111  ");
        // On a closed cursor nothing is bound, and the row keeps whatever it showed before.
        if (!cursor.isClosed()) {
            LogUtil.verbose("SearchSimpleCursorAdapter", "bindView  222  ");
            super.bindView(view, context, cursor);
            TextView tv = (TextView) view.findViewById(R.id.text4);
            String resltTexte = highlight(cursor.getString(4), searchMode);
            // The font markup from highlight is handed to AppConstants.fromHtml; the prefix
            // numbers rows from 1 by cursor position.
            tv.setText(AppConstants.fromHtml((cursor.getPosition() + 1) + " - " + resltTexte), TextView.BufferType.SPANNABLE);
            tv.setGravity(2);
            TextView tv1 = (TextView) view.findViewById(R.id.text1);
            tv1.setText(" - " + cursor.getString(1));
            LogUtil.verbose("SearchSimpleCursorAdapter", "bindView  333  ");
        }

    }


    private String highlight(String texte, int searchmode) {

        String result = "";
        synchronized (regexLock) {
            Matcher m = Pattern.compile(pattern, Pattern.UNICODE_CASE).matcher(texte);
            // The set keeps each distinct match text once. replace already wraps every
            // occurrence of it.
            HashSet<String> matches = new HashSet<String>();
            while (m.find()) {
                matches.add(texte.substring(m.start(), m.end()));
                LogUtil.verbose("SearchSimpleCursorAdapter", "m.start() =" + m.start() + "  m.end() =" + m.end());
            }
            String replaceText;
            for (Iterator<String> it = matches.iterator(); it.hasNext(); ) {
                replaceText = it.next();
                LogUtil.verbose("SearchSimpleCursorAdapter", "replaceText" + replaceText);
                texte = texte.replace(replaceText, "<font color=#2962FF>" + replaceText + "</font>");
            }
            // Any replaced match leaves 'font' in the text; without one the text is returned whole
            // and may be reported.
            if (texte.contains("font")) {

                // Modes above 15 keep the whole text; modes up to 15 keep only the span from a
                // space about 20 characters before the first match to 20 characters past the start
                // of the last closing tag.
                if (searchmode <= 15) {

                    // keep only the text around the highlighted matches
                    int deb = Math.max(0, texte.lastIndexOf(" ",
                            Math.max(0, texte.indexOf("<font") - 20)));
                    LogUtil.verbose("SearchSimpleCursorAdapter", " start" + deb);
                    int fin = Math.min(texte.length(), texte
                            .lastIndexOf("</font>") + 20);
                    LogUtil.verbose("SearchSimpleCursorAdapter", " end" + fin);

                    // Example: a first '<font' at 50 starts the backward search at 30, which finds
                    // a space at, say, 27. A last '</font>' at 120 in a 200-character text gives
                    // end 140, so characters 27 to 139 remain, including the 7-character closing
                    // tag.
                    texte = texte.substring(deb, fin);
                }
            } else if (reportMissingColor) {
                reportMissingColor = false;
                ErrorReporter.addErrorDetails(new Exception("no color for result of query " + query), "SearchSimpleCursorAdapter.getSpanTexte", new ParseObject("DataBaseError"));
            }
            result = texte;
        }
        LogUtil.verbose("SearchSimpleCursorAdapter", result);
        return result;
    }

    /**
     * helper function for buildPattern, to compile every ALIF or HAA with the
     * desirable letter expression
     *
     * @param c the letter to compile
     * @return the compiled string result
     */

    private String letterPattern(char c) {
        switch (c) {
            case 'ا':
            case 'أ':
            case 'إ':
            case 'آ':
                // Any of the four alef forms in the query matches any of them in the text.
                return "(ا|أ|آ|إ)";
            case 'ه':
            case 'ة':
                // Heh and teh marbuta match each other.
                return "(ه|ة)";

        }
        // '|' stays regex syntax; other characters are quoted, so they match only themselves.
        return c == '|' ? "|" : Pattern.quote("" + c);
    }
}
