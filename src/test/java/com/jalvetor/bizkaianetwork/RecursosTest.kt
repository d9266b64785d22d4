/*
 * End-to-end tests of the resource directory (the Red fragment) and the detail, new, edit, relate
 * and delete screens, run against the in-process stubserver. Its db is both seeded before a screen
 * opens and read afterwards to check what was saved. Each test logs in through principal,
 * navigates with the helpers at the bottom, and asserts on views, Globals and db. The helpers
 * chain: pulsar and fila tap, then idle the main looper. abrirSiguiente or Soporte.siguiente take
 * the activity the previous one started. volver resumes the caller so it picks up what the
 * finished screen left. Loads are asynchronous, so most checks wait through Soporte.esperar.
 */
package com.jalvetor.bizkaianetwork

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.jalvetor.bizkaianetwork.Activities.Conversacion
import com.jalvetor.bizkaianetwork.Adapters.ConversacionPickerAdapter
import com.jalvetor.bizkaianetwork.Adapters.ProyectosAdapter
import com.jalvetor.bizkaianetwork.Adapters.RecursosAdapter
import com.jalvetor.bizkaianetwork.Adapters.RelationshipAdapter
import com.jalvetor.bizkaianetwork.Activities.EntidadesPicker
import com.jalvetor.bizkaianetwork.Activities.LocationPicker
import com.jalvetor.bizkaianetwork.Activities.ProyectoDetalle
import com.jalvetor.bizkaianetwork.Activities.ProyectosPicker
import com.jalvetor.bizkaianetwork.Activities.RecursoDetalle
import com.jalvetor.bizkaianetwork.Fragments.Red
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Model.File
import com.jalvetor.bizkaianetwork.Model.Need
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Model.Recurso
import com.jalvetor.bizkaianetwork.Model.RelatedResource
import com.jalvetor.bizkaianetwork.Model.Relationship
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.Rel
import stubserver.Res
import stubserver.StubServer
import stubserver.db
import stubserver.nid
import stubserver.now

/** Issue 6: the resource directory (Más -> Conecta -> Red), detail, new, edit and relations. */
@RunWith(RobolectricTestRunner::class)
class RecursosTest {

    /**
     * Runs before each test, giving every test a fresh Soporte.servidor() call.
     */
    @Before fun antes() = Soporte.servidor()

    /**
     * The directory pages and searches, refreshes on a pull, switches resource type and opens a
     * row's detail.
     */
    @Test fun redMuestraLosTiposPaginaBuscaRefrescaYAbreElDetalle() {
        repeat(30) { recurso("organization", "Asociación %02d".format(it)) }
        val main = principal()
        val red = red(main)
        val lv = main.findViewById<ListView>(R.id.f_red_lv)
        // The strip holds one icon per resource type, and tipo relies on this when it indexes it
        // with posicionTipo.
        assertEquals(11, main.findViewById<LinearLayout>(R.id.f_red_ll).childCount)
        assertEquals("Entidades", titulo(main))
        // Only the first page is loaded at this point, even though 30 organizations exist.
        assertEquals(25, lv.adapter.count)
        assertEquals("Asociación 29", nombre(lv, 0))

        // Scrolling to the last row fetches page 2.
        lv.setSelection(24)
        Soporte.esperar { lv.adapter.count == 30 }
        // Waiting for descargando to clear keeps the next step from racing a page load that is
        // still running.
        Soporte.esperar { red.descargando == false }

        red.item_search!!.expandActionView()
        Soporte.esperar { red.descargando == false }  // opening the search reloads page 1
        assertEquals(25, lv.adapter.count)
        // Only one of the 30 names ends in "ción 07", so the filtered list must shrink to that
        // single row.
        red.searchView!!.setQuery("ción 07", false)
        Soporte.esperar { lv.adapter.count == 1 && nombre(lv, 0) == "Asociación 07" }
        // Collapsing the search goes back to the unfiltered first page of 25 rows.
        red.item_search!!.collapseActionView()
        Soporte.esperar { lv.adapter.count == 25 }

        // Added straight to db after the list has loaded, so only a refresh can show it; as the
        // newest, it lands at row 0.
        recurso("organization", "Asociación nueva")
        refrescar(main)
        Soporte.esperar { nombre(lv, 0) == "Asociación nueva" }

        // Switching to events also retitles the toolbar, and row 0 of the event list is the seeded
        // event whose detail is checked below.
        tipo(main, "event")
        assertEquals("Eventos", titulo(main))
        // A tap opens the detail.
        fila(lv, 0)
        val detalle = Soporte.siguiente(main)
        assertTrue(detalle is RecursoDetalle)
        assertEquals("Jornada de ciberseguridad", Soporte.texto(detalle, R.id.a_recurso_detalle_name_tv))
    }

    /**
     * Viewed by a user other than its creator, an event offers attendance, sharing, file and
     * relation links and contact with the creator.
     */
    @Test fun detalleAjenoAbreRelacionesAsisteCompartePerfilYContacta() {
        val perfil = recurso("professional", "Jon Agirre")
        // Gives user u2 a profile resource, which the creator dialog and the related list then
        // point to.
        db.users.find { it.id == "u2" }!!.profile = perfil.id
        // Relates r2 to that profile, so the detail's related-resources list has a row 0.
        db.rels += Rel("r:r2", "r:" + perfil.id, "1")
        val r2 = db.resources.find { it.id == "r2" }!!
        r2.url = "https://jornada.example"
        r2.files += File("f1", "programa.pdf", "pdf", false, "/media/programa.pdf")
        val main = principal("jon@example.com")
        val detalle = detalleDelEvento(main).get()

        assertEquals("Jornada de ciberseguridad", Soporte.texto(detalle, R.id.a_recurso_detalle_name_tv))
        assertEquals("Getxo", Soporte.texto(detalle, R.id.a_recurso_detalle_location_tv))
        assertEquals("https://jornada.example", Soporte.texto(detalle, R.id.a_recurso_detalle_enlace_tv))
        assertEquals("20-05-2030", Soporte.texto(detalle, R.id.a_recurso_detalle_fecha_inicio_tv))
        assertEquals("Ane Etxeberria", Soporte.texto(detalle, R.id.a_recurso_detalle_informacion_creado_por_nombre_tv))
        assertEquals(View.GONE, detalle.findViewById<View>(R.id.a_recurso_detalle_informacion_creado_por_ti_ll).visibility)

        // The attend row hides only after the server has stored u2 among the attendees.
        Soporte.pulsar(detalle, R.id.a_recurso_detalle_asistir_ll)
        Soporte.esperar { detalle.findViewById<View>(R.id.a_recurso_detalle_asistir_ll).visibility == View.GONE }
        assertTrue("u2" in r2.attendees)

        shadowOf(detalle).clickMenuItem(R.id.menu_recurso_detalle_share)
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the actual send intent.
        val compartir = shadowOf(detalle).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, compartir.action)
        assertEquals("https://app.example/resources/r2", compartir.getStringExtra(Intent.EXTRA_TEXT))

        fila(detalle.findViewById(R.id.a_recurso_detalle_archivos_lv), 0)
        // The file's relative path is resolved against the server's base URL, which
        // StubServer.start() returns here.
        assertEquals(StubServer.start() + "media/programa.pdf", shadowOf(detalle).nextStartedActivity.dataString)
        fila(detalle.findViewById(R.id.a_recurso_detalle_recursos_lv), 0)
        assertEquals(RecursoDetalle::class.java.name, shadowOf(detalle).nextStartedActivity.component!!.className)
        // Opening a related resource also makes it the current one in Globals.
        assertEquals(perfil.id, Globals.recurso!!.id)
        fila(detalle.findViewById(R.id.a_recurso_detalle_proyectos_lv), 0)
        assertEquals(ProyectoDetalle::class.java.name, shadowOf(detalle).nextStartedActivity.component!!.className)
        assertEquals("p1", Globals.project!!.id)

        Soporte.pulsar(detalle, R.id.a_recurso_detalle_creado_por_ll)
        // In the creator dialog, item 1 opens the creator's profile resource, r1.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        assertEquals(RecursoDetalle::class.java.name, shadowOf(detalle).nextStartedActivity.component!!.className)
        assertEquals("r1", Globals.recurso!!.id)

        Soporte.pulsar(detalle, R.id.a_recurso_detalle_creado_por_ll)
        // Item 0 starts a private conversation and finishes the detail.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        Soporte.esperar { detalle.isFinishing }
        assertEquals(Conversacion::class.java.name, shadowOf(detalle).nextStartedActivity.component!!.className)
        // single() fails unless exactly one non-group conversation joins u1 and u2, so contacting
        // must not create duplicates.
        val conversacion = db.conversations.single { !it.group && it.members.keys == setOf("u1", "u2") }
        assertEquals(conversacion.id, Globals.conversation!!.id)
    }

    /**
     * Creating an event fills every field, picks dates, an image, needs and relations, then checks
     * what the server stored.
     */
    @Test fun nuevoRecursoConFechasImagenNecesidadesYRelaciones() {
        val main = principal()
        red(main)
        shadowOf(main).clickMenuItem(R.id.menu_red_add)
        val picker = Soporte.siguiente(main)
        // The picker's rows follow the same order as resource_types, so posicionTipo gives the row
        // for a type.
        fila(picker.findViewById(R.id.a_nuevo_recurso_picker_lv), posicionTipo("event"))
        val c = abrirSiguiente(picker)
        val nuevo = c.get()
        // The event block shows only because the event type was picked.
        assertEquals(View.VISIBLE, nuevo.findViewById<View>(R.id.a_nuevo_recurso_informacion_evento_ll).visibility)

        Soporte.escribir(nuevo, R.id.a_nuevo_recurso_nombre_et, "Taller de robótica")
        Soporte.escribir(nuevo, R.id.a_nuevo_recurso_descripcion_et, "Para jóvenes")
        Soporte.escribir(nuevo, R.id.a_nuevo_recurso_web_et, "https://taller.example")
        // fecha always sets month 0, which DatePickerDialog counts from zero, so these are days 15
        // and 16 of the first month.
        fecha(nuevo, R.id.a_nuevo_recurso_fecha_inicio_tv, 15)
        fecha(nuevo, R.id.a_nuevo_recurso_fecha_fin_tv, 16)
        assertEquals("16-01-2031", Soporte.texto(nuevo, R.id.a_nuevo_recurso_fecha_fin_tv))
        imagen(nuevo, R.id.a_nuevo_recurso_add_image_iv)
        necesidad(c, R.id.a_nuevo_recurso_que_ofrece_et, "Subvenciones")
        necesidad(c, R.id.a_nuevo_recurso_que_necesita_et, "Formación")
        assertEquals("Subvenciones", Soporte.texto(nuevo, R.id.a_nuevo_recurso_que_ofrece_et))
        assertEquals("Formación", Soporte.texto(nuevo, R.id.a_nuevo_recurso_que_necesita_et))
        relacion(c, R.id.a_nuevo_recurso_anadir_relaciones_ll, "Ane")
        relacion(c, R.id.a_nuevo_recurso_anadir_proyectos_ll, "Digi")
        assertEquals(1, nuevo.findViewById<ListView>(R.id.a_nuevo_recurso_entidades_lv).adapter.count)
        assertEquals(1, nuevo.findViewById<ListView>(R.id.a_nuevo_recurso_proyectos_lv).adapter.count)

        shadowOf(nuevo).clickMenuItem(R.id.menu_nuevo_recurso_hecho)
        Soporte.esperar { nuevo.isFinishing }
        val r = db.resources.single { it.name == "Taller de robótica" }
        assertEquals("event", r.type)
        assertEquals("Para jóvenes", r.description)
        assertEquals("https://taller.example", r.url)
        assertTrue(r.begins!!.startsWith("2031-01-15") && r.ends!!.startsWith("2031-01-16"))
        assertTrue(r.image != null)
        assertEquals(listOf("n1"), r.offers.map { it.id })
        assertEquals(listOf("n3"), r.needs.map { it.id })
        // relacionados reads relations from either end, so it does not depend on which side the
        // server stored the new resource on.
        assertTrue(relacionados("r:" + r.id).containsAll(listOf("r:r1", "p:p1")))
        val detalle = Soporte.siguiente(nuevo)
        assertTrue(detalle is RecursoDetalle)
        assertEquals("Taller de robótica", Soporte.texto(detalle, R.id.a_recurso_detalle_name_tv))
    }

    /**
     * Editing r2 changes its name, date, offers, image and relations, and saving requires a
     * location.
     */
    @Test fun editarRecursoCambiaCamposImagenRelacionesYGuardaConLocalizacion() {
        val main = principal()
        val cd = detalleDelEvento(main)
        Soporte.pulsar(cd.get(), R.id.a_recurso_detalle_editar_recurso_ll)
        val c = abrirSiguiente(cd.get())
        val editar = c.get()
        val r2 = db.resources.find { it.id == "r2" }!!

        Soporte.escribir(editar, R.id.a_editar_recurso_nombre_et, "Jornada de ciberseguridad avanzada")
        fecha(editar, R.id.a_editar_recurso_fecha_inicio_tv, 10)
        necesidad(c, R.id.a_editar_recurso_que_ofrece_et, "Exportación")

        imagen(editar, R.id.a_editar_recurso_iv)
        // The screen acts on its own copy of the resource, which the upload's reply refreshes.
        Soporte.esperar { r2.image != null && Globals.recurso!!.image_url != null }
        // Tapping the image again brings up a dialog, and its negative button removes the image
        // from the server.
        Soporte.pulsar(editar, R.id.a_editar_recurso_iv)
        boton(DialogInterface.BUTTON_NEGATIVE)
        Soporte.esperar { r2.image == null }

        val proyectos = editar.findViewById<ListView>(R.id.a_editar_recurso_proyectos_lv)
        assertEquals(1, proyectos.adapter.count)
        // A removed relation leaves the list at once.
        fila(proyectos, 0)
        // The positive button confirms removing the tapped relation.
        boton(DialogInterface.BUTTON_POSITIVE)
        Soporte.esperar { proyectos.adapter.count == 0 }
        // The removal also reaches the server, not just the list.
        assertFalse("p:p1" in relacionados("r:r2"))
        relacion(c, R.id.a_editar_recurso_anadir_proyectos_ll, "Digi")
        assertEquals(1, proyectos.adapter.count)
        assertTrue("p:p1" in relacionados("r:r2"))

        val entidades = editar.findViewById<ListView>(R.id.a_editar_recurso_entidades_lv)
        relacion(c, R.id.a_editar_recurso_anadir_relaciones_ll, "Ane")
        assertEquals(1, entidades.adapter.count)
        assertTrue("r:r1" in relacionados("r:r2"))
        fila(entidades, 0)
        boton(DialogInterface.BUTTON_POSITIVE)
        Soporte.esperar { entidades.adapter.count == 0 }
        assertFalse("r:r1" in relacionados("r:r2"))

        // Saving without a location shows the message and opens LocationPicker.
        shadowOf(editar).clickMenuItem(R.id.menu_editar_recurso_hecho)
        assertEquals(editar.getString(R.string.selecciona_una_localizacion), Soporte.toast())
        // The name on the server is unchanged, showing that nothing was saved.
        assertEquals("Jornada de ciberseguridad", r2.name)
        assertEquals(LocationPicker::class.java.name, shadowOf(editar).peekNextStartedActivity().component!!.className)
        elegir(c, R.id.a_location_picker_lv, 1)
        shadowOf(editar).clickMenuItem(R.id.menu_editar_recurso_hecho)
        Soporte.esperar { editar.isFinishing }
        assertEquals("Jornada de ciberseguridad avanzada", r2.name)
        assertEquals("Bilbao", r2.location)
        assertTrue(r2.begins!!.startsWith("2031-01-10"))
        assertEquals(listOf("n7"), r2.offers.map { it.id })

        // The detail under the editor refetches on resume, so its name is awaited rather than read
        // at once.
        volver(cd)
        Soporte.esperar { Soporte.texto(cd.get(), R.id.a_recurso_detalle_name_tv) == "Jornada de ciberseguridad avanzada" }
        assertEquals("Bilbao", Soporte.texto(cd.get(), R.id.a_recurso_detalle_location_tv))
    }

    /**
     * Relations are added from the detail and from a project's editor, and the owner deletes the
     * resource after a confirmation.
     */
    @Test fun relacionarDesdeElDetalleYDesdeUnProyectoYBorrarConConfirmacion() {
        val main = principal()
        val cd = detalleDelEvento(main)
        val detalle = cd.get()
        relacion(cd, R.id.a_recurso_detalle_anadir_entidad_mis_relaciones_ll, "Ane")
        assertTrue("r:r1" in relacionados("r:r2"))
        val recursos = detalle.findViewById<ListView>(R.id.a_recurso_detalle_recursos_lv)
        // The detail refetches after the relation screen finishes, so the list fills
        // asynchronously.
        Soporte.esperar { recursos.adapter.count == 1 }
        assertEquals("r1", (recursos.adapter.getItem(0) as RelatedResource).resource_data!!.id)
        assertEquals("Jornada de ciberseguridad", Soporte.texto(detalle, R.id.a_recurso_detalle_name_tv))
        // Picking r1 in the relation screen must not replace the resource the detail is showing.
        assertEquals("r2", Globals.recurso!!.id)

        // From a project's editor.
        fila(detalle.findViewById(R.id.a_recurso_detalle_proyectos_lv), 0)
        val proyecto = abrirSiguiente(detalle).get()
        Soporte.pulsar(proyecto, R.id.a_proyecto_detalle_editar_proyecto_ll)
        val ce = abrirSiguiente(proyecto)
        // Relationship row 1 is taken this time, not the default row 0.
        relacion(ce, R.id.a_editar_proyecto_anadir_relaciones_ll, "Ane", 1)
        assertTrue("r:r1" in relacionados("p:p1"))
        val lista = ce.get().findViewById<ListView>(R.id.a_editar_proyecto_entidades_lv)
        // Order matters: the existing relation to r2 comes first and the new one to r1 comes after
        // it.
        assertEquals(listOf("r2", "r1"), (0 until lista.adapter.count).map { (lista.adapter.getItem(it) as RelatedResource).resource_data!!.id })

        // The owner deletes, after confirming.
        Soporte.pulsar(detalle, R.id.a_recurso_detalle_borrar_recurso_ll)
        // Cancelling leaves the detail open and r2 in place.
        boton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(detalle.isFinishing)
        Soporte.pulsar(detalle, R.id.a_recurso_detalle_borrar_recurso_ll)
        boton(DialogInterface.BUTTON_POSITIVE)
        Soporte.esperar { detalle.isFinishing }
        // The toast and the empty lookup show that the deletion reached the server.
        assertEquals(detalle.getString(R.string.recurso_eliminado), Soporte.toast())
        assertNull(db.resources.find { it.id == "r2" })
    }

    /**
     * Covers attending and taking part against end dates, required fields, empty relation picks,
     * no connectivity, and an unknown session.
     */
    @Test fun fechasComprobacionesDeCamposYSesionCaducada() {
        recurso("event", "Feria 2020", fin = "2020-06-01 18:00:00")
        // Its end date is still ahead, so taking part is offered.
        recurso("challenge", "Reto verde", fin = "2031-01-01 00:00:00")
        val main = principal()
        val red = red(main)
        val lv = main.findViewById<ListView>(R.id.f_red_lv)

        // Attending needs an event that has not ended; taking part, a challenge that has not.
        tipo(main, "event")
        // Created after every other event, Feria 2020 is row 0 of the newest-first list.
        assertEquals("Feria 2020", nombre(lv, 0))
        val feria = abrirDetalle(main, lv)
        assertEquals(View.VISIBLE, feria.findViewById<View>(R.id.a_recurso_detalle_informacion_evento_ll).visibility)
        assertEquals(View.GONE, feria.findViewById<View>(R.id.a_recurso_detalle_asistir_ll).visibility)

        tipo(main, "challenge")
        val reto = abrirDetalle(main, lv)
        assertEquals(View.VISIBLE, reto.findViewById<View>(R.id.a_recurso_detalle_reto_ll).visibility)
        Soporte.pulsar(reto, R.id.a_recurso_detalle_reto_ll)
        Soporte.esperar { reto.findViewById<View>(R.id.a_recurso_detalle_reto_ll).visibility == View.GONE }
        // Taking part is recorded on the server under the logged-in user u1.
        assertTrue("u1" in db.resources.single { it.name == "Reto verde" }.participants)

        // The new-resource form checks its fields and its relation screens their picks.
        shadowOf(main).clickMenuItem(R.id.menu_red_add)
        val picker = Soporte.siguiente(main)
        fila(picker.findViewById(R.id.a_nuevo_recurso_picker_lv), posicionTipo("product"))
        val nuevo = Soporte.siguiente(picker)
        assertEquals(View.GONE, nuevo.findViewById<View>(R.id.a_nuevo_recurso_informacion_evento_ll).visibility)
        val requerido = nuevo.getString(R.string.camporequerido)
        val total = db.resources.size
        shadowOf(nuevo).clickMenuItem(R.id.menu_nuevo_recurso_hecho)
        assertEquals(requerido, nuevo.findViewById<EditText>(R.id.a_nuevo_recurso_nombre_et).error)
        // A name made only of spaces counts as empty and gets the same error.
        Soporte.escribir(nuevo, R.id.a_nuevo_recurso_nombre_et, "   ")
        shadowOf(nuevo).clickMenuItem(R.id.menu_nuevo_recurso_hecho)
        assertEquals(requerido, nuevo.findViewById<EditText>(R.id.a_nuevo_recurso_nombre_et).error)
        Soporte.escribir(nuevo, R.id.a_nuevo_recurso_nombre_et, "Producto")
        shadowOf(nuevo).clickMenuItem(R.id.menu_nuevo_recurso_hecho)
        // With a name given, the next empty required field, the description, gets the error
        // instead.
        assertEquals(requerido, nuevo.findViewById<EditText>(R.id.a_nuevo_recurso_descripcion_et).error)
        // No failed save creates a resource.
        assertEquals(total, db.resources.size)
        assertFalse(nuevo.isFinishing)

        Soporte.pulsar(nuevo, R.id.a_nuevo_recurso_anadir_relaciones_ll)
        val relacion = Soporte.siguiente(nuevo)
        shadowOf(relacion).clickMenuItem(R.id.menu_relacion_recurso_hecho)
        assertEquals(nuevo.getString(R.string.selecciona_un_recurso), Soporte.toast())
        Soporte.pulsar(nuevo, R.id.a_nuevo_recurso_anadir_proyectos_ll)
        val relacionP = Soporte.siguiente(nuevo)
        shadowOf(relacionP).clickMenuItem(R.id.menu_relacion_recurso_hecho)
        assertEquals(nuevo.getString(R.string.selecciona_un_proyecto), Soporte.toast())
        assertFalse(relacion.isFinishing || relacionP.isFinishing)
        // Out of reach, a search in the projects picker says so.
        Soporte.sinRed {
            Soporte.pulsar(relacionP, R.id.a_relacion_proyecto_proyecto_ll)
            val p = Soporte.siguiente(relacionP) as ProyectosPicker
            Soporte.esperar { p.searchView != null }
            p.searchView!!.setQuery("Digi", false)
            // With the network off, the picker's search reports a connection error instead of
            // failing silently.
            Soporte.esperar { Soporte.toast() == nuevo.getString(R.string.errorconexion) }
        }

        // A session the backend no longer knows: the refresh shows the credentials message.
        StubServer.reset()
        refrescar(main)
        Soporte.esperar { Soporte.toast() == main.getString(R.string.credenciales_no_validas) }
        // The refresh spinner stops even though the request failed.
        assertFalse(red.swipeRefreshLayout!!.isRefreshing)
    }

    /** The pickers' lists: a query that does not extend the one before still searches them whole. */
    @Test fun filtrosDeLosPickersBuscanEnTodaLaLista() {
        val ctx = RuntimeEnvironment.getApplication()
        // Builds two items from JSON that sets only the field the adapter filters on.
        fun <T> dos(clase: Class<T>, campo: String) = ArrayList(listOf("Bilbao", "Barakaldo").map { Gson().fromJson("{\"$campo\": \"$it\"}", clase) })
        for (a in listOf(ProyectosAdapter(ctx, R.layout.list_item_proyecto, dos(Project::class.java, "name")),
                RecursosAdapter(ctx, R.layout.list_item_resource, dos(Recurso::class.java, "name")),
                RelationshipAdapter(ctx, R.layout.list_item_relationship, dos(Relationship::class.java, "title")),
                ConversacionPickerAdapter(ctx, R.layout.list_item_conversacion_picker, dos(Conversation::class.java, "title")))) {
            // bil matches Bilbao only.
            a.filter.filter("bil")
            Soporte.esperar { a.count == 1 }
            // bar does not extend bil, so a filter over only the last result would find nothing;
            // getting Barakaldo shows it searched the whole list.
            a.filter.filter("bar")
            Soporte.esperar { a.count == 1 && "Barakaldo" in a.getItem(0).toString() }
        }
    }

    /**
     * An event without dates hides its event block but still shows its name, description and
     * creator.
     */
    @Test fun eventoSinFechasMuestraElRestoDelDetalle() {
        recurso("event", "Charla abierta")
        val main = principal()
        red(main)
        tipo(main, "event")
        val d = abrirDetalle(main, main.findViewById(R.id.f_red_lv))
        assertEquals(listOf("Charla abierta", "Descripción de Charla abierta", "Jon Agirre"), listOf(R.id.a_recurso_detalle_name_tv,
            R.id.a_recurso_detalle_body_tv, R.id.a_recurso_detalle_informacion_creado_por_nombre_tv).map { Soporte.texto(d, it) })
        assertEquals(View.GONE, d.findViewById<View>(R.id.a_recurso_detalle_informacion_evento_ll).visibility)
    }

    // ---- helpers ----

    /** A resource of another user added to the stand-in's store. */
    private fun recurso(tipo: String, nombre: String, fin: String? = null) =
        Res(nid(), "1", "u2", tipo, nombre, "Descripción de $nombre", begins = fin, ends = fin, created = now())
            .also { db.resources += it }

    /**
     * Relations are unordered pairs, so for each pair that touches k this returns the other end,
     * keeping its r: or p: prefix.
     */
    private fun relacionados(k: String) = db.rels.mapNotNull { if (it.a == k) it.b else if (it.b == k) it.a else null }

    /**
     * Logs in with the given email and returns the MainActivity that login leads to.
     */
    private fun principal(email: String = "ane@example.com") = Soporte.esperarSiguiente(Soporte.entrar(email)) as MainActivity

    /** Más -> Conecta: the directory, once its first type has loaded. */
    private fun red(main: MainActivity): Red {
        // Más, then row 0 of its list, is the way to the directory.
        Soporte.pulsar(main, R.id.navigation_mas)
        fila(main.findViewById(R.id.f_mas_lv), 0)
        // The fragment is looked up again on each poll, because it may not be attached yet.
        val red = { main.supportFragmentManager.findFragmentById(R.id.fragment_container) as? Red }
        // Waits until the first type has loaded, shown by the adapter being set.
        Soporte.esperar { red()?.recursosAdapter != null }
        return red()!!
    }

    /**
     * Returns -1 when the ecosystem has no type with that id.
     */
    private fun posicionTipo(id: String) = Globals.usuario!!.ecosystem_data!!.resource_types!!.indexOfFirst { it.id == id }

    /** Taps the type's icon in the strip and waits for its list. */
    private fun tipo(main: MainActivity, id: String) {
        // The strip's children follow resource_types order, so the position maps to the type's
        // icon.
        main.findViewById<LinearLayout>(R.id.f_red_ll).getChildAt(posicionTipo(id)).performClick()
        val lv = main.findViewById<ListView>(R.id.f_red_lv)
        // Waiting for row 0 to be of the new type keeps the old type's list from satisfying the
        // wait.
        Soporte.esperar { lv.adapter.count > 0 && (lv.adapter.getItem(0) as Recurso).type_data!!.id == id }
    }

    /** Pull to refresh: what the swipe gesture calls. */
    private fun refrescar(main: MainActivity) {
        // mListener is a private field of SwipeRefreshLayout, read by reflection so onRefresh runs
        // without a gesture; this depends on that field's name in androidx.
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.f_red_swipe)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun titulo(main: MainActivity) = main.findViewById<Toolbar>(R.id.tool_bar).title.toString()

    private fun nombre(lv: ListView, i: Int) = (lv.adapter.getItem(i) as Recurso).name

    private fun fila(lv: AdapterView<*>, i: Int) {
        // A fresh row view is built because performItemClick needs one, and the item's own id is
        // passed as a real click would.
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, lv.adapter.getItemId(i))
        // Idling the main looper runs whatever the click posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the first row of the directory and waits for the detail's own fetch. */
    private fun abrirDetalle(main: MainActivity, lv: ListView): Activity {
        fila(lv, 0)
        // Kept to compare by identity, because the detail replaces Globals.recurso with its own
        // fetched copy even when the id is the same.
        val antes = Globals.recurso
        val detalle = abrirSiguiente(main).get()
        Soporte.esperar { Globals.recurso !== antes }
        return detalle
    }

    /**
     * Same wait as abrirDetalle, but on row 0 of events, and it returns the controller so callers
     * can resume the detail later.
     */
    private fun detalleDelEvento(main: MainActivity): ActivityController<Activity> {
        red(main)
        tipo(main, "event")
        fila(main.findViewById(R.id.f_red_lv), 0)
        val antes = Globals.recurso
        val c = abrirSiguiente(main)
        Soporte.esperar { Globals.recurso !== antes }
        return c
    }

    @Suppress("UNCHECKED_CAST")
    private fun abrirSiguiente(desde: Activity): ActivityController<Activity> {
        // Consumes the next started intent; the message names the screen that started nothing.
        val i = shadowOf(desde).nextStartedActivity ?: throw AssertionError("${desde.javaClass.simpleName} no abrió nada")
        // The activity is built with that very intent, so it sees the extras its caller set.
        return Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup()
    }

    /** Back to the screen of [c] after the screen on top finished. */
    private fun volver(c: ActivityController<Activity>) {
        // pause() then resume() brings the caller back to the front after the screen on top
        // finished.
        c.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** In the picker [c] opened last: types [busqueda] in its search, taps row [i] of [lista], returns to [c]. */
    private fun elegir(c: ActivityController<Activity>, lista: Int, i: Int, busqueda: String? = null) {
        val picker = Soporte.siguiente(c.get())
        if (busqueda != null) {
            // Only those two picker types expose a searchView; for any other picker this yields
            // null and the wait fails.
            val buscador = { (picker as? EntidadesPicker)?.searchView ?: (picker as? ProyectosPicker)?.searchView }
            Soporte.esperar { buscador() != null }
            buscador()!!.setQuery(busqueda, false)
        }
        val lv = picker.findViewById<ListView>(lista)
        // Waits until the list has more than i rows, so row i exists before it is tapped.
        Soporte.esperar { lv.adapter != null && lv.adapter.count > i }
        fila(lv, i)
        // Picking a row must close the picker by itself.
        assertTrue(picker.isFinishing)
        volver(c)
    }

    /**
     * Taps vista first, so the picker to use is the one that tap opens.
     */
    private fun elegir(c: ActivityController<Activity>, vista: Int, lista: Int, i: Int, busqueda: String? = null) {
        Soporte.pulsar(c.get(), vista)
        elegir(c, lista, i, busqueda)
    }

    /** RelacionRecurso or RelacionProyecto from [vista]: the entity or project found by [busqueda], relationship row [tipo]. */
    private fun relacion(c: ActivityController<Activity>, vista: Int, busqueda: String, tipo: Int = 0) {
        Soporte.pulsar(c.get(), vista)
        val cr = abrirSiguiente(c.get())
        // The relation screen is told apart by whether its project row exists: RelacionProyecto
        // has it, RelacionRecurso does not.
        val proyecto = cr.get().findViewById<View>(R.id.a_relacion_proyecto_proyecto_ll) != null
        // First picks the entity or project: row 0 of the list that busqueda filtered.
        elegir(cr, if (proyecto) R.id.a_relacion_proyecto_proyecto_ll else R.id.a_relacion_recurso_entidad_ll,
            if (proyecto) R.id.a_proyectos_picker_lv else R.id.a_entidades_picker_lv, 0, busqueda)
        // Then picks the relationship type at row tipo.
        elegir(cr, if (proyecto) R.id.a_relacion_proyecto_relacion_ll else R.id.a_relacion_recurso_relacion_ll,
            R.id.a_relationship_picker_lv, tipo)
        shadowOf(cr.get()).clickMenuItem(R.id.menu_relacion_recurso_hecho)
        // Confirming must finish the relation screen before returning to c.
        Soporte.esperar { cr.get().isFinishing }
        volver(c)
    }

    /** NeedsPicker from [vista]: ticks the need titled [titulo] and accepts. */
    private fun necesidad(c: ActivityController<Activity>, vista: Int, titulo: String) {
        Soporte.pulsar(c.get(), vista)
        val picker = Soporte.siguiente(c.get())
        val lv = picker.findViewById<ListView>(R.id.a_needs_picker_lv)
        Soporte.esperar { lv.adapter != null }
        // first() fails the test when no need has that title.
        val i = (0 until lv.adapter.count).first { (lv.adapter.getItem(it) as Need).title == titulo }
        // Clicks the checkbox on a fresh row view, so the selection is recorded only through the
        // adapter's own checkbox handling.
        lv.adapter.getView(i, null, lv).findViewById<CheckBox>(R.id.list_item_need_seleccion_cb).performClick()
        shadowOf(picker).clickMenuItem(R.id.menu_needs_picker_aceptar)
        assertTrue(picker.isFinishing)
        volver(c)
    }

    private fun fecha(a: Activity, vista: Int, dia: Int) {
        Soporte.pulsar(a, vista)
        val d = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months count from zero, so 0 is the first month.
        d.updateDate(2031, 0, dia)
        // Pressing the positive button is what hands the picked date to the screen.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun boton(cual: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(cual).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Puts a PNG in the device's pictures folder, taps [vista] and picks it in the image picker. */
    private fun imagen(a: Activity, vista: Int) {
        // The PNG file must exist before the picker opens, so it can be listed there.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        java.io.File(dir, "foto.png").outputStream().use {
            // A tiny 4 by 4 bitmap is enough to give the picker a real image.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        Soporte.pulsar(a, vista)
        // The request is peeked before siguiente consumes it, because receiveResult needs the
        // original intent.
        val peticion = shadowOf(a).peekNextStartedActivityForResult().intent
        val picker = Soporte.siguiente(a)
        fila(lista(picker.window.decorView)!!, 0)
        // Hands the picker's result back to the screen as if the picker had returned it.
        shadowOf(a).receiveResult(peticion, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search of the view tree for the first ListView, or null when there is none.
     */
    private fun lista(v: View): ListView? = v as? ListView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { lista(g.getChildAt(it)) } }
}
