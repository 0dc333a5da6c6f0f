/*
 * Holds the desktop app's user-facing text, one mutable String property per message, covering
 * navigation, settings, the player HUD, downloads, the guide, accounts and error messages. Many
 * properties start as empty strings. From addons onward most start with Turkish text, and a few
 * start in English. Every property is a public var, so code holding the instance can overwrite any
 * text at any time, and readers get whatever value is current when they read it. Properties whose
 * names end in Fmt are java.util.Formatter templates using %s, %d and %%. The number, order and
 * type of their placeholders are the contract with whoever fills them.
 */
package com.obdadex.iptvstream.desktop.util

/**
 * Every property is initialized in its own declaration, so a new instance is complete as soon as
 * it is constructed and needs no further setup. languageCode is a private constructor property: it
 * stays fixed for the life of the instance and cannot be read from outside the class.
 */
class AppStrings(private val languageCode: String) {

    /**
     * The properties from here down are plain String vars with no custom setters and no checks.
     * Assigning a new value replaces the text for every later reader. A caller that copied the old
     * value into its own state keeps that old text, because Kotlin strings are immutable
     * references.
     */
    var appName = ""
    var home = ""
    var liveTv = ""
    var multiview = ""
    var multiviewSub = ""
    var multiviewPick = ""
    var multiviewAdd = ""
    var multiviewAudio = ""
    var multiviewPopout = ""
    var multiviewFullscreen = ""
    var multiviewConnWarnFmt = ""
    /**
     * Unlike its empty neighbours, this one starts with English text, so it shows a readable label
     * even if nothing ever reassigns it.
     */
    var multiviewCellLocked = "Connection limit"
    var myLists = ""
    var newList = ""
    var channelListName = ""
    var customListEmpty = ""
    var movies = ""
    var series = ""
    var epg = ""
    var favorites = ""
    var history = ""
    var watchHistory = ""
    var settings = ""
    var search = ""
    var language = ""
    var category = ""
    var seasons = ""
    var season = ""
    var episodes = ""
    var searchPlaceholder = ""
    var recentMovies = ""
    var popularSeries = ""
    var searchEverything = ""
    var movieDetails = ""
    var seriesDetails = ""
    var synopsis = ""
    var playMovie = ""
    var fetchingEpisodes = ""
    var noChannelsFound = ""
    var noChannelsSub = ""
    var noMoviesFound = ""
    var noMoviesSub = ""
    var noSeriesFound = ""
    var noSeriesSub = ""
    var noEpisodesFound = ""
    var noEpisodesSub = ""
    var noFavoriteChannels = ""
    var noFavoriteMovies = ""
    var noFavoriteSeries = ""
    var noWatchHistory = ""
    var noResultsFound = ""
    var playbackError = ""
    var playbackErrorSub = ""
    var retry = ""
    var back = ""
    var noSubtitlesAvailable = ""
    var subtitlesDisabled = ""
    var playerSettings = ""
    var playbackSpeed = ""
    var videoQuality = ""
    var audioAndSubtitles = ""
    var continueWatching = ""
    var popularMovies = ""
    var trendingSeries = ""
    var netflixOriginals = ""
    var editorsChoice = ""
    var noOverviewAvailable = ""
    var favoriteChannels = ""
    var liveChannels = ""
    var seeAll = ""
    var play = ""
    var details = ""
    var trailer = ""
    var topRated = ""
    var activePlaylistLabel = ""
    var noPlaylistConnected = ""
    var tapToAddPlaylist = ""
    var androidTvExperience = ""
    var settingsTitle = ""
    var appearanceDisplay = ""
    var appThemeMode = ""
    var languageSelection = ""
    var selectLanguage = ""
    var deviceMode = ""
    var deviceModeSubtitle = ""
    var autoDetectDevice = ""
    var mobileMode = ""
    var tvMode = ""
    var playbackEngine = ""
    var autoPlayStream = ""
    var autoPlayStreamSub = ""
    var autoPlayNextEpisode = ""
    var autoPlayNextEpisodeSub = ""
    var hardwareAcceleration = ""
    var hardwareAccelerationSub = ""
    var forceMaxQuality = ""
    var forceMaxQualitySub = ""
    var videoEnhancer = ""
    var videoEnhancerSub = ""
    var autoRetry = ""
    var autoRetrySub = ""
    var defaultBufferSize = ""
    var preferredAspectRatio = ""
    var autoSkipIntro = ""
    var autoSkipIntroSub = ""
    var defaultQuality = ""
    var defaultQualitySub = ""
    var showEndTime = ""
    var showEndTimeSub = ""
    var nowWatching = ""
    var nowWatchingSub = ""
    var playlistDataManagement = ""
    var managePlaylists = ""
    var watchHistoryTitle = ""
    var watchHistorySub = ""
    var autoRefreshOnLaunch = ""
    var autoRefreshOnLaunchSub = ""
    var refreshEpg = ""
    var refreshEpgSub = ""
    var syncingEpg = ""
    var clearWatchHistory = ""
    var clearWatchHistorySub = ""
    var clearAppCache = ""
    var clearAppCacheSub = ""
    var aboutLegal = ""
    var managePlaylistsAndSources = ""
    var addIptvSource = ""
    var playlistName = ""
    var playlistNamePlaceholder = ""
    var playlistUrl = ""
    var serverUrl = ""
    var username = ""
    var password = ""
    var epgGuideUrl = ""
    var addPlaylist = ""
    var saveEpgUrl = ""
    var activePlaylist = ""
    var playlists = ""
    var tvGuideEpgGrid = ""
    var noChannelsAvailable = ""
    var connectPlaylistEpg = ""
    var channelsHeader = ""
    var now = ""
    var liveNow = ""
    /**
     * The guide texts from here through epgToday start with fixed wording: the first two in
     * Turkish and the last three in English. Each initializer is a constant, so these starting
     * values are the same whatever languageCode holds.
     */
    var epgEmptyGuide = "Bu kaynak için EPG rehberi bulunamadı."
    var epgNoProgramData = "EPG yok"
    /**
     * epgPreviousDay, epgNextDay and epgToday are separate properties, so each day-navigation
     * label can be reassigned independently of the others.
     */
    var epgPreviousDay = "Previous day"
    var epgNextDay = "Next day"
    var epgToday = "Today"
    var voiceSearchNotSupported = ""
    var selectYourExperience = ""
    var forPhoneAndTablet = ""
    var forTvAndRemote = ""
    var categories = ""
    var genres = ""
    var loading = ""
    var refreshCategory = ""
    var noItemsFound = ""
    var nothingToDisplay = ""
    var somethingWentWrong = ""
    var unexpectedError = ""
    var sort = ""
    var sortDefault = ""
    var sortNameAsc = ""
    var sortNameDesc = ""
    var sortRatingDesc = ""
    var sortRatingAsc = ""
    var sortYearDesc = ""
    var sortYearAsc = ""
    var close = ""
    var cancel = ""
    var clear = ""
    var confirmDeleteHistory = ""
    var confirmClearCache = ""
    var languageUpdatedToast = ""

    var addSourceTitle = ""
    var addSourceSubtitle = ""
    var launchOnTvBoot = ""
    var launchOnTvBootSub = ""
    var resumeLastChannel = ""
    var resumeLastChannelSub = ""
    var parentalLockTitle = ""
    var parentalLockSub = ""
    var parentalPinCreate = ""
    var parentalPinChange = ""
    var timeshiftTitle = ""
    var timeshiftSub = ""
    var developerLabel = ""
    var contactLabel = ""
    var bufferOptionFast = ""
    var bufferOptionMedium = ""
    var bufferOptionHigh = ""
    var introSkipTitle = ""
    var introSkipSub = ""
    var downloadSettingsTitle = ""
    var downloadLocation = ""
    var downloadLocationSub = ""
    var downloadedContent = ""
    var downloadedContentSub = ""
    var downloadsTitle = ""
    var noDownloadsFound = ""
    var downloadCancel = ""
    var downloadDelete = ""
    var downloadQueued = ""
    var downloadInvalidUrl = ""
    var downloadHlsUnsupported = ""
    var downloadStartFailed = ""
    var downloadStateQueued = ""
    var downloadStateRunning = ""
    var downloadStateDownloading = ""
    var downloadStateSucceeded = ""
    var downloadStateFailed = ""
    var downloadStateCancelled = ""
    var downloadStateBlocked = ""
    var downloadSavedLocation = ""
    var downloadClearFinished = ""
    var downloadPercentDownloaded = ""
    var downloadCompletedAt = ""
    var errorNoDestination = ""
    var errorOpenFailed = ""
    var errorNotDirectFile = ""
    var errorEmptyBody = ""
    var errorIncomplete = ""
    var errorUnknown = ""
    var errorHttpServer = ""
    var metadataSettingsTitle = ""
    var tmdbApiKey = ""
    var tmdbApiKeySub = ""
    var omdbApiKey = ""
    var omdbApiKeySub = ""
    var saveApiKey = ""
    var apiKeySaved = ""
    var metadataLanguageNote = ""
    var mediaMovies = ""
    var mediaDocuments = ""
    var mediaGallery = ""
    var mediaDownloads = ""
    /**
     * From here to the update dialog texts, properties start with concrete text instead of an
     * empty string. Because every initializer is a literal, the text a new instance shows is
     * decided here and not by the constructor argument.
     */
    var addons = "Eklentiler"
    var addonUrl = "Eklenti adresi (manifest.json)"
    var addAddon = "Eklenti Ekle"
    var addonAdded = "Eklenti eklendi"
    var addonInvalid = "Geçersiz eklenti adresi"
    var addonNoStreams = "Oynatılabilir kaynak bulunamadı"
    var addonBrowse = "Gözat"
    var addonLoadMore = "Daha Fazla Yükle"
    var addonPickSource = "Kaynak seçin"
    var noAddonsYet = "Henüz eklenti eklenmedi"
    var playerAudio = "Ses"
    var playerSubtitles = "Altyazı"
    var playerVariants = "Sürümler"
    var playerNextEpisode = "Sonraki Bölüm"
    /**
     * The arrow glyph is part of the string itself, so it appears wherever this label is drawn.
     * playerPrevChannel and playerNextChannel below carry their glyphs the same way, one before
     * the word and one after it.
     */
    var playerPrevEpisode = "⏮ Önceki Bölüm"
    var playerSkipIntro = "Jeneriği Atla"
    var playerPlaying = "Oynatılıyor"
    var playerResume = "Devam Et"
    var playerMainMenu = "Ana Menü"
    var navLibrary = "Kütüphane"
    var playerSystem = "Sistem"
    var playerAddSource = "Kaynak Ekle"
    var playerDownloads = "İndirilenler"
    /**
     * This text starts with a lowercase word and contains no placeholder, and
     * playerChannelScrollHint has the same shape. Neither string carries a count of its own.
     */
    var playerEpisodeScrollHint = "bölüm · kaydırmak için fare tekerleği"
    /**
     * Two %s slots are filled in argument order, season first and episode second. For example,
     * String.format(playerEpisodeLabelFmt, 2, 5) gives "Sezon 2 · 5. Bölüm". Swapping the
     * arguments swaps the numbers, and passing only one argument throws
     * MissingFormatArgumentException.
     */
    var playerEpisodeLabelFmt = "Sezon %s · %s. Bölüm"
    var playerChannels = "Kanallar"
    var playerChannelScrollHint = "kanal · kaydırmak için fare tekerleği"
    var playerPrevChannel = "⏮ Önceki Kanal"
    var playerNextChannel = "Sonraki Kanal ⏭"
    var playerBoost = "Boost"
    var drawerMenu = "Menü"
    var drawerLiveChannels = "Canlı Kanallar"
    var subtitleTrackHeader = "ALTYAZI"
    /**
     * %s formats any object through toString, so an Int count works directly: 120 gives "120
     * kanal". epgChannelCountFmt holds an identical template in a separate property.
     */
    var channelsListedFmt = "%s kanal"
    var playerVsrDesc = "Yapay zekâ destekli akış yükseltme (RTX 30/40/50)"
    var aspectRatioHeader = "Ekran Oranı"
    var dbLockedTitle = "Veritabanına erişilemiyor"
    var dbLockedSub = "Açık bir NOVAVIEW penceresi varsa kapatın ve yeniden deneyin. Verileriniz silinmedi."
    var noStreamLink = "Bu film için oynatma bağlantısı bulunamadı."
    var minimize = "Küçült"
    var maximize = "Büyüt"
    var catalogLoadError = "İçerikler yüklenemedi. Bağlantıyı kontrol edip tekrar deneyin."
    var discoverLabel = "KEŞFET"
    /**
     * forYou and forYouRow near the end are distinct properties, so changing this heading text
     * does not affect the other.
     */
    var forYou = "Sizin için seçilenler"
    var searchContentCta = "İçerik ara"
    var catalogUnreachable = "Kataloğa bağlanılamadı"
    var contentPreparing = "İçerikler hazırlanıyor"
    var catalogLoadingMsg = "Film ve dizi seçkiniz yükleniyor. Bu işlem bağlantınızın hızına göre biraz sürebilir."
    var noContentInSource = "Bu kaynakta film veya dizi bulunamadı. Canlı TV'ye geçebilir veya başka bir kaynak ekleyebilirsiniz."
    var allMovies = "Tüm Filmler"
    var allSeries = "Tüm Diziler"
    var allChannels = "Tüm Kanallar"
    var allGenres = "Tüm Türler"
    var checkSource = "Kaynağı Kontrol Et"
    var goLiveTv = "Canlı TV'ye Git"
    var liveCategories = "Canlı Kategoriler"
    var loadingChannels = "Kanallar yükleniyor..."
    var loadingMovies = "Filmler yükleniyor..."
    var loadingSeries = "Diziler yükleniyor..."
    var noGenreInfo = "Tür bilgisi bulunamadı."
    var backToMovies = "Filmlere Dön"
    var backToSeries = "Dizilere Dön"
    var restart = "Baştan Başlat"
    var downloadAction = "İndir"
    var downloadedLabel = "İndirildi"
    /**
     * The single %s receives the failure detail as-is. A percent sign inside that argument prints
     * literally, because Formatter parses only the template for specifiers, not the arguments.
     * folderFmt below follows the same pattern with a folder path.
     */
    var downloadFailedFmt = "İndirme başarısız: %s"
    var folderFmt = "Klasör: %s"
    var directorLabel = "Yönetmen:"
    var castLabel = "Oyuncular"
    var peopleLabel = "Kişiler"
    var actorLabel = "Oyuncu"
    var directorWord = "Yönetmen"
    var genreEmptyMovies = "Katalogda bu türde film bulunamadı."
    var genreEmptySeries = "Katalogda bu türde dizi bulunamadı."
    /**
     * The person's name fills the slot before the dash: a name N gives "N — Yönettiği İçerikler".
     * personFilmographyFmt on the next line is built the same way.
     */
    var personDirectedFmt = "%s — Yönettiği İçerikler"
    var personFilmographyFmt = "%s — Filmografi"
    var personNoResults = "Bu kişi için sonuç bulunamadı."
    var pickSeriesHint = "Bir dizi seçerek sezon ve bölümlere ulaşın."
    /**
     * The period after %s is the Turkish ordinal marker and is already in the template, so callers
     * pass the bare number: 7 gives "7. Bölüm". seasonHeaderFmt uses the same shape.
     */
    var episodeNumberFmt = "%s. Bölüm"
    var episodeWord = "Bölüm"
    var watched = "İzlendi"
    /**
     * Two %s slots are filled in fixed order: the stopping point first, the watched share second.
     * Passing "12:30" and "40%" gives "…12:30 noktasında kaldınız (40% izlendi)…". The percent
     * inside the argument is fine, but a percent written into this template would have to be
     * doubled.
     */
    var resumeEpisodePromptFmt = "Bu bölümde %s noktasında kaldınız (%s izlendi). Nasıl devam edilsin?"
    var resumeBadge = "Kaldığın Yerden Devam Et"
    var searchScreenTitle = "İçerik Ara"
    var searchScreenSub = "Film, dizi ve canlı kanallarda arama yapın"
    var filterAll = "Tümü"
    var filterLive = "Canlı"
    var sortRelevance = "İlgili"
    var sortRatingLabel = "Puan"
    var sortYearLabel = "Yıl"
    var sortNameLabel = "İsim A-Z"
    /**
     * A count of 12 gives "12 sonuç". An Int argument works because %s accepts any type.
     */
    var resultsCountFmt = "%s sonuç"
    var catalogLoadingRetry = "Katalog yükleniyor. Ana sayfadan tekrar deneyin."
    var noResultsSub = "Farklı arama terimleri deneyin veya filtreleri değiştirin"
    var clickToWatch = "İzlemek için tıklayın"
    var startSearching = "Arama yapmaya başlayın"
    var searchEmptyHint = "Film, dizi veya kanal adı girin — tür chip'leriyle de göz atabilirsiniz"
    /**
     * The remaining count goes after the middle dot: 12 gives "Gerçek puanlar alınıyor · 12
     * kaldı".
     */
    var ratingsLoadingFmt = "Gerçek puanlar alınıyor · %s kaldı"
    var typeMovie = "FİLM"
    var typeSeries = "DİZİ"
    var remainingFmt = "Kalan: %s"
    var liveBadge = "CANLI"
    var livePreview = "CANLI ÖNİZLEME"
    /**
     * The three season templates place the number differently. With 3, seasonCountFmt gives "3
     * Sezon", seasonLabelFmt gives "Sezon 3", and seasonHeaderFmt gives "3. Sezon". Using the
     * wrong one changes the grammar, not just the spacing.
     */
    var seasonCountFmt = "%s Sezon"
    var seasonLabelFmt = "Sezon %s"
    var seasonHeaderFmt = "%s. Sezon"
    var contentLabel = "İçerik"
    var obdadexPick = "NOVAVIEW SEÇKİSİ"
    var seriesDiscovery = "Dizi Keşfi"
    var newlyAdded = "Son Eklenenler"
    var appearanceSub = "Renkler ve okuma mesafesi; seçiminiz kaydedilir."
    var themeModeLabel = "Mod"
    var darkModeLabel = "Koyu"
    var lightModeLabel = "Açık"
    var themeLabel = "Tema"
    var backgroundLabel = "Arka plan"
    var bgPlain = "Düz"
    var bgGlow = "Işıltı"
    var bgAurora = "Aurora"
    var bgNebula = "Nebula"
    var bgCyber = "Siber"
    var bgMesh = "Akıcı Dalga"
    var bgPattern = "Desen"
    var bgBrand = "Marka"
    var bgOcean = "Okyanus Akışı"
    var bgEmber = "Köz Sineması"
    var bgPrism = "Prism"
    var bgVoid = "Void"
    var bgLava = "Lava"
    var bgMagma = "Magma"
    var bgSpark = "Sparks"
    var bgSunset = "Dusk"
    var bgCrimson = "Ruby Ember"
    var bgSolar = "Solar Halo"
    var uiScaleLabel = "Arayüz Ölçeği"
    var sizeSmall = "Küçük"
    var sizeNormal = "Normal"
    var sizeLarge = "Büyük"
    var startScreenLabel = "Başlangıç Ekranı"
    var playback = "Oynatma"
    var playbackCardSub = "Android sürümündeki bağlantı ve donanım seçeneklerinin masaüstüne uygun karşılıkları."
    var autoLabel = "Otomatik"
    var aspectFillLabel = "Doldur"
    var secondsAbbr = "sn"
    var videoEnhancerNote = "NVIDIA RTX ekran kartı olanlar sürücü panelinden 'RTX video enhancement' açarak gerçek çözünürlük yükseltmesi alabilir"
    var audioBoostTitle = "Ses Güçlendirme"
    /**
     * This is plain text, not a template. Passing it to String.format throws
     * UnknownFormatConversionException, because the parser reads "%150" as a width and then finds
     * a space where a conversion letter must be.
     */
    var audioBoostSub = "Sessiz yayınlarda ses kaydırıcısının üzerine ekstra güç ekler. %150 üzeri bozulma yapabilir."
    var offLabel = "Kapalı"
    /**
     * The digit count here is literal text. profilePinLabel states the same four-digit rule
     * separately, so both strings have to be edited together if that rule changes.
     */
    var pinMustBe4 = "PIN 4 haneli olmalı."
    var adultContentLock = "Yetişkin İçerik Kilidi"
    var adultLockOn = "Adult/18+ kategoriler tüm listelerde gizli"
    var adultLockOff = "Kapalı — kategoriler görünür"
    var pinRequired = "Kilidi kullanmak için önce bir PIN belirleyin."
    var saveLabel = "Kaydet"
    var sourceCardTitle = "Yayın Kaynağı"
    var sourceCardSub = "Hesabınızı veya çalma listenizi yönetin."
    var newSource = "Yeni Kaynak Ekle"
    var dataCardTitle = "Veri ve Depolama"
    var dataCardSub = "İzleme geçmişi ve katalog önbelleğini yönetin."
    var clearHistoryBtn = "İzleme Geçmişini Temizle"
    var clearCacheBtn = "Katalog Önbelleğini Temizle"
    var historyCleared = "İzleme geçmişi temizlendi."
    var historyClearFailedFmt = "Geçmiş temizlenemedi: %s"
    var cacheCleared = "Katalog önbelleği temizlendi."
    var cacheClearFailedFmt = "Önbellek temizlenemedi: %s"
    var downloadsFolder = "İndirilenler klasörü"
    var chooseDownloadsFolder = "İndirilenler klasörünü seç"
    var folderUpdated = "İndirilenler klasörü güncellendi."
    var changeFolder = "Klasör Değiştir"
    var openFolder = "Klasörü Aç"
    var aboutTitle = "Hakkında"
    var aboutCardSub = "Uygulama ve sürüm bilgileri."
    /**
     * The version text fills the slot near the start of the sentence, and everything after the
     * dash stays fixed. No other placeholder is present, so one argument is enough.
     */
    var aboutVersionFmt = "Windows masaüstü sürümü %s — Android uygulaması ile aynı katalog, tema ve oynatıcı deneyimi."
    var aboutDisclaimer = "Uygulama bir oynatıcıdır; kendi oynatma listenizi eklersiniz."
    var shortcutsTitle = "Klavye Kısayolları"
    var shortcutsSub = "Oynatıcıda hızlı erişim için klavye komutları."
    var scBack = "Geri dön"
    var scPlayPause = "Oynat / Duraklat"
    var scSeek = "10 saniye geri / ileri"
    var scFullscreen = "Tam ekran (oynatıcıda)"
    var scEpisodeList = "Bölüm listesi"
    var scVolume = "Ses artır / azalt"
    var scKeySpace = "Boşluk"
    var scKeyLeft = "Sol"
    var scKeyRight = "Sağ"
    var scKeyUp = "Yukarı"
    var scKeyDown = "Aşağı"
    var wordOr = "veya"
    var sourceType = "Kaynak Türü"
    /**
     * This contains no percent sign, so running it through a format call returns it unchanged. The
     * question mark and ampersands are ordinary characters to Formatter.
     */
    var pasteLinkHint = "get.php?username=...&password=... biçimindeki tam linki doğrudan yapıştırabilirsiniz."
    var invalidLink = "Lütfen geçerli bir bağlantı girin."
    var defaultSourceName = "IPTV Kaynağım"
    var sourceAdded = "Başarıyla eklendi!"
    var connectionFailedFmt = "Bağlantı açılamadı: %s"
    var addAndValidate = "Çalma Listesini Ekle ve Doğrula"
    /**
     * The value is a single literal placed on the next line only for layout, so no line break
     * becomes part of the text. The same holds for the other properties whose literal starts on
     * the following line.
     */
    var sourceHelpText =
        "Xtream sunucular için: Sunucu URL, kullanıcı adı ve şifre gereklidir. M3U listeler için sadece URL yeterlidir."
    var infoLabel = "Bilgi"
    var copyLabel = "Kopyala"
    var urlPlaceholder = "http://example.com veya tam Xtream/M3U bağlantısı"
    var xtreamUrlHint = "Xtream sunucu adresi"
    var m3uUrlHint = "M3U dosya URL'si"
    var settingsSub = "Uygulama tercihleri"
    var playerPreparing = "Video yüzeyi hazırlanıyor…"
    /**
     * The 30 seconds is written into the sentence as literal text. Nothing in this class ties it
     * to any timing value, so a change to the actual wait needs a matching edit here.
     */
    var playerNotStarted =
        "Yayın 30 saniye içinde başlamadı. Bağlantıyı veya kanalı kontrol edin."
    var playerResuming = "Kaldığınız yerden devam ediliyor"
    var playerOpening = "Yayın açılıyor…"
    /**
     * "%s%%" prints the buffering value followed by a literal percent sign: "42" gives "Yayın
     * yükleniyor: 42%". Removing one of the two percent signs leaves a lone "%" at the end, which
     * makes Formatter throw UnknownFormatConversionException.
     */
    var playerBufferingFmt = "Yayın yükleniyor: %s%%"
    var playerPaused = "Duraklatıldı"
    var playerStopped = "Durduruldu"
    /**
     * The aspect text fills the slot after the colon: "16:9" gives "En-Boy: 16:9".
     */
    var hudAspectFmt = "En-Boy: %s"
    /**
     * The x suffix follows the slot directly: "1.5" gives "Hız: 1.5x". A Float 1.5f prints the
     * same way, since %s uses toString.
     */
    var hudSpeedFmt = "Hız: %sx"
    var hudAudioTrack = "Ses parçası seçildi"
    /**
     * The millisecond unit is already in the template and the sign comes from the argument: -200
     * gives "Ses gecikmesi: -200ms". hudSubtitleDelayFmt works the same way.
     */
    var hudAudioDelayFmt = "Ses gecikmesi: %sms"
    var hudSubtitleOn = "Altyazı açık"
    var hudSubtitleOff = "Altyazı kapalı"
    var hudSubtitleSelected = "Altyazı seçildi"
    var hudSubtitleDelayFmt = "Altyazı gecikmesi: %sms"
    /**
     * "%%%d" is an escaped percent followed by an integer slot, so 150 gives "Ses takviyesi:
     * %150", with the sign before the number as Turkish writes it. %d accepts only integral types,
     * so passing 1.5f or the string "150" throws IllegalFormatConversionException.
     */
    var hudBoostFmt = "Ses takviyesi: %%%d"
    var hudPlaying = "Oynatılıyor"
    var hudMuted = "Sessiz"
    /**
     * This uses the same escaped-percent and %d pattern as hudBoostFmt: 80 gives "Ses: %80". A
     * non-integral argument throws here as well.
     */
    var hudVolumeFmt = "Ses: %%%d"
    /**
     * The plus sign and the seconds unit surround the slot: 85 gives "Jenerik atlandı (+85s)".
     */
    var hudIntroSkippedFmt = "Jenerik atlandı (+%ss)"
    var playerFailedMsg =
        "Yayın açılamadı. Kanal çevrimdışı veya bağlantı biçimi desteklenmiyor."
    /**
     * The text begins with a space and carries its own parentheses, so it reads correctly when
     * appended directly after a preceding sentence without an added separator.
     */
    var playerAutoRetryNote = " (Otomatik yeniden bağlanıyor...)"
    var playerNextStarting = "Sonraki bölüm başlatılıyor…"
    var playerEnded = "Yayın sona erdi."
    var playerConnecting = "Yayına bağlanılıyor…"
    /**
     * The start error detail fills the single slot after the colon. connectionFailedFmt above has
     * the same shape.
     */
    var playerStartFailedFmt = "Oynatma başlatılamadı: %s"
    var playerInitFailed = "Oynatıcı başlatılamadı"
    var vlcDiag = "VLC Tanılaması"
    var vlcDiagTitle = "VLC Sistem Tanılaması"
    var liveBroadcast = "Canlı yayın"
    var videoLabel = "Video"
    var audioTrackHeader = "SES PARÇASI"
    var noAudioTracks = "Bu yayında seçilebilir ses parçası yok."
    var noEmbeddedSubs = "Bu içerikte gömülü altyazı yok."
    /**
     * The number fills the slot after the word: 2 gives "Altyazı 2". audioNFmt on the next line
     * gives "Ses 2" for the same input.
     */
    var subtitleNFmt = "Altyazı %s"
    var audioNFmt = "Ses %s"
    var audioSyncLabel = "Ses Eşitleme"
    var subDelayLabel = "Gecikme"
    var subtitleSyncLabel = "Altyazı Senkronu"
    var subtitleAppearanceLabel = "Altyazı Rengi ve Boyutu"
    var channelSearchPlaceholder = "Kanal ara..."
    var resetLabel = "Sıfırla"
    var subColorLabel = "Renk"
    var subSizeLabel = "Boyut"
    var loadSubFile = "Altyazı dosyası yükle…"
    var searchSubsOnline = "İnternetten altyazı bul"
    var subsOnlineEmpty = "Bu içerik için altyazı bulunamadı."
    var subAppearanceNote = "Renk ve boyut bir sonraki oynatmada uygulanır."
    var favoriteReadFailed = "Favori durumu okunamadı."
    var favoriteSaveFailed = "Favori kaydedilemedi."
    var historySaveFailed = "İzleme geçmişi kaydedilemedi."
    var ongoingDownloads = "Devam Eden İndirmeler"
    var pastDownloads = "Geçmiş İndirme İşlemleri"
    /**
     * The bullet separator is part of the template, and the size text follows it: "1.4 GB" gives
     * "Tamamlandı • 1.4 GB".
     */
    var completedSizeFmt = "Tamamlandı • %s"
    var cancelledLabel = "İptal edildi"
    /**
     * The count is already placed inside parentheses: 3 gives "İndirilen Dosyalar (3)".
     */
    var downloadedFilesFmt = "İndirilen Dosyalar (%s)"
    /**
     * The escaped quotes put literal double quotes around the slot, so a file name appears quoted
     * at the start of the sentence. historyRemoveFmt wraps its name the same way.
     */
    var deleteConfirmFmt = "\"%s\" kalıcı olarak silinecek."
    var clearDlHistoryQ = "İndirme geçmişi temizlensin mi?"
    var clearDlHistoryNote =
        "Tamamlanan ve iptal edilen kayıtlar listeden kaldırılır; dosyalar silinmez."
    var dismissLabel = "Vazgeç"
    var noDownloadsHint =
        "Film detayındaki İndir düğmesiyle başlayabilirsiniz."
    var deleteLabel = "Sil"
    var removeLabel = "Kaldır"
    var openSeries = "Diziyi Aç"
    var historyEmpty = "İzlediğiniz içerikler burada görünecek."
    var favoritesEmpty =
        "Oynatıcıdaki favori düğmesiyle içerik ekleyebilirsiniz."
    var clearHistoryTitle = "İzleme geçmişi temizlensin mi?"
    var clearHistoryText = "Kayıtlı izleme geçmişiniz silinecek."
    var clearAction = "Temizle"
    var historyRemoveTitle = "Geçmişten Kaldır"
    var historyRemoveFmt = "\"%s\" geçmişten silinsin mi?"
    var aiAssistant = "AI Asistan"
    var aiHint = "Bir şey sor…"
    var aiSuggestTonight = "Bu akşam ne izlesem?"
    var aiSuggestComedy = "Bana komedi filmi öner"
    var aiSignInRequired = "AI asistanı kullanmak için giriş yapmalısın"
    var aiQuotaExhausted = "Günlük AI limitin doldu — yarın tekrar dene"
    var aiRateLimited = "Çok fazla istek — biraz yavaşla"
    var aiUnavailable = "AI şu anda kullanılamıyor"
    var aiRemaining = "hakkın kaldı"
    var aiPosterDisabled = "Poster üretimi şu anda kapalı"
    var aiPremiumRequired = "AI asistan Premium üyelere özeldir"
    var aiSend = "Gönder"
    var atmoAuroraTitle = "Canlı Aurora Borealis"
    var atmoAuroraDesc = "Organik olarak süzülen çok katmanlı plazma ışık bulutları ve köşe vinyeti"
    var atmoNebulaTitle = "Kozmik Nebula & Yıldızlar"
    var atmoNebulaDesc = "95 adet göz kırpan bağımsız parıltılı yıldız ve derin uzay gaz bulutları"
    var atmoCyberTitle = "Siber Matris & Neon Ufuk"
    var atmoCyberDesc = "3D synthwave perspektif zemin ızgarası ve parlayan neon ufuk çizgisi"
    var atmoMeshTitle = "Akıcı Renk Dalgası"
    var atmoMeshDesc = "Dönen açılı sinematik gradyan ve yumuşak akışkan renk geçişleri"
    var atmoGlowTitle = "Ambiyans Işıltısı"
    var atmoGlowDesc = "Karşılıklı çapraz köşelerden nefes alan çift spot ışık aydınlatması"
    var atmoPatternTitle = "Geometrik Ağ & Karbon"
    var atmoPatternDesc = "Üzerinden ışık huzmesi geçen dinamik mikro petek ızgara matrisi"
    var atmoBrandTitle = "VIP Sinema Ambiyansı"
    var atmoBrandDesc = "Tavandan sahneye süzülen projektör huzmesi ve saydam Novaview arması"
    var atmoPlainTitle = "Saf Minimalist"
    var atmoPlainDesc = "Sıfır dikkat dağınıklığı ve derin siyah/koyu tema arka planı"
    var atmoOceanTitle = "Okyanus Akışı"
    var atmoOceanDesc = "Derin deniz tonlarında yavaşça kayan turkuaz ışık katmanları"
    var atmoEmberTitle = "Köz Sineması"
    var atmoEmberDesc = "Ekranın altından yükselen sıcak, hafif parlayan sinematik kıvılcımlar"
    var atmoPrismTitle = "Prism Spectrum"
    var atmoPrismDesc = "A slowly rotating rainbow light sweep across the backdrop"
    var atmoVoidTitle = "Deep Void"
    var atmoVoidDesc = "Minimal dark grid with faint twinkling stars and a soft central glow"
    var atmoFallbackTitle = "Canlı Aurora"
    var atmoFallbackDesc = "Dinamik atmosferik arka plan"
    var profilesTitle = "Profiller"
    var whoIsWatching = "Kim izliyor?"
    var addProfile = "Profil Ekle"
    var manageProfiles = "Yönet"
    var editProfile = "Profili Düzenle"
    var deleteProfile = "Profili Sil"
    var deleteProfileConfirm = "Bu profil ve ayarları silinsin mi? İzleme geçmişi ve favorileri de kaldırılır."
    var kidsProfile = "Çocuk profili"
    var profileName = "Profil adı"
    var profilePinLabel = "PIN (4 haneli, isteğe bağlı)"
    var profilePinHint = "PIN belirlerseniz bu profile girerken sorulur."
    var profileWrongPin = "Yanlış PIN"
    var profileRemovePin = "PIN'i kaldır"
    /**
     * %d takes only integral arguments: 30 gives "Çok fazla hatalı deneme — 30 sn bekleyin.". Int
     * and Long both work, while a Double or a String throws IllegalFormatConversionException.
     */
    var pinAttemptsWaitFmt = "Çok fazla hatalı deneme — %d sn bekleyin."
    var pinCurrentLabel = "Mevcut PIN"
    var vsrTitle = "NVIDIA RTX VSR (AI Upscale)"
    var vsrDesc = "Videoyu GPU ile yapay zekâ destekli yükseltir (RTX 30/40/50)"
    var atmoPreviewLabel = "Canlı Önizleme & Sinematik Modlar"
    var chooseAvatar = "Avatar seç"
    var avatarFromGallery = "Galeriden fotoğraf"
    var continueWithoutProfile = "Profilsiz devam et"
    var switchProfile = "Profil değiştir"
    var listLoadFailed = "Liste yüklenemedi. Tekrar deneyin."
    var favoriteRemoveFailed = "Favori kaldırılamadı. Tekrar deneyin."
    var systemDefault = "Sistem Varsayılanı"
    var themeDescDefault = "Varsayılan Novaview Teması"
    var themeDescCrimson = "Siyah & Sinema Kırmızısı"
    var themeDescSilver = "Siyah & Platin Gümüş"
    var playLiveChannel = "Oynat"
    var homeTagline = "Yayın dünyanız tek ekranda"
    var previous = "Önceki"
    var nextItem = "Sonraki"
    var themeDescOcean = "Lacivert & Elektrik Mavisi"
    var themeDescViolet = "Koyu Mor & Neon Mor"
    var themeDescIce = "Gece Mavisi & Buz Mavisi"
    var themeDescAmoled = "Tam Siyah AMOLED & Amber"
    var themeDescEmerald = "Zümrüt Yeşili & Gece Ormanı"
    var themeDescSunset = "Gün Batımı Altını & Sıcak Obsidiyen"
    var themeDescCyber = "Neon Magenta & Siberpunk Siyahı"
    var themeDescArctic = "Buz Mavisi & Derin Okyanus"
    var themeDescEmber = "Bakır Ateşi & Gece Siyahı"
    var themeDescObsidianFire = "Volkanik Obsidiyen & Kor Ateşi"
    var themeDescBloodRuby = "Kadife Bordo & Yoğun Yakut"
    var themeDescVolcanicGold = "Kömür Grisi & Erimiş Altın"
    var themeDescCopperBronze = "Sıcak Espresso & Fırçalı Bakır"
    var themeDescInfernoCoral = "Derin Mürdüm & Alevli Mercan"
    var themeDescSolarFlare = "Gece Bronzu & Güneş Kehribarı"
    var introLiveBadge = "CANLI IPTV STREAM"
    var introConnecting = "Canlı Yayın & VOD Ekosistemi Hazırlanıyor"
    var introSkip = "Geç"
    var introAnimTitle = "Açılış Animasyonu"
    var introAnimSub = "Uygulama açılışında NOVAVIEW animasyonunu ve ses efektini göster"
    /**
     * allCategories and filterAll start with identical text but are separate properties, so
     * reassigning one leaves the other unchanged. The same applies to the subtitle size labels
     * that repeat sizeSmall and its neighbours.
     */
    var allCategories = "Tümü"
    var settingsSecAccount = "Profiller & Hesap"
    var settingsSecLanguage = "Dil & Bölge"
    var settingsSecAppearance = "Görünüm & Açılış"
    var settingsSecPlayback = "Oynatıcı & Akış"
    var settingsSecSubtitles = "Altyazı & Ses"
    var settingsSecParental = "Ebeveyn Denetimi"
    var settingsSecData = "Kaynaklar, Veri & Hakkında"
    var subBoldLabel = "Kalın Altyazı"
    var subPreviewLabel = "Önizleme"
    var subPreviewSample = "Bu bir altyazı önizlemesidir."
    var subSizeSmall = "Küçük"
    var subSizeNormal = "Normal"
    var subSizeLarge = "Büyük"
    var subSizeXl = "Çok Büyük"
    var subSizeHuge = "Dev"
    var fontStyleLabel = "Yazı Tipi Stili"
    var styleNormal = "Normal"
    var styleBold = "Kalın"
    var styleItalic = "İtalik"
    var styleBoldItalic = "Kalın İtalik"
    var edgeLabel = "Kenarlık"
    var edgeShadow = "Gölge"
    /**
     * edgeOutline and edgeLabel start with the same word, yet stay independent. One can be
     * reassigned as an option name and the other as a section heading without affecting each
     * other.
     */
    var edgeOutline = "Kenarlık"
    var edgeNone = "Yok"
    var subtitleReset = "Görünümü Sıfırla"
    var fileDeleteQ = "Dosya silinsin mi?"
    var clearList = "Listeyi Temizle"
    var hideLabel = "Gizle"
    var lastPositionFmt = "Son konum: %s"
    var seriesLabel = "Dizi"
    var movieVideoLabel = "Film / Video"
    var errorLabel = "Hata"
    var refreshLabel = "Yenile"
    /**
     * This template is identical to channelsListedFmt but lives in its own property, so 40 gives
     * "40 kanal" here regardless of what is assigned to the other.
     */
    var epgChannelCountFmt = "%s kanal"
    var playAction = "Oynat"
    var failedPrefix = "Başarısız"
    var historyClearRetryFailed = "Geçmiş temizlenemedi. Tekrar deneyin."
    var channelWord = "Kanal"
    var notInCatalog = "Katalogda yok"
    /**
     * The count fills the slot at the start, and the exclamation mark is fixed: 25 gives "25 kanal
     * eklendi!".
     */
    var channelsAddedFmt = "%s kanal eklendi!"
    var vlcLibrariesMissing = "VLC kütüphaneleri bulunamadı."
    var sourceVerifyFailed = "Kaynak doğrulanamadı"
    var favoritedLabel = "Favorilerde"
    var addFavoriteLabel = "Favorilere Ekle"
    /**
     * The genre name comes before the plural noun: "Aksiyon" gives "Aksiyon Filmleri".
     * genreSeriesTitleFmt uses the same shape.
     */
    var genreMoviesTitleFmt = "%s Filmleri"
    var genreSeriesTitleFmt = "%s Dizileri"
    var minutesAbbr = "dk"
    var sourceActive = "Aktif"
    var sourceActivate = "Aktif Et"
    var sourceEdit = "Düzenle"
    var sourceDeleteQ = "Kaynak silinsin mi?"
    var sourceDeleteMsg = "Liste ve kayıtlı kanalları silinir."
    var sourceDeleteFailed = "Kaynak silinemedi. Bağlantınızı kontrol edip tekrar deneyin."
    var sourceEditTitle = "Kaynağı Düzenle"
    var sourceUpdated = "Kaynak güncellendi."
    var sourceUpdateFailedFmt = "Kaynak güncellenemedi: %s"
    var m3uRefreshNote = "M3U adresi değişirse kanal listesi yeniden indirilir."
    var noSourcesYet = "Kayıtlı kaynak yok."
    var myM3uList = "M3U Listem"
    var accountCardTitle = "NOVAVIEW Hesabı"
    var accountCardSub = "Giriş yap — kaynakların cihazların arasında senkronlansın."
    var accountNav = "Hesap"
    var googleSignIn = "Google ile Giriş Yap"
    var googleSignInSub =
        "Tarayıcı açılır — sitede Google ile giriş yapınca bu bilgisayar otomatik bağlanır."
    var authErrUsernameTaken = "Bu kullanıcı adı alınmış."
    /**
     * The length and character rules in this message are literal text and are not computed from
     * any value. They change only when this string is edited.
     */
    var authErrInvalidInput = "Kullanıcı adı 3-32 karakter olmalı (harf, rakam, _.-) ve şifre en az 6 karakter."
    var authErrNetwork = "Sunucuya ulaşılamadı — internet bağlantını kontrol et."
    var authErrRateLimited = "Çok fazla deneme — biraz bekleyip tekrar dene."
    var authErrServer = "Sunucu hatası — birazdan tekrar dene."
    var authErrProtocol = "Sunucu beklenmeyen bir yanıt döndürdü — daha sonra tekrar dene."
    var orDivider = "veya"
    var signIn = "Giriş Yap"
    var createAccount = "Kayıt Ol"
    var signOut = "Çıkış Yap"
    /**
     * The account name fills the slot at the start: "user1" gives "user1 olarak giriş yapıldı".
     */
    var signedInFmt = "%s olarak giriş yapıldı"
    var pairTitle = "Cihaz Eşleştirme"
    /**
     * The six-digit length appears here as literal text and again in pairCodeHint. The two strings
     * are independent, so both need editing if that length changes.
     */
    var pairSub = "Telefonda veya web'de görünen 6 haneli kodu gir — ya da aşağıdaki kodu oraya yaz."
    var pairCodeHint = "6 haneli kod"
    var pairLinkAction = "Bağla"
    /**
     * The device code is appended after the colon, and it is the template's only placeholder.
     */
    var thisDeviceCodeFmt = "Bu cihazın kodu: %s"
    var pairHowTo = "Telefonundan ya da novaview.example/link sayfasından onayla."
    var devicesTitle = "Bağlı Cihazlar"
    var syncSourcesNow = "Kaynakları Şimdi Eşitle"
    /**
     * %d needs an integral count: 3 gives "3 kaynak senkron edildi.". A non-integral value throws
     * IllegalFormatConversionException.
     */
    var syncDoneFmt = "%d kaynak senkron edildi."
    var pairSuccess = "Cihaz bağlandı."
    var authFailed = "Giriş başarısız — kullanıcı adını ve şifreyi kontrol et."
    var premiumTitle = "Premium"
    var premiumSub = "Bu özellik Premium üyelere özeldir. Premium; bulut senkronu, TV eşleştirme, uzaktan kumanda, çoklu profil ve çevrim içi altyazıyı açar."
    var premiumUnlock = "Premium'u Aç"
    var premiumRedeem = "Kodu Kullan"
    var premiumInvalid = "Kod geçersiz ya da daha önce kullanılmış."
    var premiumActive = "Premium aktif"
    var premiumFreePlan = "Ücretsiz plan"
    var premiumSubs = "Çevrim içi altyazı indirme Premium'a özeldir. Kodunu Hesap bölümünden girebilirsin."
    var premiumRemote = "TV eşleştirme ve uzaktan kumanda Premium'a özeldir."
    var premiumBuyTitle = "☕ Kahve ile Premium Al"
    var premiumBuySoon = "Satın alma yakında buradan açılacak — Premium aynı hesapta tüm cihazlarında geçerli."
    var premiumBuyHint = "Ödeme sonrası kod Hesap bölümünden kullanılır — Premium tüm cihazlarında aynı hesapla geçerli."
    var premiumBuyOpening = "Satın alma sayfası açılıyor…"
    var premiumSupportTitle = "☕ Bizi Destekle"
    var premiumSupportSub = "Premium zaten sende — istersen uygulamayı geliştirmemize katkıda bulunabilirsin. Her kademe ömür boyu lisans ve tüm premium özellikleri açar."
    var premiumSources = "Birden fazla IPTV kaynağı Premium'a özeldir. Kodun varsa gir, kilidi aç."
    var premiumProfiles = "Birden fazla profil Premium'a özeldir. Kodun varsa gir, kilidi aç."
    var deleteAccountLabel = "Hesabı Sil"
    var deleteAccountTitle = "Hesap silinsin mi?"
    var deleteAccountMsg = "Hesabın ve tüm bulut verilerin (kaynaklar, favoriler, geçmiş, profiller) kalıcı olarak silinecek. Bu işlem geri alınamaz."
    var deleteAccountFailed = "Hesap silinemedi. Lütfen tekrar deneyin."
    var deleteAccountDone = "Hesabın silindi."
    var aiCatalogIntro = "Kullanıcının IPTV kataloğu. İçerik önerirken YALNIZCA bu listeden seç ve içerik adını listeyle birebir aynı yaz."
    var subscriptionLabel = "Abonelik"
    var daysLeftLabel = "gün kaldı"
    var expiredLabel = "Süresi doldu"
    var unlimitedLabel = "Sınırsız"
    var trialLabel = "Deneme"
    /**
     * The update dialog texts start in English. updateAvailableFmt places the version text in its
     * single %s slot, for example "Version X is ready to download.".
     */
    var updateAvailableTitle = "Update available"
    var updateAvailableFmt = "Version %s is ready to download."
    var downloadUpdate = "Download"
    var laterUpdate = "Later"
    var seriesStartEmptyFmt = ""
    var seriesResumeProgressFmt = ""
    var seriesResumeNextFmt = ""
    var seriesResumeDoneFmt = ""
    var seriesResumeStartFmt = ""
    var downloadSpeedFmt = ""
    var fontOptionSansSerif = ""
    var fontOptionSerif = ""
    var fontOptionMonospace = ""
    var defaultProfileName = ""
    var otherLabel = ""
    var okLabel = ""

    // M3U hata sınıfları
    var errorNetworkFailed = ""
    /**
     * The M3U error texts and the catalog error texts below are separate properties. Reassigning
     * one group never changes the messages of the other.
     */
    var m3uHttpErrorFmt = ""
    var m3uNoChannels = ""
    var m3uInvalidPlaylist = ""
    var catalogHttpErrorFmt = ""
    var catalogNoResponse = ""
    var catalogInvalidResponse = ""

    var imageFilesLabel = ""
    var languageSectionSub = ""
    var pinSavedMessage = ""
    var playlistMergeAction = ""
    var playlistSplitAction = ""
    var scWindowFullscreen = ""
    var scAspectCycle = ""
    var scSpeedCycle = ""
    var scMuteToggle = ""
    var scChannelList = ""
    var catchupBadge = ""
    var catchupWatch = ""
    var catchupRestart = ""
    var remindLabel = ""
    var remindCancel = ""
    var remindBeforeFmt = ""
    var remindPickMinutes = ""
    var reminderNow = ""
    var epgProgramSearchPlaceholder = ""
    var epgNoProgramResults = ""
    var showInGuide = ""
    var epgPastBadge = ""
    /**
     * forYouRow is independent of forYou declared earlier, so the two headings can hold different
     * wording at the same time.
     */
    var forYouRow = ""
    var watchLaterLabel = ""
    var watchLaterSub = ""
}

/**
 * The one set of text the program holds. Its labels come from the declarations above; the
 * accessors below all hand out this same instance.
 */
val turkishStrings = AppStrings(AppLanguage.TURKISH.code)

/** The current text set, for code that runs on any thread (clients, downloads, profiles). */
fun desktopAppStrings(): AppStrings = turkishStrings

/** The current text set, for composables. */
@androidx.compose.runtime.Composable
fun getCurrentAppStrings(): AppStrings = turkishStrings
