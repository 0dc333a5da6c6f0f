/*
 * Supplies the default Turkish text for the desktop UI, grouped by screen: home and intro, theme
 * descriptions, settings headers, subtitle options, history dialogs and live or EPG labels. Every
 * value is an independent public property initialised here, so an AppStrings instance starts fully
 * populated, and any single entry can be reassigned without touching the others.
 */
package com.obdadex.iptvstream.desktop.util

// Localized UI strings; every entry is a mutable property so it can be replaced at runtime.
class AppStrings {

    var playLiveChannel: String = "Canlı Kanalı Oynat"
    var homeTagline: String = "Canlı kanallar, filmler, diziler, dizi bölüm adları ve EPG rehberi."
    var previous: String = "Önceki"
    var nextItem: String = "Sıradaki"
    var themeDescOcean: String = "Derin denizlerin huzurlu renkleri."
    var themeDescViolet: String = "Gizemli ve sofistike mor tonları."
    var themeDescIce: String = "Berrak ve ferah buzul maviliği."
    var themeDescAmoled: String = "Saf siyah üzerine dramatik kontrastlar."
    var themeDescEmerald: String = "Gözleri dinlendiren zengin yeşil tonları."
    var themeDescSunset: String = "Günbatımının sıcak oranj ve pembe renkleri."
    var themeDescCyber: String = "Neon punk estetiğiyle cesur renkler."
    var themeDescArctic: String = "Dondurucu soğukta arınmış teknoloji."
    /**
     * Descriptions from here through themeDescSolarFlare end with a "(soon)" marker that is part
     * of the text itself, so it shows wherever the description is rendered until the value is
     * replaced.
     */
    var themeDescEmber: String = "Ateşin sıcaklığını yansıtan enerjik renkler. (soon)"
    var themeDescObsidianFire: String = "Obsidyenin soğukluğunda gizlenmiş gizemli bir kırmızı. (soon)"
    var themeDescBloodRuby: String = "Doymuş bordonun derinlikindeki saf tutku. (soon)"
    var themeDescVolcanicGold: String = "Kızgın lavın dibinde parlayan altın toprakların sıcaklığı. (soon)"
    var themeDescCopperBronze: String = "Yılların patinalı dokusunu taşıyan bu palet eski metal sarı ve simsiyah katmanları buluşturuyor. (soon)"
    var themeDescInfernoCoral: String = "Saf kor kırmızısını pembe sıcaklığıyla buluşturan bu tema cesur bir karşıtlık sunuyor. (soon)"
    var themeDescSolarFlare: String = "Daha önce simsiyah gölgelere gömülmüş kırmızı ve parlak altın tekrar gün ışığına çıkıyor. (soon)"
    var introLiveBadge: String = "CANLI"
    var introConnecting: String = "BAĞLANILIYOR..."
    var introSkip: String = "Geç"
    var introAnimTitle: String = "Projeksiyon Başlıyor"
    var introAnimSub: String = "My IPTV Desktop"
    var allCategories: String = "Tüm Kategoriler"

    // ── Settings section headers ─────────────────────────────────
    var settingsSecAccount: String = "HESAP"
    /**
     * Section headers are stored already in capitals, and nothing in this class changes their
     * case, so a replacement value must supply its own casing.
     */
    var settingsSecLanguage: String = "DİL"
    var settingsSecAppearance: String = "GÖRÜNÜM"
    var settingsSecPlayback: String = "OYNATMA"
    var settingsSecSubtitles: String = "ALTYAZI"
    var settingsSecParental: String = "EBEVEYN KONTROLÜ"
    var settingsSecData: String = "VERİ"

    // ── Subtitle settings ─────────────────────────────────────────
    var subBoldLabel: String = "Kalın"
    var subPreviewLabel: String = "Önizleme"
    var subPreviewSample: String = "Örnek altyazı metni"
    var subSizeSmall: String = "Küçük"
    var subSizeNormal: String = "Normal"
    var subSizeLarge: String = "Büyük"
    var subSizeXl: String = "Çok Büyük"
    var subSizeHuge: String = "Dev"
    var fontStyleLabel: String = "Yazı Stili"
    var styleNormal: String = "Normal"
    /**
     * Holds the same text as subBoldLabel, but the two are separate properties, so reassigning one
     * leaves the other unchanged; styleNormal and subSizeNormal share text in the same way.
     */
    var styleBold: String = "Kalın"
    var styleItalic: String = "İtalik"
    var styleBoldItalic: String = "Kalın İtalik"
    var edgeLabel: String = "Kenar"
    var edgeShadow: String = "Gölge"
    var edgeOutline: String = "Dış Hat"
    var edgeNone: String = "Yok"
    var subtitleReset: String = "Sıfırla"

    // ── History dialogs ───────────────────────────────────────────
    var fileDeleteQ: String = "Dosyayı Sil?"
    var clearList: String = "Listeyi Temizle"

    // ── Generic / history / live ─────────────────────────────────
    var hideLabel: String = "Gizle"
    /**
     * The %s placeholder takes one argument when passed to String.format; for example, "12:30"
     * gives "Son konum: 12:30".
     */
    var lastPositionFmt: String = "Son konum: %s"
    var seriesLabel: String = "DIZI"
    var movieVideoLabel: String = "FILM/VIDEO"
    var errorLabel: String = "Hata"
    var refreshLabel: String = "Yenile"
    /**
     * The %d placeholder needs an integer argument; for example, 5 gives "5 kanal", and a
     * non-integer argument makes String.format throw.
     */
    var epgChannelCountFmt: String = "%d kanal"
    var playAction: String = "Oynat"
    /**
     * The trailing space keeps text appended to this prefix from running into the colon.
     */
    var failedPrefix: String = "Basarisiz: "
    var historyClearRetryFailed: String = "Ogeyi temizle ve yeniden baslat basarisiz"
    var channelWord: String = "kanal"
    var notInCatalog: String = "Streamora'daki katalogumuzun disinda"
    /**
     * Formatted like epgChannelCountFmt; for example, 3 gives "3 kanal eklendi".
     */
    var channelsAddedFmt: String = "%d kanal eklendi"
}
