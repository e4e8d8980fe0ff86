/*
 * Shows one training, chosen by the "training" intent extra, with its title, description, due
 * date, author and a list of exercises. Binding is chained: onCreate binds DataService, that
 * connection's callback binds EventDispatcherService, and that callback calls loadTraining. So
 * dataService is already set when the load starts. The loaded training fills the views on the UI
 * thread, and eventService is handed to the exercise adapter. onDestroy unbinds only the services
 * that actually connected.
 */
package com.galdazo.stella.bio.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.MenuItem
import android.widget.TextView
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.adapters.ExerciseListAdapter
import com.galdazo.stella.bio.cloud.DataService
import com.galdazo.stella.bio.events.EventDispatcherService
import java.text.DateFormat
import java.util.concurrent.TimeUnit

class TrainingActivity : AppCompatActivity() {

    private var eventService: EventDispatcherService?=null
    private var dataService: DataService?=null

    private val tag=javaClass.simpleName

    private val eventServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast assumes the service returns its in-process LocalBinder, so this works only
            // for a local bind.
            eventService = (service as EventDispatcherService.LocalBinder).service
            loadTraining()
        }

        override fun onServiceDisconnected(className: ComponentName) {
        }
    }

    private val dataServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Binding the event service only from here means loadTraining never runs before
            // dataService is set.
            dataService = (service as DataService.CloudLocalBinder).service
            //Service bound - now bind to the event service
            bindService(Intent(this@TrainingActivity, EventDispatcherService::class.java),eventServiceConnection,Context.BIND_AUTO_CREATE)
        }

        override fun onServiceDisconnected(className: ComponentName) {
        }
    }

    private fun loadTraining() {
        val trainingId=intent.getStringExtra("training")
        // Without a training id there is nothing to show, so the activity closes at once.
        if(trainingId==null){
            finish()
            return
        }
        // If dataService is null, nothing subscribes and the screen stays empty.
        dataService?.getTraining(trainingId)?.subscribe({training ->
            this.runOnUiThread{
                title=training.name
                findViewById<TextView>(R.id.content).text=training.description
                findViewById<TextView>(R.id.due_date).clearComposingText()
                // A null or non-positive dueTime leaves the due-date view unchanged. dueTime is in
                // seconds; for example, 86400 becomes 86,400,000 ms before formatting.
                if(training.dueTime!=null && training.dueTime!!>0) {
                    val format = DateFormat.getDateInstance(DateFormat.SHORT)
                    findViewById<TextView>(R.id.due_date).text = getString(R.string.due_date, format.format(java.sql.Date(TimeUnit.SECONDS.toMillis(training.dueTime!!))))
                }
                findViewById<TextView>(R.id.author).clearComposingText()
                if(!training.author.isNullOrBlank()){
                    findViewById<TextView>(R.id.author).text=getString(R.string.training_author,training.author)
                }
                // eventService is non-null here because loadTraining is only called after it
                // connects.
                findViewById<RecyclerView>(R.id.exercise_list).adapter=ExerciseListAdapter(this,training,eventService)
            }
        },
        {error->
            Log.e(tag,"Training ${trainingId} load error",error)
            // A failed load logs the error and closes the screen instead of showing partial data.
            finish()
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_training)
        val layoutManager=LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.exercise_list).layoutManager=layoutManager
        findViewById<RecyclerView>(R.id.exercise_list).addItemDecoration(
                DividerItemDecoration(
                        this,
                        layoutManager.orientation
                )
        )
        // This bind starts the data service, then event service, then load chain.
        bindService(Intent(this, DataService::class.java), dataServiceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // Only connections that actually connected are unbound. Unbinding a connection that was
        // never bound throws IllegalArgumentException.
        if (dataService != null) {
            unbindService(dataServiceConnection)
            dataService = null
        }
        if(eventService!=null){
            unbindService(eventServiceConnection)
            eventService=null
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


}
