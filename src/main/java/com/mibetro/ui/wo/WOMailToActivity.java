/*
 * Lets the user email a work order or an invoice with chosen attachments. On load, DataSource
 * first loads the order. It then sends one online batch that fetches the server's suggested
 * address, subject and body and lists the order's documents, and it adds picture notes before
 * sorting all attachments by date. DataHolder keeps the user's edits and attachment choices apart
 * from those defaults. It is created from them on the first fill and is saved and restored with
 * the activity state. fillDataHolder copies the fields into it before every action that may
 * repopulate the screen. Addresses come from typing, from a SendToContact dialog, or from the
 * device contact picker, whose result is appended.
 */
package com.mibetro.ui.wo;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.filters.FilterByParentServerId;
import com.mibetro.common.filters.FilterByWOServerId;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListMessage;
import com.mibetro.common.messages.SimpleOnlineListMessage;
import com.mibetro.common.queue.BaseSingleMessage;
import com.mibetro.common.queue.GenericBatchMessage;
import com.mibetro.common.queue.Message;
import com.mibetro.common.queue.OnlineBatchMessage;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.controls.DefaultEditFieldLayout;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.EditText;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.core.SimpleActivityAction;
import com.mibetro.common.ui.datasources.AbstractDataSource;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.PersistIsLoadedState;
import com.mibetro.common.ui.dialogs.PersistentPickListDialog;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.data.ActorType;
import com.mibetro.devbrand.R;
import com.mibetro.ui.RequestCodes;
import com.mibetro.ui.permissions.Permission;
import com.mibetro.wo.Attachment;
import com.mibetro.wo.Document;
import com.mibetro.wo.SendWOMessage;
import com.mibetro.wo.WONote;
import com.mibetro.wo.WorkOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WOMailToActivity extends ActivityWithDataSource<WOMailToActivity.DataSource> {
    /**
     * The same request code starts the picker in OnChooseContactAction and selects the branch in
     * onOkResult.
     */
    private static final int PICK_CONTACT = RequestCodes.MAIL_TO_PICK_CONTACT;

    /**
     * Null until restoreDataState or the first onFillUI sets it; fillDataHolder returns early
     * while it is null.
     */
    private DataHolder _dataHolder;

    private EditText bodyField;
    private ViewGroup attachContainer;
    private TextView attachHeader;

    private DefaultFieldLayout sendToField;

    private DefaultEditFieldLayout emailToField;
    private DefaultEditFieldLayout subjectField;

    /**
     * Read from the intent. It selects the INVOICE or WORK_ORDER actor type for sending and the
     * title suffix.
     */
    private boolean _isInvoice;

    /**
     * Pulls the current field text into the holder. Without this, typed text would be lost
     * whenever the screen is refilled from the holder or the state is saved.
     */
    private void fillDataHolder() {
        if (_dataHolder == null) return;
        _dataHolder._email = emailToField.getValue();
        _dataHolder._subject = subjectField.getValue();
        _dataHolder._body = bodyField.getStringValue();
    }

    private boolean isValid() {
        if (Tools.isEmpty(_dataHolder.getEmail())) {
            showValidationError("Email to field is required");
            return false;
        }
        Pattern p = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
        String[] addresses = _dataHolder.getEmail().split(",");
        for (String address : addresses) {
            Matcher m = p.matcher(address.trim());
            if (!m.matches()) {
                showValidationError("Email to field should contain valid email address");
                return false;
            }
        }
        if (Tools.isEmpty(_dataHolder.getSubject())) {
            showValidationError("Subject field is required");
            return false;
        }
        if (Tools.isEmpty(_dataHolder.getBody())) {
            showValidationError("Body field is required");
            return false;
        }
        return true;
    }

    /**
     * The holder is filled first so that validation and the message use what is on screen now.
     */
    private void onSave() {
        fillDataHolder();
        if (!isValid()) return;
        ActorType xa = _isInvoice ? ActorType.INVOICE : ActorType.WORK_ORDER;
        SendWOMessage message = new SendWOMessage(getDataSource().getWorkOrder().getStorageId(), _dataHolder.getEmail(),
                _dataHolder.getSubject(), _dataHolder.getBody(), _dataHolder.getSelectedAttachments(), xa);
        getContext().getMessageManager().sendMessage(message);
        // The screen closes as soon as the message is handed to the message manager; sending
        // happens through that manager.
        finish();
    }

    @Override
    public void createUI() {
        setContentView(R.layout.wo_mail_to);

        sendToField = (DefaultFieldLayout) findViewById(R.id.wo_mail_to_send_to);
        sendToField.setLabelAndBigValueWeights();
        sendToField.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override public void handle() {
                // The choice triggers rebuildUI, so typed text is saved to the holder before the
                // dialog opens.
                fillDataHolder();
                showDialog(PersistentPickListDialog.createEnumDialog("Choose contact",
                        Arrays.asList(SendToContact.values()), new OnChooseContactListener()));
            }
        });
        emailToField = (DefaultEditFieldLayout) findViewById(R.id.wo_mail_to_email_to);
        emailToField.setWeights(30, 70);
        Button emailToAddButton = (Button) findViewById(R.id.wo_mail_to_email_to_add_btn);
        emailToAddButton.setOnClickListener(new SafeClickListener() {
            public void handle() {
                // The contacts permission is checked before OnChooseContactAction opens the system
                // picker.
                fillDataHolder();
                checkRequestPermissionForAction(Permission.CONTACTS, new OnChooseContactAction());
            }
        });
        subjectField = (DefaultEditFieldLayout) findViewById(R.id.wo_mail_to_subject);
        subjectField.setWeights(30, 70);
        attachHeader = (TextView) findViewById(R.id.wo_mail_to_attach_header);
        attachContainer = (ViewGroup) findViewById(R.id.wo_mail_to_attach_container);
        bodyField = (com.mibetro.common.ui.controls.EditText) findViewById(R.id.wo_mail_to_body);

        Button sendBtn = (Button) findViewById(R.id.wo_mail_to_send_btn);
        sendBtn.setOnClickListener(new SafeClickListener() {
            @Override public void handle() {
                onSave();
            }
        });
    }

    @Override public void init(Intent intent) {
        super.init(intent);
        _isInvoice = intent.getBooleanExtra("isInvoice", false);
    }

    @Override public void onCreateOptionsMenu(MenuBuilder builder) {
        super.onCreateOptionsMenu(builder);
        builder.addActionBar(R.string.menu_send, R.drawable.ic_menu_send, new ActivityAction<BaseActivity>() {
            public void onAction(BaseActivity activity) {
                onSave();
            }
        });
    }

    /**
     * The last path segment of the returned contact Uri is used as the CONTACT_ID in the email
     * query, and only the first email row is taken. No row, or any exception, leaves the email
     * empty and leads to the toast below.
     */
    @Override public void onOkResult(int requestCode, Intent data) {
        super.onOkResult(requestCode, data);
        if (requestCode == PICK_CONTACT) {
            Cursor cursor = null;
            String email;
            try {
                Uri result = data.getData();
                String id = result.getLastPathSegment();
                cursor = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                        new String[]{id},
                        null);
                int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                if (cursor.moveToFirst()) {
                    email = cursor.getString(emailIdx);
                } else {
                    email = "";
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to get email data", e);
                email = "";
            } finally {
                // The cursor is closed in finally so it is released on both the success and the
                // failure path.
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (email.length() > 0) {
                String existed = emailToField.getValue();
                if (existed.length() > 0) {
                    _dataHolder.setEmail(existed + "," + email);
                } else {
                    _dataHolder.setEmail(email);
                }
                emailToField.setValue(_dataHolder.getEmail());
                return;
            }
            Toast.makeText(this, "No email found for contact.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override public void restoreDataState(BundleReader reader) {
        super.restoreDataState(reader);
        // A restored holder keeps onFillUI from resetting the user's edits to the server defaults.
        _dataHolder = (DataHolder) reader.getMibetroParcelable("dataHolder");
    }

    @Override public void saveDataState(BundleWriter writer) {
        super.saveDataState(writer);
        // The field text is copied into the holder first so that unsent edits go into the saved
        // state.
        fillDataHolder();
        writer.putMibetroParcelable("dataHolder", _dataHolder);
    }

    @Override public DataSource createDataSource(Intent intent) {
        return new DataSource(intent);
    }

    @Override
    public void onFillUI(DataSource dataSource) {
        super.onFillUI(dataSource);
        // The holder is created from the loaded defaults only when none was restored.
        if (_dataHolder == null) {
            _dataHolder = new DataHolder(dataSource);
        }
        String title = "Send " + dataSource.getWorkOrder().getNumber();
        if (_isInvoice) {
            title += " Invoice";
        } else {
            title += " Work Order";
        }
        setTitle(title);
        sendToField.setValue(_dataHolder.getSendToIndex().getDisplayableName());
        emailToField.setValue(_dataHolder.getEmail());
        subjectField.setValue(_dataHolder.getSubject());
        bodyField.setText(_dataHolder.getBody());

        boolean hasAttachments = !getDataSource().getAttachments().isEmpty();
        attachHeader.setText(hasAttachments ? R.string.attach_files : R.string.no_files_to_attach);
        attachContainer.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);

        // Old rows are removed before new ones are added, so filling again does not duplicate
        // attachments.
        attachContainer.removeAllViews();
        for (final Attachment attachment : getDataSource().getAttachments()) {
            View root = getLayoutInflater().inflate(R.layout.wo_mail_to_attachment_item, null);
            View tapArea = root.findViewById(R.id.wo_attachment_tap_area);
            TextView nameView = (TextView) root.findViewById(R.id.wo_attachment_item_caption);
            TextView signatureView = (TextView) root.findViewById(R.id.wo_attachment_item_signature);
            final CheckBox checkbox = (CheckBox) root.findViewById(R.id.wo_attachment_item_checkbox);

            nameView.setText(attachment.getDisplayableName());
            String signature = DateTools.formatDateTimeAMPM(attachment.getDate(), true);
            if (!Tools.isEmpty(attachment.getSignedBy())) {
                // The signer name is appended directly after the formatted date, with no
                // separator.
                signature += attachment.getSignedBy();
            }
            signatureView.setText(signature);

            tapArea.setOnClickListener(new SafeClickListener() {
                public void handle() {
                    // Tapping the row flips the checkbox; the checkbox listener then records the
                    // change in the holder.
                    checkbox.setChecked(!_dataHolder.isSelectedAttachment(attachment));
                }
            });

            // The checked state is set before the listener is attached, so the initial bind does
            // not add the attachment to the selection a second time. contains matches through
            // Attachment's equals.
            checkbox.setChecked(_dataHolder.getSelectedAttachments().contains(attachment));
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton widget, boolean checked) {
                    _dataHolder.setSelectedAttachment(attachment, checked);
                }
            });

            attachContainer.addView(root);
        }
    }

    @Override public boolean isEnforceLoadOnBack() {
        return false;
    }

    /**
     * Loads the work order together with the server's suggested email, subject and body, and
     * builds the attachment list. With ReLoadAfterRestore, a restored instance is loaded again.
     */
    public static class DataSource extends AbstractDataSource {
        private final WODataSource _woDataSource;
        private String _email;
        private String _subject;
        private String _body;
        private final boolean _isInvoice;
        private List<Attachment> _attachments = new ArrayList<Attachment>();

        public DataSource(Intent intent) {
            super(PersistIsLoadedState.ReLoadAfterRestore);

            StorageId oldStorageId = (StorageId) intent.getSerializableExtra("storageWoId");
            _woDataSource = new WODataSource(oldStorageId);
            _isInvoice = intent.getBooleanExtra("isInvoice", false);
        }

        /**
         * The fields must be read in the same order writeToParcel writes them.
         */
        private DataSource(ParcelReader reader) {
            super(reader);
            _woDataSource = (WODataSource) reader.readMibetroParcelable();
            _email = reader.readString();
            _subject = reader.readString();
            _body = reader.readString();
            _isInvoice = reader.readBool();
            _attachments = reader.readTypedList();
        }

        public List<Attachment> getAttachments() {
            return _attachments;
        }

        public String getBody() {
            return _body;
        }

        public WorkOrder getWorkOrder() {
            return _woDataSource.getWorkOrder();
        }

        public String getSubject() {
            return _subject;
        }

        public String getEmail() {
            return _email;
        }

        @Override
        public void loadDataImpl(boolean forceOnline, DataSourceLoadingContext loadContext) throws Exception {
            _woDataSource.loadData(forceOnline, loadContext);

            GenericBatchMessage<Message> batch = new OnlineBatchMessage();
            // This request uses tag "eo" with the order's server id and the actor type as an
            // integer. The response attributes "a" and "s" become the email and subject, and the
            // element's text becomes the body.
            batch.addMessage(new BaseSingleMessage(_woDataSource.getWoId()) {
                public void fillRequest(XmlRequest request) {
                    WorkOrder workOrder = _woDataSource.getWorkOrder();
                    ActorType xa = _isInvoice ? ActorType.INVOICE : ActorType.WORK_ORDER;
                    request.attribute("id", workOrder.getServerId());
                    request.attribute("xa", xa.toInt());
                }

                public String getTagName() {
                    return "eo";
                }

                public void handleResponse(XmlResponseElement element) {
                    super.handleResponse(element);
                    _email = element.getAttributeValue("a");
                    _subject = element.getAttributeValue("s");
                    _body = element.nextText();
                }
            });

            // Lists the order's documents, filtered by the work order server id and by "xt" with
            // value 1.
            BaseOnlineListMessage<Document> docMessage = new DocumentListMessage();
            docMessage.addFilter(new FilterByWOServerId(_woDataSource.getWoId()));
            docMessage.addFilter(new FilterByParentServerId("xt", 1));
            batch.addMessage(docMessage);

            // Both requests go out in one online call. The document list is read right after it,
            // so the attachments rely on the batch having been handled by then.
            loadContext.getMessageManager().sendMessageOnline(batch);

            // The list is cleared so that a reload replaces the attachments instead of adding to
            // them.
            _attachments.clear();
            for (Document document : docMessage.getList()) {
                _attachments.add(Attachment.fromDocument(document));
            }

            // Picture notes from local storage are added as attachments; notes of other media
            // types are skipped.
            List<WONote> notes = loadContext.getWorkOrderManager().getNotes(_woDataSource.getWorkOrder());
            for (WONote note : notes) {
                if (note.getMediaType() == WONote.MediaType.PICTURE) {
                    _attachments.add(Attachment.fromNote(note));
                }
            }
            // Sorts the attachments in ascending date order, oldest first.
            Collections.sort(_attachments, new Comparator<Attachment>() {
                @Override
                public int compare(Attachment att1, Attachment att2) {
                    return Long.valueOf(att1.getDate()).compareTo(att2.getDate());
                }
            });
        }

        /**
         * The write order here must match the reading constructor.
         */
        @Override public void writeToParcel(ParcelWriter writer) {
            super.writeToParcel(writer);
            writer.writeMibetroParcelable(_woDataSource);
            writer.writeString(_email);
            writer.writeString(_subject);
            writer.writeString(_body);
            writer.writeBool(_isInvoice);
            writer.writeTypedList(_attachments);
        }
    }

    public static class DocumentListMessage extends SimpleOnlineListMessage<Document> {
        public DocumentListMessage() {
            super("wdl", Document.class, "d");
        }
    }

    /**
     * The user's working copy of the address, subject, body, contact choice and selected
     * attachments. Sending reads from here, not from DataSource.
     */
    public static class DataHolder implements MibetroParcelable {
        private String _email;
        private String _subject;
        private String _body;
        private List<Attachment> _selectedAttachments = new ArrayList<Attachment>();
        /**
         * Defaults to the primary contact, whose address is the server-suggested one.
         */
        private SendToContact _sendToIndex = SendToContact.PRIMARY_CONTACT;

        public DataHolder(DataSource dataSource) {
            _email = dataSource.getEmail();
            _subject = dataSource.getSubject();
            _body = dataSource.getBody();
        }

        /**
         * Reads subject before email, matching the order in writeToParcel below.
         */
        public DataHolder(ParcelReader reader) {
            _subject = reader.readString();
            _email = reader.readString();
            _body = reader.readString();
            _sendToIndex = (SendToContact) reader.readSerializable();
            _selectedAttachments = reader.readTypedList();
        }

        public String getBody() {
            return _body;
        }

        public String getEmail() {
            return _email;
        }

        public List<Attachment> getSelectedAttachments() {
            return _selectedAttachments;
        }

        public SendToContact getSendToIndex() {
            return _sendToIndex;
        }

        public String getSubject() {
            return _subject;
        }

        public boolean isSelectedAttachment(Attachment attachment) {
            return _selectedAttachments.contains(attachment);
        }

        public void setEmail(String email) {
            this._email = email;
        }

        /**
         * Adding does not check for an existing entry; removing drops the first matching entry.
         */
        public void setSelectedAttachment(Attachment attachment, boolean checked) {
            if (checked) {
                _selectedAttachments.add(attachment);
            } else {
                _selectedAttachments.remove(attachment);
            }
        }

        public void setSendToIndex(SendToContact sendToIndex) {
            _sendToIndex = sendToIndex;
        }

        public void writeToParcel(ParcelWriter writer) {
            writer.writeString(_subject);
            writer.writeString(_email);
            writer.writeString(_body);
            writer.writeSerializable(_sendToIndex);
            writer.writeTypedList(_selectedAttachments);
        }
    }

    public static class OnChooseContactAction extends SimpleActivityAction<BaseActivity> {
        public OnChooseContactAction() {
        }

        public OnChooseContactAction(ParcelReader reader) {
            super(reader);
        }

        public void onAction(BaseActivity baseActivity) {
            // Opens the system contact picker; the result comes back to onOkResult with
            // PICK_CONTACT.
            Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            baseActivity.startActivityForResult(pickContact, PICK_CONTACT);
        }

    }

    public static class OnChooseContactListener
            implements PersistentPickListDialog.OnItemClickListener<WOMailToActivity, SendToContact> {
        @Override
        public void onClick(WOMailToActivity activity, SendToContact item) {
            String email;
            switch (item) {
                case PRIMARY_CONTACT:
                    email = activity.getDataSource().getEmail();
                    break;

                case WO_CONTACT:
                    WorkOrder wo = activity.getDataSource().getWorkOrder();
                    if (wo.canEmailContact()) {
                        email = wo.getContactNumber();
                        break;
                    }

                default:
                    email = "";
            }
            activity._dataHolder.setSendToIndex(item);
            // Unlike the contact picker, this replaces the address field instead of appending to
            // it. rebuildUI then shows the new choice.
            activity._dataHolder.setEmail(email);
            activity.rebuildUI();
        }
    }
}
