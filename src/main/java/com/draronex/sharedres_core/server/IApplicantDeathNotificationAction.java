package com.draronex.sharedres_core.server;

/**
 * Told by ApplicantDeathRecipient when an applicant's process has died.
 */
public interface IApplicantDeathNotificationAction {

    void onApplicantDeath(String clientId);
}
