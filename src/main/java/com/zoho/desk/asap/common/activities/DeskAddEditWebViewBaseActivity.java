package com.zoho.desk.asap.common.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zoho.desk.asap.api.response.ASAPAttachment;
import com.zoho.desk.asap.common.utils.DeskCommonUtil;
import com.zoho.desk.asap.common.utils.ZDeskEvents;
import com.zoho.desk.common.asap.base.R;
import com.zoho.desk.richtexteditorjava.ZDEditorUtils;
import com.zoho.desk.richtexteditorjava.ZDRichTextEditor;

import java.io.File;
import java.util.List;

/**
 * Base of the add/edit screens whose body is a rich-text editor: the send action first asks the
 * editor for its content (sendAction), which arrives in contentText before checkAndSend runs.
 */
public abstract class DeskAddEditWebViewBaseActivity extends DeskAddEditBaseActivity {
    /**
     * One request code serves both the camera permission request and the capture activity, so both
     * results are matched by this value.
     */
    static final int CAMERA_REQUEST = 1002;
    protected ZDRichTextEditor content;
    protected String contentText;
    protected String typedContent;
    protected View attachmentsScrollView;
    protected TextView attachmentsHeader;
    protected boolean skipMenu;

    /** Leaving a field drops its error. */
    protected View.OnFocusChangeListener attachViewClearListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus && v instanceof TextView) {
                ((TextView) v).setError(null);
            }
        }
    };

    protected void configureAttachHeader(TextView header) {
        attachmentsHeader = header;
    }

    protected void configureWebView(ZDRichTextEditor editor) {
        content = editor;
        DeskCommonUtil.getInstance().setWebViewProps(this, editor);
        // typedContent follows every keystroke so it can be saved across recreation; contentText
        // is set only when the editor hands over its HTML.
        editor.setOnEditListener(new ZDEditorUtils.OnEditListener() {
            @Override
            public void onTextChange(String text) {
                typedContent = text;
            }
        });
        // The HTML comes back after sendAction asks for it, and checkAndSend runs only from here,
        // so contentText is filled before the send reads it.
        editor.setOnHtmlContentListener(new ZDEditorUtils.OnHtmlContentListener() {
            @Override
            public void onHtmlContent(String html) {
                contentText = html;
                typedContent = html;
                checkAndSend();
            }
        });
    }

    /** Shows attachments the item already has and counts them as uploaded. */
    protected void loadAttachment(List<ASAPAttachment> attachments) {
        // Rows are cleared first so a repeated call does not stack them.
        attachmentsLinearLayout.removeAllViews();
        for (ASAPAttachment attachment : attachments) {
            // Each attachment is stored under the next uploadAttachmentIndex, and the counter is
            // not reset here.
            View row = LayoutInflater.from(this).inflate(R.layout.layout_attachment_item, attachmentsLinearLayout, false);
            ((TextView) row.findViewById(R.id.desk_sdk_attachment_name)).setText(attachment.getName());
            // These files are already uploaded, so their progress bar stays hidden.
            row.findViewById(R.id.desk_sdk_upload_progress).setVisibility(View.GONE);
            attachmentsLinearLayout.addView(row);
            attachmentList.put(uploadAttachmentIndex++, attachment);
        }
        attachmentsLinearLayout.setVisibility(View.VISIBLE);
        // An empty list hides the scroll view, although the row container itself is made visible.
        attachmentsScrollView.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** A picked file shows its row under the attachments header. */
    @Override
    protected void addAttachment(android.net.Uri uri) {
        // super records the pick first, so the count below includes it.
        super.addAttachment(uri);
        attachmentsScrollView.setVisibility(View.VISIBLE);
        attachmentsHeader.setVisibility(View.VISIBLE);
        // The count covers uploaded and pending files: 2 uploaded and 1 pending show 3.
        attachmentsHeader.setText(getString(R.string.DeskPortal_Label_form_attachments, attachmentList.size() + attachmentListTobeUploaded.size()));
    }

    public void triggerAnEvent(ZDeskEvents.ScreenName screen, ZDeskEvents.Event event, ZDeskEvents.SourceOfTheEvent source,
                               ZDeskEvents.ActionName action, String id, String name) {
        ZDeskEvents.trigger(screen, event, source, action, id, name);
    }

    /** Asks before the typed content is dropped; leaving reports the cancel action. */
    protected void showDialogOnBackPress(final ZDeskEvents.ScreenName screen, final ZDeskEvents.SourceOfTheEvent source, final ZDeskEvents.ActionName action) {
        DeskCommonUtil.getAlertDialog(this, getLocalisedString(R.string.DeskPortal_Label_back_press_alert_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                triggerAnEvent(screen, ZDeskEvents.Event.CLICK, source, action, null, null);
                finish();
            }
        }).create().show();
    }

    /** The keyboard needs no layout change on these screens; the root is resized by the window. */
    protected void attachKeyboardListeners(ViewGroup root) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.desk_ticket_send) {
            // Nothing is sent here; the send continues in onHtmlContent once the editor returns
            // its HTML.
            checkAndHideKeyboard();
            sendAction();
            return true;
        } else if (item.getItemId() == R.id.open_camera) {
            // the camera starts once its permission is granted (asked for first when it is not)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only CAMERA was requested, so only the first result is checked; an empty grantResults (a
        // cancelled request) starts nothing.
        if (requestCode == CAMERA_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        }
    }

    private void takePicture() {
        // the photo is written to a cache file shared through the app's file provider
        File photo = new File(new File(getCacheDir(), "camera"), "IMG_" + System.currentTimeMillis() + ".jpg");
        // The camera folder may not exist yet; the file itself is written by the camera app.
        photo.getParentFile().mkdirs();
        // The authority must match the FileProvider authority declared for the app.
        cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".deskfileprovider", photo);
        // The write grant lets the camera app write the photo into the content URI.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), CAMERA_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no cameraUri set adds nothing.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK && cameraUri != null) {
            addAttachment(cameraUri);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only typedContent is saved; contentText is filled again from the editor on the next
        // send.
        outState.putString("typedContent", typedContent);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void saveFromInstanceState(Bundle savedInstanceState) {
        super.saveFromInstanceState(savedInstanceState);
        // This is null when nothing was saved under the key.
        typedContent = savedInstanceState.getString("typedContent");
    }
}
