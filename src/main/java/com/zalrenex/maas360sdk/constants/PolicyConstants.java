package com.zalrenex.maas360sdk.constants;

/**
 * SDK policy constants
 */
public class PolicyConstants {
	/**
	 * Flag to identify if policy needs to be refreshed
	 */
	public static final String UPDATE_PLC = "UPDATE_PLC";
	/**
	 * Policy key : How often the MaaS360 Client will wake up and communicate with the server when on
	 * home network.
	 */
	public static final String IN_NETWORK_SYNC_INTERVAL = "IN_NETWORK_SYNC_INTERVAL";
	/**
	 * Policy key : How often the MaaS360 Client will wake up and communicate with the server when on
	 * roaming network.
	 */
	public static final String ROAMING_NETWORK_SYNC_INTERVAL = "ROAMING_NETWORK_SYNC_INTERVAL";
	/**
	 * Policy key : How often the MaaS360 Client will wake up and communicate with the server when on
	 * home network, and Google C2DM Messaging is turned off or C2DM Token is invalid.
	 */
	public static final String C2DM_OFF_IN_NETWORK_SYNC_INTERVAL = "C2DM_OFF_IN_NETWORK_SYNC_INTERVAL";
	/**
	 * Policy key : How often the MaaS360 Client will wake up and communicate with the server when on
	 * roaming network, and Google C2DM Messaging is turned off or C2DM Token is invalid.
	 */
	public static final String C2DM_OFF_ROAMING_NETWORK_SYNC_INTERVAL = "C2DM_OFF_ROAMING_NETWORK_SYNC_INTERVAL";
	/**
	 * Policy key : How often device will check for roaming network to upload data to server
	 */
	public static final String ROAMING_DATA_UPLOAD_INTERVAL = "ROAMING_DATA_UPLOAD_INTERVAL";
	/**
	 * Policy key : Timeout out for out of contact screen, timer will reset on every communication to
	 * server and after expiration of timeout device will be locked
	 * 
	 */
	public static final String OOC_UI_TIMEOUT = "OOC_UI_TIMEOUT";

	/**
	 * Policy key : How often device will check for home network to upload data to server
	 */
	public static final String IN_NETWORK_DATA_UPLOAD_INTERVAL = "IN_NETWORK_DATA_UPLOAD_INTERVAL";

	/**
	 * Policy key : How often the data collector should update the periodic counter for
	 * TEM(Telecom Expense Management)
	 */
	public static final String TEM_MOBILE_COUNTER_REFRESH_INTERVAL = "TEM_MOBILE_COUNTER_REFRESH_INTERVAL";

	/**
	 * Policy key : How often device will check for network to upload data to server for the first
	 * time
	 */
	public static final String INITIAL_DATA_UPLOAD_INTERVAL = "INITIAL_DATA_UPLOAD_INTERVAL";

	/**
	 * Policy key : How often data collectors can refresh data
	 */
	public static final String ACTION_SYNC_INTERVAL = "ACTION_SYNCH_INTERVAL";

	/**
	 * Policy key : How often data collectors can refresh data
	 */
	public static final String FULL_REFRESH_INTERVAL = "FULL_REFRESH_INTERVAL";

	/**
	 * Policy key : Reference for storing the Registration server
	 */
	public static final String REGISTRATION_SERVER = "REGISTRATION_SERVER";
	/**
	 * Policy key : Reference for storing the MaaS360 authentication services server url
	 */
	public static final String MAAS_AUTH_SERVICES_SERVER = "MAAS_AUTH_SERVICES_SERVER";
	/**
	 * Policy key : Reference for storing the upload server
	 */
	public static final String UPLOAD_SERVER = "UPLOAD_SERVER";
	/**
	 * Policy key : tag name for device information upload policy
	 */
	public static final String DATA_COLLECTION_PLC = "DATA_COLLECTION_PLC";
	/**
	 * Policy key : refresh rate for hardware dynamic collection
	 */
	public static final String HW_DYNAMIC_COLLECTION_INTERVAL = "HW_DYNAMIC_COLLECTION_INTERVAL";
	/**
	 * Policy key : refresh rate for hardware static collection
	 */
	public static final String HW_STATIC_COLLECTION_INTERVAL = "HW_STATIC_COLLECTION_INTERVAL";
	/**
	 * Policy key : refresh rate for network static collection
	 */
	public static final String NW_STATIC_COLLECTION_INTERVAL = "NW_STATIC_COLLECTION_INTERVAL";
	/**
	 * Policy key : refresh rate for Application information collection
	 */
	public static final String APPLICATION_INFO_INTERVAL = "APPLICATION_INFO_INTERVAL";
	/**
	 * Policy key : refresh rate for Security information collection
	 */
	public static final String SECURITY_INFO_INTERVAL = "SECURITY_INFO_INTERVAL";
	/**
	 * Policy key : refresh rate for Running services collection
	 */
	public static final String RUNNING_SERVICES_INTERVAL = "RUNNING_SERVICES_INTERVAL";
	/**
	 * Policy key : refresh rate for MaaS360 services information collection
	 */
	public static final String MAAS360_SERVICES_INTERVAL = "MAAS360_SERVICES_INTERVAL";
	/**
	 * Policy key : refresh rate for TEM data collection
	 */
	public static final String TEM_DATA_COLLECTION_INTERVAL = "TEM_DATA_COLLECTION_INTERVAL";
	/**
	 * Tag for Policies
	 */
	public static final String POLICIES_TAG_NAME = "Policies";
	/**
	 * Tag for single policy
	 */
	public static final String POLICY_TAG_NAME = "Policy";
	/**
	 * Tag name for Policy Param
	 */
	public static final String PARAM_TAG = "Param";
	/**
	 * Attribute name for Param name
	 */
	public static final String NAME_ATTR_TAG = "Name";
	/**
	 * Attribute name for Param value
	 */
	public static final String VALUE_ATTR_TAG = "Value";
	/**
	 * Tag name for instance
	 */
	public static final String INSTANCE_TAG_NAME = "InstanceName";
	/**
	 * Tag name for policy definition
	 */
	public static final String DEF_TAG_NAME = "DefName";
	/**
	 * File name to store policy
	 */
	public static final String POLICY_FILE_NAME = "policy.pol";

	/**
	 * Interval for registration retry operation
	 */
	public static final String REGISTRATION_RETRY_INTERVAL = "REGISTRATION_RETRY_INTERVAL";
	/**
	 * Interval for registration retry operation for push notification
	 */
	public static final String C2DM_REGISTRATION_RETRY_INTERVAL = "C2DM_REGISTRATION_RETRY_INTERVAL";
	/**
	 * Maximum number of retries for registration if it is not successful
	 */
	public static final String MAX_REGISTRAION_RETRY = "MAX_REGISTRAION_RETRY";
	/**
	 * Interval for de registration retry operation
	 */
	public static final String DEREGISTRATION_RETRY_INTERVAL = "DEREGISTRATION_RETRY_INTERVAL";
	/**
	 * Maximum number of retries for de-registration if it is not successful
	 */
	public static final String MAX_DEREGISTRAION_RETRY = "MAX_DEREGISTRAION_RETRY";
	/**
	 * Admin event email
	 */
	public static final String ADMIN_EMAIL = "ADMIN_EMAIL";
	/**
	 * Admin phone numbers
	 */
	public static final String PHONE_NUMBERS = "PHONE_NUMBERS";
	/**
	 * Refresh interval for location information collection
	 */
	public static final String LOCATION_SETTINGS_INTERVAL = "LOCATION_SETTINGS_INTERVAL";
	/**
	 * Refresh interval for email information collection
	 */
	public static final String EMAIL_SETTINGS_INTERVAL = "EMAIL_SETTINGS_INTERVAL";
	/**
	 * Refresh interval for document information collection
	 */
	public static final String DOCUMENT_INFO_INTERVAL = "DOCUMENT_INFO_INTERVAL";
	/**
	 * Timeout to re evaluate policy in case of no communication with MaaS360
	 */
	public static final String REEVALUTE_POLICY_TIMEOUT = "REEVALUTE_POLICY_TIMEOUT";
	/**
	 * Reference for auth server
	 */
	public static final String AUTH_SERVER = "AUTH_SERVER";
	/**
	 * Maas service url (ie , underlying server host location)
	 */
	public static final String SERVICES_URL = "SERVICES_URL";
	/*
	 * MaaS servers
	 */
	public static final String ALL_MAAS_SERVERS = "MAAS_SERVERS";

}
