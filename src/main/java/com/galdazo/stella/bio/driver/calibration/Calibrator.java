/*
 * Keeps one ChannelCalibration for each of eight channels and persists the whole array with Java
 * serialization to the app-private file "calibration.map". The constructor first fills defaults,
 * then replaces the array with whatever the file deserializes to. A missing file keeps the
 * defaults, and any other read or cast failure is logged and also keeps them. Each setCalibration
 * stores by the calibration's own channel index and rewrites the entire file.
 */
package com.galdazo.stella.bio.driver.calibration;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Calibrator {
  private static final String TAG = Calibrator.class.getSimpleName();

  private final Context context;
  private ChannelCalibration[] channels;


  public Calibrator(Context context) {
    this.context = context;
    // Defaults are built before the load so that a failed load still leaves eight usable entries.
    channels = new ChannelCalibration[8];
    for (int i = 0; i < channels.length; i++) {
      channels[i] = new ChannelCalibration(i);
    }
    ObjectInputStream ois = null;
    try {
      ois = new ObjectInputStream(context.openFileInput("calibration.map"));
      // The loaded array replaces the defaults as a whole, with no merge per channel.
      channels = (ChannelCalibration[]) ois.readObject();
    } catch (FileNotFoundException e) {
      Log.i(TAG, "No calibration map");
    } catch (Exception e) {
      Log.e(TAG, "Bad calibration map format", e);
    } finally {
      if (ois != null) {
        try {
          ois.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void saveMap() {
    ObjectOutputStream oos = null;
    try {
      // MODE_PRIVATE replaces any earlier file, so each save writes the full current array.
      oos = new ObjectOutputStream(context.openFileOutput("calibration.map", Context.MODE_PRIVATE));
      oos.writeObject(channels);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (oos != null) {
        try {
          oos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }


  public ChannelCalibration getCalibration(int channelId) {
    return channels[channelId];
  }

  public void setCalibration(ChannelCalibration channel) {
    // The index comes from the object itself; an index outside the array throws before anything is
    // saved.
    channels[channel.channel] = channel;
    saveMap();
  }
}
