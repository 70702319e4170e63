/*
 * Holds the update prompt's wording in English and Arabic as two fixed instances, and picks one
 * from a language tag. The rightToLeft component marks which set is written right to left: it is
 * false for English and true for Arabic.
 */
package com.norsavo.updater.fx;

import java.util.Locale;

/**
 * What {@link UpdatePrompt} says, in English or Arabic. In {@code available},
 * {@code requiredHeader} and {@code readyHeader} {@code %1$s} is the new version and
 * {@code %2$s} the program's name; {@code upToDate} and {@code current} take a version,
 * {@code megabytes} the megabytes fetched and the total.
 */
record Texts(String title, String upToDate, String notInstalled, String checkFailed, String available,
             String requiredHeader, String readyHeader, String requiredText, String current, String whatsNew,
             String willRestart, String updateNow, String installNow, String downloadInstaller, String openPage,
             String later, String skip, String closeProgram, String closeOthers, String cancel,
             String downloading, String megabytes, String starting, String downloadFailed,
             String installFailed, String openedInstaller, String openFailed, String ok, boolean rightToLeft) {

    /**
     * The arguments are positional and follow the record's component order. A new component
     * therefore needs a string in the same position here and in ARABIC, or the later texts land in
     * the wrong fields.
     */
    private static final Texts ENGLISH = new Texts(
            "Updates",
            "You have the latest version (%s).",
            "Updates are offered only to an installed copy of the program.",
            "Could not look for updates.",
            "%2$s %1$s is available.",
            "%2$s %1$s is a required update.",
            "%2$s %1$s has been downloaded and is ready to install.",
            "The version you have can no longer be used; update to go on working.",
            "Your version: %s",
            "What's new:",
            "The program will close while the update is installed.",
            "Update now",
            "Install now",
            "Download installer",
            "Open download page",
            "Later",
            "Skip this version",
            "Close program",
            "Close the other running copies of the program first:",
            "Cancel",
            "Downloading the update…",
            "%s MB of %s MB",
            "Starting the installer…",
            "The update could not be downloaded.",
            "The installer could not be started.",
            "The installer has been downloaded and opened. Follow its steps to finish the update:",
            "The installer has been downloaded but could not be opened. Open it yourself:",
            "OK",
            false);

    /**
     * The indexed placeholders let each language put the version and the name in its own order,
     * while callers pass them in one order. English prints the name first; these print the version
     * first.
     */
    private static final Texts ARABIC = new Texts(
            "التحديثات",
            "لديك أحدث إصدار (%s).",
            "تُعرض التحديثات على النسخة المثبّتة من البرنامج فقط.",
            "تعذّر البحث عن التحديثات.",
            "يتوفّر الإصدار %1$s من %2$s.",
            "الإصدار %1$s من %2$s تحديث إلزامي.",
            "تم تنزيل الإصدار %1$s من %2$s وهو جاهز للتثبيت.",
            "لم يعد الإصدار الذي لديك صالحًا للاستخدام؛ حدّث البرنامج لمتابعة العمل.",
            "إصدارك: %s",
            "ما الجديد:",
            "سيُغلق البرنامج أثناء تثبيت التحديث.",
            "حدّث الآن",
            "ثبّت الآن",
            "نزّل المثبّت",
            "افتح صفحة التنزيل",
            "لاحقًا",
            "تخطَّ هذا الإصدار",
            "أغلق البرنامج",
            "أغلق أولًا النسخ الأخرى العاملة من البرنامج:",
            "إلغاء",
            "جارٍ تنزيل التحديث…",
            "%s ميغابايت من %s ميغابايت",
            "جارٍ تشغيل المثبّت…",
            "تعذّر تنزيل التحديث.",
            "تعذّر تشغيل المثبّت.",
            "تم تنزيل المثبّت وفتحه. اتبع خطواته لإكمال التحديث:",
            "تم تنزيل المثبّت لكن تعذّر فتحه. افتحه بنفسك:",
            "حسنًا",
            true);

    /** The texts for a language tag such as {@code ar} or {@code ar-EG}; English for any other. */
    static Texts of(String languageTag) {
        // Only the first subtag before a hyphen or underscore counts. It is lower-cased with
        // Locale.ROOT, so the default locale's case rules play no part. For example, "AR_eg" gives
        // "ar" and "en-US" gives "en". A null tag becomes the empty string, and so does a tag with
        // a leading separator such as "-ar", whose first split part is empty.
        String language = languageTag == null ? "" : languageTag.split("[-_]")[0].toLowerCase(Locale.ROOT);
        // Anything but "ar", including the empty string, falls back to English, so this method
        // never returns null.
        return language.equals("ar") ? ARABIC : ENGLISH;
    }
}
