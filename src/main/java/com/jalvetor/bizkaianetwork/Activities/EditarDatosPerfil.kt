/*
 * Lets the signed-in user edit their name, email, password and avatar, starting from the user held
 * in Globals.usuario. onCreate fills the form from that global. The menu's done item runs check(),
 * which validates the fields and writes the password into the shared editUserPost, and then sends
 * the edit through APIClient. Tapping the avatar either opens the image picker directly or, when
 * an avatar URL exists, first asks whether to change or delete it. A picked image returns in
 * onActivityResult, is kept in bitmapavatar and is uploaded by enviarImagen. Each request shows a
 * spinner inside relativeLayout and hides that layout again in its callback, except a successful
 * profile edit, which saves the session values to default shared preferences and finishes the
 * activity.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.nguyenhoanglam.imagepicker.model.Image
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker
import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Usuario
import com.jalvetor.bizkaianetwork.ModelPost.EditUserPost
import com.jalvetor.bizkaianetwork.ModelPost.ImagePost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.UsuarioInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream

import retrofit2.Response

class EditarDatosPerfil : AppCompatActivity() {
    var toolbar: Toolbar? = null
    var imageView: CircleImageView? = null
    var nombre: EditText? = null
    var email: EditText? = null
    var password: EditText? = null
    var repassword: EditText? = null
    /**
     * Request body shared by check() and the done handler: check() sets password, then the handler
     * copies name and email just before sending.
     */
    var editUserPost:EditUserPost? = null
    /**
     * Replaced by a new ProgressBar on every request; each one is added as another child of
     * relativeLayout.
     */
    var progressBar: ProgressBar? = null
    /**
     * Overlay container made VISIBLE when a request starts and GONE when its callback ends.
     */
    var relativeLayout: RelativeLayout? = null

    /**
     * Wraps the base context with LocaleHelper.onAttach before super, so this activity's resources
     * are resolved through the returned context.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    /**
     * Requires Globals.usuario to be set; the !! accesses below throw if it is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editar_datos_perfil)
        toolbar = findViewById(R.id.tool_bar)
        toolbar!!.title = Globals.usuario!!.name
        setSupportActionBar(toolbar)

        relativeLayout = findViewById(R.id.a_editar_datos_rl)

        imageView = findViewById(R.id.a_editar_datos_perfil_iv)
        // The placeholder drawable is shown while the avatar loads and also when loading fails.
        Picasso.with(this)
                .load(Globals.usuario!!.avatar_image_url)
                .placeholder(R.drawable.user_thumb_placeholder)
                .error(R.drawable.user_thumb_placeholder)
                .into(imageView)
        // A null avatar URL means there is no current photo to delete, so the change-or-delete
        // dialog is skipped and the picker opens directly.
        imageView!!.setOnClickListener {
            if (Globals.usuario!!.avatar_image_url==null) {
                cambiarFoto()
            }else {
                preguntasEdicionImagen()
            }
        }

        nombre = findViewById(R.id.a_editar_datos_nombre_et)
        email = findViewById(R.id.a_editar_datos_email_et)
        password = findViewById(R.id.a_editar_datos_password_et)
        repassword = findViewById(R.id.a_editar_datos_re_password_et)
        nombre!!.setText(Globals.usuario!!.name)
        email!!.setText(Globals.usuario!!.email)
        // Starts with all three values null; they are filled in only when the user presses done.
        editUserPost = EditUserPost(null,null,null)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_editar_perfil, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returns true for the done item whether validation fails or the request is still pending,
     * because the request is asynchronous; any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = if (item.itemId==R.id.menu_editar_perfil_hecho) {

        if (check()) {

            // A 100 by 100 pixel spinner is centered in relativeLayout before the overlay is
            // shown.
            progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
            val params = RelativeLayout.LayoutParams(100, 100)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            relativeLayout!!.addView(progressBar, params)

            relativeLayout!!.visibility = View.VISIBLE
            progressBar!!.visibility = View.VISIBLE
            // Name and email are read here, after check() has already decided the password value
            // in the same body object.
            editUserPost!!.name=nombre!!.text.toString()
            editUserPost!!.email=email!!.text.toString()
            // The callback checks status codes in order 200, 403, 402, 409; each matched branch
            // returns, and anything else falls through to the generic error.
            APIClient(application).editarUsuario(Globals.usuario!!.id,editUserPost,object : UsuarioInterface {
                override fun onFetched(usuario: Response<Usuario.RootObject>?, throwable: Throwable?) {
                    if (throwable == null) {
                        // On 200 the returned user replaces the global one, so other screens
                        // reading Globals.usuario see the edited data.
                        if (usuario!!.code()==200) {
                            Toast.makeText(this@EditarDatosPerfil, this@EditarDatosPerfil.resources.getString(R.string.datos_actualizados),Toast.LENGTH_SHORT).show()
                            Globals.usuario = usuario.body()!!.data

                            // Rewrites the stored session keys (email, id, name, both avatar URLs
                            // and auth_token) so values persisted under these keys match the
                            // updated user.
                            val prefs = PreferenceManager.getDefaultSharedPreferences(this@EditarDatosPerfil.applicationContext)
                            val editor = prefs.edit()
                            editor.putString("email",usuario.body()!!.data.email)
                            editor.putString("id",usuario.body()!!.data.id)
                            editor.putString("name",usuario.body()!!.data.name)

                            editor.putString("avatar_image_url",usuario.body()!!.data.avatar_image_url)
                            editor.putString("avatar_image_thumb_url",usuario.body()!!.data.avatar_image_thumb_url)

                            editor.putString("auth_token",usuario.body()!!.data.auth_token)
                            // Keeps the in-memory token in step with the one just saved, so later
                            // requests use the token from this response.
                            Globals.authToken=usuario.body()!!.data.auth_token

                            // apply() writes asynchronously; the activity then closes without
                            // hiding the overlay, since the screen goes away.
                            editor.apply()
                            this@EditarDatosPerfil.finish()
                            return
                        }

                    }
                    if (throwable == null) {
                        // 403 shows the credentials message and hides the overlay, leaving the
                        // form as typed.
                        if (usuario!!.code()==403) {
                            Toast.makeText(this@EditarDatosPerfil, this@EditarDatosPerfil.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                            relativeLayout!!.visibility = View.GONE
                            return
                        }
                    }
                    if (throwable == null) {
                        // 402 hides the overlay without showing a message.
                        if (usuario!!.code()==402) {
                            relativeLayout!!.visibility = View.GONE
                            return
                        }
                    }
                    if (throwable == null) {
                        // 409 shows the actualizacionnecesaria message.
                        if (usuario!!.code()==409) {
                            Toast.makeText(this@EditarDatosPerfil, this@EditarDatosPerfil.resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                            relativeLayout!!.visibility = View.GONE
                            return
                        }
                    }
                    if (throwable == null) if (usuario!!.code()==403 && usuario.code()==200 && usuario.code()==402 && usuario.code()==409) return
                    // Reached when a throwable was passed or the status is unhandled, for example
                    // 500: it shows the connection-error toast and hides the overlay.
                    Toast.makeText(this@EditarDatosPerfil, this@EditarDatosPerfil.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                }
            })

        }

        true
    }else super.onOptionsItemSelected(item)

    /**
     * Stops at the first invalid field, in the order name, email, password, and sets the error on
     * that field only. trim { it <= ' ' } strips spaces and control characters, so a name of "   "
     * trims to length 0 and is rejected.
     */
    private fun check(): Boolean {

        if (nombre!!.text.toString().trim { it<=' ' }.length == 0) {
            nombre!!.error = resources.getString(R.string.camporequerido)
            return false
        }else {
            if (nombre!!.text.toString().length == 0) {
                nombre!!.error = resources.getString(R.string.camporequerido)
                return false
            }
        }

        if (email!!.text.toString().trim { it<=' ' }.length == 0) {
            email!!.error = resources.getString(R.string.camporequerido)
            return false
        }else {
            if (email!!.text.toString().length == 0) {
                email!!.error = resources.getString(R.string.camporequerido)
                return false
            }
        }

        // A password change is attempted only when either box has text, and then both must match.
        // For example "abc" against an empty repeat box fails and marks the password field. When
        // both are empty, password is set to null in the request body.
        if (password!!.length()!=0 || repassword!!.length()!=0) {
            if (password!!.text.toString()==repassword!!.text.toString()) {
                editUserPost!!.password=password!!.text.toString()
            }else {
                password!!.error = resources.getString(R.string.contrasenanocoinciden)
                return false
            }
        }else {
            editUserPost!!.password=null
        }
        return true

    }

    /**
     * Positive button replaces the photo through the picker, negative deletes it on the server,
     * and neutral only dismisses the dialog.
     */
    private fun preguntasEdicionImagen() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(resources.getString(R.string.imagen_del_recurso))
        alertDialog.setMessage(resources.getString(R.string.que_quieres_hacer_con_la_foto_actual_del_recurso))

        alertDialog.setPositiveButton(resources.getString(R.string.cambiar)) { _, _ ->
            cambiarFoto()
        }

        alertDialog.setNegativeButton(resources.getString(R.string.eliminar)) { _, _ ->
            eliminarFoto()
        }

        alertDialog.setNeutralButton(resources.getString(R.string.cancelar)) { _, _ ->
        }
        alertDialog.show()
    }

    /**
     * Starts the picker in single-selection folder mode with a camera option, using request code
     * 100, which onActivityResult matches. Each color is read from resources and turned into a
     * "#"-prefixed hex string with Integer.toHexString.
     */
    private fun cambiarFoto() {
        ImagePicker.with(this)
                .setToolbarColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBackgroundPrimary)))
                .setStatusBarColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorPrimaryDark)))
                .setToolbarTextColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBlackText)))
                .setToolbarIconColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBlueElements)))
                .setProgressBarColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBlueElements)))
                .setBackgroundColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBackgroundGrey)))
                .setCameraOnly(false)
                .setMultipleMode(false)
                .setFolderMode(true)
                .setShowCamera(true)
                .setFolderTitle(resources.getString(R.string.albumes))
                .setImageTitle(resources.getString(R.string.galerias))
                .setDoneTitle(resources.getString(R.string.hecho))
                .setMaxSize(10)
                .setSavePath(resources.getString(R.string.app_name))
                .setSelectedImages(ArrayList<Image>())
                .setAlwaysShowDoneButton(true)
                .setRequestCode(100)
                .setKeepScreenOn(true)
                .start()
    }

    /**
     * Uploads bitmapavatar, which onActivityResult sets just before calling this. If it is null,
     * ImagePost keeps its null image and is sent as is.
     */
    private fun enviarImagen(){

        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, params)

        relativeLayout!!.visibility=View.VISIBLE
        progressBar!!.visibility=View.VISIBLE
        val imagePost = ImagePost(null)
        if (bitmapavatar!=null) {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // JPEG at quality 100, then Base64. Base64.DEFAULT breaks lines every 76 characters,
            // so the newlines are removed to send one continuous string.
            bitmapavatar!!.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            val imageBase64 = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
            imagePost.image=imageBase64.replace("[\n\r]".toRegex(),"")
        }
        // The request body carries only the image, with no user id. The callback handles status
        // codes in the same order as the profile edit.
        APIClient(application).actualizarImagenUsuario(imagePost,object : UsuarioInterface {
            override fun onFetched(usuario: Response<Usuario.RootObject>?, throwable: Throwable?) {
                if (throwable==null) {
                    // The image view already shows the picked file through Glide, so on 200 only
                    // the global user is updated.
                    if (usuario!!.code()==200) {
                        Toast.makeText(this@EditarDatosPerfil, resources.getString(R.string.imagen_actualizada), Toast.LENGTH_SHORT).show()
                        Globals.usuario=usuario.body()!!.data
                        relativeLayout!!.visibility=View.GONE
                        return
                    }
                }
                if (throwable==null) {
                    if (usuario!!.code()==403) {
                        Toast.makeText(this@EditarDatosPerfil, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility=View.GONE
                        return
                    }
                }
                if (throwable==null) {
                    if (usuario!!.code()==402) {
                        relativeLayout!!.visibility=View.GONE
                        return
                    }
                }
                if (throwable==null) {
                    if (usuario!!.code()==409) {
                        Toast.makeText(this@EditarDatosPerfil, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility = View.GONE
                        return
                    }
                }
                if (throwable==null) {
                    if (usuario!!.code()==403 && usuario.code()==200 && usuario.code()==402 && usuario.code()==409) {
                        return
                    }
                }
                Toast.makeText(this@EditarDatosPerfil, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                relativeLayout!!.visibility=View.GONE
            }
        })
    }

    /**
     * Sends the delete request with no body, after showing the same overlay spinner as the other
     * requests.
     */
    private fun eliminarFoto() {
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, params)


        relativeLayout!!.visibility=View.VISIBLE
        progressBar!!.visibility=View.VISIBLE

        APIClient(application).eliminarImagenUsuario(object : UsuarioInterface {
            override fun onFetched(usuario: Response<Usuario.RootObject>?, throwable: Throwable?) {
                if (throwable==null) {
                    // On 200 the view is cleared and Globals.usuario replaced. A later avatar tap
                    // then checks the returned avatar_image_url to decide between the picker and
                    // the dialog.
                    if (usuario!!.code()==200) {
                        Toast.makeText(this@EditarDatosPerfil, resources.getString(R.string.imagen_eliminada),
                                Toast.LENGTH_SHORT).show()
                        Globals.usuario=usuario.body()!!.data
                        imageView!!.setImageBitmap(null)
                        relativeLayout!!.visibility=View.GONE
                        return
                    }
                }
                if (throwable==null) {
                    if (usuario!!.code()==403) {
                        Toast.makeText(this@EditarDatosPerfil, resources.getString(R.string.credenciales_no_validas),
                                Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility=View.GONE

                        return
                    }
                }
                if (throwable==null) {
                    if (usuario!!.code()==402) {
                        relativeLayout!!.visibility=View.GONE

                        return
                    }
                }
                if (throwable==null) {
                    if (usuario!!.code()==409) {
                        Toast.makeText(this@EditarDatosPerfil, resources.getString(R.string.actualizacionnecesaria),
                                Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility = View.GONE
                        return
                    }
                }
                if (throwable==null) {
                    if (usuario!!.code()==403 && usuario.code()==200 && usuario.code()==402 && usuario.code()==409) {
                        return
                    }
                }
                Toast.makeText(this@EditarDatosPerfil, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                relativeLayout!!.visibility=View.GONE

            }
        })


    }

    /**
     * Handles only MY_READ_EXTERNAL_STORAGE. An empty grantResults array makes firstOrNull() null,
     * which also counts as denied and shows the toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode==MY_READ_EXTERNAL_STORAGE) {
            if (grantResults.firstOrNull()!=PERMISSION_GRANTED) {
                Toast.makeText(this, resources.getString(R.string.permisodenegado), Toast.LENGTH_SHORT).show()
            }
        }else{
            super.onRequestPermissionsResult(requestCode,permissions,grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs only for the picker's request code 100 with RESULT_OK and non-null data. The !! on
        // the extra throws if "ImagePickerImages" is absent.
        if (requestCode==100 && resultCode==RESULT_OK && data!=null) {
            val images:ArrayList<Image> = data.getParcelableArrayListExtra<Image>("ImagePickerImages")!!
            // Shows the first picked file right away, before the upload finishes.
            Glide.with(application)
                    .load(images[0].path)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.user_thumb_placeholder)
                            .error(R.drawable.user_thumb_placeholder))
                    .into(imageView!!)

            // If the file cannot be decoded, the method returns and nothing is uploaded.
            val bitmap: Bitmap = BitmapFactory.decodeFile(images[0].path) ?: return
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream)
            // Must be assigned before enviarImagen(), which reads this field instead of taking a
            // parameter.
            bitmapavatar=bitmap
            enviarImagen()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {

        /**
         * Request code compared against requestCode in onRequestPermissionsResult.
         */
        const val MY_READ_EXTERNAL_STORAGE = 4
        const val REQUEST_IMAGE_CAPTURE = 2
        const val REQUEST_IMAGE_GALLERY = 3
    }

    var imageUri: Uri? = null
    /**
     * Bitmap for the pending avatar upload, written by onActivityResult and read by enviarImagen.
     */
    var bitmapavatar: Bitmap? = null

}
