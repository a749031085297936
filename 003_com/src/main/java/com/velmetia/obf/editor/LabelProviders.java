/*
 * Groups three label providers that work over an editing domain's adapter factory and differ only
 * in which defaults they set: a font, foreground and background colours, or all three. The
 * viewer-based constructors copy the defaults from the viewer's control.
 */
package com.velmetia.obf.editor;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.ui.provider.TransactionalAdapterFactoryLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public class LabelProviders {
	/**
	 * Always throws, so the class serves only as a holder for the nested providers.
	 */
	protected LabelProviders() {throw new UnsupportedOperationException();}
	
	/**
	 * Declaring the font and colour interfaces makes JFace viewers ask this provider for fonts and
	 * colours, and the inherited methods return the defaults set below.
	 */
	public static class FontLabelProvider extends TransactionalAdapterFactoryLabelProvider
		implements IColorProvider, IFontProvider, ITableColorProvider, ITableFontProvider
	{
		public FontLabelProvider(TransactionalEditingDomain domain, AdapterFactory adapterFactory, Font font) {
			super(domain, adapterFactory);
			setDefaultFont(font);
		}
		public FontLabelProvider(TransactionalEditingDomain domain, AdapterFactory adapterFactory, Viewer viewer) {
			// Reads the control's current font, so the viewer must already have its control when
			// this runs.
			this(domain, adapterFactory, viewer.getControl().getFont());
		}
	}
	
	public static class ColorLabelProvider extends TransactionalAdapterFactoryLabelProvider
		implements IColorProvider, IFontProvider, ITableColorProvider, ITableFontProvider
	{
		public ColorLabelProvider(TransactionalEditingDomain domain, AdapterFactory adapterFactory, Color foreground, Color background) {
			super(domain, adapterFactory);
			setDefaultForeground(foreground);
			setDefaultBackground(background);
		}
		public ColorLabelProvider(TransactionalEditingDomain domain, AdapterFactory adapterFactory, Viewer viewer) {
			// Copies the control's foreground and background as they are now; later changes to the
			// control do not reach this provider.
			this(domain, adapterFactory, viewer.getControl().getForeground(), viewer.getControl().getBackground());
		}
	}

	public static class FontColorLabelProvider extends TransactionalAdapterFactoryLabelProvider
		implements IColorProvider, IFontProvider, ITableColorProvider, ITableFontProvider
	{
		public FontColorLabelProvider(TransactionalEditingDomain domain, AdapterFactory adapterFactory, Font font, Color foreground, Color background) {
			super(domain, adapterFactory);
			setDefaultFont(font);
			setDefaultForeground(foreground);
			setDefaultBackground(background);
		}
	}
}
