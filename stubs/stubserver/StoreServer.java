// Stand-in for the app's store server (BaseImageService: URL_GET_STORE_DATA, URL_GET_STORE_DETAIL_DATA,
// URL_GET_IDS, URL_CHECK_GIFT, the pack files the catalogue names, and the events EventHandler posts).
// Answers are built on each request from stubs/data/store: packs/<folder>/pack.json (one pack with its
// items, next to its files), offers.json and promocodes.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StoreServer extends StubServer {

    /** Keys whose values are file names in the pack's folder, sent as URLs of this server. */
    private static final List<String> FILE_KEYS = Arrays.asList("Icon", "Preview", "File");

    /** One event posted by EventHandler: its name, value (null when none was sent) and all form fields. */
    public static final class Event {
        public final String name;
        public final String value;
        public final Map<String, String> params;

        Event(Map<String, String> params) {
            this.name = params.get("event");
            this.value = params.get("value");
            this.params = Collections.unmodifiableMap(params);
        }

        @Override
        public String toString() {
            return name + "(" + value + ")";
        }
    }

    private final List<Event> events = new CopyOnWriteArrayList<>();

    public StoreServer(File dataDir) {
        super(dataDir);
    }

    /** The events received so far, oldest first. */
    public List<Event> events() {
        return events;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (path.equals("/api/v3/application/store")) {
            JsonObject store = new JsonObject();
            JsonArray packs = new JsonArray();
            for (JsonObject pack : packs()) {
                // The catalogue gives the item count, not the items.
                pack.add("Action", count(pack.getAsJsonObject("Action")));
                packs.add(pack);
            }
            JsonArray offers = new JsonArray();
            for (JsonElement offer : offers()) {
                JsonObject copy = offer.getAsJsonObject().deepCopy();
                copy.remove("Packs");
                offers.add(copy);
            }
            store.add("Packs", packs);
            store.add("Offers", offers);
            sendJson(exchange, 200, store);
        } else if (path.equals("/api/v3/application/pack")) {
            sendJson(exchange, 200, packsFor(query.get("productId")));
        } else if (path.equals("/api/pack/getproductidbypromocode")) {
            JsonArray ids = new JsonArray();
            String code = query.get("promoCode") == null ? "" : query.get("promoCode").trim();
            for (Map.Entry<String, JsonElement> e : readJson(new File(dataDir, "promocodes.json")).getAsJsonObject().entrySet()) {
                if (e.getKey().equalsIgnoreCase(code)) {
                    ids.add(e.getValue().getAsString());
                }
            }
            sendJson(exchange, 200, ids);
        } else if (path.equals("/api/v3/application/event") && "POST".equals(exchange.getRequestMethod())) {
            Event event = new Event(form(body(exchange)));
            if (event.name == null) {
                sendJson(exchange, 400, Collections.singletonMap("Error", "no event"));
                return;
            }
            events.add(event);
            sendJson(exchange, 200, Collections.singletonMap("Status", "OK"));
        } else if (path.equals("/events")) {
            sendJson(exchange, 200, events);
        } else if (path.startsWith("/files/")) {
            sendFile(exchange, new File(dataDir, "packs"), path.substring("/files/".length()));
        } else {
            notFound(exchange);
        }
    }

    /**
     * The packs a product id stands for: the pack with that ProductId, or the packs of the offer with
     * that ProductId; none for an unknown id.
     */
    private JsonArray packsFor(String productId) throws IOException {
        JsonArray result = new JsonArray();
        List<JsonObject> packs = packs();
        for (JsonObject pack : packs) {
            if (pack.get("ProductId").getAsString().equalsIgnoreCase(productId)) {
                result.add(pack);
            }
        }
        for (JsonElement offer : offers()) {
            if (offer.getAsJsonObject().get("ProductId").getAsString().equalsIgnoreCase(productId)) {
                for (JsonElement id : offer.getAsJsonObject().getAsJsonArray("Packs")) {
                    for (JsonObject pack : packs) {
                        if (pack.get("ProductId").getAsString().equalsIgnoreCase(id.getAsString())) {
                            result.add(pack);
                        }
                    }
                }
            }
        }
        for (JsonElement pack : result) {
            JsonObject action = pack.getAsJsonObject().getAsJsonObject("Action");
            action.add("Count", count(action).get("Count"));
        }
        return result;
    }

    private static JsonObject count(JsonObject action) {
        JsonObject count = new JsonObject();
        count.addProperty("Count", String.valueOf(action.getAsJsonArray("Items").size()));
        return count;
    }

    private JsonArray offers() throws IOException {
        return readJson(new File(dataDir, "offers.json")).getAsJsonArray();
    }

    /** Every packs/<folder>/pack.json, in folder name order, with its file names turned into URLs. */
    private List<JsonObject> packs() throws IOException {
        List<JsonObject> packs = new ArrayList<>();
        File[] folders = new File(dataDir, "packs").listFiles(File::isDirectory);
        if (folders == null) {
            return packs;
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            File file = new File(folder, "pack.json");
            if (file.isFile()) {
                JsonObject pack = readJson(file).getAsJsonObject();
                toUrls(pack, url() + "/files/" + folder.getName() + "/");
                packs.add(pack);
            }
        }
        return packs;
    }

    private static void toUrls(JsonElement element, String base) {
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) {
                toUrls(e, base);
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                if (FILE_KEYS.contains(e.getKey()) && e.getValue().isJsonPrimitive()
                        && !e.getValue().getAsString().contains("://")) {
                    e.setValue(new JsonPrimitive(base + e.getValue().getAsString()));
                } else {
                    toUrls(e.getValue(), base);
                }
            }
        }
    }
}
