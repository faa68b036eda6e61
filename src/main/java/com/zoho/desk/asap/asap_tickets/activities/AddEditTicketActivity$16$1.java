package com.zoho.desk.asap.asap_tickets.activities;

/**
 * Loads the department's fields with their sections; AddEditTicketActivityClosure16x1x1 builds the
 * form from them.
 */
final class AddEditTicketActivity$16$1 implements Runnable {
    final AddEditTicketActivityClosure16 this$1;

    AddEditTicketActivity$16$1(AddEditTicketActivityClosure16 parent) {
        this$1 = parent;
    }

    @Override
    public void run() {
        this$1.this$0.viewModel.loadSections(this$1.val$a).observe(this$1.this$0, new AddEditTicketActivityClosure16x1x1(this));
    }
}
