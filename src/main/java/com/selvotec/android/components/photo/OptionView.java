package com.selvotec.android.components.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.selvotec.android.R;

import java.util.ArrayList;

/**
 * <p> This custom view displays the values of a camera setting (defined in {@link Option}) in a dropdown-list,
 * together with the title of the setting.
 * <p> The user can change the active value through the dropdown-list.
 * Once the selection changes, {@link OptionSelectionListener#confirmSelection(Option, Object, String)} is called to notify the parent view.
 * If the selection is not confirmed, the previous value is selected again.
 * Dividers ({@link #setHasDivider(boolean)}) are possible.
 *
 * @param <Value> the type of the setting's values
 */
@SuppressLint("ViewConstructor")
public class OptionView<Value> extends LinearLayout implements AdapterView.OnItemSelectedListener {

    private OptionSelectionListener listener;
    private ArrayList<Value> options;
    private Value selected;
    private Option<Value> option;
    private ArrayList<String> labels;
    /**
     * Created in code and added to the inflated content container rather than declared in the
     * layout.
     */
    private Spinner spinner;

    /**
     * Creates a new OptionView by inflating the layout file 'option_view'.
     *
     * @param context to inflate the layout
     */
    public OptionView(Context context) {
        super(context);
        this.setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.option_view, this);
        ViewGroup optionContent = findViewById(R.id.content);
        // MODE_DROPDOWN shows the choices as a dropdown anchored to the spinner instead of a
        // dialog.
        spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
        optionContent.addView(spinner);
    }

    /**
     * Sets whether a divider for visually separating {@link OptionView OptionViews} is shown or not.
     *
     * @param hasDivider whether a divider is shown or not
     */
    public void setHasDivider(boolean hasDivider) {
        findViewById(R.id.divider).setVisibility(hasDivider ? VISIBLE : GONE);
    }

    /**
     * Attaches the setting option-type to this view and sets up the callback for the {@link OptionSelectionListener}.
     * Further, the title of the option is set.
     *
     * @param option to be bound to this view
     * @param listener the listener to notify when an option is selected
     */
    public void bind(Option<Value> option, OptionSelectionListener listener) {
        // Must be called before loadOptions, which reads option to fetch values, labels and the
        // current value.
        this.option = option;
        this.listener = listener;
        final TextView title = findViewById(R.id.title);
        title.setText(option.getTitle());
    }

    /**
     * Loads the available values for the bound setting option-type and updates the spinner accordingly.
     * If no values are available, the spinner is disabled and shows a "Not supported." entry.
     *
     * @param view the CameraView to get the current options from
     * @param options the CameraOptions used to look up the supported values
     */
    public void loadOptions(CameraView view, CameraOptions options) {
        // Copied into a list so positions match the spinner adapter and labels index for index.
        this.options = new ArrayList<>(option.getValues(view, options));
        selected = option.getCurrentValue(view);
        labels = new ArrayList<>();
        for (Value optionItem : this.options) {
            labels.add(option.getLabel(optionItem));
        }

        if (this.options.isEmpty()) {
            // No values for the feature: show a disabled placeholder entry.
            spinner.setOnItemSelectedListener(null);
            spinner.setEnabled(false);
            spinner.setAlpha(0.8F);
            spinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_text, new String[]{"Not supported."}));
            // Passing false to setSelection skips the selection animation.
            spinner.setSelection(0, false);

        } else {
            // The user can interact.
            spinner.setEnabled(true);
            spinner.setAlpha(1.0F);
            spinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_text,  labels));
            // If the current value is not among the loaded values, indexOf returns -1 and that
            // index is passed to the spinner.
            spinner.setSelection(this.options.indexOf(selected), false);
            // The listener is attached only after the adapter and initial selection are set, so
            // those steps are not treated as a user choice.
            spinner.setOnItemSelectedListener(this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reselecting the value already held does nothing, so the listener is only asked about
        // real changes.
        if (!options.get(position).equals(selected)) {
            if (!listener.confirmSelection(option, options.get(position), labels.get(position))) {
                // A rejected change puts the spinner back on the previous value; that reselection
                // calls onItemSelected again, but it matches selected and stops at the check
                // above.
                spinner.setSelection(options.indexOf(selected));
            } else {
                // selected is updated only after the listener confirms the change.
                selected = options.get(position);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Listener that is notified if an option is selected in an {@link OptionView}.
     */
    public interface OptionSelectionListener {
        /**
         * Confirms a change of option selection in an OptionView and notifies the parent view.
         *
         * @param option setting option that was changed
         * @param optionItem option that is selected
         * @param label displayed label for the option in the user-interface
         * @param <T> the type of allowed options for the setting option given in {@link Option}
         * @return true iff the option selection can be confirmed; if true, the option will be set otherwise not
         */
        <T> boolean confirmSelection(Option<T> option, T optionItem, String label);
    }
}
