// Stand-in for the Twitter API v2 media upload (initialize, append, finalize, status) and post endpoints that
// com/twitter/sdk/android/core/services/MediaServiceV2 calls. Each upload is kept by id; finalize checks that the
// appended chunks make up the bytes announced at initialize.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps each upload by an id counted up from 1001, a counter that tweet ids share. Appends must
 * arrive with segment_index 0, 1, 2 and so on, in order, and finalize succeeds only when the
 * received byte count equals the total_bytes given at initialize. STATUS reports pending until
 * finalize and succeeded after it.
 */
final class TwitterEndpoints {
    private static final class Upload {
        long total, received;
        int segments;
        boolean finalized;
    }

    private static final Map<String, Upload> uploads = new HashMap<>();
    private static final AtomicLong ids = new AtomicLong(1000);

    static void install(StandInServer s) {
        s.register("/2/media/upload/initialize", r -> {
            JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
            Upload upload = new Upload();
            upload.total = body.get("total_bytes").getAsLong();
            String id = String.valueOf(ids.incrementAndGet());
            synchronized (uploads) {
                uploads.put(id, upload);
            }
            return StandInServer.Reply.json("{\"data\":{\"id\":\"" + id + "\",\"size\":0}}");
        });
        s.register("/2/media/upload/*", r -> {
            String[] path = r.path.split("/"); // "", "2", "media", "upload", id, command
            Upload upload;
            synchronized (uploads) {
                upload = uploads.get(path[4]);
            }
            if (upload == null || path.length != 6) return error(404, "no such media");
            if (path[5].equals("append")) {
                Map<String, String> parts = parts(r);
                if (!parts.containsKey("media") || !String.valueOf(upload.segments).equals(parts.get("segment_index"))) {
                    return error(400, "segment out of order");
                }
                upload.received += parts.get("media").length();
                upload.segments++;
                return new StandInServer.Reply(200, "text/plain", "");
            }
            if (!path[5].equals("finalize")) return error(404, "no such command");
            if (upload.received != upload.total) return error(400, "got " + upload.received + " of " + upload.total + " bytes");
            upload.finalized = true;
            return StandInServer.Reply.json(info(path[4], upload));
        });
        s.register("/2/media/upload", r -> {
            Upload upload;
            synchronized (uploads) {
                upload = uploads.get(r.query.get("media_id"));
            }
            if (!"STATUS".equals(r.query.get("command")) || upload == null) return error(404, "no such media");
            return StandInServer.Reply.json(info(r.query.get("media_id"), upload));
        });
        // No request is checked for authorization here, unlike the Twitter API, which answers an
        // unauthenticated post with an error.
        s.register("/2/tweets", r -> {
            JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
            JsonObject data = new JsonObject();
            data.addProperty("id", String.valueOf(ids.incrementAndGet()));
            data.add("text", body.get("text"));
            JsonObject reply = new JsonObject();
            reply.add("data", data);
            return StandInServer.Reply.json(reply.toString());
        });
    }

    private static String info(String id, Upload upload) {
        return "{\"data\":{\"id\":\"" + id + "\",\"size\":" + upload.received + ",\"processing_info\":{\"state\":\""
                + (upload.finalized ? "succeeded" : "pending") + "\"}}}";
    }

    private static StandInServer.Reply error(int status, String detail) {
        JsonObject body = new JsonObject();
        body.addProperty("title", "Invalid Request");
        body.addProperty("detail", detail);
        return new StandInServer.Reply(status, "application/json", body.toString());
    }

    /** The named parts of a multipart body, each byte as one character (ISO-8859-1), so a part's length is its size. */
    private static Map<String, String> parts(StandInServer.Request r) {
        Map<String, String> parts = new HashMap<>();
        String type = r.headers.getOrDefault("content-type", "");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : new String(r.bytes, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
            if (head < 0 || name < 0) continue;
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(head + 4, part.length() - 2));
        }
        return parts;
    }
}
