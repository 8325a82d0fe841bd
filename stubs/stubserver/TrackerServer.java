// Stand-in for the tracker API that com.welrovik.appdk reports sessions to (AppdkApi, base URL .../v2/):
// POST /v2/session records the session and answers with the token kept for that application and device;
// GET /v2/sessions lists what was recorded.
package stubserver;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerServer extends StubServer {

    /** One session: its session_type and the whole body (JSON numbers come as Double). */
    public static final class Session {
        public final String type;
        public final Map<String, Object> params;

        Session(Map<String, Object> params) {
            this.type = String.valueOf(params.get("session_type"));
            this.params = Collections.unmodifiableMap(params);
        }

        @Override
        public String toString() {
            return type + params;
        }
    }

    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public TrackerServer() {
        super(null);
    }

    /** The sessions received so far, oldest first. */
    public List<Session> sessions() {
        return sessions;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/v2/session") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, Object> body = GSON.fromJson(body(exchange), new TypeToken<Map<String, Object>>() {
            }.getType());
            if (body == null || body.get("application_id") == null) {
                sendJson(exchange, 400, Collections.singletonMap("error", "no application_id"));
                return;
            }
            sessions.add(new Session(body));
            // One token per application and device, issued on its first session.
            String token = tokens.computeIfAbsent(body.get("application_id") + "/" + body.get("appdk_advertiser_id"),
                    key -> UUID.randomUUID().toString());
            sendJson(exchange, 200, Collections.singletonMap("token", token));
        } else if (path.equals("/v2/sessions")) {
            sendJson(exchange, 200, sessions);
        } else {
            notFound(exchange);
        }
    }
}
