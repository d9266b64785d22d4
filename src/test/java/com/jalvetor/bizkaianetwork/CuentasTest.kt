/*
 * Drives the app's account flows end to end under Robolectric against the stub backend. The flows
 * covered are launch with a stored session, login checks, password recovery, both signup endings,
 * logout, switching and joining ecosystems, profile and avatar editing, preferences and language,
 * interest editing and the help screen. Each test reaches its screen through Soporte, acts on
 * views by id, then checks the UI (field errors, toasts, the next started activity) and the
 * records in the stub's db. The private helpers wrap list-row lookup and clicks, menu clicks and
 * fetching the activity a screen started.
 */
package com.jalvetor.bizkaianetwork

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import com.jalvetor.bizkaianetwork.Activities.*
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Messaging.DeleteTokenService
import com.jalvetor.bizkaianetwork.Model.Ecosystem
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import stubserver.db
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CuentasTest {

    /**
     * Runs before every test, so each one starts from Soporte.servidor()'s setup rather than from
     * state left by an earlier test.
     */
    @Before fun antes() = Soporte.servidor()

    /**
     * Reads the live stub record, so it sees the backend's changes; first throws
     * NoSuchElementException when no user has that email, so a failed signup or email change fails
     * the test here.
     */
    private fun usuario(email: String) = db.users.first { it.email == email }

    /** The row at [pos] of a list as laid out on screen. */
    private fun fila(lista: ListView, pos: Int): View {
        Soporte.avanzar(100)
        // A child index is the adapter position minus firstVisiblePosition, and Robolectric may
        // not have laid rows out yet. With first visible 0, two children and pos 4, 2 <= 4 holds,
        // so the list is measured 1080 px wide with up to 20000 px of height and laid out to
        // create the missing rows.
        if (lista.childCount <= pos - lista.firstVisiblePosition) {
            lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
            lista.layout(0, 0, 1080, lista.measuredHeight)
        }
        // The index is relative to the first visible row, matching the check above.
        return lista.getChildAt(pos - lista.firstVisiblePosition)
    }

    /**
     * Resolves the list by view id in the activity, then clicks it like the overload below.
     */
    private fun tocarFila(a: Activity, id: Int, pos: Int) = tocarFila(a.findViewById(id), pos)

    private fun tocarFila(lista: ListView, pos: Int) {
        // Rows come from the stub, so the click waits until the adapter exists and holds more than
        // pos items; clicking earlier would hit an empty list.
        Soporte.esperar { lista.adapter != null && lista.adapter.count > pos }
        // The row view comes from fila so listeners that read the view get a laid-out row; the
        // position doubles as the item id.
        lista.performItemClick(fila(lista, pos), pos, pos.toLong())
        Soporte.avanzar(100)
    }

    /**
     * Ticks the checkbox inside a row rather than clicking the row, so the checkbox's own listener
     * handles the change.
     */
    private fun marcar(a: Activity, lista: Int, pos: Int, cb: Int) {
        val l = a.findViewById<ListView>(lista)
        Soporte.esperar { l.adapter != null && l.adapter.count > pos }
        fila(l, pos).findViewById<CheckBox>(cb).performClick()
    }

    /** Like Soporte.esperarSiguiente, keeping the controller to resume the caller of a picker. */
    @Suppress("UNCHECKED_CAST")
    private fun controlador(desde: Activity): ActivityController<Activity> {
        // The peek leaves the intent queued until it appears; the next line consumes it.
        Soporte.esperar { shadowOf(desde).peekNextStartedActivity() != null }
        val i = shadowOf(desde).nextStartedActivity
        // Builds the started class with the very intent, so its extras arrive, and setup() takes
        // it through create, start and resume. Returning the controller lets a test call
        // pause().resume() on it later, which a plain activity reference cannot do.
        return Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup()
    }

    /**
     * Clicks a toolbar or options item through the shadow, then advances by 100 as the row clicks
     * do.
     */
    private fun menu(a: Activity, id: Int) { shadowOf(a).clickMenuItem(id); Soporte.avanzar(100) }

    /**
     * Null when the field has no error, so assertNull or assertEquals can check both cases.
     */
    private fun error(a: Activity, id: Int) = a.findViewById<EditText>(id).error?.toString()

    /**
     * Consumes the next started intent, so repeated calls each read a new one; fails the test when
     * nothing was started.
     */
    private fun abierto(a: Activity): Intent = shadowOf(a).nextStartedActivity ?: throw AssertionError("nada abierto")

    /** The picture an ImageView shows (the last layer of a cross-fade). */
    private fun cargada(iv: ImageView) = iv.drawable.let { (it as? TransitionDrawable)?.getDrawable(it.numberOfLayers - 1) ?: it } as? BitmapDrawable

    // Job 1
    @Test fun arranqueConUsuarioGuardadoYTokenRechazado() {
        val splash = Soporte.entrar()
        assertTrue(splash is Splash)
        // The greeting text is filled after launch, so the test waits for it to be non-empty
        // before comparing.
        Soporte.esperar { Soporte.texto(splash, R.id.a_splash_accediendo_tv).isNotEmpty() }
        assertEquals("Accediendo a Red Empresarial…", Soporte.texto(splash, R.id.a_splash_accediendo_tv))
        // The ecosystem's picture is decoded and shown (not the default logo that .error() falls back to)
        Soporte.esperar { cargada(splash.findViewById(R.id.a_splash_logo_iv))?.let { shadowOf(it).createdFromResId != R.drawable.logo1024 } == true }
        assertTrue(Soporte.esperarSiguiente(splash) is MainActivity)

        StubServer.reset() // the backend forgets the session: the stored token is rejected
        // A fresh Splash with the same stored credentials now ends on Login and shows the
        // invalid-credentials toast.
        assertTrue(Soporte.esperarSiguiente(Soporte.abrir(Splash::class.java)) is Login)
        assertEquals("Credenciales no válidas", Soporte.toast())
    }

    // Job 2 and its checks
    @Test fun entrarGuardaUsuarioYRechazaErrores() {
        // With no stored session, Splash leads straight to Login.
        val login = Soporte.siguiente(Soporte.abrir(Splash::class.java))
        Soporte.escribir(login, R.id.a_login_password_et, "password123")
        Soporte.pulsar(login, R.id.a_login_entrar_bt)
        Soporte.avanzar(1000)
        // An empty email is caught before any request, so the progress overlay stays GONE.
        assertEquals("Campo obligatorio", error(login, R.id.a_login_email_et))
        assertEquals(View.GONE, login.findViewById<View>(R.id.a_login_rl).visibility) // no request under way

        Soporte.escribir(login, R.id.a_login_email_et, "ane@example.com")
        Soporte.escribir(login, R.id.a_login_password_et, "mala")
        Soporte.pulsar(login, R.id.a_login_entrar_bt)
        // A wrong password gets the server's rejection as a toast, and no screen is opened.
        Soporte.esperar { Soporte.toast() == "Credenciales no válidas" }
        assertNull(shadowOf(login).peekNextStartedActivity())

        Soporte.escribir(login, R.id.a_login_password_et, "password123")
        Soporte.pulsar(login, R.id.a_login_entrar_bt)
        // A good login returns to Splash and stores the user id and that user's token in
        // preferences.
        assertTrue(Soporte.esperarSiguiente(login) is Splash)
        assertEquals("u1", Soporte.prefs().getString("id", null))
        assertEquals(usuario("ane@example.com").token, Soporte.prefs().getString("auth_token", null))
    }

    // Job 3
    @Test fun recuperarContrasena() {
        val login = Soporte.siguiente(Soporte.abrir(Splash::class.java))
        Soporte.pulsar(login, R.id.a_login_olvide_tv)
        val lost = Soporte.siguiente(login)
        Soporte.escribir(lost, R.id.a_lost_email_et, "ane@example.com")
        Soporte.pulsar(lost, R.id.a_lost_bt)
        // A known email and an unknown one each get their own toast.
        Soporte.esperar { Soporte.toast() == "Te hemos enviado un email con instrucciones para cambiar la contraseña" }
        Soporte.escribir(lost, R.id.a_lost_email_et, "nadie@example.com")
        Soporte.pulsar(lost, R.id.a_lost_bt)
        Soporte.esperar { Soporte.toast() == "No existe ningún usuario con ese email" }

        // The recovery screen's signup link opens the ecosystem picker, and row 0 opens the signup
        // form for that ecosystem.
        Soporte.pulsar(lost, R.id.a_lost_registrate_tv)
        val eco = Soporte.siguiente(lost)
        assertTrue(eco is SignupEcosystem)
        tocarFila(eco, R.id.a_signup_ecosystem_lv, 0)
        val signup = Soporte.siguiente(eco)
        Soporte.pulsar(signup, R.id.a_signup_aviso_tv)
        // The notice link is checked by the data string of the intent it starts.
        assertEquals("https://app.example/legal", abierto(signup).dataString)
    }

    // Job 4: validated ecosystem, through SignupResource to MainActivity
    @Test fun registroHastaPrincipal() {
        val login = Soporte.siguiente(Soporte.abrir(Splash::class.java))
        Soporte.pulsar(login, R.id.a_login_registrate_tv)
        val eco = Soporte.siguiente(login)
        tocarFila(eco, R.id.a_signup_ecosystem_lv, 0) // Red Empresarial
        val signup = Soporte.siguiente(eco)

        // Validation reports one field at a time: the empty name first, then a five-character
        // password as too short.
        Soporte.pulsar(signup, R.id.a_signup_siguiente_bt)
        assertEquals("Campo obligatorio", error(signup, R.id.a_signup_nombre_et))
        Soporte.escribir(signup, R.id.a_signup_nombre_et, "Miren Ugarte")
        Soporte.escribir(signup, R.id.a_signup_email_et, "miren@example.com")
        Soporte.escribir(signup, R.id.a_signup_password_et, "corta")
        Soporte.pulsar(signup, R.id.a_signup_siguiente_bt)
        assertEquals("La contraseña debe tener más de 8 caracteres", error(signup, R.id.a_signup_password_et))
        Soporte.escribir(signup, R.id.a_signup_password_et, "secreta123")
        Soporte.escribir(signup, R.id.a_signup_repassword_et, "secreta124")
        Soporte.pulsar(signup, R.id.a_signup_siguiente_bt)
        // A mismatched repeat is reported on the password field, not on the repeat field, and
        // nothing is started.
        assertEquals("Las contraseñas no coinciden", error(signup, R.id.a_signup_password_et))
        assertNull(shadowOf(signup).peekNextStartedActivity())
        Soporte.escribir(signup, R.id.a_signup_repassword_et, "secreta123")
        Soporte.pulsar(signup, R.id.a_signup_siguiente_bt)
        // The SignupResource controller is kept so it can be paused and resumed after the pickers
        // close.
        val recursoCtl = controlador(signup)
        val recurso = recursoCtl.get()
        assertTrue(recurso is SignupResource)

        Soporte.pulsar(recurso, R.id.a_signup_resource_needs_ll)
        val needsC = controlador(recurso)
        val needs = needsC.get()
        val lv = needs.findViewById<ListView>(R.id.a_needs_picker_lv)
        Soporte.esperar { lv.adapter != null }
        // Rows are counted before a pause and resume; the test waits for the overlay to hide and
        // then expects the same count, so reloading on resume must not append duplicate rows.
        val filas = lv.adapter.count
        needsC.pause().resume() // back on the screen: each need still listed once
        Soporte.esperar { needs.findViewById<View>(R.id.a_needs_picker_rl).visibility == View.GONE }
        assertEquals(filas, lv.adapter.count)
        marcar(needs, R.id.a_needs_picker_lv, 1, R.id.list_item_need_seleccion_cb) // Subvenciones
        // Accepting through the menu closes the needs picker.
        menu(needs, R.id.menu_needs_picker_aceptar)
        assertTrue(needs.isFinishing)
        Soporte.pulsar(recurso, R.id.a_signup_resource_interest_ll)
        // The interests picker is taken with Soporte.siguiente because its controller is never
        // needed again.
        val intereses = Soporte.siguiente(recurso)
        marcar(intereses, R.id.a_interest_picker_lv, 1, R.id.list_item_intereses_seleccion_cb) // Industria 4.0
        menu(intereses, R.id.menu_editar_intereses_hecho)
        // The pause and resume make SignupResource refresh its summaries, which must show the
        // single need and interest picked.
        recursoCtl.pause().resume()
        assertEquals("Subvenciones", Soporte.texto(recurso, R.id.a_signup_resource_needs_tv))
        assertEquals("Industria 4.0", Soporte.texto(recurso, R.id.a_signup_resource_interest_tv))

        Soporte.pulsar(recurso, R.id.a_signup_resource_siguiente_bt)
        // Submitting goes through Splash to MainActivity.
        val splash = Soporte.esperarSiguiente(recurso)
        assertTrue(Soporte.esperarSiguiente(splash) is MainActivity)
        val miren = usuario("miren@example.com")
        // The stub stores the password, the interest set {i2}, and exactly need n1 on the profile
        // resource.
        assertEquals("secreta123", miren.password)
        assertEquals(setOf("i2"), miren.interests)
        assertEquals(listOf("n1"), db.resources.first { it.id == miren.profile }.needs.map { it.id })
    }

    // Job 4: the other ends (not validated -> RequestSent; SignupResource from Login)
    @Test fun registroNoValidadoYRecursoDesdeLogin() {
        val login = Soporte.siguiente(Soporte.abrir(Splash::class.java))
        Soporte.pulsar(login, R.id.a_login_registrate_tv)
        val eco = Soporte.siguiente(login)
        // Row 1 is an ecosystem that validates by hand, so signup ends on RequestSent and no user
        // id is stored in preferences.
        tocarFila(eco, R.id.a_signup_ecosystem_lv, 1) // Comunidad de Innovación validates by hand
        val signup = Soporte.siguiente(eco)
        Soporte.escribir(signup, R.id.a_signup_nombre_et, "Iker")
        Soporte.escribir(signup, R.id.a_signup_email_et, "iker@example.com")
        Soporte.escribir(signup, R.id.a_signup_password_et, "secreta123")
        Soporte.escribir(signup, R.id.a_signup_repassword_et, "secreta123")
        Soporte.pulsar(signup, R.id.a_signup_siguiente_bt)
        val enviada = Soporte.esperarSiguiente(signup)
        assertTrue(enviada is RequestSent)
        assertNull(Soporte.prefs().getString("id", null))
        Soporte.pulsar(enviada, R.id.a_request_sent_legal_tv)
        assertEquals("https://app.example/legal", abierto(enviada).dataString)

        // Logging in as this stub user lands on SignupResource instead of MainActivity.
        val recurso = Soporte.entrar("jon@example.com")
        assertTrue(recurso is SignupResource)
        Soporte.pulsar(recurso, R.id.a_signupresource_aviso_tv)
        assertEquals("https://app.example/legal", abierto(recurso).dataString)
        // With nothing picked, submitting leaves the progress overlay hidden, showing no request
        // was sent.
        Soporte.pulsar(recurso, R.id.a_signup_resource_siguiente_bt) // nothing picked: nothing sent
        assertEquals(View.GONE, recurso.findViewById<View>(R.id.a_signup_resource_rl).visibility)
    }

    // Job 5
    @Test fun cerrarSesion() {
        val main = Soporte.principal()
        Soporte.pulsar(main, R.id.navigation_perfil)
        Soporte.pulsar(main, R.id.f_perfil_cerrar_sesion_ll)
        // Logout finishes MainActivity and starts DeleteTokenService on the application.
        assertTrue(main.isFinishing)
        assertEquals(DeleteTokenService::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
        // A new Splash then reaches Login, so the stored session was cleared.
        assertTrue(Soporte.siguiente(Soporte.abrir(Splash::class.java)) is Login)
    }

    // Job 6
    @Test fun cambiarYSuscribirEcosistema() {
        val main = Soporte.principal()
        menu(main, R.id.menu_inicio_cambiar)
        val cambiar = Soporte.siguiente(main)
        val mios = cambiar.findViewById<ListView>(R.id.a_cambiar_ecosistema_lv)
        val otros = cambiar.findViewById<ListView>(R.id.a_cambiar_ecosistema_otro_lv)
        // Both lists load from the stub: one ecosystem the user belongs to and one other.
        Soporte.esperar { mios.adapter?.count == 1 && otros.adapter?.count == 1 }
        assertEquals("Comunidad de Innovación", (otros.adapter.getItem(0) as Ecosystem).title)

        // Tapping the other ecosystem joins it: it moves from the second list to the first, and
        // the stub adds id 4 to the user's ecosystems.
        tocarFila(cambiar, R.id.a_cambiar_ecosistema_otro_lv, 0)
        Soporte.esperar { mios.adapter?.count == 2 && otros.adapter?.count == 0 }
        assertTrue("4" in usuario("ane@example.com").ecos)

        // The order of the two joined ecosystems is not fixed, so the test finds the row whose id
        // is 1.
        val red = (0 until 2).first { (mios.adapter.getItem(it) as Ecosystem).id == "1" }
        tocarFila(cambiar, R.id.a_cambiar_ecosistema_lv, red)
        // Choosing it restarts at Splash, sets the user's current ecosystem to 1 and shows its
        // name.
        val splash = Soporte.esperarSiguiente(cambiar)
        assertTrue(splash is Splash)
        assertEquals("1", usuario("ane@example.com").eco)
        Soporte.esperar { Soporte.texto(splash, R.id.a_splash_accediendo_tv).isNotEmpty() }
        assertEquals("Accediendo a Red Empresarial…", Soporte.texto(splash, R.id.a_splash_accediendo_tv))
    }

    // Job 7
    @Test fun editarDatosYAvatar() {
        val main = Soporte.principal()
        Soporte.pulsar(main, R.id.navigation_perfil)
        Soporte.pulsar(main, R.id.f_perfil_editar_ll)
        val editar = Soporte.siguiente(main)
        Soporte.escribir(editar, R.id.a_editar_datos_nombre_et, "Ane E.")
        Soporte.escribir(editar, R.id.a_editar_datos_email_et, "ane.e@example.com")
        Soporte.escribir(editar, R.id.a_editar_datos_password_et, "nueva12345")
        menu(editar, R.id.menu_editar_perfil_hecho)
        // Changing the password with the repeat field empty is reported as a mismatch.
        assertEquals("Las contraseñas no coinciden", error(editar, R.id.a_editar_datos_password_et))
        Soporte.escribir(editar, R.id.a_editar_datos_re_password_et, "nueva12345")
        menu(editar, R.id.menu_editar_perfil_hecho)
        // Once both match, done saves and closes; the user is then found by the new email with the
        // new name and password.
        Soporte.esperar { editar.isFinishing }
        val ane = usuario("ane.e@example.com")
        assertEquals("Ane E.", ane.name)
        assertEquals("nueva12345", ane.password)

        val fotos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        fotos.mkdirs()
        // A PNG is written to the public pictures folder so the image picker has a file to list.
        File(fotos, "yo.png").writeBytes(stubserver.png("#1F6FB2"))
        Soporte.pulsar(main, R.id.f_perfil_editar_ll)
        val perfil = Soporte.siguiente(main)
        Soporte.pulsar(perfil, R.id.a_editar_datos_perfil_iv)
        // The request intent is peeked, not consumed, so it can be paired with the picker's
        // result.
        val peticion = shadowOf(perfil).peekNextStartedActivityForResult().intent
        val picker = Soporte.siguiente(perfil)
        // The picker's list is the first child of its content view's first child; row 0 is the
        // written file.
        tocarFila((picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ListView, 0)
        // The shadow does not deliver results by itself, so the picker's result code and intent
        // are fed back to the profile screen.
        shadowOf(perfil).receiveResult(peticion, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        Soporte.esperar { Soporte.toast() == "Imagen actualizada" }
        assertNotNull(ane.avatar)

        Soporte.pulsar(perfil, R.id.a_editar_datos_perfil_iv)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Soporte.esperar { Soporte.toast() == "Imagen eliminada" }
        assertNull(ane.avatar)
    }

    // Job 8
    @Test fun preferenciasEIdioma() {
        val main = Soporte.principal()
        Soporte.pulsar(main, R.id.navigation_perfil)
        Soporte.pulsar(main, R.id.f_perfil_preferencias_ll)
        val pref = Soporte.siguiente(main)
        val networking = pref.findViewById<Switch>(R.id.a_cambiar_pref_perfil_networking_sw)
        // The switch is loaded from the stub, so the test waits for it to read on before toggling
        // it off.
        Soporte.esperar { networking.isChecked }
        networking.performClick()
        Soporte.esperar { Soporte.toast() == "Datos actualizados" }
        // Only the toggled flag changes in the stub; the projects flag stays on.
        assertFalse(usuario("ane@example.com").netN)
        assertTrue(usuario("ane@example.com").projN)
        // Out of reach: the error shows once and only the toggled switch goes back.
        Soporte.sinRed {
            val proyectos = pref.findViewById<Switch>(R.id.a_cambiar_pref_perfil_proyectos_sw)
            proyectos.performClick()
            Soporte.esperar { Soporte.toast() == "Error de conexión" }
            // After a 300 ms sleep and another advance the toast count is unchanged, so the error
            // was shown once.
            val avisos = ShadowToast.shownToastCount()
            Thread.sleep(300); Soporte.avanzar(100)
            assertEquals(avisos, ShadowToast.shownToastCount())
            // The failed toggle reverts the projects switch to on while the networking switch
            // keeps its saved off state.
            assertTrue(proyectos.isChecked)
            assertFalse(networking.isChecked)
        }

        Soporte.pulsar(main, R.id.f_perfil_preferencias_ll)
        val otra = Soporte.siguiente(main)
        // A fresh preferences screen reads back the saved state: projects on, networking off.
        Soporte.esperar { otra.findViewById<Switch>(R.id.a_cambiar_pref_perfil_proyectos_sw).isChecked }
        assertFalse(otra.findViewById<Switch>(R.id.a_cambiar_pref_perfil_networking_sw).isChecked)

        Soporte.pulsar(otra, R.id.a_cambiar_pref_perfil_idioma_tv)
        // Item 2 of the language dialog is English; choosing it restarts at Splash with English
        // texts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2) // English
        val splash = Soporte.siguiente(otra)
        Soporte.esperar { Soporte.texto(splash, R.id.a_splash_accediendo_tv).isNotEmpty() }
        assertEquals("Entering Red Empresarial…", Soporte.texto(splash, R.id.a_splash_accediendo_tv))
        val enIngles = Soporte.esperarSiguiente(splash) as MainActivity
        Soporte.pulsar(enIngles, R.id.navigation_perfil)
        // The profile tab's toolbar title confirms the language holds in MainActivity too.
        assertEquals("User profile", enIngles.findViewById<Toolbar>(R.id.tool_bar).title)
    }

    // Job 9
    @Test fun editarIntereses() {
        val main = Soporte.principal()
        Soporte.pulsar(main, R.id.navigation_mas)
        // Row 4 of the more tab opens the interest editor.
        tocarFila(main, R.id.f_mas_lv, 4)
        Soporte.esperar { shadowOf(main).peekNextStartedActivity() != null }
        // The backend holds its replies until done has been pressed: before the list arrives there is nothing to save.
        val editar = synchronized(StubServer) { Soporte.siguiente(main).also { menu(it, R.id.menu_editar_intereses_hecho) } }
        val lista = editar.findViewById<ListView>(R.id.a_editar_intereses_lv)
        Soporte.esperar { lista.adapter != null }
        // Done pressed before the list arrived neither closes the screen nor changes the stored
        // interests.
        assertFalse(editar.isFinishing)
        assertEquals(setOf("i1", "i3"), usuario("ane@example.com").interests)
        // Ane has i1 and i3 (rows 0 and 2): each is to be posted once
        assertEquals(listOf(0, 2), Globals.interestsTemp)
        assertTrue(fila(lista, 0).findViewById<CheckBox>(R.id.list_item_intereses_seleccion_cb).isChecked)
        marcar(editar, R.id.a_editar_intereses_lv, 1, R.id.list_item_intereses_seleccion_cb)
        marcar(editar, R.id.a_editar_intereses_lv, 2, R.id.list_item_intereses_seleccion_cb)
        // Ticking row 1 and unticking row 2 turn {i1, i3} into {i1, i2} on the stub.
        menu(editar, R.id.menu_editar_intereses_hecho)
        Soporte.esperar { editar.isFinishing }
        assertEquals(setOf("i1", "i2"), usuario("ane@example.com").interests)
    }

    // Job 10
    @Test fun ayuda() {
        val main = Soporte.principal()
        Soporte.pulsar(main, R.id.navigation_perfil)
        Soporte.pulsar(main, R.id.f_perfil_ayuda_ll)
        val ayuda = Soporte.siguiente(main)
        val version = Soporte.texto(ayuda, R.id.a_ayuda_version_tv)
        // The version line must begin with the version string and contain the year taken from
        // BuildConfig.buildTime.
        assertTrue(version, version.startsWith("V. 3.0.2"))
        assertTrue(version, version.contains(Calendar.getInstance().apply { time = BuildConfig.buildTime }.get(Calendar.YEAR).toString()))
        // The FAQ, notice and about links each start an intent whose data string is the legal
        // page.
        for (id in intArrayOf(R.id.a_ayuda_faq, R.id.a_ayuda_aviso, R.id.a_ayuda_acerca_de)) {
            Soporte.pulsar(ayuda, id)
            assertEquals("https://app.example/legal", abierto(ayuda).dataString)
        }
        Soporte.pulsar(ayuda, R.id.a_ayuda_contacto)
        val chooser = abierto(ayuda)
        // Contact opens a chooser whose wrapped ACTION_SEND intent has exactly one recipient.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, email.action)
        assertArrayEquals(arrayOf("info@app.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }
}
