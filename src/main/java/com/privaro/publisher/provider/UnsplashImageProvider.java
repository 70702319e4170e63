package com.privaro.publisher.provider;

import com.privaro.publisher.service.ConfigService;
import com.privaro.publisher.service.KeyCheck;
import com.privaro.publisher.service.UnsplashService;

import java.io.IOException;
import java.util.Set;

/**
 * {@link ImageProvider} backed by Unsplash. The actual API calls are delegated to
 * {@link UnsplashService} — this class only keeps the credential fresh: if the key is saved in the
 * settings while the app is running, the next call rebuilds the client with it.
 */
public class UnsplashImageProvider implements ImageProvider {

    public static final String ID = "unsplash";

    private final ConfigService configService = ConfigService.getInstance();

    private UnsplashService client;
    private String clientKey;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "Unsplash";
    }

    @Override
    public String apiKeySetting() {
        return ConfigService.UNSPLASH_API_KEY;
    }

    @Override
    public String apiKeyPage() {
        return "https://unsplash.com/oauth/applications";
    }

    @Override
    public KeyCheck.Result checkKey(String apiKey) {
        return KeyCheck.unsplash(apiKey);
    }

    @Override
    public boolean isConfigured() {
        String key = configService.getUnsplashKey();
        return key != null && !key.isBlank();
    }

    @Override
    public String imageForArticle(String articleTitle) throws IOException {
        return client().searchImage(articleTitle);
    }

    @Override
    public String imageForArticle(String articleTitle, Set<String> photosToAvoid) throws IOException {
        return client().searchImage(articleTitle, photosToAvoid);
    }

    /**
     * Synchronized so the key check and the rebuild of client and clientKey happen as one step; a
     * caller never gets a client paired with a different key.
     */
    private synchronized UnsplashService client() {
        String key = configService.getUnsplashKey();
        if (key == null || key.isBlank()) {
            throw new IllegalStateException("مفتاح Unsplash غير موجود. الرجاء إضافته في الإعدادات.");
        }
        // Any change of the stored key, including whitespace, rebuilds the client on the next
        // call; a removed key throws instead of reusing the old client.
        if (client == null || !key.equals(clientKey)) {
            client = new UnsplashService(key);
            clientKey = key;
        }
        return client;
    }
}
