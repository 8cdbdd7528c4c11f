/*
 * Shared base for image viewers. It holds views that subclasses look up after inflating, and
 * static state for the single viewer currently on screen. attachViewer swaps a viewer into a
 * container and moves the one shared patient info view into it. The other methods turn codes and
 * counts into label text and visibility. useFullLayout is static, so one flag chooses the layout
 * for every viewer.
 */
package app.measure.loin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.imaging.ScanFrame;

import com.dravevik.eciv1.R;
import com.dravevik.v1.USImageView;
import com.dravevik.v1.USScaleView;

public abstract class ViewerBase {

    public Activity activity;
    public View root;
    public USImageView imageView;
    public USScaleView scaleView;
    public TextView pregnancyLabel;
    public ImageView copyView;

    public LinearLayout controlsLayout;

    public abstract void bind(ScanFrame frame);

    public LinearLayout patientView;
    public TextView liveLabel;
    public TextView countLabel;
    public boolean active = false;

    public static ViewGroup container;
    public static ViewerBase current;
    public static boolean useFullLayout = true;

    /**
     * A null parent does nothing and leaves current unchanged.
     */
    public static void attachViewer(ViewGroup parent, ViewerBase newViewer, View patientInfo) {

        if (parent != null) {
            // Re-attaching the same viewer to the same container returns early without touching
            // any views.
            if (current == newViewer && container != null && container == parent) return;
            container = parent;
            current = newViewer;
            // A view can have only one parent, so the patient info and the viewer root are
            // detached before being added again. The casts require both parents to be
            // LinearLayouts.
            if (patientInfo.getParent() != null) {
                LinearLayout infoParent = (LinearLayout) patientInfo.getParent();
                infoParent.removeView(patientInfo);
            }
            // newViewer.patientView must already be set, which subclasses do while initialising
            // their views.
            current.patientView.addView(patientInfo);
            if (newViewer.root.getParent() != null) {
                LinearLayout rootParent = (LinearLayout) newViewer.root.getParent();
                rootParent.removeView(newViewer.root);
            }
            // The container is emptied so that only the new viewer's root fills it.
            parent.removeAllViews();
            parent.addView(newViewer.root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @SuppressLint("SetTextI18n")
    public void setPregnancyState(int pregState) {

        if (pregnancyLabel != null) {
            // Codes 6, 7 and 8 show yes, no and other; any other code hides the label. Nothing
            // happens when the viewer has no pregnancy label.
            if (pregState == 6) {
                pregnancyLabel.setVisibility(View.VISIBLE);
                pregnancyLabel.setText(activity.getString(R.string.pregstate) + activity.getString(R.string.pregstate_yes));
            } else if (pregState == 7) {
                pregnancyLabel.setVisibility(View.VISIBLE);
                pregnancyLabel.setText(activity.getString(R.string.pregstate) + activity.getString(R.string.pregstate_no));
            } else if (pregState == 8) {
                pregnancyLabel.setVisibility(View.VISIBLE);
                pregnancyLabel.setText(activity.getString(R.string.pregstate) + activity.getString(R.string.pregstate_other));
            } else {
                pregnancyLabel.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    public void setFrameCount(int index, int count) {

        // setFrameCount(3, 10) shows "3/10"; countLabel must have been set by the subclass.
        countLabel.setText(index + "/" + count);
    }

    public void setMode(int mode) {

        // Only measure mode 30003 paints the label yellow.
        if (mode == 30003) {
            liveLabel.setTextColor(Color.YELLOW);
        } else {
            liveLabel.setTextColor(Color.WHITE);
        }
        // 30001 only sets the live text. 30002 (edit) shows the patient area and controls, and
        // 30003 (measure) makes them INVISIBLE so they keep their space. 30004 shows the patient
        // area but leaves the controls as they were. Any other code means freeze. The patient area
        // is changed only with the full layout.
        if (mode == 30001) {
            liveLabel.setText(root.getResources().getString(R.string.live));
        } else if (mode == 30002) {
            liveLabel.setText(root.getResources().getString(R.string.edit));
            if (useFullLayout) {
                patientView.setVisibility(View.VISIBLE);
            }
            if (controlsLayout != null) {
                controlsLayout.setVisibility(View.VISIBLE);
            }
        } else if (mode == 30003) {
            liveLabel.setText(root.getResources().getString(R.string.measure));
            if (useFullLayout) {
                patientView.setVisibility(View.INVISIBLE);
            }
            if (controlsLayout != null) {
                controlsLayout.setVisibility(View.INVISIBLE);
            }
        } else if (mode == 30004) {
            liveLabel.setText(root.getResources().getString(R.string.live));
            if (useFullLayout) {
                patientView.setVisibility(View.VISIBLE);
            }
        } else {
            liveLabel.setText(root.getResources().getString(R.string.freeze));
            if (useFullLayout) {
                patientView.setVisibility(View.VISIBLE);
            }
            if (controlsLayout != null) {
                controlsLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
