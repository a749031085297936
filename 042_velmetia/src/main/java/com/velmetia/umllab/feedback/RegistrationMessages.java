/*
 * Holds localized user-interface texts for the registration code. When the class loads, Eclipse
 * NLS fills each public static String field from the message bundle named below, matching bundle
 * keys to field names. Other code reads the fields directly, as RegistrationActions does for its
 * two error texts, which it formats with MessageFormat and one argument. The class carries data
 * only and has no instance state.
 */
package com.velmetia.umllab.feedback;

import org.eclipse.osgi.util.NLS;

public class RegistrationMessages extends NLS {
	/**
	 * Base name of the bundle that NLS loads, so moving or renaming the properties files means
	 * changing this value.
	 */
	private static final String MESSAGES_BUNDLE_NAME = "com.velmetia.umllab.ui.registration.messages"; //$NON-NLS-1$
	/**
	 * checkStatusCode formats this pattern with the received HTTP status code as argument 0.
	 */
	public static String RegistrationActions_Received_unexpected_HTTP_return_code_0;
	/**
	 * Formatted with the rejected username as argument 0, then thrown from RegistrationActions.
	 */
	public static String RegistrationActions_Username_0_is_not_Available;
	/**
	 * Each field is bound by its exact name, so renaming a field breaks its link to the matching
	 * bundle key, and NLS then assigns a missing-message placeholder instead.
	 */
	public static String RegistrationDialog_2;
	public static String RegistrationDialog_23;
	public static String RegistrationDialog_agree_to_terms_first;
	public static String RegistrationDialog_Don_t_ask_me_again;
	public static String RegistrationDialog_E_Mail;
	public static String RegistrationDialog_email_is_not_valid;
	public static String RegistrationDialog_Error_transmitting_data;
	public static String RegistrationDialog_Feedback_Form;
	public static String RegistrationDialog_First_Name;
	public static String RegistrationDialog_Forum;
	public static String RegistrationDialog_I_agree_to_the_terms_of_service;
	public static String RegistrationDialog_send_me_the_ixveza_newsletter;
	public static String RegistrationDialog_Forum_User_Name;
	public static String RegistrationDialog_Hide;
	public static String RegistrationDialog_Institution;
	public static String RegistrationDialog_Last_Name;
	public static String RegistrationDialog_lblSendingFeedbackHelps_text;
	public static String RegistrationDialog_mail_already_registered;
	public static String RegistrationDialog_OK;
	public static String RegistrationDialog_Password;
	public static String RegistrationDialog_Password_has_to_be_at_least_4_characters_long;
	public static String RegistrationDialog_Passwords_do_not_match;
	public static String RegistrationDialog_Phone;
	public static String RegistrationDialog_Please_enter_your_information;
	public static String RegistrationDialog_Please_select;
	public static String RegistrationDialog_Please_specify_a_valid_e_mail_address;
	public static String RegistrationDialog_Privacy_Statement;
	public static String RegistrationDialog_Register_later;
	public static String RegistrationDialog_Register_now;
	public static String RegistrationDialog_Register_now_description;
	public static String RegistrationDialog_Trial_Expansion_Description;
	public static String RegistrationDialog_Trial_Expansion_Description_Headline;
	public static String RegistrationDialog_Register_UML_Lab;
	public static String RegistrationDialog_required;
	public static String RegistrationDialog_Salutation;
	public static String RegistrationDialog_Sending_feedback_will_help_us_improve_UML_Lab_in_order_to_match_your_individual_needs;
	public static String RegistrationDialog_Successfully_registered;
	public static String RegistrationDialog_Terms_of_Use_PDF_URL;
	public static String RegistrationDialog_Trial_Contingent_URL;
	public static String RegistrationDialog_Thank_you_for_using_the_UML_Lab_trial;
	public static String RegistrationDialog_Thank_you_for_using_UML_Lab;
	public static String RegistrationDialog_Thank_you_for_your_registration_You_are_now_registered_at_our_forum_and_bug_tracker;
	public static String RegistrationDialog_The_password_has_to_be_at_least_4_characters_long;
	public static String RegistrationDialog_this_errorMessage;
	public static String RegistrationDialog_UML_Lab_Registration;
	public static String RegistrationDialog_Unfortunately_this_username_is_not_available;
	public static String RegistrationDialog_Username_has_to_be_alphanumeric_3_25;
	public static String RegistrationDialog_We_are_sorry_the_transmission_of_your_registration_data_has_failed_for_some_technical_reason;
	
	static {
		// Runs once, when the class is first used, so the values are in place before any field is
		// read; a later change of locale does not reload them.
		NLS.initializeMessages(MESSAGES_BUNDLE_NAME, RegistrationMessages.class);
	}

	/**
	 * Private, so the class cannot be instantiated from outside; every member is static.
	 */
	private RegistrationMessages() {
	}

}
