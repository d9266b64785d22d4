/*
 * Collects a name, email and password and posts them as a new account for the ecosystem chosen on
 * the previous screen. The ecosystem id and legal page address arrive as intent extras. They go
 * into a RegisterUserPost that is rebuilt on each resume, and the legal address is forwarded to
 * the next screen. The check method must pass before APIClient.nuevoUsuario is called, and a
 * progress bar sits in the overlay while the request runs. A 200 reply stores the user and token
 * and opens SignupResource if the user is ecosystem-validated, otherwise RequestSent. Other codes
 * keep the form open with a message or with the overlay hidden.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Usuario
import com.jalvetor.bizkaianetwork.ModelPost.RegisterUserPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.UsuarioInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import retrofit2.Response

/**
 * Fields are nullable and filled in onCreate and onResume, so the !! uses in the click handlers
 * depend on both having run before any click.
 */
class Signup : AppCompatActivity() {

    //region Properties ---------------------------------------------------------------------------

    var registerUserPost:RegisterUserPost?                                                         = null
    /**
     * Overlay container found in onCreate; the progress bar is added into it, and its visibility
     * controls the whole busy state.
     */
    var relativeLayout:RelativeLayout?                                                             = null
    /**
     * A new bar is created on each Next click that passes check, then added to relativeLayout.
     */
    var progressBar:ProgressBar?                                                                   = null
        //UI Elements
        var nombre:EditText?                                                                       = null
        /**
         * Form fields are hooked in onResume; check reads them, and the Next handler copies their
         * text into registerUserPost.
         */
        var email:EditText?                                                                        = null
        var password:EditText?                                                                     = null
        var repassword:EditText?                                                                   = null

    //endregion
    //region Inherited Methods --------------------------------------------------------------------

    override fun attachBaseContext(base: Context) {
        // The Context returned by LocaleHelper.onAttach becomes the activity's base, so the
        // resources read here, such as the toast strings, resolve through it.
        val context: Context = LocaleHelper.onAttach(base)
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        //Hook UI Elements
        relativeLayout                   = findViewById<RelativeLayout>(R.id.a_signup_rl)
        //Load DeviceID Shared Preference
        val sharedPreferences:SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // getString yields null when no device_identifier has been saved, so Globals.deviceId can
        // be null after this line.
        Globals.deviceId = sharedPreferences.getString("device_identifier",null)
    }

    /**
     * The lint suppression covers colour use here; the tint below is resolved with
     * ContextCompat.getColor.
     */
    @SuppressLint("ResourceAsColor") override fun onResume() {
        super.onResume()
            //User Post to register
            registerUserPost                                                                       = RegisterUserPost(null, null, null, null)
            // A fresh post per resume takes the ecosystem_id extra set by SignupEcosystem; name,
            // email and password are filled in only when the form is submitted.
            registerUserPost!!.ecosystem_id = this.intent.getStringExtra("ecosystem_id")
            //Hook UI Elements
            nombre                                                                                 = findViewById<EditText>(R.id.a_signup_nombre_et)
            email                                                                                  = findViewById<EditText>(R.id.a_signup_email_et)
            password                                                                               = findViewById<EditText>(R.id.a_signup_password_et)
            repassword                                                                             = findViewById<EditText>(R.id.a_signup_repassword_et)
            //Events
            findViewById<TextView>(R.id.a_signup_aviso_tv).setOnClickListener {
                // The ecosystem_legal extra is parsed as a URI and opened with ACTION_VIEW, so the
                // system picks the app that shows it.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("ecosystem_legal"))))
            }
            findViewById<Button>(R.id.a_signup_siguiente_bt).setOnClickListener {
                // check stops at the first invalid field and marks it, so no request is sent until
                // every field passes.
                val correcto:Boolean                                                               = check()
                if (correcto) {
                    //Progress Bar
                    progressBar                                                                    = ProgressBar(
                        this,
                        null,
                        android.R.attr.progressBarStyleLarge
                    )
                    // MULTIPLY tints the spinner drawable with colorPrimary.
                    progressBar!!.getIndeterminateDrawable()                                       .setColorFilter(
                        ContextCompat.getColor(
                            applicationContext,
                            R.color.colorPrimary
                        ), PorterDuff.Mode.MULTIPLY
                    )
                    // LayoutParams sizes are in pixels, so the bar is 100 by 100 and centred by
                    // the rule below.
                    val params:RelativeLayout.LayoutParams                                         = RelativeLayout.LayoutParams(
                        100,
                        100
                    )
                    params.addRule(RelativeLayout.CENTER_IN_PARENT)
                    relativeLayout!!                                                               .addView(progressBar,params)
                    // The overlay and the bar are both made visible; hiding only relativeLayout
                    // later also hides the bar inside it.
                    relativeLayout!!                                                               .setVisibility(View.VISIBLE)
                    progressBar!!                                                                  .setVisibility(View.VISIBLE)
                    //Save User Data
                    registerUserPost!!.name = nombre!!.text.toString()
                    registerUserPost!!.email = email!!.text.toString()
                    registerUserPost!!.password = password!!.text.toString()
                    // A new APIClient is made for each submission, and the result comes back
                    // through the UsuarioInterface callback rather than as a return value.
                    val client:APIClient                                                           = APIClient(application)
                    client                                                                         .nuevoUsuario(registerUserPost, object: UsuarioInterface {
                        override fun onFetched(response:Response<Usuario.RootObject>?, error:Throwable?) {
                            // Branches are tried top to bottom and the first match wins; when
                            // error is non-null, && short-circuits before response is read, so the
                            // else branch runs.
                            when {
                                error == null && response!!.code() == 200                          -> {
                                    // A true flag saves the session and continues to
                                    // SignupResource; false goes to RequestSent without storing
                                    // anything.
                                    if (response.body()!!.data.is_ecosystem_validated!!) {
                                        //Save Globals
                                        Globals.usuario = response.body()!!.data
                                        //Save Device Preferences
                                        val sharedPreferences:SharedPreferences                    = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                                        // Six user fields are stored under fixed keys; apply
                                        // updates the in-memory preferences at once and writes
                                        // them to disk in the background.
                                        val editor:SharedPreferences.Editor                        = sharedPreferences.edit()
                                        editor.putString("email",response.body()!!.data.email)
                                        editor.putString("id",response.body()!!.data.id)
                                        editor.putString("name",response.body()!!.data.name)
                                        editor.putString("avatar_image_url",response.body()!!.data.avatar_image_url)
                                        editor.putString("avatar_image_thumb_url",response.body()!!.data.avatar_image_thumb_url)
                                        editor.putString("auth_token",response.body()!!.data.auth_token)
                                        // The token is kept both in Globals and in the saved
                                        // preferences.
                                        Globals.authToken = response.body()!!.data.auth_token
                                        editor.apply()
                                        //Next Step
                                        val intent:Intent                                          = Intent(applicationContext,SignupResource::class.java)
                                        // SINGLE_TOP reuses the target if it is already on top;
                                        // finish then drops this form from the back stack, so Back
                                        // does not return to it.
                                        intent.flags                                               = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        intent.putExtra("ecosystem_legal",this@Signup.intent.getStringExtra("ecosystem_legal"))
                                        startActivity(intent)
                                        finish()
                                    } else {
                                        //Next Step
                                        val intent:Intent                                          = Intent(applicationContext,RequestSent::class.java)
                                        intent.flags                                               = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        // Forwards the legal address that came in with this
                                        // screen's intent.
                                        intent.putExtra("ecosystem_legal",this@Signup.intent.getStringExtra("ecosystem_legal"))
                                        startActivity(intent)
                                        finish()
                                    }
                                }
                                // 403 shows the invalid-credentials message and hides the overlay
                                // so the form can be edited and sent again.
                                error == null && response!!.code() == 403                          -> {
                                    Toast.makeText(this@Signup,resources.getString(R.string.credenciales_no_validas),Toast.LENGTH_LONG).show()
                                    relativeLayout!!                                               .setVisibility(View.GONE)
                                }
                                // 402 hides the overlay and shows no message.
                                error == null && response!!.code() == 402                          -> {
                                    relativeLayout!!                                               .setVisibility(View.GONE)
                                }
                                // 409 shows the update-needed message and leaves the overlay as it
                                // is.
                                error == null && response!!.code() == 409                          -> {
                                    Toast.makeText(this@Signup,resources.getString(R.string.actualizacionnecesaria),Toast.LENGTH_LONG).show()
                                }
                                error == null && response!!.code() == 403 &&
                                    response.code() == 200 && response.code() == 402
                                    && response.code() == 409                                      -> {

                                }
                                else                                                               -> {
                                    // Reached for a transport error or for any status not matched
                                    // above, for example 500.
                                    Toast.makeText(this@Signup,resources.getString(R.string.errorconexion),Toast.LENGTH_LONG).show()
                                    relativeLayout!!                                               .setVisibility(View.GONE)
                                }
                            }
                        }
                    })
                }
            }
    }

    //endregion
    //region My Methods ---------------------------------------------------------------------------

    private fun check():Boolean {
        // trim with it <= ' ' strips spaces and control characters at both ends, so a name of
        // three spaces trims to empty and is rejected.
        if (nombre!!.text.toString().trim { it <= ' ' }.isEmpty()) { nombre!!                      .error = resources.getString(R.string.camporequerido);return false }
        if (nombre!!.text.toString().isEmpty())        { nombre!!                                  .error = resources.getString(R.string.camporequerido);return false }
        if (email!!.text.toString().trim { it <= ' ' }.isEmpty())  { email!!                       .error = resources.getString(R.string.camporequerido);return false }
        if (email!!.text.toString().isEmpty())         { email!!                                   .error = resources.getString(R.string.camporequerido);return false }
        // length() on an EditText counts the characters typed.
        if (password!!.length() ==  0)  { password!!                                               .error = resources.getString(R.string.camporequerido);return false }
        // A length of 8 or less fails: abcdefgh (8) shows contrasena_corta, while abcdefghi (9)
        // passes.
        if (password!!.length() <=  8)  { password!!                                               .error = resources.getString(R.string.contrasena_corta);return false }
        // At this step repassword only has to be non-empty; whether it matches is checked next.
        if (repassword!!.length() ==  0) { repassword!!                                            .error = resources.getString(R.string.camporequerido);return false }
        // The mismatch error is set on the password field, not on repassword.
        if (password!!.length() != 0 && repassword!!.length() != 0 && password!!.text.toString() != repassword!!.text.toString()) { password!!.error = resources.getString(R.string.contrasenanocoinciden);return false }
        // Every rule passed, so the caller may submit.
        return true
    }

    //endregion
}
