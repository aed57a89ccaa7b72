/*
 * Keeps the maintenance screen's state. It starts the unique maintenance work, observes that
 * work's status LiveData for the given lifecycle, and on any update where a run has succeeded it
 * sets canEscape and sends the view back. canEscape starts false and is only ever set to true, so
 * once the screen can be left it stays that way.
 */
package com.zenvatia.printicularandroid.screen.maintenance.presenter

import androidx.lifecycle.LifecycleOwner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zenvatia.printicularandroid.screen.maintenance.MaintenanceContract
import com.zenvatia.printicularandroid.service.workmanger.MaintenanceWorker

class MaintenancePresenter : MaintenanceContract.Presenter {
    private var view: MaintenanceContract.View? = null
    private var canEscape = false

    override fun subscribe(view: MaintenanceContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        view = null
    }

    override fun startMaintenanceModeWorker(workManager: WorkManager, lifecycleOwner: LifecycleOwner) {
        MaintenanceWorker.startMaintenanceObservation(workManager)
        val workInfos = workManager.getWorkInfosForUniqueWorkLiveData(MaintenanceWorker.UNIQUE_WORK_NAME_MAINTENANCE)
        // Called on every resume, so the observer of an earlier resume is removed first.
        workInfos.removeObservers(lifecycleOwner)
        workInfos.observe(lifecycleOwner) { infos ->
            // The worker succeeds once the backend answers without the maintenance error.
            if (infos.any { it.state == WorkInfo.State.SUCCEEDED }) {
                canEscape = true
                // The view may already be null after unsubscribe; canEscape is set either way.
                view?.goBackToPreviousScreen()
            }
        }
    }

    override fun canEscape(): Boolean = canEscape
}
