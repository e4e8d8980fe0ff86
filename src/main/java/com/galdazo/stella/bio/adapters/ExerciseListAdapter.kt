/*
 * Binds each exercise of one training into RecyclerView rows with its name, description, muscle
 * count, duration, body part and app icon, plus a start button that opens ExerciseActivity.
 * onCreateViewHolder inflates exercise_item, and onBindViewHolder fills that row from the exercise
 * at the given position. When an event service is given and it has an app profile for the
 * exercise's appId, that profile's name and description replace the exercise's own. The package
 * manager and the inflater are fetched from the hosting activity on first use.
 */
package com.galdazo.stella.bio.adapters

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.activities.ExerciseActivity
import com.galdazo.stella.bio.cloud.Training
import com.galdazo.stella.bio.cloud.TrainingExercise
import com.galdazo.stella.bio.events.EventDispatcherService
import com.squareup.picasso.Picasso
import io.realm.RealmList
import java.util.concurrent.TimeUnit

class ExerciseListAdapter(
        private val context: Activity,
        private val training: Training,
        private val eventService: EventDispatcherService?)
    : RecyclerView.Adapter<ExerciseHolder>()
{
    private val pm: PackageManager by lazy {
        context.packageManager
    }

    private val inflater: LayoutInflater by lazy {
        LayoutInflater.from(context)
    }
    /**
     * The same list backs both the item count and the bound positions, so a position is an index
     * into training.exercises.
     */
    private val exercises: RealmList<TrainingExercise> = training.exercises

    override fun getItemCount(): Int = exercises.size

    override fun onBindViewHolder(holder: ExerciseHolder, position: Int) {
        // A null element leaves the holder's views as they were.
        val exercise = exercises[position] ?: return
        holder.name.text = exercise.name
        holder.description.text = exercise.description

        if(eventService != null) {
            val appProfile = eventService.getAppProfile(exercise.appId)
            if(appProfile != null) {
                holder.name.text = appProfile.name?.get()
                holder.description.text = appProfile.shortDescription.get()
            }
        }

        // Counts only steps whose type is "channel": three steps with two of that type show 2.
        val totalMuscleCount = exercise.steps
                .filter { it.type == "channel" }
                .size
        holder.muscleCount.text = totalMuscleCount.toString()

        // Whole minutes, truncated: a duration of 150 seconds shows 2.
        val minutes = TimeUnit.SECONDS.toMinutes(exercise.duration.toLong())
        holder.time.text = context.getString(R.string.time_min, minutes)

        holder.exercisePosition.text = exercise.position

        // Body part views are hidden first so a recycled holder doesn't keep the previous
        // exercise's body part when this one has none.
        holder.bodyPartName.clearComposingText()
        holder.bodyPartName.visibility = View.GONE
        holder.bodyPartIcon.visibility = View.GONE

        val bodyPart = exercise.bodyPart
        if(bodyPart != null) {
            holder.bodyPartName.visibility = View.VISIBLE
            holder.bodyPartName.text = bodyPart

            val icon = exercise.bodyPartIcon
            if( ! icon.isNullOrEmpty()) {
                holder.bodyPartIcon.visibility = View.VISIBLE
                Picasso
                        .with(context)
                        .load(exercise.bodyPartIcon)
                        .placeholder(R.drawable.ic_help_white_24dp)
                        .into(holder.bodyPartIcon)
            }
        }

        // The exercise can only be started when it has guide steps or biofeedback steps
        var startVisibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the button's space in the row.
        if(exercise.steps.isEmpty()) {
            val biofeedback = exercise.biofeedback
            if(biofeedback?.steps == null || biofeedback.steps.isEmpty()) {
                startVisibility = View.INVISIBLE
            }
        }
        holder.startButton.visibility = startVisibility

        holder.startButton.setOnClickListener {
            val intent = Intent(context, ExerciseActivity::class.java)
            intent.putExtra("training", training.id)
            // The position captured at bind time is sent as the exercise index, and the result
            // comes back to the hosting activity under request code 1.
            intent.putExtra("exercise", position)
            context.startActivityForResult(intent, 1)
        }

        try {
            // Shows the launcher icon of the installed package named by appId, or a generic game
            // icon when no such package is installed.
            val iconDrawable = pm.getApplicationIcon(exercise.appId)
            holder.icon.setImageDrawable(iconDrawable)
        } catch (e: PackageManager.NameNotFoundException) {
            holder.icon.setImageResource(R.drawable.ic_videogame_asset_black_48dp)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExerciseHolder {
        val view = inflater.inflate(R.layout.exercise_item, parent, false)
        return ExerciseHolder(view)
    }
}
