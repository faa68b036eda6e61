package com.zoho.livechat.android.ui.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.ui.ChatFragment
import com.zoho.livechat.android.ui.fragments.ArticleFragment

/**
 * Hosts the chat of the "chid" / "conversation_id" extras, or the article of "article_id".
 */
class SalesIQActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.siq_activity_container)
        setSupportActionBar(findViewById(R.id.siq_toolbar))
        // A restored activity already holds its fragment, so adding it again would stack a second
        // copy.
        if (savedInstanceState == null) {
            show(if (intent.hasExtra("article_id")) ArticleFragment() else ChatFragment(), false)
        }
    }

    fun show(fragment: Fragment, addToBackStack: Boolean) {
        // A fragment that already has arguments keeps them; the others get the activity's extras.
        if (fragment.arguments == null) fragment.arguments = intent.extras
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.siq_fragment_container, fragment)
        // commitNow cannot be combined with the back stack, so back-stack entries use a normal
        // commit.
        if (addToBackStack) transaction.addToBackStack(null).commit() else transaction.commitNow()
    }

    /** The chat starts the file chooser from this activity, so its result is handed on to the chat. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a ChatFragment in the container receives the result; an article page ignores it.
        super.onActivityResult(requestCode, resultCode, data)
        (supportFragmentManager.findFragmentById(R.id.siq_fragment_container) as? ChatFragment)
            ?.onActivityResult(requestCode, resultCode, data)
    }
}
