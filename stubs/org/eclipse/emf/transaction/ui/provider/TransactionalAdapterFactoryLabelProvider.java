/*
 * Stand-in for org.eclipse.emf.transaction.ui.provider.TransactionalAdapterFactoryLabelProvider
 * (EMF Transaction UI, not served). Reads labels inside read-only transactions of the editing
 * domain. It also carries the default font and colours that newer EMF label providers offer and
 * the served EMF Edit UI jar (2.3) lacks, which the callers set and read.
 */
package org.eclipse.emf.transaction.ui.provider;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * A label provider that reads the model of a transactional editing domain exclusively.
 */
public class TransactionalAdapterFactoryLabelProvider extends AdapterFactoryLabelProvider {

	private final TransactionalEditingDomain domain;

	private Font defaultFont;

	private Color defaultForeground;

	private Color defaultBackground;

	public TransactionalAdapterFactoryLabelProvider(TransactionalEditingDomain domain,
			AdapterFactory adapterFactory) {
		super(adapterFactory);
		this.domain = domain;
	}

	/**
	 * Runs the runnable in a read-only transaction of the domain (directly when there is no
	 * domain) and returns its result; null when the thread is interrupted while waiting.
	 */
	protected <T> T run(RunnableWithResult<? extends T> runnable) {
		if (domain == null) {
			runnable.run();
			return runnable.getResult();
		}
		try {
			domain.runExclusive(runnable);
			return runnable.getResult();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	@Override
	public Image getImage(final Object object) {
		return run(new RunnableWithResult.Impl<Image>() {
			public void run() {
				setResult(TransactionalAdapterFactoryLabelProvider.super.getImage(object));
			}
		});
	}

	@Override
	public String getText(final Object object) {
		return run(new RunnableWithResult.Impl<String>() {
			public void run() {
				setResult(TransactionalAdapterFactoryLabelProvider.super.getText(object));
			}
		});
	}

	@Override
	public Image getColumnImage(final Object object, final int columnIndex) {
		return run(new RunnableWithResult.Impl<Image>() {
			public void run() {
				setResult(TransactionalAdapterFactoryLabelProvider.super.getColumnImage(object, columnIndex));
			}
		});
	}

	@Override
	public String getColumnText(final Object object, final int columnIndex) {
		return run(new RunnableWithResult.Impl<String>() {
			public void run() {
				setResult(TransactionalAdapterFactoryLabelProvider.super.getColumnText(object, columnIndex));
			}
		});
	}

	public void setDefaultFont(Font font) {
		this.defaultFont = font;
	}

	public Font getDefaultFont() {
		return defaultFont;
	}

	public void setDefaultForeground(Color color) {
		this.defaultForeground = color;
	}

	public Color getDefaultForeground() {
		return defaultForeground;
	}

	public void setDefaultBackground(Color color) {
		this.defaultBackground = color;
	}

	public Color getDefaultBackground() {
		return defaultBackground;
	}

	public Font getFont(Object object) {
		return defaultFont;
	}

	public Color getForeground(Object object) {
		return defaultForeground;
	}

	public Color getBackground(Object object) {
		return defaultBackground;
	}

	public Font getFont(Object object, int columnIndex) {
		return defaultFont;
	}

	public Color getForeground(Object object, int columnIndex) {
		return defaultForeground;
	}

	public Color getBackground(Object object, int columnIndex) {
		return defaultBackground;
	}
}
