/*
 * Shows a borderless, full-width dialog that offers a purchase, with a close button, a purchase
 * button and a "don't show again" checkbox. The checkbox starts from the saved
 * shouldShowPurchaseDialog preference, and its state is written back, inverted, whenever the
 * dialog is dismissed. Tapping purchase closes this dialog and, if the host is MainDGActivity,
 * asks it to open its purchase dialog.
 */
package helpers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import app.DataDGSavingPrefs;

import com.galrilix.gps.speedometer.R;
import com.galrilix.gps.speedometer.odometer.speedalert.MainDGActivity;

public class PurchaseDGDialog extends DialogFragment {

    CheckBox cbDontShow;

    public PurchaseDGDialog() {
        // Empty constructor required for DialogFragment
    }

    public static PurchaseDGDialog newInstance() {
        return new PurchaseDGDialog();
    }

    /**
     * Applies full width again once the dialog is showing and the inflated view is attached,
     * because the size set in onCreateDialog can be replaced when the content view is set.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Repeats the no-title and transparent-background settings from onCreateDialog on the
        // window that will hold the inflated layout.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View rootView = inflater.inflate(R.layout.purchase_dg_dialog, container, false);

        ImageView closeButton = rootView.findViewById(R.id.closeButton);
        cbDontShow = rootView.findViewById(R.id.cbDontShow);
        Button purchaseButton = rootView.findViewById(R.id.purchaseButton);

        DataDGSavingPrefs dataSavingPrefs = new DataDGSavingPrefs();
        boolean shouldShow = dataSavingPrefs.getBooleanPrefValue(getContext(), "shouldShowPurchaseDialog");

        // A checked box means "don't show", so it starts as the inverse of the stored flag.
        cbDontShow.setChecked(!shouldShow);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.purchase_dg_button_animation);
        purchaseButton.startAnimation(shakeAnimation);

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismiss();//dismiss the dialog

                // For any other host activity, the button only closes the dialog.
                if(getActivity() instanceof MainDGActivity){
                    ((MainDGActivity) getActivity()).showPurchaseDGDialog();//to show purchase dialog
                }
            }
        });

        return rootView;
    }

    /**
     * This runs however the dialog closes, whether by the close button, the purchase button or a
     * back press. The preference therefore always matches the checkbox at the moment of closing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        DataDGSavingPrefs dataSavingPrefs = new DataDGSavingPrefs();
        dataSavingPrefs.setBooleanPrefValue(getContext(), "shouldShowPurchaseDialog", !cbDontShow.isChecked());

    }
}
