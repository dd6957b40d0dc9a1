/*
 * Each part is the boundary line, its headers, a blank line and then its content; finish() appends
 * the closing boundary. The constructor already opens the output stream, so fields and chunks are
 * added after construction and before finish(), and one instance serves exactly one request. All
 * text is encoded in the charset passed in.
 */
package in.qualelix.assessmate.Utilities;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One multipart/form-data POST: form fields and file parts are written to the connection's
 * stream as they are added, and finish() sends the request and reads the answer.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    /**
     * The boundary is made unique per instance from the current time, and no part's content may
     * contain it.
     */
    private final String boundary = "----AssessMate" + System.currentTimeMillis();
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream outputStream;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream opens the connection, so the method and headers must all be
        // set before this line.
        outputStream = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED + LINE_FEED
                + (value == null ? "" : value) + LINE_FEED);
    }

    /**
     * The bytes go out raw, unencoded, between the part's header text and its closing line feed.
     */
    public void addChunksPart(String fieldName, String fileName, byte[] bytes) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED);
        outputStream.write(bytes);
        write(LINE_FEED);
    }

    /**
     * Returns the server's answer, or null when it does not answer HTTP OK.
     */
    public String finish() throws IOException {
        // The closing boundary ends with two dashes; without it the server cannot find the end of
        // the body.
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();
        try {
            // Any status other than 200, including other 2xx codes, yields null without reading
            // the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            Reader reader = new InputStreamReader(connection.getInputStream(), charset);
            StringBuilder response = new StringBuilder();
            char[] buffer = new char[1024];
            int read;
            // Reads in blocks of 1024 chars until the end of the stream.
            while ((read = reader.read(buffer)) != -1)
                response.append(buffer, 0, read);
            reader.close();
            return response.toString();
        } finally {
            // Runs on success, on the null return and on an exception, so the connection is
            // released in every case.
            connection.disconnect();
        }
    }

    private void write(String text) throws IOException {
        outputStream.write(text.getBytes(charset));
    }
}
