package com.privaro.publisher.service;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.blogger.Blogger;
import com.google.api.services.blogger.BloggerScopes;
import com.google.api.services.blogger.model.Blog;
import com.google.api.services.blogger.model.BlogList;
import com.google.api.services.blogger.model.Post;
import com.google.api.services.blogger.model.PostList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privaro.publisher.util.AppPaths;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.log4j.Log4j2;

/**
 * Google sign-in (the installed-app OAuth flow for the client in {@code credentials.json}) and the
 * Blogger API v3 calls behind blogs, labels and publishing. Only {@link #login()} ever opens a
 * browser; every other call uses the sign-in stored under the data folder.
 */
@Log4j2
public class BloggerService {

    private static final BloggerService INSTANCE = new BloggerService();

    private static final String APPLICATION_NAME = "Nova Publisher";
    static final String USERINFO_URL = "https://www.googleapis.com/oauth2/v2/userinfo";
    private static final List<String> SCOPES =
            List.of(BloggerScopes.BLOGGER, "https://www.googleapis.com/auth/userinfo.email");
    /** Folder under the data directory that holds the stored tokens. */
    static final String TOKENS_FOLDER = "tokens";
    private static final String USER_ID = "user";
    /** Longest slug either generator returns. */
    static final int MAX_SLUG_LENGTH = 60;

    static final String NOT_SIGNED_IN = "لم يتم تسجيل الدخول إلى Google. سجّل الدخول أولاً.";

    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    // The JDK's own trust store and name resolution, not Google's bundled trust store.
    private final HttpTransport transport = new NetHttpTransport();

    private volatile Credential credential;
    /** The receiver of a sign-in waiting for the browser; cancelLogin() takes it away. */
    private final AtomicReference<LocalServerReceiver> pendingReceiver = new AtomicReference<>();

    private BloggerService() {
    }

    public static BloggerService getInstance() {
        return INSTANCE;
    }

    /**
     * Signs in with Google. A stored sign-in is reused without a browser; otherwise the browser
     * opens on Google's consent page and this waits until it answers or {@link #cancelLogin()}.
     *
     * @throws FileNotFoundException if no {@code credentials.json} is found
     */
    public void login() throws IOException {
        Path secretsFile = locateCredentialsFile().orElseThrow(() -> new FileNotFoundException(
                "لم يتم العثور على ملف " + GoogleCredentialsFile.FILE_NAME
                        + ". ضعه في مجلد بيانات البرنامج: " + AppPaths.dataDir()));
        GoogleAuthorizationCodeFlow flow = buildFlow(secretsFile);

        LocalServerReceiver receiver = new LocalServerReceiver();
        pendingReceiver.set(receiver);
        try {
            credential = new AuthorizationCodeInstalledApp(flow, receiver).authorize(USER_ID);
            log.info("Signed in to Google");
        } catch (IOException | RuntimeException e) {
            // A cancelled receiver hands back no code, so the flow fails; report it as cancelled.
            if (pendingReceiver.get() != receiver) {
                throw new IOException("تم إلغاء تسجيل الدخول إلى Google.", e);
            }
            throw e;
        } finally {
            pendingReceiver.compareAndSet(receiver, null);
        }
    }

    /** Ends a sign-in that waits for the browser, so that {@link #login()} fails. */
    public void cancelLogin() {
        LocalServerReceiver receiver = pendingReceiver.getAndSet(null);
        if (receiver == null) return;
        try {
            receiver.stop();
            log.info("Google sign-in cancelled");
        } catch (IOException e) {
            log.warn("Could not stop the sign-in receiver: {}", e.getMessage());
        }
    }

    /** Forgets the stored sign-in (logout, or a new credentials file). */
    public void clearCredentials() {
        credential = null;
        try {
            StoredCredential.getDefaultDataStore(dataStoreFactory()).clear();
            log.info("Stored Google sign-in cleared");
        } catch (IOException e) {
            log.error("Could not clear the stored Google sign-in", e);
        }
    }

    public boolean hasCredentialsFile() {
        return locateCredentialsFile().isPresent();
    }

    /** The signed-in account's e-mail, or null when Google gives none. */
    public String getUserEmail() throws IOException {
        String body = transport.createRequestFactory(requireCredential())
                .buildGetRequest(new GenericUrl(USERINFO_URL))
                .execute()
                .parseAsString();
        JsonElement root = JsonParser.parseString(body);
        if (!root.isJsonObject()) return null;
        JsonObject json = root.getAsJsonObject();
        return json.has("email") && !json.get("email").isJsonNull() ? json.get("email").getAsString() : null;
    }

    /** The signed-in account's blogs. */
    public List<Blog> getMyBlogs() throws IOException {
        BlogList blogs = blogger().blogs().listByUser("self").execute();
        return blogs.getItems() != null ? blogs.getItems() : List.of();
    }

    /** Each label of the blog's posts and how many posts carry it, over all pages. */
    public Map<String, Integer> getLabelsWithCount(String blogId) throws IOException {
        Blogger blogger = blogger();
        Map<String, Integer> counts = new TreeMap<>();
        String pageToken = null;
        do {
            PostList page = blogger.posts().list(blogId)
                    .setFetchBodies(false)
                    .setMaxResults(500L)
                    .setPageToken(pageToken)
                    .execute();
            if (page.getItems() != null) {
                for (Post post : page.getItems()) {
                    if (post.getLabels() == null) continue;
                    for (String label : post.getLabels()) counts.merge(label, 1, Integer::sum);
                }
            }
            pageToken = page.getNextPageToken();
        } while (pageToken != null && !pageToken.isBlank());
        return counts;
    }

    /**
     * Publishes (or saves as a draft) a post and returns its id. Blogger takes the permalink from
     * the title a post first carries, so a custom slug is inserted as the title and the real title
     * is set afterwards.
     */
    public String publishPost(String blogId, String title, String html, List<String> labels,
                              boolean draft, String customSlug) throws IOException {
        Blogger blogger = blogger();
        boolean slugged = customSlug != null && !customSlug.isBlank();
        Post post = new Post()
                .setTitle(slugged ? customSlug : title)
                .setContent(html)
                .setLabels(labels);
        Post created = blogger.posts().insert(blogId, post).setIsDraft(draft).execute();
        if (slugged) {
            created = blogger.posts().update(blogId, created.getId(), created.setTitle(title)).execute();
        }
        log.info("Blogger post {} {} on blog {}", created.getId(), draft ? "saved as draft" : "published", blogId);
        return created.getId();
    }

    public String getPostUrl(String blogId, String postId) throws IOException {
        return blogger().posts().get(blogId, postId).execute().getUrl();
    }

    /**
     * Slug from the title's own letters and digits (Arabic kept), lower-cased, every other run of
     * characters one hyphen; null when nothing is left.
     */
    public static String generateSlugFromTitle(String title) {
        if (title == null) return null;
        // Diacritics (harakat) are dropped rather than turned into hyphens inside a word.
        return slug(title.replaceAll("\\p{M}+", ""), "[^\\p{L}\\p{N}]+");
    }

    /** Slug from the English title's ASCII letters and digits; null when nothing is left. */
    public static String generateEnglishSlug(String englishTitle) {
        if (englishTitle == null) return null;
        return slug(englishTitle, "[^a-z0-9]+");
    }

    private static String slug(String text, String separators) {
        String slug = text.toLowerCase(Locale.ROOT).replaceAll(separators, "-");
        slug = trimHyphens(slug);
        if (slug.length() > MAX_SLUG_LENGTH) {
            // Cut at the last word boundary that fits, unless the first word alone is too long.
            int cut = slug.lastIndexOf('-', MAX_SLUG_LENGTH);
            slug = trimHyphens(slug.substring(0, cut > 0 ? cut : MAX_SLUG_LENGTH));
        }
        return slug.isEmpty() ? null : slug;
    }

    private static String trimHyphens(String s) {
        return s.replaceAll("^-+|-+$", "");
    }

    private Blogger blogger() throws IOException {
        return new Blogger.Builder(transport, JSON_FACTORY, requireCredential())
                .setApplicationName(APPLICATION_NAME)
                .build();
    }

    /** The current sign-in, else the stored one; never opens a browser. */
    private Credential requireCredential() throws IOException {
        Credential current = credential;
        if (current != null) return current;
        Optional<Path> secretsFile = locateCredentialsFile();
        if (secretsFile.isPresent()) {
            Credential stored = buildFlow(secretsFile.get()).loadCredential(USER_ID);
            if (stored != null) {
                credential = stored;
                return stored;
            }
        }
        throw new IllegalStateException(NOT_SIGNED_IN);
    }

    private GoogleAuthorizationCodeFlow buildFlow(Path secretsFile) throws IOException {
        GoogleClientSecrets secrets;
        try (Reader reader = Files.newBufferedReader(secretsFile, StandardCharsets.UTF_8)) {
            secrets = GoogleClientSecrets.load(JSON_FACTORY, reader);
        }
        return new GoogleAuthorizationCodeFlow.Builder(transport, JSON_FACTORY, secrets, SCOPES)
                .setDataStoreFactory(dataStoreFactory())
                .setAccessType("offline")
                .build();
    }

    private static FileDataStoreFactory dataStoreFactory() throws IOException {
        return new FileDataStoreFactory(AppPaths.dataDir().resolve(TOKENS_FOLDER).toFile());
    }

    private static Optional<Path> locateCredentialsFile() {
        return GoogleCredentialsFile.locate(AppPaths.dataDir(), jarDir(), Paths.get("").toAbsolutePath());
    }

    /** The folder of the running jar (or the classes folder when not run from a jar). */
    private static Path jarDir() {
        try {
            Path location = Paths.get(BloggerService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isRegularFile(location) ? location.getParent() : location;
        } catch (Exception e) {
            return null;
        }
    }
}
