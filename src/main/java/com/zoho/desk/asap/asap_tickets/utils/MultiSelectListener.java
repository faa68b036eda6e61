/*
 * Receives the checked flags from an ItemSelectionDialog. It walks the flags in step with the
 * dialog's adapter, appending each checked item followed by a space to a local builder.
 */
package com.zoho.desk.asap.asap_tickets.utils;

final class MultiSelectListener implements ItemSelectionDialog.ItemSelectionListener {

    final FieldViewFactory factory;
    final ItemSelectionDialog dialog;

    @Override
    public final void onItemsChecked(boolean[] checked) {
        StringBuilder stringbuilder = new StringBuilder();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                stringbuilder.append(dialog.getAdapter().getItem(i)).append(" ");
            }
        }

    }

    MultiSelectListener(FieldViewFactory factory, ItemSelectionDialog dialog) {
        this.factory = factory;
        this.dialog = dialog;
    }
}
