/*
 * Serves search suggestions for the map search box from two sources. An empty query gets the
 * stored recent-query history from the superclass. Any other text is classified by script with
 * CheckHangul, sent to LbsGeocoding, and on success returned as a cursor over the address strings
 * LbsParser holds. The public static fields are shared state: query records whether history or
 * geocoding answered, the geocoder's status lands in iGeocodingResult, and the cursor writes the
 * row it last read into iSelectedGeocodingItem. onCreate must run before query, since the geocoder
 * is built there.
 */
package com.almero.app.calendarmap.mapdata;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.content.UriMatcher;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;

import com.almero.app.lbs.platform.parser.LbsParser;
import com.almero.app.lbs.platform.util.LbsGeocoding;

public class CalendarSearchProvider extends SearchRecentSuggestionsProvider
{
    /**
     * Used both by setupSuggestions and by every URI pattern, so it must equal the authority the
     * provider is registered under.
     */
    public final static String                  AUTHORITY = "com.almero.app.calendarmap.CalendarSearchProvider";
    /**
     * Records single-line recent queries, which super.query hands back as history.
     */
    public static final int                     MODE = DATABASE_MODE_QUERIES;

    // UriMatcher stuff
    private static final int                    SEARCH_WORDS = 0;
    private static final int                    GET_WORD = 1;
    private static final int                    SEARCH_SUGGEST = 2;
    private static final int                    REFRESH_SHORTCUT = 3;
    
    /**
     * Column order must match the COLUMN_INDEX_ constants: getLong serves position 0, getString
     * serves positions 1 and 2, and the intent-data column at position 3 always reads as null
     * through getString.
     */
    private static final String[]               COLUMNS = {
        "_id",                                                  // must include this column
        SearchManager.SUGGEST_COLUMN_QUERY,                     // query
        SearchManager.SUGGEST_COLUMN_TEXT_1,                    // Show Result String
        SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID};           // Number of Suggestion
    
    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/SearchSuggesstion");
    
    /**
     * Script classes returned by CheckHangul and passed to the geocoder along with the query text.
     */
    public static final int COMPLETE_CHAR_SET_KOR = 1;
    public static final int INCOMPLETE_CHAR_SET_KOR = 2;
    public static final int ENGLISH_CHAR_SET = 3;
    public static final int OTHER_CHAR_SET = 4;
    
    private static final int COLUMN_INDEX_ID = 0;
    private static final int COLUMN_INDEX_QUERY = 1;
    private static final int COLUMN_INDEX_TEXT_1 = 2;
    
    /**
     * Built once at class load; query serves only the SEARCH_SUGGEST code it produces.
     */
    private final static UriMatcher sURIMatcher = buildUriMatcher();
    
    // Save to Search Geocoding Position
    public static int iSelectedGeocodingItem = 0;
    /**
     * True after an empty query returned history, false after a geocoding lookup.
     */
    public static boolean bHistory = true;
    /**
     * Status of the last geocoding call, -1 until one runs. CalendarOverlay's reverse-geocoding
     * task also writes it, so it holds whichever lookup finished last.
     */
    public static int iGeocodingResult = -1;
    
    private static String TAG = "CalendarSearchProvider";
    
    private LbsGeocoding lbsGd = null;
    private SuggestionsCursor mSuggestionCursor = null;
    
    /**
     * The superclass needs the authority and mode set here before it can store or return recent
     * queries.
     */
    public CalendarSearchProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
    
    @Override
    public boolean onCreate() {
        // getContext() is null in the constructor; the system attaches the context before onCreate.
        lbsGd = new LbsGeocoding(getContext());
        return super.onCreate();
    }
    
    private static UriMatcher buildUriMatcher(){
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, "SearchSuggesstion", SEARCH_WORDS);
        matcher.addURI(AUTHORITY, "SearchSuggesstion/#", GET_WORD);
        
        // ********* Match Search suggest **********
        // this is how SearchManager knows how to search the Provider
        
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        
        // to get shortcuts for search suggestions
        matcher.addURI(AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        
        matcher.addURI(AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
        
        return matcher;
    }
    
    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        
        // Only SEARCH_SUGGEST is served; the word, word-id and shortcut codes reach the exception
        // just like an unmatched URI.
        switch (sURIMatcher.match(uri)) {
        case SEARCH_SUGGEST:
        {
            // selectionArgs[0] carries the typed text, so the call requires a non-null array with
            // at least one element; an empty string means nothing has been typed yet.
            if (selectionArgs[0].equals("")) {
                bHistory = true;
                // Resets the shared selection to the first row before history is shown.
                iSelectedGeocodingItem = 0;
                return super.query(uri, projection, selection, selectionArgs, sortOrder);    
            }
            else {
                bHistory = false;
                return getSuggestions(selectionArgs[0]);
            }
        }
        default:
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }
    
    /**
     * Returns a cursor only when the geocoder reports OK. A zero-results status clears LbsParser's
     * data first, and that status or any other yields null.
     */
    private Cursor getSuggestions(final String query) {
        // For example "Seoul" classifies as ENGLISH_CHAR_SET and goes to the geocoder with that
        // class.
        int iRetTypeLanguage = CheckHangul(query);
        
        iGeocodingResult = lbsGd.getGoogleGeocoding(query, iRetTypeLanguage);
        // 1: geocoding succeeded, 2: geocoding failed
        if (iGeocodingResult == LbsParser.GEOCODING_STATUS_CODE__OK) {
            // Each element of LbsParser.mAddr, filled by the lookup just made, becomes one
            // suggestion row.
            mSuggestionCursor = new SuggestionsCursor(LbsParser.mAddr);
            return  mSuggestionCursor;
        }
        else if (iGeocodingResult == LbsParser.GEOCODING_STATUS_CODE__ZERO_RESULTS) {
            LbsParser.initData();
       }
        return null;
    }
    
    /**
     * Read-only cursor over a string array: row n has _id n and shows the nth string in both the
     * query and text columns.
     */
    public static class SuggestionsCursor extends AbstractCursor{
        private String[]  mSuggestions = null;
        private String[]  mDescriptions = null;
        
        public SuggestionsCursor(String[]suggestions)
        {
            mSuggestions = suggestions;
            mDescriptions = suggestions;
        }
        
        @Override
        public String[] getColumnNames() {
            mDescriptions = COLUMNS;
            return COLUMNS;
        }
        
        @Override
        public int getCount() {
            // Row count is the array length, so the array passed in must not be null.
            return mSuggestions.length;
        }
        
        @Override
        public double getDouble(int column) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public float getFloat(int column) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public int getInt(int column) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public long getLong(int column) {
            // The row id is the cursor position itself, so rows are numbered 0 to getCount()-1.
            switch (column) {
            case COLUMN_INDEX_ID:
                return mPos;
            default:
                throw new UnsupportedOperationException();
            }
        }
        
        @Override
        public short getShort(int column) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public String getString(int column) {
            // mPos is -1 before the first move, and there every column reads as null.
            if (mPos != -1) {
                switch (column) {
                case COLUMN_INDEX_QUERY:
                case COLUMN_INDEX_TEXT_1:
                {
                    // Reading a row's text records it as the selected geocoding item, so the
                    // shared value is the row the search UI read last.
                    iSelectedGeocodingItem = mPos;
                    return mSuggestions[mPos];
                }
                }
            }
            return null;
        }
        
        @Override
        public boolean isNull(int column) {
            throw new UnsupportedOperationException();
        }
        
        /**
         * Current cursor position, which equals the _id of the current row.
         */
        public int getClickSuggestionPosition() {
            return mPos;
        }
        
    }
        
    /**
     * Classifies text by its last character as complete Hangul syllable, compatibility jamo, ASCII
     * letter or anything else, with one carry-over: syllables directly following a jamo keep the
     * incomplete class. Empty input gives OTHER_CHAR_SET. For example "abc" gives ENGLISH, "a가"
     * gives COMPLETE, "ㄱ가" gives INCOMPLETE, and "가 1" gives OTHER because the digit comes last.
     */
    public static int CheckHangul(CharSequence strInput) {
        int iReturn = OTHER_CHAR_SET;
        int iType = OTHER_CHAR_SET;
        //안녕하세요, 경차&camera@#;
        for(int i=0;i < strInput.length();i++)
        {
            // Hangul Syllables block; a syllable stays INCOMPLETE when the character before it
            // left the type at INCOMPLETE.
            if (strInput.charAt(i) >= 0xAC00 && strInput.charAt(i) <= 0xD7AF) {   // 가~힣, 원음
                if (iType == INCOMPLETE_CHAR_SET_KOR)
                    iType = INCOMPLETE_CHAR_SET_KOR;
                else
                    iType = COMPLETE_CHAR_SET_KOR;
            }
            else if (strInput.charAt(i) >= 0x3130 && strInput.charAt(i) <= 0x318F) {   // 자소분리
                // Hangul Compatibility Jamo block, i.e. consonants or vowels not composed into a
                // syllable.
                iType = INCOMPLETE_CHAR_SET_KOR;
            }
            else if ((strInput.charAt(i) >= 0x41 && strInput.charAt(i) <= 0x5a) ||
                    (strInput.charAt(i) >= 0x61 && strInput.charAt(i) <= 0x7a)) { //영문
                // ASCII A-Z and a-z only; digits, spaces and punctuation fall to OTHER.
                iType = ENGLISH_CHAR_SET;
            }
            else {  //기타 다른 언어
                iType = OTHER_CHAR_SET;
            }
            // Overwritten for every character, so only the last one decides the result.
            iReturn = iType;
        }
        // The chain returns iReturn unchanged, since each class maps to itself.
        if (iReturn == COMPLETE_CHAR_SET_KOR) {          //완성형
            return COMPLETE_CHAR_SET_KOR;
        }
        else if (iReturn == ENGLISH_CHAR_SET) {          //영어
            return ENGLISH_CHAR_SET;
        }
        else if (iReturn == INCOMPLETE_CHAR_SET_KOR) {   //완성안된 한글
            return INCOMPLETE_CHAR_SET_KOR;
        }
        else                                            //기타언어
            return OTHER_CHAR_SET;
    }
}
