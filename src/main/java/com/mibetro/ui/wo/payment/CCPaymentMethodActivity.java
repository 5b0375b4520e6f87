/*
 * Credit-card payment form. It collects the card number, name and expiration month and year, which
 * are picked from dialogs. In full mode it also collects the CVV and a billing address handled by
 * UIEditAddressHelper; otherwise that section is hidden. fillDataHolder copies the trimmed values
 * into PaymentInfo. validate checks the number length, a name, an expiry that is not in the past
 * and, in full mode, the CVV and address.
 */
package com.mibetro.ui.wo.payment;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.ui.controls.DefaultEditFieldLayout;
import com.mibetro.common.ui.controls.EditText;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.dialogs.PersistentPickListDialog;
import com.mibetro.common.ui.helpers.address.UIEditAddressHelper;
import com.mibetro.common.ui.validation.ValidationMessageBuilder;
import com.mibetro.common.utils.IdAndName;
import com.mibetro.devbrand.R;
import com.mibetro.invoice.PaymentInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CCPaymentMethodActivity extends BasePaymentDataActivity {
	/**
	 * Passed to the address helper as its full-address length limit.
	 */
	private static final int STREET_CITY_STATE_MAX_LEN = 30;
	private static final int CVV_MIN_LEN = 3;
	private static final int CARD_NUMBER_MAX_LEN = 16;
	private static final int CARD_NUMBER_MIN_LEN = 13;

	private ViewGroup _fullInfoLayout;

	private DefaultEditFieldLayout _paymentCardNumber;
	private DefaultEditFieldLayout _paymentCardName;
	private EditText _month;
	private EditText _year;
	private DefaultEditFieldLayout _paymentCardCVV;
	private UIEditAddressHelper _billingAddressHelper;
	private EditText _note;


	public CCPaymentMethodActivity() {
		super(R.layout.payment_method_cc);
	}

	/**
	 * Empty or non-numeric text yields 0, for example "abc" is logged and becomes 0. validate then
	 * reports 0 as a missing expiration.
	 */
	private int parseIntOrZero(EditText text) {
		String str = text.getText().toString();
		if (Tools.isEmpty(str)) {
			return 0;
		}
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			Log.e(TAG, "Failed to parse int from '" + str + "'", e);
			return 0;
		}
	}

	@Override
	public void createUI() {
		super.createUI();

		_paymentCardNumber = (DefaultEditFieldLayout) findViewById(R.id.card_number);
		_paymentCardNumber.setWeights(30, 70);

		_paymentCardName = (DefaultEditFieldLayout) findViewById(R.id.card_name);
		_paymentCardName.setWeights(30, 70);

		_month = (EditText) findViewById(R.id.exp_month);
		_year = (EditText) findViewById(R.id.exp_year);

		_paymentCardCVV = (DefaultEditFieldLayout) findViewById(R.id.card_cvv);
		_paymentCardCVV.setWeights(30, 70);

		ViewGroup billingAddressContainer = (ViewGroup) findViewById(R.id.billing_address_container);
		// The billing address is required, Canadian states are hidden and the full address is
		// limited to 30 characters.
		_billingAddressHelper = new UIEditAddressHelper(getString(R.string.billing_address)).setRequired(true).setShowCanadianStates(false).setMaxFullAddressLength(STREET_CITY_STATE_MAX_LEN);
		_billingAddressHelper.createUI(this, billingAddressContainer);
		_fullInfoLayout = (ViewGroup) findViewById(R.id.full_info);

		_note = (EditText) findViewById(R.id.memo);
	}

	@Override
	public void fillDataHolder(PaymentInfo dataHolder) {
		dataHolder.setNumber(_paymentCardNumber.getValue().trim());
		dataHolder.setName(_paymentCardName.getValue().trim());
		dataHolder.setCcExpMonth(parseIntOrZero(_month));
		dataHolder.setCcExpYear4Digits(parseIntOrZero(_year));
		// CVV and address are read only in full mode, so in simple mode the holder keeps whatever
		// values those fields already had.
		if (dataHolder.isFullMode()) {
			dataHolder.setCcCVV(_paymentCardCVV.getValue().trim());
			_billingAddressHelper.readValuesFromUI();
			dataHolder.setBillingAddress(_billingAddressHelper.getStreetAddress());
		}
		dataHolder.setMemo(_note.getStringValue().trim());
	}

	@Override
	public void onFillUI(PaymentInfo dataHolder) {
		_month.setOnClickListener(new SafeClickListener() {
			@Override
			public void handle() {
				// Copies current edits into the holder before the dialog opens so they are kept.
				fillDataHolder();
				List<IdAndName> monthIdAndNames = new ArrayList<IdAndName>();
				// Months 1..12 are labeled "01".."12" (Locale.US keeps the digits ASCII). The
				// chosen label is written into the field and parsed back later, so "07" becomes 7.
				for (int i = 1; i <= 12; i++) {
					String monthName = String.format(Locale.US, "%02d", i);
					monthIdAndNames.add(new IdAndName(i, monthName));
				}
				showDialog(PersistentPickListDialog.createDialog(
						"Choose month", monthIdAndNames, new OnChooseMonthListener()));
			}
		});

		_year.setOnClickListener(new SafeClickListener() {
			@Override
			public void handle() {
				fillDataHolder();
				List<IdAndName> yearIdAndNames = new ArrayList<IdAndName>();
				Calendar calendar = Calendar.getInstance();
				int currentYear = calendar.get(Calendar.YEAR);
				// Offers 11 years: with current year Y, the choices are Y through Y+10.
				for (int i = currentYear; i <= currentYear + 10; i++) {
					yearIdAndNames.add(new IdAndName(i, String.valueOf(i)));
				}
				showDialog(PersistentPickListDialog.createDialog(
						"Choose year", yearIdAndNames, new OnChooseYearListener()));
			}
		});

		// In simple mode the whole full-info group is hidden. Only full mode fills the address
		// fields.
		if (!dataHolder.isFullMode()) {
			_fullInfoLayout.setVisibility(View.GONE);
		} else {
			_billingAddressHelper.onFillUI();
		}
	}

	@Override
	public void onOkResult(int requestId, Intent data) {
		super.onOkResult(requestId, data);
		// Every OK result is passed to the address helper along with its request id.
		_billingAddressHelper.onOkResult(requestId, data);
	}

	@Override
	public void validate(ValidationMessageBuilder messageBuilder,
							PaymentInfo dataHolder) {
		// The card number must be 13 to 16 characters inclusive.
		messageBuilder.checkTooShortWarning(dataHolder.getNumber(), CARD_NUMBER_MIN_LEN, R.string.cc_number);
		messageBuilder.checkTooLongWarning(dataHolder.getNumber(), CARD_NUMBER_MAX_LEN, R.string.cc_number);
		messageBuilder.checkEmptyWarning(dataHolder.getName(), R.string.cc_name);
		int month = dataHolder.getCcExpMonth();
		int year = dataHolder.getCcExpYear4Digits();
		if (month == 0 || year == 0) {
			messageBuilder.addEmptyWarning("Expires On");
		} else {
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH counts from 0, hence +1. If it is March of year Y, an expiry of 2/Y
			// warns, while 3/Y passes, so the current month still counts as valid.
			if (year < cal.get(Calendar.YEAR) || year == cal.get(Calendar.YEAR) && month < (cal.get(Calendar.MONTH) + 1)) {
				messageBuilder.addWarning("Expiration Date should be in the future.");
			}
		}
		if (dataHolder.isFullMode()) {
			messageBuilder.checkTooShortWarning(dataHolder.getCcCVV(), CVV_MIN_LEN, R.string.cvv);
			_billingAddressHelper.validate(messageBuilder);
		}
	}

	/**
	 * Each pick listener receives the activity as an argument and holds no reference to it. The
	 * chosen name goes into the field and reaches the holder at the next fillDataHolder.
	 */
	public static class OnChooseMonthListener implements PersistentPickListDialog.OnItemClickListener<CCPaymentMethodActivity, IdAndName> {
		@Override
		public void onClick(CCPaymentMethodActivity activity, IdAndName monthIdAndName) {
			activity._month.setText(monthIdAndName.getName());
		}
	}

	public static class OnChooseYearListener implements PersistentPickListDialog.OnItemClickListener<CCPaymentMethodActivity, IdAndName> {
		@Override
		public void onClick(CCPaymentMethodActivity activity, IdAndName yearIdAndName) {
			activity._year.setText(yearIdAndName.getName());
		}
	}
}
