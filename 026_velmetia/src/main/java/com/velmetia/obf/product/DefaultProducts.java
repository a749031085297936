package com.velmetia.obf.product;

/**
 * The products named in the product messages: product number n is known when the messages hold
 * a name under "Product.n".
 */
public class DefaultProducts {

	private DefaultProducts() {
	}

	static String nameKey(final short productNumber) {
		return "Product." + productNumber; //$NON-NLS-1$
	}

	public static class Factory implements ProductFactory {

		@Override
		public boolean supports(final short productNumber) {
			// Messages answers a missing key with the key wrapped in '!'.
			return Messages.getString(nameKey(productNumber)).charAt(0) != '!';
		}

		@Override
		public Product create(final short productNumber, final short variant) {
			return new ProductImpl(productNumber, variant) {
				@Override
				public String getName() {
					return Messages.getString(nameKey(productNumber));
				}
			};
		}
	}
}
