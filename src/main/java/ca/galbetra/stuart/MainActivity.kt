/*
 * Hosts the Compose UI and drives the shared voice engine from the activity lifecycle and from
 * incoming intents. Every launch or new intent passes through handle, which decides whether to
 * show over the lock screen and whether to start listening at once. onStart watches cards and
 * installs an unlocker that asks the keyguard to dismiss. onStop withdraws both unless an unlock
 * is still pending, and it stops the engine unless the activity is only being recreated. Root
 * picks the pairing or home screen from the engine's paired flow.
 */
package ca.galbetra.stuart

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

class MainActivity : ComponentActivity() {
    /**
     * The getter reads the application's single engine on every access, so each activity instance
     * talks to the same engine, including one recreated on rotation.
     */
    val engine get() = (application as StuartApp).engine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Keep the screen on.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent { StuartTheme { Root() } }
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent means later reads of intent see this launch, not the original
        // one.
        setIntent(intent)
        handle(intent)
    }

    /**
     * An assistant gesture may arrive over the lock screen: then show over it
     * and turn the screen on. Whenever we came via the assistant, start
     * listening straight away.
     */
    private fun handle(intent: Intent?) {
        // The extra set by StuartSession, or a system assist or voice-command action, counts as an
        // assistant launch. A null intent makes every test false.
        val viaAssistant =
            intent?.getBooleanExtra(EXTRA_ASSIST, false) == true ||
                intent?.action == Intent.ACTION_ASSIST ||
                intent?.action == Intent.ACTION_VOICE_COMMAND

        // Both flags are true only for an assistant launch while the keyguard is locked. Any other
        // intent sets them back to false, so an ordinary launch does not stay above the lock
        // screen.
        val overLock = viaAssistant &&
            getSystemService(KeyguardManager::class.java).isKeyguardLocked
        setShowWhenLocked(overLock)
        setTurnScreenOn(overLock)
        engine.refreshLock()

        if (viaAssistant) listenNow()
    }

    /**
     * Set only while a request made by listenNow is pending, so a grant from that request starts
     * listening.
     */
    private var wantsListen = false
    /**
     * Registered as a field initializer, before the activity starts, which
     * registerForActivityResult requires.
     */
    private val micRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted && wantsListen) engine.start()
            wantsListen = false
        }

    private fun listenNow() {
        // When unpaired, an assistant launch starts nothing and only shows the pair screen.
        if (!engine.paired.value) return
        // Ask for the microphone if we need to; listen once granted. The flag is
        // cleared whatever the answer, so it never lingers.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            engine.start()
        } else {
            wantsListen = true
            micRequest.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    override fun onStart() {
        super.onStart()
        // Unlock requests are allowed only while visible; onStop withdraws them.
        engine.refreshLock()
        engine.watchCards()
        // The callback receives true only when the keyguard is dismissed. Cancel and error both
        // give false.
        engine.unlocker = { proceed: (Boolean) -> Unit ->
            getSystemService(KeyguardManager::class.java).requestDismissKeyguard(
                this,
                object : KeyguardManager.KeyguardDismissCallback() {
                    override fun onDismissSucceeded() {
                        // Unlocked: stop showing over the lock screen.
                        setShowWhenLocked(false)
                        engine.refreshLock()
                        proceed(true)
                    }
                    override fun onDismissCancelled() { proceed(false) }
                    override fun onDismissError() { proceed(false) }
                }
            )
        }
    }

    override fun onStop() {
        super.onStop()
        // If there is no foreground surface, nothing may ask to unlock. An unlock
        // in progress relies on being visible; keep going until it resolves.
        if (engine.unlocking) return
        engine.unlocker = null
        engine.unwatchCards()
        setShowWhenLocked(false)
        // Leaving deliberately ends the session. Rotating keeps it alive.
        if (!isChangingConfigurations) engine.stop()
    }

    @Composable
    private fun Root() {
        // Root recomposes whenever paired changes, which swaps between the pair and home screens.
        val paired by engine.paired.collectAsState()
        // Asks for the microphone when the talk button needs it.
        val micLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted -> if (granted) engine.start() }
        // Watch cards once we are paired.
        LaunchedEffect(paired) { if (paired) engine.watchCards() }

        if (!paired) {
            PairScreen(engine)
        } else {
            HomeScreen(engine) {
                // The talk button toggles. An active engine is stopped. Otherwise the engine
                // starts straight away if the microphone is granted, or micLauncher asks first and
                // the engine starts only on a grant.
                when {
                    engine.active -> engine.stop()
                    checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED -> engine.start()
                    else -> micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
        }
    }
}
