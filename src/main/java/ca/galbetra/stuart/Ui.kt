/*
 * Renders the app's Compose screens from a VoiceEngine's state: a dark theme, a pairing screen,
 * and a home screen with the conversation, job cards and an animated orb. The screens only read
 * the engine's state flows and call its methods (pair, newConversation, press, dismissCard,
 * unpair). They keep just short-lived UI state of their own, such as a typed code, a busy flag or
 * an armed confirm button. When the engine's locked flow is true, HomeScreen hides anything
 * private or anything that leads to settings: unsafe lines, cards, New chat, the assistant offer
 * and unpairing. Orb turns a phase and a level into colour and motion, and CardView turns each
 * server card into text and buttons whose taps go back through engine.press.
 */
package ca.galbetra.stuart

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

// Stuart's look: dark, with a teal accent.

private val Ink = Color(0xFF101418)
/**
 * Panel is the raised surface behind bubbles, cards and the assistant offer. Text1 is primary text
 * and Text2 is secondary text.
 */
private val Panel = Color(0xFF1A2128)
private val Text1 = Color(0xFFE6EDF3)
private val Text2 = Color(0xFF9AA7B4)
private val Teal = Color(0xFF20C9B0)

/**
 * Material widgets such as buttons and text fields take Teal from this scheme as their primary
 * colour, while the screens paint Ink, Panel and the text colours directly rather than reading
 * them from the theme.
 */
@Composable
fun StuartTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Teal,
            background = Ink,
            onBackground = Text1,
            surface = Panel,
            onSurface = Text1
        ),
        content = content
    )
}

/** Pairing screen: type the code shown by node stuart-voice-pair.js. */
@Composable
fun PairScreen(engine: VoiceEngine) {
    // The typed code is upper-cased and cut to 12 characters on every edit, so typing "ab12cd"
    // stores "AB12CD".
    var code by remember { mutableStateOf("") }
    // Holds the message from the engine's pair callback; it is cleared when a new attempt starts.
    var error by remember { mutableStateOf<String?>(null) }
    // From the tap until the pair callback fires, busy keeps the button disabled, so the same code
    // can't be sent twice at once.
    var busy by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(Ink).safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A fixed Idle orb at zero level is only decoration here and has no tap handler.
        Orb(Phase.Idle, 0f, Modifier.size(180.dp))
        Spacer(Modifier.height(16.dp))
        Text("Stuart", color = Text1, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Pair this phone once. On the Stuart server run:", color = Text2, textAlign = TextAlign.Center)
        Text("node stuart-voice-pair.js", color = Teal, fontWeight = FontWeight.Medium)
        Text("and type the code it shows (good for 10 minutes).", color = Text2, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.uppercase().take(12) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Pairing code") },
            singleLine = true
        )
        error?.let {
            Text(it, modifier = Modifier.padding(top = 8.dp), color = Color(0xFFFF8A80))
        }
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = {
                busy = true
                error = null
                engine.pair(code, Build.MODEL ?: "Android phone") { e ->
                    busy = false
                    error = e
                }
            },
            enabled = code.length >= 4 && !busy
        ) {
            Text(if (busy) "Pairing…" else "Pair")
        }
    }
}

@Composable
fun HomeScreen(engine: VoiceEngine, onOrbTap: () -> Unit) {
    // Each collectAsState recomposes the screen when its engine flow emits: phase and level drive
    // the orb, status the line under it, lines the conversation and cards the job list.
    val phase by engine.phase.collectAsState()
    val level by engine.level.collectAsState()
    val status by engine.status.collectAsState()
    val lines by engine.lines.collectAsState()
    val locked by engine.locked.collectAsState()
    val cards by engine.cards.collectAsState()
    // While locked, only lines marked safe are shown.
    val shown = if (locked) lines.filter { it.safe } else lines
    val ctx = LocalContext.current
    // Keep the latest line in view as the conversation grows.
    val listState = rememberLazyListState()
    var confirmForget by remember { mutableStateOf(false) }
    // This is keyed on the number of shown lines, so it runs when a line arrives and also when
    // locking changes how many lines are shown. An empty list is skipped because size - 1 would
    // then be -1.
    LaunchedEffect(shown.size) {
        if (shown.isNotEmpty()) {
            listState.animateScrollToItem(shown.size - 1)
        }
    }
    // Re-read the default-assistant setting whenever the phase changes.
    val isAssistant = remember(phase) {
        try {
            // The secure "assistant" setting is read as a string, and Stuart counts as the
            // assistant only when that string begins with this app's package name. A null value or
            // any exception counts as not.
            val current = Settings.Secure.getString(ctx.contentResolver, "assistant")
            current != null && current.startsWith(ctx.packageName)
        } catch (_: Exception) {
            false
        }
    }
    // The installed version, shown at the bottom of the screen.
    val version = remember {
        try {
            // This is computed once per composition. A null versionName or a failed lookup gives
            // "", so the footer then reads just "Version ".
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }
    Column(
        Modifier.fillMaxSize().background(Ink).safeDrawingPadding().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Stuart",
                Modifier.weight(1f),
                color = Text1,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            if (!locked) {
                // Starting a new conversation is offered only while unlocked.
                TextButton(onClick = { engine.newConversation() }) {
                    Text("New chat", color = Text2, fontSize = 13.sp)
                }
            }
        }
        // Locked mode banner: say plainly what still works.
        if (locked) {
            Text(
                "Phone locked. I can answer calendar, to-dos and reminders, the time and general questions. Anything private will ask you to unlock.",
                modifier = Modifier.padding(vertical = 4.dp),
                color = Text2,
                fontSize = 13.sp
            )
        }
        // Live change/deploy cards, hidden while locked.
        if (!locked && cards.isNotEmpty()) {
            // The cards list is capped at 300dp so that many cards scroll inside their own list
            // instead of pushing the conversation and orb off screen. Keying by card id keeps each
            // card's remembered button state with that card when the list changes.
            LazyColumn(
                Modifier.fillMaxWidth().heightIn(max = 300.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(cards, key = { it.id }) { card -> CardView(card, engine) }
            }
            Spacer(Modifier.height(8.dp))
        }
        // The conversation, newest at the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // These items are not keyed, so each bubble follows its position in shown.
            items(shown) { line ->
                Bubble(line)
            }
        }
        // The orb; tap it to talk.
        Box(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // A tap goes to the caller's onOrbTap; this screen never starts or stops listening
            // itself.
            Orb(
                phase,
                level,
                Modifier
                    .size(200.dp)
                    .clickable(onClick = onOrbTap)
            )
        }
        // The engine's status text sits centred under the orb.
        Text(
            status,
            Modifier.fillMaxWidth().padding(bottom = 8.dp),
            color = Text2,
            textAlign = TextAlign.Center
        )
        // Offer to make Stuart the default assistant. Never shown while locked,
        // since it leads to system settings.
        if (!isAssistant && !locked) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Panel, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Make Stuart your phone's assistant, in place of Gemini.",
                    modifier = Modifier.weight(1f),
                    color = Text1,
                    fontSize = 14.sp
                )
                // The voice input settings screen is tried first, and only if starting it throws
                // does the tap fall back to the default apps settings. Both intents carry
                // FLAG_ACTIVITY_NEW_TASK.
                Button(onClick = {
                    try {
                        ctx.startActivity(
                            Intent(Settings.ACTION_VOICE_INPUT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (_: Exception) {
                        ctx.startActivity(
                            Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }) {
                    Text("Set")
                }
            }
        }
        // Unpairing needs a second tap to confirm. Hidden while locked.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Version $version", modifier = Modifier.weight(1f), color = Text2, fontSize = 12.sp)
            if (!locked) {
                // confirmForget is a two-step toggle: the first tap only changes the label, and
                // the second clears the flag and calls engine.unpair(). Unlike the card buttons,
                // this one has no timeout, so it stays armed until tapped again.
                TextButton(onClick = {
                    if (confirmForget) {
                        confirmForget = false
                        engine.unpair()
                    } else {
                        confirmForget = true
                    }
                }) {
                    Text(
                        if (confirmForget) "Really? Tap again to unpair" else "Unpair this phone",
                        color = Text2,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/** One conversation line. Any 'show' text appears beneath it, with a little
 *  markdown formatting stripped out at display time.
 */
@Composable
private fun Bubble(line: Line) {
    // Lines from Who.Me sit at the right edge. Notes get no background, smaller secondary text and
    // less vertical padding.
    val mine = line.who == Who.Me
    val note = line.who == Who.Note
    // Your lines, quiet notes, failed replies and Stuart's replies each get their own background.
    val bg = when {
        mine -> Color(0xFF123F3A)
        note -> Color.Transparent
        line.failed -> Color(0xFF3A1B1B)
        else -> Panel
    }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start
    ) {
        Column(
            Modifier
                .background(bg, RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = if (note) 2.dp else 8.dp)
        ) {
            Text(line.text, color = if (note) Text2 else Text1, fontSize = if (note) 13.sp else 16.sp)
            // A blank show string, including one of only spaces, adds nothing under the line.
            if (line.show.isNotBlank()) {
                // plain works one line at a time: it trims the line, drops leading # marks and the
                // spaces after them, turns a leading "-" or "*" plus whitespace into a bullet, and
                // removes every "**". So "  ## Plan" becomes "Plan", "* milk" becomes "• milk",
                // and "**Note** here" becomes "Note here", while single-star emphasis stays as it
                // is.
                Text(
                    plain(line.show),
                    modifier = Modifier.padding(top = 6.dp),
                    color = Text2,
                    fontSize = 14.sp
                )
            }
        }
    }
}

/** Strip a little markdown so the 'show' text reads as prose, not raw syntax. */
private fun plain(s: String): String = s
    .lines()
    .joinToString("\n") { line ->
        line
            .trim()
            .replace(Regex("^#+\\s*"), "")
            .replace(Regex("^[-*]\\s+"), "• ")
            .replace("**", "")
    }

// One card per job: heading, summary, files, checks, a note, an optional link
// and the action buttons the server sent.
@Composable
private fun CardView(c: Card, engine: VoiceEngine) {
    // The border is chosen by the state string; "done" and any unknown state fall to the neutral
    // border.
    val ctx = LocalContext.current
    val border = when (c.state) {
        "failed" -> Color(0xFFFF8A80)
        "pending" -> Teal
        "working" -> Color(0xFFF2A33A)
        else -> Color(0xFF2B353F)
    }
    // Button state resets whenever the server sends a new state for this card.
    // armed is the op awaiting its confirming tap; busy is set while a press
    // is in flight.
    var armed by remember(c.id, c.state) { mutableStateOf<String?>(null) }
    // After a successful press the callback gets null and busy stays true, so every button stays
    // disabled until the server sends a new c.state; that new state resets armed, busy and error
    // through their remember keys. A failed press clears busy and shows the error text.
    var busy by remember(c.id, c.state) { mutableStateOf(false) }
    var error by remember(c.id, c.state) { mutableStateOf<String?>(null) }
    // A confirming tap that isn't followed by a second one disarms itself.
    LaunchedEffect(armed) {
        // The effect restarts whenever armed changes, which cancels any earlier wait.
        if (armed != null) {
            // After five seconds with no second tap, the card disarms. Arming a different op
            // restarts the full five seconds, so an older wait never clears a newer arm.
            delay(5000)
            armed = null
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .background(Panel, RoundedCornerShape(14.dp))
            .border(1.dp, border, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Any kind not listed, including "work", gets the change heading built from c.project; for
        // "work" the title then appears on its own line below it.
        val heading = when (c.kind) {
            "gift" -> "🎁 ${c.title}"
            "newproject" -> "🆕 ${c.title}"
            "deploy" -> "🌐 ${c.title}"
            else -> "🔧 Change to ${c.project}"
        }
        Text(heading, color = Text1, fontWeight = FontWeight.SemiBold)
        if (c.kind == "work" && c.title.isNotBlank()) Text(c.title, color = Text2, fontSize = 14.sp)
        // The summary goes through the same markdown stripping as a bubble's show text; files and
        // checks are shown exactly as sent.
        if (c.summary.isNotBlank()) Text(plain(c.summary), color = Text1, fontSize = 14.sp)
        if (c.files.isNotBlank()) {
            Text(
                c.files,
                Modifier.fillMaxWidth().background(Ink, RoundedCornerShape(8.dp)).padding(8.dp),
                color = Text2,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        if (c.checks.isNotBlank()) Text(c.checks, color = Text2, fontSize = 14.sp)
        if (c.note.isNotBlank()) {
            // The mark tells the state apart in the note text as well as by border colour, and
            // "pending" or unknown states add no mark.
            val mark = when (c.state) {
                "failed" -> "⚠️ "
                "done" -> "✅ "
                "working" -> "⏳ "
                else -> ""
            }
            Text(mark + c.note, color = Text2, fontSize = 14.sp)
        }
        error?.let { Text(it, color = Color(0xFFFF8A80), fontSize = 14.sp) }
        // One link: the live site for a deploy, otherwise the repo on Gitea.
        // Only an https URL is ever turned into a link.
        if (c.url.startsWith("https://")) {
            // The link label depends on the kind, and a tap opens the URL with ACTION_VIEW in a
            // new task.
            Text(
                when (c.kind) {
                    "deploy" -> "Open the site"
                    "newproject" -> "Open on Gitea"
                    else -> "Full diff on Gitea"
                },
                Modifier.clickable {
                    try {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(c.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) {
                        // nothing can open it: the tap does nothing
                    }
                },
                color = Teal,
                fontSize = 14.sp
            )
        }
        // Action buttons, all the same width.
        if (c.ops.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                // Align to the top so buttons of different heights line up along it.
                verticalAlignment = Alignment.Top
            ) {
                // Each op gets one cell weighted 1f and 48dp high, so three ops split the row into
                // equal thirds whatever their label lengths.
                for (op in c.ops) {
                    // armed stores an op's op string, so within a card only one op shows the
                    // confirm label at a time.
                    val isArmed = armed == op.op
                    val cellMod = Modifier.weight(1f).height(48.dp)
                    val cellShape = RoundedCornerShape(10.dp)
                    // One handler for both styles: a confirm op arms on its first
                    // tap and commits on its second; a plain op commits at once.
                    val cellClick: () -> Unit = {
                        if (op.confirm && !isArmed) {
                            armed = op.op
                        } else {
                            busy = true
                            error = null
                            armed = null
                            // The commit disables all of the card's buttons, clears any old error
                            // and disarms before calling engine.press, and op.confirm is passed
                            // along as the third argument.
                            engine.press(c, op, op.confirm) { e ->
                                if (e != null) {
                                    busy = false
                                    error = e
                                }
                            }
                        }
                    }
                    // A "primary" style gets a filled Button in the theme's primary colour. Every
                    // other style gets an outlined button in the error-text colour, which switches
                    // to a solid fill with white text while armed.
                    if (op.style == "primary") {
                        Button(
                            onClick = cellClick,
                            modifier = cellMod,
                            enabled = !busy,
                            shape = cellShape
                        ) {
                            // A primary button shows that it is armed only through its label.
                            Text(if (isArmed) "Tap again to confirm" else op.label)
                        }
                    } else {
                        OutlinedButton(
                            onClick = cellClick,
                            modifier = cellMod,
                            enabled = !busy,
                            shape = cellShape,
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = if (isArmed) Color(0xFFB3261E) else Color.Transparent,
                                contentColor = if (isArmed) Color.White else Color(0xFFFF8A80)
                            )
                        ) {
                            Text(if (isArmed) "Tap again to confirm" else op.label)
                        }
                    }
                }
            }
        }
        // Dismiss is offered only once a card reaches "done" or "failed".
        if (c.state == "done" || c.state == "failed") {
            TextButton(onClick = { engine.dismissCard(c.id) }) { Text("Dismiss", color = Text2) }
        }
    }
}

/** The animated orb.
 *  - Listening/Hearing: grows with the voice level.
 *  - Speaking: expanding rings and a gentle swell.
 *  - Thinking/Heard: three orbiting dots.
 *  - Otherwise: a soft breath.
 */
@Composable
fun Orb(phase: Phase, level: Float, modifier: Modifier = Modifier) {
    // A single infinite transition drives three clocks that run in every phase. The phase only
    // decides which of them are drawn, so switching phases picks up each motion mid-cycle.
    val anim = rememberInfiniteTransition(label = "orb")
    // Slow orbit angle for the dots (thinking/heard).
    val orbit by anim.animateFloat(
        0f,
        360f,
        infiniteRepeatable(tween(2600, easing = LinearEasing)),
        label = "spin"
    )
    // Breathing, used by phases without a voice level or rings.
    val glow by anim.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1800, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulse"
    )
    // 0..1 ripple progress used for speaking's expanding rings.
    val ripple by anim.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1400, easing = LinearEasing)),
        label = "ripple"
    )
    // Each phase maps to a fixed colour, which tint then eases toward over 350 ms.
    val target = color(phase)
    // Ease colour changes between phases.
    val tint by animateColorAsState(target, animationSpec = tween(350), label = "color")
    // Smooth the raw level so discrete updates don't make the orb stutter.
    val smoothLevel by animateFloatAsState(level, tween(90), label = "level")

    Canvas(modifier) {
        val c = center
        // The body's base radius is 26% of the smaller side. For a 200dp orb, base is 52dp and the
        // glow radius of 2.4 × base is 124.8dp, which reaches past the orb's 100dp half-width.
        val base = size.minDimension * 0.26f
        // Response to level (listening/hearing only); otherwise a soft breath.
        val pulse = when (phase) {
            // While listening, level 0 gives r = base and level 1 gives r = 1.3 × base. While
            // speaking, sin(ripple × 4π) runs two cycles per 1400 ms ripple, so the pulse swings
            // between 0 and 0.10. In any other phase, glow runs 0 to 1 and back over 1800 ms each
            // way, giving 0 to 0.04.
            Phase.Listening, Phase.Hearing -> smoothLevel * 0.30f
            Phase.Speaking -> 0.05f + 0.05f * sin(ripple * 2f * Math.PI.toFloat() * 2f)
            else -> 0.04f * glow
        }
        val r = base * (1f + pulse)

        // Soft outer glow.
        drawCircle(
            Brush.radialGradient(
                listOf(tint.copy(alpha = 0.45f), Color.Transparent),
                center = c,
                radius = base * 2.4f
            ),
            radius = base * 2.4f,
            center = c
        )

        // Speaking: rings expanding outward, each fading as it grows.
        if (phase == Phase.Speaking) {
            for (k in 0 until 2) {
                // The two rings stay half a cycle apart. At ripple 0.3, p is 0.3 and 0.8, giving
                // radii of 1.37 and 1.82 × base and alphas of 0.35 and 0.10. As p nears 1, a ring
                // reaches 2 × base fully faded, then wraps back to 1.1 × base.
                val p = (ripple + k * 0.5f) % 1f
                drawCircle(
                    tint.copy(alpha = (1f - p) * 0.5f),
                    radius = base * (1.1f + 0.9f * p),
                    center = c,
                    style = Stroke(width = 3.dp.toPx())
                )
            }
        }

        // Thinking / Heard: three orbiting dots.
        if (phase == Phase.Thinking || phase == Phase.Heard) {
            for (k in 0 until 3) {
                // The angle is converted from degrees to radians. The three dots sit 120° apart on
                // a circle of 1.55 × base and go once around every 2600 ms.
                val a = ((orbit + k * 120f) * Math.PI.toFloat() / 180f)
                drawCircle(
                    tint,
                    radius = 5.dp.toPx(),
                    center = Offset(c.x + cos(a) * base * 1.55f, c.y + sin(a) * base * 1.55f)
                )
            }
        }

        // The orb body.
        drawCircle(tint, radius = r, center = c)
        // A small specular highlight so it reads as a sphere, not a flat dot.
        drawCircle(
            Color.White.copy(alpha = 0.16f),
            radius = r * 0.55f,
            center = Offset(c.x - r * 0.25f, c.y - r * 0.30f)
        )
    }
}

/**
 * With no else branch, this when must cover every Phase, so a new Phase value won't compile until
 * it is given a colour here.
 */
private fun color(phase: Phase): Color = when (phase) {
    Phase.Idle -> Color(0xFF5B7C99)
    Phase.Warming -> Color(0xFF7A8794)
    Phase.Listening -> Teal
    Phase.Hearing -> Color(0xFF4DF0A6)
    Phase.Heard -> Color(0xFFF2C14E)
    Phase.Thinking -> Color(0xFFF2A33A)
    Phase.Speaking -> Color(0xFF9B7BFF)
}
