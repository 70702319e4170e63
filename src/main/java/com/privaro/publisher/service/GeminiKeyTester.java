/*
 * Command-line probe that takes a Gemini API key as its first argument and lists the models
 * available under the v1beta and v1 paths of the Generative Language API. For each version it
 * prints the HTTP status and the raw response body. The calls are synchronous, so the v1 output
 * always follows the v1beta output.
 */
package com.privaro.publisher.service;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class GeminiKeyTester {

    public static void main(String[] args) {
        // Pass the API key as the first argument — never hardcode secrets.
        String testApiKey = args.length > 0 && args[0] != null && !args[0].isBlank()
                ? args[0].trim() : null;
        // A missing, null or blank argument prints a usage hint and exits before any request is
        // made; otherwise the key has been trimmed.
        if (testApiKey == null) {
            System.out.println("ضع مفتاح API كوسيط عند التشغيل: GeminiKeyTester <API_KEY>");
            return;
        }
        // listModels catches its own exceptions, so a failed v1beta call does not stop the v1
        // call.
        listModels(testApiKey, "v1beta");
        listModels(testApiKey, "v1");
    }

    private static void testApiKey(String testApiKey) {
        String url = "https://generativelanguage.googleapis.com/v1beta/models/gemini-1.5-flash:generateContent?key=" + testApiKey;

        // JSON Payload مصغر جدًا
        String jsonPayload = "{\"contents\": [{\"parts\":[{\"text\": \"Hi\"}]}]}";

        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonPayload))
                .build();

        System.out.println("جاري فحص المفتاح... يرجى الانتظار");

        client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    System.out.println("--- نتيجة الاختبار ---");
                    System.out.println("Status Code: " + response.statusCode());

                    if (response.statusCode() == 200) {
                        System.out.println("✅ نجاح: المفتاح يعمل والخدمة مفعلة.");
                    } else {
                        System.out.println("❌ فشل: يوجد مشكلة في المفتاح/الإعدادات/الموديل.");
                        System.out.println("تفاصيل الخطأ: " + response.body());

                        // تحليل سريع للكود الشائع
                        analyzeError(response.statusCode());
                    }
                })
                .join(); // انتظار اكتمال الطلب
    }

    private static void analyzeError(int code) {
        switch (code) {
            case 400:
                System.out.println("نصيحة: الطلب (JSON) غير سليم.");
                break;
            case 403:
                System.out.println("نصيحة: المفتاح صحيح لكن API غير مفعلة/صلاحيات غير كافية.");
                break;
            case 404:
                System.out.println("نصيحة: الموديل/المسار غير صحيح (جرب v1beta مع 1.5-flash).");
                break;
            default:
                System.out.println("نصيحة: تحقق من الشبكة أو القيود.");
                break;
        }
    }

    private static void listModels(String apiKey, String version) {
        // List the models available under the given API version
        String url = "https://generativelanguage.googleapis.com/" + version + "/models?key=" + apiKey;

        // No request timeout is set, so send blocks until the server answers or the connection
        // fails.
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .GET()
                .build();

        System.out.println("---- ListModels (" + version + ") ----");
        try {
            // A non-2xx status does not count as a failure here: the status and body are printed
            // either way, and only transport-level exceptions reach the catch.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            System.out.println("Status Code: " + response.statusCode());
            System.out.println(response.body());
        } catch (Exception e) {
            // Only the exception message is printed, with no stack trace.
            System.out.println("Failed to call ListModels: " + e.getMessage());
        }
    }

}
