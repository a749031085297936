/*
 * Lists the licensed feature areas. Each area has an error message, a one-byte id and the product
 * codes allowed to use it. supports checks a product against an area's list, and fromId finds an
 * area by id.
 */
package com.velmetia.licensing;

import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.obf.product.ProductCode;
import com.velmetia.obf.product.ProductTypeRef;

public enum LicenseScope {
	/**
	 * CLASS_DIAGRAM_CORE and CLASS_DIAGRAM share a message but differ in id, and only the core
	 * entry allows PRODUCT_8.
	 */
	SCM(UmlLabMessages.Licensing_ErrorDesktopLicenseSCMFolder, 0, ProductCode.PRODUCT_2,
			ProductCode.PRODUCT_3, ProductCode.PRODUCT_4, ProductCode.PRODUCT_5,
			ProductCode.PRODUCT_6, ProductCode.PRODUCT_7, ProductCode.PRODUCT_8,
			ProductCode.PRODUCT_9), COMMAND_LINE(UmlLabMessages.Licensing_ErrorCommandLine,
			1, ProductCode.PRODUCT_6), REVERSE_ENGINEERING(
			UmlLabMessages.Licensing_ErrorReverseEngineering, 2,
			ProductCode.PRODUCT_1, ProductCode.PRODUCT_2, ProductCode.PRODUCT_3,
			ProductCode.PRODUCT_4, ProductCode.PRODUCT_5, ProductCode.PRODUCT_6,
			ProductCode.PRODUCT_9), FORWARD_ENGINEERING_XPAND(
			UmlLabMessages.Licensing_ErrorForwardEngineering, 3,
			ProductCode.PRODUCT_1, ProductCode.PRODUCT_2, ProductCode.PRODUCT_3,
			ProductCode.PRODUCT_4, ProductCode.PRODUCT_5, ProductCode.PRODUCT_6), CLASS_DIAGRAM_CORE(
			UmlLabMessages.Licensing_ErrorClassDiagram, 4, ProductCode.PRODUCT_1,
			ProductCode.PRODUCT_2, ProductCode.PRODUCT_3, ProductCode.PRODUCT_4,
			ProductCode.PRODUCT_5, ProductCode.PRODUCT_6, ProductCode.PRODUCT_7,
			ProductCode.PRODUCT_9, ProductCode.PRODUCT_8), OBJECT_DIAGRAM(
			UmlLabMessages.Licensing_ErrorObjectDiagram, 5, ProductCode.PRODUCT_1,
			ProductCode.PRODUCT_2, ProductCode.PRODUCT_3, ProductCode.PRODUCT_4,
			ProductCode.PRODUCT_5, ProductCode.PRODUCT_6), EMF_EDITOR(
			UmlLabMessages.Licensing_ErrorEmfEditor, 6, ProductCode.PRODUCT_1,
			ProductCode.PRODUCT_2, ProductCode.PRODUCT_3, ProductCode.PRODUCT_4,
			ProductCode.PRODUCT_5, ProductCode.PRODUCT_6, ProductCode.PRODUCT_8), CLASS_DIAGRAM(
			UmlLabMessages.Licensing_ErrorClassDiagram, 7, ProductCode.PRODUCT_1,
			ProductCode.PRODUCT_2, ProductCode.PRODUCT_3, ProductCode.PRODUCT_4,
			ProductCode.PRODUCT_5, ProductCode.PRODUCT_6, ProductCode.PRODUCT_7,
			ProductCode.PRODUCT_9);
	private final String errorMessage;
	private final ProductTypeRef[] productTypes;
	private final byte scopeId;

	private LicenseScope(String message, int index, ProductTypeRef... typeRefs) {
		errorMessage = message;
		productTypes = typeRefs;
		// The index is cast to byte, so ids stay unique only while indexes stay within 0..127.
		this.scopeId = (byte) index;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Linear scan using equals. A null argument returns false.
	 */
	public boolean supports(ProductTypeRef ptr) {
		for (ProductTypeRef ptr2 : productTypes) {
			if (ptr2.equals(ptr)) {
				return true;
			}
		}
		return false;
	}

	public byte getScopeId() {
		return scopeId;
	}

	public static LicenseScope fromId(int id) {
		// Ids above 0x7F cannot match a byte id. Any id with no matching entry, including negative
		// ones, also returns null.
		if (id > 0x7F) {
			return null;
		}
		for (LicenseScope s : values()) {
			if (s.getScopeId() == id) {
				return s;
			}
		}
		return null;
	}
}
