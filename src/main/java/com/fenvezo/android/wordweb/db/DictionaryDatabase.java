/*
 * Query helpers and HTML builders for a dictionary stored in SQLite, used through one concrete
 * subclass that is created once and shared. Words are reduced by normalize to an uppercase,
 * accent-free key and compared with the equiv_word column of unique_words; results come back as
 * strings, WordEntry lists, counts or cursors. Every query reaches the database through the static
 * dbManager, and many queries append usage-filter clauses that reloadSettings prebuilds from the
 * current settings. The static query helpers therefore need loadInstance first, and they see new
 * settings only after reloadSettings runs again. Entry text is unscrambled and expanded by
 * decodeBytes, then wrapped in pages whose stylesheet, underlines and font size come from the
 * settings.
 */
package com.fenvezo.android.wordweb.db;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;

import app.dictionary.Headword;
import app.dictionary.SearchFilters;
import app.licence.UiUtil;

import database.DatabaseHolder;
import database.DictionaryApi;

import model.WordEntry;

import com.fenvezo.android.wordweb.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Abstract base whose subclass is chosen at run time by loadInstance. Its hooks (initialize,
 * prepareDatabase, getPartOfSpeech, getEscapeChar, getExpansionFactor) have defaults here that a
 * subclass may override.
 */
public abstract class DictionaryDatabase implements DictionaryApi {

	private static final String TAG = "DictionaryDatabase";
	/**
	 * Set by loadInstance and returned by getInstance; stays null until a concrete class has
	 * loaded and initialized without an exception.
	 */
	protected static DictionaryDatabase instance;
	/**
	 * Assigned in loadInstance. Every static query helper calls dbManager.getDatabase(), so none
	 * of them can run before loadInstance.
	 */
	protected static DatabaseHolder dbManager = null;
	public static int storedAnchor;
	public static int followedLink;
	public static final List<String> senseAnchors = new ArrayList<>();

	/**
	 * When false, reloadSettings keeps the old includeUsageMask, and buildUsageFilter and
	 * buildUsageClause leave out the include-usage test.
	 */
	protected static boolean usageFilterEnabled = true;
	/**
	 * Set by getDatabaseStatus to the database file when that file exists, and set back to null
	 * when it does not.
	 */
	public static File databaseFile = null;
	public static boolean ready = false;
	public static boolean flagged = false;
	/**
	 * Chooses which e-mail signature buildSignatureHtml returns.
	 */
	public static boolean showCopyright = true;
	public static String currentWord = null;

	/**
	 * Usage bit masks, copied from the settings by reloadSettings. A zero exclusion mask means
	 * that exclusion is left out of the clauses.
	 */
	protected static int excludeUsage = 0;
	protected static int excludeUsageFixed = 0;
	protected static int includeUsageMask = 0;
	/**
	 * Clause strings that reloadSettings rebuilds. Each starts with a space so it can follow a
	 * condition directly. They stay empty until the first call to reloadSettings.
	 */
	protected static String filterClause = "";
	protected static String plainFilter = "";
	protected static String usageFilterClause = "";

	/**
	 * Maps column names requested by the suggestion query to SQL expressions: rowid is exposed as
	 * _id, and word appears twice, as the suggestion text and as the intent query. Because the
	 * builder is strict, columns missing from this map are rejected.
	 */
	private static final HashMap<String, String> projectionMap;

	static
	{
		projectionMap = new HashMap<>();
		projectionMap.put( BaseColumns._ID, "rowid as " + BaseColumns._ID );
		projectionMap.put( SearchManager.SUGGEST_COLUMN_TEXT_1, "word as " + SearchManager.SUGGEST_COLUMN_TEXT_1 );
		projectionMap.put( "suggest_intent_query", "word as suggest_intent_query" );
		projectionMap.put( "equiv_word", "equiv_word" );
		projectionMap.put( "is_derived", "is_derived" );
		projectionMap.put( "exclude_usage", "exclude_usage" );
		projectionMap.put( "include_usage", "include_usage" );
	}

	/**
	 * Repeating key for the first pass of decodeBytes: byte i of the text is XORed with key byte i
	 * modulo the key length.
	 */
	private static final byte[] xorKey = "2lkJ3#".getBytes();
	private static final int xorKeyLength = xorKey.length;

	/**
	 * Returns the first column of the first row as an int, with the long value narrowed to int.
	 * SQLiteDoneException is a subclass of SQLException, so a query with no row is caught like any
	 * other database error and gives 0.
	 */
	protected static int getSingleInt(String query ) {
		int result = 0;
		try {
			result =  (int)dbManager.getDatabase().compileStatement( query ).simpleQueryForLong();
		} catch( SQLException se )
		{
			android.util.Log.e( TAG, "getSingleInt: DB Error: " + se );
		}
		return result;
	}

	/**
	 * Returns null both when the query yields no row and on any other failure, so a null result
	 * cannot tell the two apart.
	 */
	protected static String getSingleString(String query ) {
		try { 
			return dbManager.getDatabase().compileStatement( query ).simpleQueryForString();
		} catch ( SQLiteDoneException sle )
		{
			return null;
		} catch ( Exception e )
		{
			android.util.Log.e( TAG, "getSingleString: DB Error: " + e );
			return null;
		}
	}

	/**
	 * Collects column 0 of every row. It never returns null: on an error it logs and returns the
	 * rows read so far, and the cursor is closed in every case.
	 */
	protected static List<String> getStrings(String query ) {
		List<String> list = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = dbManager.getDatabase().rawQuery(query, new String[]{});
			if( cursor.moveToFirst() )
			{
				do {
					list.add( cursor.getString( 0 ) );
				} while( cursor.moveToNext() );
			}
		} catch ( Exception e ) {
			android.util.Log.e( TAG, "getStrings: " + e );
		} finally {
			try { if ( cursor != null && !cursor.isClosed() )
				cursor.close();
			  } catch (Exception e2){}
		}
		return list;
	}

	/**
	 * Like getStrings, but also ORs column 1 of every row and stores the low five bits in
	 * flags[0], so flags needs at least one element. For example, rows with flags 0x21 and 0x04
	 * give 0x25, which is masked to 0x05. flags[0] is written even after an error.
	 */
	protected static List<String> getStringsFlags(String query, int[] flags ) {
		List<String> list = new ArrayList<>();
		Cursor cursor = null;
		int orFlags = 0;
		try {
			cursor = dbManager.getDatabase().rawQuery( query, new String[]{} );
			if( cursor.moveToFirst() )
			{
				do {
					list.add( cursor.getString( 0 ) );
					orFlags |= cursor.getInt( 1 );
				} while( cursor.moveToNext() );
			}
		} catch ( Exception e ) 
		{
			android.util.Log.e( TAG, "getStringsFlags: " + e );
		} finally {
			try { if ( cursor != null && !cursor.isClosed() )
				cursor.close();
			} catch (Exception e2){}
		}
		flags[ 0 ] = ( orFlags & 0x1f );
		return list;
	}

	/**
	 * Joins the normalized equivalents into an IN list, so ["A","B"] becomes ('A', 'B'). It drops
	 * the word's own key and rows with is_derived bit 16, and keeps a word only if its length
	 * equals its key's length or is over five, and it differs from its key or is over four
	 * characters.
	 */
	public static List<String> getWordsByEquivs(List<String> equivs, String word ) {
		equivs = normalizeAll( equivs );
		String clause = TextUtils.join("', '", equivs );
		word = normalize( word );
		return getStrings( 
				"select word from unique_words " +
						"where equiv_word in ('" + clause + "') " + filterClause +
						" and equiv_word != '" + word + "' " +
						"and is_derived & 16 = 0 and (length(word)=length(equiv_word) " +		 
						" or length(word)>5) and (word <> equiv_word or length(word)>4) order by equiv_word" );
	}

	/**
	 * exclOnly picks the fixed exclusion mask and otherwise excludeUsage is used. homonyms adds
	 * the include-mask test when filtering is on. Example: fixed mask 4, include mask 3, both
	 * flags true gives " and exclude_usage & 4=0 and include_usage & 3!=0 ".
	 */
	protected static String buildUsageFilter( boolean homonyms, boolean exclOnly ) {
		StringBuilder clause = new StringBuilder( 50 );
		clause.append( " " );
		if( exclOnly ) {
			if( excludeUsageFixed != 0 ) {
				clause.append( "and exclude_usage & " );
				clause.append( excludeUsageFixed );
				clause.append( "=0 " );
			}
		} else if ( excludeUsage != 0 ) {
			clause.append( "and exclude_usage & " );
			clause.append( excludeUsage );
			clause.append( "=0 " );
		}
		if( usageFilterEnabled && homonyms ) {
			clause.append( "and include_usage & " );
			clause.append( includeUsageMask );
			clause.append( "!=0 " );
		}
		return clause.toString();
	}

	/**
	 * When space is false, it wraps the term in stars and surrounds each # and @ with stars, so
	 * "c#t" becomes "*c*#*t*". When space is true, the term is used as it is.
	 */
	private static String buildGlobPattern( String term, boolean accents, boolean space ) {
		StringBuilder sb = new StringBuilder();
		if( !space ) {
			sb.append( "*" );
			for( int i = 0; i < term.length(); i++ ) {
				char c = term.charAt( i );
				switch(c) {
					case '#' :
						sb.append( "*#*" );
						break;
					case '@' :
						sb.append( "*@*" );
						break;
					default:
						sb.append( c );
				}
			}
			sb.append( "*" );
		} else sb.append(term);

		// Without accents, each letter becomes a character class that also matches its accented forms
		if( ! accents ) {
			// Each letter becomes a bracket class of itself, its uppercase form and any accented
			// forms listed; "a" becomes "[aAÀÁÂÃÄÅàáâãäå]". Wildcards and stars are not letters,
			// so they pass through unchanged.
			StringBuilder sb2 = new StringBuilder();
			for( int i=0; i < sb.length(); i++ ) {
				char c = sb.charAt( i );
				if( Character.isLetter( c ) ) {
					char c2 = Character.toUpperCase( c );
					sb2.append( '[' ).append( c ).append( c2 );
					switch( c2 ) {
						case 'A' :
							sb2.append( "ÀÁÂÃÄÅàáâãäå" );
							break;
						case 'E' :
							sb2.append( "ÈÉÊËèéêë" );
							break;
						case 'N' :
							sb2.append( "Ññ" );
							break;
						case 'O' :
							sb2.append( "ÒÓÔÕÖØòóôõöø" );
							break;
						case 'C' :
							sb2.append( "Çç" );
							break;
						case 'U' :
							sb2.append( "ÙÚÛÜùúûü");
							break;
						case 'I' :
							sb2.append( "ÌÍÎÏìíîï");
							break;
						case 'Y' :
							sb2.append( "Ÿÿ");
							break;
					}
					c = ']';
				}
				sb2.append( c );
			}
			return sb2.toString();

		}
		return sb.toString();
	}

	/**
	 * Must run after buildGlobPattern. If it ran first, the letters inside these classes would
	 * themselves be expanded into accent classes.
	 */
	private static String applyWildcards( String glob ) {
		if( glob.contains( "@" ) ) {
			glob = glob.replaceAll( "@", "[aeiouAEIOU]" );
		}
		if( glob.contains( "#" ) ) {
			glob = glob.replaceAll( "#", "[bcdfghjklmnpqrstvwxyzBCDFGHJKLMNPQRSTVWXYZ]" );
		}
		return glob;
	}

	/**
	 * Reads homonyms_confused by the normalized key with no usage filter, sorted by equiv.
	 */
	public static List<String> getHomonyms( String word ) {
		String filteredWord = normalize( word );
		return getStrings( "select equiv from homonyms_confused " +
				"where equiv_word = '" + filteredWord + "' order by equiv" );
	}

	/**
	 * Does nothing here; a subclass may override it.
	 */
	public void prepareDatabase(SQLiteDatabase db, Context context) {
	}

	/**
	 * Leaves the head element open so the caller can add more before the body. The stylesheet is
	 * dark or light according to the setting, and a dotted border marks links when the underline
	 * setting is on.
	 */
	private static StringBuilder buildHtmlHeader(Context context )
	{
		StringBuilder html = new StringBuilder( 1024 * 32 );
		
		html.append( "<html  style='-webkit-touch-callout:none'><head><link " +
			"rel=\"stylesheet\" " +
			"type=\"text/css\" " + 
			"href=\"" +
			getStylesheetName(context, true)
			+ "\"/>" );

		Boolean uses = SearchFilters.boolSettings.get( SearchFilters.Setting.UNDERLINES );

		if( uses ) {
			html.append( "<style>a {border-bottom:1px dotted #C0C0C0;}</style>"
			); }

			return 	html;
	}

	/**
	 * Closes the head and opens the body, using the size from getFontSize and a padding percentage
	 * taken from a resource; %% in the format gives a literal percent sign.
	 */
	protected static StringBuilder buildPageHeader(Context context ) {
		return buildHtmlHeader(context).
		append( String.format( "</head><body style='font-size:%d;padding:%d%%'>", DictionaryDatabase.getFontSize(),
				context.getResources().getInteger(R.integer.pagePadding)));
	}

	public String getPartOfSpeech( int type ) {
		return null;
	}
	
	/**
	 * Strips any bracketed suffix. An exact headword gives a condition on the alias w1 for the
	 * calling query; any other headword gives an empty clause.
	 */
	protected String buildWordClause( Headword word ) {
		String text = word.getDisplayForm();
		if( text.contains( "[" ) ) {
			text = text.substring( 0, text.indexOf( "[" ) );
		}
		return word.isExact() ? "and w1.word = '" + text + "' " : "";
	}
	
	/**
	 * Returns one page of words whose key starts with the normalized query. Rows with is_derived
	 * bit 2 are left out, and the rest are ordered by key. With start 20 and end 39, it reads 20
	 * rows beginning at the 21st. It returns null for an empty query, for no rows, or after any
	 * error, which is swallowed.
	 */
	public static ArrayList<WordEntry> getPrefixMatches( String query, int start, int end ) {
		query = DictionaryDatabase.normalize( query );
		if( query.length() == 0 ) return null;
		String sql =
				"select word, is_derived from unique_words where equiv_word glob '" +
						query + "*' and is_derived & 2 = 0 " + usageFilterClause + " order by equiv_word limit " + ( end - start + 1 ) + " offset " + start; 

		ArrayList<WordEntry> results = null;
		Cursor cursor = null;
		try {
			cursor = dbManager.getDatabase().rawQuery(sql, new String[]{});
			if( cursor.moveToFirst() )
			{
				results = new ArrayList<>();
				do {
					WordEntry entry = new WordEntry();
					entry.setWord( cursor.getString( 0 ) ); 
					entry.setFlags( cursor.getInt( 1 ) );
					results.add( entry );
				} while( cursor.moveToNext() );
			}
		} catch( Exception e ) {
		} finally {
			try {
				if ( cursor != null && !cursor.isClosed() ) cursor.close();
			} catch( Exception e2){}
		}
		return results;
	}

	public Cursor queryWordSuggestions( String word ) {
		word = normalize( word );
		if( word.length() == 0 ) return null; 

		// The glob pattern goes in as a bound argument instead of being spliced into the SQL.
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setStrict( true );
		builder.setProjectionMap( projectionMap );
		builder.setTables( "unique_words" );

		String where = "equiv_word glob ? and is_derived & 2 = 0 "  + DictionaryDatabase.usageFilterClause;

		String [] args = new String[]{ word + "*"};
		String LIMIT = "50";
		String [] columns = new String[] { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, "suggest_intent_query"};

		// At most 50 rows are returned, in rowid order.
		Cursor c = builder.query(dbManager.getDatabase(), columns, where, args, null, null, "rowid", LIMIT);

		// On success, the cursor is returned open and already on its first row, and the caller
		// must close it. Null means there was no match.
		if ( c == null ) return null;
		if ( !c.moveToFirst() ) {
			c.close();
			return null;
		}
		return c;
	}

	/**
	 * Scans the word from left to right and, at each position, looks for the longest symbol that
	 * the table from fillPhonemes knows (fillPhonemes returns the longest key length). Each symbol
	 * is listed once. The method returns null when no symbol matched.
	 */
	public StringBuilder buildPhoneticsHtml(Context context, String word ) {
		HashMap<String, String> phonetics = new HashMap<>();
		int maxLength = fillPhonemes( phonetics );
		StringBuilder html = buildHtmlHeader(context );
		html.append( "<body bgcolor=\"#FFFFB0\"><p class=\"pron\" align=\"center\">" );
		html.append( word );
		html.append( "</p><table align=\"center\" width=\"100%\">" );
		HashMap<String, String> usedPhons = new HashMap<>();
		boolean found = false;
		// Match the longest known symbol at each position
		for( int i = 0, length = word.length(); i < length; i++ ){
			for( int j = maxLength; j >= 1; j-- ) {
				if( i + j <= length ){
					String substring = word.substring( i, i + j );
					String gloss = phonetics.get( substring );
					if( gloss != null ) {
						if( usedPhons.get( substring ) == null ) {
							html.append( "<tr height=25><td class='pron' width=50%>" );
							html.append( substring );
							html.append( "</td><td width=50%>" );
							html.append( gloss );
							html.append( "</td></tr>" );
							usedPhons.put( substring, gloss );
							found = true;
						}
						// Together with the loop's own i++, this moves past the whole match. A
						// character that matches nothing is skipped one position at a time.
						i += j - 1;
						break;
					}
				}
			}
		}
		html.append( "</table></body></html>" );
		return found ? html : null;
	}

	/**
	 * Reads the whole named asset into a string through readStream.
	 */
	protected static String readAsset( String name, Context context )
	{
		AssetManager assetManager = context.getAssets();
		InputStream input = null;
		try{
			input = assetManager.open(name);
		} catch (IOException e) {
		}
		return readStream(input );
	}

	/**
	 * Copies the stream in 1 KB chunks and decodes the bytes with the platform default charset.
	 * After an IOException it returns whatever was read before the failure.
	 */
	protected static String readStream( InputStream input )
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 1024 ];
		try {
			for( int n; (n = input.read( buffer) ) != -1; ) {
				os.write( buffer, 0, n );
			}
			os.close();
			input.close();
		} catch( IOException e ){ }
		return os.toString();
	}

	/**
	 * Status codes: 0 means the database file exists in the app's external files directory and
	 * databaseFile points to it. 1 means storage is mounted but the file is absent. 2 means
	 * storage is not mounted or the directory is unavailable. 3 means an exception occurred.
	 */
	public static int getDatabaseStatus( Context context ) {
		int retval = 3;
		try {
			File secondary = context.getExternalFilesDir( null );
			String state = Environment.getExternalStorageState();
			if ( !state.equals( Environment.MEDIA_MOUNTED ) ) {
				retval = 2;
			} else {
				if ( secondary == null ) {
					retval = 2;
				} else {
					retval = 0;
					databaseFile = new File( secondary, "WordWeb.db" );
					if ( !databaseFile.exists() ) {
						retval = 1;
						databaseFile = null;
					}
				}
			}
		} catch( Exception e ) {
			retval = 3;
		}
		return retval;
	}

	/**
	 * Maps accented Latin-1 letters (0xC0–0xFF) to their uppercase base letter, for example 0xE9
	 * to 'E' and 0xDF to 'S'. Characters below 128 or above 0xFF, and Latin-1 characters not
	 * listed, are returned unchanged.
	 */
	static char toBaseLetter( int c ) {
		if( c < 128 || c >= 0x100 ) return (char) c;
		char base = (char) c;
		if( ( c>=0xC0 && c <= 0xC5 ) || ( c >= 0xE0 && c <= 0xE5 ) ) {
			base = 'A';
		}
		if( ( c == 0xc7 ) || ( c == 0xe7 ) ) {
			base = 'C';
		} else if( ( c >= 200 && c <= 203 ) || ( c >= 232 && c <= 235 ) ) {
			base = 'E';
		} else if( ( c >= 204 && c <= 207 ) || ( c >= 236 && c <= 239 ) ) {
			base = 'I';
		} else if( ( c == 209 ) || ( c == 241 ) ) {
			base = 'N';
		} else if( ( ( c >= 210 && c <= 214 ) || c == 216 || ( c >= 242 && c <= 246 ) || c == 248 ) ) {
			base = 'O';
		} else if( c == 223 ) { 
			base = 'S';
		} else if( ( c >= 217 && c <= 220 ) || ( c >= 249 && c <= 252 ) ) {
			base = 'U';
		} else if( c == 0xdd || c == 0xfd || c == 0xff ) {
			base = 'Y';
		}
		return base;
	}

	/**
	 * Filter for the usage column of homonyms_confused. Because AND binds tighter than OR, include
	 * mask 3 and fixed mask 4 give " and (usage=0 or usage & 3 != 0 and usage & 4 =0)", so a row
	 * with usage 0 always passes.
	 */
	private static String buildUsageClause() 
	{ 
		StringBuilder sb = new StringBuilder( 50 );
		sb.append( " and (usage=0 " )
			.append( usageFilterEnabled ? "or usage & " + includeUsageMask + " != 0 and " : "or " )
			.append( "usage & " ).append( excludeUsageFixed ).append( " =0)" );
		return sb.toString();
	}

	/**
	 * Builds the equiv_word key. It stops at the first '[', drops the listed punctuation (except
	 * %) and space characters, uppercases ASCII, maps Latin-1 accents to base letters and
	 * ligatures to two letters, and drops ® and ©. "Café-au-lait" becomes "CAFEAULAIT". The ASCII
	 * apostrophe never survives, which lets callers quote normalized text without escaping it.
	 */
	public static String normalize( String s ) {
		final String SPACE_CHARS = "!\"%\'()-./?;:[\\]{}&";
		StringBuilder sb = new StringBuilder( 32 );
		int i = s.length();
		if( s.contains( "[" ) ) {
			i = s.indexOf( "[" );
		}
		char c;
		for( int j = 0; j < i; j++ ) {
			c = s.charAt( j );
			boolean isspace = SPACE_CHARS.indexOf( c ) >= 0;
	
			// Parsed as (isspace && c != '%') || isSpaceChar, so '%' is kept unless it is a space
			// character.
			if( isspace && c != '%' || Character.isSpaceChar( c ) ) continue;
			if( c >= 128 ) {
				char base = toBaseLetter( c );
				if( c == (char)0xAE || c == (char)0xA9 ) continue;
				else if( c == (char)0xC6 || c == (char)0xE6 ) sb.append( "AE" );
				else if( c == (char)0x152 || c == (char)0x153 || c == (char)0x276 ) sb.append( "OE" );
				else if( c == (char)0x10D || c == (char)0x10C ) sb.append( "C" );
				else if( c == (char)0x159 || c == (char)0x158 ) sb.append( "R" );
				else if( c == (char)0x161 || c == (char)0x160 ) sb.append( "S" );
				else if( c <= (char)0x2000 || c >= (char)0x206f ) {
					if( c > (char)0xFF ) {
						try 
						{
							String ch = "" + c;
							String ascii; 
							// A character above 0xFF has no US-ASCII form, so the encoder
							// substitutes '?', and the character itself is appended in uppercase.
							sb.append( ( ascii = new String( ch.getBytes( "US-ASCII" ), "US-ASCII" ) )
								.equals( "?" ) ? "" + Character.toUpperCase( c ) : (ascii.toUpperCase( Locale.US )) );
							continue;
						}
						catch( Exception ex ) { }
						sb.append( Character.toUpperCase( c ) );
					}
					else if( base != 0 )
						sb.append( base );
				}
			}
			else sb.append( Character.toUpperCase( c ) );
		}
		// If nothing was kept, the input is returned with only its apostrophes removed.
		return sb.length() == 0 ? s.replaceAll( "'", "" ) : sb.toString();
	}
	
	private static List<String> normalizeAll( List<String> list ) {
		List<String> result = new ArrayList<>( 64 );
		for( String text : list ) {
			result.add( normalize( text ) );
		}
		return result;
	}

	/**
	 * For raw words of three characters or fewer, it sums the precomputed first_letters counts for
	 * that key and length, and a union all row subtracts the exact matches. Longer words count
	 * glob prefix matches other than the word itself, leaving out is_derived bit 2.
	 */
	public static int countRelatedWords( String word ) {
		String equivWord = normalize( word );
		String query;
		if( word.length() <= 3 ) {
			query = "select total(x.cnt) from ("
					+ "select cnt from first_letters"
					+ " where first_letter = '"
					+ equivWord
					+ "' and length = "
					+ equivWord.length()
					+ usageFilterClause
					+ " union all select -count(*) from unique_words where equiv_word = '"
					+ equivWord + "'" + usageFilterClause + ") x";
		} else {
			query = "select count(*) from unique_words where "
					+ "equiv_word glob '" + equivWord + "*'"
					+ " and equiv_word != '" + equivWord + "'"
					+ " and is_derived & 2 = 0" + usageFilterClause;
		}
		return getSingleInt( query );
	}

	/**
	 * Appends to the caller's list instead of returning one. It leaves out the exact key and uses
	 * plainFilter. Errors are swallowed, so the list may be left partly filled.
	 */
	public static void addPrefixMatches( ArrayList<WordEntry> results, String prefix, int start, int end ) {
		String sql =
				"select word, is_derived from unique_words where equiv_word glob '" +
						normalize( prefix ) + "*' and equiv_word != '" +
						normalize( prefix ) + "' and is_derived & 2 = 0" + plainFilter + " limit " + ( end - start + 1 ) + " offset " + start; 
		Cursor cursor = null;
		try {
			cursor = dbManager.getDatabase().rawQuery( sql, new String[]{} );
			if( cursor.moveToFirst() )
			{
				do {
					WordEntry entry = new WordEntry();
					entry.setWord( cursor.getString( 0 ) ); 
					entry.setFlags( cursor.getInt( 1 ) );
					results.add( entry );
				} while( cursor.moveToNext() );
			}
		} catch( Exception e ) {
		} finally {
			try {
				if ( cursor != null && !cursor.isClosed() )
				  cursor.close();
			} catch( Exception e ) {}
		}
	}

	/**
	 * Counts rows whose key equals the word's key, with the plainFilter exclusions applied.
	 */
	public static int countEquivWords( String word ) {
		word = normalize( word );
		return getSingleInt(
				"select count(*) from unique_words where equiv_word='" + word + "'" + plainFilter );
	}

	/**
	 * Matches a user pattern in which @ is a vowel, # a consonant, and ? and * are glob wildcards.
	 * A pattern without wildcards becomes a substring search, and "*" becomes "??*", which means
	 * two characters or more. The upper-case pattern is matched against equiv_word and the
	 * accent-expanded one against word. Rows must carry a flag bit from excl, and bit 64 too when
	 * includeRare is true. Bit 32 is excluded unless includeDerived is true, and when limit is not
	 * 30, words longer than limit are dropped.
	 */
	public static List<String> searchWords(String query, int limit,
      boolean includeRare, boolean bNoAccents, boolean bAllWords, int excl,
      boolean includeDerived, int[] flags) {
    String pattern = query;
    // Reset first, so the early empty return reports no flags.
    flags[0] = 0;
    boolean bSpaces = query.contains(" ");
    boolean bHyphens = query.contains("-");
    // Doubles apostrophes for the SQL string literals.
    if (query.contains("'")) {
      pattern = query.replaceAll("'", "''");
    }
    // A lone wildcard is not searched
    if (pattern.equals("@") || pattern.equals("?") || pattern.equals("#")) {
      return new ArrayList<>();
    }
    if (pattern.equals("*")) {
      pattern = "??*";
    }
    if (!((pattern.contains("@")) || (pattern.contains("?")) || (pattern.contains("#")) || (pattern.contains("*")))) {
      pattern = "*" + pattern + "*";
    }
    // When bNoAccents is false, letters are expanded into accent classes; when it is true, they
    // are kept literally.
    String wordGlob = buildGlobPattern(pattern, bNoAccents, false);
    String queryGlob = buildGlobPattern(query, bNoAccents, false);
    wordGlob = applyWildcards(wordGlob);
    String equivPattern = applyWildcards(toPlainUpper(pattern).toUpperCase( Locale.US ));
    String spacedGlob = applyWildcards(
    		buildGlobPattern(pattern, bNoAccents, true));

    String sql = "select word, flag from unique_words where equiv_word glob '" +
        equivPattern + "'=1 and " +
    		(bSpaces ? "word glob '" + spacedGlob + "'=1 and " : "") +
        (excl != 0 ? "flag & " + excl + "!=0 and" : "") + " ( ";
    // Without bAllWords, multi-part words are filtered out: a query with spaces drops hyphenated
    // words, a hyphenated query drops spaced ones, and any other query drops both.
    if (!bAllWords) {
      sql = bSpaces ? sql + "word glob '*[-]*'!=1 and " : 
            bHyphens ? sql + "word glob '*[ ]*'!=1 and " : sql + "word glob '*[- ]*'!=1 and ";
    } else if (!queryGlob.contains("'")) {
      // Adds one alternative for each split point by inserting [- ] there. With accents kept, the
      // query "ab" gives the glob "*ab*", and the middle split matches words containing "a-b" or
      // "a b".
      for (int k = 1; k < queryGlob.length(); k++) {
        StringBuilder split = new StringBuilder(queryGlob);
        split.insert(k, "[- ]");
        sql += "word glob '*" + split + "*'=1 OR ";
      }
    }
    sql += "word glob '" + wordGlob + "'=1) " + filterClause + (includeDerived ? "" : " and flag & 32 ==0 ") +
        "and is_derived & 16 = 0 " + 
        (includeRare ? " and flag & 64 != 0 " : " ") + ((limit != 30) ? "and (length(word)<= " + limit + ") " : "") + filterClause + "order by rowid asc limit " + UiUtil.getMaxSearchResults();
    return getStringsFlags(sql, flags);
  }

	/**
	 * The union puts exact-key rows (sort key 0, with column 4 set to 1 when the spelling matches
	 * exactly) ahead of homonym rows (sort key type+1). Rows with the exact spelling come first
	 * within each group, then rows are ordered by word. A homonym row of type 2 becomes type 3
	 * with flags 2 & 8 = 0.
	 */
	public static void loadExactMatches(ArrayList<WordEntry> results, String word, int start, int end ) {
		String equivWord = normalize( word );
		String filteredWord = escapeSql( word );
		String sql =
				"select 0, word, is_derived, (word='" + filteredWord + "') from " +
						"  unique_words where equiv_word = '" + equivWord + 
						"'" + plainFilter + " union all " + 
						"select distinct w.type+1, w.equiv, w.type, 0 from " + 
						" homonyms_confused w where w.word = '" +
						filteredWord + "'" + buildUsageClause() + 
						" order by 1, 4 DESC, " +
						" word limit " + (end - start + 1) + " offset " + start; 

		Cursor cursor = null;
		try {
			cursor = dbManager.getDatabase().rawQuery( sql, new String [] {} );
			if( cursor.moveToFirst() )
			{
				do {
					WordEntry entry = new WordEntry();
					entry.setWord( cursor.getString( 1 ) );
					entry.setType( cursor.getInt( 0 ) & 7 ); // type
					entry.setFlags( cursor.getInt( 2 ) & 8 );
					results.add( entry );
				} while( cursor.moveToNext() );
			}
		} catch( Exception e ) {
			android.util.Log.e( TAG, "copyOfExactAndSoundsLikeResult: DB Error : " + e );
		} finally {
			try {
				if ( cursor != null && !cursor.isClosed() ) cursor.close();
			} catch ( Exception e ) {}
		}
	}

	/**
	 * Returns 0 when the word has no exact key match, even if homonym rows exist for it.
	 */
	public static int countHomonyms( String word ) {
		int result = countEquivWords( word );
		if( result == 0 ) return result;
		return result +
				getSingleInt( 
						"select count(distinct equiv) from homonyms_confused " +
								"where word = '" + escapeSql( word ) + "'" + buildUsageClause() );
	}

	public static String joinLinks( List<String> target, boolean plural ) {
		StringBuilder sb = new StringBuilder( target.size() * 40 );
		DictionaryDatabase.appendLinks( sb, target, plural );
		return sb.toString();
	}
	/**
	 * Separates entries with commas. When plural is false, each entry becomes a link whose href is
	 * "w:" followed by the word, so ["cat","dog"] gives two links. When plural is true, the
	 * entries are appended as plain text.
	 */
	public static void appendLinks( StringBuilder sb, List<String> target, boolean plural ) {
		for( int i = 0; i < target.size(); i++ ) {
			String link = target.get( i );
			if( i != 0 ) sb.append( ", " );
			if( !plural ) {
				sb.append( "<a href=\"w:" ).append( link ).append( "\">" ).append( link );
				link = "</a>";
			}
			sb.append( link );
		}
	}

	/**
	 * Requires the same key and either the same spelling or the same spelling after SQL lower(),
	 * with any bracketed suffix removed first.
	 */
	public static boolean existsWord(String word) {
		String word2 = stripTrailingTag( word );
		word2 = escapeSql( word2 );
		word = normalize( word );
		return getSingleInt(
				"select count(*) from unique_words where equiv_word ='" + word + "'" + 
						" and (word ='" + word2 + "' or lower(word) = lower('" + word2 + "' )) limit 1") != 0;
	}

	/**
	 * Uses the sorted letters of the key as the anagram key, so "LISTEN" looks up "EILNST". The
	 * word's own key is excluded, and flags are reported through getStringsFlags.
	 */
	public static List<String> findAnagrams( String word, int excl1, int [] flags ) {
		word = DictionaryDatabase.normalize( word );
		String key = DictionaryDatabase.sortLetters( word );
		return getStringsFlags(
				"select word, flag from unique_words where anag = '" + 
						key + "' and equiv_word!='" + word + "' " +
						(excludeUsage == 0 ? "" : "and exclude_usage & " + excludeUsage + "=0") +
						(excl1 != 0 ? " and flag & " + excl1 + "!=0" : ""), flags ); 
	}

	/**
	 * Like countRelatedWords, but it does not subtract exact matches, and it applies
	 * usageFilterClause to either query.
	 */
	public static int countPrefixWords( String word ) {
		String filteredWord = normalize( word );
		String query;
		if( word.length() <= 3 ) {
			query = "select total(cnt) from first_letters where " +
					"first_letter = '" + filteredWord + "'" +
					" and length = " + filteredWord.length();
		} else {
			query = "select count(*) from unique_words where " +
					"equiv_word glob '" + filteredWord + "*' "
					+ " and is_derived & 2"
					+ " = 0";
		}
		return getSingleInt( query + usageFilterClause );
	}

	/**
	 * Counting sort over character codes below 256. Characters at or above 256 are left out of the
	 * key.
	 */
	private static String sortLetters( String key ) {
		int length = key.length();
		int sorted[] = new int[ 256 ];
		for( int i = 0; i < length; i++ ) {
			char c = key.charAt( i );
			if( c < 256 ) {
				sorted[ c ]++;
			}
		}
		StringBuilder sb = new StringBuilder( length );
		for( int i = 0; i < sorted.length; i++ ) {
			if( sorted[ i ] > 0 ) {
				for( int j = 0 ; j < sorted[ i ]; j++ ) {
					sb.append( (char) i );
				}
			}
		}
		return sb.toString();
	}

	private static String getStylesheetName(Context context, boolean forField ) 
	{
		// The e-mail path passes false, so it always gets the light stylesheet.
		boolean darkBackground = forField && SearchFilters.boolSettings.get( SearchFilters.Setting.DARKBACKGROUND );
		return context.getResources().getString(darkBackground ? R.string.darkStylesheet : R.string.lightStylesheet );
	}

	private static String getSignatureLabel(Context context ) { 
		return context.getString(R.string.signature);
	}

	/**
	 * Maps the setting to points as 10 + size/5 in integer arithmetic: 50 gives 20, and a missing
	 * setting (the NullPointerException case) gives 10.
	 */
	public static int getFontSize() {
		int size;
		try {
			size = Math.round( SearchFilters.intSettings.get( SearchFilters.Setting.FONT_SIZE ) );
		} catch( NullPointerException npe ) { size = 0; }
		return 10 + size * 10 / 50;
	}

	public static String stripTrailingTag( String word ) {
		if( word.contains( "[" ) ) {
			word = word.substring( 0, word.indexOf( "[" ) );
		}
		return word;
	} 

	/**
	 * Loads the class named in the resources by reflection and calls initialize on it. Any failure
	 * is printed and leaves instance null, so a later call tries again; dbManager is set either
	 * way.
	 */
	public static DictionaryDatabase loadInstance( Resources resources ) 
	{
		if ( instance != null )
			return instance;
		{

		/* Instantiate the concrete dictionary class named in the resources */

		String cname = resources.getString(R.string.dictionaryClass);
			ClassLoader classLoader = (DictionaryDatabase.class).getClassLoader();

		try {
			Class<?> clazz = classLoader.loadClass(cname);

			instance = (DictionaryDatabase) clazz.newInstance();

			instance.initialize(resources);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dbManager = DatabaseHolder.getInstance();
	
		}
		return instance;
	}

	protected void initialize( Resources resources ) {
	}

	/**
	 * Byte value that decodeBytes treats as the mark before a literal byte.
	 */
	public char getEscapeChar() {
		return (char) 0x0A;
	}

	/**
	 * decodeBytes sizes its output as the input length times this factor, so no symbol sequence
	 * may be longer than this value.
	 */
	public int getExpansionFactor() {
		return 11;
	}
	
	/**
	 * The masks must be set before the three clauses are rebuilt from them. Call this again after
	 * any change to the settings.
	 */
	public static void reloadSettings() {
		if ( usageFilterEnabled ) {
			includeUsageMask = SearchFilters.regionMaskWithFlag();
			}
		excludeUsage = SearchFilters.excludeVulgarFlag();
		excludeUsageFixed = SearchFilters.vulgarExclusion();
		filterClause = buildUsageFilter( true, true );
		plainFilter = buildUsageFilter( false, false );
		usageFilterClause = buildUsageFilter( false, true );
	}

	/**
	 * Doubles apostrophes for single-quoted SQL literals: O'Neil becomes O''Neil.
	 */
	public static String escapeSql(String word) {
		return word.replace( "'", "''" );
	}

	public static DictionaryDatabase getInstance() {
		return instance;
	}

	/**
	 * The same set as the punctuation that normalize drops, but without '?' and '&', so the '?'
	 * wildcard survives in search patterns.
	 */
	static final char [] specialChars = new char[] { '!', '\"', '%', '\'', '(', ')', '-', '.', '/', ':', ';', '[', '\\', ']', '{', '}' };

	/**
	 * Similar to normalize, but it keeps '?', '*', '@' and '#', and it maps characters above 255
	 * only by uppercasing them. If the result is empty or just "?", the original word is returned.
	 */
	public static String toPlainUpper(String word) {
		StringBuilder to = new StringBuilder();
		int length = word.length();
		if( word.contains( "[" ) ) {
			length = word.indexOf( "[" );
		}
		for( int i = 0; i < length; i++ )
		{
			char c = word.charAt( i );
			boolean special = false;
			for( char sp : specialChars ) {
				if( c == sp ) {
					special = true;
					break;
				}
			}
			if( special ) {
				if( ! ( c == '%' ) )
					continue;
			}
			if( Character.isSpaceChar( c ) ) continue;
			if( c < 128 ) {
				to.append( c == '%' ? c : Character.toUpperCase( c ) );
			} else {
				char base = toBaseLetter(c);
				String simple = null;
				if( c == (char)0xC6 || c == (char)0xE6 )
					simple = "AE";
				else if( c == (char)0x152 || c == (char)0x153 || c == (char)0x276 ) simple = "OE";
				else if( c > (char) 255 ) {
					simple = "" + c;
					if( simple == null || simple.trim().equals( "" ) ) continue;
					simple = simple.toUpperCase( Locale.US );
				} else {
					if( base != 0 ) to.append( base );
					continue;
				}
				to.append( simple );
			}
		}
		String r = to.toString();
		return r.length() == 0 || r.equals("?") ? word : r;
	}
	
	/**
	 * Decodes in two passes, and the first pass overwrites the caller's array. Each byte is first
	 * XORed with the repeating key. The result is then expanded: an escape byte copies the next
	 * byte literally, and any other byte is replaced by its getKeys sequence, or copied as it is
	 * when that entry is null. Any exception, such as an escape as the last byte, makes the whole
	 * result an empty string.
	 */
	public String decodeBytes( byte [] text ) {
		int multiplier = getExpansionFactor();
		char escape = getEscapeChar();
		byte [][] symbols = getKeys();
		
		// Undo the repeating-key XOR
		for( int i = 0, length = text.length, j = 0; i < length; i++ ) {
			int xor = text[ i ];
			xor ^= xorKey[ j++ ];
			if( j == xorKeyLength ) j = 0;
			text[ i ] = (byte)xor;
		}
		
		int position = 0, out = 0;
		byte [] bytes = new byte[ text.length * multiplier ];
		
		// Expand symbol codes; the escape character marks a literal byte
		try {
			while( position < text.length ) {
				int i = text[ position ] & 0xFF;
				if( i == escape ) { 
					bytes[ out++ ] = text[ ++position ];
					position++;
				} else {
					byte [] seq = symbols[ text[ position++ ] & 0xFF ];
					if( seq == null ) { 
						bytes[ out++ ] = text[ position -1  ];
					} else {
						for( byte b : seq ) {
							bytes[ out++ ] = b;
						}
					}
				}
			}
		} catch( Exception e ) {
			return "";
		}
		return new String( bytes, 0, out );
	}

	public StringBuilder buildDefinitionHtml(Headword word, boolean forEmail, Context ctx ) {
		StringBuilder html;
		boolean found;
		if( forEmail ) {
			// The e-mail version inlines the stylesheet from the assets and flattens its newlines
			// to spaces, so the message needs no linked file.
			html = new StringBuilder( 1024 * 32 );
			html.append( "<html><head><meta charset='utf-8'></head><body><style type='text/css'>\n" );
			html.append( readAsset( getStylesheetName(ctx, false ), ctx ).replace( '\n', ' ' ) 
				).append( "</style>\n" );
		} else {
			html = DictionaryDatabase.buildPageHeader(ctx );
		}
		found = appendDefinitions( html, word, forEmail );
		if( !found ) {
				// The not-found markup closes body and html itself, so nothing else is appended in
				// that case.
				html.append( DictionaryDatabase.getNotFoundHtml() ); 
		} else {
			if( forEmail )
				html.append( DictionaryDatabase.buildSignatureHtml(ctx ) ); 
			html.append( "</body></html>" );
		}
		return html;
	}

	private static String buildSignatureHtml(Context context) {
		return DictionaryDatabase.showCopyright ?
			"<div class='email-signature'>[\u00a9 <a href=\"https://www.publisher.example\">Publisher.example</a>]</div>"
			: "<div class='email-signature'>[" + getSignatureLabel(context) + "]</div>";
	}

	public static String getNotFoundHtml() {
		StringBuilder sb = new StringBuilder( "<span class='filtered_out_word'>" );
		sb.append("No definitions found in this reference (or your settings block showing this word).");
		return sb.toString() + "</body></html>";
	}

}
