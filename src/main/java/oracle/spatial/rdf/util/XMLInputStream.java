package oracle.spatial.rdf.util;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.HashMap;

/**
 * This class presents a "decoded" view of an incoming XML stream.
 * In other words, it returns a decoded sequence of bytes and leaves
 * the decoding tasks to the methods of this class.
 *
 */
public class XMLInputStream extends FilterInputStream {
    /**
     * Maps each full entity text, from '&' through ';', to its one-character replacement. It is
     * filled once in the constructor and only read afterwards.
     */
    private HashMap<String, String> escSeqs = new HashMap<String, String>();


    /**
     * Creates a new instance given an input stream. It is read through a pushback stream that
     * takes back the bytes after an '&' that begins no registered entity.
     *
     * @param inputStream the input stream to "decode"
     */
    public XMLInputStream(InputStream inputStream) {
        super(new PushbackInputStream(inputStream, 8));
        escSeqs.put("&quot;", "\"");
        escSeqs.put("&apos;", "'");
        escSeqs.put("&amp;", "&");
        escSeqs.put("&lt;", "<");
        escSeqs.put("&gt;", ">");
    }

    /**
     * Get the next character from the input stream
     * @return the next character from the input stream
     * @throws java.io.IOException
     */
    private int getNextXMLByte() throws IOException {
        // Each call consumes one plain byte or one whole registered entity, so a single returned
        // value may stand for up to six bytes of the underlying stream.
        int ret = in.read();
        if (ret == '&') {
            StringBuffer buf = new StringBuffer("&");
            // Reads at most 8 more bytes after '&', stopping early at ';'. The longest registered
            // entity, "&quot;", needs 5 of them, so every known entity ends before the cap is
            // reached.
            for (int i = 0; ret != ';' && i < 8; i++) {
                ret = in.read();
                // A read of -1 at end of stream is appended as the char 0xFFFF, so the key will
                // not match any entry.
                buf.append((char)ret);
            }
            // The collected text is looked up as a key, so only the five entities registered in
            // the constructor decode; any other text, including one cut off by end of stream,
            // finds no entry: the '&' is returned and the bytes after it, but for the end-of-stream
            // marks, are pushed back to be read again.
            String esc = escSeqs.get(buf.toString());
            if (esc != null) {
                ret = esc.charAt(0);
            } else {
                ((PushbackInputStream) in).unread(buf.substring(1).replace("\uFFFF", "").getBytes("ISO-8859-1"));
                ret = '&';
            }
        }
        // Returns -1 only when the underlying stream is at its end and no '&' was read.
        return ret;
    }

    /**
     * Read the next byte from the input stream
     * @return the next byte from the input stream or -1 if EOF is reached
     * @throws java.io.IOException
     */

    public int read() throws IOException {
        // Overridden so that every single-byte read passes through entity decoding.
        return getNextXMLByte();
    }

    /**
     * Read a batch of bytes from the input stream
     * @return the number of bytes read or -1 if EOF is reached
     * @throws java.io.IOException
     */

    public int read(byte[] buf) throws IOException {
        // Goes through the three-argument form so that entity decoding applies, rather than the
        // inherited bulk read that copies raw bytes.
        return this.read(buf, 0, buf.length);
    }

    /**
     * Read a batch of bytes from the input stream
     * @return the number of bytes read or -1 if EOF is reached
     * @throws java.io.IOException
     */

    public int read(byte[] buf, int offset, int length) throws IOException {
        int count = 0;
        // The loop always asks for the next value, so it blocks on the underlying stream until
        // length values arrive or the stream ends. For example, length 10 on a source holding
        // "a&lt;b" stores 'a', '<', 'b' and returns 3.
        for (int pos = offset; pos < offset + length; pos++) {
            int ret = getNextXMLByte();
            if (ret == -1) {
                // Returns -1 only when nothing was stored in this call; once some bytes are
                // stored, end of stream yields the partial count and the next call returns -1.
                return count == 0 ? -1 : count;
            } else {
                // Decoded values are the five ASCII punctuation characters or single raw bytes, so
                // the narrowing cast keeps their value.
                buf[pos] = (byte)ret;
                count++;
            }
        }
        return count;
    }

    /**
     * Skip a specific number of bytes
     *
     * @param n the number of byte to catch up to
     * @return the actual number of bytes that were skipped
     * @throws java.io.IOException
     */
    public long skip(long n) throws IOException {
        int ret = 0;
        // Counts decoded values, not underlying bytes, so skipping 1 past "&amp;" consumes five
        // bytes of the source. A zero or negative n skips nothing and returns 0.
        while (ret < n) {
            if (getNextXMLByte() == -1) {
                return ret;
            }
            ret++;
        }
        return ret;
    }

    public static void main(String[] args) throws IOException {
        XMLInputStream s = 
          new XMLInputStream(new ByteArrayInputStream("&lt;rdf:RDF xmlns:rdf=&quot;http://www.w3.org/1999/02/22-rdf-syntax-ns#&quot; xmlns:c=&quot;http://s.opencalais.com/1/pred/&quot;&gt;&lt;rdf:Description c:calaisRequestID=&quot;ef312504-b7d9-4e52-bae1-4fb61bc2ae91&quot; c:id=&quot;http://id.opencalais.com/uOdph0AJVwTrkw4MjJ4nUw&quot; rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/DocInfo&quot;/&gt;&lt;c:document&gt;&lt;![CDATA[The strongest rain ever recorded in India shut down the financial hub of Mumbai, snapped communication lines, closed airports and forced thousands of people to sleep in their offices or walk home during the night, officials said today.]]&gt;&lt;/c:document&gt;&lt;c:docTitle/&gt;&lt;c:docDate&gt;2009-02-13&lt;/c:docDate&gt;&lt;/rdf:Description&gt;&lt;rdf:Description c:contentType=&quot;TEXT/raw&quot; c:emVer=&quot;UnifiedIM-DJ&quot; c:langIdVer=&quot;DefaultLangId&quot; c:language=&quot;English&quot; c:processingVer=&quot;CalaisJob01&quot; c:submissionDate=&quot;2009-02-13 16:18:13.060&quot; rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/meta&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/DocInfoMeta&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:submitterCode&gt;SUBMITTER_CODE_PLACEHOLDER&lt;/c:submitterCode&gt;&lt;c:signature&gt;digestalg-1|lCgyO7FZ9TIZN38Zy8gIqpeGInw=|L0JbAIhoW/YgmV9MfPUWn0njq9A4+oj8OCv/5E3L6MIQmKOFz9JS1w==&lt;/c:signature&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/lid/DefaultLangId&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/lid/DefaultLangId&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:lang rdf:resource=&quot;http://d.opencalais.com/lid/DefaultLangId/English&quot;/&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/cat/1&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/cat/DocCat&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:category rdf:resource=&quot;http://d.opencalais.com/cat/Calais/BusinessFinance&quot;/&gt;&lt;c:classifierName&gt;Calais&lt;/c:classifierName&gt;&lt;c:categoryName&gt;Business_Finance&lt;/c:categoryName&gt;&lt;c:score&gt;0.483&lt;/c:score&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/genericHasher-1/6293fd3d-7bd5-3a94-a823-6abc6fdf2232&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/em/r/CompanyReorganization&quot;/&gt;&lt;c:status&gt;announced&lt;/c:status&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/Instance/1&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/InstanceInfo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/6293fd3d-7bd5-3a94-a823-6abc6fdf2232&quot;/&gt;&lt;!--CompanyReorganization: status: announced; --&gt;&lt;c:detection&gt;[]The strongest rain ever recorded in India shut down the financial hub of Mumbai, snapped communication lines, closed airports and forced thousands of people to sleep in their offices or walk home during the night, officials said today.[]&lt;/c:detection&gt;&lt;c:prefix/&gt;&lt;c:exact&gt;The strongest rain ever recorded in India shut down the financial hub of Mumbai, snapped communication lines, closed airports and forced thousands of people to sleep in their offices or walk home during the night, officials said today.&lt;/c:exact&gt;&lt;c:suffix/&gt;&lt;c:offset&gt;0&lt;/c:offset&gt;&lt;c:length&gt;235&lt;/c:length&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/genericHasher-1/06a99ff2-3761-34b7-8f2a-0a76ccf6794d&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/em/e/City&quot;/&gt;&lt;c:name&gt;Mumbai&lt;/c:name&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/Instance/2&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/InstanceInfo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/06a99ff2-3761-34b7-8f2a-0a76ccf6794d&quot;/&gt;&lt;!--City: Mumbai; --&gt;&lt;c:detection&gt;[ recorded in India shut down the financial hub of ]Mumbai[, snapped communication lines, closed airports]&lt;/c:detection&gt;&lt;c:prefix&gt; recorded in India shut down the financial hub of &lt;/c:prefix&gt;&lt;c:exact&gt;Mumbai&lt;/c:exact&gt;&lt;c:suffix&gt;, snapped communication lines, closed airports&lt;/c:suffix&gt;&lt;c:offset&gt;73&lt;/c:offset&gt;&lt;c:length&gt;6&lt;/c:length&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/Relevance/1&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/RelevanceInfo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/06a99ff2-3761-34b7-8f2a-0a76ccf6794d&quot;/&gt;&lt;c:relevance&gt;0.571&lt;/c:relevance&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/er/geo/ralg-geo1/ac6f4ab8-e3fd-d98d-2e36-0fd7abfc4c53&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/er/Geo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;!--Mumbai--&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/06a99ff2-3761-34b7-8f2a-0a76ccf6794d&quot;/&gt;&lt;c:name&gt;Mumbai,Maharashtra,India&lt;/c:name&gt;&lt;c:latitude&gt;18.964722&lt;/c:latitude&gt;&lt;c:longitude&gt;72.825836&lt;/c:longitude&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/er/geo/ralg-geo1/11a98374-ebec-8e0c-7a54-751d2161804d&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/er/Geo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;!--India--&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/69b2e356-c1e7-3f3b-bab3-676f21d08e4d&quot;/&gt;&lt;c:name&gt;India&lt;/c:name&gt;&lt;c:latitude&gt;21.767889&lt;/c:latitude&gt;&lt;c:longitude&gt;78.87176&lt;/c:longitude&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/genericHasher-1/69b2e356-c1e7-3f3b-bab3-676f21d08e4d&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/em/e/Country&quot;/&gt;&lt;c:name&gt;India&lt;/c:name&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/Instance/3&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/InstanceInfo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/69b2e356-c1e7-3f3b-bab3-676f21d08e4d&quot;/&gt;&lt;!--Country: India; --&gt;&lt;c:detection&gt;[strongest rain ever recorded in ]India[ shut down the financial hub of Mumbai, snapped]&lt;/c:detection&gt;&lt;c:prefix&gt;strongest rain ever recorded in &lt;/c:prefix&gt;&lt;c:exact&gt;India&lt;/c:exact&gt;&lt;c:suffix&gt; shut down the financial hub of Mumbai, snapped&lt;/c:suffix&gt;&lt;c:offset&gt;36&lt;/c:offset&gt;&lt;c:length&gt;5&lt;/c:length&gt;&lt;/rdf:Description&gt;&lt;rdf:Description rdf:about=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b/Relevance/2&quot;&gt;&lt;rdf:type rdf:resource=&quot;http://s.opencalais.com/1/type/sys/RelevanceInfo&quot;/&gt;&lt;c:docId rdf:resource=&quot;http://d.opencalais.com/dochash-1/7779af58-8432-3f91-9747-fade44c5884b&quot;/&gt;&lt;c:subject rdf:resource=&quot;http://d.opencalais.com/genericHasher-1/69b2e356-c1e7-3f3b-bab3-676f21d08e4d&quot;/&gt;&lt;c:relevance&gt;0.571&lt;/c:relevance&gt;&lt;/rdf:Description&gt;&lt;/rdf:RDF&gt;".getBytes()));
        byte[] buf = new byte[20000];
        // One read call fills the buffer until the decoded input ends, so the whole sample fits as
        // long as it decodes to at most 20000 bytes.
        s.read(buf);
        // The buffer keeps zero bytes past the decoded data, and they are printed along with the
        // text.
        System.out.println(new String(buf));
    }

}
