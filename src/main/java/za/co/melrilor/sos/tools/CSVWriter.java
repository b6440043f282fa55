package za.co.melrilor.sos.tools;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes rows of comma-separated values. Every field is put in double quotes, with any quote
 * inside it doubled, so commas and line breaks in a field stay part of that field.
 */
public class CSVWriter {

    private Writer writer;

    public CSVWriter(Writer writer) {
        this.writer = writer;
    }

    /**
     * A null field is written as an empty one.
     */
    public void writeNext(String[] row) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            if (i > 0) {
                line.append(',');
            }
            // A null field leaves nothing between the commas: {"a", null, "b"} gives "a",,"b".
            if (row[i] != null) {
                // For example, a"b is written as "a""b".
                line.append('"').append(row[i].replace("\"", "\"\"")).append('"');
            }
        }
        // Each row ends with a bare \n, not \r\n.
        writer.write(line.append('\n').toString());
    }

    public void close() throws IOException {
        writer.close();
    }
}
