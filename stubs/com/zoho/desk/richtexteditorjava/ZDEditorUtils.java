// Stand-in for the listener types of the help-desk maker's rich-text editor library (not available here).
package com.zoho.desk.richtexteditorjava;

public class ZDEditorUtils {
    /** Called once the editor has shown the content given to it. */
    public interface OnPageFinishedListener {
        void onPageFinished();
    }

    /** Called with the editor's whole content after each edit. */
    public interface OnEditListener {
        void onTextChange(String content);
    }

    /** Called with the editor's content after getHtmlContent was asked. */
    public interface OnHtmlContentListener {
        void onHtmlContent(String html);
    }
}
