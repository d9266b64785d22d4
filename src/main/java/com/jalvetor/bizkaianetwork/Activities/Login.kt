/*
 * Sign-in screen: it checks both fields, shows a centred spinner over the layout, posts the
 * credentials through APIClient and branches on the HTTP status of the reply. On a 200 reply it
 * stores the returned user's fields, token and device identifier in default shared preferences,
 * sets Globals.usuario and Globals.authToken, and after 500 ms opens SignupResource or Splash,
 * depending on has_resource, before finishing itself. Views are looked up in onResume, so login()
 * and check() need onResume to have run first.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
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
import com.jalvetor.bizkaianetwork.ModelPost.UsuarioPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.LoginInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Splash
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.jalvetor.bizkaianetwork.Utils.RandomGenerator

import retrofit2.Response

class Login: AppCompatActivity() {

    /**
     * These stay null until onResume assigns them, and the !! uses in login() and check() depend
     * on that.
     */
    var email : EditText? = null
    var password : EditText? = null
    var progressBar : ProgressBar? = null
    var relativeLayout : RelativeLayout? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
    }

    override fun onResume() {
        super.onResume()

        // onResume runs again each time the screen returns, so the lookups and listeners are set
        // again; setOnClickListener replaces the earlier listener rather than adding a second one.
        relativeLayout = findViewById(R.id.a_login_rl)

        email = findViewById(R.id.a_login_email_et)

        password = findViewById(R.id.a_login_password_et)
        password!!.setOnKeyListener { v, keyCode, event ->

            if ((event.action == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)){
                login()
                return@setOnKeyListener true
            }
            false
        }

        findViewById<TextView>(R.id.a_login_olvide_tv).setOnClickListener {
            val i=  Intent(applicationContext, LostPassword::class.java)
            // With SINGLE_TOP, an instance already on top of the stack is reused instead of
            // stacking a duplicate.
            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(i)
        }

        findViewById<TextView>(R.id.a_login_registrate_tv).setOnClickListener {

            val i=  Intent(applicationContext, SignupEcosystem::class.java)
            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(i)
        }

        findViewById<Button>(R.id.a_login_entrar_bt).setOnClickListener { login() }
    }

    private fun login(){

        if (!check()) return

        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Kotlin evaluates the default argument eagerly, so randomDevice() runs on every attempt,
        // but its value is used only when no id is stored; it is saved only on success, so a
        // failed first attempt yields a new id next time.
        val de = sp.getString("device_identifier", RandomGenerator.randomDevice())
        Globals.deviceId = de

        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)

        progressBar!!.indeterminateDrawable.setColorFilter(ContextCompat.getColor(applicationContext, R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY)

        // The 100,100 are pixels; CENTER_IN_PARENT centres the spinner in the overlay layout.
        val param = RelativeLayout.LayoutParams(100,100)
        param.addRule(RelativeLayout.CENTER_IN_PARENT)

        relativeLayout!!.addView(progressBar!!,param)
        // Each failure branch sets this layout back to GONE, which also hides the spinner inside
        // it.
        relativeLayout!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.VISIBLE
        val usuarioPost = UsuarioPost(email!!.text.toString(),password!!.text.toString())

        APIClient(application).loginAttempt(usuarioPost,object : LoginInterface{

            override fun onLoginAttempt(it: Response<Usuario.RootObject>?, t : Throwable?) {
                // Status mapping: 200 is success, 403 shows invalid credentials, 409 only hides
                // the overlay with no message, and anything else, including a non-null t, shows a
                // connection error. While t is null, the response is assumed non-null.
                if (t == null && it!!.code() == 200) {
                    Globals.usuario = it.body()!!.data
                    val spe = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                    spe.putString("id",it.body()!!.data.id)
                    spe.putString("email",it.body()!!.data.email)
                    spe.putString("name",it.body()!!.data.name)
                    spe.putString("avatar_image_url",it.body()!!.data.avatar_image_url)
                    spe.putString("avatar_image_thumb_url",it.body()!!.data.avatar_image_thumb_url)
                    spe.putString("auth_token",it.body()!!.data.auth_token)
                    Globals.authToken = it.body()!!.data.auth_token
                    spe.putString("device_identifier", de)
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background.
                    spe.apply()
                    // A user without a resource goes to SignupResource with the ecosystem's legal
                    // URL, so ecosystem_data must be present in that case.
                    if (!Globals.usuario!!.has_resource!!){
                        Handler(Looper.getMainLooper()).postDelayed({
                            val i=  Intent(this@Login, SignupResource::class.java)
                            // CLEAR_TOP plus finish() keeps this screen out of the back stack
                            // after a successful login.
                            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            i.putExtra("ecosystem_legal", Globals.usuario!!.ecosystem_data!!.legal_url)
                            this@Login.startActivity(i)
                            this@Login.finish()
                        },500)
                    } else {
                        Handler(Looper.getMainLooper()).postDelayed({
                            val i=Intent(this@Login,
                                    Splash::class.java)
                            i.flags= Intent.FLAG_ACTIVITY_CLEAR_TOP
                            this@Login.startActivity(i)
                            this@Login.finish()
                        },500)
                    }
                } else if (t == null && it!!.code() == 403){
                    Toast.makeText(this@Login, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                } else if (t == null && it!!.code() == 409){
                    relativeLayout!!.visibility = View.GONE
                } else {
                    Toast.makeText(this@Login, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                }
            }

        })

    }

    /**
     * Returns false at the first empty field, marking it with the required-field error. The
     * password is trimmed of characters up to ' ', so "   " fails, but the email is tested
     * untrimmed, so "  " passes.
     */
    private fun check(): Boolean {

        if (email!!.text.toString().isEmpty()) {
            email!!.error = resources.getString(R.string.camporequerido)

            return false
        }

        if (password!!.text.toString().trim { it <= ' ' }.isEmpty()) {
            password!!.error = resources.getString(R.string.camporequerido)

            return false
        }

        return true
    }
}
