package com.zoho.desk.asap.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zoho.desk.asap.api.response.ASAPAttachment;
import com.zoho.desk.common.asap.base.R;

import java.util.List;

/**
 * Shows the attachments of an article (source 1), topic (2) or comment (3) as rows in a container;
 * a row opens its file. The container is hidden when there is none.
 */
public class DeskAttachmentUtil {

    public static void renderAttachmentsList(final Context context, LinearLayout container, List<ASAPAttachment> attachments,
                                             String parentId, String childId, int source) {
        // Old rows are removed first; a null list is treated as empty.
        container.removeAllViews();
        if (attachments == null || attachments.isEmpty()) {
            container.setVisibility(View.GONE);
            return;
        }
        for (final ASAPAttachment attachment : attachments) {
            View row = LayoutInflater.from(context).inflate(R.layout.layout_attachment_item, container, false);
            ((TextView) row.findViewById(R.id.desk_sdk_attachment_name)).setText(attachment.getName());
            // These are existing files, not uploads, so no progress bar is shown.
            row.findViewById(R.id.desk_sdk_upload_progress).setVisibility(View.GONE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row without a link does nothing when clicked.
                    if (TextUtils.isEmpty(attachment.getHref())) {
                        return;
                    }
                    try {
                        // NEW_TASK is needed because the context may not be an Activity.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(attachment.getHref()))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException e) {
                        // no app can open it
                    }
                }
            });
            container.addView(row);
        }
        container.setVisibility(View.VISIBLE);
    }
}
