/*
 * Holds one person's registration details and can copy itself, compare by every field and derive
 * an MD5 hex digest of the e-mail address. The nested Title enum also supplies the gender. A
 * static helper produces random identifiers without any instance. copy and clone share one shallow
 * copy path, which is enough because every field is a String, an enum or a boolean.
 */
package com.velmetia.model.registration;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import com.velmetia.plugin.Messages;

public class Person implements Cloneable {

	private Title title;
	private String firstName;
	private String lastName;
	private String street;
	private String email;
	private String phone;
	private String city;
	private String postcode;
	private boolean subscribed;

	/**
	 * Initializes me.
	 */
	public Person() {
		super();
	}

	public Title getTitle() {
		return title;
	}

	public void setTitle(Title title) {
		this.title = title;
	}

	/**
	 * Derived, not stored: DR carries no gender, so a doctor's title yields null just as a missing
	 * title does.
	 */
	public Gender getGender() {
		return (title == null)? null : title.gender;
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

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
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

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	/**
	 * Queries the MD5 hash of my {@link #getEmail() e-mail address} as a
	 * lowercase hex string.
	 * 
	 * @return my MD5 hash of the e-mail address
	 */
	public String emailHash() {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// A null e-mail fails here with NullPointerException, which neither catch below
			// handles.
			byte[] bytes = digest.digest(email.getBytes("UTF8"));
			StringBuilder result = new StringBuilder(32);
			// Each digest byte becomes two hex digits; MD5 yields 16 bytes, so the result is 32
			// characters.
			for (int i = 0; (i < 16) && (i < bytes.length); i++) {
				// Adding 256 to a negative byte gives its unsigned value, e.g. byte -1 becomes 255
				// and prints as "ff".
				String hex = Integer.toHexString(bytes[i] + ((bytes[i] < 0)? 256 : 0));
				// Pads single digits, e.g. byte 10 prints as "a" and is written as "0a", so each
				// byte takes exactly two characters.
				if (hex.length() == 1) {
					result.append('0');
				}
				result.append(hex);
			}
			return result.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e); // shouldn't happen
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e); // shouldn't happen
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Covers the same nine fields that equals compares, so equal persons always get equal
		// hashes.
		int result = 1;
		result = prime * result
				+ ((email == null) ? 0 : email.hashCode());
		result = prime * result
				+ ((firstName == null) ? 0 : firstName.hashCode());
		result = prime * result +
				((postcode == null) ? 0 : postcode.hashCode());
		result = prime * result +
			((street == null) ? 0 : street.hashCode());
		result = prime * result +
			((lastName == null) ? 0 : lastName.hashCode());
		result = prime * result
				+ ((city == null) ? 0 : city.hashCode());
		result = prime * result +
				((phone == null) ? 0 : phone.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + Boolean.valueOf(subscribed).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Person other = (Person) obj;
		if (email == null) {
			if (other.email != null) {
				return false;
			}
		} else if (!email.equals(other.email)) {
			return false;
		}
		if (firstName == null) {
			if (other.firstName != null) {
				return false;
			}
		} else if (!firstName.equals(other.firstName)) {
			return false;
		}
		if (postcode == null) {
			if (other.postcode != null) {
				return false;
			}
		} else if (!postcode.equals(other.postcode)) {
			return false;
		}
		if (street == null) {
			if (other.street != null) {
				return false;
			}
		} else if (!street.equals(other.street)) {
			return false;
		}
		if (lastName == null) {
			if (other.lastName != null) {
				return false;
			}
		} else if (!lastName.equals(other.lastName)) {
			return false;
		}
		if (city == null) {
			if (other.city != null) {
				return false;
			}
		} else if (!city.equals(other.city)) {
			return false;
		}
		if (phone == null) {
			if (other.phone != null) {
				return false;
			}
		} else if (!phone.equals(other.phone)) {
			return false;
		}
		if (title == null) {
			if (other.title != null) {
				return false;
			}
		} else if (!title.equals(other.title)) {
			return false;
		}
		if (subscribed != other.subscribed) {
			return false;
		}
		return true;
	}

	public Person copy() {
		try {
			// Calls Object.clone, not this class's clone, so clone delegating to copy cannot
			// recurse. Since Cloneable is implemented, the catch only converts the checked
			// exception.
			return (Person) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * Generates a random identity string.
	 * 
	 * @return the identity
	 */
	public static String generateRandomId() {
		SecureRandom random = new SecureRandom();
		// 130 random bits written in base 32 use the digits 0-9 and a-v, and the first ten
		// characters are kept.
		return new BigInteger(130, random).toString(32).substring(0, 10);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	//
	// Nested types
	//

	public enum Gender {
		MALE("m"), FEMALE("f");

		public final String code;

		private Gender(String code) {
			this.code = code;
		}
	}

	public enum Title {
		/**
		 * The resource keys come from Messages and are what fromResourceKey matches against; if
		 * two were equal, the earlier constant would win.
		 */
		MR(Messages.RegistrationData_Mr, Gender.MALE), MS(Messages.RegistrationData_Ms, Gender.FEMALE), MRS(
				Messages.RegistrationData_Mrs, Gender.FEMALE), DR(Messages.RegistrationData_Dr, null);

		public final String resourceKey;
		public final Gender gender;

		private Title(String resourceKey, Gender gender) {
			this.resourceKey = resourceKey;
			this.gender = gender;
		}

		/**
		 * Linear search in declaration order; returns null when no constant's key equals the given
		 * one.
		 */
		public static Title fromResourceKey(String key) {
			for (Title value : Title.values()) {
				if (value.resourceKey.equals(key)) {
					return value;
				}
			}

			return null;
		}
	}

}
