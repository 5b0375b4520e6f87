/*
 * Builds and runs an address entry group (street, city, state and zip rows) inside a host view
 * group, backed by a StreetAddress model. Call createUI once, then onFillUI to copy the model into
 * the fields. The state is not typed: a tap opens a selection screen, and its result comes back
 * through onOkResult. readValuesFromUI copies the trimmed text back before validate adds warnings
 * to a ValidationMessageBuilder. writeStateToBundle and readStateFromBundle save and restore the
 * settings and the model, but not the views.
 */
package com.mibetro.common.ui.helpers.address;

import android.content.Intent;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroBundleable;
import com.mibetro.common.ui.RequestCodes;
import com.mibetro.common.ui.controls.DefaultEditFieldLayout;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.validation.ValidationMessageBuilder;
import com.mibetro.common.utils.tools.Validation;
import com.mibetro.devbrand.R;
import com.mibetro.ui.StateSelectionListActivity;

public class UIEditAddressHelper implements MibetroBundleable {
    /**
     * onOkResult matches results only by request code, so two helpers in one activity need
     * different codes passed to the second constructor, or both would claim the same state result.
     */
    private static final int DEFAULT_STATE_REQUEST_CODE = RequestCodes.EDIT_ADDRESS_DEFAULT_STATE;

    private int _stateRequestCode = DEFAULT_STATE_REQUEST_CODE;
    /**
     * Replaced wholesale by readStateFromBundle, so references held from getStreetAddress can go
     * stale after a restore.
     */
    private StreetAddress _streetAddress;
    private String _uiName;
    private boolean _showCanadianStates;
    private boolean _isRequired;
    /**
     * The three limits start at 0, are set through the chaining setters and are read only by
     * validateMaxLength.
     */
    private int _maxCityLength;
    private int _maxStreetLength;
    private int _maxFullAddressLength;

    // UI Controls
    private DefaultEditFieldLayout _street;
    /**
     * The controls stay null until createUI runs, and _street doubles as the bound-to-UI flag.
     */
    private DefaultEditFieldLayout _city;
    private DefaultFieldLayout _state;
    private DefaultEditFieldLayout _zip;


    public UIEditAddressHelper(String uiName) {
        _streetAddress = new StreetAddress();
        _uiName = uiName;
    }

    public UIEditAddressHelper(String uiName, int stateRequestCode) {
        this(uiName);
        _stateRequestCode = stateRequestCode;
    }

    public void createUI(final BaseActivity parentActivity, final ViewGroup hostingView) {
        // Rejecting a second call keeps the rows from being added to the host twice and the
        // control references from being swapped.
        if (isBoundToUI()) {
            throw new IllegalStateException("This helper is already bound to UI.");
        }
        // Each row fills the host's width and wraps its height. Rows are added in the order
        // street, city, state, zip.
        int linearParams = LinearLayout.LayoutParams.FILL_PARENT;
        int linearWrap = LinearLayout.LayoutParams.WRAP_CONTENT;
        _street = new DefaultEditFieldLayout(parentActivity);
        hostingView.addView(_street, new LinearLayout.LayoutParams(linearParams, linearWrap));
        _street.setLabel(parentActivity.getText(R.string.address_street_address));
        _street.getValueView().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

        _city = new DefaultEditFieldLayout(parentActivity);
        hostingView.addView(_city, new LinearLayout.LayoutParams(linearParams, linearWrap));
        _city.setLabel(parentActivity.getText(R.string.address_city));
        _city.getValueView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

        // The state row is a plain field, not an edit box, so the only way to change the state is
        // the click handler below.
        _state = new DefaultFieldLayout(parentActivity);
        hostingView.addView(_state, new LinearLayout.LayoutParams(linearParams, linearWrap));
        _state.setLabel(parentActivity.getText(R.string.address_state));

        _state.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                handleStateClick(parentActivity);
            }
        });

        _zip = new DefaultEditFieldLayout(parentActivity);
        _zip.setLabel(parentActivity.getText(R.string.address_zip_code));
        hostingView.addView(_zip, new LinearLayout.LayoutParams(linearParams, linearWrap));
        // Zip uses the text class rather than the number class, so codes containing letters can be
        // typed, and the letters are shown in capitals.
        _zip.getValueView().setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

    }

    private void handleStateClick(BaseActivity activity) {

        // The flag tells the list screen whether to offer Canadian entries. The answer returns to
        // the host activity under _stateRequestCode and must be passed to onOkResult.
        Intent intent = new Intent(activity, StateSelectionListActivity.class);
        intent.putExtra("INTENT_SHOW_CANADIAN_STATES",
                _showCanadianStates);
        activity.startActivityForResult(intent, _stateRequestCode);
    }

    public int getMaxCityLength() {
        return _maxCityLength;
    }

    public int getMaxFullAddressLength() {
        return _maxFullAddressLength;
    }

    public int getMaxStreetLength() {
        return _maxStreetLength;
    }

    public StreetAddress getStreetAddress() {
        return _streetAddress;
    }

    public boolean isBoundToUI() {
        // createUI assigns _street before the other controls, so this turns true at the first step
        // of binding.
        return _street != null;
    }

    public boolean isRequired() {
        return _isRequired;
    }

    public boolean isShowCanadianStates() {
        return _showCanadianStates;
    }

    public void onFillUI() {
        if (_streetAddress == null) {
            throw new IllegalStateException("_streetAddress is null.");
        }
        // Requires createUI to have run first. The state row shows the model's displayable name,
        // not the raw CountryState.
        if (!isBoundToUI()) {
            throw new IllegalStateException("This helper is not bound to UI yet.");
        }
        _street.setValue(_streetAddress.getStreet());
        _city.setValue(_streetAddress.getCity());
        _state.setValue(_streetAddress.getStateDisplayableName());
        _zip.setValue(_streetAddress.getZip());
    }

    /**
     * Handles result to Activity.onActivityResult(), passes there from user activity.
     * Returns true if request code equals the state selection request code and
     * stores the selected state. Returns false otherwise.
     */
    public boolean onOkResult(int requestCode, Intent data) {
        // data must carry a CountryState under "result". Only the model changes here, so the state
        // row shows the new name only after onFillUI runs again.
        if (_stateRequestCode == requestCode) {
            _streetAddress.setState((CountryState) data.getSerializableExtra("result"));
            return true;
        }
        return false;
    }

    @Override
    public void readStateFromBundle(BundleReader in) {
        // The keys match writeStateToBundle. The views are not restored, so after this the host
        // must call createUI and onFillUI again.
        _stateRequestCode = in.getInt("_stateRequestCode");
        _streetAddress = (StreetAddress) in.getMibetroParcelable("_streetAddress");
        _uiName = in.getString("_uiName");
        _showCanadianStates = in.getBoolean("_showCanadianStates");
        _isRequired = in.getBoolean("_isRequired");
        _maxCityLength = in.getInt("_maxCityLength");
        _maxStreetLength = in.getInt("_maxStreetLength");
        _maxFullAddressLength = in.getInt("_maxFullAddressLength");
    }

    public void readValuesFromUI() {
        // Needs bound controls. The state is not read here, because onOkResult already keeps the
        // model's state current.
        _streetAddress.setStreet(_street.getValue().trim());
        _streetAddress.setCity(_city.getValue().trim());
        _streetAddress.setZip(_zip.getValue().trim());
    }

    /**
     * Each setter returns this so a helper can be configured in one chained expression after
     * construction.
     */
    public UIEditAddressHelper setMaxCityLength(int maxCityLength) {
        _maxCityLength = maxCityLength;
        return this;
    }

    public UIEditAddressHelper setMaxFullAddressLength(int maxFullAddressLength) {
        _maxFullAddressLength = maxFullAddressLength;
        return this;
    }

    public UIEditAddressHelper setMaxStreetLength(int maxStreetLength) {
        _maxStreetLength = maxStreetLength;
        return this;
    }

    public UIEditAddressHelper setRequired(boolean required) {
        _isRequired = required;
        return this;
    }

    public UIEditAddressHelper setShowCanadianStates(boolean value) {
        _showCanadianStates = value;
        return this;
    }

    private void validateEmpty(ValidationMessageBuilder messageBuilder) {
        // Empty checks apply only when the address is required. State is tested for null because
        // it is an object, while the text fields use the builder's empty check.
        if (!_isRequired) {
            return;
        }
        messageBuilder.checkEmptyWarning(_streetAddress.getStreet(), R.string.address_street_address);
        messageBuilder.checkEmptyWarning(_streetAddress.getCity(), R.string.address_city);
        if (_streetAddress.getState() == null) {
            messageBuilder.addEmptyWarning(R.string.address_state);
        }
        messageBuilder.checkEmptyWarning(_streetAddress.getZip(), R.string.address_zip_code);
    }

    private void validateMaxLength(ValidationMessageBuilder messageBuilder) {
        // Length checks run whether or not the address is required. The third check measures
        // street, city and state combined, with a literal label instead of a string resource.
        messageBuilder.checkTooLongWarning(_streetAddress.getStreet(), _maxStreetLength, R.string.address_street_address);
        messageBuilder.checkTooLongWarning(_streetAddress.getCity(), _maxCityLength, R.string.address_city);
        messageBuilder.checkTooLongWarning(_streetAddress.getFullAddressWithoutZip(), _maxFullAddressLength,
                "Address (Street, City and State together)");
    }

    private void validateZipCode(ValidationMessageBuilder messageBuilder) {
        // An empty zip skips format checking entirely. When required, the empty case is already
        // reported by validateEmpty.
        if (Tools.isEmpty(_streetAddress.getZip())) {
            return;
        }

        // With Canadian states on, the format depends on the selected state, which may still be
        // null. Otherwise only US zip formats are accepted.
        boolean valid = _showCanadianStates
                ? Validation.isValidZipCode(_streetAddress.getZip(), _streetAddress.getState())
                : Validation.isValidUSZipCode(_streetAddress.getZip());
        if (!valid) {
            messageBuilder.addGenericInvalidWarning(R.string.address_zip_code);
        }
    }

    public void validate(ValidationMessageBuilder messageBuilder) {
        // All three checks read the model, not the fields, so readValuesFromUI must run first or
        // stale text is validated.
        validateEmpty(messageBuilder);
        validateMaxLength(messageBuilder);
        validateZipCode(messageBuilder);
    }

    @Override
    public void writeStateToBundle(BundleWriter out) {
        // These keys must stay in step with readStateFromBundle.
        out.putInt("_stateRequestCode", _stateRequestCode);
        out.putMibetroParcelable("_streetAddress", _streetAddress);
        out.putString("_uiName", _uiName);
        out.putBoolean("_showCanadianStates", _showCanadianStates);
        out.putBoolean("_isRequired", _isRequired);
        out.putInt("_maxCityLength", _maxCityLength);
        out.putInt("_maxStreetLength", _maxStreetLength);
        out.putInt("_maxFullAddressLength", _maxFullAddressLength);
    }
}
