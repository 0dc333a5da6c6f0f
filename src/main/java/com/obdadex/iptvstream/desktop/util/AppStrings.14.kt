/*
 * Holds the desktop app's user-facing texts as String properties. Each property is filled once, at
 * construction, by passing the shared status, the contexts map, a snake_case key and a Chinese
 * default text to tr. Kotlin runs these initializers top to bottom, so tr is called once per
 * property in declaration order, and the returned strings are kept without being recomputed. Keys
 * mirror the property names, so a new text needs its own property, key and default. Names ending
 * in Fmt hold format patterns that callers fill in later.
 */
package com.obdadex.iptvstream.desktop.util

/**
 * The constructor is internal, so only code in the same module can build an instance. The
 * properties are var, so a single text can be replaced after construction without calling tr
 * again.
 */
class AppStrings internal constructor(status: TranslatorStatus, contexts: Map<String, String>) {

    // 自定义 M3U 页
    var channelsAddedFmt: String = tr(status, contexts, "channels_added_fmt", "已添加 %d 个频道")
    // VLC 运行库缺失时的播放错误（引导安装）
    var vlcLibrariesMissing: String = tr(status, contexts, "vlc_libraries_missing", "找不到 VLC 运行库：请先安装 VLC 播放器（可从 videolan.org 免费下载）后重启应用")
    /**
     * The default text covers two failure cases in one message: an unreachable URL and content
     * that is not M3U.
     */
    var sourceVerifyFailed: String = tr(status, contexts, "source_verify_failed", "无法验证该源：URL 不可达或非 M3U")

    // 收藏页
    var favoritedLabel: String = tr(status, contexts, "favorited_label", "已收藏")
    var addFavoriteLabel: String = tr(status, contexts, "add_favorite_label", "收藏")
    // VOD 分类标题
    var genreMoviesTitleFmt: String = tr(status, contexts, "genre_movies_title_fmt", "电影 · %s")
    /**
     * Takes one %s for the genre name, like genreMoviesTitleFmt; with the default text and
     * "Action" it reads "剧集 · Action".
     */
    var genreSeriesTitleFmt: String = tr(status, contexts, "genre_series_title_fmt", "剧集 · %s")
    // 时长：分钟后缀
    var minutesAbbr: String = tr(status, contexts, "minutes_abbr", "分钟")

    // ── 自定义源管理 ───────────────────────
    var sourceActive: String = tr(status, contexts, "source_active", "使用中")
    var sourceActivate: String = tr(status, contexts, "source_activate", "启用")
    var sourceEdit: String = tr(status, contexts, "source_edit", "编辑")
    var sourceDeleteQ: String = tr(status, contexts, "source_delete_q", "删除该源？")
    var sourceDeleteMsg: String = tr(status, contexts, "source_delete_msg", "删除后将移除其全部频道，且无法撤销。")
    var sourceDeleteFailed: String = tr(status, contexts, "source_delete_failed", "删除失败")
    var sourceEditTitle: String = tr(status, contexts, "source_edit_title", "编辑源")
    var sourceUpdated: String = tr(status, contexts, "source_updated", "已更新")
    /**
     * Takes one %s. If a translated pattern has more placeholders than the caller passes,
     * String.format throws MissingFormatArgumentException, so every language must keep exactly
     * one.
     */
    var sourceUpdateFailedFmt: String = tr(status, contexts, "source_update_failed_fmt", "更新失败：%s")
    // 刷新 M3U 的提示
    var m3uRefreshNote: String = tr(status, contexts, "m3u_refresh_note", "* 替换当前播放源为最新数据，请注意您的源是否为链接形式，否则需要重导入。")
    var noSourcesYet: String = tr(status, contexts, "no_sources_yet", "当前暂无 M3U 源")
    var myM3uList: String = tr(status, contexts, "my_m3u_list", "我的 M3U 列表")

    // ── 账号 / 云端同步 ─────────────────────────────────────────────────────────────
    var accountCardTitle: String = tr(status, contexts, "account_card_title", "账号与云端同步")
    var accountCardSub: String = tr(status, contexts, "account_card_sub", "登录后,频道列表与收藏会在多设备间同步")
    var accountNav: String = tr(status, contexts, "account_nav", "账号")
    var googleSignIn: String = tr(status, contexts, "google_sign_in", "使用 Google 登录")
    var googleSignInSub: String = tr(status, contexts, "google_sign_in_sub", "打开浏览器授权登录,无需输入密码")

    // 认证错误文案
    var authErrUsernameTaken: String = tr(status, contexts, "auth_err_username_taken", "用户名已被占用")
    /**
     * These texts cover the kinds of authentication failure: a taken username, bad input, network,
     * rate limiting, server and protocol errors.
     */
    var authErrInvalidInput: String = tr(status, contexts, "auth_err_invalid_input", "请检查填写的内容后重试")
    var authErrNetwork: String = tr(status, contexts, "auth_err_network", "网络异常，请检查连接后重试")
    var authErrRateLimited: String = tr(status, contexts, "auth_err_rate_limited", "操作过于频繁，请稍后再试")
    var authErrServer: String = tr(status, contexts, "auth_err_server", "服务暂时不可用")
    var authErrProtocol: String = tr(status, contexts, "auth_err_protocol", "请求异常，请稍后重试")
    var orDivider: String = tr(status, contexts, "or_divider", "或")
    var signIn: String = tr(status, contexts, "sign_in", "登录")
    var createAccount: String = tr(status, contexts, "create_account", "创建账号")
    var signOut: String = tr(status, contexts, "sign_out", "退出登录")
    /**
     * Takes one %s after the fixed "已登录 · " prefix.
     */
    var signedInFmt: String = tr(status, contexts, "signed_in_fmt", "已登录 · %s")

    // ── 设备配对 ──────────────────────────────────────────────
    var pairTitle: String = tr(status, contexts, "pair_title", "在 TV 上使用")
    /**
     * The backslash-escaped quotes keep the quoted label inside the Kotlin string literal; they
     * are not part of the key.
     */
    var pairSub: String = tr(status, contexts, "pair_sub", "在电视上选择\"用户码登录\",用你账号的任意平台输入此代码,即可使用同一套自定义源")
    var pairCodeHint: String = tr(status, contexts, "pair_code_hint", "输入 TV 登录页显示的代码")
    var pairLinkAction: String = tr(status, contexts, "pair_link_action", "关联设备")
    /**
     * Takes one %s for the device code, shown before the prompt to enter the code above.
     */
    var thisDeviceCodeFmt: String = tr(status, contexts, "this_device_code_fmt", "已识别本机设备码 %s,输入上方代码确认关联")
    var pairHowTo: String = tr(status, contexts, "pair_how_to", "电视显示用户码 → 在此输入 → 用你账号的任意平台自定义源即可同步到电视")
    var devicesTitle: String = tr(status, contexts, "devices_title", "已关联设备")
    var syncSourcesNow: String = tr(status, contexts, "sync_sources_now", "立即同步自定义源")
    /**
     * %d needs an integer argument, and passing a string makes String.format throw
     * IllegalFormatConversionException; with the default text, 3 gives "已同步更新 3 个源".
     */
    var syncDoneFmt: String = tr(status, contexts, "sync_done_fmt", "已同步更新 %d 个源")
    var pairSuccess: String = tr(status, contexts, "pair_success", "设备已关联,可在 TV 上使用")

    // 通用
    var authFailed: String = tr(status, contexts, "auth_failed", "操作失败")

    // ── 高级会员 ──────────────────────────────────────────────────────────
    var premiumTitle: String = tr(status, contexts, "premium_title", "高级会员")
    var premiumSub: String = tr(status, contexts, "premium_sub", "解锁全部高级功能")
    var premiumUnlock: String = tr(status, contexts, "premium_unlock", "解锁高级会员")
    var premiumRedeem: String = tr(status, contexts, "premium_redeem", "兑换")
    var premiumInvalid: String = tr(status, contexts, "premium_invalid", "兑换码无效")
    var premiumActive: String = tr(status, contexts, "premium_active", "高级会员已激活")
    var premiumFreePlan: String = tr(status, contexts, "premium_free_plan", "免费版")
    /**
     * premiumSubs (key premium_subs) is a separate label from premiumSub (key premium_sub); the
     * names differ by one letter, so check which one a screen reads.
     */
    var premiumSubs: String = tr(status, contexts, "premium_subs", "字幕")
    var premiumRemote: String = tr(status, contexts, "premium_remote", "遥控")
    var premiumBuyTitle: String = tr(status, contexts, "premium_buy_title", "购买高级会员")
    var premiumBuySoon: String = tr(status, contexts, "premium_buy_soon", "即将开放")
    var premiumBuyHint: String = tr(status, contexts, "premium_buy_hint", "完成购买后在此输入兑换码")
    var premiumBuyOpening: String = tr(status, contexts, "premium_buy_opening", "正在打开购买页面…")
    var premiumSupportTitle: String = tr(status, contexts, "premium_support_title", "支持我们")
    var premiumSupportSub: String = tr(status, contexts, "premium_support_sub", "您的支持让应用持续更新")
    /**
     * Last of the short labels in this block; its default text means more custom sources.
     */
    var premiumSources: String = tr(status, contexts, "premium_sources", "更多自定义源")
}
