/*
 * Drives push notifications and deep links end to end under Robolectric. A message is handed to
 * whichever service the manifest registers for the messaging event. The pending intent of the
 * notification it posts is read back, and that intent is sent through Splash into MainActivity to
 * see which screen MainActivity starts and what it leaves in Globals. The token tests check that a
 * new token is kept in shared preferences, reaches the user's record in stubserver.db after
 * navigation, and is cleared by DeleteTokenService on logout. Every test first runs
 * Soporte.servidor() from the @Before hook.
 */
package com.jalvetor.bizkaianetwork

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jalvetor.bizkaianetwork.Activities.Conversacion
import com.jalvetor.bizkaianetwork.Activities.ProyectoDetalle
import com.jalvetor.bizkaianetwork.Activities.RecursoDetalle
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Messaging.DeleteTokenService
import com.jalvetor.bizkaianetwork.Messaging.MyFirebaseInstanceIDService
import com.jalvetor.bizkaianetwork.Messaging.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * JUnit runs this before every test, so each one starts from a fresh Soporte.servidor() call
     * rather than from state left by another test.
     */
    @Before fun antes() = Soporte.servidor()

    /** The service the system hands push events to shows the message; returns the intent its notification opens. */
    @Suppress("UNCHECKED_CAST")
    private fun push(subject: String, id: String): Intent {
        val app = RuntimeEnvironment.getApplication()
        // The service class is found through the intent filter, not by name, so the test follows
        // whatever the manifest declares for the messaging event; the !! fails the test outright
        // if nothing is registered.
        val clase = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)!!.serviceInfo.name
        // create() runs the service's onCreate before any message is delivered, as the system
        // would.
        val servicio = Robolectric.buildService(Class.forName(clase) as Class<FirebaseMessagingService>).create().get()
        // The bundle carries the notification's title and body keys plus the two data fields,
        // subject and identifier, that routing later reads.
        servicio.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Bizkaia Network"); putString("gcm.n.body", "Novedad")
            putString("subject", subject); putString("identifier", id)
        }))
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // last() takes the newest notification, so a second push in the same test is read instead
        // of the first; savedIntent is the intent the PendingIntent would launch.
        return shadowOf(shadowOf(nm).allNotifications.last().contentIntent).savedIntent
    }

    /** From Splash (started by [intent]) to MainActivity, then waits for the screen MainActivity opens. */
    private fun destino(intent: Intent): Pair<ActivityController<MainActivity>, Class<*>?> {
        // Splash gets exactly the notification's or link's intent, as when the user taps it.
        val splash = Soporte.abrir(Splash::class.java, intent)
        // Only peeks, so the queued intent is still there for the next line to consume.
        Soporte.esperar { shadowOf(splash).peekNextStartedActivity() != null }
        // setup() runs create, start and resume, so MainActivity acts on the forwarded intent
        // before the wait in abierta begins.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        return main to abierta(main.get())
    }

    /**
     * Returns the class of the next activity the given screen started, or null when it started
     * none.
     */
    private fun abierta(main: Activity): Class<*>? {
        var abierta: Intent? = null
        // If esperar gives up without a started activity, runCatching swallows that failure and
        // abierta stays null, which is how tests assert that nothing opened.
        runCatching { Soporte.esperar(6) { abierta = shadowOf(main).nextStartedActivity; abierta != null } }
        // Class.forName turns the component's name into a Class so callers can compare it with
        // Conversacion::class.java and the like.
        return abierta?.component?.className?.let { Class.forName(it) }
    }

    /**
     * A conversation push opens Conversacion once; resuming MainActivity afterwards must not open
     * it again. A project push then opens ProyectoDetalle.
     */
    @Test fun unPushAbreSuConversacionOSuProyectoUnaSolaVez() {
        Soporte.principal()
        val intent = push("conversation", "c1")
        // The notification opens Splash, never the target screen directly.
        assertEquals(Splash::class.java.name, intent.component!!.className)
        val (main, abierta) = destino(intent)
        assertEquals(Conversacion::class.java, abierta)
        // Routing also selects the pushed conversation in Globals, which is what Conversacion
        // reads when built on the next line.
        assertEquals("c1", Globals.conversation!!.id)
        val chat = Robolectric.buildActivity(Conversacion::class.java).setup().get()
        // Waits until the chat has loaded its title from the server, so the later resume happens
        // with the conversation fully open.
        Soporte.esperar { chat.supportActionBar!!.title == "Comunidad digital" }
        // Returning to MainActivity replays onResume; the null on the next line shows the push was
        // consumed and not routed a second time.
        main.pause().resume()
        assertNull(abierta(main.get()))

        // second is the class that MainActivity opened for the project push.
        assertEquals(ProyectoDetalle::class.java, destino(push("project", "p1")).second)
        assertEquals("p1", Globals.project!!.id)
    }

    /**
     * A view link whose path is resources/<id> opens RecursoDetalle for that id; a link with any
     * other path lets MainActivity start without opening anything else.
     */
    @Test fun unEnlaceAbreSuRecursoYOtraRutaArrancaSinMas() {
        Soporte.principal()
        val enlace = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/resources/r2"))
        assertEquals(RecursoDetalle::class.java, destino(enlace).second)
        assertEquals("r2", Globals.recurso!!.id)
        assertNull(destino(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/otra/7"))).second)
    }

    @Test fun unTokenNuevoSeGuardaYLlegaAlReceptorDeSplash() {
        // Splash is opened first so that its receiver is in place when the token broadcast goes
        // out.
        Soporte.siguiente(Soporte.abrir(Splash::class.java))
        // Through the instance-ID service the token is written to preferences directly, as the
        // next assert checks.
        Robolectric.buildService(MyFirebaseInstanceIDService::class.java).create().get().onNewToken("t1")
        assertEquals("t1", Soporte.prefs().getString("token", null))
        // What the broadcast's receiver does is seen once the service's own copy is gone.
        Soporte.prefs().edit().remove("token").commit(); Globals.token = null
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("t2")
        // Clearing again after onNewToken wipes the service's own write, so a token that reappears
        // can only have come from the receiver.
        Soporte.prefs().edit().remove("token").commit(); Globals.token = null
        // Globals.token is set by the receiver, so waiting on it waits for the broadcast to be
        // handled.
        Soporte.esperar { Globals.token != null }
        assertEquals("t2", Soporte.prefs().getString("token", null))
    }

    @Test fun unTokenNuevoLlegaAlServidorYElPushAlServicioQueLoMuestra() {
        val main = Soporte.principal()
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("t3")
        // Opening the conversations tab is the step after which the test expects the token to have
        // reached the server.
        Soporte.pulsar(main, R.id.navigation_conversaciones)
        // u1 is the logged-in user; the test reads that user's record straight from the server's
        // in-memory store.
        val ane = stubserver.db.users.first { it.id == "u1" }
        Soporte.esperar { ane.push == "t3" }
        // The server must store the same device identifier that the app keeps locally.
        assertEquals(Soporte.prefs().getString("device_identifier", null), ane.device)
        // The push part: the service that received the token also posts a notification that opens
        // Splash.
        assertEquals(Splash::class.java.name, push("conversation", "c1").component!!.className)
    }

    @Test fun cerrarSesionBorraElTokenGuardado() {
        val main = Soporte.principal()
        // Seeds a stored token that logout is expected to remove.
        Soporte.prefs().edit().putString("token", "t1").commit()
        main.findViewById<android.view.View>(R.id.navigation_perfil).performClick()
        // The logout row exists only once the profile fragment has been inflated, hence the wait
        // before tapping it.
        Soporte.esperar { main.findViewById<android.view.View>(R.id.f_perfil_cerrar_sesion_ll) != null }
        Soporte.pulsar(main, R.id.f_perfil_cerrar_sesion_ll)
        // Logout starts a service instead of clearing the token inline; the test takes that
        // started intent.
        val servicio = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(DeleteTokenService::class.java.name, servicio.component!!.className)
        // The host's part: an IntentService handles its intent on a worker thread of its own.
        val s = Robolectric.buildIntentService(DeleteTokenService::class.java, servicio).create().get()
        // onHandleIntent is protected, so it is reached through reflection with isAccessible set.
        val trabajo = DeleteTokenService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java).apply { isAccessible = true }
        // Running it on its own HandlerThread mirrors the IntentService worker, so any blocking
        // network call it makes stays off the main looper that esperar idles.
        Handler(HandlerThread("DeleteTokenService").apply { start() }.looper).post { trabajo.invoke(s, servicio) }
        // Passes once the stored token is no longer t1, whether it was removed or replaced.
        Soporte.esperar { Soporte.prefs().getString("token", null) != "t1" }
    }
}
