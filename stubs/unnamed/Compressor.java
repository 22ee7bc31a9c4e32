package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

// Stand-in for a renamed Firebase measurement internal: gzips an upload (HttpTask type 6 sends it with
// Content-Encoding gzip).
public class Compressor {
    public byte[] compress(byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(content);
        gzip.close();
        return bytes.toByteArray();
    }
}
