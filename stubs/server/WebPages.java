// Stand-in for the web pages the in-game web view opens (served on 127.0.0.1):
// the root page and /webview/page show the query's "message" (default "hello"), logs it to the console and posts it to the game through
// the page's JavaScript interface, named by "bridge" (the plugin's default "Unity");
// /webview/status/CODE answers with that HTTP status.
package server;

import java.util.Map;

final class WebPages {
    static void install(StandInServer s) {
        StandInServer.Endpoint pages = request -> {
            String[] parts = request.path.split("/");
            if (parts.length == 4 && parts[2].equals("status")) {
                return new StandInServer.Reply(Integer.parseInt(parts[3]), "text/html; charset=utf-8",
                        "<html><body>status " + parts[3] + "</body></html>");
            }
            Map<String, String> query = request.params();
            String message = query.getOrDefault("message", "hello");
            String bridge = query.getOrDefault("bridge", "Unity").replaceAll("\\W", "");
            String quoted = "\"" + message.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c") + "\"";
            return StandInServer.Reply.html("<html><head><title>" + request.path + "</title></head><body><script>"
                    + "var message = " + quoted + ";\n"
                    + "console.log('page " + request.path + ": ' + message);\n"
                    + "window." + bridge + ".postMessage(message);\n"
                    + "</script></body></html>");
        };
        s.register("/", pages);
        s.register("/webview/*", pages);
    }
}
