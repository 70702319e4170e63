/*
 * Stand-in for the outside services the program calls, for machines that cannot reach them:
 * OpenAI (api.openai.com), Anthropic (api.anthropic.com), Gemini (generativelanguage.googleapis.com),
 * Unsplash (api.unsplash.com, images.unsplash.com), Google sign-in (accounts.google.com,
 * oauth2.googleapis.com, www.googleapis.com's userinfo), the Blogger API v3
 * (blogger.googleapis.com), Telegram's Bot API (api.telegram.org), Facebook's Graph API
 * (graph.facebook.com) and GitHub's release feed (api.github.com, github.com).
 *
 * One HTTPS server on 127.0.0.1:443 answers by the request's Host header. State is kept in memory;
 * every answer is computed from the request. Keys and tokens are accepted only when stubs/keys.txt
 * lists them. Blogger starts from stubs/blogger-seed.json, the release feed serves stubs/release/.
 * The AI endpoints write their replies from the prompt: an HTML article for an article prompt, a
 * JSON object for the SEO prompt, a JSON array for the title-ideas prompt, an English title for a
 * translation prompt.
 *
 * Run: java -cp target/publisher-1.0.0.jar stubs/StandInServer.java <stubs folder> <keystore.p12> <password>
 * (stubs/start.sh does this; any jar holding Gson will do for the class path.)
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * Every request is read once into a Req, passed by handle to the handler for its Host, and the Res
 * that comes back is written out; a runtime or I/O failure inside a handler is sent as a JSON 500
 * instead. Google sign-in needs its calls in order: the authorize endpoint stores a one-time code,
 * the token endpoint swaps that code for an access token and a refresh token, and userinfo and
 * Blogger accept only an unexpired access token from that map. Facebook page tokens likewise exist
 * only after a page GET made with a listed user key. Codes, tokens, message counters and new posts
 * live only in memory and are lost on restart.
 */
public class StandInServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();
    static final AtomicLong COUNTER = new AtomicLong(1000);

    /** An incoming request, read once. */
    record Req(HttpExchange ex, String method, String host, String path, Map<String, String> query,
               String body) {
        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String bearer() {
            String auth = header("Authorization");
            return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        }

        /** Query and url-encoded form fields together. */
        Map<String, String> form() {
            Map<String, String> all = new LinkedHashMap<>(query);
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) all.putAll(parseQuery(body));
            return all;
        }

        JsonObject json() {
            try {
                JsonElement parsed = JsonParser.parseString(body);
                return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }
    }

    /** An answer. */
    record Res(int status, String type, byte[] body, Map<String, String> headers) {
        static Res json(int status, Object body) {
            return new Res(status, "application/json; charset=utf-8",
                    (body instanceof String s ? s : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8), Map.of());
        }

        static Res text(int status, String type, String body) {
            return new Res(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), Map.of());
        }

        static Res redirect(String location) {
            return new Res(302, "text/plain", new byte[0], Map.of("Location", location));
        }
    }

    final Path dir;
    /** service → accepted values (each line of keys.txt after its first word). */
    final Map<String, List<String>> keys = new HashMap<>();

    StandInServer(Path dir) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(dir.resolve("keys.txt"))) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length == 2 && !parts[0].startsWith("#")) {
                keys.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(parts[1].trim());
            }
        }
        loadBlogs();
    }

    boolean listed(String service, String value) {
        return value != null && keys.getOrDefault(service, List.of()).contains(value.trim());
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs");
        String storePath = args.length > 1 ? args[1] : "target/stubs/standins.p12";
        char[] password = (args.length > 2 ? args[2] : "standins").toCharArray();

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storePath)) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        StandInServer app = new StandInServer(dir);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", app::handle);
        server.start();
        System.out.println("Stand-ins listening on https://127.0.0.1:443 (keys: " + app.keys.keySet() + ")");
    }

    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            InputStream in = ex.getRequestBody();
            // Google's client libraries send their request bodies gzipped.
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) method = override.toUpperCase(Locale.ROOT);
            Req r = new Req(ex, method, host, uri.getRawPath(), parseQuery(uri.getRawQuery()), body);
            Res res;
            try {
                res = switch (host) {
                    case "api.openai.com" -> openAi(r);
                    case "api.anthropic.com" -> anthropic(r);
                    case "generativelanguage.googleapis.com" -> gemini(r);
                    case "api.unsplash.com" -> unsplash(r);
                    case "images.unsplash.com" -> unsplashImage(r);
                    case "accounts.google.com" -> googleAuthorize(r);
                    case "oauth2.googleapis.com" -> googleToken(r);
                    case "www.googleapis.com" -> googleUserInfo(r);
                    case "blogger.googleapis.com" -> blogger(r);
                    case "api.telegram.org" -> telegram(r);
                    case "graph.facebook.com" -> facebook(r);
                    case "api.github.com", "github.com" -> github(r);
                    default -> Res.text(404, "text/plain", "No stand-in serves host " + host + "\n");
                };
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                res = Res.json(500, Map.of("error", Map.of("message", "stand-in failure: " + e)));
            }
            res.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.getResponseHeaders().set("Content-Type", res.type());
            boolean head = "HEAD".equals(method);
            ex.sendResponseHeaders(res.status(), head || res.body().length == 0 ? -1 : res.body().length);
            if (!head) ex.getResponseBody().write(res.body());
            System.out.printf("%s %s %s %s -> %d%n", LocalTime.now().withNano(0), host, method,
                    r.path().replaceAll("/bot[^/]+", "/bot<token>"), res.status());
        }
    }

    // ---------------------------------------------------------------- OpenAI

    static final List<String> OPENAI_CHAT = List.of("gpt-4.1", "gpt-4.1-mini", "gpt-4.1-nano", "gpt-4o", "gpt-4o-mini", "gpt-5", "gpt-5-mini");
    static final List<String> OPENAI_IMAGE = List.of("gpt-image-1", "gpt-image-1-mini", "dall-e-3", "dall-e-2");

    Res openAi(Req r) {
        String key = r.bearer();
        if (!listed("openai", key)) {
            return openAiError(401, "Incorrect API key provided: " + mask(key) + ". You can find your API key at https://platform.openai.com/account/api-keys.", "invalid_api_key");
        }
        if (r.method().equals("GET") && r.path().equals("/v1/models")) {
            JsonArray data = new JsonArray();
            Stream.concat(OPENAI_CHAT.stream(), OPENAI_IMAGE.stream()).forEach(id ->
                    data.add(obj("id", id, "object", "model", "created", 1_700_000_000L, "owned_by", "openai")));
            return Res.json(200, obj("object", "list", "data", data));
        }
        JsonObject in = r.json();
        String model = str(in, "model");
        if (r.method().equals("POST") && r.path().equals("/v1/chat/completions")) {
            if (!OPENAI_CHAT.contains(model)) return openAiError(404, "The model `" + model + "` does not exist or you do not have access to it.", "model_not_found");
            if (!in.has("messages") || !in.get("messages").isJsonArray()) return openAiError(400, "Missing required parameter: 'messages'.", "missing_required_parameter");
            StringBuilder prompt = new StringBuilder();
            for (JsonElement m : in.getAsJsonArray("messages")) prompt.append(contentText(m.getAsJsonObject().get("content"))).append("\n\n");
            int limit = in.has("max_completion_tokens") ? in.get("max_completion_tokens").getAsInt()
                    : in.has("max_tokens") ? in.get("max_tokens").getAsInt() : Integer.MAX_VALUE;
            // The answer depends only on the joined message texts, because model, temperature and
            // every other request field are ignored, so one prompt always gets the same reply,
            // unlike OpenAI.
            String text = reply(prompt.toString());
            boolean cut = tokens(text) > limit;
            // The cut counts characters, not tokens: max_tokens 10 keeps the first 40 characters,
            // where OpenAI stops after its tenth real token.
            if (cut) text = text.substring(0, limit * 4);
            JsonObject message = obj("role", "assistant", "content", text);
            JsonObject choice = obj("index", 0, "message", message, "finish_reason", cut ? "length" : "stop");
            return Res.json(200, obj("id", "chatcmpl-" + COUNTER.incrementAndGet(), "object", "chat.completion",
                    "created", Instant.now().getEpochSecond(), "model", model, "choices", arr(choice),
                    "usage", obj("prompt_tokens", tokens(prompt.toString()), "completion_tokens", tokens(text),
                            "total_tokens", tokens(prompt.toString()) + tokens(text))));
        }
        if (r.method().equals("POST") && r.path().equals("/v1/images/generations")) {
            if (!OPENAI_IMAGE.contains(model)) return openAiError(400, "Invalid value: '" + model + "'. Supported values are: " + OPENAI_IMAGE, "invalid_value");
            String prompt = str(in, "prompt");
            if (prompt == null || prompt.isBlank()) return openAiError(400, "Missing required parameter: 'prompt'.", "missing_required_parameter");
            String size = in.has("size") ? str(in, "size") : "1024x1024";
            Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(size);
            int w = m.matches() ? Integer.parseInt(m.group(1)) : 1024, h = m.matches() ? Integer.parseInt(m.group(2)) : 1024;
            // A quarter of the asked size keeps the answer small; the picture follows the prompt.
            String b64 = Base64.getEncoder().encodeToString(png(prompt, Math.max(64, w / 4), Math.max(64, h / 4)));
            // A url answer points at Unsplash's image host, which this server also answers with a
            // PNG drawn from that path, whereas OpenAI links to files in its own storage.
            JsonObject image = "url".equals(str(in, "response_format"))
                    ? obj("url", "https://images.unsplash.com/photo-" + Math.abs((long) prompt.hashCode()) + "-generated?w=" + w)
                    : obj("b64_json", b64);
            image.addProperty("revised_prompt", prompt);
            return Res.json(200, obj("created", Instant.now().getEpochSecond(), "data", arr(image),
                    "size", w + "x" + h, "quality", in.has("quality") ? str(in, "quality") : "auto", "output_format", "png"));
        }
        return openAiError(404, "Invalid URL (" + r.method() + " " + r.path() + ")", "unknown_url");
    }

    static Res openAiError(int status, String message, String code) {
        return Res.json(status, obj("error", obj("message", message, "type", "invalid_request_error", "param", null, "code", code)));
    }

    // ---------------------------------------------------------------- Anthropic

    static final List<String> CLAUDE = List.of("claude-sonnet-5-5", "claude-opus-4-1", "claude-sonnet-4-5", "claude-haiku-4-5", "claude-3-5-haiku-latest");

    Res anthropic(Req r) {
        if (!listed("anthropic", r.header("x-api-key"))) return anthropicError(401, "authentication_error", "invalid x-api-key");
        if (r.header("anthropic-version") == null) return anthropicError(400, "invalid_request_error", "anthropic-version: header is required");
        if (r.method().equals("GET") && r.path().equals("/v1/models")) {
            JsonArray data = new JsonArray();
            CLAUDE.forEach(id -> data.add(obj("type", "model", "id", id, "display_name", id.replace('-', ' '), "created_at", "2025-01-01T00:00:00Z")));
            return Res.json(200, obj("data", data, "has_more", false, "first_id", CLAUDE.getFirst(), "last_id", CLAUDE.getLast()));
        }
        if (r.method().equals("POST") && r.path().equals("/v1/messages")) {
            JsonObject in = r.json();
            String model = str(in, "model");
            if (!in.has("max_tokens")) return anthropicError(400, "invalid_request_error", "max_tokens: Field required");
            if (!CLAUDE.contains(model)) return anthropicError(404, "not_found_error", "model: " + model);
            StringBuilder prompt = new StringBuilder();
            if (in.has("system")) prompt.append(contentText(in.get("system"))).append("\n\n");
            for (JsonElement m : in.getAsJsonArray("messages")) prompt.append(contentText(m.getAsJsonObject().get("content"))).append("\n\n");
            int limit = in.get("max_tokens").getAsInt();
            String text = reply(prompt.toString());
            boolean cut = tokens(text) > limit;
            // Anthropic's max_tokens cut works the same way, so stop_reason max_tokens comes at
            // four characters per allowed token rather than at a real token count.
            if (cut) text = text.substring(0, limit * 4);
            return Res.json(200, obj("id", "msg_" + COUNTER.incrementAndGet(), "type", "message", "role", "assistant",
                    "model", model, "content", arr(obj("type", "text", "text", text)),
                    "stop_reason", cut ? "max_tokens" : "end_turn", "stop_sequence", null,
                    "usage", obj("input_tokens", tokens(prompt.toString()), "output_tokens", tokens(text))));
        }
        return anthropicError(404, "not_found_error", "Not found: " + r.path());
    }

    static Res anthropicError(int status, String type, String message) {
        return Res.json(status, obj("type", "error", "error", obj("type", type, "message", message)));
    }

    // ---------------------------------------------------------------- Gemini

    /** name → methods; v1 serves the stable text models only. */
    static final Map<String, List<String>> GEMINI = new LinkedHashMap<>();
    static {
        GEMINI.put("gemini-2.5-flash", List.of("generateContent", "countTokens"));
        GEMINI.put("gemini-2.5-pro", List.of("generateContent", "countTokens"));
        GEMINI.put("gemini-2.0-flash", List.of("generateContent", "countTokens"));
        GEMINI.put("gemini-2.5-flash-preview-tts", List.of("generateContent"));
        GEMINI.put("gemini-embedding-001", List.of("embedContent"));
        GEMINI.put("imagen-4.0-generate-001", List.of("predict"));
    }

    Res gemini(Req r) {
        String key = r.query().getOrDefault("key", r.header("x-goog-api-key"));
        if (key == null) return googleError(403, "PERMISSION_DENIED", "Method doesn't allow unregistered callers (callers without established identity). Please use API Key or other form of API consumer identity to call this API.");
        if (!listed("gemini", key)) return googleError(400, "INVALID_ARGUMENT", "API key not valid. Please pass a valid API key.");
        Matcher m = Pattern.compile("/(v1beta|v1)/models(?:/([^/:]+)(?::(\\w+))?)?").matcher(r.path());
        if (!m.matches()) return googleError(404, "NOT_FOUND", "The requested URL " + r.path() + " was not found on this server.");
        String version = m.group(1), model = m.group(2), action = m.group(3);
        List<String> names = GEMINI.keySet().stream()
                .filter(n -> version.equals("v1beta") || n.startsWith("gemini-2") && !n.contains("preview")).toList();
        if (model == null && r.method().equals("GET")) {
            int size = Integer.parseInt(r.query().getOrDefault("pageSize", "50"));
            // The page token is the plain offset written in decimal, where Gemini hands out opaque
            // tokens; a token that is not all digits throws here and is answered with a 500.
            int from = Integer.parseInt(r.query().getOrDefault("pageToken", "0"));
            JsonArray list = new JsonArray();
            names.stream().skip(from).limit(size).forEach(n -> list.add(geminiModel(n)));
            JsonObject out = obj("models", list);
            if (from + size < names.size()) out.addProperty("nextPageToken", String.valueOf(from + size));
            return Res.json(200, out);
        }
        if (model == null || !names.contains(model)) return googleError(404, "NOT_FOUND", "models/" + model + " is not found for API version " + version + ", or is not supported for generateContent. Call ListModels to see the list of available models and their supported methods.");
        if (action == null) return Res.json(200, geminiModel(model));
        // Only generateContent is answered. countTokens, embedContent and predict appear in the
        // model list but get 404 here, while Gemini serves them.
        if (!"generateContent".equals(action) || !GEMINI.get(model).contains(action) || !r.method().equals("POST")) {
            return googleError(404, "NOT_FOUND", "models/" + model + " is not found for API version " + version + ", or is not supported for " + action + ".");
        }
        JsonObject in = r.json();
        if (!in.has("contents")) return googleError(400, "INVALID_ARGUMENT", "* GenerateContentRequest.contents: contents is not specified");
        StringBuilder prompt = new StringBuilder();
        for (JsonElement c : in.getAsJsonArray("contents")) {
            for (JsonElement p : c.getAsJsonObject().getAsJsonArray("parts")) prompt.append(str(p.getAsJsonObject(), "text")).append("\n\n");
        }
        JsonObject config = in.has("generationConfig") ? in.getAsJsonObject("generationConfig") : new JsonObject();
        int limit = config.has("maxOutputTokens") && config.get("maxOutputTokens").getAsInt() > 0 ? config.get("maxOutputTokens").getAsInt() : 65_536;
        String text = reply(prompt.toString());
        boolean cut = tokens(text) > limit;
        if (cut) text = text.substring(0, limit * 4);
        JsonObject candidate = obj("content", obj("parts", arr(obj("text", text)), "role", "model"),
                "finishReason", cut ? "MAX_TOKENS" : "STOP", "index", 0);
        return Res.json(200, obj("candidates", arr(candidate), "usageMetadata", obj("promptTokenCount", tokens(prompt.toString()),
                "candidatesTokenCount", tokens(text), "totalTokenCount", tokens(prompt.toString()) + tokens(text)), "modelVersion", model));
    }

    static JsonObject geminiModel(String name) {
        JsonArray methods = new JsonArray();
        GEMINI.get(name).forEach(methods::add);
        return obj("name", "models/" + name, "version", "001", "displayName", name.replace('-', ' '),
                "description", "Stand-in model " + name, "inputTokenLimit", 1_048_576, "outputTokenLimit", 65_536,
                "supportedGenerationMethods", methods);
    }

    static Res googleError(int status, String code, String message) {
        return Res.json(status, obj("error", obj("code", status, "message", message, "status", code,
                "errors", arr(obj("message", message, "domain", "global", "reason", code.toLowerCase(Locale.ROOT))))));
    }

    // ---------------------------------------------------------------- Unsplash

    Res unsplash(Req r) {
        String auth = r.header("Authorization");
        String key = auth != null && auth.startsWith("Client-ID ") ? auth.substring(10) : r.query().get("client_id");
        if (!listed("unsplash", key)) return Res.json(401, obj("errors", arr("OAuth error: The access token is invalid")));
        int perPage = Math.clamp(Integer.parseInt(r.query().getOrDefault("per_page", "10")), 1, 30);
        int page = Math.max(1, Integer.parseInt(r.query().getOrDefault("page", "1")));
        String query = r.query().getOrDefault("query", "");
        switch (r.path()) {
            case "/search/photos" -> {
                if (query.isBlank()) return Res.json(400, obj("errors", arr("query is missing")));
                // Each query has its own number of matches, 40 to 99.
                int total = 40 + Math.floorMod(query.toLowerCase(Locale.ROOT).hashCode(), 60);
                JsonArray results = new JsonArray();
                for (int i = (page - 1) * perPage; i < Math.min(total, page * perPage); i++) results.add(photo(query, i));
                return Res.json(200, obj("total", total, "total_pages", (total + perPage - 1) / perPage, "results", results));
            }
            case "/photos" -> {
                JsonArray list = new JsonArray();
                for (int i = (page - 1) * perPage; i < page * perPage; i++) list.add(photo("editorial", i));
                return Res.json(200, list);
            }
            case "/photos/random" -> {
                int count = Integer.parseInt(r.query().getOrDefault("count", "0"));
                String seed = query.isBlank() ? "random" : query;
                if (count == 0) return Res.json(200, photo(seed, RANDOM.nextInt(1000)));
                JsonArray list = new JsonArray();
                for (int i = 0; i < Math.min(count, 30); i++) list.add(photo(seed, RANDOM.nextInt(1000)));
                return Res.json(200, list);
            }
            default -> {
                return Res.json(404, obj("errors", arr("Couldn't find " + r.path())));
            }
        }
    }

    /** The {@code index}-th photo for a query: its id, urls and description follow from both. */
    static JsonObject photo(String query, int index) {
        long h = hash(query.toLowerCase(Locale.ROOT) + "#" + index);
        String id = Long.toString(Math.abs(h), 36);
        String path = "photo-" + (1_400_000_000_000L + Math.floorMod(h, 300_000_000_000L)) + "-" + HexFormat.of().toHexDigits(h).substring(0, 12);
        String base = "https://images.unsplash.com/" + path + "?ixid=" + id + "&ixlib=rb-4.1.0";
        return obj("id", id, "slug", slug(query) + "-" + id, "width", 6000, "height", 4000,
                "color", color(path), "description", query + " (" + (index + 1) + ")",
                "alt_description", "a photo about " + query,
                "urls", obj("raw", base, "full", base + "&q=85", "regular", base + "&q=80&w=1080",
                        "small", base + "&q=80&w=400", "thumb", base + "&q=80&w=200"),
                "links", obj("html", "https://unsplash.com/photos/" + id, "download", "https://unsplash.com/photos/" + id + "/download"),
                "user", obj("id", "u" + id, "username", "photographer" + Math.floorMod(h, 97), "name", "Photographer " + Math.floorMod(h, 97),
                        "links", obj("html", "https://unsplash.com/@photographer" + Math.floorMod(h, 97))));
    }

    Res unsplashImage(Req r) {
        if (!r.path().startsWith("/photo-")) return Res.text(404, "text/plain", "Not found");
        // Every image is a PNG gradient shaped 3:2 at the asked width, kept between 16 and 2400
        // (w=abc becomes 000 and then 16). The h, fit and format parameters are ignored, whereas
        // Unsplash's image host returns the photo itself and applies them.
        int w = Math.clamp(Integer.parseInt(r.query().getOrDefault("w", "1080").replaceAll("\\D", "0")), 16, 2400);
        return new Res(200, "image/png", png(r.path().substring(1), w, w * 2 / 3), Map.of("Cache-Control", "max-age=86400"));
    }

    // ---------------------------------------------------------------- Google sign-in and userinfo

    /** What a code, refresh token or access token stands for. */
    record Grant(String email, String scope, String clientId, String redirectUri, long expires) {}

    final Map<String, Grant> codes = new ConcurrentHashMap<>();
    final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();

    /** The listed client id → its secret ({@code google-client <id> <secret>} in keys.txt). */
    String clientSecret(String clientId) {
        for (String entry : keys.getOrDefault("google-client", List.of())) {
            String[] parts = entry.split("\\s+");
            if (parts.length == 2 && parts[0].equals(clientId)) return parts[1];
        }
        return null;
    }

    Res googleAuthorize(Req r) {
        if (!r.path().matches("/o/oauth2(/v2)?/auth")) return Res.text(404, "text/html", "<h1>404. That's an error.</h1>");
        Map<String, String> q = r.query();
        String redirect = q.get("redirect_uri");
        if (clientSecret(q.get("client_id")) == null) return Res.text(401, "text/html", "<h1>Error 401: invalid_client</h1><p>The OAuth client was not found.</p>");
        if (redirect == null || !redirect.matches("http://(localhost|127\\.0\\.0\\.1|\\[::1\\])(:\\d+)?(/.*)?")) {
            return Res.text(400, "text/html", "<h1>Error 400: redirect_uri_mismatch</h1><p>A desktop client may only redirect to a loopback address.</p>");
        }
        if (!"code".equals(q.get("response_type")) || q.get("scope") == null) {
            return Res.text(400, "text/html", "<h1>Error 400: invalid_request</h1><p>response_type=code and a scope are required.</p>");
        }
        // The account that "signs in": the login hint when it is a listed account, else the first one.
        List<String> accounts = keys.getOrDefault("google-account", List.of("writer@example.com"));
        String email = accounts.contains(q.get("login_hint")) ? q.get("login_hint") : accounts.getFirst();
        String code = "4/0" + token(24);
        // Codes carry no expiry, because the 0 is never checked, and they stay in the map until
        // they are exchanged, whereas Google's authorization codes are short-lived.
        codes.put(code, new Grant(email, q.get("scope"), q.get("client_id"), redirect, 0));
        StringBuilder location = new StringBuilder(redirect).append(redirect.contains("?") ? '&' : '?');
        if (q.get("state") != null) location.append("state=").append(enc(q.get("state"))).append('&');
        location.append("code=").append(enc(code)).append("&scope=").append(enc(q.get("scope")));
        // The redirect is sent at once, with no sign-in or consent page before it, whereas Google
        // shows those pages to the user before redirecting.
        return Res.redirect(location.toString());
    }

    Res googleToken(Req r) {
        if (!r.path().equals("/token") || !r.method().equals("POST")) return Res.json(404, obj("error", "not_found"));
        Map<String, String> f = r.form();
        String clientId = f.get("client_id"), secret = f.get("client_secret");
        String basic = r.header("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            clientId = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
            secret = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : null;
        }
        String expected = clientSecret(clientId);
        if (expected == null || !expected.equals(secret)) return Res.json(401, obj("error", "invalid_client", "error_description", "Unauthorized"));
        Grant grant;
        switch (String.valueOf(f.get("grant_type"))) {
            case "authorization_code" -> {
                grant = codes.remove(String.valueOf(f.get("code")));
                if (grant == null || !grant.clientId().equals(clientId) || !grant.redirectUri().equals(f.get("redirect_uri"))) {
                    return Res.json(400, obj("error", "invalid_grant", "error_description", "Malformed auth code."));
                }
            }
            case "refresh_token" -> {
                grant = refreshTokens.get(String.valueOf(f.get("refresh_token")));
                if (grant == null || !grant.clientId().equals(clientId)) return Res.json(400, obj("error", "invalid_grant", "error_description", "Token has been expired or revoked."));
            }
            default -> {
                return Res.json(400, obj("error", "unsupported_grant_type", "error_description", "Invalid grant_type: " + f.get("grant_type")));
            }
        }
        String access = "ya29.a0" + token(32);
        accessTokens.put(access, new Grant(grant.email(), grant.scope(), clientId, null, Instant.now().plusSeconds(3599).toEpochMilli()));
        JsonObject out = obj("access_token", access, "expires_in", 3599, "scope", grant.scope(), "token_type", "Bearer");
        if ("authorization_code".equals(f.get("grant_type"))) {
            String refresh = "1//0" + token(32);
            // A refresh token is issued on every code exchange, even without access_type=offline,
            // where Google returns one only for offline access.
            refreshTokens.put(refresh, grant);
            out.addProperty("refresh_token", refresh);
        }
        return Res.json(200, out);
    }

    /** The live grant behind the request's bearer token, or null. */
    Grant grant(Req r) {
        Grant g = r.bearer() == null ? null : accessTokens.get(r.bearer());
        return g != null && g.expires() > System.currentTimeMillis() ? g : null;
    }

    Res googleUserInfo(Req r) {
        if (!r.path().matches("/oauth2/v[123]/userinfo|/userinfo/v2/me")) return googleError(404, "NOT_FOUND", "Not Found");
        Grant g = grant(r);
        if (g == null) return googleError(401, "UNAUTHENTICATED", "Request is missing required authentication credential. Expected OAuth 2 access token, login cookie or other valid authentication credential.");
        JsonObject out = obj("id", String.valueOf(Math.abs(hash(g.email()))), "name", g.email().replaceFirst("@.*", ""),
                "picture", "https://images.unsplash.com/photo-" + Math.abs(hash(g.email())) + "-avatar?w=96");
        if (g.scope().contains("email")) {
            out.addProperty("email", g.email());
            out.addProperty("verified_email", true);
        }
        return Res.json(200, out);
    }

    // ---------------------------------------------------------------- Blogger API v3

    /** A blog: its fields as Blogger shows them, its owner and its posts, newest first. */
    record Blog(JsonObject info, String owner, List<JsonObject> posts) {
        String id() {
            return info.get("id").getAsString();
        }
    }

    final Map<String, Blog> blogs = new LinkedHashMap<>();

    void loadBlogs() throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(dir.resolve("blogger-seed.json"))).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("blogs")) {
            JsonObject b = e.getAsJsonObject();
            JsonObject info = obj("kind", "blogger#blog", "id", str(b, "id"), "name", str(b, "name"),
                    "description", str(b, "description"), "published", str(b, "published"), "updated", str(b, "published"),
                    "url", str(b, "url"), "selfLink", "https://www.googleapis.com/blogger/v3/blogs/" + str(b, "id"),
                    "locale", obj("language", str(b, "language"), "country", "", "variant", ""));
            Blog blog = new Blog(info, str(b, "owner"), new ArrayList<>());
            blogs.put(blog.id(), blog);
            for (JsonElement p : b.getAsJsonArray("posts")) {
                JsonObject post = p.getAsJsonObject();
                blog.posts().addFirst(newPost(blog, post, "LIVE", str(post, "published")));
            }
        }
    }

    Res blogger(Req r) {
        Grant g = grant(r);
        if (g == null) return googleError(401, "UNAUTHENTICATED", "Request is missing required authentication credential. Expected OAuth 2 access token, login cookie or other valid authentication credential.");
        // The scope check is a substring test, so the blogger.readonly scope also passes and can
        // create and change posts here, while Blogger refuses writes made under a read-only grant.
        if (!g.scope().contains("https://www.googleapis.com/auth/blogger")) return googleError(403, "PERMISSION_DENIED", "Request had insufficient authentication scopes.");
        String[] p = r.path().replaceFirst("^/v3/", "").split("/");
        if (p.length == 3 && p[0].equals("users") && p[2].equals("blogs")) {
            if (!p[1].equals("self") && !p[1].equals(String.valueOf(Math.abs(hash(g.email()))))) return googleError(403, "PERMISSION_DENIED", "We're sorry, but you don't have permission to access this resource.");
            JsonArray items = new JsonArray();
            blogs.values().stream().filter(b -> b.owner().equalsIgnoreCase(g.email())).forEach(b -> items.add(blogView(b)));
            return Res.json(200, obj("kind", "blogger#blogList", "items", items));
        }
        if (p.length < 2 || !p[0].equals("blogs") || !blogs.containsKey(p[1])) return googleError(404, "NOT_FOUND", "Blog not found");
        Blog blog = blogs.get(p[1]);
        if (!blog.owner().equalsIgnoreCase(g.email())) return googleError(403, "PERMISSION_DENIED", "We're sorry, but you don't have permission to access this resource.");
        synchronized (blog) {
            if (p.length == 2) return Res.json(200, blogView(blog));
            if (p.length == 3 && p[2].equals("posts") && r.method().equals("GET")) return listPosts(blog, r);
            if (p.length == 3 && p[2].equals("posts") && r.method().equals("POST")) {
                JsonObject in = r.json();
                if (str(in, "title") == null && str(in, "content") == null) return googleError(400, "INVALID_ARGUMENT", "Invalid post: a title or content is required");
                boolean draft = Boolean.parseBoolean(r.query().get("isDraft"));
                JsonObject post = newPost(blog, in, draft ? "DRAFT" : "LIVE", null);
                blog.posts().addFirst(post);
                return Res.json(200, post);
            }
            JsonObject post = p.length == 4 && p[2].equals("posts")
                    ? blog.posts().stream().filter(x -> str(x, "id").equals(p[3])).findFirst().orElse(null) : null;
            if (post == null) return googleError(404, "NOT_FOUND", "Not Found");
            if (r.method().equals("GET")) return Res.json(200, post);
            // Only GET, PUT and PATCH reach a post here. Deleting a post gets 405, and the publish
            // and revert actions under posts/{id}/ already failed with 404 above, though Blogger
            // offers all three.
            if (!r.method().equals("PUT") && !r.method().equals("PATCH")) return googleError(405, "METHOD_NOT_ALLOWED", "Method not allowed");
            JsonObject in = r.json();
            // An update replaces the editable fields; a patch changes only those it carries.
            for (String field : List.of("title", "content", "labels", "customMetaData", "location")) {
                if (in.has(field)) post.add(field, in.get(field));
                else if (r.method().equals("PUT")) post.remove(field);
            }
            if (Boolean.parseBoolean(r.query().get("publish"))) post.addProperty("status", "LIVE");
            post.addProperty("updated", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            return Res.json(200, post);
        }
    }

    JsonObject blogView(Blog blog) {
        JsonObject view = blog.info().deepCopy();
        long live = blog.posts().stream().filter(x -> "LIVE".equals(str(x, "status"))).count();
        view.add("posts", obj("totalItems", live, "selfLink", str(view, "selfLink") + "/posts"));
        // No pages are stored, so every blog reports zero pages and the pages endpoints fall
        // through to 404, unlike Blogger.
        view.add("pages", obj("totalItems", 0, "selfLink", str(view, "selfLink") + "/pages"));
        return view;
    }

    Res listPosts(Blog blog, Req r) {
        Set<String> statuses = Stream.of(r.query().getOrDefault("status", "live").split(","))
                .map(s -> s.trim().toUpperCase(Locale.ROOT)).collect(Collectors.toSet());
        Set<String> labels = r.query().containsKey("labels")
                ? Stream.of(r.query().get("labels").split(",")).map(String::trim).collect(Collectors.toSet()) : Set.of();
        List<JsonObject> matching = blog.posts().stream()
                .filter(x -> statuses.contains(str(x, "status")))
                .filter(x -> labels.isEmpty() || x.has("labels") && x.getAsJsonArray("labels").asList().stream().anyMatch(l -> labels.contains(l.getAsString())))
                .toList();
        int max = Math.clamp(Integer.parseInt(r.query().getOrDefault("maxResults", "20")), 1, 500);
        int from = r.query().containsKey("pageToken") ? Integer.parseInt(new String(Base64.getUrlDecoder().decode(r.query().get("pageToken")), StandardCharsets.UTF_8)) : 0;
        boolean bodies = !"false".equals(r.query().get("fetchBodies"));
        JsonArray items = new JsonArray();
        matching.stream().skip(from).limit(max).forEach(x -> {
            JsonObject copy = x.deepCopy();
            if (!bodies) copy.remove("content");
            items.add(copy);
        });
        JsonObject out = obj("kind", "blogger#postList", "items", items, "etag", "\"" + Long.toHexString(hash(items.toString())) + "\"");
        if (from + max < matching.size()) out.addProperty("nextPageToken", Base64.getUrlEncoder().encodeToString(String.valueOf(from + max).getBytes(StandardCharsets.UTF_8)));
        return Res.json(200, out);
    }

    /** A new post of {@code blog}; its permalink comes from the title it first carries, as on Blogger. */
    JsonObject newPost(Blog blog, JsonObject in, String status, String published) {
        String id = String.valueOf(1_000_000_000_000_000_000L + Math.floorMod(RANDOM.nextLong(), 8_000_000_000_000_000_000L));
        Instant when = published != null ? Instant.parse(published) : Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String slug = Pattern.compile("[^a-z0-9]+").splitAsStream(String.valueOf(str(in, "title")).toLowerCase(Locale.ROOT))
                .filter(w -> !w.isEmpty()).collect(Collectors.joining("-"));
        if (slug.length() > 40) slug = slug.substring(0, slug.lastIndexOf('-', 40) > 0 ? slug.lastIndexOf('-', 40) : 40);
        if (slug.isEmpty() || slug.equals("null")) slug = "blog-post";
        String prefix = str(blog.info(), "url") + DateTimeFormatter.ofPattern("yyyy/MM/").withZone(ZoneOffset.UTC).format(when);
        String url = prefix + slug + ".html";
        for (int n = 1; urlTaken(blog, url); n++) url = prefix + slug + "_" + n + ".html";
        JsonObject post = obj("kind", "blogger#post", "id", id, "blog", obj("id", blog.id()),
                "published", when.toString(), "updated", when.toString(), "url", url,
                "selfLink", str(blog.info(), "selfLink") + "/posts/" + id,
                "title", str(in, "title"), "content", String.valueOf(str(in, "content")).replace("null", ""),
                "author", obj("id", String.valueOf(Math.abs(hash(blog.owner()))), "displayName", blog.owner().replaceFirst("@.*", "")),
                "replies", obj("totalItems", "0"), "status", status);
        for (String field : List.of("labels", "customMetaData", "location")) if (in.has(field)) post.add(field, in.get(field));
        return post;
    }

    static boolean urlTaken(Blog blog, String url) {
        return blog.posts().stream().anyMatch(x -> url.equals(str(x, "url")));
    }

    // ---------------------------------------------------------------- Telegram Bot API

    final Map<String, AtomicLong> messageIds = new ConcurrentHashMap<>();

    Res telegram(Req r) {
        Matcher m = Pattern.compile("/bot([^/]+)/(\\w+)").matcher(r.path());
        if (!m.matches()) return Res.json(404, obj("ok", false, "error_code", 404, "description", "Not Found"));
        if (!listed("telegram", m.group(1))) return Res.json(401, obj("ok", false, "error_code", 401, "description", "Unauthorized"));
        JsonObject in = r.json();
        r.form().forEach((k, v) -> { if (!in.has(k)) in.addProperty(k, v); });
        String method = m.group(2), chat = str(in, "chat_id");
        // Only sendMessage and sendPhoto exist here; getMe and every other Bot API method answer
        // 404, while Telegram serves them.
        if (!method.equals("sendMessage") && !method.equals("sendPhoto")) return Res.json(404, obj("ok", false, "error_code", 404, "description", "Not Found"));
        if (chat == null || chat.isBlank()) return telegramBad("chat_id is empty");
        // Any numeric id, or a username of at least four characters after @, counts as a chat.
        // There is no check that the chat exists or that the bot may post there, whereas Telegram
        // answers chat not found in those cases.
        if (!chat.matches("-?\\d+|@[A-Za-z]\\w{3,}")) return telegramBad("chat not found");
        JsonObject message = obj("message_id", messageIds.computeIfAbsent(chat, c -> new AtomicLong()).incrementAndGet(),
                "date", Instant.now().getEpochSecond(), "chat", chatOf(chat));
        if (method.equals("sendMessage")) {
            String text = str(in, "text");
            if (text == null || text.isBlank()) return telegramBad("message text is empty");
            if (text.length() > 4096) return telegramBad("message is too long");
            // Tags are removed whatever parse_mode says, and the 4096 limit is checked on the raw
            // text with its markup. Telegram parses HTML only when parse_mode is HTML and applies
            // the limit after parsing entities.
            message.addProperty("text", text.replaceAll("<[^>]+>", ""));
        } else {
            // Only a URL is taken. A file_id or a multipart upload, both of which Telegram
            // accepts, is refused here, since the body is read only as JSON or url-encoded fields.
            String photo = str(in, "photo");
            // Telegram fetches a photo given by URL itself, so it takes only http(s) addresses.
            if (photo == null || !photo.matches("https?://.+")) return telegramBad("wrong remote file identifier specified: Wrong string length");
            String caption = String.valueOf(str(in, "caption"));
            if (caption.length() > 1024) return telegramBad("message caption is too long");
            long h = hash(photo);
            message.add("photo", arr(obj("file_id", "AgAC" + Long.toHexString(h), "file_unique_id", "AQAD" + Long.toHexString(h).substring(0, 6), "width", 1080, "height", 720)));
            message.addProperty("caption", caption.replaceAll("<[^>]+>", ""));
        }
        return Res.json(200, obj("ok", true, "result", message));
    }

    static JsonObject chatOf(String chat) {
        if (chat.startsWith("@")) {
            return obj("id", -1_000_000_000_000L - Math.floorMod(hash(chat), 1_000_000_000L), "title", chat.substring(1), "username", chat.substring(1), "type", "channel");
        }
        long id = Long.parseLong(chat);
        return id > 0 ? obj("id", id, "first_name", "User " + id, "type", "private")
                : obj("id", id, "title", "Chat " + id, "type", chat.startsWith("-100") ? "supergroup" : "group");
    }

    static Res telegramBad(String why) {
        return Res.json(400, obj("ok", false, "error_code", 400, "description", "Bad Request: " + why));
    }

    // ---------------------------------------------------------------- Facebook Graph API

    /** Page tokens handed out → their page. */
    final Map<String, String> pageTokens = new ConcurrentHashMap<>();

    Res facebook(Req r) {
        Matcher m = Pattern.compile("/v\\d+\\.\\d+/([\\w.]+)(/feed)?").matcher(r.path());
        if (!m.matches()) return facebookError(400, 2500, "Unknown path components: " + r.path());
        Map<String, String> f = r.form();
        String token = f.getOrDefault("access_token", r.bearer()), page = m.group(1);
        // Any user key listed in keys.txt may read and get a token for every page id, with no
        // check of the user's role on that page as Graph makes. Page tokens handed out here never
        // expire.
        boolean user = listed("facebook", token), pageToken = page.equals(pageTokens.get(token));
        if (!user && !pageToken) return facebookError(400, 190, "Invalid OAuth access token - Cannot parse access token");
        if (m.group(2) == null && r.method().equals("GET")) {
            JsonObject out = obj("id", page);
            // Only name and access_token are filled in; other requested fields are left out
            // silently rather than rejected as unknown fields.
            for (String field : f.getOrDefault("fields", "name").split(",")) {
                if (field.equals("access_token") && user) {
                    String issued = "EAAG" + token(40);
                    pageTokens.put(issued, page);
                    out.addProperty("access_token", issued);
                } else if (field.equals("name")) {
                    out.addProperty("name", "Page " + page);
                }
            }
            return Res.json(200, out);
        }
        if (m.group(2) != null && r.method().equals("POST")) {
            if (!pageToken) return facebookError(403, 200, "(#200) If posting to a page, requires both pages_read_engagement and pages_manage_posts as an admin with sufficient administrative permission");
            if (f.getOrDefault("message", "").isBlank() && f.getOrDefault("link", "").isBlank()) return facebookError(400, 100, "(#100) Missing message or attachment");
            return Res.json(200, obj("id", page + "_" + COUNTER.incrementAndGet()));
        }
        return facebookError(400, 100, "Unsupported " + r.method() + " request.");
    }

    static Res facebookError(int status, int code, String message) {
        return Res.json(status, obj("error", obj("message", message, "type", "OAuthException", "code", code, "fbtrace_id", "A" + token(8))));
    }

    // ---------------------------------------------------------------- GitHub releases

    Res github(Req r) throws IOException {
        Path release = dir.resolve("release"), versionFile = release.resolve("version");
        // The version file's first line that is not a '#' comment; the folder's other files but the notes are assets.
        String version = Files.readAllLines(versionFile).stream().filter(l -> !l.isBlank() && !l.startsWith("#")).findFirst().orElseThrow().trim();
        List<Path> files;
        try (Stream<Path> list = Files.list(release)) {
            files = list.filter(f -> !Set.of("version", "notes.md").contains(f.getFileName().toString())).sorted().toList();
        }
        Matcher latest = Pattern.compile("/repos/([\\w.-]+)/([\\w.-]+)/releases/latest").matcher(r.path());
        Matcher download = Pattern.compile("/([\\w.-]+)/([\\w.-]+)/releases/download/([^/]+)/([^/]+)").matcher(r.path());
        // Owner and repository are not checked, so every repository path gets the same release
        // from the release folder, unlike GitHub, which answers 404 for repositories it does not
        // have.
        if (r.host().equals("api.github.com") && latest.matches()) {
            String repo = latest.group(1) + "/" + latest.group(2);
            JsonArray assets = new JsonArray();
            for (Path file : files) {
                String name = file.getFileName().toString();
                assets.add(obj("id", Math.abs(hash(name)) % 1_000_000_000, "name", name, "label", "",
                        "content_type", name.endsWith(".deb") ? "application/vnd.debian.binary-package" : "application/octet-stream",
                        "state", "uploaded", "size", Files.size(file), "download_count", 0,
                        "browser_download_url", "https://github.com/" + repo + "/releases/download/v" + version + "/" + name));
            }
            String published = Files.getLastModifiedTime(versionFile).toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
            // An HTML comment at the top of the notes says what the file is; it is no part of them.
            String notes = Files.readString(release.resolve("notes.md")).replaceFirst("(?s)^<!--.*?-->\\s*", "");
            long id = Math.abs(hash(version)) % 1_000_000;
            return Res.json(200, obj("url", "https://api.github.com/repos/" + repo + "/releases/" + id,
                    "html_url", "https://github.com/" + repo + "/releases/tag/v" + version, "id", id,
                    "tag_name", "v" + version, "name", "v" + version, "draft", false, "prerelease", false,
                    "created_at", published, "published_at", published, "body", notes, "assets", assets));
        }
        // The asset is sent directly with a 200, while GitHub answers a release download with a
        // redirect to another host; a client that follows redirects ends up with the same bytes
        // either way.
        if (r.host().equals("github.com") && download.matches() && download.group(3).equals("v" + version)) {
            for (Path file : files) {
                if (file.getFileName().toString().equals(download.group(4))) {
                    return new Res(200, "application/octet-stream", Files.readAllBytes(file),
                            Map.of("Content-Disposition", "attachment; filename=" + download.group(4)));
                }
            }
        }
        return Res.json(404, obj("message", "Not Found", "documentation_url", "https://docs.github.com/rest", "status", "404"));
    }

    // ---------------------------------------------------------------- replies written from the prompt

    static final Pattern ARTICLE_EN = Pattern.compile("Write the article titled: (.+)");
    static final Pattern ARTICLE_AR = Pattern.compile("اكتب المقال بعنوان: (.+)");
    static final Pattern SEO = Pattern.compile("(?s)You are an SEO specialist\\..*?meta description in (\\w+).*?\\nTitle: (.*?)\\n\\nArticle:\\n(.*)");
    static final Pattern IDEAS = Pattern.compile("Suggest (\\d+) blog article titles in (\\w+) about: (.+)");

    /** The model's answer to {@code prompt}. */
    static String reply(String prompt) {
        Matcher m;
        if ((m = ARTICLE_EN.matcher(prompt)).find() || (m = ARTICLE_AR.matcher(prompt)).find()) {
            boolean english = m.pattern() == ARTICLE_EN;
            Matcher words = Pattern.compile("Target about (\\d+) words|الطول المستهدف حوالي (\\d+) كلمة").matcher(prompt);
            int target = words.find() ? Integer.parseInt(words.group(words.group(1) != null ? 1 : 2)) : 1200;
            boolean faq = prompt.contains("<h2>Frequently Asked Questions</h2>") || prompt.contains("<h2>الأسئلة الشائعة</h2>");
            return Articles.write(m.group(1).trim(), english, target, faq);
        }
        if ((m = SEO.matcher(prompt)).find()) return seo(m.group(2).trim(), m.group(3).trim(), m.group(1).equals("English"));
        if ((m = IDEAS.matcher(prompt)).find()) return GSON.toJson(Articles.ideas(m.group(3).trim(), Integer.parseInt(m.group(1)), m.group(2).equals("English")));
        if (prompt.toLowerCase(Locale.ROOT).contains("translat") && prompt.contains("English")) return Articles.toEnglish(lastParagraph(prompt));
        String first = prompt.strip().lines().findFirst().orElse("");
        return "Stand-in model reply to \"" + (first.length() > 80 ? first.substring(0, 80) + "…" : first) + "\" ("
                + Articles.words(prompt) + " words received).";
    }

    /** The text a translation prompt asks about: its last paragraph. */
    static String lastParagraph(String prompt) {
        String text = prompt.strip();
        return text.substring(text.lastIndexOf("\n\n") + 1).strip();
    }

    static String seo(String title, String article, boolean english) {
        String description = cut(title + " — " + article, 150);
        List<String> tags = new ArrayList<>();
        List<String> words = Pattern.compile("[\\p{L}\\p{N}]+").matcher(title).results().map(x -> x.group())
                .filter(w -> w.length() > 3).toList();
        if (title.length() <= 40) tags.add(title);
        for (int i = 0; i + 1 < words.size() && tags.size() < 4; i++) tags.add(words.get(i) + " " + words.get(i + 1));
        for (String w : words) if (tags.size() < 6 && tags.stream().noneMatch(t -> t.equalsIgnoreCase(w))) tags.add(w);
        if (tags.size() < 3) tags.addAll(english ? List.of("guide", "tips") : List.of("دليل", "نصائح"));
        String alt = cut((english ? "Header image for the article: " : "صورة معبرة عن مقال: ") + title, 118);
        return GSON.toJson(obj("description", description, "tags", GSON.toJsonTree(tags), "imageAlt", alt));
    }

    /** At most {@code max} characters, cut at a word. */
    static String cut(String text, int max) {
        String clean = text.replaceAll("\\s+", " ").trim();
        if (clean.length() <= max) return clean;
        String part = clean.substring(0, max);
        return part.substring(0, Math.max(part.lastIndexOf(' '), max / 2)).replaceAll("[\\s,،.:;؛—-]+$", "");
    }

    // ---------------------------------------------------------------- small helpers

    static int tokens(String text) {
        // One token per four characters, rounded up (10 characters give 3), where each real
        // service counts with its own tokenizer; usage figures and every max-token cut follow from
        // this count.
        return (text.length() + 3) / 4;
    }

    static String contentText(JsonElement content) {
        if (content == null || content.isJsonNull()) return "";
        if (content.isJsonPrimitive()) return content.getAsString();
        StringBuilder text = new StringBuilder();
        for (JsonElement part : content.getAsJsonArray()) {
            if (part.isJsonObject() && part.getAsJsonObject().has("text")) text.append(part.getAsJsonObject().get("text").getAsString());
        }
        return text.toString();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.merge(k, v, (a, b) -> a + "," + b);
        }
        return map;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonArray arr(Object... items) {
        JsonArray a = new JsonArray();
        for (Object item : items) a.add(item instanceof JsonElement e ? e : GSON.toJsonTree(item));
        return a;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    static long hash(String s) {
        long h = 1125899906842597L;
        for (int i = 0; i < s.length(); i++) h = 31 * h + s.charAt(i);
        return h ^ (h >>> 29);
    }

    static String token(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).substring(0, length);
    }

    static String mask(String key) {
        return key == null ? "<none>" : key.length() <= 8 ? "****" : key.substring(0, 4) + "****" + key.substring(key.length() - 4);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String slug(String s) {
        String slug = s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-|-$", "");
        return slug.isEmpty() ? "photo" : slug;
    }

    static String color(String seed) {
        return String.format("#%06x", hash(seed) & 0xFFFFFF);
    }

    /** A PNG picture made from {@code seed}: a two-colour gradient with bands whose angle and width follow it. */
    static byte[] png(String seed, int w, int h) {
        long bits = hash(seed);
        int a = (int) (hash(seed) & 0xFFFFFF), b = (int) (hash(seed + "~") & 0xFFFFFF);
        int band = 8 + Math.floorMod(bits >>> 24, 40);
        double angle = Math.floorMod(bits >>> 8, 180) * Math.PI / 180;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double t = (x + y) / (double) (w + h);
                int rgb = mix(a, b, t);
                if (((int) ((x * Math.cos(angle) + y * Math.sin(angle)) / band) & 1) == 0) rgb = mix(rgb, 0xFFFFFF, 0.15);
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    static int mix(int c1, int c2, double t) {
        int r = (int) (((c1 >> 16) & 255) * (1 - t) + ((c2 >> 16) & 255) * t);
        int g = (int) (((c1 >> 8) & 255) * (1 - t) + ((c2 >> 8) & 255) * t);
        int b = (int) ((c1 & 255) * (1 - t) + (c2 & 255) * t);
        return (r << 16) | (g << 8) | b;
    }

    // ---------------------------------------------------------------- the stand-in writer

    /** Writes articles, title ideas and English titles from templates and the words given. */
    static final class Articles {
        static final String[] HEADINGS_EN = {"What it really involves", "Why it matters today", "Getting started the right way", "A step-by-step plan",
                        "Common mistakes to avoid", "Tools and resources that help", "Real examples from practice",
                        "How to measure your progress", "Advanced tips", "Keeping it going over time",
                        "Costs, time and trade-offs", "Planning the next month"};
        static final String[] HEADINGS_AR = {"ما الذي يتضمنه الموضوع", "لماذا يهم اليوم", "البداية الصحيحة", "خطة عملية خطوة بخطوة",
                        "أخطاء شائعة ينبغي تجنبها", "أدوات وموارد مفيدة", "أمثلة واقعية من التجربة",
                        "كيف تقيس تقدمك", "نصائح متقدمة", "الاستمرار على المدى الطويل",
                        "التكلفة والوقت والموازنة بينهما", "التخطيط للشهر القادم"};
        static final String[] SENTENCES_EN = {
                "When it comes to %s, the first useful step is to write down what you want to achieve and by when.",
                "Most readers who try %s find that small, regular sessions work better than one long weekend of effort.",
                "A simple checklist keeps the work on %s focused and makes it easy to see what is still missing.",
                "It helps to compare two or three approaches side by side before committing time and money to one of them.",
                "Keep notes on what worked and what did not, because those notes become your own playbook for %s.",
                "Experienced practitioners of %s usually start with the basics and only then add the finer details.",
                "A realistic budget, even a small one, prevents the most common surprises along the way.",
                "Ask for feedback early, since a second pair of eyes spots problems that are easy to miss on your own.",
                "Break every large task into steps that take less than an hour, and finish one before starting the next.",
                "Review your results at the end of each week and adjust the plan instead of starting over from scratch.",
                "Concrete examples make %s easier to understand than any general rule or abstract definition.",
                "The people who succeed with %s are rarely the most talented; they are the most consistent."};
        static final String[] SENTENCES_AR = {
                "عند الحديث عن %s فإن الخطوة الأولى المفيدة هي أن تكتب ما تريد تحقيقه وموعد تحقيقه.",
                "يجد معظم القراء الذين يجربون %s أن الجلسات القصيرة المنتظمة أنفع من جهد طويل في عطلة واحدة.",
                "تساعد قائمة مراجعة بسيطة على تركيز العمل في %s وتوضح ما الذي ما زال ناقصًا.",
                "من المفيد أن تقارن بين طريقتين أو ثلاث قبل أن تخصص وقتك ومالك لواحدة منها.",
                "دوّن ما نجح وما لم ينجح، فهذه الملاحظات تصبح دليلك الخاص في %s.",
                "يبدأ أصحاب الخبرة في %s عادة بالأساسيات ثم يضيفون التفاصيل الدقيقة بعد ذلك.",
                "الميزانية الواقعية ولو كانت صغيرة تمنع أكثر المفاجآت شيوعًا خلال الطريق.",
                "اطلب رأي غيرك مبكرًا، فالعين الثانية ترى مشكلات يسهل أن تفوتك وحدك.",
                "قسّم كل مهمة كبيرة إلى خطوات تستغرق أقل من ساعة، وأنهِ واحدة قبل أن تبدأ التالية.",
                "راجع نتائجك في نهاية كل أسبوع وعدّل الخطة بدل أن تبدأ من جديد.",
                "الأمثلة المحددة تجعل %s أسهل فهمًا من أي قاعدة عامة أو تعريف مجرد.",
                "من ينجحون في %s ليسوا الأكثر موهبة في الغالب، بل الأكثر مواظبة."};

        static int words(String text) {
            return (int) Pattern.compile("[\\p{L}\\p{N}]+").matcher(text).results().count();
        }

        /** An HTML article about {@code title} of at least {@code target} words, with h2 sections. */
        static String write(String title, boolean english, int target, boolean faq) {
            String topic = title.replaceAll("[.?؟!:]+$", "");
            // In running English text a sentence-case title reads as a phrase: "how to grow tomatoes".
            if (english && !topic.matches("\\S+\\s.*\\s\\p{Lu}.*|\\p{Lu}{2}.*")) topic = Character.toLowerCase(topic.charAt(0)) + topic.substring(1);
            String[] headings = english ? HEADINGS_EN : HEADINGS_AR;
            String[] sentences = english ? SENTENCES_EN : SENTENCES_AR;
            int offset = Math.floorMod(hash(title), sentences.length);
            StringBuilder html = new StringBuilder();
            html.append("<p>").append(english
                    ? "This article walks you through " + topic + " in plain terms: what it involves, how to begin, which mistakes cost the most, and how to keep improving once the first results arrive."
                    : "يشرح لك هذا المقال موضوع " + topic + " بلغة واضحة: ما الذي يتضمنه، وكيف تبدأ، وما الأخطاء الأكثر كلفة، وكيف تواصل التحسن بعد ظهور النتائج الأولى.").append("</p>\n");
            int section = 0, sentence = offset;
            while (words(html.toString()) < target) {
                String heading = headings[section % headings.length]
                        + (section >= headings.length ? (english ? " (part " : " (الجزء ") + (section / headings.length + 1) + ")" : "");
                html.append("<h2>").append(heading).append("</h2>\n");
                for (int para = 0; para < 2; para++) {
                    html.append("<p>");
                    for (int s = 0; s < 4; s++) html.append(sentences[sentence++ % sentences.length].formatted(topic)).append(' ');
                    html.setLength(html.length() - 1);
                    html.append("</p>\n");
                }
                if (section % 2 == 1) {
                    html.append("<ul>\n");
                    for (int i = 0; i < 3; i++) {
                        String item = sentences[(sentence + i * 5) % sentences.length].formatted(topic);
                        html.append("<li><strong>").append(english ? "Step " : "الخطوة ").append(i + 1).append(":</strong> ").append(item).append("</li>\n");
                    }
                    html.append("</ul>\n");
                }
                section++;
            }
            if (faq) {
                html.append("<h2>").append(english ? "Frequently Asked Questions" : "الأسئلة الشائعة").append("</h2>\n");
                String[][] qa = english
                        ? new String[][]{{"How long does %s take to show results?", "Most people see the first results within a few weeks of steady work."},
                        {"Do I need special tools for %s?", "No. A notebook, a clear plan and a weekly review are enough to begin."},
                        {"What is the biggest mistake with %s?", "Trying to do everything at once instead of one step at a time."}}
                        : new String[][]{{"متى تظهر نتائج %s؟", "يرى معظم الناس النتائج الأولى خلال أسابيع قليلة من العمل المنتظم."},
                        {"هل أحتاج إلى أدوات خاصة في %s؟", "لا، فدفتر ملاحظات وخطة واضحة ومراجعة أسبوعية تكفي للبداية."},
                        {"ما أكبر خطأ في %s؟", "محاولة إنجاز كل شيء دفعة واحدة بدل التقدم خطوة بخطوة."}};
                for (String[] pair : qa) html.append("<h3>").append(pair[0].formatted(topic)).append("</h3>\n<p>").append(pair[1]).append("</p>\n");
            }
            html.append("<h2>").append(english ? "Conclusion" : "الخاتمة").append("</h2>\n<p>").append(english
                    ? "Start small, keep your notes, and review your progress every week: that is how " + topic + " turns from an idea into a habit that pays off."
                    : "ابدأ صغيرًا، واحتفظ بملاحظاتك، وراجع تقدمك كل أسبوع؛ هكذا يتحول " + topic + " من فكرة إلى عادة مثمرة.").append("</p>");
            return html.toString();
        }

        static final String[] IDEAS_EN = {"How to Get Started with %s: A Practical Guide", "%2$d Common %1$s Mistakes and How to Avoid Them",
                "%s for Beginners vs Advanced Users: What Changes", "The Complete Guide to %s, Step by Step",
                "%s Explained: The Questions People Ask Most", "%2$d Proven %1$s Tips That Save You Time",
                "Comparing %s Approaches: Which One Fits You", "What Nobody Tells You About %s Before You Start",
                "A %s Checklist for Your First Month", "Is %s Worth It? Costs, Benefits and Trade-offs"};
        static final String[] IDEAS_AR = {"كيف تبدأ في %s: دليل عملي للمبتدئين", "%2$d أخطاء شائعة في %1$s وكيف تتجنبها",
                "%s بين المبتدئ والمحترف: ما الذي يتغير", "الدليل الكامل إلى %s خطوة بخطوة",
                "%s: إجابات عن أكثر الأسئلة شيوعًا", "%2$d نصائح مجربة في %1$s توفر وقتك",
                "مقارنة بين طرق %s: أيها يناسبك", "ما لا يخبرك به أحد عن %s قبل أن تبدأ",
                "قائمة مراجعة %s لشهرك الأول", "هل يستحق %s العناء؟ التكلفة والفائدة"};
        static final String[] AUDIENCES_EN = {"", " for Small Businesses", " for Busy People"};
        static final String[] AUDIENCES_AR = {"", " للمشاريع الصغيرة", " للمشغولين"};

        /** {@code count} distinct titles about {@code topic}, each from its own angle. */
        static List<String> ideas(String topic, int count, boolean english) {
            String[] forms = english ? IDEAS_EN : IDEAS_AR;
            String[] audiences = english ? AUDIENCES_EN : AUDIENCES_AR;
            String subject = english ? titleCase(topic) : topic;
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int form = (i + Math.floorMod(hash(topic), forms.length)) % forms.length;
                titles.add(forms[form].formatted(subject, 5 + (i % 4) * 2) + audiences[(i / forms.length) % audiences.length]
                        + (i >= forms.length * audiences.length ? " (" + (i / (forms.length * audiences.length) + 1) + ")" : ""));
            }
            return titles;
        }

        static String titleCase(String text) {
            return Pattern.compile("\\b(\\p{L})(\\p{L}{3,})").matcher(text).replaceAll(x -> x.group(1).toUpperCase(Locale.ROOT) + x.group(2));
        }

        static final Map<String, String> WORDS = new LinkedHashMap<>();
        static {
            String pairs = "كيف=How to|تتعلم=Learn|يتعلم=Learn|تبدأ=Start|المنزل=Home|أفضل=Best|دليل=Guide|طرق=Ways|طريقة=Way|نصائح=Tips|أخطاء=Mistakes|شائعة=Common|"
                    + "للمبتدئين=for Beginners|المبتدئين=Beginners|تعلم=Learn|البرمجة=Programming|الصحة=Health|الصحي=Healthy|"
                    + "التغذية=Nutrition|السفر=Travel|المال=Money|الادخار=Saving|الاستثمار=Investing|التسويق=Marketing|"
                    + "الرقمي=Digital|العمل=Work|المنزل=Home|من=from|في=in|على=on|إلى=to|مع=with|عن=about|و=and|"
                    + "الطبخ=Cooking|القراءة=Reading|النوم=Sleep|الرياضة=Exercise|اللغة=Language|الإنجليزية=English|"
                    + "العربية=Arabic|التصوير=Photography|الحديقة=Garden|الوقت=Time|إدارة=Managing|خطوات=Steps|"
                    + "بسيطة=Simple|سريعة=Quick|مجانية=Free|الذكاء=Intelligence|الاصطناعي=Artificial|موقع=Website|مدونة=Blog|"
                    + "لماذا=Why|ما=What|هي=is|هو=is|أهم=Most Important|فوائد=Benefits|الأطفال=Children|الطلاب=Students";
            for (String pair : pairs.split("\\|")) WORDS.put(pair.split("=")[0], pair.split("=")[1]);
        }
        static final String LETTERS = "ءاأإآبتثجحخدذرزسشصضطظعغفقكلمنهويىةؤئ";
        static final String[] LATIN = {"'", "a", "a", "i", "aa", "b", "t", "th", "j", "h", "kh", "d", "dh", "r", "z", "s", "sh",
                "s", "d", "t", "z", "a", "gh", "f", "q", "k", "l", "m", "n", "h", "w", "y", "a", "a", "u", "e"};

        /** The English for an Arabic word, also behind the prefixes و (and), لل (for the), ب (with), ال (the). */
        static String known(String word) {
            if (WORDS.containsKey(word)) return WORDS.get(word);
            if (word.startsWith("ال") && WORDS.containsKey(word.substring(2))) return WORDS.get(word.substring(2));
            if (word.startsWith("لل") && word.length() > 3) return prefixed("for ", known("ال" + word.substring(2)));
            if (word.startsWith("و") && word.length() > 2) return prefixed("and ", known(word.substring(1)));
            if (word.startsWith("ب") && word.length() > 3) return prefixed("with ", known(word.substring(1)));
            return null;
        }

        static String prefixed(String prefix, String english) {
            return english == null ? null : prefix + english;
        }

        /** An English title for {@code title}: known words translated, others spelt in Latin letters. */
        static String toEnglish(String title) {
            if (!title.matches(".*[\\u0600-\\u06FF].*")) return titleCase(title.trim());
            List<String> out = new ArrayList<>();
            for (String word : title.trim().split("\\s+")) {
                String bare = word.replaceAll("[^\\u0621-\\u064A0-9٠-٩]", "");
                if (bare.isEmpty()) continue;
                String known = known(bare);
                if (known == null) {
                    StringBuilder latin = new StringBuilder();
                    for (char c : bare.toCharArray()) {
                        int i = LETTERS.indexOf(c);
                        latin.append(i >= 0 ? LATIN[i] : Character.isDigit(c) ? String.valueOf(Character.getNumericValue(c)) : "");
                    }
                    known = latin.isEmpty() ? bare : Character.toUpperCase(latin.charAt(0)) + latin.substring(1);
                }
                out.add(known);
            }
            return titleCase(String.join(" ", out));
        }
    }
}
