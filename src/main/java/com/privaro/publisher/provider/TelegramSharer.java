package com.privaro.publisher.provider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.privaro.publisher.http.HttpClients;
import com.privaro.publisher.model.EffectiveSettings;
import com.privaro.publisher.service.ConfigService;

import java.io.IOException;

import lombok.extern.log4j.Log4j2;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Shares posts to a Telegram channel or group through the Bot API
 * ({@code sendPhoto} / {@code sendMessage}).
 *
 * <p>A numeric chat id (e.g. {@code -1001234567890}) is used as-is; an {@code @channelusername}
 * or a {@code t.me/…} link is normalized.
 */
@Log4j2
public class TelegramSharer implements SocialSharer {

    public static final String ID = "telegram";

    /** Bot API limit for the caption on {@code sendPhoto}. */
    static final int CAPTION_LIMIT = 1024;
    /** Bot API limit for a plain {@code sendMessage} text. */
    static final int MESSAGE_LIMIT = 4096;

    private static final String DEFAULT_API_URL = "https://api.telegram.org";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final ConfigService configService = ConfigService.getInstance();
    private final String apiUrl;
    private final OkHttpClient client = HttpClients.standard();

    public TelegramSharer() {
        this(DEFAULT_API_URL);
    }

    /** Package-private; allows a different Bot API base URL. */
    TelegramSharer(String apiUrl) {
        this.apiUrl = apiUrl.replaceAll("/+$", "");
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "Telegram";
    }

    @Override
    public boolean isConfigured() {
        String token = configService.getTelegramBotToken();
        return token != null && !token.isBlank();
    }

    @Override
    public String destination(EffectiveSettings settings) {
        return normalizeChat(settings.telegramChat());
    }

    @Override
    public String share(SocialSharer.SharedPost post, String destination) throws IOException {
        String token = configService.getTelegramBotToken();
        if (token == null || token.isBlank()) {
            throw new IllegalStateException("Telegram bot token is missing. Add it in the settings.");
        }
        // The trimmed token is the one placed in the request URL, so it is also the one redact()
        // must look for.
        token = token.trim();
        String chat = normalizeChat(destination);

        try {
            JsonObject result;
            // Only a 400 on sendPhoto falls back to sendMessage. Other status codes, and any
            // failure of the fallback itself, propagate.
            if (post.imageUrl() != null) {
                try {
                    result = call(token, "sendPhoto", photoRequest(chat, post));
                } catch (TelegramException e) {
                    // When Telegram rejects the photo with a 400, fall back to a text message
                    // instead of failing the whole share.
                    if (e.code != 400) {
                        // A rethrown TelegramException is still an IOException, so the outer catch
                        // redacts its message too.
                        throw e;
                    }
                    log.warn("Telegram rejected the photo ({}); sending a text message instead.", e.getMessage());
                    result = call(token, "sendMessage", messageRequest(chat, post));
                }
            } else {
                result = call(token, "sendMessage", messageRequest(chat, post));
            }
            // May be null when the chat has no public permalink; the message was still sent.
            return messageLink(result);
        } catch (IOException e) {
            // A failed request can echo the bot URL back, which contains the secret token.
            throw new IOException(redact(e.getMessage(), token), e);
        }
    }

    /** Performs one Bot API method call. Returns the {@code result} object of the response. */
    private JsonObject call(String token, String method, JsonObject body) throws IOException {
        // The token sits in the URL path, which is why errors leaving share() go through redact().
        Request request = new Request.Builder()
                .url(apiUrl + "/bot" + token + "/" + method)
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        try (Response response = client.newCall(request).execute()) {
            // A missing or non-object body makes parse() return null, so the failure is reported
            // by HTTP code alone.
            String text = response.body() != null ? response.body().string() : "";
            JsonObject json = parse(text);
            // Telegram signals success with HTTP 200 *and* "ok": true; report its own description
            // when there is one, otherwise the HTTP code.
            boolean ok = json != null && json.has("ok") && json.get("ok").getAsBoolean();
            if (!response.isSuccessful() || !ok) {
                String description = json != null && json.has("description")
                        ? json.get("description").getAsString()
                        : "HTTP " + response.code();
                throw new TelegramException(response.code(), "Telegram: " + description);
            }
            // A result that is not an object becomes an empty object, for which messageLink()
            // returns null.
            return json.has("result") && json.get("result").isJsonObject()
                    ? json.getAsJsonObject("result")
                    : new JsonObject();
        }
    }

    // ------------------------------------------------------------------
    // Pure helpers below (request building + normalization).
    // ------------------------------------------------------------------

    /** Builds a {@code sendPhoto} body. The photo is passed by URL, so Telegram downloads it itself. */
    static JsonObject photoRequest(String chat, SocialSharer.SharedPost post) {
        JsonObject body = new JsonObject();
        body.addProperty("chat_id", chat);
        body.addProperty("photo", post.imageUrl());
        body.addProperty("caption", text(post, CAPTION_LIMIT));
        body.addProperty("parse_mode", "HTML");
        return body;
    }

    /** Builds a {@code sendMessage} body. */
    static JsonObject messageRequest(String chat, SocialSharer.SharedPost post) {
        // Ask for a link preview of the post URL with large media.
        JsonObject preview = new JsonObject();
        preview.addProperty("url", post.url());
        preview.addProperty("prefer_large_media", true);

        JsonObject body = new JsonObject();
        body.addProperty("chat_id", chat);
        body.addProperty("text", text(post, MESSAGE_LIMIT));
        body.addProperty("parse_mode", "HTML");
        body.add("link_preview_options", preview);
        return body;
    }

    /**
     * Builds the HTML caption/message: an escaped, truncated title in bold, the escaped description,
     * and the bare, escaped link at the end, each separated by a blank line.
     */
    static String text(SharedPost post, int limit) {
        // post.url() must not be null; title and description may be.
        String url = post.url().strip();
        String title = post.title() == null ? "" : post.title().strip();
        String description = post.description() == null ? "" : post.description().strip();

        // The URL is last and must never be cut: it is the whole point of the share.
        title = truncate(title, Math.max(0, limit - url.length() - 2));
        // The two blank-line separators take four characters; the description is dropped when
        // fewer than 20 characters of room remain for it.
        int room = limit - title.length() - url.length() - 4;
        // Lengths are UTF-16 chars counted before escaping. With limit 1024 and a 60-char URL the
        // title may keep up to 962 chars; a 100-char title then leaves 1024 - 100 - 60 - 4 = 860
        // for the description.
        description = room >= 20 ? truncate(description, room) : "";

        StringBuilder text = new StringBuilder();
        // An empty title or description is left out together with its blank-line separator; the
        // URL is always appended.
        if (!title.isEmpty()) {
            text.append("<b>").append(escape(title)).append("</b>\n\n");
        }
        if (!description.isEmpty()) {
            text.append(escape(description)).append("\n\n");
        }
        text.append(escape(url));
        return text.toString();
    }

    /**
     * Normalizes a chat reference to what Telegram accepts: a numeric id or an {@code @username}.
     * Accepts {@code -100…}, {@code @name}, {@code name} and {@code t.me/name} forms.
     * Returns {@code null} for a blank reference.
     */
    static String normalizeChat(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String chat = raw.strip()
                .replaceFirst("^(?i)(https?://)?(www\\.)?(t|telegram)\\.me/", "")
                .replaceAll("/+$", "");
        if (chat.matches("-?\\d+") || chat.startsWith("@")) {
            return chat;
        }
        return "@" + chat;
    }

    /**
     * The public link to the message that was just sent, when one exists: chats with a public
     * username, or whose chat id is of the {@code -100…} form, have a {@code t.me} permalink;
     * otherwise this returns {@code null}.
     */
    static String messageLink(JsonObject result) {
        if (!result.has("message_id") || !result.has("chat")) {
            return null;
        }
        long messageId = result.get("message_id").getAsLong();
        JsonObject chat = result.getAsJsonObject("chat");
        if (chat.has("username")) {
            return "https://t.me/" + chat.get("username").getAsString() + "/" + messageId;
        }
        if (chat.has("id")) {
            String id = chat.get("id").getAsString();
            if (id.startsWith("-100")) {
                return "https://t.me/c/" + id.substring(4) + "/" + messageId;
            }
        }
        return null;
    }

    /** Removes the bot token from (echoed) error text so it is never exposed. */
    static String redact(String message, String token) {
        if (message == null) {
            return "Telegram request failed";
        }
        return message.replace(token, "<bot-token>");
    }

    private static String truncate(String value, int max) {
        if (value.length() <= max) {
            return value;
        }
        // With max 0 or 1 there is no room for a character plus the ellipsis.
        if (max <= 1) {
            return "";
        }
        // Avoid leaving a lone high surrogate before the ellipsis when the cut lands inside an
        // emoji or other non-BMP character.
        int end = max - 1;
        if (Character.isHighSurrogate(value.charAt(end - 1))) {
            end--;
        }
        // One char is reserved for the ellipsis, so the result never exceeds max: "Hello world"
        // with max 6 gives "Hello…". stripTrailing() can make it shorter still.
        return value.substring(0, end).stripTrailing() + "…";
    }

    private static String escape(String value) {
        // "&" is replaced first so the "&" in the entities added for "<" and ">" is not escaped a
        // second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            // Malformed JSON or a non-object value yields null, which call() treats as a failed
            // response.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /** Carries the HTTP status so {@link #share} can decide whether a photo failure warrants a fallback. */
    private static final class TelegramException extends IOException {
        private final int code;

        TelegramException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
