/*
 * Builds one list row per stored record and picks the row layout from the probe type of the
 * record's frame. Loin rows (probe types 12 and 14) show id, back fat and loin depth, computed
 * from layer positions and the record's calibration. They also show a loin area, estimated by
 * sampling the record's outline on a 10-pixel grid. Other rows show id, breed, pregnancy state and
 * note. getView builds a fresh holder per row and binds new click and touch listeners to that
 * holder and position, passing this adapter to each.
 */
package app.measure.loin;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.text.TextHelper;
import com.dravevik.eciv1.R;
import com.dravevik.v1.MainActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ItemAdapter extends BaseAdapter {
    /**
     * Backing list read by getCount and getView; its size is the row count.
     */
    public List<GalleryItem> items;
    public MainActivity activity;
    public float downX;
    public float downY;
    public Button clearButton = null;
    public Button editButton = null;

    public ItemAdapter(MainActivity activity, List<GalleryItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, rather than the GalleryItem at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View mView;
        // Probe types 12 and 14 select the loin layout; every other type falls to the
        // pregnancy-state layout.
        boolean loinOn = MainActivity.probeTypeFromSsid(items.get(position).frame.probe.presetSpec) == 12
                | MainActivity.probeTypeFromSsid(items.get(position).frame.probe.presetSpec) == 14;
        if(loinOn) {
            LoinHolder loinHolder = new LoinHolder();
            // A new row is inflated on every call and convertView is ignored, so each row starts
            // from layout defaults and needs no reset of background or texts.
            mView = View.inflate(activity, R.layout.listview_item_loin, null); //该方法把这个XML文件转换成对应的View（显示在屏幕上的View）
            loinHolder.idText = mView.findViewById(R.id.loin_id);
            loinHolder.genderText = mView.findViewById(R.id.loin_gender);
            TextView weightText = mView.findViewById(R.id.loin_weight);
            TextView batchText = mView.findViewById(R.id.loin_batch);
            loinHolder.backFactText = mView.findViewById(R.id.loin_backfact);
            loinHolder.loinDepthText = mView.findViewById(R.id.loin_loindepth);
            loinHolder.loinAreaText = mView.findViewById(R.id.loin_loinarea);
            TextView farrowingText = mView.findViewById(R.id.loin_farrowingno);
            loinHolder.timeText = mView.findViewById(R.id.loin_time);
            loinHolder.editButton = mView.findViewById(R.id.loin_edit);
            // The edit and clear listeners capture this row's position and holder, so they act on
            // the record this row was built for.
            loinHolder.editButton.setOnClickListener(new ItemClickListener(this,position,loinHolder));
            loinHolder.clearButton = mView.findViewById(R.id.loin_clear);
            loinHolder.clearButton.setOnClickListener(new ItemActionListener(this, position,loinHolder));
            mView.setTag(loinHolder);
            // Odd positions are shaded grey to give alternating stripes; even rows keep the
            // layout's background.
            if (position % 2 == 1) {
                mView.setBackgroundColor(Color.parseColor("#cccccc"));
            }
            loinHolder.idText.setText(activity.getString(R.string.id)+items.get(position).patient.patientId);
            // The gender label is always the Female string; the record is not consulted.
            loinHolder.genderText.setText(activity.getString(R.string.gender)+activity.getString(R.string.Female));
            // Labels are set with empty values first, so a record without settings still shows all
            // three captions.
            loinHolder.backFactText.setText(activity.getString(R.string.BackFact)+" : ");
            loinHolder.loinDepthText.setText(activity.getString(R.string.LoinDepth)+" : ");
            loinHolder.loinAreaText.setText(activity.getString(R.string.LoinArea)+" : ");
            if (items.get(position).settings != null) {
                double cal = items.get(position).settings.cal;
                DecimalFormat decimalFormat=new DecimalFormat("##0.0");
                String backFact = "";
                String loinDepth = "";
                String loinArea = "";
                // Back fat is layer two minus layer one, scaled by cal; e.g. layers 2 and 100 with
                // cal 0.1 give 98 × 0.1 = "9.8mm". A layerTwo of zero or below, such as -100,
                // leaves the value empty.
                if (items.get(position).settings.layerTwo > 0)
                    backFact =TextHelper.newBuilder("").append(decimalFormat.format((items.get(position).settings.layerTwo - items.get(position).settings.layerOne) * cal)).append("mm").toString();
                // Loin depth is layer three minus layer two, scaled by cal; e.g. 200 and 100 with
                // cal 0.1 give "10.0mm". A non-positive layerThree leaves it blank.
                if (items.get(position).settings.layerThree > 0)
                    loinDepth = TextHelper.newBuilder("").append(decimalFormat.format((items.get(position).settings.layerThree - items.get(position).settings.layerTwo) * cal)).append("mm").toString();
                loinHolder.backFactText.setText(activity.getString(R.string.BackFact)+" : "+backFact);
                loinHolder.loinDepthText.setText(activity.getString(R.string.LoinDepth)+" : "+loinDepth);
                int pixel = 0;
                RectF rectF = new RectF();
                Path mPath;
                double loinAreaDouble = 0;
                // A null outline skips the area estimate, and the area value stays empty.
                if (items.get(position).settings.customPath.toPath() != null){
                    mPath = items.get(position).settings.customPath.toPath();
                    mPath.computeBounds(rectF, true);
                    Region region = new Region();
                    // The path is clipped to its bounds, truncated to whole pixels, before it
                    // becomes a region.
                    region.setPath(mPath, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
                    // count sample points on a 10px grid that fall inside the outlined area
                    for (int j = 0; j < activity.screenWidth/10.0F; j++) {
                        for (int k = 0; k < activity.screenHeight/10.0F; k++) {

                            // The grid spans the full screen size from the activity, but only
                            // points inside the clipped region count.
                            if (region.contains(j * 10, k * 10))
                                pixel++;
                        }
                    }
                    if (pixel!=0) {
                        // Each hit stands for a 10 × 10 = 100 px² cell. The total is multiplied by
                        // cal squared and divided by 100 to go from mm² to cm²; e.g. 50 hits with
                        // cal 0.2 give 50 × 100 × 0.04 / 100 = 2.0 cm². With no hits the area
                        // stays blank.
                        loinAreaDouble = (float) (pixel * 100 * cal * cal / 100.0);
                        decimalFormat= new DecimalFormat("##0.0");
                        loinArea =TextHelper.newBuilder("").append(decimalFormat.format(loinAreaDouble)).append("cm²").toString();
                    }
                }
                loinHolder.loinAreaText.setText(activity.getString(R.string.LoinArea)+" : "+loinArea);
            }
            // The fixed pattern and Locale.CHINA mean the time text does not follow the device
            // locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            loinHolder.timeText.setText(format.format(items.get(position).frame.timestamp));
            mView.setClickable(true);
            // The touch listener receives the holder but not the position, unlike the button
            // listeners.
            mView.setOnTouchListener(new ItemTouchListener(this,loinHolder));
       }else{
            PregStateHolder pregStateHolder = new PregStateHolder();

            mView = View.inflate(activity, R.layout.listview_item_pregstate, null); //该方法把这个XML文件转换成对应的View（显示在屏幕上的View）
            pregStateHolder.idText = mView.findViewById(R.id.pregstate_id);
            pregStateHolder.breedText = mView.findViewById(R.id.pregstate_breed);
            pregStateHolder.pregStateText = mView.findViewById(R.id.pregstate_pregstate);
            pregStateHolder.annoteText = mView.findViewById(R.id.pregstate_annote);
            pregStateHolder.timeText = mView.findViewById(R.id.pregstate_time);
            pregStateHolder.clearButton = mView.findViewById(R.id.pregstate_clear);
            // Clear and edit use different listener types from the loin row, each bound to this
            // position and holder.
            pregStateHolder.clearButton.setOnClickListener(new RemoveClickListener(this, position,pregStateHolder));
            pregStateHolder.editButton = mView.findViewById(R.id.pregstate_edit);
            pregStateHolder.editButton.setOnClickListener(new PregStateClickListener(this,position,pregStateHolder));
            mView.setTag(pregStateHolder);
            if (position % 2 == 1) {
                mView.setBackgroundColor(Color.parseColor("#cccccc"));
            }
            GalleryItem item = items.get(position);
            PatientRecord patient = item.patient;
            pregStateHolder.idText.setText(activity.getString(R.string.id)+patient.patientId);
            pregStateHolder.breedText.setText(activity.getString(R.string.breed)+patient.breed);
            // Pregnancy codes 6, 7 and 8 map to yes, no and other; any other code leaves the state
            // text as the layout default.
            if(items.get(position).patient.pregnancy==6) {
                pregStateHolder.pregStateText.setText(activity.getString(R.string.pregstate) + activity.getString(R.string.pregstate_yes));
            }else  if(items.get(position).patient.pregnancy==7) {
                pregStateHolder.pregStateText.setText(activity.getString(R.string.pregstate) + activity.getString(R.string.pregstate_no));
            }else  if(items.get(position).patient.pregnancy==8) {
                pregStateHolder.pregStateText.setText(activity.getString(R.string.pregstate) + activity.getString(R.string.pregstate_other));
            }
            pregStateHolder.annoteText.setText(activity.getString(R.string.note)+patient.remark);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            pregStateHolder.timeText.setText(format.format(item.frame.timestamp));
            mView.setClickable(true);
            mView.setOnTouchListener(new SwipeTouchListener(this,pregStateHolder));
        }
        return mView;
    }

    /**
     * View references for one pregnancy-state row, stored as the row tag and passed to that row's
     * listeners.
     */
    public final class PregStateHolder {
        public TextView idText;
        public TextView breedText;
        public TextView pregStateText;
        public TextView annoteText;
        public TextView timeText;
        public Button clearButton;
        public Button editButton;
    }

    /**
     * View references for one loin row, stored as the row tag and passed to that row's listeners.
     */
    public final class LoinHolder {
        public TextView idText;
        public TextView genderText;
        public TextView backFactText;
        public TextView loinDepthText;
        public TextView loinAreaText;
        public TextView timeText;
        public Button editButton;
        public Button clearButton;
    }
}
