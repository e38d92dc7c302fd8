package com.valtarex.mpuPlugin.nmms.powermanagement;

/**
 * This interface contains a list of constants used in power management.
 */
public interface PowerManagementConstants
{
    /**
     * PMD types.
     */
    int NO_PMD_TYPE = -1;
    /**
     * These values are not the protocol numbers written to the unit; MpuPowerManagementSupport
     * converts between the two. NO_PMD_TYPE and the two NO_PMD_TYPE_* values have no protocol of
     * their own and are written as SPC.
     */
    int PMD_TYPE_SPC = 1;
    int PMD_TYPE_SERVERTECH = 2;
    int PMD_TYPE_BAYTECH = 3;
    int NO_PMD_TYPE_STANDARD = 4;
    int NO_PMD_TYPE_CLI = 5;
    int PMD_TYPE_CYCLADES = 6;

    /**
     * PMD Type option labels.
     */
    String PMD_TYPE_SPC_LABEL = "SPC";
    String PMD_TYPE_SERVERTECH_LABEL = "SERVERTECH";
    String PMD_TYPE_BAYTECH_LABEL = "BAYTECH";
    String PMD_TYPE_CYCLADES_LABEL = "CYCLADES";

    /**
     * Power management wizard options.
     */
    String POWER_MANAGEMENT_WIZARD_REMOVE_OFFLINE_CONN_OPTION = "powerManagementWizardRemoveOfflineConnOption";
    String POWER_MANAGEMENT_WIZARD_DELETE_TDS_OPTION = "powerManagementWizardDeleteTdsOption";
    String POWER_MANAGEMENT_WIZARD_MERGE_OPTION = "powerManagementWizardMergeOption";
    String POWER_MANAGEMENT_WIZARD_POWER_CONN_OPTION = "powerManagementWizardPowerConnOption";

    /**
     * Power device statuses.
     */
    int PMD_STATUS_NOT_FOUND = 0;
    int PMD_STATUS_PENDING = 1;
    int PMD_STATUS_OFFLINE = 2;
    int PMD_STATUS_ONLINE = 3;
    int PMD_STATUS_LOGINERR = 4;
}
