package com.jalvetor.bizkaianetwork

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

/** What the tests share: the in-process stand-in backend and the host's part of running screens. */
object Soporte {

    /** Starts the stand-in backend once (on a free port), and empties it for each test. */
    fun servidor() {
        // Replies to the previous test's requests still arriving are handled before this one starts.
        repeat(10) { Thread.sleep(50); runCatching { shadowOf(Looper.getMainLooper()).idle() } }
        System.setProperty("api_url", StubServer.start(0))
        StubServer.reset()
        // The host's part: a device creates the providers the manifest declares when the app starts.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.jalvetor.bizkaianetwork.firebaseinitprovider")
        // Each test is a new process: no receiver of an earlier test's Splash is left registered.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        com.jalvetor.bizkaianetwork.Global.Globals.usuario = null
    }

    /** Lets the main looper run until [cond] holds: replies arrive there from OkHttp's threads. */
    fun esperar(segundos: Long = 10, cond: () -> Boolean) {
        val fin = System.currentTimeMillis() + segundos * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            if (System.currentTimeMillis() > fin) throw AssertionError("condición no cumplida en ${segundos}s")
            Thread.sleep(20)
        }
    }

    /** Runs [pasos] with the backend out of reach: the app's calls then fail to connect. */
    fun sinRed(pasos: () -> Unit) {
        val url = System.getProperty("api_url")
        System.setProperty("api_url", "http://localhost:1/")
        try { pasos() } finally { System.setProperty("api_url", url) }
    }

    /** Moves the app's clock on, running what was posted for that time. */
    fun avanzar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun <T : Activity> abrir(clase: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(clase, intent ?: Intent(RuntimeEnvironment.getApplication(), clase)).setup().get()

    /** Opens the screen that [desde] started last, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun siguiente(desde: Activity): Activity {
        val intent = shadowOf(desde).nextStartedActivity ?: throw AssertionError("${desde.javaClass.simpleName} no abrió nada")
        return abrir(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** Lets the app run (replies and delayed steps) until [desde] starts another screen, and opens it. */
    fun esperarSiguiente(desde: Activity, segundos: Long = 10): Activity {
        esperar(segundos) { shadowOf(desde).peekNextStartedActivity() != null }
        return siguiente(desde)
    }

    fun escribir(a: Activity, id: Int, texto: String) = a.findViewById<EditText>(id).setText(texto)

    fun pulsar(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun texto(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    /** Logs in on the Login screen reached from the app's start; returns the screen Login opens. */
    fun entrar(email: String = "ane@example.com", password: String = "password123"): Activity {
        val login = siguiente(abrir(Splash::class.java))
        escribir(login, R.id.a_login_email_et, email)
        escribir(login, R.id.a_login_password_et, password)
        pulsar(login, R.id.a_login_entrar_bt)
        return esperarSiguiente(login)
    }

    /** From the app's start to MainActivity with a demo user. */
    fun principal(): MainActivity = esperarSiguiente(entrar()) as MainActivity

    fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
}
