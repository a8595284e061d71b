/*
 * Checks that queries saved through SearchRecentSuggestions come back as suggestion rows from
 * SearchSuggestionProvider under Robolectric. It registers the provider, saves two queries, then
 * polls the suggest URI until both texts appear or the tries run out, and compares the texts as a
 * set.
 */
package com.renvinor.advancedmap.mapquest;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionProviderTest {

	@Test
	public void savedQueriesComeBackAsSuggestions() throws Exception {
		// Registering first lets the resolver, and so saveRecentQuery, reach the provider by its
		// authority.
		Robolectric.setupContentProvider(SearchSuggestionProvider.class, SearchSuggestionProvider.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		SearchRecentSuggestions recent = new SearchRecentSuggestions(context, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
		recent.saveRecentQuery("Berlin", null);
		recent.saveRecentQuery("Tallinn", null);

		// As SearchManager asks: the suggest path, the typed text (empty: all) as selection argument
		Uri uri = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		Set<String> texts = new HashSet<String>();
		// saveRecentQuery writes on a thread of its own
		for (int i = 0; i < 500 && texts.size() < 2; i++) {
			// No sleep before the first try; 500 tries at 10 ms allow the writer about five
			// seconds.
			if (i > 0) {
				Thread.sleep(10);
			}
			// Each pass keeps only its own rows, so texts from an earlier read cannot end the
			// loop.
			texts.clear();
			try (Cursor c = context.getContentResolver().query(uri, null, " ? ", new String[] { "" }, null)) {
				while (c.moveToNext()) {
					texts.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
				}
			}
		}
		// Suggestion order is not checked; running out of tries shows up here as a missing text.
		assertEquals(Set.of("Berlin", "Tallinn"), texts);
	}
}
