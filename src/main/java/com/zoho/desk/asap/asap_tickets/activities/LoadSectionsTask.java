package com.zoho.desk.asap.asap_tickets.activities;

/**
 * Loads the department's fields with their sections; SectionsObserver builds the
 * form from them.
 */
final class LoadSectionsTask implements Runnable {
    final ProductsAndRulesObserver observer;

    LoadSectionsTask(ProductsAndRulesObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        // The activity is the lifecycle owner, so SectionsObserver only gets values while the
        // activity is started.
        observer.activity.viewModel.loadSections(observer.departmentId).observe(observer.activity, new SectionsObserver(this));
    }
}
