/*
 * Runs two login checks under Robolectric against the in-process backend that Soporte empties
 * before each test. The first follows the default credentials to MainActivity. The second expects
 * a wrong password to show the invalid-credentials toast and open no screen.
 */
package com.jalvetor.bizkaianetwork

import com.jalvetor.bizkaianetwork.Activities.Login
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServidorTest {

    @Before fun antes() = Soporte.servidor()

    @Test fun unUsuarioDeDemoEntraHastaLaPantallaPrincipal() {
        assertTrue(Soporte.principal() is MainActivity)
    }

    @Test fun unaContrasenaErroneaMuestraElErrorYNoSale() {
        val login = Soporte.siguiente(Soporte.abrir(Splash::class.java)) as Login
        Soporte.escribir(login, R.id.a_login_email_et, "ane@example.com")
        Soporte.escribir(login, R.id.a_login_password_et, "otra")
        Soporte.pulsar(login, R.id.a_login_entrar_bt)
        // The toast shows only once the backend's reply reaches the main looper, so the test waits
        // for it before comparing.
        Soporte.esperar { Soporte.toast() != null }
        assertEquals(login.getString(R.string.credenciales_no_validas), Soporte.toast())
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
