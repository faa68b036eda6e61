/*
 * Shows one article: sets the container layout with its toolbar as action bar, then places an
 * ArticleFragment that gets the launching intent's extras as its arguments.
 */
package com.zoho.livechat.android.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ui.fragments.ArticleFragment

/** Hosts the article of the "article_id" extra. */
class ArticlesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.siq_activity_container)
        setSupportActionBar(findViewById(R.id.siq_toolbar))
        // On recreation the restored fragment is kept instead of adding a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.siq_fragment_container, ArticleFragment().apply { arguments = intent.extras })
                .commitNow()
        }
    }
}
