/*
 * Inflates a whole zlib stream held in memory into a new array, giving all input at once and
 * draining output in 4096-byte chunks until the stream's end is reached.
 */
package vn.zalbetor.vitts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class CompressionUtils {
    public static byte[] decompress(byte[] data) throws IOException, DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // With all input already given, a zero-byte inflate that still wants input or a
                // dictionary means the data is truncated; without this throw the loop would never
                // finish.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Incomplete zlib data");
                }
                outputStream.write(buffer, 0, count);
            }
        } finally {
            inflater.end();
        }
        return outputStream.toByteArray();
    }
}
