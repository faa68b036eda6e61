package com.zoho.desk.asap.common.utils;

import com.zoho.desk.asap.api.response.ASAPAttachment;

/**
 * The answer of one attachment upload, with the index the screen gave that upload.
 */
public class DeskAttachmentModelWrapper extends DeskModelWrapper<ASAPAttachment> {
    /**
     * The answer is matched back to the attachment through this index, whatever order the answers
     * arrive in.
     */
    private int attachIndex;

    public DeskAttachmentModelWrapper(int attachIndex) {
        this.attachIndex = attachIndex;
    }

    public int getAttachIndex() {
        return attachIndex;
    }
}
