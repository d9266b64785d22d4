/*
 * Password-recovery screen: its button sends the typed email to APIClient.lostPassword and reports
 * the server's answer in a toast, and a link opens SignupEcosystem. Both listeners are attached in
 * onResume, so they are set again each time the screen returns.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.jalvetor.bizkaianetwork.Model.APIResponse
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ApiResponseInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import retrofit2.Response

class LostPassword: AppCompatActivity() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lost_password)
    }

    override fun onResume() {
        super.onResume()

        findViewById<TextView>(R.id.a_lost_registrate_tv).setOnClickListener {
            val i = Intent(applicationContext, SignupEcosystem::class.java)
            // SINGLE_TOP reuses SignupEcosystem if it is already on top of the stack instead of
            // opening another copy.
            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(i)
        }

        val email = findViewById<TextView>(R.id.a_lost_email_et)

        findViewById<Button>(R.id.a_lost_bt).setOnClickListener{
            // An empty field sends nothing and shows no error; only exact emptiness is checked, so
            // whitespace-only text is sent.
            if (email.text.isNotEmpty()){
                APIClient(application).lostPassword(email.text.toString(), object : ApiResponseInterface
                {
                    override fun onFetched(it: Response<APIResponse.RootObject>?, t : Throwable?) {
                        // 200 shows the instructions, 404 says the email does not exist, and 403
                        // and 402 stay silent. Anything else, including a non-null t, shows a
                        // connection error. While t is null, the response is assumed non-null.
                        if (t == null && it!!.code() == 200) {
                            Toast.makeText(this@LostPassword, resources.getString(R.string.instrucciones_password), Toast.LENGTH_SHORT).show()
                        } else if (t == null && it!!.code() == 404){
                            Toast.makeText(this@LostPassword, resources.getString(R.string.no_existe_email), Toast.LENGTH_SHORT).show()

                        } else if (t == null && it!!.code() == 403){
                            // no message shown for this code
                        } else if (t == null && it!!.code() == 402){
                            // no message shown for this code
                        } else {
                            Toast.makeText(this@LostPassword, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        }

                    }

                })

            }
        }

    }

}
