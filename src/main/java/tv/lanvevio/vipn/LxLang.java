/*
 * Translates fixed UI text between Arabic and English through one static flag and flat pair
 * tables, each laid out as source then target at even and odd indices. With en false, t() maps
 * English labels to Arabic; with en true it maps Arabic to English. In each mode an exact-match
 * table is checked first and returns at once. Otherwise a substring table rewrites every matching
 * fragment in order, so dynamic text such as a number after a label keeps its tail.
 */
package tv.lanvevio.vipn;

/**
 * Lanvevio UI language — Arabic by default, English when set("en") is called.
 * Fixed UI labels are swapped by exact match or by substring replacement;
 * any other text is returned as-is.
 */
public class LxLang {
  /**
   * Read on every t() call, so set() affects only text translated afterwards.
   */
  public static boolean en = false;

  public static void set(String v) { en = "en".equals(v); }

  /**
   * English-to-Arabic pairs, used only when en is false. Every table must keep an even length, or
   * the i+1 lookup in t() overruns it.
   */
  private static final String[] menuLabels = {
    "Episodes","الحلقات","Audio","الصوت","Subtitles","الترجمة",
    "Speed","السرعة","Aspect Ratio","أبعاد الصورة","Next Episode","الحلقة التالية"
  };
  /**
   * Arabic-to-English pairs, used only when en is true.
   */
  private static final String[] settingsLabels = {
    "الصوت","Audio","الترجمة","Subtitles","عادي","Normal","الإعدادات","Settings",
    "إلغاء","Cancel","من البداية","From the beginning","‹ رجوع","‹ Back",
    // sub-panel labels (Audio/Subtitle/Speed/Aspect)
    "مسار الصوت","Audio track","بدون صوت","No audio","أبعاد الصورة","Aspect ratio",
    "سرعة التشغيل","Playback speed","فك الترميز","Decoder","عادي (1x)","Normal (1x)",
    "ملاءمة الشاشة","Fit to screen","تكبير (ملء بدون مط)","Zoom (fill, no stretch)",
    "مط (ملء كامل)","Stretch (fill)","الحجم الأصلي","Original size",
    "إيقاف الترجمة","Subtitles off",
    // Next/Previous captions
    "التالية  ›","Next  ›","‹  السابقة","‹  Previous"
  };
  /**
   * Keys carry their leading spaces and trailing "(" so only menu-style strings match, e.g. "
   * Speed (1.5x)" becomes "  السرعة (1.5x)".
   */
  private static final String[] playerMenuLabels = {
    "  Episodes","  الحلقات","  Aspect Ratio","  أبعاد الصورة","  Speed (","  السرعة (",
    "  Audio","  الصوت","  Subtitles","  الترجمة","  Next Episode","  الحلقة التالية",
    "Resume from ","استكمال من "
  };
  /** Player hints, status popups, picker/toast text. */
  private static final String[] playerHintLabels = {
    "↺  من البداية","↺  From the beginning","▶  شغّل الآن","▶  Play now",
    "●  بث مباشر","●  LIVE","الحلقة التالية خلال ","Next episode in ",
    "القناة التالية ›","Next channel ›","‹ القناة السابقة","‹ Previous channel",
    "اختيار الترجمة وتظبيط توقيتها","Choose subtitles and adjust their timing",
    "اختيار مسار الصوت / اللغة","Choose audio track / language",
    "لو الفيديو مش شغال كويس هنا","If the video doesn't play well here",
    "تشغيل بـ VLC","Play with VLC",
    "بالعتاد (HW) \u2013 أسرع وأخف","Hardware (HW) \u2013 faster, lighter",
    "بالعتاد (HW) \u2013 أسرع","Hardware (HW) \u2013 faster",
    "برمجي (SW) \u2013 لو الصورة خضرا أو بتقطّع","Software (SW) \u2013 if the picture is green or stutters",
    "برمجي (SW)","Software (SW)",
    "فك ترميز بالعتاد","Hardware decoding","فك ترميز برمجي","Software decoding",
    "مفيش ترجمة في الملف ده","No subtitles in this file",
    "مفيش مسارات صوت إضافية","No extra audio tracks",
    "تأخير الترجمة \u200e\u22120.5 ث","Delay subtitles \u200e\u22120.5 s",
    "تقديم الترجمة \u200e+0.5 ث","Advance subtitles \u200e+0.5 s",
    "فرق الترجمة ","Subtitle offset ",
    "استكمال من ","Resume from ",
    "المشغّل: ","Player: ",
    "قناة رقم ","Channel ",
    "الإضاءة ","Brightness ",
    "الصوت ","Volume ",
    "  (ستيريو)","  (stereo)",
    "مسار ","Track ",
    " ث  ·  "," s  ·  ",
    " ث\n"," s\n"
  };

  /** Translates a fixed UI label into the current language; other text is returned as-is. */
  public static String t(String s) {
    // Null and empty input come back unchanged.
    if (s == null || s.isEmpty()) return s;
    if (!en) {
      for (int i = 0; i < menuLabels.length; i += 2) {
        if (menuLabels[i].equals(s)) return menuLabels[i+1];
      }
      // Substring replacement for dynamic strings (e.g. "  Speed (1.5x)")
      for (int i = 0; i < playerMenuLabels.length; i += 2) {
        // The loop keeps going after a hit, so several pairs can rewrite one string, each acting
        // on the result of the one before.
        if (s.contains(playerMenuLabels[i])) s = s.replace(playerMenuLabels[i], playerMenuLabels[i+1]);
      }
      return s;
    }
    // An exact match wins here before any substring pass, so "الصوت" alone becomes "Audio", while
    // "الصوت 50%" misses here and later becomes "Volume 50%" through the "الصوت " key.
    for (int i = 0; i < settingsLabels.length; i += 2) {
      if (settingsLabels[i].equals(s)) return settingsLabels[i+1];
    }
    for (int i = 0; i < playerHintLabels.length; i += 2) {
      // Order matters: the longer "بالعتاد (HW) – أسرع وأخف" comes before its prefix "بالعتاد (HW)
      // – أسرع". If the prefix came first, "وأخف" would be left untranslated.
      if (s.contains(playerHintLabels[i])) s = s.replace(playerHintLabels[i], playerHintLabels[i+1]);
    }
    return s;
  }
}
