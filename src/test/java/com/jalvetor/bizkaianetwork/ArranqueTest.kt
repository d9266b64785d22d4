/*
 * Robolectric start-up check: with the stub server set up and no stored user, the screen Splash
 * starts next must be Login.
 */
package com.jalvetor.bizkaianetwork

import com.jalvetor.bizkaianetwork.Activities.Login
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {

    @Before fun antes() = Soporte.servidor()

    @Test fun sinUsuarioGuardadoAbreLogin() {
        assertTrue(Soporte.siguiente(Soporte.abrir(Splash::class.java)) is Login)
    }
}
