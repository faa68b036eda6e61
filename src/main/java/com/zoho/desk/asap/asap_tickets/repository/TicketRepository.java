/*
 * Fetches the ticket form's data from the portal and uploads attachments. Each result comes back
 * through LiveData as a DeskModelWrapper holding either the data or a ZDPortalException. The
 * constructor initialises ZDPortalAPI with the context before any request is made. Departments
 * results go to the shared departmentsLiveData, while form data and uploads each get a new
 * LiveData per call.
 */
package com.zoho.desk.asap.asap_tickets.repository;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.reflect.TypeToken;
import com.zoho.desk.asap.api.ZDPortalAPI;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.ZDPortalTicketsAPI;
import com.zoho.desk.asap.api.response.ASAPAttachment;
import com.zoho.desk.asap.api.response.Department;
import com.zoho.desk.asap.common.utils.DeskAttachmentModelWrapper;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The ticket form's portal data, each answer posted as a DeskModelWrapper.
 */
public class TicketRepository {
    /**
     * Shared by every departments request; DepartmentsCallback posts its results here.
     */
    public MutableLiveData<DeskModelWrapper<ArrayList<Department>>> departmentsLiveData = new MutableLiveData<>();
    private final Context context;

    public TicketRepository(Context context) {
        this.context = context;
        ZDPortalAPI.init(context);
    }

    /** One kind of the department's form data (ZDPortalTicketsAPI.TEMPLATES, FIELDS, ...). */
    public <T> MutableLiveData<DeskModelWrapper<T>> getFormData(String departmentId, String formData, TypeToken<T> type) {
        // A new LiveData for each call, so each caller observes only its own request.
        final MutableLiveData<DeskModelWrapper<T>> liveData = new MutableLiveData<>();
        HashMap<String, String> params = new HashMap<>();
        params.put("departmentId", departmentId);
        // formData picks which kind of form data to fetch and type tells how to parse it into T.
        // The only parameter sent is departmentId.
        ZDPortalTicketsAPI.getTicketFormData(new ZDPortalCallback.TicketFormCallback<T>() {
            @Override
            public void onFormDataDownloaded(T data) {
                DeskModelWrapper<T> wrapper = new DeskModelWrapper<>();
                wrapper.setData(data);
                liveData.postValue(wrapper);
            }

            @Override
            public void onException(ZDPortalException exception) {
                DeskModelWrapper<T> wrapper = new DeskModelWrapper<>();
                wrapper.setException(exception);
                liveData.postValue(wrapper);
            }
        }, formData, type, params);
        return liveData;
    }

    /** Copies the picked file into the cache under its name and uploads it. */
    public MutableLiveData<DeskAttachmentModelWrapper> uploadAttachment(String fileName, Uri uri, int attachIndex) {
        final MutableLiveData<DeskAttachmentModelWrapper> liveData = new MutableLiveData<>();
        final DeskAttachmentModelWrapper wrapper = new DeskAttachmentModelWrapper(attachIndex);
        // Uploads are staged in a desk_uploads folder of the app cache; mkdirs leaves an existing
        // folder alone.
        File folder = new File(context.getCacheDir(), "desk_uploads");
        folder.mkdirs();
        // Only the last path segment of fileName is kept, so "a/b/report.pdf" is written as
        // desk_uploads/report.pdf. An earlier file of the same name is overwritten.
        File file = new File(folder, new File(fileName).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in chunks of 8192 bytes until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            // Any failure to open, read or write ends here with code 105, including a null stream
            // from openInputStream, which fails on read. Nothing is uploaded in that case.
            wrapper.setException(new ZDPortalException(105, "File doesn't exist"));
            // setValue runs synchronously, so the error is already set when the LiveData is
            // returned. setValue requires the main thread, so the method must be called from it.
            liveData.setValue(wrapper);
            return liveData;
        }
        // The upload result is put into the same wrapper that was built with attachIndex.
        ZDPortalTicketsAPI.uploadAttachment(new ZDPortalCallback.AttachmentUploadCallback() {
            @Override
            public void onAttachmentUploaded(ASAPAttachment attachment) {
                wrapper.setData(attachment);
                liveData.postValue(wrapper);
            }

            @Override
            public void onException(ZDPortalException exception) {
                wrapper.setException(exception);
                liveData.postValue(wrapper);
            }
        }, file, null);
        return liveData;
    }
}
