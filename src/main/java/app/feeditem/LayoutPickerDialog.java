/*
 * Shows the article layouts in a single-choice dialog. The caller sets the public fields before
 * showing it: moduleId names the row to update, module supplies the current layout to pre-check,
 * and listener receives the choice. A tap writes the layout to the database, tells the listener
 * and closes the dialog. Any dismissal also reaches the dismiss listener.
 */
package app.feeditem;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.system.dz.specialspiel.R;

import java.util.Arrays;

/** The layout picker of an article list: the chosen layout is stored on the module and handed to the listener. */
public class LayoutPickerDialog extends DialogFragment {
    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public com.appyet.data.Module module;
    public OnLayoutSelectedListener listener;
    private DialogInterface.OnDismissListener onDismissListener;

    public static LayoutPickerDialog newInstance() {
        return new LayoutPickerDialog();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] layouts = getResources().getStringArray(R.array.feeditem_layout_values);
        // The values array lines up with the entries array by index; a missing module or an
        // unknown layout gives -1, so nothing is checked.
        int checked = module == null ? -1 : Arrays.asList(layouts).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setSingleChoiceItems(R.array.feeditem_layout_entries, checked, (dialog, which) -> {
                    ((ApplicationContext) requireActivity().getApplication()).database.setModuleLayout(moduleId, layouts[which]);
                    // The value from the values array, not the displayed entry, is what gets
                    // stored and passed on.
                    listener.onLayoutSelected(layouts[which]);
                    dismiss();
                }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwarded after the framework's own handling, so it runs however the dialog was closed.
        if (onDismissListener != null)
            onDismissListener.onDismiss(dialog);
    }
}
