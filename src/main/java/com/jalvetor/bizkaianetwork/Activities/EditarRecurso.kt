/*
 * An Android screen that edits one existing resource held in Globals.recurso. onCreate fills the
 * form from that object, resets the shared Globals lists and wires the pickers for needs, offers,
 * location, relations and dates. Those picker activities hand their results back through Globals,
 * and onResume reads them into the form and rebuilds both relation adapters each time the screen
 * comes back. Saving runs check, then editarRecurso, which sends one edit request. Image upload,
 * image deletion and relation removal each send their own request at once, and a 200 reply
 * replaces Globals.recurso with the server's copy.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.nguyenhoanglam.imagepicker.model.Image
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker
import com.jalvetor.bizkaianetwork.Adapters.RelacionProyectosAdapter
import com.jalvetor.bizkaianetwork.Adapters.RelacionRecursosAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Recurso
import com.jalvetor.bizkaianetwork.Model.RelatedProject
import com.jalvetor.bizkaianetwork.Model.RelatedResource
import com.jalvetor.bizkaianetwork.ModelPost.ImagePost
import com.jalvetor.bizkaianetwork.ModelPost.ResourceEditPost
import com.jalvetor.bizkaianetwork.ModelPost.ResourcePost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.RecursoInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.DateConversion
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.jalvetor.bizkaianetwork.Utils.MyListView

import java.io.ByteArrayOutputStream
import java.util.Calendar

import retrofit2.Response

/**
 * Form state is split between the activity's own fields (resourcePost, bitmapavatar, dateCalendar)
 * and Globals. Globals.recurso must be set before launch, because onCreate dereferences it with !!
 * from the start.
 */
class EditarRecurso : AppCompatActivity() {

    /**
     * Overlay for every network call: each call adds a new ProgressBar to it and makes it visible,
     * and the callbacks hide it again by setting this layout to GONE.
     */
    lateinit var relativeLayout: RelativeLayout
    lateinit var nombre: EditText
    lateinit var descripcion: EditText
    lateinit var queofrece: TextView
    lateinit var quenecesita: TextView
    lateinit var add_image: ImageView
    lateinit var fecha_inicio: TextView
    lateinit var fecha_fin: TextView
    lateinit var progressBar: ProgressBar
    /**
     * Working copy of the editable values. The date listeners and onResume write into it directly,
     * and editarRecurso copies nine of its fields into the request body.
     */
    lateinit var resourcePost: ResourcePost
    lateinit var imagen_recurso: ImageView
    lateinit var url: EditText
    /**
     * Last image chosen in the picker. onResume puts it back on imagen_recurso and enviarImagen
     * encodes it for upload.
     */
    var bitmapavatar: Bitmap? = null
    lateinit var proyectos_lv: MyListView
    lateinit var relaciones_lv: MyListView
    /**
     * Shared by both date pickers, so each dialog opens at whatever date was last chosen in either
     * one, and the time of day stays at the moment the activity was created.
     */
    var dateCalendar = Calendar.getInstance()
    lateinit var toolbar: Toolbar

    lateinit var relacionRecursosAdapter: RelacionRecursosAdapter
    lateinit var relacionProyectosAdapter: RelacionProyectosAdapter
    /**
     * The resource's type_data id. onCreate reads it only to choose the first visibility of the
     * event information block.
     */
    var tipo: String? = null

    //region >>--------------------  [ LIFECYCLE ] ----------------------------
    override fun attachBaseContext(base: Context) {
        // The base context goes through LocaleHelper.onAttach before anything else uses it, so
        // every resources lookup in this activity goes through the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    //endregion

    //region >>--------------------  [ LIFEHOOKS ] --------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editar_recurso)
        /**
         * Toolbar
         */
        toolbar = findViewById(R.id.tool_bar)
        toolbar.title = resources.getString(R.string.t_editar_recurso)
        setSupportActionBar(toolbar)

        relativeLayout = findViewById(R.id.a_editar_recurso_rl)

        // All twelve constructor arguments start as null; the rest of onCreate fills only the
        // values this screen edits.
        resourcePost = ResourcePost(null, null, null, null, null, null, null, null, null, null, null, null)

        // Throws if Globals.recurso or its type_data is null. The same id goes both to tipo and to
        // the type_id that is sent back on save.
        tipo = Globals.recurso!!.type_data!!.id
        resourcePost.type_id = Globals.recurso!!.type_data!!.id
        toolbar.title = resources.getString(R.string.t_editar_recurso)

        // Información del evento
        val informacionLayout = findViewById<LinearLayout>(R.id.a_editar_recurso_informacion_evento_ll)
        // Only these three type ids show the block here, but the available_attendance check
        // further down in onCreate runs later and sets the final visibility.
        if (tipo == "event" || tipo == "grant" || tipo == "challenge") {
            informacionLayout.visibility = View.VISIBLE
        } else {
            informacionLayout.visibility = View.GONE
        }
        nombre = findViewById(R.id.a_editar_recurso_nombre_et)
        descripcion = findViewById(R.id.a_editar_recurso_descripcion_et)
        url = findViewById(R.id.a_editar_recurso_web_et)
        //region Entidades / Otras relaciones
        Globals.needsTemp = ArrayList()
        Globals.needsQueNecesita = ArrayList()
        Globals.needsQueOfrece = ArrayList()

        Globals.relatedResourceArrayList = ArrayList()
        // Cleared so onResume takes only a location picked after this screen opened. onCreate
        // never copies the resource's location into resourcePost, so location_id stays null until
        // a location is picked, and check sends the user to LocationPicker on the first save.
        Globals.locationPicker = null

        relaciones_lv = findViewById(R.id.a_editar_recurso_entidades_lv)

        // Tapping a related-resource row asks for confirmation, then removes that relation on the
        // server; nothing changes locally until the reply arrives.
        relaciones_lv.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val relatedResource = parent.adapter.getItem(position)
            // A cast only, with no conversion. It throws unless the list's adapter holds
            // RelatedResource items, which holds for the RelacionRecursosAdapter set in onResume
            // and in the success branch.
            relatedResource as RelatedResource

            val alertDialog = AlertDialog.Builder(this@EditarRecurso)
            alertDialog.setTitle(resources.getString(R.string.eliminar))
            alertDialog.setMessage(resources.getString(R.string.deseas_eliminar_el_recurso))

            alertDialog.setPositiveButton(resources.getString(R.string.si), DialogInterface.OnClickListener { _, _ ->
                progressBar = ProgressBar(this@EditarRecurso, null, android.R.attr.progressBarStyleLarge)
                val params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout.addView(progressBar, params)
                relativeLayout.visibility = View.VISIBLE
                progressBar.visibility = View.VISIBLE

                val api = APIClient(application)
                // The server is sent the ids of both sides of the relation, and its reply carries
                // the whole updated resource.
                api.recursoEliminarRelacionOtroRecurso(Globals.recurso!!.id, relatedResource.id, object : RecursoInterface {
                    override fun onFetched(response: Response<Recurso.RootObject>?, error: Throwable?) {
                        // Status handling shared by all four request callbacks here. A 200 reply
                        // applies the result; 403 shows a credentials Toast; 402 only hides the
                        // overlay; 409 only shows the update-needed Toast. Any other code, or a
                        // non-null error (the && stops before response!! is read), shows the
                        // connection-error Toast.
                        if (error == null && response!!.code() == 200) {
                            Toast.makeText(this@EditarRecurso, resources.getString(R.string.relacion_eliminada), Toast.LENGTH_SHORT).show()
                            Globals.recurso = response.body()!!.data
                            // The relation list is repointed at the server's copy and the list
                            // gets an adapter over it, so the removed row leaves at once.
                            Globals.relatedResourceArrayList = Globals.recurso!!.related_resources
                            relacionRecursosAdapter = RelacionRecursosAdapter(this@EditarRecurso, R.layout.list_item_relacion_recurso, Globals.relatedResourceArrayList!!)
                            relaciones_lv.adapter = relacionRecursosAdapter
                            relativeLayout.visibility = View.GONE
                        } else if (error == null && response!!.code() == 403) {
                            Toast.makeText(this@EditarRecurso, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                            relativeLayout.visibility = View.GONE
                        } else if (error == null && response!!.code() == 402) {
                            relativeLayout.visibility = View.GONE
                        } else if (error == null && response!!.code() == 409) {
                            Toast.makeText(this@EditarRecurso, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        } else if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                        } else {
                            Toast.makeText(this@EditarRecurso, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                            relativeLayout.visibility = View.GONE
                        }
                    }
                })


            })

            // "No" does nothing beyond the dialog closing by itself.
            alertDialog.setNegativeButton(resources.getString(R.string.no), DialogInterface.OnClickListener { dialog, which ->
            })
            alertDialog.show()

        }

        //endregion
        //region Proyectos
        Globals.relatedProjectArrayList = ArrayList()

        proyectos_lv = findViewById(R.id.a_editar_recurso_proyectos_lv)

        // Mirrors the related-resource handler above, but for project rows and the project-removal
        // endpoint.
        proyectos_lv.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val relatedProject = parent.adapter.getItem(position)
            relatedProject as RelatedProject

            val alertDialog = AlertDialog.Builder(this@EditarRecurso)
            alertDialog.setTitle(resources.getString(R.string.eliminar))
            alertDialog.setMessage(resources.getString(R.string.deseas_eliminar_el_proyecto))

            alertDialog.setPositiveButton(resources.getString(R.string.si), DialogInterface.OnClickListener { _, _ ->
                progressBar = ProgressBar(this@EditarRecurso, null, android.R.attr.progressBarStyleLarge)
                val params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout.addView(progressBar, params)
                relativeLayout.visibility = View.VISIBLE
                progressBar.visibility = View.VISIBLE

                val api = APIClient(application)
                // Same request shape as the resource-relation removal: the resource id plus the
                // project id to remove.
                api.recursoEliminarRelacionOtroProyecto(Globals.recurso!!.id, relatedProject.id, object : RecursoInterface {
                    override fun onFetched(response: Response<Recurso.RootObject>?, error: Throwable?) {
                        if (error == null && response!!.code() == 200) {
                            Toast.makeText(this@EditarRecurso, resources.getString(R.string.relacion_eliminada), Toast.LENGTH_SHORT).show()
                            Globals.recurso = response.body()!!.data
                            // As for resources, the list and a fresh adapter are rebuilt from the
                            // server's related_projects, so the removed row disappears at once.
                            Globals.relatedProjectArrayList = Globals.recurso!!.related_projects
                            relacionProyectosAdapter = RelacionProyectosAdapter(this@EditarRecurso, R.layout.list_item_relacion_proyecto, Globals.relatedProjectArrayList!!)
                            proyectos_lv.adapter = relacionProyectosAdapter
                            relativeLayout.visibility = View.GONE
                        } else if (error == null && response!!.code() == 403) {
                            Toast.makeText(this@EditarRecurso, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                            relativeLayout.visibility = View.GONE
                        } else if (error == null && response!!.code() == 402) {
                            relativeLayout.visibility = View.GONE
                        } else if (error == null && response!!.code() == 409) {
                            Toast.makeText(this@EditarRecurso, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        } else if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                        } else {
                            Toast.makeText(this@EditarRecurso, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                            relativeLayout.visibility = View.GONE
                        }
                    }
                })


            })

            alertDialog.setNegativeButton(resources.getString(R.string.no), DialogInterface.OnClickListener { dialog, which ->
            })
            alertDialog.show()

        }

        //endregion
        //region Añadir entidades / Otras relaciones


        findViewById<LinearLayout>(R.id.a_editar_recurso_anadir_relaciones_ll).setOnClickListener {
            // RelacionRecurso receives editar_recurso=true. Whatever it adds must reach
            // Globals.recurso.related_resources, because that is what onResume copies into the
            // list when this screen returns.
            val intent = Intent(this, RelacionRecurso::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("editar_recurso", true)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.a_editar_recurso_anadir_proyectos_ll).setOnClickListener {
            // The same launch pattern for project relations; onResume then reads
            // Globals.recurso.related_projects.
            val intent = Intent(this, RelacionProyecto::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("editar_recurso", true)
            startActivity(intent)
        }
        //endregion
        //region QueOfrece/QueNecesita
        queofrece = findViewById(R.id.a_editar_recurso_que_ofrece_et)
        // NeedsPicker gets the current offers as its preselection through
        // Globals.selectedNeedsOffers, plus need="queofrece" and isResource=true. The picked list
        // comes back in Globals.needsQueOfrece, which onResume shows and editarRecurso sends.
        queofrece.setOnClickListener {
            Globals.needsTemp = ArrayList()

            Globals.selectedNeedsOffers = Globals.recurso!!.offers

            val intent = Intent(applicationContext, NeedsPicker::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("need", "queofrece")
            intent.putExtra("isResource", true)
            startActivity(intent)

        }
        quenecesita = findViewById(R.id.a_editar_recurso_que_necesita_et)
        quenecesita.setOnClickListener {
            // Same flow for needs, with need="quenecesita"; unlike the offers picker, no
            // isResource extra is sent.
            Globals.needsTemp = ArrayList()
            if (Globals.recurso!! != null) {
                Globals.selectedNeedsOffers = Globals.recurso!!.needs
            } else {
                Globals.selectedNeedsOffers = ArrayList()
            }
            val intent = Intent(applicationContext, NeedsPicker::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("need", "quenecesita")
            startActivity(intent)

        }
        //endregion
        //region Imagen Entidad
        add_image = findViewById(R.id.a_editar_recurso_add_image_iv)
        // add_image is hidden further down in onCreate, so in practice photo changes start from
        // taps on imagen_recurso.
        add_image.setOnClickListener {
            cambiarFoto()
        }
        //endregion
        //region Fechas
        fecha_inicio = findViewById(R.id.a_editar_recurso_fecha_inicio_tv)

        fecha_fin = findViewById(R.id.a_editar_recurso_fecha_fin_tv)

        // DatePicker months and Calendar.MONTH both count from 0, so the values are set directly.
        // For example, 15 March arrives as month 2. The TextView gets the display format, and
        // resourcePost gets the USA-style string that is sent to the server.
        val dateStart = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            dateCalendar.set(Calendar.YEAR, year)
            dateCalendar.set(Calendar.MONTH, month)
            dateCalendar.set(Calendar.DAY_OF_MONTH, day)
            fecha_inicio.setText(DateConversion.getDashMidDateTime(application, dateCalendar.timeInMillis))
            resourcePost.begins_at = DateConversion.getDashMidDateTimeUSA(application, dateCalendar.timeInMillis)
        }
        // Same as dateStart, but it writes fecha_fin and ends_at. Both listeners move the shared
        // dateCalendar.
        val dateEnd = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            dateCalendar.set(Calendar.YEAR, year)
            dateCalendar.set(Calendar.MONTH, month)
            dateCalendar.set(Calendar.DAY_OF_MONTH, day)
            fecha_fin.setText(DateConversion.getDashMidDateTime(application, dateCalendar.timeInMillis))
            resourcePost.ends_at = DateConversion.getDashMidDateTimeUSA(application, dateCalendar.timeInMillis)
        }

        fecha_inicio.setOnClickListener {
            val dp = DatePickerDialog(this@EditarRecurso, dateStart, dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH))
            // Days before today cannot be picked; the limit is set one second before the moment
            // the dialog opens.
            dp.datePicker.minDate = System.currentTimeMillis() - 1000
            dp.show()

        }
        fecha_fin.setOnClickListener {
            val dp = DatePickerDialog(this@EditarRecurso, dateEnd, dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH))
            dp.datePicker.minDate = System.currentTimeMillis() - 1000
            dp.show()
        }
        //endregion
        //region Imagen del recurso
        imagen_recurso = findViewById(R.id.a_editar_recurso_iv)
        // Shows the current server image, with the placeholder used while loading and when the
        // load fails.
        Glide.with(applicationContext)
                .load(Globals.recurso!!.image_url)
                .placeholder(R.drawable.item_photo_placeholder)
                .error(R.drawable.item_photo_placeholder)
                .into(imagen_recurso)
        // Hiding the add-image button leaves imagen_recurso as the only way to change the photo.
        add_image.visibility = View.GONE

        // This overrides the type-based choice made near the top of onCreate. It throws if
        // available_attendance is null.
        if (Globals.recurso!!.available_attendance!!) {
            informacionLayout.visibility = View.VISIBLE
        } else {
            informacionLayout.visibility = View.GONE
        }

        imagen_recurso.setOnClickListener {
            // With no image on record the picker opens straight away; otherwise the user is asked
            // to change or delete the photo. Globals.recurso is replaced after each image call, so
            // this check follows the server's latest state.
            if (Globals.recurso!!.image_url == null) {
                cambiarFoto()
            } else {
                preguntasEdicionImagen()
            }
        }
        //endregion
        //region Datos
        resourcePost.name = Globals.recurso!!.name
        nombre.setText(Globals.recurso!!.name)
        resourcePost.description = Globals.recurso!!.description
        descripcion.setText(Globals.recurso!!.description)
        resourcePost.url = Globals.recurso!!.url
        url.setText(Globals.recurso!!.url)

        // Plain assignment, so these Globals point at the same list instances as the resource's
        // offers and needs, not at copies.
        Globals.needsQueOfrece = Globals.recurso!!.offers
        Globals.needsQueNecesita = Globals.recurso!!.needs

        resourcePost.begins_at = Globals.recurso!!.begins_at
        // USA_EUR turns the server date string into the display form; resourcePost keeps the
        // server form.
        fecha_inicio.text = (DateConversion.USA_EUR(application, Globals.recurso!!.begins_at))

        resourcePost.ends_at = Globals.recurso!!.ends_at
        fecha_fin.text = (DateConversion.USA_EUR(application, Globals.recurso!!.ends_at))
        //endregion
    }

    /**
     * Runs after onCreate and again each time a picker activity closes, pulling the results those
     * pickers left in Globals into the form.
     */
    override fun onResume() {
        super.onResume()
        // Takes the location chosen in LocationPicker. check needs this before it lets the save go
        // through.
        if (Globals.locationPicker != null) resourcePost.location_id = Globals.locationPicker!!.id
        // The server's related lists win when present; otherwise the empty lists set up in
        // onCreate stay.
        if (Globals.recurso!!.related_resources != null) {
            Globals.relatedResourceArrayList = Globals.recurso!!.related_resources
        }
        if (Globals.recurso!!.related_projects != null) {
            Globals.relatedProjectArrayList = Globals.recurso!!.related_projects
        }
        // Joins the need titles with ", ", so titles A, B and C show as "A, B, C". text goes back
        // to null so the needs loop starts fresh. If a list is empty, the TextView keeps its
        // previous text.
        var text: String? = null
        if (Globals.needsQueOfrece!!.size != 0) {
            for (need in Globals.needsQueOfrece!!) {
                if (text == null) {
                    text = need.title
                } else {
                    text += ", ${need.title}"
                }
            }
            queofrece.text = (text)
            text = null
        }
        if (Globals.needsQueNecesita!!.size != 0) {
            for (need in Globals.needsQueNecesita!!) {
                if (text == null) {
                    text = need.title
                } else {
                    text += ", ${need.title}"
                }
            }
            quenecesita.text = (text)
            text = null
        }

        // Puts the picked image back on the view on every resume, so it stays visible after the
        // picker closes.
        if (bitmapavatar != null) {
            imagen_recurso.setImageBitmap(bitmapavatar)
        }
        // Adapters
        relacionRecursosAdapter = RelacionRecursosAdapter(this@EditarRecurso, R.layout.list_item_relacion_recurso, Globals.relatedResourceArrayList!!)
        relaciones_lv.adapter = relacionRecursosAdapter

        relacionProyectosAdapter = RelacionProyectosAdapter(this@EditarRecurso, R.layout.list_item_relacion_proyecto, Globals.relatedProjectArrayList!!)
        proyectos_lv.adapter = relacionProyectosAdapter
    }

    //endregion

    //region >>--------------------  [ TOP MENU ] ----------------------------
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_editar_recurso, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The done item saves only when check passes. Returning true marks the item as handled, and
     * every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_editar_recurso_hecho ->
                if (check()) {
                    editarRecurso()
                }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    //endregion

    //region >>--------------------  [ VALIDATION ] ----------------------------
    private fun check(): Boolean {
        // Trimming every character up to ' ' (spaces and control characters) means a name of only
        // blanks, such as "   ", fails as if empty. Checks stop at the first failure, so only one
        // error shows at a time.
        if (nombre.text.toString().trim { it <= ' ' }.isEmpty()) {
            nombre.error = resources.getString(R.string.camporequerido)
            return false
        } else if (nombre.text.toString().isNullOrEmpty()) {
            nombre.error = resources.getString(R.string.camporequerido)
            return false
        }
        if (descripcion.text.toString().trim { it <= ' ' }.isEmpty()) {
            descripcion.error = resources.getString(R.string.camporequerido)
            return false
        } else if (descripcion.text.toString().isNullOrEmpty()) {
            descripcion.error = resources.getString(R.string.camporequerido)
            return false
        }
        // Saving is blocked until resourcePost.location_id holds a value: a Toast explains why and
        // LocationPicker opens; onResume takes the picked location.
        if (resourcePost.location_id == null) {
            Toast.makeText(this, resources.getString(R.string.selecciona_una_localizacion), Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, LocationPicker::class.java))
            return false
        }
        return true
    }

    //endregion

    //region >>--------------------  [ IMAGEN DE ENTIDAD ] ----------------------------
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 100 is handled, the code cambiarFoto passes to the picker; a cancelled
        // pick or missing data changes nothing.
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            100 -> if (resultCode == Activity.RESULT_OK && data != null) {
                // Single-selection mode is used, so only the first entry is read; the !! throws if
                // the extra is missing.
                val images: ArrayList<Image> = data.getParcelableArrayListExtra("ImagePickerImages")!!
                Glide.with(application)
                        .load(images[0].path)
                        .apply(RequestOptions()
                                .placeholder(R.drawable.item_photo_placeholder)
                                .error(R.drawable.item_photo_placeholder))
                        .into(imagen_recurso)

                // If the file cannot be decoded, the method returns without setting bitmapavatar
                // or uploading, although Glide has already shown the image.
                val bitmap = BitmapFactory.decodeFile(images[0].path) ?: return
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream)
                bitmapavatar = bitmap

                // The image is uploaded as soon as it is picked, separately from the done-button
                // save.
                enviarImagen()
            }
        }
    }

    private fun cambiarFoto() {
        // Each colour is an ARGB int turned into hex with a leading "#"; an opaque 0xFF112233
        // becomes "#ff112233".
        ImagePicker.with(this)                         //  Initialize ImagePicker with activity context

                .setToolbarColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBackgroundPrimary)))         //  Toolbar color
                .setStatusBarColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorPrimaryDark)))          //  StatusBar color
                .setToolbarTextColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBlackText)))         //  Toolbar text color
                .setToolbarIconColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBlueElements)))       //  Toolbar icon color
                .setProgressBarColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBlueElements)))        //  ProgressBar color
                .setBackgroundColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBackgroundGrey)))        //  Background color

                .setCameraOnly(false)                       //  Camera mode
                .setMultipleMode(false)                     //  Select multiple images or single image
                .setFolderMode(true)                        //  Folder mode
                .setShowCamera(true)                        //  Show camera button
                .setFolderTitle(resources.getString(R.string.albumes))                   //  Folder title
                .setImageTitle(resources.getString(R.string.galerias))                    //  Image title
                .setDoneTitle(resources.getString(R.string.hecho))                       //  Done button title
                .setMaxSize(10)                             //  Max images can be selected
                .setSavePath(resources.getString(R.string.app_name))                 //  Image capture folder name
                .setSelectedImages(ArrayList())            //  Selected images
                .setAlwaysShowDoneButton(true)              //  Set always show done button in multiple mode
                .setRequestCode(100)                        //  Set request code
                .setKeepScreenOn(true)                      //  Keep screen on when selecting images
                .start()                                   //  Start ImagePicker
    }

    /**
     * Three choices: "change" opens the picker, "delete" runs eliminarFoto, and "cancel" just
     * closes the dialog.
     */
    private fun preguntasEdicionImagen() {
        val alertDialog = AlertDialog.Builder(this@EditarRecurso)
        alertDialog.setTitle(resources.getString(R.string.imagen_del_recurso))
        alertDialog.setMessage(resources.getString(R.string.que_quieres_hacer_con_la_foto_actual_del_recurso))
        alertDialog.setPositiveButton(resources.getString(R.string.cambiar), DialogInterface.OnClickListener { dialog, which ->
            cambiarFoto()
        })
        alertDialog.setNegativeButton(resources.getString(R.string.eliminar), DialogInterface.OnClickListener { dialog, which ->
            eliminarFoto()
        })
        alertDialog.setNeutralButton(resources.getString(R.string.cancelar), DialogInterface.OnClickListener { dialog, which ->

        })
        alertDialog.show()

    }

    //endregion

    //region >>--------------------  [ API CALLS ] ----------------------------


    private fun editarRecurso() {
        //region validación y preparación de datos
        progressBar = ProgressBar(this@EditarRecurso, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout.addView(progressBar, params)
        relativeLayout.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE

        // The typed values replace whatever resourcePost held. Offers and needs come from Globals,
        // where NeedsPicker may have replaced them.
        resourcePost.name = nombre.text.toString()
        resourcePost.description = descripcion.text.toString()
        resourcePost.url = url.text.toString()
        resourcePost.offers = Globals.needsQueOfrece
        resourcePost.needs = Globals.needsQueNecesita


        // Only the nine fields copied below are sent; every one comes from resourcePost, including
        // dates and location set earlier by the listeners and onResume.
        val editResourcePost = ResourceEditPost(null, null, null, null, null, null, null, null, null)
        editResourcePost.type_id = resourcePost.type_id
        editResourcePost.name = resourcePost.name
        editResourcePost.description = resourcePost.description
        editResourcePost.url = resourcePost.url
        editResourcePost.location_id = resourcePost.location_id
        editResourcePost.offers = resourcePost.offers
        editResourcePost.needs = resourcePost.needs
        editResourcePost.begins_at = resourcePost.begins_at
        editResourcePost.ends_at = resourcePost.ends_at
        //endregion
        //region POST
        val api = APIClient(application)
        // On 200 the server's version replaces Globals.recurso before finish, so the screen
        // underneath finds the edited resource in Globals.
        api.editarRecurso(Globals.recurso!!.id, editResourcePost, object : RecursoInterface {
            override fun onFetched(response: Response<Recurso.RootObject>?, error: Throwable?) {
                if (error == null && response!!.code() == 200) {
                    Toast.makeText(this@EditarRecurso, resources.getString(R.string.recurso_editado), Toast.LENGTH_SHORT).show()
                    Globals.recurso = response.body()!!.data
                    finish()
                } else if (error == null && response!!.code() == 403) {
                    Toast.makeText(this@EditarRecurso, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    relativeLayout.visibility = View.GONE
                } else if (error == null && response!!.code() == 402) {
                    relativeLayout.visibility = View.GONE
                } else if (error == null && response!!.code() == 409) {
                    Toast.makeText(this@EditarRecurso, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                } else if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                } else {
                    Toast.makeText(this@EditarRecurso, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    relativeLayout.visibility = View.GONE
                }
            }
        })
        //endregion

    }

    /**
     * Compresses bitmapavatar as JPEG at quality 40 and sends it as one Base64 line. Base64 turns
     * every 3 bytes into 4 characters, so a 30,000-byte JPEG becomes 40,000 characters. If
     * bitmapavatar is null, the request still goes out with image left null.
     */
    private fun enviarImagen() {
        progressBar = ProgressBar(this@EditarRecurso, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout.addView(progressBar, params)
        relativeLayout.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE

        val imagePost = ImagePost(null)
        if (bitmapavatar != null) {
            val stream = ByteArrayOutputStream()
            bitmapavatar!!.compress(Bitmap.CompressFormat.JPEG, 40, stream)
            val byteArray = stream.toByteArray()
            val encoded = Base64.encodeToString(byteArray, Base64.DEFAULT)
            // Base64.DEFAULT breaks the output into lines; this removes every \n and \r so the
            // value is a single unbroken string.
            imagePost.image = encoded.replace("[\n\r]".toRegex(), "")
        }
        val api = APIClient(application)
        api.actualizarImagenRecurso(Globals.recurso!!.id, imagePost, object : RecursoInterface {
            override fun onFetched(response: Response<Recurso.RootObject>?, error: Throwable?) {
                if (error == null && response!!.code() == 200) {
                    Toast.makeText(this@EditarRecurso, resources.getString(R.string.imagen_actualizada), Toast.LENGTH_SHORT).show()
                    // On success the resource's image data is refreshed, so the next tap on the
                    // image takes the change-or-delete branch.
                    Globals.recurso = response.body()!!.data
                    relativeLayout.visibility = View.GONE
                } else if (error == null && response!!.code() == 403) {
                    Toast.makeText(this@EditarRecurso, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    relativeLayout.visibility = View.GONE
                } else if (error == null && response!!.code() == 402) {
                    relativeLayout.visibility = View.GONE
                } else if (error == null && response!!.code() == 409) {
                    Toast.makeText(this@EditarRecurso, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                } else if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                } else {
                    Toast.makeText(this@EditarRecurso, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    relativeLayout.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Asks the server to remove the resource image. On 200 the ImageView is cleared and
     * Globals.recurso takes the server's copy, which decides what the next tap on the image does.
     */
    private fun eliminarFoto() {
        progressBar = ProgressBar(this@EditarRecurso, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout.addView(progressBar, params)
        relativeLayout.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        val api = APIClient(application)
        api.eliminarImagenRecurso(Globals.recurso!!.id, object : RecursoInterface {
            override fun onFetched(response: Response<Recurso.RootObject>?, error: Throwable?) {
                if (error == null && response!!.code() == 200) {
                    Toast.makeText(this@EditarRecurso, resources.getString(R.string.imagen_eliminada), Toast.LENGTH_SHORT).show()
                    Globals.recurso = response.body()!!.data
                    imagen_recurso.setImageBitmap(null)
                    relativeLayout.visibility = View.GONE
                } else if (error == null && response!!.code() == 403) {
                    Toast.makeText(this@EditarRecurso, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    relativeLayout.visibility = View.GONE
                } else if (error == null && response!!.code() == 402) {
                    relativeLayout.visibility = View.GONE
                } else if (error == null && response!!.code() == 409) {
                    Toast.makeText(this@EditarRecurso, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                } else if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                } else {
                    Toast.makeText(this@EditarRecurso, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    relativeLayout.visibility = View.GONE
                }
            }
        })
    }
    //endregion
}
