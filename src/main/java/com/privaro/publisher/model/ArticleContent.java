package com.privaro.publisher.model;

public record ArticleContent(String originalTitle, String publishTitle, String bodyHtml,
                             String imageUrl, String customSlug, SeoMetadata seo) {

    /** Canonical constructor: normalizes a missing SEO block to {@link SeoMetadata#empty()}. */
    public ArticleContent {
        // After this, seo is never null, so imageAlt() and the other accessors can use it without
        // a check.
        seo = seo == null ? SeoMetadata.empty() : seo;
    }

    public ArticleContent(String originalTitle, String publishTitle, String bodyHtml,
                          String imageUrl, String customSlug) {
        this(originalTitle, publishTitle, bodyHtml, imageUrl, customSlug, SeoMetadata.empty());
    }

    /**
     * The alt text for this article's image: the generated {@linkplain SeoMetadata#imageAlt()
     * alt text} when present, else the {@code publishTitle}.
     */
    public String imageAlt() {
        return seo.hasImageAlt() ? seo.imageAlt() : publishTitle;
    }

    public String contentHtml() {
        // A null or blank imageUrl returns the body alone, with no image wrapper.
        if (imageUrl != null && !imageUrl.isBlank()) {
            return "<div style=\"text-align: center; margin-bottom: 20px;\">"
                    + "<img src=\"" + escapeHtmlAttribute(imageUrl) + "\""
                    + " alt=\"" + escapeHtmlAttribute(imageAlt()) + "\""
                    + " style=\"max-width:100%; height:auto;\"/>"
                    + "</div>" + bodyHtml;
        }
        return bodyHtml;
    }

    private static String escapeHtmlAttribute(String value) {
        if (value == null) {
            return "";
        }
        // The & is replaced first; otherwise the entities added by later replacements would be
        // escaped again (" would become &amp;quot;).
        return value
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
