/*
 * Binds a list of saved speedometer trips to rows of the lv_history layout in a RecyclerView, one
 * row per element of the list given to the constructor. The constructor reads the speed unit and
 * the text color from DataDGSavingPrefs once, so a preference changed later shows only in a newly
 * built adapter. onCreateViewHolder inflates a row, and MyViewHolder looks up its text views once.
 * onBindViewHolder then fills them with the trip's name, addresses, formatted start and end times,
 * duration, speeds and distance. A tap on a row records its position and its trip in fields of the
 * adapter.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.AppDGController;

import com.galrilix.gps.speedometer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import models.SpeedometerHistoryDGModel;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.MyViewHolder> {

    private Context context;
    /**
     * Position of the last tapped row, read back from the row's tag; it stays 0 until a row is
     * tapped.
     */
    public int clickedPosition;

    /**
     * Overwritten by every onBindViewHolder call, so it holds whichever trip was bound last, not a
     * selection.
     */
    private SpeedometerHistoryDGModel speedometerHistoryDGModel;
    private ArrayList<SpeedometerHistoryDGModel> speedometerHistoryDGModels;
    private SpeedometerHistoryDGModel clickedSpeedometerHistoryDGModel = null;
    /**
     * The constructor always replaces both unit strings with versions that start with a space, so
     * they can be appended straight after a number, as in "3.14" + " km/h".
     */
    private String speedUnit = "km/h";
    private String distanceUnit = "km";
    public int textColor;
    private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

    public HistoryListAdapter(Context context, ArrayList<SpeedometerHistoryDGModel> speedometerHistoryDGModels) {
        this.context = context;
        // A stored "speedo_unit" of "k" in any case, or no stored value at all since the default
        // is "k", gives kilometres per hour; any other value gives miles per hour.
        speedUnit = AppDGController.getDataDGSavingPrefs().getStringPrefValue(context, "speedo_unit", "k").equalsIgnoreCase("k") ? " km/h" : " m/h";
        // The distance unit follows the speed unit rather than having a preference of its own.
        distanceUnit = speedUnit.equalsIgnoreCase(" km/h") ? " km" : " miles";
        // The hex color is used only when no "speedo_text_color" has been stored.
        textColor = AppDGController.getDataDGSavingPrefs().getIntPrefValue(context, "speedo_text_color", Color.parseColor("#15b8ff"));
        this.speedometerHistoryDGModels = speedometerHistoryDGModels;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.lv_history, parent, false);
        return new MyViewHolder(row);
    }

    /**
     * Splits a millisecond count into hours, minutes and seconds: 3,725,000 ms gives 1 h, 62 − 60
     * = 2 min and 3725 − 120 − 3600 = 5 s, which formats as "01:02:05".
     */
    public String formatTimeUnit(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        // Subtracting the whole hours keeps minutes in 0–59. The seconds line below does the same
        // with whole minutes and hours.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes) - TimeUnit.HOURS.toSeconds(hours);

        // Hours are not wrapped at 24, so 90,000,000 ms prints as "25:00:00".
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        speedometerHistoryDGModel = speedometerHistoryDGModels.get(position);
        holder.tvTitle.setTextColor(textColor);
        holder.tvTitle.setText(speedometerHistoryDGModel.getName());
        holder.tvFromAddress.setText(speedometerHistoryDGModel.getStartAddress());
        holder.tvEndAddress.setText(speedometerHistoryDGModel.getEndAddress());
        holder.tvStartTime.setText(_sdfWatchTime.format(speedometerHistoryDGModel.getStartTime()));
        holder.tvEndTime.setText(_sdfWatchTime.format(speedometerHistoryDGModel.getEndTime()));
        // formatTimeUnit treats the stored duration as milliseconds.
        holder.tvDuration.setText(formatTimeUnit((long) speedometerHistoryDGModel.getDuration()));
        // Locale.ENGLISH keeps a dot as the decimal separator on every device, and %.2f rounds to
        // two places, so 3.14159 shows as "3.14 km/h".
        holder.tvAverageSpeed.setText((String.format(Locale.ENGLISH,"%.2f", speedometerHistoryDGModel.getAverageSpeed())) + speedUnit);
        holder.tvMaxSpeed.setText((String.format(Locale.ENGLISH,"%.2f", speedometerHistoryDGModel.getMaxSpeed())) + speedUnit);
        holder.tvDistance.setText((String.format(Locale.ENGLISH,"%.2f", speedometerHistoryDGModel.getDistance())) + distanceUnit);

        // The tag is set again on each bind, so a reused row always carries the position it
        // currently shows. Each bind also replaces the click listener.
        holder.row.setTag(position);
        holder.row.setOnClickListener(view -> {
            // The position comes from the tag rather than the bind parameter, so the listener
            // reads whatever position the row was last bound to.
            clickedPosition = (int) view.getTag();
            clickedSpeedometerHistoryDGModel = speedometerHistoryDGModels.get(clickedPosition);
        });
    }

    @Override
    public int getItemCount() {
        return speedometerHistoryDGModels.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private View row;
        private TextView tvTitle, tvFromAddress, tvEndAddress, tvDistance,tvDuration, tvMaxSpeed, tvAverageSpeed, tvStartTime, tvEndTime;

        MyViewHolder(View row) {
            super(row);
            this.row = row;

            tvTitle = row.findViewById(R.id.tvTitle);
            tvFromAddress = this.row.findViewById(R.id.tvFromAddress);
            tvEndAddress = this.row.findViewById(R.id.tvEndAddress);
            tvDistance = this.row.findViewById(R.id.tvDistance);
            tvDuration = this.row.findViewById(R.id.tvDuration);
            tvMaxSpeed = this.row.findViewById(R.id.tvMaxSpeed);
            tvAverageSpeed = this.row.findViewById(R.id.tvAverageSpeed);
            tvStartTime = this.row.findViewById(R.id.tvStartTime);
            tvEndTime = this.row.findViewById(R.id.tvEndTime);

        }
    }
}
