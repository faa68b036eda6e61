package com.zoho.desk.asap.asap_tickets.activities;

import com.zoho.desk.asap.asap_tickets.utils.ItemSelectionDialog;

/**
 * Listener for a multi-select dialog. It builds a space-separated string of the checked items but
 * does not store or use the result.
 */
final class AddEditTicketActivityClosure2 implements ItemSelectionDialog.ItemSelectionListener
{

	final AddEditTicketActivity activity;
	final ItemSelectionDialog dialog;

	@Override
	public final void onItemsChecked(boolean aflag[])
	{
		StringBuilder stringbuilder = new StringBuilder();
		// aflag is indexed in step with the adapter, so its length must not exceed the adapter's
		// item count.
		for (int i = 0; i < aflag.length; i++)
		{
			if (aflag[i])
			{
				stringbuilder.append(dialog.getAdapter().getItem(i)).append(" ");
			}
		}
	}

	AddEditTicketActivityClosure2(AddEditTicketActivity addeditticketactivity, ItemSelectionDialog itemselectiondialog)
	{
		super();
		activity = addeditticketactivity;
		dialog = itemselectiondialog;
	}
}
