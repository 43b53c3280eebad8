/*
 * The in-app user manual: a dialog with a back control, chapter tabs, a search tab with its
 * search bar, a bar of recommended chapters and the manual body, whose scroll view is capped to
 * part of the screen. Tabs, recommendations, search hits and back all go through
 * ManualControlClickListener to MainActivity.onManualControlClick, which calls showManualMode here.
 */
package com.veltador.app.china

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/** The manual's scroll view: a modal body scroll view capped at its maximum height. */
typealias AppUserManualScroll = ThemedModalScrollView

/** Tag of the tab row, found from the dialog's root to mark the selected tab. */
private const val MANUAL_TABS_TAG = "manualTabs"

/** The manual's chapters: title and text. */
internal fun MainActivity.manualChapters(): List<Pair<String, String>> = listOf(
    tr("快速上手", "Getting Started", "はじめに") to tr(
        "同意隐私政策后，在首页点击“开始间歇快走”。快走与慢走交替进行，语音会提示每次切换。",
        "Accept the privacy policy, then tap Start Interval Walk on the home screen. Fast and slow phases alternate and the voice tells you each switch.",
        "プライバシーポリシーに同意し、ホームの「インターバル速歩開始」を押します。速歩とゆっくり歩きが交互に続き、切り替えは音声で知らせます。"),
    tr("间歇快走", "Interval Walking", "インターバル速歩") to tr(
        "标准方案为快走 3 分钟、慢走 3 分钟，共 5 组；每周累计快走 60 分钟以上效果最佳。",
        "The standard plan is 3 minutes fast and 3 minutes slow, 5 sets; aim for 60 or more fast-walk minutes a week.",
        "標準は速歩3分・ゆっくり歩き3分を5セット。週60分以上の速歩が目安です。"),
    tr("心率设备", "Heart-Rate Devices", "心拍デバイス") to tr(
        "连接蓝牙心率带或手环后，仪表盘显示实时心率、Karvonen 区间与心率恢复。",
        "Once a Bluetooth heart-rate strap or band is connected, the dashboard shows live heart rate, Karvonen zones and recovery.",
        "Bluetooth 心拍ベルトやバンドを接続すると、心拍・カルボーネンゾーン・回復を表示します。"),
    tr("训练站点", "Training Stations", "トレーニングステーション") to tr(
        "选择站点后点击开始计时；用 +1/−1 记录快走和慢走段，清零重新统计热量。",
        "Pick a station and tap Start to time it; log fast and slow segments with +1/−1 and Reset to clear the calories.",
        "ステーションを選んで開始。+1/−1 で速歩とゆっくり歩きの区間を記録し、リセットで消去します。"),
    tr("虚拟赛道", "Virtual Track", "バーチャルトラック") to tr(
        "训练开始后轻触赛道，按已走距离推进节点并估算剩余时间。",
        "During a workout tap the track to move along its nodes by the distance walked, with the time left.",
        "トレーニング中にトラックをタップすると、歩いた距離だけノードが進み、残り時間を表示します。"),
)

/** Opens the manual on its first chapter. */
internal fun MainActivity.showAppUserManualDialog() {
    val t = theme()
    val dialog = Dialog(this).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
    val chapters = manualChapters()
    val selectedMode = Ref.IntRef()
    val manualScroll = AppUserManualScroll(this, (resources.displayMetrics.heightPixels * 0.6f).toInt())
    val cards = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    chapters.forEach { (title, body) ->
        cards.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = roundedRect(t.accentSoftBg, t.borderHex, dp(12), 1)
            setPadding(dp(10), dp(8), dp(10), dp(8))
            addView(label(title, 15f, t.accentSlow, bold = true))
            addView(label(body, 13f, t.textSecondary))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
    }
    val candidates = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
    manualScroll.addView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(cards); addView(candidates)
    })
    val recommendBar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    val query = EditText(this).apply {
        hint = tr("搜索手册", "Search the manual", "マニュアルを検索"); setSingleLine()
        setTextColor(Color.parseColor(t.textPrimary)); setHintTextColor(Color.parseColor(t.textSecondary))
    }
    val searchInput = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; addView(query, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
    val searchBar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; visibility = View.GONE }
    lateinit var onNavigateSearch: Function1<MainActivity, Unit>
    fun listener(idx: Int, back: Boolean = false) =
        ManualControlClickListener(selectedMode, idx, manualScroll, this, cards, candidates, recommendBar, searchBar, searchInput, back, onNavigateSearch, dialog)
    // Lists the chapters whose title or text holds the query; a hit opens its chapter.
    onNavigateSearch = object : Function1<MainActivity, Unit> { override fun invoke(p1: MainActivity) {
        val q = query.text.toString().trim()
        candidates.removeAllViews()
        val hits = chapters.withIndex().filter { (_, c) -> q.isNotEmpty() && (c.first.contains(q, true) || c.second.contains(q, true)) }
        if (hits.isEmpty()) candidates.addView(label(p1.tr("没有匹配的内容", "No matches", "該当なし"), 13f, t.textSecondary))
        hits.forEach { (i, c) -> candidates.addView(label("→ ${c.first}", 14f, t.accentFast).apply { setOnClickListener(listener(i)) }) }
    } }
    searchBar.addView(searchInput, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    searchBar.addView(Button(this).apply { text = tr("搜索", "Search", "検索"); isAllCaps = false; setOnClickListener { onNavigateSearch.invoke(this@showAppUserManualDialog) } })
    recommendBar.addView(label(tr("推荐：", "Suggested:", "おすすめ:"), 12f, t.textSecondary))
    listOf(0, 1).forEach { i -> recommendBar.addView(label(chapters[i].first, 12f, t.accentFast).apply { setOnClickListener(listener(i)) }) }
    val tabs = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; tag = MANUAL_TABS_TAG }
    (chapters.map { it.first } + tr("🔍 搜索", "🔍 Search", "🔍 検索")).forEachIndexed { i, title ->
        tabs.addView(label(title, 13f, bold = true).apply { setOnClickListener(listener(i)); alpha = if (i == 0) 1f else 0.5f })
    }
    val header = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(label(tr("‹ 返回", "‹ Back", "‹ 戻る"), 14f, t.accentSlow).apply { setOnClickListener(listener(-1, back = true)) })
        addView(label(tr("使用手册", "User Manual", "取扱説明書"), 18f, bold = true))
    }
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = roundedRect(t.card, t.borderHex, dp(16), 1)
        setPadding(dp(12), dp(12), dp(12), dp(12))
        addView(header)
        addView(HorizontalScrollView(this@showAppUserManualDialog).apply { addView(tabs) })
        addView(recommendBar)
        addView(searchBar)
        addView(manualScroll)
    }
    dialog.setContentView(root)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.show()
}

/**
 * One manual control (onManualControlClick). Back leaves search for the chapters, or closes the
 * manual when no search is open. A chapter [idx] shows the chapters scrolled to it; the tab after
 * the last chapter opens the search bar and runs [onNavigateSearch] for the hits.
 */
internal fun showManualMode(
    selectedMode: Ref.IntRef, idx: Int, manualScroll: AppUserManualScroll, activity: MainActivity, cards: LinearLayout,
    candidates: LinearLayout, recommendBar: LinearLayout, searchBar: LinearLayout, searchInput: LinearLayout,
    isBackMode: Boolean, onNavigateSearch: Function1<MainActivity, Unit>, dialog: Dialog,
) {
    val searchIdx = cards.childCount
    if (isBackMode && selectedMode.element != searchIdx) {
        dialog.dismiss()
        return
    }
    val mode = if (isBackMode) 0 else idx
    selectedMode.element = mode
    val searching = mode == searchIdx
    searchBar.visibility = if (searching) View.VISIBLE else View.GONE
    candidates.visibility = if (searching) View.VISIBLE else View.GONE
    cards.visibility = if (searching) View.GONE else View.VISIBLE
    recommendBar.visibility = if (searching) View.GONE else View.VISIBLE
    cards.rootView.findViewWithTag<ViewGroup>(MANUAL_TABS_TAG)?.let { tabs ->
        for (i in 0 until tabs.childCount) tabs.getChildAt(i).alpha = if (i == mode) 1f else 0.5f
    }
    if (searching) {
        searchInput.getChildAt(0)?.requestFocus()
        onNavigateSearch.invoke(activity)
        manualScroll.scrollTo(0, 0)
    } else {
        manualScroll.post { manualScroll.scrollTo(0, cards.getChildAt(mode).top) }
    }
}
