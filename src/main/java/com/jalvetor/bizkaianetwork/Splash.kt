/*
 * Splash activity that decides, each time it resumes, whether a saved session can skip the login
 * screen, and records where a notification or deep link should redirect. arranque reads default
 * SharedPreferences into Globals. When both a device identifier and a user id are stored, it
 * fetches the user through APIClient, saves the returned profile, swaps the logo for an ecosystem
 * drawable after 1000 ms and opens MainActivity after 2500 ms. Otherwise it stores a fresh random
 * device identifier and opens Login. The redirect values go into the same preferences under push_*
 * keys, and a local broadcast receiver stays registered between onCreate and onDestroy.
 */
package com.jalvetor.bizkaianetwork

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.jalvetor.bizkaianetwork.Activities.Login
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Messaging.Receiver
import com.jalvetor.bizkaianetwork.Model.Usuario
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.UsuarioInterface
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.jalvetor.bizkaianetwork.Utils.RandomGenerator

import retrofit2.Response

/**
 * Lifecycle order matters here: onResume calls arranque before logo and texto are looked up, which
 * only works because every use of those views in arranque sits inside a delayed callback.
 */
class Splash : AppCompatActivity() {
    /**
     * Assigned in onResume and dereferenced with !! inside the posted callbacks, so it must be set
     * before those callbacks run.
     */
    var logo: ImageView? = null
    var texto: TextView? = null
    /**
     * A single instance is kept so that the exact object registered in onCreate can be
     * unregistered in onDestroy.
     */
    private val receiver = Receiver()

    /**
     * The framework attaches the context returned by LocaleHelper.onAttach instead of the raw
     * base, so resources for this activity are resolved from that wrapped context.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {

       super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        //Un broadcast manager que se quede escuchando lo de los notis
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,IntentFilter("firebase-event"))


    }

    /**
     * Unregistering before super.onDestroy pairs with the registration in onCreate, so the
     * receiver is not left attached to LocalBroadcastManager after the activity is gone.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    /**
     * Runs on every return to the foreground, so the session check and the redirect writes below
     * repeat each time, not only on first launch.
     */
    override fun onResume() {
        super.onResume()
        // Called before the views are found. The Login path never touches them, and the success
        // path only touches them in callbacks posted at least 1000 ms later.
        arranque()

        logo = findViewById(R.id.a_splash_logo_iv)
        texto = findViewById(R.id.a_splash_accediendo_tv)

        // Glide is bound to the application rather than the activity, so the request is not
        // cancelled with this activity's lifecycle.
        Glide.with(this@Splash.application)
            .load(
                    getDrawable(R.drawable.logo1024)
            )
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(this.logo!!)


        // Handle the splash screen transition. (Guardar valor para redireccionar)
        val notiType = this.intent.getStringExtra("subject")
        // A notification redirect is stored only when subject is exactly "conversation" and
        // identifier is present; for example, subject "conversation" with identifier "42" stores
        // push_conversation_id = "42".
        val topicId = this.intent.getStringExtra("identifier")
        if (notiType != null && notiType == "conversation" && topicId != null) {
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().also {
                it.putString("push_conversation_id", topicId)
                it.apply()
            }
        }

        // Handle the deep linking. (Guardar valor para redireccionar)
        val data: Uri? = this.intent?.data
        // Only hierarchical URIs expose path segments. A link whose path is /resources/17 gives
        // ["resources", "17"] and stores push_resource_id = "17"; further segments are ignored.
        if (data != null && data.isHierarchical) {
            val topics = data.pathSegments
            // Fewer than two segments, or a first segment other than the three handled, writes
            // nothing.
            if (!(topics.size < 2)) {
                // Dispatch.
                if (topics[0] == "resources") {
                    PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().also {
                        it.putString("push_resource_id", topics[1])
                        it.apply()
                    }
                }
                // Shares the push_conversation_id key with the notification branch above; because
                // this runs later, a deep link overwrites the notification value when both are
                // present.
                if (topics[0] == "conversations") {
                    PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().also {
                        it.putString("push_conversation_id", topics[1])
                        it.apply()
                    }
                }
                if (topics[0] == "ideas") {
                    PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().also {
                        it.putString("push_project_id", topics[1])
                        it.apply()
                    }
                }
            }
        }
    }


    /**
     * Chooses between restoring the session through the server and sending the user to Login. The
     * preferences read here also seed the Globals fields used by the rest of the flow.
     */
    private fun arranque(){
        //aquí se deciede si pasar el login o no
        val settings = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // Login is skipped only when both device_identifier and id are stored.
        val deviceId = settings.getString("device_identifier", null)
        // Both values must be non-null for the server fetch; a stored device identifier without an
        // id still takes the Login branch and gets replaced there.
        val userId = settings.getString("id", null)

        val token = settings.getString("token", null)
        // Unlike token, a missing auth_token falls back to a fixed literal rather than null.
        val authToken= settings.getString("auth_token", "TEMPORALLLL")
        // The language defaults to "es" when no idioma preference exists.
        Globals.locale = settings.getString("idioma","es")

        // Set before branching, so both the server path and the Login path see the stored tokens.
        Globals.token = token
        Globals.authToken = authToken

        //Si tiene deviceId e id = login
        if (deviceId != null && userId != null ){
            //cuando tengamos los datos hacemos login
            Globals.deviceId = deviceId

            // The callback receives either an error or a response; every response!! below is
            // guarded by error == null, so a failed call never dereferences a null response.
            APIClient(application).fetchUserData(userId, object: UsuarioInterface {
                override fun onFetched(response: Response<Usuario.RootObject>?, error: Throwable?) {

                    // The checks run in sequence: 200 completes the session and returns, 403 goes
                    // to Login, 402 returns silently, and any other outcome ends at the connection
                    // toast.
                    if (error == null) {
                        //Si ok
                        if (response!!.code() == 200) {
                            //id y token correctos
                            //grabar en memoria usuario
                            Globals.usuario = response.body()!!.data

                            // The server's id replaces the stored one, and device_identifier is
                            // written back unchanged. apply persists asynchronously, but later
                            // reads in this process already see the new values.
                            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().also {
                                it.putString("email",response.body()!!.data.email)
                                it.putString("id",response.body()!!.data.id)
                                it.putString("name",response.body()!!.data.name)
                                it.putString("avatar_image_url",response.body()!!.data.avatar_image_url)
                                it.putString("avatar_image_thumb_url",response.body()!!.data.avatar_image_thumb_url)
                                it.putString("auth_token",response.body()!!.data.auth_token)

                                // Replaces the value loaded from preferences in arranque, so later
                                // code uses the token the server just returned.
                                Globals.authToken = response.body()!!.data.auth_token

                                it.putString("device_identifier", deviceId)
                                it.apply()
                            }

                            // After 1000 ms the logo follows ecosystem_data.id. An id with no
                            // matching case, for example "2", keeps the default logo. "26" loads
                            // ecosystem_26 and shows logo1024 on failure; "4" and "21" have no
                            // error fallback.
                            Handler(Looper.getMainLooper()).postDelayed({
                                when (Globals.usuario!!.ecosystem_data!!.id ) {
                                    "1" -> {
                                        Glide.with(this@Splash.application)
                                                .load(
                                                        R.drawable.ecosystem_1
                                                )
                                                .error(R.drawable.logo1024)
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .into(this@Splash.logo!!)
                                    }
                                    "4" -> {
                                        Glide.with(this@Splash.application)
                                            .load(
                                                R.drawable.ecosystem_4
                                            )
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(this@Splash.logo!!)
                                    }
                                    "21" -> {
                                        Glide.with(this@Splash.application)
                                            .load(
                                                    R.drawable.ecosystem_21
                                            )
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(this@Splash.logo!!)
                                    }
                                    "26" -> {
                                        Glide.with(this@Splash.application)
                                                .load(
                                                        R.drawable.ecosystem_26
                                                )
                                                .error(R.drawable.logo1024)
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .into(this@Splash.logo!!)
                                    }
                                    "36" -> {
                                        Glide.with(this@Splash.application)
                                                .load(
                                                        R.drawable.ecosystem_36
                                                )
                                                .error(R.drawable.logo1024)
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .into(this@Splash.logo!!)
                                    }
                                    "39" -> {
                                        Glide.with(this@Splash.application)
                                                .load(
                                                        R.drawable.ecosystem_39
                                                )
                                                .error(R.drawable.logo1024)
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .into(this@Splash.logo!!)
                                    }
                                    "49" -> {
                                        Glide.with(this@Splash.application)
                                                .load(
                                                        R.drawable.ecosystem_49
                                                )
                                                .error(R.drawable.logo1024)
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .into(this@Splash.logo!!)
                                    }
                                    "50" -> {
                                        Glide.with(this@Splash.application)
                                                .load(
                                                        R.drawable.ecosystem_50
                                                )
                                                .error(R.drawable.logo1024)
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .into(this@Splash.logo!!)
                                    }
                                    "53" -> {
                                        Glide.with(this@Splash.application)
                                                .load(
                                                        R.drawable.ecosystem_53
                                                )
                                                .error(R.drawable.logo1024)
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .into(this@Splash.logo!!)
                                    }
                                    "54" -> {
                                        Glide.with(this@Splash.application)
                                                .load(
                                                        R.drawable.ecosystem_54
                                                )
                                                .error(R.drawable.logo1024)
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .into(this@Splash.logo!!)
                                    }
                                    "55" -> {
                                        Glide.with(this@Splash.application)
                                                .load(
                                                        R.drawable.ecosystem_55
                                                )
                                                .error(R.drawable.logo1024)
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .into(this@Splash.logo!!)
                                    }
                                    "56" -> {
                                        Glide.with(this@Splash.application)
                                                .load(
                                                        R.drawable.ecosystem_56
                                                )
                                                .error(R.drawable.logo1024)
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .into(this@Splash.logo!!)
                                    }
                                    "57" -> {
                                        Glide.with(this@Splash.application)
                                                .load(
                                                        R.drawable.ecosystem_57
                                                )
                                                .error(R.drawable.logo1024)
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .into(this@Splash.logo!!)
                                    }
                                    "58" -> {
                                        Glide.with(this@Splash.application)
                                                .load(
                                                        R.drawable.ecosystem_58
                                                )
                                                .error(R.drawable.logo1024)
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .into(this@Splash.logo!!)
                                    }
                                }

                                // Replaces the literal token {ecosystem} in the string resource
                                // with the ecosystem title; a null title would throw here.
                                this@Splash.texto!!.text = resources.getString(R.string.accediendo_a_ecosistema).replace("{ecosystem}", Globals.usuario!!.ecosystem_data!!.title!!)
                            }, 1000)

                            // Both delays start at the same moment, so navigation happens about
                            // 1500 ms after the logo swap. CLEAR_TOP plus finish removes the
                            // splash from the back stack.
                            Handler(Looper.getMainLooper()).postDelayed({
                                //Pasamos una vez firmados a la lista de actividades
                                val intent = Intent(this@Splash, MainActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                                finish()
                            }, 2500)
                            // Returning here keeps a successful fetch from falling through to the
                            // connection error toast at the end.
                            return
                        }
                    }//En caso de que el servidor te devuelva FORBIDDEN
                    if (error == null) {
                        // Clears the in-memory user and token but leaves id and device_identifier
                        // in preferences, so the next resume of a new splash repeats the same
                        // fetch.
                        if (response!!.code() == 403) {
                            Toast.makeText(
                                    this@Splash,
                                    resources.getString(R.string.credenciales_no_validas),
                                    Toast.LENGTH_LONG
                            ).show()
                            Globals.usuario = null
                            Globals.token = null
                            val intent = Intent(this@Splash, Login::class.java)
                            // SINGLE_TOP reuses a Login instance already on top of the task
                            // instead of stacking a new one.
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            startActivity(intent)
                            finish()
                            return
                        }
                    }//En caso de que el servidor te devuelva 402
                    if (error == null) {
                        // A 402 ends the callback with no navigation and no message, so the splash
                        // screen stays visible.
                        if (response!!.code() == 402) {

                            return

                        }
                    }//Cualquier otro error
                    if (error == null) {
                        if (response!!.code() == 403 && response.code() == 200 && response.code() == 402) {

                            return

                        }
                    }

                    // Reached when the call failed with an error or returned any status other than
                    // 200, 403 and 402. Nothing retries, so the activity stays on the splash until
                    // it resumes again.
                    Toast.makeText(
                            this@Splash,
                            resources.getString(R.string.errorconexion),
                            Toast.LENGTH_LONG
                    ).show()
                }
            })

        }
        else
        {
            // A new identifier is generated every time this branch runs, replacing any identifier
            // already stored.
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().also {
                it.putString("device_identifier", RandomGenerator.randomDevice())
                it.apply()
            }

            // Reading through the same preferences object works right after apply, because apply
            // updates the in-memory values immediately; Globals.deviceId therefore gets the value
            // just generated.
            Globals.deviceId = settings.getString("device_identifier", null)
            //Eliminar el variable token para borrar el login
            Globals.usuario = null
            Globals.token = null
            val intent = Intent(this@Splash, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            finish()
        }
    }
}
