/*
 * Runs ArticlePublishingService.generateContent end to end with fake content and image providers
 * registered in ProviderRegistry. It checks how a profile with Arabic content but an English title
 * and slug splits the original and translated titles across article text, slug and image search.
 * The fakes record the titles they receive, so the test can see which title reached which
 * provider. restore puts the built-in providers back and deletes the saved profile after each run.
 */
package com.privaro.publisher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privaro.publisher.model.ArticleContent;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.model.PublishingProfile;
import com.privaro.publisher.provider.ContentGenerator;
import com.privaro.publisher.provider.ImageProvider;
import com.privaro.publisher.provider.OpenAIContentGenerator;
import com.privaro.publisher.provider.ProviderRegistry;
import com.privaro.publisher.provider.UnsplashImageProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ArticlePublishingServiceTest {

    /**
     * The nanoTime suffix keeps the profile id unique, so the saved profile cannot collide with
     * one from another run.
     */
    private final String blogId = "test-blog-" + System.nanoTime();
    private final List<String> articleTitles = new ArrayList<>();
    private final List<String> imageQueries = new ArrayList<>();

    @AfterEach
    void restore() throws Exception {
        ProviderRegistry.resetToBuiltIns();
        PublishingProfileService.getInstance().deleteProfile(blogId);
    }

    @Test
    void englishTitleProfileGetsTheTranslatedTitleInArticleSlugAndImageQuery() throws Exception {
        // Registered under the built-ins' ids, so the configured provider (as TranslationService
        // reads it) and the profile's both reach these instead of the network.
        ProviderRegistry.register(new ContentGenerator() {
            public String id() { return OpenAIContentGenerator.ID; }
            public String displayName() { return "test"; }
            public boolean isConfigured() { return true; }
            // Returns one h2 heading and 1100 words of body, above the 1000 words the long length
            // needs in ArticleQualityCheckTest.
            public String generateArticle(String topic, String language) {
                articleTitles.add(topic);
                return "<h2>" + topic + "</h2><p>" + "word ".repeat(1100) + "</p>";
            }
            public String complete(String prompt) {
                // Translation prompts get the English title wrapped in curly quotes, which the
                // service must strip; any other prompt gets an empty JSON object.
                return prompt.startsWith("Translate") ? "\u201CHome Gardening Tips\u201D" : "{}";
            }
        });
        ProviderRegistry.register(new ImageProvider() {
            public String id() { return UnsplashImageProvider.ID; }
            public String displayName() { return "test"; }
            public boolean isConfigured() { return true; }
            // Records the query so the test can prove the image search used the translated title.
            public String imageForArticle(String title) {
                imageQueries.add(title);
                return "https://images.example/garden.jpg";
            }
        });
        PublishingProfile profile = new PublishingProfile(blogId);
        profile.setAiProvider(OpenAIContentGenerator.ID);
        profile.setImageProvider(UnsplashImageProvider.ID);
        profile.setContentLanguage("arabic");
        profile.setTitleLanguage("english");
        profile.setSlugType("english");
        // The profile is saved through the shared PublishingProfileService under the same blog id
        // as the target passed to generateContent.
        PublishingProfileService.getInstance().saveProfile(profile);

        ArticleContent article = ArticlePublishingService.generateContent("نصائح البستنة المنزلية",
                PublishTarget.ofBlogger(blogId, "Test blog", "https://blog.example"), null);

        assertEquals("نصائح البستنة المنزلية", article.originalTitle());
        assertEquals("Home Gardening Tips", article.publishTitle());
        // The slug is built from the translated English title, lower-cased and joined with
        // hyphens.
        assertEquals("home-gardening-tips", article.customSlug());
        assertEquals(List.of("Home Gardening Tips"), imageQueries);
        // The content language stays Arabic, so the article is written from the original title.
        assertEquals(List.of("نصائح البستنة المنزلية"), articleTitles);
        assertEquals("https://images.example/garden.jpg", article.imageUrl());
        // The body is wrapped in a div ahead of the generated heading; the body itself is the
        // failure message.
        assertTrue(article.bodyHtml().startsWith("<div><h2>"), article.bodyHtml());
    }
}
