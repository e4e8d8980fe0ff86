/*
 * Lets the user choose an installed app from a searchable list and returns the choice to the
 * caller. Tapping a row ends the activity with RESULT_OK and the row's package name under the
 * "app" extra. Every edit of the search field passes the full text to the adapter's filter.
 */
package com.galdazo.stella.bio.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ListView
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.adapters.AppListAdapter

/**
 * Picks an installed app; the result carries its package name as "app".
 */
class AppSelectorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_selector)
        val adapter = AppListAdapter(this)
        val list = findViewById<ListView>(R.id.app_list)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val app = adapter.getItem(position) as AppListAdapter.AppInfo
            // The position indexes the adapter's current, filtered items, so the result is the row
            // the user saw.
            setResult(Activity.RESULT_OK, Intent().putExtra("app", app.packageName))
            finish()
        }
        findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
            // The whole current text is passed each time, not just the change, so deleting
            // characters filters by the shorter text.
            override fun afterTextChanged(s: Editable) = adapter.setFilter(s.toString())
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }
}
