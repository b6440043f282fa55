/*
 * On an alarm broadcast, restarts breadcrumb tracking that stored state says is active but whose
 * service is not running. Journey tracking takes precedence: the emergency service restarts only
 * when an emergency is tracked and no journey is, so at most one service is started per broadcast.
 */
package za.co.melrilor.sos.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = OnAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!JourneyBreadcrumbsService.isJourneyBreadcrumbsServiceRunning(context)) {
            if (JourneyBreadcrumbsService.isTrackingJourney(context)) {
                JourneyBreadcrumbsServiceManager journeyBreadcrumbsServiceManager = JourneyBreadcrumbsServiceManager.getInstance();
                // Passing a null intent makes the manager build its own explicit intent to
                // JourneyBreadcrumbsService; it also binds to the service.
                journeyBreadcrumbsServiceManager.startService(context, null);
            }
        }

        if (!EmergencyBreadcrumbsService.isEmergencyBreadcrumbsServiceRunning(context)) {
            if (EmergencyBreadcrumbsService.isTrackingEmergency(context) &&
                    !JourneyBreadcrumbsService.isTrackingJourney(context)) {

                EmergencyBreadcrumbsServiceManager emergencyBreadcrumbsServiceManager = EmergencyBreadcrumbsServiceManager.getInstance();
                emergencyBreadcrumbsServiceManager.startService(context, null);
            }
        }

    }
}
