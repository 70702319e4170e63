package com.privaro.publisher.model;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Bir yayınlama denemesinin özet kaydı. Deneme başarılı da olsa hatalı da olsa
 * tutulur.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PublishLog {

    /** Yayınlanmaya çalışılan yazının başlığı. */
    private String title;

    /** Hedef blogun görünen adı. */
    private String blogName;

    /** Hedef blog kimliği. */
    private String blogId;

    /** Başarılıysa oluşturulan postun ID'si. */
    private String postId;

    /** Başarılıysa yayınlanan postun URL'i. */
    private String postUrl;

    /** Yazının kategorisi. */
    private String category;

    /** Kaydın oluşturulduğu an. */
    private LocalDateTime publishDate;

    /** SUCCESS / FAILED. */
    private String status;

    /** Başarısızlıkta hata mesajı. */
    private String errorMessage;

    /** Yayınlama draft olarak mı yapıldı? */
    private boolean draft;

    /** Yazının paylaşıldığı yerler. */
    private List<String> sharedTo;

    /** Paylaşım hatalıysa hata mesajı. */
    private String shareError;

    /** Yazıya ait görselin URL'i. */
    private String imageUrl;

    /** SUCCESS kaydı üretir. */
    public static PublishLog success(String title, String blogName, String blogId, String postId, String postUrl,
            String category) {
        // The creation time comes from LocalDateTime.now() in the system zone, so publishDate
        // records when the log was built.
        PublishLog log = new PublishLog();
        log.setTitle(title);
        log.setBlogName(blogName);
        log.setBlogId(blogId);
        log.setPostId(postId);
        log.setPostUrl(postUrl);
        log.setCategory(category);
        log.setPublishDate(LocalDateTime.now());
        log.setStatus("SUCCESS");
        return log;
    }

    /** FAILED kaydı üretir. */
    public static PublishLog failure(String title, String blogName, String blogId, String category, String errorMessage) {
        // Failure records leave postId and postUrl null, draft false and sharedTo null.
        PublishLog log = new PublishLog();
        log.setTitle(title);
        log.setBlogName(blogName);
        log.setBlogId(blogId);
        log.setCategory(category);
        log.setPublishDate(LocalDateTime.now());
        log.setStatus("FAILED");
        log.setErrorMessage(errorMessage);
        return log;
    }

    /**
     * Matching is exact and case-sensitive. A no-arg-built log has a null status, so both
     * isSuccess and isFailed return false.
     */
    public boolean isSuccess() {
        return "SUCCESS".equals(status);
    }

    public boolean isFailed() {
        return "FAILED".equals(status);
    }

}
