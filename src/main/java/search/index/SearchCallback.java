/*
 * Receives a search's filter, total hit count and per-hit field values.
 */
package search.index;

import java.util.List;
import java.util.Map;

public interface SearchCallback
{
  abstract public void onSearchResults(Map<String,String> filter, long hits, List<Map<String, Object>> results);
}
