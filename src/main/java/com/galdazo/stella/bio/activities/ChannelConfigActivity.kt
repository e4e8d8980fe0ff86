/*
 * Lets the user choose a key mode and one or more key codes for one channel of a profile, then
 * hands them back to the caller as a result intent. onCreate reads the profile and channel from
 * the launching intent, labels and tints the channel header, and binds to EventDispatcherService.
 * Once connected, the stored channel config fills in the mode radio buttons and the selected keys.
 * List taps edit selectedKeyCodes, and the save button packs the checked mode and those codes into
 * the result along with the profile and channel. The binding made in onCreate is released in
 * onDestroy.
 */
package com.galdazo.stella.bio.activities

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import com.galdazo.stella.bio.ChannelColors
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.adapters.KeyListAdapter
import com.galdazo.stella.bio.events.EventDispatcherService
import com.galdazo.stella.bio.keys.KeyCode
import com.galdazo.stella.bio.profiles.ChannelConfig
import com.galdazo.stella.bio.profiles.KeyMode

class ChannelConfigActivity: AppCompatActivity() {

    private var profileId: String? = null
    /**
     * Set from getIntExtra with a default of 0, so it is never null after onCreate; the service
     * callback depends on this when it uses !!.
     */
    private var channelId: Int? = null

    private var serviceConnection: ServiceConnection? = null

    private val adapter: KeyListAdapter by lazy {
        KeyListAdapter(this)
    }

    /**
     * Shared by three paths: the service callback replaces it with the stored codes, list taps
     * edit it, and the save button sends it as the "code" extra.
     */
    private val selectedKeyCodes = ArrayList<KeyCode>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_channel_config)

        val keyList = findViewById<ListView>(R.id.key_list)

        keyList.adapter = adapter

        // Return result intent
        val resultIntent = Intent()

        // Handle incoming intent
        this.profileId = intent.getStringExtra("profile")

        resultIntent.putExtra("profile", profileId)

        // A missing "step" extra becomes channel 0. The header shows the number plus one, so step
        // 2 is shown as channel 3.
        this.channelId = intent.getIntExtra("step", 0)

        val channelId = this.channelId

        if(channelId != null) {

            val channelIndTv = findViewById<TextView>(R.id.channel_id)
            channelIndTv.text = getString(R.string.channel_title, channelId + 1)

            val channelIndCol = findViewById<ImageView>(R.id.channel_color)

            // channelId is used directly as an index into ChannelColors.COLORS, so it must lie
            // within that range.
            channelIndCol.drawable.setColorFilter(ChannelColors.COLORS[channelId], PorterDuff.Mode.SRC_IN)

            resultIntent.putExtra("step", channelId)

        }

        serviceConnection = object: ServiceConnection {

            var dispatcherService: EventDispatcherService? = null

            override fun onServiceConnected(className: ComponentName, service: IBinder) {

                // This cast assumes the bound service hands back its LocalBinder, which holds only
                // when the service runs in this process.
                val binder = service as EventDispatcherService.LocalBinder

                this.dispatcherService = binder.getService()

                this.dispatcherService?.let {

                    val channelConfig: ChannelConfig? = it.getChannelConfig(profileId, this@ChannelConfigActivity.channelId!!)

                    channelConfig?.let {

                        // Any mode not listed here maps to null and goes to the fallback below.
                        val modeBtn: RadioButton? = when(channelConfig.mode) {
                            KeyMode.SINGLE -> findViewById<RadioButton>(R.id.single_press)
                            KeyMode.HOLD -> findViewById<RadioButton>(R.id.hold_mode)
                            KeyMode.REPEAT -> findViewById<RadioButton>(R.id.repeat_mode)
                            KeyMode.SINGLE_INVERTED -> findViewById<RadioButton>(R.id.single_inverted)
                            KeyMode.REVERSIBLE -> findViewById<RadioButton>(R.id.reversible_mode)

                            else -> null
                        }

                        if(modeBtn != null) {
                            modeBtn.isChecked = true
                        }
                        else {
                            // For an unmatched mode, Single Press is checked and the config's mode
                            // is rewritten to SINGLE, so the screen and the config agree.
                            val singlePressRb = findViewById<RadioButton>(R.id.single_press)

                            singlePressRb.isChecked = true

                            channelConfig.mode = KeyMode.SINGLE
                        }

                        // Clearing before adding means a repeated connection replaces the keys
                        // rather than duplicating them.
                        selectedKeyCodes.clear()
                        selectedKeyCodes.addAll(channelConfig.keyCodes.map { KeyCode.getKeyCode(it) })

                        val keyNames: String = selectedKeyCodes.joinToString(", ") { it.niceName() }

                        val selectedKeyText = findViewById<TextView>(R.id.selected_key)

                        selectedKeyText.text = getString(R.string.selected_key, keyNames)

                    }

                }

            }

            override fun onServiceDisconnected(className: ComponentName) {

            }

        }

        // Bind to the event dispatcher service
        val intent = Intent(this, EventDispatcherService::class.java)
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

        val saveBtn = findViewById<Button>(R.id.save_button)

        saveBtn.setOnClickListener(View.OnClickListener {

            // The first checked button in this order wins. If none is checked, the "mode" extra is
            // left out of the result.
            val modeBtn: KeyMode? = when {
                findViewById<RadioButton>(R.id.hold_mode).isChecked -> KeyMode.HOLD
                findViewById<RadioButton>(R.id.single_press).isChecked -> KeyMode.SINGLE
                findViewById<RadioButton>(R.id.repeat_mode).isChecked -> KeyMode.REPEAT
                findViewById<RadioButton>(R.id.single_inverted).isChecked -> KeyMode.SINGLE_INVERTED
                findViewById<RadioButton>(R.id.reversible_mode).isChecked -> KeyMode.REVERSIBLE

                else -> null
            }

            modeBtn?.let {
                resultIntent.putExtra("mode", modeBtn.name)
            }

            // The codes are sent even when the list is empty.
            resultIntent.putIntegerArrayListExtra("code", ArrayList(selectedKeyCodes.map { it.code }))

            setResult(Activity.RESULT_OK, resultIntent)

            finish()
        })

        val selectSingleKeyLs = findViewById<ListView>(R.id.key_list)
        selectSingleKeyLs.setOnItemClickListener { _, _, position, _ ->
            val item = adapter.getItem(position) as KeyListAdapter.KeyItem

            val reversibleModeRb = findViewById<RadioButton>(R.id.reversible_mode)

            // Outside reversible mode, each tap replaces the selection with one key. In reversible
            // mode up to two keys build up, and a third tap starts over: tapping A, then B, then C
            // gives [A], then [A, B], then [C].
            if(!reversibleModeRb.isChecked || selectedKeyCodes.size >= 2) {
                selectedKeyCodes.clear()
            }

            selectedKeyCodes.add(item.keyCode)

            val keyNames: String = selectedKeyCodes.joinToString(", ") { it.niceName() }

            val selectedKeyText = findViewById<TextView>(R.id.selected_key)

            selectedKeyText.text = getString(R.string.selected_key, keyNames)

        }

    }

    /**
     * This pairs with the bindService call in onCreate; serviceConnection is assigned before
     * binding.
     */
    override fun onDestroy() {

        serviceConnection?.let {
            unbindService(it)
        }

        super.onDestroy()

    }

}
