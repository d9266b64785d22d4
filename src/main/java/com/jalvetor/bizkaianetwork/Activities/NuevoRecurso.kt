/*
 * Builds a form for creating a new resource and sends it to the server. onCreate resets the shared
 * Globals lists and sets up listeners. The need and relation picker screens are opened with
 * startActivity, and each time this screen returns, onResume redraws the summaries and lists from
 * those Globals lists. A picked image arrives in onActivityResult under request code 100 and is
 * kept in bitmapavatar. The done menu item runs check() and then nuevoRecurso(). That method
 * copies the form fields and Globals lists into resourcePost, posts it through APIClient and, on
 * HTTP 200, stores the result in Globals.recurso and opens RecursoDetalle.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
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
import com.jalvetor.bizkaianetwork.Model.ResourceType
import com.jalvetor.bizkaianetwork.ModelPost.RelationShipPost
import com.jalvetor.bizkaianetwork.ModelPost.ResourcePost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.RecursoInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.DateConversion
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.jalvetor.bizkaianetwork.Utils.MyListView

import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.Calendar

import retrofit2.Response

class NuevoRecurso : AppCompatActivity() {

    /**
     * Clickable summary views for the chosen offers and needs. They open NeedsPicker, and onResume
     * fills them with the chosen titles.
     */
    var queofrece : TextView? = null
    var quenecesita : TextView? = null
    var add_image : ImageView? = null
    var nombre: EditText? = null
    var descripcion: EditText? = null
    var url: EditText? = null
    var fecha_inicio : TextView? = null
    var fecha_fin : TextView? = null
    var imagen_recurso :ImageView? = null
    /**
     * The decoded picked image, null until one is chosen. onResume and nuevoRecurso both check it
     * to decide whether to show or send an image.
     */
    var bitmapavatar: Bitmap? = null
    /**
     * Request body built up over the screen's life: type_id is set in onCreate, begins_at and
     * ends_at in the date listeners, and the other fields in nuevoRecurso just before posting.
     */
    var resourcePost: ResourcePost? = null
    var toolbar: Toolbar? = null
    var relaciones_lv: MyListView? = null
    var relacionRecursosAdapter: RelacionRecursosAdapter? = null
    var proyectos_lv: MyListView? = null
    var relacionProyectosAdapter: RelacionProyectosAdapter? = null
    /**
     * Both date pickers read and write this one calendar, so the end picker opens at whatever date
     * was chosen last. The time of day stays at the moment the activity was created.
     */
    var dateCalendar: Calendar = Calendar.getInstance()
    /**
     * Overlay that nuevoRecurso shows during the upload and that every failure branch of the
     * callback hides again.
     */
    var relativeLayout: RelativeLayout? = null
    var progressBar : ProgressBar? = null
    /**
     * Resource type taken from the "tipo_recurso" extra. It is null if the extra is missing.
     */
    var tipo: String? = null

    /**
     * Wraps the base context through LocaleHelper before any resources are read, so the strings
     * used in onCreate come from the wrapped context.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nuevo_recurso)

        toolbar = findViewById(R.id.tool_bar)
        toolbar!!.title = resources.getString(R.string.t_nuevo_recurso)
        setSupportActionBar(toolbar)

        relativeLayout = findViewById(R.id.a_nuevo_recurso_rl)

        // Every request field starts null and is filled in step by step, so fields the user never
        // touches are sent as null.
        resourcePost = ResourcePost(null,null,null,null,null,null,null,null,null,null,null,null)
        tipo = intent.getStringExtra("tipo_recurso")

        resourcePost!!.type_id = tipo

        // Replaces whatever Globals.recurso held with an empty Recurso whose type_data id is set
        // to this screen's type.
        Globals.recurso = Recurso(null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,false,null,null)
        Globals.recurso!!.type_data = ResourceType(null,null)
        Globals.recurso!!.type_data!!.id = tipo

        var informacion_evento_ll = findViewById<LinearLayout>(R.id.a_nuevo_recurso_informacion_evento_ll)
        // Only event, grant and challenge show the date section. Any other type, null included,
        // hides it, so begins_at and ends_at stay null.
        when(tipo) {
            "event","grant","challenge" -> {
                informacion_evento_ll.visibility = View.VISIBLE
            }
            else -> {
                informacion_evento_ll.visibility = View.GONE
            }
        }

        nombre = findViewById(R.id.a_nuevo_recurso_nombre_et)
        descripcion = findViewById(R.id.a_nuevo_recurso_descripcion_et)
        url = findViewById(R.id.a_nuevo_recurso_web_et)
        // Fresh lists, so selections from an earlier form do not carry over. onResume dereferences
        // these with !!, so they must be non-null before the first onResume runs.
        Globals.needsTemp = ArrayList()
        Globals.needsQueNecesita = ArrayList()
        Globals.needsQueOfrece = ArrayList()
        Globals.relatedResourceArrayList = ArrayList()
        relaciones_lv = findViewById(R.id.a_nuevo_recurso_entidades_lv)
        // A tap asks for confirmation and then removes the row by its position from the shared
        // list. That list is the one the adapter was built on in onResume, so notifyDataSetChanged
        // is enough to redraw it.
        relaciones_lv!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            var aux = (parent.adapter.getItem(position)) as RelatedResource

            var builder = AlertDialog.Builder(this)
            builder.setTitle(resources.getString(R.string.eliminar))
            builder.setMessage(resources.getString(R.string.deseas_eliminar_el_recurso))

            builder.setPositiveButton(resources.getString(R.string.si)){
                _, _ ->

                Globals.relatedResourceArrayList!!.removeAt(position)
                relacionRecursosAdapter!!.notifyDataSetChanged()

            }

            builder.setNegativeButton(resources.getString(R.string.no)){
                _, _ ->
            }
            builder.show()
        }

        Globals.relatedProjectArrayList = ArrayList()
        proyectos_lv = findViewById(R.id.a_nuevo_recurso_proyectos_lv)
        // Same confirm-then-remove flow as the resources list, applied to
        // Globals.relatedProjectArrayList and its adapter.
        proyectos_lv!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->

            var aux = (parent.adapter.getItem(position)) as RelatedProject

            var builder = AlertDialog.Builder(this)
            builder.setTitle(resources.getString(R.string.eliminar))
            builder.setMessage(resources.getString(R.string.deseas_eliminar_el_proyecto))

            builder.setPositiveButton(resources.getString(R.string.si)){
                _, _ ->

                Globals.relatedProjectArrayList!!.removeAt(position)
                relacionProyectosAdapter!!.notifyDataSetChanged()

            }

            builder.setNegativeButton(resources.getString(R.string.no)){
                _, _ ->
            }
            builder.show()
        }

        var anadir_relaciones_ll = findViewById<LinearLayout>(R.id.a_nuevo_recurso_anadir_relaciones_ll)
        // Opens the relation picker with SINGLE_TOP. When this screen comes back, onResume
        // rebuilds the list from Globals.relatedResourceArrayList.
        anadir_relaciones_ll.setOnClickListener {
            var intent = Intent(this,RelacionRecurso::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

        var anadir_proyectos_ll = findViewById<LinearLayout>(R.id.a_nuevo_recurso_anadir_proyectos_ll)
        anadir_proyectos_ll.setOnClickListener {
            var intent = Intent(this,RelacionProyecto::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

        queofrece = findViewById(R.id.a_nuevo_recurso_que_ofrece_et)
        // Clears the temporary need selections before opening NeedsPicker in "queofrece" mode as a
        // resource. On return, onResume shows the titles from Globals.needsQueOfrece.
        queofrece!!.setOnClickListener {
            Globals.needsTemp = ArrayList()
            Globals.selectedNeedsOffers = ArrayList()
            var intent = Intent(applicationContext, NeedsPicker::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("need", "queofrece")
            intent.putExtra("isResource", true)
            startActivity(intent)
        }

        quenecesita = findViewById(R.id.a_nuevo_recurso_que_necesita_et)
        // Same as the offers picker, but opens NeedsPicker in "quenecesita" mode; its result is
        // shown from Globals.needsQueNecesita.
        quenecesita!!.setOnClickListener {
            Globals.needsTemp = ArrayList()
            Globals.selectedNeedsOffers = ArrayList()
            var intent = Intent(applicationContext, NeedsPicker::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("need", "quenecesita")
            intent.putExtra("isResource", true)
            startActivity(intent)
        }

        add_image = findViewById(R.id.a_nuevo_recurso_add_image_iv)
        add_image!!.setOnClickListener {
            cambiarFoto()
        }

        fecha_inicio = findViewById(R.id.a_nuevo_recurso_fecha_inicio_tv)
        fecha_fin = findViewById(R.id.a_nuevo_recurso_fecha_fin_tv)

        // Writes the chosen year, month and day into the shared calendar. It shows the date in the
        // display format and stores the USA-style string in begins_at for the request.
        val dpdFechaInicio = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            dateCalendar.set(Calendar.YEAR, year)
            dateCalendar.set(Calendar.MONTH, monthOfYear)
            dateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            fecha_inicio!!.text = DateConversion.getDashMidDateTime(application, dateCalendar.getTimeInMillis())
            resourcePost!!.begins_at = DateConversion.getDashMidDateTimeUSA(application,dateCalendar.getTimeInMillis())
        }

        // Mirror of the start listener, storing into ends_at. Because the calendar is shared,
        // choosing an end date also changes the date the start picker opens on.
        val dpdFechaFin = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            dateCalendar.set(Calendar.YEAR, year)
            dateCalendar.set(Calendar.MONTH, monthOfYear)
            dateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            fecha_fin!!.text = DateConversion.getDashMidDateTime(application, dateCalendar.getTimeInMillis())
            resourcePost!!.ends_at = DateConversion.getDashMidDateTimeUSA(application,dateCalendar.getTimeInMillis())
        }



        fecha_inicio!!.setOnClickListener {
            var dpDialog = DatePickerDialog(this, dpdFechaInicio, dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH))
            // Sets the earliest selectable day to today, so past dates cannot be picked.
            dpDialog.datePicker.minDate = (System.currentTimeMillis() - 1000)
            dpDialog.show()
        }

        fecha_fin!!.setOnClickListener {
            var dpdDialogFin = DatePickerDialog(this, dpdFechaFin, dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH))
            dpdDialogFin.datePicker.minDate = System.currentTimeMillis() - 1000
            dpdDialogFin.show()
        }

        imagen_recurso = findViewById(R.id.a_nuevo_recurso_iv)
    }

    override fun onResume() {
        super.onResume()

        // Joins the titles with ", ", so titles A and B give "A, B". An empty list leaves the text
        // as it was, including any earlier summary.
        if (Globals.needsQueOfrece!!.size != 0){
            var ofrece : String? = null
            for (item in Globals.needsQueOfrece!!) {
                if (ofrece==null) {
                    ofrece = item.title
                } else {
                    ofrece = ofrece + ", " + item.title
                }
            }
            queofrece!!.text = ofrece
        }

        if (Globals.needsQueNecesita!!.size != 0){
            var necesita : String? = null
            for (item in Globals.needsQueNecesita!!) {
                if (necesita==null) {
                    necesita = item.title
                } else {
                    necesita = necesita + ", " + item.title
                }
            }
            quenecesita!!.text = necesita
        }

        // Shows the picked bitmap if there is one, otherwise the placeholder. This runs on every
        // resume, so the image survives trips to the picker screens.
        if (bitmapavatar != null) {
            imagen_recurso!!.setImageBitmap(bitmapavatar)
        } else {
            Glide.with(applicationContext).load(R.drawable.item_photo_placeholder)
                .into(imagen_recurso!!)
        }

        // New adapters are built on every resume over the shared lists, so entries added by the
        // relation screens appear when this screen returns.
        val recursosAdapter = Globals.relatedResourceArrayList?.let { RelacionRecursosAdapter(this, R.layout.list_item_relacion_recurso, it) }
        relacionRecursosAdapter = recursosAdapter as RelacionRecursosAdapter
        relaciones_lv!!.adapter = recursosAdapter

        val proyectosAdapter = Globals.relatedProjectArrayList?.let { RelacionProyectosAdapter(this, R.layout.list_item_relacion_proyecto, it) }
        relacionProyectosAdapter = proyectosAdapter as RelacionProyectosAdapter
        proyectos_lv!!.adapter = proyectosAdapter

    }

    /**
     * Request code 100 matches setRequestCode in cambiarFoto. The picker runs in single mode, so
     * only the first image is used.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            val images = data.getParcelableArrayListExtra<Image>("ImagePickerImages")!!

            // Glide shows the image straight from its path, while the decoded bitmap below is what
            // gets uploaded.
            Glide.with(application)
                .load(images[0].path)
                .apply(
                    RequestOptions().placeholder(R.drawable.item_photo_placeholder).error(R.drawable.item_photo_placeholder)
                ).into(imagen_recurso!!)


            // If the file cannot be decoded, the method returns here and bitmapavatar keeps its
            // previous value.
            val bitmap = BitmapFactory.decodeFile(images[0].path) ?: return
            var stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream)
            bitmapavatar = bitmap
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_nuevo_recurso, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Only the done item is handled here. Any other item goes to the superclass.
        var handled = false

        when (item.itemId) {
            R.id.menu_nuevo_recurso_hecho -> {
                // If check() fails, the screen stays open with the field error shown and nothing
                // is sent.
                if (check()) {
                    nuevoRecurso()
                }
                handled = true
            }
        }

        if (handled) {
            return handled
        }

        return super.onOptionsItemSelected(item)
    }
    private fun check(): Boolean {
        // trim removes every character up to ' ' (spaces and control characters), so a name of "
        // " fails. The first failing field gets the error and the method returns, so the
        // description is checked only once the name passes.
        if (nombre!!.text.toString().trim { it <= ' ' }.isEmpty()) {
            nombre!!.error = resources.getString(R.string.camporequerido)
            return false
        }
        if (nombre!!.text.toString().isEmpty()) {
            nombre!!.error = resources.getString(R.string.camporequerido)
            return false
        }
        if (descripcion!!.text.toString().trim { it <= ' ' }.isEmpty()) {
            descripcion!!.error = resources.getString(R.string.camporequerido)
            return false
        }
        if (descripcion!!.text.toString().isEmpty()) {
            descripcion!!.error = resources.getString(R.string.camporequerido)
            return false
        }
        return true
    }

    private fun cambiarFoto() {

        // Each colour int is turned into a hex string for the picker. For example, opaque
        // 0xFF112233 gives "#ff112233", because toHexString treats the int as unsigned.
        val mainColor = "#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBackgroundPrimary))
        val darkColor = "#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorPrimaryDark))
        val textColor = "#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBlackText))
        val loadingColor = "#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBlueElements))
        val iconesColor = "#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBlueElements))
        val fondo = "#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBackgroundGrey))
        // Single-image picker with folders and a camera button. Its result comes back in
        // onActivityResult with request code 100.
        ImagePicker.with(this)
            .setToolbarColor(mainColor)
            .setStatusBarColor(darkColor)
            .setToolbarTextColor(textColor)
            .setToolbarIconColor(iconesColor)
            .setProgressBarColor(loadingColor)
            .setBackgroundColor(fondo)
            .setCameraOnly(false) // Camera mode
            .setMultipleMode(false) // Select multiple images or single image
            .setFolderMode(true) // Folder mode
            .setShowCamera(true) // Show camera button
            .setFolderTitle(resources.getString(R.string.albumes))
            .setImageTitle(resources.getString(R.string.galerias))
            .setDoneTitle(resources.getString(R.string.hecho))
            .setMaxSize(10)
            .setSavePath(resources.getString(R.string.app_name))
            .setSelectedImages(ArrayList())
            .setAlwaysShowDoneButton(true)
            .setRequestCode(100)
            .setKeepScreenOn(true).start()
    }

    private fun nuevoRecurso(){

        // A new 100x100 px large spinner is added to the centre of the overlay on each call.
        // Earlier spinners are not removed here.
        progressBar = ProgressBar(this,null,android.R.attr.progressBarStyleLarge)
        val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, params)
        relativeLayout!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.VISIBLE

        // The image is compressed to JPEG at quality 40 and Base64-encoded. Base64.DEFAULT breaks
        // lines every 76 characters, so the line breaks are stripped to send one continuous
        // string.
        if (bitmapavatar != null) {
            var baos = ByteArrayOutputStream()
            bitmapavatar!!.compress(Bitmap.CompressFormat.JPEG, 40, baos)
            var imagenBase64 =
                Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
            imagenBase64 = imagenBase64.replace("[\n\r]".toRegex(), "")
            resourcePost!!.image = imagenBase64
        }

        resourcePost!!.name = nombre!!.text.toString()
        resourcePost!!.description = descripcion!!.text.toString()
        resourcePost!!.url = url!!.text.toString()
        // offers and needs refer to the same Globals lists that NeedsPicker filled, not to copies.
        resourcePost!!.offers = Globals.needsQueOfrece
        resourcePost!!.needs = Globals.needsQueNecesita

        var relationShipPostlist = ArrayList<RelationShipPost>()

        // Each related resource becomes a pair of its resource id and its relationship type id. A
        // null resource_data or relationship_data throws here.
        for (item in Globals.relatedResourceArrayList!!) {
            var relationShipPost = RelationShipPost(null,null)
            relationShipPost.id = item.resource_data!!.id
            relationShipPost.relationship_type_id = item.relationship_data!!.id
            relationShipPostlist.add(relationShipPost)
        }
        resourcePost!!.related_resources = relationShipPostlist

        var relationShipPostlistProjects = ArrayList<RelationShipPost>()
        // Same mapping for projects, using project_data's id.
        for (item in Globals.relatedProjectArrayList!!) {
            var relationShipPost = RelationShipPost(null,null)
            relationShipPost.id = item.project_data!!.id
            relationShipPost.relationship_type_id = item.relationship_data!!.id
            relationShipPostlistProjects.add(relationShipPost)
        }
        resourcePost!!.related_projects = relationShipPostlistProjects

        val apiClient = APIClient(application)
        apiClient.nuevoRecurso(resourcePost,object: RecursoInterface {
            // On 200, the returned resource goes into Globals.recurso and RecursoDetalle opens.
            // finish() removes this form from the back stack.
            override fun onFetched(response: Response<Recurso.RootObject>?, error: Throwable?) {

                // response is dereferenced only when error is null, so a network failure skips
                // every code branch and reaches the connection-error toast.
                if (error == null && response!!.code() == 200) {
                    Toast.makeText(this@NuevoRecurso,resources.getString(R.string.recurso_creado),Toast.LENGTH_SHORT).show()
                    Globals.recurso = response.body()!!.data

                    var intent = Intent(this@NuevoRecurso,RecursoDetalle::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                    finish()
                    return
                }
                // 403 shows the invalid-credentials message, 402 only hides the overlay, and 409
                // asks the user to update. Each branch returns before the generic error.
                if (error == null && response!!.code() == 403) {
                    Toast.makeText(this@NuevoRecurso,resources.getString(R.string.credenciales_no_validas),Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                    return
                }
                if (error == null && response!!.code() == 402) {
                    relativeLayout!!.visibility = View.GONE
                    return
                }
                if (error == null && response!!.code() == 409) {
                    Toast.makeText(this@NuevoRecurso,resources.getString(R.string.actualizacionnecesaria),Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                    return
                }
                if (error == null) {
                    if (response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                        return
                    }
                }

                // Reached for a thrown error or any other status code. It shows the connection
                // error and hides the overlay so the form can be sent again.
                Toast.makeText(this@NuevoRecurso,resources.getString(R.string.errorconexion),Toast.LENGTH_LONG).show()
                relativeLayout!!.visibility = View.GONE
            }
        })
    }
}
