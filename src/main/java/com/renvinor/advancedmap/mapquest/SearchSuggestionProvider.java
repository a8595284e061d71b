/*
 * Supplies recent search queries as suggestions; the constructor sets it up with the provider
 * authority and a mode that records queries only.
 */
package com.renvinor.advancedmap.mapquest;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
  final static String AUTHORITY = "com.renvinor.osm";
  final static int MODE = DATABASE_MODE_QUERIES;
  
  public SearchSuggestionProvider() {
      setupSuggestions(AUTHORITY, MODE);
  }
}
