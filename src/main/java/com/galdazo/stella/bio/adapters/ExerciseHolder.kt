/*
 * Caches every view of one exercise row when the holder is created, so an adapter can fill them
 * while binding. These cover the icon, name, description, time, muscle count, position, start
 * button and body part.
 */
package com.galdazo.stella.bio.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.galdazo.stella.bio.R

class ExerciseHolder(view: View): RecyclerView.ViewHolder(view) {

  val icon: ImageView = view.findViewById(R.id.icon)
  val name: TextView = view.findViewById(R.id.title)
  val description: TextView = view.findViewById(R.id.descr)
  val time: TextView = view.findViewById(R.id.time)
  val muscleCount: TextView = view.findViewById(R.id.muscle_count)
  val exercisePosition: TextView = view.findViewById(R.id.position)
  var startButton: ImageView = view.findViewById(R.id.start)
  val bodyPartIcon: ImageView = view.findViewById(R.id.body_part_icon)
  val bodyPartName: TextView = view.findViewById(R.id.body_part_name)

}
