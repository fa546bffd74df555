/*
 * Builds the token chain used for indexed and searched text: a StandardTokenizer feeds a
 * LowerCaseFilter, both made with the Version given at construction.
 */
package analysis;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Splits text into words (Unicode rules) and lower-cases them, as the wildcard searches expect.
 */
public class LuceneAnalyzer extends Analyzer {
    private final Version version;

    public LuceneAnalyzer(Version version) {
        this.version = version;
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
        Tokenizer source = new StandardTokenizer(version, reader);
        // The filter wraps the tokenizer, so lower-cased tokens come out while the tokenizer stays
        // the source that receives each new reader.
        return new TokenStreamComponents(source, new LowerCaseFilter(version, source));
    }
}
