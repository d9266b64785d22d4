/*
 * Collects the needs and interests for a user's signup, reading the selections made on the picker
 * screens from shared global lists, then submits them to the API. On success it stores the
 * returned user profile in default shared preferences and moves on to Splash. onCreate empties the
 * shared lists and wires the two pickers and the submit button. onResume runs again each time a
 * picker returns, and it rebuilds the comma-separated summaries from those lists. Submitting
 * requires check() to pass and shows a centered spinner inside the overlay layout. The callback
 * then dispatches on the status code and hides the overlay on every outcome except success.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.jalvetor.bizkaianetwork.Global.Globals.authToken
import com.jalvetor.bizkaianetwork.Global.Globals.interestsArray
import com.jalvetor.bizkaianetwork.Global.Globals.interestsTemp
import com.jalvetor.bizkaianetwork.Global.Globals.locationPicker
import com.jalvetor.bizkaianetwork.Global.Globals.needsQueNecesita
import com.jalvetor.bizkaianetwork.Global.Globals.needsTemp
import com.jalvetor.bizkaianetwork.Global.Globals.selectedNeedsOffers
import com.jalvetor.bizkaianetwork.Global.Globals.usuario
import com.jalvetor.bizkaianetwork.Model.Interest
import com.jalvetor.bizkaianetwork.Model.Need
import com.jalvetor.bizkaianetwork.Model.Usuario
import com.jalvetor.bizkaianetwork.ModelPost.SignupResourcePost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.UsuarioInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Splash
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import retrofit2.Response

class SignupResource : AppCompatActivity() {
    var interest_ll: LinearLayout? = null
    var interest_tv: TextView? = null
    /**
     * Overlay container that is made visible while the request runs and that hosts the spinner
     * added on submit.
     */
    var relativeLayout: RelativeLayout? = null
    var progressBar: ProgressBar? = null
    var quenecesita_ll: LinearLayout? = null
    var quenecesita_tv: TextView? = null
    /**
     * Request body built in onCreate and filled from the global lists just before sending.
     */
    var signupResourcePost : SignupResourcePost? = null

    /**
     * Passes the base context through LocaleHelper.onAttach before the activity uses it, so
     * resources are resolved through the returned context.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_resource)
        relativeLayout = this.findViewById(R.id.a_signup_resource_rl)
        // Both lists start null and are replaced with empty lists, so the body's fields are
        // non-null until submit overwrites them.
        signupResourcePost = SignupResourcePost(null,null)
        signupResourcePost!!.interests = ArrayList<Interest>()
        signupResourcePost!!.needs = ArrayList<Need>()
        quenecesita_tv = this.findViewById(R.id.a_signup_resource_needs_tv)
        interest_tv = this.findViewById(R.id.a_signup_resource_interest_tv)
        quenecesita_ll = this.findViewById(R.id.a_signup_resource_needs_ll)
        interest_ll = this.findViewById(R.id.a_signup_resource_interest_ll)
        // Resetting the shared globals at creation discards selections left from an earlier visit,
        // so the summaries and check() only see picks made from this screen.
        locationPicker = null
        needsTemp = ArrayList<Int>()
        needsQueNecesita = ArrayList<Need>()
        interestsArray = ArrayList<Interest>()
        interestsTemp = ArrayList<Int>()
        quenecesita_ll!!.setOnClickListener{
            // Each launch of the needs picker starts with needsTemp and selectedNeedsOffers
            // emptied, while needsQueNecesita keeps its current contents.
            needsTemp = ArrayList<Int>()
            selectedNeedsOffers = ArrayList()
            val intent = Intent(applicationContext, NeedsPicker::class.java)
            // SINGLE_TOP means that if the target activity is already on top of the task, it is
            // reused instead of a second instance being created.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The "need" extra carries the value "signup" for the picker to read.
            intent.putExtra("need","signup")
            startActivity(intent)
        }
        interest_ll!!.setOnClickListener{
            val intent = Intent(applicationContext, InterestPicker::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
        this.findViewById<Button>(R.id.a_signup_resource_siguiente_bt).setOnClickListener{
            // Nothing is sent unless at least one need and one interest are selected.
            if(check()) {
                // A new spinner is created and added on every accepted tap.
                progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                progressBar!!.indeterminateDrawable.setColorFilter(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.colorPrimary
                    ), android.graphics.PorterDuff.Mode.MULTIPLY
                )
                // The size is in raw pixels (100 x 100), so the spinner's visual size varies with
                // screen density.
                val params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout!!.addView(progressBar,params)
                relativeLayout!!.visibility = View.VISIBLE
                progressBar!!.visibility = View.VISIBLE
                // The global lists are taken at send time, replacing the empty lists set in
                // onCreate.
                signupResourcePost!!.needs = needsQueNecesita
                signupResourcePost!!.interests = interestsArray
                    // usuario!! throws if no user has been loaded before this screen.
                    APIClient(application).nuevoRecursoUsuario(usuario!!.id, signupResourcePost, object : UsuarioInterface {
                        override fun onFetched(
                            response: Response<Usuario.RootObject>?,error:Throwable?
                        ) {
                            // The status checks run in sequence, and each handled code returns.
                            // Only unmatched codes and transport errors reach the generic
                            // connection-error toast at the end.
                            if(error == null) {
                                if (response!!.code() == 200) {
                                    // The returned user replaces the global usuario, and its
                                    // email, id, name, avatar URLs and token are persisted, so
                                    // they are available from preferences as well as in memory.
                                    usuario = response.body()!!.data
                                    val prefs =
                                        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                                    prefs.putString("email", response.body()!!.data.email)
                                    prefs.putString("id", response.body()!!.data.id)
                                    prefs.putString("name", response.body()!!.data.name)
                                    prefs.putString("avatar_image_url", response.body()!!.data.avatar_image_url)
                                    prefs.putString("avatar_image_thumb_url",response.body()!!.data.avatar_image_thumb_url)
                                    prefs.putString("auth_token", response.body()!!.data.auth_token)
                                    authToken = response.body()!!.data.auth_token
                                    // apply() commits the edits to memory at once and writes them
                                    // to disk in the background.
                                    prefs.apply()
                                    val intent = Intent(applicationContext, Splash::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    startActivity(intent)
                                    // finish() removes this screen from the back stack, so
                                    // pressing back from Splash does not return to signup.
                                    finish()
                                    return
                                }
                            }
                            if(error == null) {
                                if (response!!.code() == 403) {
                                    Toast.makeText(
                                        this@SignupResource,
                                        getResources().getString(R.string.credenciales_no_validas),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    relativeLayout!!.visibility = View.GONE
                                    return
                                }
                            }
                            if(error == null) {
                                if (response!!.code() == 402) {
                                    // A 402 response only hides the overlay and shows no message.
                                    relativeLayout!!.visibility = View.GONE
                                    return
                                }
                            }
                            if(error == null) {
                                if (response!!.code() == 409) {
                                    Toast.makeText(
                                        this@SignupResource,
                                        getResources().getString(R.string.actualizacionnecesaria),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    relativeLayout!!.visibility = View.GONE
                                    return
                                }
                            }
                            if(error == null) {
                                if (response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                                    return
                                }
                            }
                            // This is reached when error is non-null or the status is not 200,
                            // 402, 403 or 409; for example, a 500 response or a network failure
                            // ends here.
                            Toast.makeText(
                                this@SignupResource,
                                getResources().getString(R.string.errorconexion),
                                Toast.LENGTH_LONG
                            ).show()
                            // Hiding the parent also hides the spinner, which stays attached as a
                            // child.
                            relativeLayout!!.visibility = View.GONE
                        }
                    })

            }

        }

    }

    /**
     * Runs on first display and again whenever a picker activity closes and this screen returns to
     * the foreground.
     */
    override fun onResume() {
        super.onResume()
        // Joins the titles with ", "; for example, the titles "A" and "B" become "A, B". The text
        // is left unchanged when the list is empty.
        if(needsQueNecesita!!.size != 0) {
            var needs: String? = null
            for (value in needsQueNecesita!!) {
                if (needs == null) {
                    needs = value.title
                } else {
                    needs = needs + ", " + value.title
                }

            }
            quenecesita_tv!!.text = needs
        }
        if(needsTemp!!.size != 0){
            var needs :String? = null
            for (value in needsQueNecesita!!){
                if(needs == null){
                    needs = value.title
                }else{
                    needs = needs + ", " + value.title
                }
            }
            quenecesita_tv!!.text = needs
        }
        // The interest summary is only rewritten while interestsTemp has entries, and the titles
        // are read from interestsArray.
        if(interestsTemp!!.size != 0){
            var interest:String? = null
            for(value in interestsArray!!){
                if(interest == null){
                    interest = value.title
                }else{
                    interest = interest + ", " + value.title
                }
            }
            interest_tv!!.text = interest
        }
        // The listener is reattached on each resume and opens the URL passed in the
        // "ecosystem_legal" extra of the launching intent.
        this.findViewById<TextView>(R.id.a_signupresource_aviso_tv).setOnClickListener{
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("ecosystem_legal"))))
        }
    }

    /**
     * Returns true only when both global lists are non-null and non-empty.
     */
    private fun check():Boolean{
        if(needsQueNecesita == null || needsQueNecesita!!.size == 0){
            return false
        }else{
        if(interestsArray == null || interestsArray!!.size == 0){
            return false
        }else{
        return true
        }}
    }

}
