package com.velmetia.obf.adapter;

import com.velmetia.linking.LinkEnd;
import com.velmetia.obf.util.AdapterUtil;

public abstract class AbstractAdapter<T> implements Adapter {

	@Override
	public final boolean canAdapt(Object source) {
		return resolve(source) != null;
	}

	@Override
	public final LinkEnd adapt(Object source) {
		return convert(resolve(source));
	}

	/**
	 * Returns the source itself when it already has the target type, otherwise AdapterUtil's
	 * result; null means the source cannot be adapted.
	 */
	protected final T resolve(Object source) {
		Class<T> type = getTargetType();
		
		if (type.isInstance(source)) {
			return type.cast(source);
		}

		return AdapterUtil.getAdapter(source, type);
	}

	protected abstract LinkEnd convert(T source);

	protected abstract Class<T> getTargetType();
}
