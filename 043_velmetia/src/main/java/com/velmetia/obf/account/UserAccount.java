/*
 * A mutable holder for the data of a user registration: salutation, names, company, contact
 * details, credentials and a subscription flag. The salutation is a Title, which carries a
 * registration key from the message bundle and an optional Gender; getGender derives its result
 * from the title. Two accounts are equal only when every field matches, password and subscription
 * included.
 */
package com.velmetia.obf.account;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import com.velmetia.uml.messages.UmlLabMessages;

public class UserAccount implements Cloneable {

	/**
	 * Each gender carries a one-letter code, for example MALE gives "m".
	 */
	public enum Gender {
		MALE("m"),
		FEMALE("f"),
		/**
		 * Sent by the registration forms when no title with a gender is chosen.
		 */
		NOT_SPECIFIED("u");

		public final String code;

		private Gender(String code) {
			this.code = code;
		}

	}

	public enum Title {
		MR(UmlLabMessages.RegistrationData_Mr, Gender.MALE),
		MS(UmlLabMessages.RegistrationData_Ms, Gender.FEMALE),
		MRS(UmlLabMessages.RegistrationData_Mrs,Gender.FEMALE),
		/**
		 * DR has no gender, so an account titled DR reports a null gender, the same as an account
		 * with no title.
		 */
		DR(UmlLabMessages.RegistrationData_Dr,null);

		public final String registrationKey;

		public final Gender gender;

		/**
		 * The value the feedback form's salutation field receives, e.g. "mr".
		 */
		public final String code = name().toLowerCase();

		private Title(String registrationKey, Gender gender) {
			this.registrationKey = registrationKey;
			this.gender = gender;
		}

		/**
		 * Searches all titles by registration key and returns null when no key equals the given
		 * one, so callers must handle an unknown key.
		 */
		public static Title fromKey(String key) {
			for (Title title : values()) {
				if (title.registrationKey.equals(key)) {
					return title;
				}
			}
			return null;
		}

	}

	private Title title;

	private String firstName;

	private String lastName;

	private String company;

	private String email;

	private String phone;

	private String password;

	private String userName;

	private boolean subscribed;

	public Title getTitle() {
		return title;
	}

	public void setTitle(Title title) {
		this.title = title;
	}

	public Gender getGender() {
		return (title == null) ? null : title.gender;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	/**
	 * Requires a non-null email. The address is encoded as UTF-8 and hashed with MD5, and each of
	 * the 16 digest bytes becomes two lowercase hex digits, giving 32 characters.
	 */
	public String emailMd5() {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			byte[] digest = md5.digest(email.getBytes("UTF8")); //$NON-NLS-1$
			StringBuilder result = new StringBuilder(32);
			for (int i = 0; (i < 16) && (i < digest.length); i++) {
				// Java bytes are signed, so negative values are shifted into 0..255: -1 becomes
				// 255 and prints "ff". A value below 16, such as 10, prints "a" and is padded
				// below to "0a".
				String hex = Integer.toHexString(digest[i] >= 0 ? digest[i] : 256 + digest[i]);
				if (hex.length() == 1) {
					result.append('0');
				}
				result.append(hex);
			}
			return result.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Uses the same nine fields that equals compares, so equal accounts share a hash code. A null
	 * field contributes 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
		result = prime * result + ((userName == null) ? 0 : userName.hashCode());
		result = prime * result + ((company == null) ? 0 : company.hashCode());
		result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((phone == null) ? 0 : phone.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + Boolean.valueOf(subscribed).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserAccount other = (UserAccount) obj;
		if (email == null) {
			if (other.email != null)
				return false;
		} else if (!email.equals(other.email))
			return false;
		if (firstName == null) {
			if (other.firstName != null)
				return false;
		} else if (!firstName.equals(other.firstName))
			return false;
		if (userName == null) {
			if (other.userName != null)
				return false;
		} else if (!userName.equals(other.userName))
			return false;
		if (company == null) {
			if (other.company != null)
				return false;
		} else if (!company.equals(other.company))
			return false;
		if (lastName == null) {
			if (other.lastName != null)
				return false;
		} else if (!lastName.equals(other.lastName))
			return false;
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!password.equals(other.password))
			return false;
		if (phone == null) {
			if (other.phone != null)
				return false;
		} else if (!phone.equals(other.phone))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (subscribed != other.subscribed)
			return false;
		return true;
	}

	/**
	 * Creates an independent copy of this instance.
	 */
	public UserAccount copy() {
		try {
			// Object.clone makes a shallow field copy, which is independent here because every
			// field is an immutable String, enum or boolean. Calling super.clone rather than
			// this.clone keeps copy and clone from calling each other endlessly.
			return (UserAccount) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new UnsupportedOperationException(e);
		}
	}
	
	/**
	 * Generates a random token of ten characters.
	 */
	public static String generateRandomToken() {
		SecureRandom random = new SecureRandom();
		// Draws 130 random bits from SecureRandom, writes them in base 32 (digits 0-9 and letters
		// a-v) and keeps the first ten characters.
		return new BigInteger(130, random).toString(32).substring(0, 10);
	}


	public static void main(String[] args) {
		UserAccount test = new UserAccount();
		System.out.println(test.emailMd5());
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
