/*
 * Shows a grid of quick-setting tiles for Wifi, Bluetooth, Brightness and Sound, each drawn from
 * the device's live state and toggled on tap. Binding reads the current system state to pick the
 * icon and text. The click listener changes that state and then updates the tile. For Wifi and
 * Bluetooth it instead shows a blocking progress dialog and calls notifyDataSetChanged after a
 * delay, so every tile is rebound from the new state. Brightness changes write the system setting
 * and also apply it to the host window, so the screen changes at once.
 */
package com.syviNia.eScanLockdown.model;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syviNia.eScanLockdown.R;
import com.syviNia.eScanLockdown.controller.SettingFragment;
import com.syviNia.eScanLockdown.utilities.Utilities;

import java.util.ArrayList;

/**
 * Each item in data is a label string. Only the four labels checked in binding get an icon or a
 * tap action; any other label only shows its text.
 */
public class SettingAdapter1 extends RecyclerView.Adapter<SettingAdapter1.ViewHolder> {

    /**
     * A raw list whose elements are compared against fixed label strings with equals(); toString()
     * supplies the tile text.
     */
    ArrayList data;
    Context context;
    /**
     * Built from the context in the three-argument constructor; only the Sound tap uses it, to
     * decide whether the ringer may be changed.
     */
    Utilities utilities;
    /**
     * The host's window receives the new screen brightness on a Brightness tap.
     */
    SettingFragment activity;

    /**
     * Leaves all four fields null; binding and getItemCount rely on the values set by the other
     * constructor.
     */
    public SettingAdapter1() {

    }

    public SettingAdapter1(Context context, ArrayList data, SettingFragment activity) {
        this.context = context;
        this.data = data;
        this.activity = activity;
        utilities = new Utilities(context);
    }

    @NonNull
    @Override
    public SettingAdapter1.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


        // Passing false with the parent lets RecyclerView attach the tile itself while the
        // parent's layout params still apply.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_gridview, parent, false);
        SettingAdapter1.ViewHolder viewHolder = new SettingAdapter1.ViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        // The label is shown first; the Brightness and Sound branches overwrite it with the
        // current level or mode name.
        holder.title.setText(data.get(position).toString());
        if (data.get(position).equals("Wifi")) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                holder.image.setImageResource(R.drawable.ic_wifi_green_24dp);
            } else {
                holder.image.setImageResource(R.drawable.ic_signal_wifi_off_black_48dp);
            }
        } else if (data.get(position).equals("Bluetooth")) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter.isEnabled())
                holder.image.setImageResource(R.drawable.ic_bluetooth_green_48dp);
            else
                holder.image.setImageResource(R.drawable.ic_bluetooth_disabled_black_48dp);
        } else if (data.get(position).equals("Brightness")) {
            ContentResolver cResolver = context.getContentResolver();
            try {
                // Binding writes the brightness mode to manual before reading the level, so even
                // displaying the tile changes a system setting.
                Settings.System.putInt(cResolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                int brightness =
                        Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
                // Levels map to three bands: 0–9 Low, 10–175 Medium, 176–255 High. A value outside
                // 0–255 leaves the inflated icon and the label text unchanged.
                if (brightness >= 0 && brightness <= 9) {
                    holder.image.setImageResource(R.drawable.ic_brightness_low_black_24dp);
                    holder.title.setText("Low");
                } else if (brightness >= 10 && brightness <= 175) {
                    holder.image.setImageResource(R.drawable.ic_brightness_medium_green_48dp);
                    holder.title.setText("Medium");
                } else if (brightness >= 176 && brightness <= 255) {
                    holder.image.setImageResource(R.drawable.ic_brightness_high_green_24dp);
                    holder.title.setText("High");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("exception ", e.getMessage());
            }

        } else if (data.get(position).equals("Sound")) {

            // Each ringer mode has its own icon and name; a mode matching none of the three leaves
            // the label text and inflated icon as they were.
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                holder.image.setImageResource(R.drawable.ic_volume_up_green_48dp);
                holder.title.setText("Normal");
            } else if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                holder.title.setText("Mute");
                holder.image.setImageResource(R.drawable.ic_volume_off_black_48dp);
            } else if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                holder.title.setText("Vibrate");
                holder.image.setImageResource(R.drawable.ic_vibration_black_24dp);
            }

        }


        // The listener reads data at the position captured when this holder was bound, and updates
        // this holder's views directly.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stays null unless the Wifi or Bluetooth branch sets it; only those branches show
                // it in a dialog.
                String message = null;
                if (data.get(position).equals("Wifi")) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(false);
                        message = "Turning Off wifi ...";
                    } else {
                        wifiManager.setWifiEnabled(true);
                        message = "Turning On wifi ...";
                    }

                    // The non-cancelable dialog blocks further taps while the radio switches.
                    // After 5 s every tile is rebound so the icon shows the real state.
                    final ProgressDialog progress = new ProgressDialog(context);
                    progress.setMessage(message);
                    progress.setCancelable(false);
                    progress.show();

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            SettingAdapter1.this.notifyDataSetChanged();
                            progress.dismiss();
                        }
                    }, 5000);

                } else if (data.get(position).equals("Bluetooth")) {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    // The icon is switched to the target state before enable or disable is called,
                    // and the rebind 4 s later replaces it with whatever state the adapter then
                    // reports.
                    if (mBluetoothAdapter.isEnabled()) {
                        holder.image.setImageResource(R.drawable.ic_bluetooth_disabled_black_48dp);
                        mBluetoothAdapter.disable();
                        message = "Turning Off Bluetooth ...";

                    } else {
                        holder.image.setImageResource(R.drawable.ic_bluetooth_green_48dp);
                        mBluetoothAdapter.enable();
                        message = "Turning On Bluetooth ...";
                    }

                    final ProgressDialog progress = new ProgressDialog(context);
                    progress.setMessage(message);
                    progress.setCancelable(false);
                    progress.show();

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            SettingAdapter1.this.notifyDataSetChanged();
                            progress.dismiss();
                        }
                    }, 4000);
                } else if (data.get(position).equals("Brightness")) {

                    ContentResolver cResolver = context.getContentResolver();
                    // Fetched before the try block, so a failure here is not caught by the handler
                    // below.
                    Window window = activity.getWindow();
                    try {
                        Settings.System.putInt(cResolver,
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                        int brightness =
                                Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);

                        Log.e("Brightness is ", " " + brightness);

                        // Each tap advances one band: Low goes to 128 (Medium), Medium goes to 255
                        // (High), High goes to 2 (Low). For example, a level of 150 becomes 255
                        // and the tile shows High.
                        if (brightness >= 0 && brightness <= 9) {
                            Settings.System.putInt(cResolver,
                                    Settings.System.SCREEN_BRIGHTNESS, 128);

                            holder.image.setImageResource(R.drawable.ic_brightness_medium_green_48dp);
                            holder.title.setText("Medium");
                        } else if (brightness >= 10 && brightness <= 175) {
                            Settings.System.putInt(cResolver,
                                    Settings.System.SCREEN_BRIGHTNESS, 255);

                            holder.image.setImageResource(R.drawable.ic_brightness_high_green_24dp);
                            holder.title.setText("High");
                        } else if (brightness >= 176 && brightness <= 255) {
                            Settings.System.putInt(cResolver,
                                    Settings.System.SCREEN_BRIGHTNESS, 2);

                            holder.image.setImageResource(R.drawable.ic_brightness_low_black_24dp);
                            holder.title.setText("Low");
                        }
                        // The stored level is read back and scaled into the window's 0–1 range, so
                        // 128 gives about 0.502 and 255 gives 1.0. The window then shows the new
                        // level without waiting for the system setting to take effect.
                        WindowManager.LayoutParams layoutpars = window.getAttributes();
                        float brightnessOne = (float) Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f;
                        layoutpars.screenBrightness = brightnessOne;
                        window.setAttributes(layoutpars);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("exception ", e.getMessage());
                    }
                } else if (data.get(position).equals("Sound")) {


                    // The ringer is changed only when this check passes; otherwise a toast reports
                    // that the feature is unavailable and nothing changes.
                    if (utilities.isSimSlotAvailable()) {

                        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        // The taps cycle through Normal, then Vibrate, then Mute, then Normal
                        // again. Each branch sets both the mode and the matching icon and text so
                        // the tile agrees with the new mode.
                        if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                            audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            holder.title.setText("Vibrate");
                            holder.image.setImageResource(R.drawable.ic_vibration_black_24dp);
                        } else if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                            audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            holder.image.setImageResource(R.drawable.ic_volume_up_green_48dp);
                            holder.title.setText("Normal");
                        } else if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                            audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            holder.title.setText("Mute");
                            holder.image.setImageResource(R.drawable.ic_volume_off_black_48dp);

                        }

                    } else {
                        // The message spans two lines because of the embedded newline.
                        Toast.makeText(context, "Feature not supported.\n (DND not available)."
                                , Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        // One tile per label, in list order.
        return data.size();
    }

    /**
     * Holds the icon and label views of one inflated tile so binding does not look them up again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;


        public ViewHolder(View itemView) {
            super(itemView);
            // Both ids must exist in the tile layout; the bind code calls methods on these views
            // without checking them for null.
            image = itemView.findViewById(R.id.item_app_icon);
            title = itemView.findViewById(R.id.item_app_label);

        }
    }
}
