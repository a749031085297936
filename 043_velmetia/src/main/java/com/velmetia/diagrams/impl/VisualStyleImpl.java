package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util2.AppearanceAccessor;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model object '<em><b>VisualProperties</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getBold <em>Bold</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#isCollapsed <em>Collapsed</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getFontFace <em>Font Face</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getFontSize <em>Font Size</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getItalic <em>Italic</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getLineStyle <em>Line Style</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getLineWidth <em>Line Width</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getOwner <em>Owner</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getPositionRef <em>Position Ref</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getSizeRef <em>Size Ref</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getArrowStyle <em>Position</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getArrowPattern <em>Size</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#isVisible <em>Visible</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getColorRef <em>Color Ref</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getBackgroundColorRef <em>Background Color Ref</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getLineColorRef <em>Line Color Ref</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getLineColor <em>Color</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getFillColor <em>Background Color</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getFontColor <em>Line Color</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.VisualStyleImpl#getGradientToColor <em>Gradient To Color</em>}</li>
 * </ul>
 */
public class VisualStyleImpl extends RemovableImpl implements VisualStyle {
	protected static final Boolean BOLD_EDEFAULT = null;

	protected Boolean bold = BOLD_EDEFAULT;

	protected static final boolean COLLAPSED_EDEFAULT = false;

	protected boolean collapsed = COLLAPSED_EDEFAULT;

	protected static final String FONT_FACE_EDEFAULT = null;

	protected String fontFace = FONT_FACE_EDEFAULT;

	protected static final Integer FONT_SIZE_EDEFAULT = null;

	protected Integer fontSize = FONT_SIZE_EDEFAULT;

	protected static final Boolean ITALIC_EDEFAULT = null;

	protected Boolean italic = ITALIC_EDEFAULT;

	protected static final String LINE_STYLE_EDEFAULT = null;

	protected String lineStyle = LINE_STYLE_EDEFAULT;

	protected static final Double LINE_WIDTH_EDEFAULT = null;

	protected Double lineWidth = LINE_WIDTH_EDEFAULT;

	protected static final Located POSITION_EDEFAULT = null;

	protected Located position = POSITION_EDEFAULT;

	protected static final Sized SIZE_EDEFAULT = null;

	protected Sized size = SIZE_EDEFAULT;

	protected static final boolean VISIBLE_EDEFAULT = true;

	protected boolean visible = VISIBLE_EDEFAULT;

	protected static final Color COLOR_EDEFAULT = null;

	protected Color color = COLOR_EDEFAULT;

	protected static final Color BACKGROUND_COLOR_EDEFAULT = null;

	protected Color backgroundColor = BACKGROUND_COLOR_EDEFAULT;

	protected static final Color LINE_COLOR_EDEFAULT = null;

	protected Color lineColor = LINE_COLOR_EDEFAULT;

	protected static final Color GRADIENT_TO_COLOR_EDEFAULT = null;

	protected Color gradientToColor = GRADIENT_TO_COLOR_EDEFAULT;

	protected VisualStyleImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.VISUAL_PROPERTIES;
	}

	@Override
	public Boolean getBold() {
		return bold;
	}

	@Override
	public void setBold(Boolean newBold) {
		Boolean oldBold = bold;
		bold = newBold;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldBold, bold));
	}

	@Override
	public boolean isCollapsed() {
		return collapsed;
	}

	@Override
	public void setCollapsed(boolean newCollapsed) {
		boolean oldCollapsed = collapsed;
		collapsed = newCollapsed;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldCollapsed, collapsed));
	}

	@Override
	public String getFontFace() {
		return fontFace;
	}

	@Override
	public void setFontFace(String newFontFace) {
		String oldFontFace = fontFace;
		fontFace = newFontFace;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, oldFontFace, fontFace));
	}

	@Override
	public Integer getFontSize() {
		return fontSize;
	}

	@Override
	public void setFontSize(Integer newFontSize) {
		Integer oldFontSize = fontSize;
		fontSize = newFontSize;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3, oldFontSize, fontSize));
	}

	@Override
	public Boolean getItalic() {
		return italic;
	}

	@Override
	public void setItalic(Boolean newItalic) {
		Boolean oldItalic = italic;
		italic = newItalic;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4, oldItalic, italic));
	}

	@Override
	public String getLineStyle() {
		return lineStyle;
	}

	@Override
	public void setLineStyle(String newLineStyle) {
		String oldLineStyle = lineStyle;
		lineStyle = newLineStyle;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5, oldLineStyle, lineStyle));
	}

	@Override
	public Double getLineWidth() {
		return lineWidth;
	}

	@Override
	public void setLineWidth(Double newLineWidth) {
		Double oldLineWidth = lineWidth;
		lineWidth = newLineWidth;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6, oldLineWidth, lineWidth));
	}

	@Override
	public DiagramObject getOwner() {
		if (eContainerFeatureID() != 7) return null;
		return (DiagramObject)eInternalContainer();
	}

	public NotificationChain basicSetOwner(DiagramObject newOwner, NotificationChain msgs) {
		return eBasicSetContainer((InternalEObject)newOwner, 7, msgs);
	}

	@Override
	public void setOwner(DiagramObject newOwner) {
		if (newOwner != eInternalContainer() || (eContainerFeatureID() != 7 && newOwner != null)) {
			if (EcoreUtil.isAncestor(this, newOwner))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newOwner != null)
				msgs = ((InternalEObject)newOwner).eInverseAdd(this, 4, DiagramObject.class, msgs);
			msgs = basicSetOwner(newOwner, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7, newOwner, newOwner));
	}

	@Override
	public Located getPositionRef() {
		return AppearanceAccessor.getLineStyle(this);
	}

	@Override
	public void setPositionRef(Located newPositionRef) {
		AppearanceAccessor.setLineStyle(this, newPositionRef);
	}

	@Override
	public Sized getSizeRef() {
		return AppearanceAccessor.getFont(this);
	}

	@Override
	public void setSizeRef(Sized newSizeRef) {
		AppearanceAccessor.setFont(this, newSizeRef);
	}

	@Override
	public Located getArrowStyle() {
		return position;
	}

	@Override
	public void setArrowStyle(Located newPosition) {
		Located oldPosition = position;
		position = newPosition;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 10, oldPosition, position));
	}

	@Override
	public Sized getArrowPattern() {
		return size;
	}

	@Override
	public void setArrowPattern(Sized newSize) {
		Sized oldSize = size;
		size = newSize;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 11, oldSize, size));
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean newVisible) {
		boolean oldVisible = visible;
		visible = newVisible;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 12, oldVisible, visible));
	}

	@Override
	public Color getColorRef() {
		return AppearanceAccessor.getPaint(this);
	}

	@Override
	public void setColorRef(Color newColorRef) {
		AppearanceAccessor.addPaint(this, newColorRef);
	}

	@Override
	public Color getBackgroundColorRef() {
		return AppearanceAccessor.getOutline(this);
	}

	@Override
	public void setBackgroundColorRef(Color newBackgroundColorRef) {
		AppearanceAccessor.setPaint(this, newBackgroundColorRef);
	}

	@Override
	public Color getLineColorRef() {
		return AppearanceAccessor.getShadow(this);
	}

	@Override
	public void setLineColorRef(Color newLineColorRef) {
		AppearanceAccessor.setOutline(this, newLineColorRef);
	}

	@Override
	public Color getLineColor() {
		return color;
	}

	@Override
	public void setLineColor(Color newColor) {
		Color oldColor = color;
		color = newColor;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 16, oldColor, color));
	}

	@Override
	public Color getFillColor() {
		return backgroundColor;
	}

	@Override
	public void setFillColor(Color newBackgroundColor) {
		Color oldBackgroundColor = backgroundColor;
		backgroundColor = newBackgroundColor;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17, oldBackgroundColor, backgroundColor));
	}

	@Override
	public Color getFontColor() {
		return lineColor;
	}

	@Override
	public void setFontColor(Color newLineColor) {
		Color oldLineColor = lineColor;
		lineColor = newLineColor;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18, oldLineColor, lineColor));
	}

	@Override
	public Color getGradientToColor() {
		return gradientToColor;
	}

	@Override
	public void setGradientToColor(Color newGradientToColor) {
		Color oldGradientToColor = gradientToColor;
		gradientToColor = newGradientToColor;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19, oldGradientToColor, gradientToColor));
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 7:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetOwner((DiagramObject)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 7:
				return basicSetOwner(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 7:
				return eInternalContainer().eInverseRemove(this, 4, DiagramObject.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getBold();
			case 1:
				return isCollapsed();
			case 2:
				return getFontFace();
			case 3:
				return getFontSize();
			case 4:
				return getItalic();
			case 5:
				return getLineStyle();
			case 6:
				return getLineWidth();
			case 7:
				return getOwner();
			case 8:
				return getPositionRef();
			case 9:
				return getSizeRef();
			case 10:
				return getArrowStyle();
			case 11:
				return getArrowPattern();
			case 12:
				return isVisible();
			case 13:
				return getColorRef();
			case 14:
				return getBackgroundColorRef();
			case 15:
				return getLineColorRef();
			case 16:
				return getLineColor();
			case 17:
				return getFillColor();
			case 18:
				return getFontColor();
			case 19:
				return getGradientToColor();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				setBold((Boolean)newValue);
				return;
			case 1:
				setCollapsed((Boolean)newValue);
				return;
			case 2:
				setFontFace((String)newValue);
				return;
			case 3:
				setFontSize((Integer)newValue);
				return;
			case 4:
				setItalic((Boolean)newValue);
				return;
			case 5:
				setLineStyle((String)newValue);
				return;
			case 6:
				setLineWidth((Double)newValue);
				return;
			case 7:
				setOwner((DiagramObject)newValue);
				return;
			case 8:
				setPositionRef((Located)newValue);
				return;
			case 9:
				setSizeRef((Sized)newValue);
				return;
			case 10:
				setArrowStyle((Located)newValue);
				return;
			case 11:
				setArrowPattern((Sized)newValue);
				return;
			case 12:
				setVisible((Boolean)newValue);
				return;
			case 13:
				setColorRef((Color)newValue);
				return;
			case 14:
				setBackgroundColorRef((Color)newValue);
				return;
			case 15:
				setLineColorRef((Color)newValue);
				return;
			case 16:
				setLineColor((Color)newValue);
				return;
			case 17:
				setFillColor((Color)newValue);
				return;
			case 18:
				setFontColor((Color)newValue);
				return;
			case 19:
				setGradientToColor((Color)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				setBold(BOLD_EDEFAULT);
				return;
			case 1:
				setCollapsed(COLLAPSED_EDEFAULT);
				return;
			case 2:
				setFontFace(FONT_FACE_EDEFAULT);
				return;
			case 3:
				setFontSize(FONT_SIZE_EDEFAULT);
				return;
			case 4:
				setItalic(ITALIC_EDEFAULT);
				return;
			case 5:
				setLineStyle(LINE_STYLE_EDEFAULT);
				return;
			case 6:
				setLineWidth(LINE_WIDTH_EDEFAULT);
				return;
			case 7:
				setOwner((DiagramObject)null);
				return;
			case 8:
				setPositionRef((Located)null);
				return;
			case 9:
				setSizeRef((Sized)null);
				return;
			case 10:
				setArrowStyle(POSITION_EDEFAULT);
				return;
			case 11:
				setArrowPattern(SIZE_EDEFAULT);
				return;
			case 12:
				setVisible(VISIBLE_EDEFAULT);
				return;
			case 13:
				setColorRef((Color)null);
				return;
			case 14:
				setBackgroundColorRef((Color)null);
				return;
			case 15:
				setLineColorRef((Color)null);
				return;
			case 16:
				setLineColor(COLOR_EDEFAULT);
				return;
			case 17:
				setFillColor(BACKGROUND_COLOR_EDEFAULT);
				return;
			case 18:
				setFontColor(LINE_COLOR_EDEFAULT);
				return;
			case 19:
				setGradientToColor(GRADIENT_TO_COLOR_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return BOLD_EDEFAULT == null ? bold != null : !BOLD_EDEFAULT.equals(bold);
			case 1:
				return collapsed != COLLAPSED_EDEFAULT;
			case 2:
				return FONT_FACE_EDEFAULT == null ? fontFace != null : !FONT_FACE_EDEFAULT.equals(fontFace);
			case 3:
				return FONT_SIZE_EDEFAULT == null ? fontSize != null : !FONT_SIZE_EDEFAULT.equals(fontSize);
			case 4:
				return ITALIC_EDEFAULT == null ? italic != null : !ITALIC_EDEFAULT.equals(italic);
			case 5:
				return LINE_STYLE_EDEFAULT == null ? lineStyle != null : !LINE_STYLE_EDEFAULT.equals(lineStyle);
			case 6:
				return LINE_WIDTH_EDEFAULT == null ? lineWidth != null : !LINE_WIDTH_EDEFAULT.equals(lineWidth);
			case 7:
				return getOwner() != null;
			case 8:
				return getPositionRef() != null;
			case 9:
				return getSizeRef() != null;
			case 10:
				return POSITION_EDEFAULT == null ? position != null : !POSITION_EDEFAULT.equals(position);
			case 11:
				return SIZE_EDEFAULT == null ? size != null : !SIZE_EDEFAULT.equals(size);
			case 12:
				return visible != VISIBLE_EDEFAULT;
			case 13:
				return getColorRef() != null;
			case 14:
				return getBackgroundColorRef() != null;
			case 15:
				return getLineColorRef() != null;
			case 16:
				return COLOR_EDEFAULT == null ? color != null : !COLOR_EDEFAULT.equals(color);
			case 17:
				return BACKGROUND_COLOR_EDEFAULT == null ? backgroundColor != null : !BACKGROUND_COLOR_EDEFAULT.equals(backgroundColor);
			case 18:
				return LINE_COLOR_EDEFAULT == null ? lineColor != null : !LINE_COLOR_EDEFAULT.equals(lineColor);
			case 19:
				return GRADIENT_TO_COLOR_EDEFAULT == null ? gradientToColor != null : !GRADIENT_TO_COLOR_EDEFAULT.equals(gradientToColor);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (bold: ");
		result.append(bold);
		result.append(", collapsed: ");
		result.append(collapsed);
		result.append(", fontFace: ");
		result.append(fontFace);
		result.append(", fontSize: ");
		result.append(fontSize);
		result.append(", italic: ");
		result.append(italic);
		result.append(", lineStyle: ");
		result.append(lineStyle);
		result.append(", lineWidth: ");
		result.append(lineWidth);
		result.append(", position: ");
		result.append(position);
		result.append(", size: ");
		result.append(size);
		result.append(", visible: ");
		result.append(visible);
		result.append(", color: ");
		result.append(color);
		result.append(", backgroundColor: ");
		result.append(backgroundColor);
		result.append(", lineColor: ");
		result.append(lineColor);
		result.append(", gradientToColor: ");
		result.append(gradientToColor);
		result.append(')');
		return result.toString();
	}

} //VisualStyleImpl
