/*
 * Part of the school-portal stand-in for local runs and tests (replaces the real portal): reads a
 * request's fields from the query string, a url-encoded form or a multipart/form-data body (with
 * file parts), and the call's JSON from the form field "data" or from PHP-style data[x] fields.
 */
package portalstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The fields and file parts of one request. */
public class RequestBody {

    /** A file part of a multipart body. */
    public static class FilePart {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        FilePart(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** Text fields: query parameters first, then form or multipart text parts. */
    public final Map<String, String> fields = new LinkedHashMap<>();
    /** File parts by field name. */
    public final Map<String, FilePart> files = new LinkedHashMap<>();

    static RequestBody parse(String contentType, byte[] body, String rawQuery) {
        RequestBody request = new RequestBody();
        if (rawQuery != null) {
            request.parseUrlEncoded(rawQuery);
        }
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            String boundary = parameter(contentType, "boundary");
            if (boundary != null) {
                request.parseMultipart(body, boundary);
            }
        } else if (body.length > 0) {
            request.parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
        return request;
    }

    /**
     * The call's JSON: the field "data" parsed, else the PHP-style fields data[a] or data[a][b]
     * gathered into an object, else {}.
     */
    JSONObject jsonData() throws PortalError {
        String text = fields.get("data");
        if (text != null) {
            if (text.trim().isEmpty()) {
                return new JSONObject();
            }
            try {
                JSONObject data = JSON.parseObject(text);
                return data == null ? new JSONObject() : data;
            } catch (JSONException | ClassCastException e) {
                throw new PortalError(22, "Invalid argument: data is not a JSON object");
            }
        }
        JSONObject data = new JSONObject();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String name = field.getKey();
            if (!name.startsWith("data[")) {
                continue;
            }
            JSONObject target = data;
            String rest = name.substring(4);
            while (rest.startsWith("[")) {
                int close = rest.indexOf(']');
                if (close < 0) {
                    break;
                }
                String key = rest.substring(1, close);
                rest = rest.substring(close + 1);
                if (rest.startsWith("[")) {
                    JSONObject inner = target.getJSONObject(key);
                    if (inner == null) {
                        inner = new JSONObject();
                        target.put(key, inner);
                    }
                    target = inner;
                } else {
                    target.put(key, field.getValue());
                }
            }
        }
        return data;
    }

    private void parseUrlEncoded(String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(decode(name), decode(value));
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int partStart = pos + delimiter.length;
            // "--" after the delimiter closes the body
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart = skipLineEnd(body, partStart);
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            // The part's content ends before the line break that precedes the next delimiter
            int partEnd = next;
            if (partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') {
                partEnd -= 2;
            } else if (partEnd >= 1 && body[partEnd - 1] == '\n') {
                partEnd -= 1;
            }
            readPart(body, partStart, partEnd);
            pos = next;
        }
    }

    private void readPart(byte[] body, int start, int end) {
        String name = null;
        String filename = null;
        String partType = null;
        int pos = start;
        while (pos < end) {
            int lineEnd = pos;
            while (lineEnd < end && body[lineEnd] != '\n') {
                lineEnd++;
            }
            String line = new String(body, pos, lineEnd - pos, StandardCharsets.UTF_8);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            pos = Math.min(lineEnd + 1, end);
            if (line.isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String header = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            if (header.equals("content-disposition")) {
                name = parameter(value, "name");
                filename = parameter(value, "filename");
            } else if (header.equals("content-type")) {
                partType = value;
            }
        }
        if (name == null) {
            return;
        }
        byte[] content = new byte[Math.max(0, end - pos)];
        System.arraycopy(body, pos, content, 0, content.length);
        if (filename != null) {
            files.put(name, new FilePart(name, filename, partType == null ? "application/octet-stream" : partType, content));
        } else {
            fields.put(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    /** The value of a ";"-separated header parameter such as boundary=..., without quotes. */
    private static String parameter(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String value = p.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] body, int pos) {
        if (pos < body.length && body[pos] == '\r') {
            pos++;
        }
        if (pos < body.length && body[pos] == '\n') {
            pos++;
        }
        return pos;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
