/*
 * Shows Training items as rows of the training_item layout under the trainings title. Bind fills
 * in the name, description, whole minutes, exercise count, an optional short due date and an icon.
 * A click opens TrainingActivity with the training's id. While hasMore is true, the more action
 * opens AllTrainingsActivity; otherwise there is none.
 */
package com.galdazo.stella.bio.adapters

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.activities.AllTrainingsActivity
import com.galdazo.stella.bio.activities.TrainingActivity
import com.galdazo.stella.bio.cloud.Training
import com.squareup.picasso.Picasso
import java.sql.Date
import java.text.DateFormat
import java.util.concurrent.TimeUnit

class TrainingsSection(private val context: Activity) :
        Section<Training>() {

    /**
     * Read each time moreAction is called; false makes it return null.
     */
    var hasMore: Boolean = true

    override fun getHolder(view: View): BindingViewHolder<Training> = object : BindingViewHolder<Training>(view) {
        val name: TextView = view.findViewById(R.id.title)
        val description: TextView = view.findViewById(R.id.content)
        val totalTime: TextView = view.findViewById(R.id.total_time)
        val exerciseCount: TextView = view.findViewById(R.id.exercise_count)
        val dueDate: TextView = view.findViewById(R.id.due_date)
        val icon: ImageView = view.findViewById(R.id.icon)
        override fun bind(data: Training) {
            name.text = data.name
            description.text = data.description
            // totalTime is in seconds and toMinutes truncates, so 150 becomes 2.
            totalTime.text = context.getString(R.string.time_min, TimeUnit.SECONDS.toMinutes(data.totalTime.toLong()))
            exerciseCount.text = data.exercises.size.toString()
            // The default image is set first and stays when icon is null.
            icon.setImageResource(R.drawable.ic_videogame_asset_black_48dp)
            data.icon?.let {
                Picasso.with(context).load(it).placeholder(R.drawable.ic_videogame_asset_black_48dp).into(icon)
            }
            // Cleared first so a recycled row shows no stale date when dueTime is null or not
            // positive.
            dueDate.text = ""
            val due = data.dueTime
            if (due != null && due > 0) {
                val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
                // dueTime is in seconds since the epoch, so 86400 becomes 86,400,000 ms.
                dueDate.text = context.getString(R.string.due_date, dateFormat.format(Date(TimeUnit.SECONDS.toMillis(due))))
            }
            view.setOnClickListener {
                val intent = Intent(context, TrainingActivity::class.java)
                // The activity receives only the id, under the training key.
                intent.putExtra("training", data.id)
                context.startActivity(intent)
            }
        }
    }

    override fun moreAction(): (() -> Unit)? = if (hasMore) {
        {
            val intent = Intent(context, AllTrainingsActivity::class.java)
            context.startActivity(intent)
        }
    } else null

    override fun getEmptyMessage(): String = context.getString(R.string.no_tranings)

    override fun getLayout(): Int = R.layout.training_item

    override fun getName(): String = context.getString(R.string.trainings_section_title)
}
