/*
 * The AI_ASSISTANT screen: a conversation with the account's assistant service through
 * DesktopAiClient. Each request carries the message, the earlier conversation and, as context,
 * aiCatalogIntro with the names of the active source's titles that collectAssistantPicks gathers
 * (locked items left out). A reply's picks are the catalogue titles it names; they open their
 * details on MOVIES or SERIES, or play a live channel through the app's parental guard. A refusal
 * shows in the conversation as the labels name it.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obdadex.iptvstream.desktop.account.DesktopAiClient
import com.obdadex.iptvstream.desktop.util.AppStrings
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import kotlinx.coroutines.launch

/** The conversation with the assistant, kept while the program runs, and what the service says remains. */
internal class DesktopAssistantChat {
    val messages = mutableStateOf(emptyList<AssistantMessage>())
    val remaining = mutableStateOf<Int?>(null)
    val pending = mutableStateOf(false)
}

/** The context of a request: aiCatalogIntro, then the catalogue's names, one a line. */
internal fun desktopAssistantContext(strings: AppStrings, pool: List<AssistantPick>): String =
    (listOf(strings.aiCatalogIntro) + pool.map { it.title }.distinct()).joinToString("\n")

/** What the conversation shows for a refused request's error code. */
internal fun desktopAssistantErrorText(strings: AppStrings, error: String): String = when (error) {
    "unauthorized" -> strings.aiSignInRequired
    "premium_required" -> strings.aiPremiumRequired
    "http_429" -> strings.aiRateLimited
    else -> strings.aiUnavailable
}

/**
 * Asks [message] with the earlier [conversation] (refusals left out) as history and [pool]'s names
 * as context. Returns the reply, which carries the pool's titles it names, or the refusal as an
 * error message, and the remaining count the service sent.
 */
internal suspend fun askDesktopAssistant(
    ai: DesktopAiClient,
    strings: AppStrings,
    message: String,
    conversation: List<AssistantMessage>,
    pool: List<AssistantPick>,
): Pair<AssistantMessage, Int?> {
    val history = conversation.filter { !it.error && it.text.isNotBlank() }.map { it.role to it.text }
    return when (val r = ai.chat(message, history, desktopAssistantContext(strings, pool))) {
        is DesktopAiClient.Result.Text -> AssistantMessage("assistant", r.reply,
            picks = pool.filter { r.reply.contains(it.title, ignoreCase = true) }.distinctBy { it.kind to it.title }) to r.remaining
        is DesktopAiClient.Result.Image -> AssistantMessage("assistant", imageUrl = r.url) to r.remaining
        is DesktopAiClient.Result.Failed -> AssistantMessage("assistant", desktopAssistantErrorText(strings, r.error), error = true) to null
    }
}

@Composable
internal fun DesktopAiAssistantScreen(
    services: DesktopServices,
    strings: AppStrings,
    app: DesktopAppState,
    player: DesktopPlayerState,
    currentScreen: MutableState<DesktopScreen>,
) {
    val chat = services.aiChat
    val account = services.accountClient.state.collectAsState()
    val input = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val messages = chat.messages.value
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }
    // The request runs in the app's scope, so its reply lands even when the user moves on.
    val send: (String) -> Unit = send@{ text ->
        val message = text.trim()
        if (message.isBlank() || chat.pending.value) return@send
        input.value = ""
        val earlier = chat.messages.value
        chat.messages.value = earlier + AssistantMessage("user", message)
        chat.pending.value = true
        app.scope.launch {
            val pool = collectAssistantPicks(app.homeCatalog, desktopParentalEnabled(services.db), services.db)
            val (reply, remaining) = askDesktopAssistant(services.aiClient, strings, message, earlier, pool)
            chat.messages.value = chat.messages.value + reply
            if (remaining != null) chat.remaining.value = remaining
            chat.pending.value = false
        }
    }
    // A movie or series opens its details; a live channel plays through the parental guard.
    val openPick: (AssistantPick) -> Unit = { pick ->
        val item = pick.item
        when (pick.kind) {
            "movie" -> app.openMovie(item, currentScreen)
            "series" -> app.openSeries(item, currentScreen)
            else -> {
                val url = item["direct_url"]?.toString().orEmpty()
                app.guard(item, url, pick.title, "") {
                    player.play(url, pick.title, item["stream_icon"]?.toString().orEmpty(), true, DesktopScreen.AI_ASSISTANT, currentScreen)
                }
            }
        }
    }

    Column(Modifier.fillMaxSize().padding(32.dp).widthIn(max = 900.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Psychology, contentDescription = strings.aiAssistant, tint = DesktopUiColors.accent, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(10.dp))
            Text(strings.aiAssistant, color = DesktopUiColors.text, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            chat.remaining.value?.let { Text("$it ${strings.aiRemaining}", color = DesktopUiColors.textDim, fontSize = 13.sp) }
        }
        if (!account.value.signedIn) {
            Row(Modifier.fillMaxWidth().background(DesktopUiColors.card, RoundedCornerShape(10.dp)).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(strings.aiSignInRequired, color = DesktopUiColors.text, modifier = Modifier.weight(1f))
                OutlinedButton(onClick = { currentScreen.value = DesktopScreen.ACCOUNT }) { Text(strings.signIn) }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(messages) { AssistantBubble(it, openPick) }
            if (chat.pending.value) item { CircularProgressIndicator(color = DesktopUiColors.accent, modifier = Modifier.size(24.dp)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(strings.aiSuggestTonight, strings.aiSuggestComedy).forEach { suggestion ->
                SuggestionChip(onClick = { send(suggestion) }, label = { Text(suggestion) }, enabled = !chat.pending.value)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(input.value, { input.value = it }, placeholder = { Text(strings.aiHint) }, singleLine = true,
                modifier = Modifier.weight(1f).onPreviewKeyEvent {
                    if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) { send(input.value); true } else false
                })
            Button(onClick = { send(input.value) }, enabled = !chat.pending.value && input.value.isNotBlank()) { Text(strings.aiSend) }
        }
    }
}

/** One message: the user's on the right in the accent colour, the assistant's on the left with its picks; a refusal in the accent colour. */
@Composable
private fun AssistantBubble(message: AssistantMessage, onPick: (AssistantPick) -> Unit) {
    val mine = message.role == "user"
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 620.dp).background(if (mine) DesktopUiColors.accent else DesktopUiColors.card, RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (message.text.isNotBlank()) Text(message.text, color = when {
                mine -> Color.White
                message.error -> DesktopUiColors.accent
                else -> DesktopUiColors.text
            })
            message.imageUrl?.let { AsyncImage(model = it, contentDescription = null, modifier = Modifier.size(240.dp)) }
            message.picks.forEach { pick ->
                AssistChip(onClick = { onPick(pick) }, label = { Text(cleanMediaTitle(pick.title)) }, leadingIcon = {
                    Icon(when (pick.kind) {
                        "movie" -> Icons.Filled.Movie
                        "series" -> Icons.Filled.VideoLibrary
                        else -> Icons.Filled.Tv
                    }, contentDescription = null, modifier = Modifier.size(18.dp))
                })
            }
        }
    }
}
