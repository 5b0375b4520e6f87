/*
 * Base screen for entering payment details for a work order and sending them. A subclass supplies
 * the layout, which must contain the amount field and the charge button, and implements filling
 * the form, copying it into a PaymentInfo, and validating. On the first fill the base creates one
 * PaymentInfo from the work order's invoice totals and the payment method id and type given in the
 * intent. That holder is kept across restarts through saved state. Charge copies the form into the
 * holder, validates it and runs UploadPaymentTask, which sends the payment online and finishes
 * with the result unless the payment is pending.
 */
package com.mibetro.ui.wo.payment;

import android.content.Intent;
import android.widget.Button;

import com.mibetro.common.Log;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.asynctask.MibetroAsyncTask;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.validation.ValidationMessageBuilder;
import com.mibetro.devbrand.R;
import com.mibetro.invoice.PaymentInfo;
import com.mibetro.invoice.PaymentResultInfo;
import com.mibetro.staticdata.PaymentMethod;
import com.mibetro.wo.WorkOrder;

public abstract class BasePaymentDataActivity extends ActivityWithEmptyDataSource {
	/**
	 * The layout id comes from each subclass constructor and is inflated in createUI.
	 */
	private final int _layoutId;

	private StorageId _woStorageId;
	private DefaultFieldLayout _amount;
	private Button _chargeBtn;
	private PaymentInfo _paymentInfo;
	public static final String INTENT_PAYMENT_METHOD_ID = "INTENT_PAYMENT_METHOD_ID";
	public static final String INTENT_PAYMENT_METHOD_TYPE = "INTENT_PAYMENT_METHOD_TYPE";
	private int _paymentMethodId;
	private PaymentMethod.PaymentMethodType _paymentMethodType;

	public BasePaymentDataActivity(int layoutId) {
		_layoutId = layoutId;
	}


	/**
	 * The upload starts only when checkAndShowError returns true. Otherwise the errors are shown
	 * and the screen stays open with the user's entries.
	 */
	private void onDone(WorkOrder workOrder) {
		fillDataHolder(_paymentInfo);

		ValidationMessageBuilder messageBuilder = new ValidationMessageBuilder(this);
		validate(messageBuilder, _paymentInfo);

		if (!messageBuilder.checkAndShowError()) {
			return;
		}

		executeTask(new UploadPaymentTask(workOrder, _paymentInfo));
	}


	@Override
	public void createUI() {
		setContentView(_layoutId);

		_amount = (DefaultFieldLayout) findViewById(R.id.amount);
		// Both views are required; a layout missing either fails right away instead of on first
		// use.
		if (_amount == null) {
			throw new IllegalStateException("Can't find amount in the layout");
		}
		_amount.setLabelAndSmallValueWeights();
		_chargeBtn = (Button) findViewById(R.id.charge);
		if (_chargeBtn == null) {
			throw new IllegalStateException("Can't find chargeBtn in the layout");
		}
	}

	/**
	 * Subclasses call this before opening a dialog so current field values reach the holder. It
	 * does nothing before the first fill has created the holder.
	 */
	public final void fillDataHolder() {
		if (_paymentInfo != null) {
			fillDataHolder(_paymentInfo);
		}
	}

	@Override
	public void init(Intent intent) {
		super.init(intent);
		_woStorageId = (StorageId) intent.getSerializableExtra("storageWoId");
		// A missing method id defaults to 0, and a missing method type is null.
		_paymentMethodId = intent.getIntExtra(INTENT_PAYMENT_METHOD_ID, 0);
		_paymentMethodType = (PaymentMethod.PaymentMethodType) intent.getSerializableExtra(INTENT_PAYMENT_METHOD_TYPE);
	}

	@Override
	public final void onFillUI() {
		super.onFillUI();
		final WorkOrder workOrder = getContext().getWorkOrderManager().getAnyWOByStorageId(_woStorageId);

		// The holder is created only when absent. After a restore, restoreDataState has already
		// supplied it, so the user's entries are kept instead of being reset.
		if (_paymentInfo == null) {
			_paymentInfo = new PaymentInfo(workOrder.getStorageId());
			// Full mode is the opposite of the simple-payment workflow setting.
			_paymentInfo.setFullMode(!getContext().getStaticData().getWorkFlowSettings().isPaymentSimple());
			_paymentInfo.setAmount(workOrder.getInvoiceTotals());
			_paymentInfo.setPaymentMethodId(_paymentMethodId);
			_paymentInfo.setPaymentMethodType(_paymentMethodType);
		}

		// The amount field always shows the current invoice totals, even when a restored holder
		// exists.
		_amount.setValue(workOrder.getInvoiceTotals());

		onFillUI(_paymentInfo);

		// The listener captures the work order looked up in this fill.
		_chargeBtn.setOnClickListener(new SafeClickListener() {
			@Override
			public void handle() {
				onDone(workOrder);
			}
		});
	}

	@Override
	public void restoreDataState(BundleReader state) {
		super.restoreDataState(state);
		_paymentInfo = (PaymentInfo) state.getMibetroParcelable("dataHolder");
	}

	@Override
	public void saveDataState(BundleWriter state) {
		super.saveDataState(state);
		// The form is copied in first so unsaved edits survive. If the screen was never filled,
		// null is stored.
		if (_paymentInfo != null) {
			fillDataHolder(_paymentInfo);
		}
		state.putMibetroParcelable("dataHolder", _paymentInfo);
	}

	public abstract void onFillUI(PaymentInfo dataHolder);

	public abstract void validate(ValidationMessageBuilder messageBuilder, PaymentInfo dataHolder);

	public abstract void fillDataHolder(PaymentInfo dataHolder);

	/**
	 * Sends the payment in the background and then reports the result to the activity.
	 */
	public static class UploadPaymentTask extends MibetroAsyncTask<BaseActivity, PaymentResultInfo> {

		private final WorkOrder _workOrder;
		private final PaymentInfo _paymentInfo;

		public UploadPaymentTask(WorkOrder workOrder, PaymentInfo paymentInfo) {
			super("Sending payment...");
			_workOrder = workOrder;
			_paymentInfo = paymentInfo;
		}

		@Override
		public void handleResult(PaymentResultInfo result, BaseActivity activity) {
			Log.d(TAG, "payment status id " + result.getPaymentStatus());
			// A settled result finishes the screen with OK and returns the result under
			// "paymentResultInfo". A pending result shows a warning with the error message and
			// leaves the screen open so the user can retry.
			if (!result.isPaymentPending()) {
				Intent intent = new Intent();
				IntentHelper.putExtra(intent, "paymentResultInfo", result);
				activity.finishWithOK(intent);
			} else {
				activity.warning("Payment transaction state is unknown. You might retry payment again in next 15 minutes. Error reason is: "
								+ result.getErrorMessage());
			}
		}

		@Override
		public PaymentResultInfo makeBackgroundJob() throws Exception {
			UploadPaymentMessage message = new UploadPaymentMessage(_workOrder, _paymentInfo);
			getContext().getMessageManager().sendMessageOnline(message);
			return message.getPaymentResultInfo();
		}
	}

}
