/*
 * Wraps a Lucene index opened for writing and serves searches from readers taken from that writer.
 * open closes any earlier writer and builds a new one on the directory from getIndexDirectory; it
 * must succeed before search, which reads from writer. search turns filter values into wildcard
 * terms that must all match and collects the requested stored fields of the top hits. It always
 * reports to the callback, including on empty filters and errors.
 */
package search.index;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TieredMergePolicy;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.util.Version;

import analysis.LuceneAnalyzer;
import app.core.Logger;

public class SearchIndex
{
  
  public static final String TAG = "SearchIndex";
  
  public String indexName;
  public IndexWriter writer = null;
  
  /**
   * Two threads and a one-slot queue; when both threads are busy, a new task evicts the one
   * waiting in the queue.
   */
  public static ThreadPoolExecutor SEARCH_EXECUTOR = 
      new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), 
          new ThreadPoolExecutor.DiscardOldestPolicy());

  public static String FIELD_NAME_KEY = "name";
  public static String PAYLOAD_KEY = "p";
  
  /**
   * throw null raises a NullPointerException.
   */
  public File getIndexDirectory() {
    // subclasses supply the directory
    throw null;
  }

  public void open() throws IOException {
    long millis1 = System.currentTimeMillis();
    ClassLoader classLoader = getClass().getClassLoader();
    Thread.currentThread().setContextClassLoader(classLoader);
    try{
      // Closes the writer from an earlier open; on the first call writer is null and the resulting
      // exception is ignored, as are close failures.
      writer.close();
    } catch (Exception e){}
    
    File indexDirectory = getIndexDirectory();

    MMapDirectory directory = new MMapDirectory(indexDirectory);
    Version luceneVersion = Version.LUCENE_40;
    Analyzer analyzer = new LuceneAnalyzer(luceneVersion);
    IndexWriterConfig config = new IndexWriterConfig(luceneVersion, analyzer);
    // Creates a new index if the directory holds none, otherwise appends to the existing one.
    config.setOpenMode(OpenMode.CREATE_OR_APPEND);
    config.setRAMBufferSizeMB(2.0);
    // The cast relies on the default merge policy being a TieredMergePolicy; turning compound
    // files off keeps segments as separate files.
    TieredMergePolicy tmp = (TieredMergePolicy)config.getMergePolicy();
    tmp.setUseCompoundFile(false);

    this.writer = new IndexWriter(directory, config);
    long millis2 = System.currentTimeMillis();
    Logger.info(TAG, "" + indexName + " initialized in " + (millis2 - millis1) + "ms, documents: " + this.writer.numDocs());
  }
  
  
  public void search(Map<String,String> filter, final List<String> keysToQuery, final int MAX_HITS, SearchCallback callback){
    long t1 = System.currentTimeMillis();
    List<Map<String, Object>> results = new ArrayList<Map<String, Object>>(MAX_HITS);
    // A null or empty filter reports zero hits with an empty list instead of running a query.
    if(filter == null || filter.isEmpty()){
      callback.onSearchResults(filter, 0, results);
      return;
    }
    // Opened from the writer, so the reader sees documents not yet committed; false skips applying
    // deletes.
    try (IndexReader indexReader = DirectoryReader.open(writer, false)) {
        
      IndexSearcher searcher = new IndexSearcher(indexReader);
      
      BooleanQuery bq = new BooleanQuery();
      
      for (String key : filter.keySet()) {
        String fullName = filter.get(key);
        // Empty tokens from repeated spaces are skipped and trailing ones are dropped by split:
        // "john  sm" gives the clauses john and sm*, and "john " gives john*.
        String[] tokens = fullName.split(" ");
        for (int i = 0; i < tokens.length; i++) {
          String token = tokens[i];
          if(token.length() == 0){
            continue;
          }
          token = token + (i == tokens.length - 1 ? "*" : "");
          Term term = new Term(key, token);
          WildcardQuery query = new WildcardQuery(term);
          // A document has to match every token of every key; tokens are used as written, without
          // the analyzer.
          bq.add(new BooleanClause(query, Occur.MUST));
        }
      }
      // At most MAX_HITS documents are read, while totalHits counts all matches.
      TopDocs topDocs = searcher.search(bq, MAX_HITS);
      
      long totalHits = topDocs.totalHits;

      for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
        Map<String, Object> mm = new HashMap<String, Object>();
        Document d = indexReader.document(scoreDoc.doc);
        for (String keyToQuery : keysToQuery) {
          mm.put(keyToQuery, d.get(keyToQuery));
        }
        results.add(mm);
      }
      indexReader.close();
      long t2 = System.currentTimeMillis();
      Logger.debug(TAG, "" + filter + "\thits:" + totalHits + "\tmillis:" + (t2-t1));
      callback.onSearchResults(filter, totalHits, results);
    } catch (Exception e){
      Logger.logException(TAG, "Error querying ", e);
      // Failures still reach the callback with zero hits; results may hold entries added before
      // the error.
      callback.onSearchResults(filter, 0, results);
    }
  }

  
}
