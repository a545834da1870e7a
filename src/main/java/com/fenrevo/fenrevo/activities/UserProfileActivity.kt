package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import base.BaseActivity
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Ranking
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.firebase.firestore.FirebaseFirestore

/**
 * A user's profile (extra-user-id; extra-user when opened from the ranking). On one's own profile it leads on to
 * the account details and the ranking; a sign-out or account deletion there comes back to the caller as
 * RESULT_FIRST_USER (request 13).
 */
class UserProfileActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config: ConfigCiudad? = intent.getParcelableExtra("extra-config-ciudad")
        val userId = intent.getStringExtra("extra-user-id")
        val ranking: Ranking? = intent.getParcelableExtra("extra-user")
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val avatar = SimpleDraweeView(this)
        val nickname = TextView(this)
        layout.addView(avatar, LinearLayout.LayoutParams(240, 240))
        layout.addView(nickname)
        setContentView(layout)
        nickname.text = ranking?.nickname
        avatar.setImageURI(ranking?.photoUrl)
        if (userId != null) {
            FirebaseFirestore.getInstance().document("users/$userId").get().addOnSuccessListener { doc ->
                doc.getString("nickname")?.let { nickname.text = it }
            }
        }
        if (userId != null && userId == UalabeeUser.getInstance().userId) {
            layout.addView(Button(this).apply {
                setText(R.string.activity_user_details_title)
                setOnClickListener {
                    startActivityForResult(Intent(this@UserProfileActivity, UserDetailsActivity::class.java)
                        .putExtra("extra-ciudad-id", config?.cityId?.toString()), 1)
                }
            })
            layout.addView(Button(this).apply {
                setText(R.string.ranking_header)
                setOnClickListener {
                    startActivity(Intent(this@UserProfileActivity, UserRankingActivity::class.java)
                        .putExtra("extra-config-ciudad", config))
                }
            })
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // UserDetailsActivity answers 1 after a sign-out and RESULT_FIRST_USER after deleting the account
        if (requestCode == 1 && resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_FIRST_USER)
            finish()
        }
    }
}
