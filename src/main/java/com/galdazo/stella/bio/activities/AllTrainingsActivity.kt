/*
 * Shows the user's full training list in one section of the shared list adapter, with the
 * section's "more" entry turned off. onCreate adds the section to the adapter, attaches the
 * adapter to the RecyclerView and binds DataService. Once the service connects, its trainings
 * arrive on the main thread, replace the section's contents and refresh the list. onDestroy
 * unbinds the same connection.
 */
package com.galdazo.stella.bio.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.adapters.MainAdapter
import com.galdazo.stella.bio.adapters.TrainingsSection
import com.galdazo.stella.bio.cloud.DataService
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Every training of the user, without the main screen's "more".
 */
class AllTrainingsActivity : AppCompatActivity() {

    private val tag = javaClass.simpleName
    private val adapter by lazy { MainAdapter(this) }
    /**
     * Created on first use in onCreate, with hasMore switched off, unlike the section on the main
     * screen.
     */
    private val trainingsSection by lazy { TrainingsSection(this).apply { hasMore = false } }

    private val dataConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            (service as DataService.CloudLocalBinder).service.getTrainings()
                    .observeOn(AndroidSchedulers.mainThread()).subscribe({
                        trainingsSection.replace(it)
                        adapter.notifyDataSetChanged()
                    }, { Log.e(tag, "Trainings load error", it) })
        }

        override fun onServiceDisconnected(className: ComponentName) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        adapter.addSection(trainingsSection)
        val list = findViewById<RecyclerView>(R.id.main_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        bindService(Intent(this, DataService::class.java), dataConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        unbindService(dataConnection)
        super.onDestroy()
    }
}
