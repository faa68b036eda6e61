package com.zoho.desk.asap.asap_tickets.activities;

import com.zoho.desk.asap.asap_tickets.utils.ItemSelectionDialog;

/**
 * Listener for a multi-select dialog. It builds a space-separated string of the checked items but
 * does not store or use the result.
 */
final class MultiSelectOptionsListener implements ItemSelectionDialog.ItemSelectionListener
{

	final AddEditTicketActivity activity;
	final ItemSelectionDialog dialog;

	@Override
	public final void onItemsChecked(boolean[] checked)
	{
		StringBuilder stringbuilder = new StringBuilder();
		// checked is indexed in step with the adapter, so its length must not exceed the adapter's
		// item count.
		for (int i = 0; i < checked.length; i++)
		{
			if (checked[i])
			{
				// Each checked item is followed by one space, so checking "A" and "B" gives "A B "
				// with a trailing space.
				stringbuilder.append(dialog.getAdapter().getItem(i)).append(" ");
			}
		}
	}

	MultiSelectOptionsListener(AddEditTicketActivity activity, ItemSelectionDialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
}
