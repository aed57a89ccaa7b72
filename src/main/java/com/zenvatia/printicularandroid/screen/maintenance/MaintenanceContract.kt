package com.zenvatia.printicularandroid.screen.maintenance

import androidx.lifecycle.LifecycleOwner
import androidx.work.WorkManager

interface MaintenanceContract {
    interface View {
        fun setTitleText(text: String)
        fun setBodyText(text: String)
        fun loadAnimation()
        fun goBackToPreviousScreen()
    }

    interface Presenter {
        fun subscribe(view: View)
        fun unsubscribe()

        /**
         * Starts polling the backend and sends the view back once maintenance is over.
         */
        fun startMaintenanceModeWorker(workManager: WorkManager, lifecycleOwner: LifecycleOwner)

        /**
         * False while maintenance lasts, so back presses are ignored.
         */
        fun canEscape(): Boolean
    }
}
