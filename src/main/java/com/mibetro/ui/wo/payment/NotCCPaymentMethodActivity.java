/*
 * Form for non-card payments. It stores the payer in PaymentInfo's name, the reference number in
 * its number and the note in its memo, and refills the fields from the holder so restored entries
 * reappear.
 */
package com.mibetro.ui.wo.payment;

import com.mibetro.common.ui.controls.DefaultEditFieldLayout;
import com.mibetro.common.ui.controls.EditText;
import com.mibetro.common.ui.validation.ValidationMessageBuilder;
import com.mibetro.devbrand.R;
import com.mibetro.invoice.PaymentInfo;

public class NotCCPaymentMethodActivity extends BasePaymentDataActivity {

	private DefaultEditFieldLayout _referenceNumber;
	private DefaultEditFieldLayout _receivedFrom;
	private EditText _note;

	public NotCCPaymentMethodActivity() {
		super(R.layout.payment_method_not_cc);
	}

	@Override
	public void createUI() {
		super.createUI();

		_receivedFrom = (DefaultEditFieldLayout) findViewById(R.id.received_from);
		_receivedFrom.setWeights(40, 60);
		_referenceNumber = (DefaultEditFieldLayout) findViewById(R.id.ref_number);
		_referenceNumber.setWeights(40, 60);
		_note = (EditText) findViewById(R.id.memo);
	}

	@Override
	public void fillDataHolder(PaymentInfo dataHolder) {
		// The card name and number fields of PaymentInfo are reused for the payer and the
		// reference.
		dataHolder.setName(_receivedFrom.getValue().trim());
		dataHolder.setNumber(_referenceNumber.getValue().trim());
		dataHolder.setMemo(_note.getStringValue().trim());
	}

	@Override
	public void onFillUI(PaymentInfo dataHolder) {
		// The values come from the holder, so a restored holder puts the previous entries back in
		// the form.
		_receivedFrom.setValue(dataHolder.getName());
		_referenceNumber.setValue(dataHolder.getNumber());
		_note.setText(dataHolder.getMemo());
	}

	@Override
	public void validate(ValidationMessageBuilder messageBuilder, PaymentInfo dataHolder) {
		// Only the payer is required; the reference and memo may be empty.
		messageBuilder.checkEmptyWarning(dataHolder.getName(), R.string.receive_from);
	}
}
