/*
 * Part of the school-portal stand-in for local runs and tests (replaces the real portal's file
 * download): serves stored files - reply files uploaded with SignNotice and the data file's
 * "files" - at <base>/filedownload?itemid=<id>, resuming from a "Range: bytes=<n>-" header.
 */
package portalstub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** File download handler. */
final class FileHandlers {

    /** Path of a stored file's download URL, after the base URL. */
    static final String DOWNLOAD_PATH = "/filedownload";

    private FileHandlers() {
    }

    static void register(PortalStub stub) {
        stub.registerRaw(DOWNLOAD_PATH, FileHandlers::download);
    }

    static PortalStub.RawReply download(Call c) {
        PortalState.StoredFile file = c.state.file(c.fields.get("itemid"));
        if (file == null) {
            return new PortalStub.RawReply(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        }
        String range = c.exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.trim().startsWith("bytes=")) {
            String spec = range.trim().substring(6);
            int dash = spec.indexOf('-');
            try {
                int from = Integer.parseInt(spec.substring(0, dash < 0 ? spec.length() : dash).trim());
                if (from > 0 && from < file.bytes.length) {
                    PortalStub.RawReply reply = new PortalStub.RawReply(206, file.contentType,
                            Arrays.copyOfRange(file.bytes, from, file.bytes.length));
                    reply.headers.put("Content-Range", "bytes " + from + "-" + (file.bytes.length - 1) + "/" + file.bytes.length);
                    return reply;
                }
            } catch (NumberFormatException e) {
                // an unreadable range sends the whole file
            }
        }
        return new PortalStub.RawReply(200, file.contentType, file.bytes);
    }
}
